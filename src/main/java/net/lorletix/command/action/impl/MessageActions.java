/*
 * Registers the text and screen actions: direct messages, four broadcast variants, titles, the
 * action bar, boss bars, written books, forced chat, console logging and chat clearing. Most
 * handlers turn their argument into an Adventure Component through ctx.core().messages().parse or
 * pass it raw to sendRaw, and every handler returns ActionResult.CONTINUE. The Actions.of handlers
 * that write to the actor (message, actionbar, clear-chat) check ctx.actor() for null themselves,
 * while the Actions.player handlers call ctx.player() directly. All four broadcasts first check
 * ctx.core().allowBroadcast(). The world and radius broadcasts pick recipients through playersIn,
 * and bossbar takes its fallback colour and style from BossBarDefaults.
 */
package net.lorletix.command.action.impl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.action.Actions;
import net.lorletix.command.action.BossBarService;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.text.Text;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.script.ExecContext;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Messages and the live elements on screen: chat, titles, the boss bar, the
 * action bar and the books.
 */
public final class MessageActions {

    private MessageActions() {
    }

    /**
     * Registers each action with its name, usage line, description and handler, plus any strings
     * given after the handler.
     */
    public static void register(ActionRegistry registry) {

        registry.register(Actions.of("message", "message: <text>",
                "Sends a message to whoever ran it", (ctx, argument) -> {
                    // Without an actor nothing is sent and nothing is noted.
                    if (ctx.actor() != null) {
                        ctx.core().messages().sendRaw(ctx.actor(), argument);
                    }
                    return ActionResult.CONTINUE;
                }, "msg", "m", "say-to"));

        registry.register(Actions.of("tell", "tell: <player> <text>",
                "Sends a message to another player", (ctx, argument) -> {
                    // The first word must be the exact name of an online player and the rest is
                    // the text; otherwise note.player-offline is recorded and nothing is sent.
                    String target = Actions.word(argument);
                    String text = Actions.tail(argument);
                    Player player = Bukkit.getPlayerExact(target);
                    if (player == null) {
                        ctx.core().errors().note("tell",
                                Msg.of("note.player-offline", "player", target));
                        return ActionResult.CONTINUE;
                    }
                    ctx.core().messages().sendRaw(player, text);
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.of("broadcast", "broadcast: <text>",
                "Sends a message to the whole server", (ctx, argument) -> {
                    // With broadcasting turned off in the core, the action returns without sending
                    // anything and without a note.
                    if (!ctx.core().allowBroadcast()) {
                        return ActionResult.CONTINUE;
                    }
                    // Parsed once, the same Component goes to every online player and then to the
                    // console.
                    Component message =
                            ctx.core().messages().parse(argument);
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        player.sendMessage(message);
                    }
                    // The console gets the message too.
                    Bukkit.getConsoleSender().sendMessage(message);
                    return ActionResult.CONTINUE;
                }, "bc", "announce"));

        registry.register(Actions.of("broadcast-world",
                "broadcast-world: <world> <text>",
                "Sends a message to one world only", (ctx, argument) -> {
                    if (!ctx.core().allowBroadcast()) {
                        return ActionResult.CONTINUE;
                    }
                    // Only the first word names the world; the tail is parsed as the message only
                    // after the world is found.
                    String worldName = Actions.word(argument);
                    World world = Bukkit.getWorld(worldName);
                    if (world == null) {
                        ctx.core().errors().note("broadcast-world",
                                Msg.of("note.unknown-world", "value", worldName));
                        return ActionResult.CONTINUE;
                    }
                    Component message =
                            ctx.core().messages().parse(Actions.tail(argument));
                    for (Player player : playersIn(ctx, world)) {
                        player.sendMessage(message);
                    }
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.of("broadcast-perm",
                "broadcast-perm: <permission> <text>",
                "Sends a message only to those who have the permission",
                (ctx, argument) -> {
                    if (!ctx.core().allowBroadcast()) {
                        return ActionResult.CONTINUE;
                    }
                    // The permission is the first word; players without it are skipped, and unlike
                    // broadcast the console is not sent this message.
                    String permission = Actions.word(argument);
                    Component message =
                            ctx.core().messages().parse(Actions.tail(argument));
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.hasPermission(permission)) {
                            player.sendMessage(message);
                        }
                    }
                    return ActionResult.CONTINUE;
                }, "broadcast-permission"));

        registry.register(Actions.player("broadcast-radius",
                "broadcast-radius: <radius> <text>",
                "Sends a message to whoever is nearby", (ctx, argument) -> {
                    if (!ctx.core().allowBroadcast()) {
                        return ActionResult.CONTINUE;
                    }
                    // 20.0 is passed as the fallback for the radius word.
                    double radius = NumberUtil.toDouble(Actions.word(argument), 20.0);
                    Component message =
                            ctx.core().messages().parse(Actions.tail(argument));
                    Player actor = ctx.player();
                    // Squared distances avoid a square root: radius 20 gives 400, so a player 15
                    // blocks away (225) gets the message and one 25 blocks away (625) does not; a
                    // negative radius squares to the same limit. The actor is at distance 0 and
                    // always receives it, and limiting recipients to the actor's world keeps
                    // distanceSquared, which Bukkit rejects across worlds, within one world.
                    double squared = radius * radius;
                    for (Player player : playersIn(ctx, actor.getWorld())) {
                        if (player.getLocation().distanceSquared(actor.getLocation()) <= squared) {
                            player.sendMessage(message);
                        }
                    }
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.of("actionbar", "actionbar: <text>",
                "Writes above the hotbar", (ctx, argument) -> {
                    if (ctx.actor() != null) {
                        ctx.actor().sendActionBar(ctx.core().messages().parse(argument));
                    }
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.player("title", "title: <text>",
                "Shows a big title", (ctx, argument) -> {
                    // The two-argument Title.title shows the text with an empty subtitle and
                    // Adventure's default times.
                    ctx.player().showTitle(Title.title(
                            ctx.core().messages().parse(argument),
                            Component.empty()));
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.player("subtitle", "subtitle: <text>",
                "Shows a subtitle", (ctx, argument) -> {
                    // The text appears as a subtitle under an empty title, with default times.
                    ctx.player().showTitle(Title.title(
                            Component.empty(),
                            ctx.core().messages().parse(argument)));
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.player("title-full",
                "title-full: <in> <stay> <out> | <title> | <subtitle>",
                "Title and subtitle with their timings", (ctx, argument) -> {
                    // The parts are separated by "|"; the first holds the timings.
                    String[] halves = argument.split("\\|");
                    // Example: "5t 40t 5t | Hi | there" splits into the timings, the title "Hi"
                    // and the subtitle "there"; a missing piece leaves that title or subtitle
                    // empty, missing timings use "10t", "60t" and "10t", and String.split drops
                    // trailing empty pieces, so "5t | Hi |" yields only two.
                    String[] times = Actions.parts(halves.length > 0 ? halves[0] : "", 3);
                    Duration in = Duration.ofMillis(
                            TimeUtil.millis(times.length > 0 ? times[0] : "10t", 500));
                    Duration stay = Duration.ofMillis(
                            TimeUtil.millis(times.length > 1 ? times[1] : "60t", 3000));
                    Duration out = Duration.ofMillis(
                            TimeUtil.millis(times.length > 2 ? times[2] : "10t", 500));
                    Component title = ctx.core().messages()
                            .parse(halves.length > 1 ? halves[1].trim() : "");
                    Component subtitle = ctx.core().messages()
                            .parse(halves.length > 2 ? halves[2].trim() : "");
                    ctx.player().showTitle(Title.title(
                            title, subtitle, Title.Times.times(in, stay, out)));
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.player("bossbar",
                "bossbar: <id> <duration> <colour> <style> <text>",
                "Shows a bar at the top", (ctx, argument) -> {
                    String[] parts = Actions.parts(argument, 5);
                    // An id and a duration are required; colour, style and text are optional, so
                    // "bossbar: vote 10s" shows an empty bar with the BossBarDefaults colour and
                    // style, and a duration that TimeUtil.millis cannot use gets 5000 as its
                    // fallback.
                    if (parts.length < 2) {
                        ctx.core().errors().note("bossbar", Msg.of("note.bossbar-needs"));
                        return ActionResult.CONTINUE;
                    }
                    String id = parts[0];
                    long lifespan = TimeUtil.millis(parts[1], 5000);
                    BossBar.Color colour = BossBarDefaults.colourOf(
                            parts.length > 2 ? parts[2] : null);
                    BossBar.Overlay style = BossBarDefaults.overlayOf(
                            parts.length > 3 ? parts[3] : null);
                    String text = parts.length > 4 ? parts[4] : "";
                    // Progress 1F draws a full bar, handed to the core boss bar service under the
                    // given id with the lifespan in milliseconds.
                    ctx.core().bossBars().show(ctx.player(), id,
                            ctx.core().messages().parse(text), 1F, colour, style, lifespan);
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.player("bossbar-remove", "bossbar-remove: <id>",
                "Removes a bar", (ctx, argument) -> {
                    // A blank argument removes all of the player's bars; otherwise only the bar
                    // with the trimmed id.
                    if (argument.isBlank()) {
                        ctx.core().bossBars().removeAll(ctx.player());
                    } else {
                        ctx.core().bossBars().remove(ctx.player(), argument.trim());
                    }
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.player("book", "book: <title> | <page 1> | <page 2>",
                "Opens a book with the given text", (ctx, argument) -> {
                    // The first "|" piece is the title and each later piece is one page; a blank
                    // title falls back to the engine.book-title message for the actor, which is
                    // then parsed like a given title.
                    String[] pages = argument.split("\\|");
                    ItemStack book =
                            new ItemStack(Material.WRITTEN_BOOK);
                    // The cast holds because the meta of a WRITTEN_BOOK stack is a BookMeta.
                    BookMeta meta =
                            (BookMeta) book.getItemMeta();
                    meta.title(ctx.core().messages().parse(pages.length > 0 && !pages[0].isBlank()
                            ? pages[0].trim() : ctx.core().messages().text(ctx.actor(), "engine.book-title")));
                    meta.author(Component.text(ctx.actorName()));
                    List<Component> content =
                            new ArrayList<>();
                    for (int i = 1; i < pages.length; i++) {
                        // "<br>" becomes a line break.
                        content.add(ctx.core().messages().parse(
                                pages[i].trim().replace("<br>", "\n")));
                    }
                    // Ensures at least one page when only a title was given.
                    if (content.isEmpty()) {
                        content.add(Component.empty());
                    }
                    meta.pages(content);
                    // getItemMeta returns a copy, so the edited meta must be written back before
                    // the book is opened.
                    book.setItemMeta(meta);
                    ctx.player().openBook(book);
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.player("chat", "chat: <text>",
                "Makes the player speak in chat", (ctx, argument) -> {
                    // The text goes through the server as if the player had
                    // typed it.
                    ctx.player().chat(Text.strip(argument));
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.async("log", "log: <text>",
                "Writes a line to the console", (ctx, argument) -> {
                    // The same Text.strip step applies before the line reaches the core logger at
                    // info level.
                    ctx.core().logger().info(Text.strip(argument));
                    return ActionResult.CONTINUE;
                }, "console-log"));

        registry.register(Actions.of("clear-chat", "clear-chat: [lines]",
                "Clears the chat of whoever ran it", (ctx, argument) -> {
                    // 100 is passed as the fallback line count; the count is clamped to 1..200 in
                    // the loop, so 500 sends 200 empty lines and 0 sends one.
                    int lines = (int) NumberUtil.toLong(argument, 100);
                    if (ctx.actor() == null) {
                        return ActionResult.CONTINUE;
                    }
                    // The chat is pushed out of view with empty lines.
                    for (int i = 0; i < Math.max(1, Math.min(200, lines)); i++) {
                        ctx.actor().sendMessage(Component.empty());
                    }
                    return ActionResult.CONTINUE;
                }));
    }

    /**
     * The players of one world; on Folia they are picked out of the online
     * players instead of being asked from the world.
     */
    private static List<Player> playersIn(ExecContext ctx, World world) {
        // Off Folia the world's own player list is returned.
        if (!ctx.core().scheduler().isFolia()) {
            return world.getPlayers();
        }
        // On Folia a new list is built by comparing each online player's world with the requested
        // one.
        List<Player> found = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (world.equals(player.getWorld())) {
                found.add(player);
            }
        }
        return found;
    }

    /**
     * The bossbar action's colour and style lookups, through the shared {@link BossBarService}
     * parsers.
     */
    private static final class BossBarDefaults {
        /**
         * PURPLE is passed as the fallback; the bossbar action sends null when no colour word is
         * given.
         */
        static BossBar.Color colourOf(String word) {
            return BossBarService.colour(word,
                    BossBar.Color.PURPLE);
        }

        /**
         * PROGRESS is passed as the fallback; the bossbar action sends null when no style word is
         * given.
         */
        static BossBar.Overlay overlayOf(String word) {
            return BossBarService.overlay(word,
                    BossBar.Overlay.PROGRESS);
        }
    }
}
