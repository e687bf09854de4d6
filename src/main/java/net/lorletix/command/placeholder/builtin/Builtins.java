/*
 * Fills a PlaceholderEngine with the built-in placeholders. registerAll calls eight group methods,
 * and each one passes engine.register a name, an optional description and a resolver lambda (ctx,
 * arg). Each resolver gets the ExecContext of the current run and the text after the colon, and
 * returns a string. Values come from Bukkit, from the services reached through CommandCore
 * (economy, permissions, variables, cooldowns, stats, menus, messages) and from the context's
 * locals and extras. Static helpers find the held item, clamp a look range, pick a world by name
 * and turn block coordinates with ~ offsets into a Block.
 */
package net.lorletix.command.placeholder.builtin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.text.Text;
import net.lorletix.command.core.util.Items;
import net.lorletix.command.core.world.BlockEdit;
import net.lorletix.command.menu.CustomMenuView;
import net.lorletix.command.placeholder.PlaceholderEngine;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.expr.Expression;
import net.lorletix.command.variable.Scope;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Built-in placeholders: {@code {player}}, {@code {arg1}}, {@code {money}}, {@code {rand:1-100}}, {@code {math:1+2}} and so on.
 */
public final class Builtins {

    /**
     * Only static registration is offered, so the class cannot be instantiated.
     */
    private Builtins() {}

    /**
     * Calls each group once with the same core and engine, so every placeholder in this class is
     * registered by this one call.
     */
    public static void registerAll(CommandCore core, PlaceholderEngine engine) {
        player(core, engine);
        world(core, engine);
        server(core, engine);
        arguments(core, engine);
        variables(core, engine);
        text(core, engine);
        time(core, engine);
        state(core, engine);
    }

    private static void player(CommandCore core, PlaceholderEngine engine) {
        // Placeholders that need a player fall back when the run has none, for example from the
        // console: names fall back to "", numbers to "0" and flags to "false".
        engine.register("player", "Name of the player", (ctx, arg) -> ctx.hasPlayer() ? ctx.player().getName() : "");
        engine.register("sender", "Name of whoever ran it, or CONSOLE", (ctx, arg) -> ctx.actorName());
        engine.register("uuid", "UUID of the player",
                (ctx, arg) -> ctx.hasPlayer() ? ctx.player().getUniqueId().toString() : "");
        engine.register("displayname", "Display name",
                (ctx, arg) -> ctx.hasPlayer() ? core.safe(Text.plain(ctx.player().displayName())) : ctx.actorName());
        engine.register("health", "Current health", (ctx, arg) -> ctx.hasPlayer() ? NumberUtil.plain(ctx.player().getHealth()) : "0");
        engine.register("maxhealth", "Maximum health",
                (ctx, arg) -> ctx.hasPlayer() ? NumberUtil.plain(ctx.player().getAttribute(Attribute.MAX_HEALTH).getValue()) : "0");
        engine.register("food", "Hunger level", (ctx, arg) -> ctx.hasPlayer() ? String.valueOf(ctx.player().getFoodLevel()) : "0");
        engine.register("saturation", "Saturation", (ctx, arg) -> ctx.hasPlayer() ? NumberUtil.plain(ctx.player().getSaturation()) : "0");
        engine.register("level", "Experience level", (ctx, arg) -> ctx.hasPlayer() ? String.valueOf(ctx.player().getLevel()) : "0");
        engine.register("exp", "Total experience", (ctx, arg) -> ctx.hasPlayer() ? String.valueOf(ctx.player().getTotalExperience()) : "0");
        engine.register("gamemode", "Game mode",
                (ctx, arg) -> ctx.hasPlayer() ? ctx.player().getGameMode().name().toLowerCase(Locale.ROOT) : "");
        engine.register("ip", "Address of the player", (ctx, arg) -> {
            // getAddress can be null, so this guard keeps the chained
            // getAddress().getHostAddress() call from being made on it.
            if (!ctx.hasPlayer() || ctx.player().getAddress() == null) return "";
            return ctx.player().getAddress().getAddress().getHostAddress();
        });
        engine.register("ping", "Latency in milliseconds", (ctx, arg) -> ctx.hasPlayer() ? String.valueOf(ctx.player().getPing()) : "0");
        engine.register("flying", "true if flying", (ctx, arg) -> ctx.hasPlayer() ? String.valueOf(ctx.player().isFlying()) : "false");
        engine.register("sneaking", "true if sneaking", (ctx, arg) -> ctx.hasPlayer() ? String.valueOf(ctx.player().isSneaking()) : "false");
        engine.register("playtime", "Play time", (ctx, arg) -> {
            if (!ctx.hasPlayer()) return "";
            // PLAY_ONE_MINUTE counts game ticks despite its name, and a tick is 50 ms at 20 ticks
            // per second, so 72000 ticks becomes 3,600,000 ms, which is one hour.
            long ticks = ctx.player().getStatistic(Statistic.PLAY_ONE_MINUTE);
            return core.messages().duration(ctx.actor(), ticks * 50L);
        });
        engine.register("first_join", "true on the first join",
                (ctx, arg) -> ctx.hasPlayer() ? String.valueOf(!ctx.player().hasPlayedBefore()) : "false");

        engine.register("money", "Balance of the player", (ctx, arg) -> NumberUtil.plain(core.economy().balance(ctx.player())));
        engine.register("money_formatted", "Balance, already formatted",
                (ctx, arg) -> core.economy().format(core.economy().balance(ctx.player())));
        engine.register("group", "Primary group", (ctx, arg) -> core.permissions().group(ctx.player()));
        engine.register("prefix", "Prefix of the group", (ctx, arg) -> core.permissions().prefix(ctx.player()));
        engine.register("suffix", "Suffix of the group", (ctx, arg) -> core.permissions().suffix(ctx.player()));
        engine.register("has_permission", "true if the player has the given permission",
                (ctx, arg) -> ctx.actor() != null && ctx.actor().hasPermission(arg) ? "true" : "false");

        engine.register("item", "Item in hand", (ctx, arg) -> {
            // held returns null for an empty hand or air, so every item placeholder treats both
            // cases as "no item".
            var item = held(ctx.player());
            return item == null ? "" : item.getType().name();
        });
        engine.register("item_name", "Name of the item in hand",
                (ctx, arg) -> core.safe(Items.nameOf(held(ctx.player()))));
        engine.register("item_amount", "How many items in hand", (ctx, arg) -> {
            var item = held(ctx.player());
            return item == null ? "0" : String.valueOf(item.getAmount());
        });
        engine.register("item_lore", "Description of the item in hand", (ctx, arg) -> {
            var item = held(ctx.player());
            if (item == null || !item.hasItemMeta() || item.getItemMeta().lore() == null) return "";
            List<String> out = new ArrayList<>();
            // Each lore component is turned into plain text and the lines are joined with single
            // spaces, so multi-line lore comes out as one line.
            item.getItemMeta().lore().forEach(line -> out.add(Text.plain(line)));
            return core.safe(String.join(" ", out));
        });

        engine.register("target", "Player or entity being looked at", (ctx, arg) -> {
            if (!ctx.hasPlayer()) return "";
            // The optional argument sets the search distance, as in {target:50}; range clamps it,
            // and it defaults to 20 blocks.
            var entity = ctx.player().getTargetEntity(range(arg, 20));
            return entity == null ? "" : core.safe(entity.getName());
        });
        engine.register("target_block", "Block being looked at", (ctx, arg) -> {
            if (!ctx.hasPlayer()) return "";
            var block = ctx.player().getTargetBlockExact(range(arg, 20));
            return block == null ? "" : block.getType().name();
        });

        engine.register("empty_slots", "Free inventory slots",
                (ctx, arg) -> ctx.hasPlayer() ? String.valueOf(Items.emptySlots(ctx.player())) : "0");
    }

    private static ItemStack held(Player player) {
        if (player == null) return null;
        ItemStack main = player.getInventory().getItemInMainHand();
        return main == null || main.getType().isAir() ? null : main;
    }

    private static int range(String arg, int fallback) {
        int value = (int) NumberUtil.toLong(arg, fallback);
        return Math.max(1, Math.min(120, value));
    }

    private static void world(CommandCore core, PlaceholderEngine engine) {
        engine.register("world", "World of the player", (ctx, arg) -> ctx.hasPlayer() ? ctx.player().getWorld().getName() : "");
        engine.register("x", "X coordinate, whole",
                (ctx, arg) -> ctx.hasPlayer() ? String.valueOf(ctx.player().getLocation().getBlockX()) : "0");
        engine.register("y", "Y coordinate, whole",
                (ctx, arg) -> ctx.hasPlayer() ? String.valueOf(ctx.player().getLocation().getBlockY()) : "0");
        engine.register("z", "Z coordinate, whole",
                (ctx, arg) -> ctx.hasPlayer() ? String.valueOf(ctx.player().getLocation().getBlockZ()) : "0");
        engine.register("x_exact", "X coordinate with decimals",
                (ctx, arg) -> ctx.hasPlayer() ? NumberUtil.plain(ctx.player().getLocation().getX()) : "0");
        engine.register("y_exact", "Y coordinate with decimals",
                (ctx, arg) -> ctx.hasPlayer() ? NumberUtil.plain(ctx.player().getLocation().getY()) : "0");
        engine.register("z_exact", "Z coordinate with decimals",
                (ctx, arg) -> ctx.hasPlayer() ? NumberUtil.plain(ctx.player().getLocation().getZ()) : "0");
        engine.register("yaw", "Horizontal rotation", (ctx, arg) -> ctx.hasPlayer() ? NumberUtil.plain(ctx.player().getLocation().getYaw()) : "0");
        engine.register("pitch", "Vertical rotation", (ctx, arg) -> ctx.hasPlayer() ? NumberUtil.plain(ctx.player().getLocation().getPitch()) : "0");
        engine.register("biome", "Biome", (ctx, arg) -> {
            if (!ctx.hasPlayer()) return "";
            // Takes the path of the biome's namespaced key and upper-cases it, so a key path of
            // "plains" becomes "PLAINS".
            return ctx.player().getLocation().getBlock().getBiome().getKey().getKey().toUpperCase(Locale.ROOT);
        });
        engine.register("light", "Light level", (ctx, arg) -> ctx.hasPlayer()
                ? String.valueOf(ctx.player().getLocation().getBlock().getLightLevel()) : "0");
        engine.register("region", "Region the player is in", (ctx, arg) -> core.regions().regionNameAt(ctx.player()));
        engine.register("world_time", "Time of the world, in ticks", (ctx, arg) -> {
            // The optional argument names a world, as in {world_time:world_nether}; worldOf
            // otherwise uses the player's world or the first loaded one.
            World world = worldOf(ctx.hasPlayer() ? ctx.player() : null, arg);
            return world == null ? "0" : String.valueOf(world.getTime());
        });
        engine.register("world_weather", "Weather of the world", (ctx, arg) -> {
            World world = worldOf(ctx.hasPlayer() ? ctx.player() : null, arg);
            if (world == null) return "";
            // Thunder is checked before the storm flag because a thundering world is also stormy
            // and would otherwise be reported as "rain".
            if (world.isThundering()) return "thunder";
            return world.hasStorm() ? "rain" : "clear";
        });
        engine.register("world_players", "Players in that world", (ctx, arg) -> {
            World world = worldOf(ctx.hasPlayer() ? ctx.player() : null, arg);
            return world == null ? "0" : String.valueOf(world.getPlayers().size());
        });
    }

    private static World worldOf(Player player, String name) {
        if (name != null && !name.isBlank()) return Bukkit.getWorld(name.trim());
        return player == null ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0))
                : player.getWorld();
    }

    private static void server(CommandCore core, PlaceholderEngine engine) {
        engine.register("server_online", "Players online", (ctx, arg) -> String.valueOf(Bukkit.getOnlinePlayers().size()));
        engine.register("server_max", "Maximum slots", (ctx, arg) -> String.valueOf(Bukkit.getMaxPlayers()));
        engine.register("server_online_names", "List of the players online", (ctx, arg) -> {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
            // Names are joined with a bare comma and no spaces; with nobody online the result is
            // "".
            return String.join(",", names);
        });
        engine.register("server_version", "Version of the server", (ctx, arg) -> Bukkit.getMinecraftVersion());
        engine.register("server_tps", "Current TPS",
                (ctx, arg) -> String.format(Locale.ROOT, "%.2f", Math.min(20.0, Bukkit.getTPS()[0])));
        engine.register("server_tps_1m", "Average TPS over the last minute",
                (ctx, arg) -> String.format(Locale.ROOT, "%.2f", Math.min(20.0, Bukkit.getTPS()[0])));
        engine.register("server_tps_5m", "Average TPS over the last five minutes",
                (ctx, arg) -> String.format(Locale.ROOT, "%.2f", Math.min(20.0, Bukkit.getTPS()[1])));
        engine.register("server_ram_used", "Memory used, in MB", (ctx, arg) -> {
            Runtime rt = Runtime.getRuntime();
            // Heap in use is total minus free, and integer division by 1024*1024 rounds down to
            // whole MiB.
            return String.valueOf((rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L));
        });
        engine.register("server_ram_max", "Maximum memory, in MB",
                (ctx, arg) -> String.valueOf(Runtime.getRuntime().maxMemory() / (1024L * 1024L)));
        engine.register("server_uptime", "How long it has been running",
                (ctx, arg) -> core.messages().duration(ctx.actor(), System.currentTimeMillis() - core.startedAt()));
        engine.register("server_name", "Name of the server", (ctx, arg) -> Bukkit.getName());
        engine.register("randplayer", "A random online player", (ctx, arg) -> {
            // getOnlinePlayers is copied into a list so that one player can be picked by a random
            // index.
            List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
            if (online.isEmpty()) return "";
            return online.get(ThreadLocalRandom.current().nextInt(online.size())).getName();
        });
    }

    private static void arguments(CommandCore core, PlaceholderEngine engine) {
        // {arg1}..{arg16} - typed argument, already sanitised
        for (int i = 1; i <= 16; i++) {
            int index = i - 1;
            engine.register("arg" + i, i == 1 ? "First argument" : null,
                    (ctx, arg) -> core.safe(ctx.arg(index)));
        }
        // {arg:amount} - argument by name, or by 1-based number
        engine.register("arg", "Argument by name: {arg:amount}", (ctx, arg) -> {
            if (arg == null || arg.isBlank()) return "";
            if (NumberUtil.isNumber(arg)) {
                // A numeric argument counts from 1: {arg:3} reads ctx.arg(2). Any other text is
                // taken as a declared argument name.
                return core.safe(ctx.arg((int) NumberUtil.toLong(arg, 1) - 1));
            }
            return core.safe(ctx.argByName(arg));
        });
        // {args} whole list, {args:2-} from that one onwards, {args:1-3} range
        engine.register("args", "Every argument, or a range: {args:2-}", (ctx, arg) -> {
            if (arg == null || arg.isBlank()) return core.safe(ctx.argsFrom(0));
            String text = arg.trim();
            int dash = text.indexOf('-');
            // Without a dash the text picks one argument counting from 1, so {args:2} is the same
            // as {arg2}.
            if (dash < 0) return core.safe(ctx.arg((int) NumberUtil.toLong(text, 1) - 1));
            String from = text.substring(0, dash).trim();
            String to = text.substring(dash + 1).trim();
            // Both bounds count from 1 and become 0-based, and a missing bound parses as 1. So
            // {args:1-3} calls argsBetween(0, 2), {args:2-} calls argsFrom(1), and {args:-3}
            // begins at the first argument.
            int first = (int) NumberUtil.toLong(from, 1) - 1;
            if (to.isEmpty()) return core.safe(ctx.argsFrom(Math.max(0, first)));
            int last = (int) NumberUtil.toLong(to, 1) - 1;
            return core.safe(ctx.argsBetween(Math.max(0, first), last));
        });
        engine.register("argslength", "How many arguments were typed",
                (ctx, arg) -> String.valueOf(ctx.args().length));
        engine.register("label", "Which alias the command was typed with",
                (ctx, arg) -> ctx.label());
    }

    private static void variables(CommandCore core, PlaceholderEngine engine) {
        // Player and global variables are both keyed by ctx.owner, and arg is the variable name.
        // Server variables on the next lines use the fixed owner "*".
        engine.register("var", "Player variable", (ctx, arg) -> core.variables().get(Scope.PLAYER, ctx.owner(), arg));
        engine.register("gvar", "Global variable", (ctx, arg) -> core.variables().get(Scope.GLOBAL, ctx.owner(), arg));
        engine.register("svar", "Server variable", (ctx, arg) -> core.variables().get(Scope.SERVER, "*", arg));
        engine.register("var_of", "Another player's variable: {var_of:Name:key}", (ctx, arg) -> {
            // {var_of:Steve:coins} splits at the first colon, and ownerOf resolves "Steve" to an
            // owner key; a name that cannot be resolved gives "". The key after the colon is not
            // trimmed.
            int colon = arg.indexOf(':');
            if (colon < 0) return "";
            String owner = core.variables().ownerOf(arg.substring(0, colon).trim());
            return owner == null ? "" : core.variables().get(Scope.PLAYER, owner, arg.substring(colon + 1));
        });
        engine.register("local", "Local variable of this run", (ctx, arg) -> {
            String value = ctx.local(arg);
            return value == null ? "" : value;
        });
        engine.register("list_size", "How many elements a list variable has", (ctx, arg) -> {
            String value = core.variables().get(Scope.PLAYER, ctx.owner(), arg);
            // List variables are stored as comma-separated text, so "a,b,c" counts 3. A null or
            // blank value counts 0, and String.split drops trailing empty parts, so "a,b," counts
            // 2.
            return value == null || value.isBlank() ? "0" : String.valueOf(value.split(",").length);
        });
    }

    private static void text(CommandCore core, PlaceholderEngine engine) {
        engine.register("math", "Calculation: {math:1+2*3}", (ctx, arg) -> {
            try {
                // The expression is compiled again on each call and evaluated against the run's
                // context. Any failure, in parsing or in evaluation, gives "0" instead of an
                // error.
                return Expression.compile(arg).eval(ctx).asText();
            } catch (Exception e) {
                return "0";
            }
        });
        engine.register("block", "Material of a block {block:10,64,20}", (ctx, arg) -> {
            Block block = blockAt(ctx, arg);
            return block == null ? "" : block.getType().getKey().getKey();
        });
        engine.register("blockstate", "One state of a block {blockstate:10,64,20,open}", (ctx, arg) -> {
            if (arg == null) return "";
            // The last comma separates the state key from the coordinates: "10,64,20,open" gives
            // the coordinates "10,64,20" and the key "open", which is trimmed and lower-cased
            // before BlockEdit reads it from the block data string.
            int last = arg.lastIndexOf(',');
            if (last < 0) return "";
            Block block = blockAt(ctx, arg.substring(0, last));
            if (block == null) return "";
            String key = arg.substring(last + 1).trim().toLowerCase(Locale.ROOT);
            String value = BlockEdit.valueOf(block.getBlockData().getAsString(), key);
            return value == null ? "" : value;
        });
        engine.register("rand", "Random number {rand:1-100} or pick {rand:a,b,c}", (ctx, arg) -> {
            // With no argument the result is a whole number from 1 to 100, because nextInt(100)
            // gives 0..99.
            if (arg == null || arg.isBlank()) return String.valueOf(ThreadLocalRandom.current().nextInt(100) + 1);
            if (arg.contains(",")) {
                String[] options = arg.split(",");
                // A comma makes the argument a list of choices, and one is picked uniformly and
                // trimmed, so {rand:a, b, c} may give "b".
                return options[ThreadLocalRandom.current().nextInt(options.length)].trim();
            }
            // The dash search skips a leading minus so the low bound can be negative. {rand:-5-10}
            // finds the dash at index 2 and draws from -5..10; the bounds are swapped when they
            // are given in reverse order.
            int dash = arg.indexOf('-', arg.startsWith("-") ? 1 : 0);
            if (dash > 0) {
                long lo = NumberUtil.toLong(arg.substring(0, dash), 1);
                long hi = NumberUtil.toLong(arg.substring(dash + 1), 100);
                if (hi < lo) { long swap = lo; lo = hi; hi = swap; }
                return String.valueOf(ThreadLocalRandom.current().nextLong(lo, hi + 1));
            }
            long max = NumberUtil.toLong(arg, 100);
            // A single number n draws from 1..n. Below 2 the upper bound becomes 2, so {rand:0}
            // and {rand:-5} both give 1.
            return String.valueOf(ThreadLocalRandom.current().nextLong(1, Math.max(2, max + 1)));
        });
        engine.register("upper", "UPPER CASE", (ctx, arg) -> arg.toUpperCase(Locale.ROOT));
        engine.register("lower", "lower case", (ctx, arg) -> arg.toLowerCase(Locale.ROOT));
        engine.register("cap", "First Letter Capital", (ctx, arg) -> {
            if (arg.isEmpty()) return arg;
            // Upper-cases only the first character and lower-cases the rest, so "hELLO" becomes
            // "Hello".
            return Character.toUpperCase(arg.charAt(0)) + arg.substring(1).toLowerCase(Locale.ROOT);
        });
        engine.register("trim", "Without spaces at the ends", (ctx, arg) -> arg.trim());
        engine.register("len", "Length of the text", (ctx, arg) -> String.valueOf(arg.length()));
        engine.register("rev", "Text reversed", (ctx, arg) -> new StringBuilder(arg).reverse().toString());
        engine.register("sub", "Substring: {sub:text,0,3}", (ctx, arg) -> {
            // The text is split at every comma, so the source text itself cannot contain one. Both
            // indices are clamped to the source, and the end is kept at or after the start, so
            // {sub:hello,1,3} gives "el" and {sub:hi,5} gives "".
            String[] parts = arg.split(",");
            if (parts.length < 2) return arg;
            String source = parts[0];
            int from = Math.max(0, Math.min(source.length(), (int) NumberUtil.toLong(parts[1], 0)));
            int to = parts.length > 2
                    ? Math.max(from, Math.min(source.length(), (int) NumberUtil.toLong(parts[2], source.length())))
                    : source.length();
            return source.substring(from, to);
        });
        engine.register("rep", "Replaces: {rep:text,find,put}", (ctx, arg) -> {
            // The limit of 3 puts everything after the second comma into the replacement, so it
            // may contain commas: {rep:a-b,-,+} gives "a+b". Fewer than three parts returns the
            // argument unchanged.
            String[] parts = arg.split(",", 3);
            return parts.length < 3 ? arg : parts[0].replace(parts[1], parts[2]);
        });
        engine.register("strip", "Removes the colours", (ctx, arg) -> Text.strip(arg));
        engine.register("esc", "Protects the special symbols", (ctx, arg) -> Text.escape(arg));
        engine.register("number", "Number formatted for the language",
                (ctx, arg) -> NumberUtil.format(
                        NumberUtil.toDouble(arg, 0), core.messages().locale(ctx.actor())));
        engine.register("compact", "Shortened number: 1.2k",
                (ctx, arg) -> NumberUtil.compact(
                        NumberUtil.toDouble(arg, 0)));
        engine.register("uuidgen", "A new UUID", (ctx, arg) -> UUID.randomUUID().toString());
        engine.register("nl", "New line", (ctx, arg) -> "\n");
    }

    private static void time(CommandCore core, PlaceholderEngine engine) {
        engine.register("time", "Time of the server",
                (ctx, arg) -> format(arg.isBlank() ? "HH:mm" : arg, core.messages().locale(ctx.actor())));
        engine.register("date", "Date",
                (ctx, arg) -> format(arg.isBlank() ? "dd/MM/yyyy" : arg, core.messages().locale(ctx.actor())));
        engine.register("timestamp", "Milliseconds since 1970",
                (ctx, arg) -> String.valueOf(System.currentTimeMillis()));
        engine.register("duration", "Readable duration from milliseconds",
                (ctx, arg) -> core.messages().duration(ctx.actor(),
                        NumberUtil.toLong(arg, 0)));
    }

    private static String format(String pattern, Locale locale) {
        try {
            return new SimpleDateFormat(pattern, locale).format(new Date());
        } catch (Exception e) {
            return "";
        }
    }

    private static void state(CommandCore core, PlaceholderEngine engine) {
        engine.register("cooldown", "Time left on a cooldown", (ctx, arg) -> {
            // Looks up the cooldown named by arg for ctx.owner. The remaining time is in
            // milliseconds; zero or a negative value gives "0s".
            long remaining = core.cooldowns().remaining(ctx.owner(), arg);
            return remaining <= 0 ? "0s" : core.messages().duration(ctx.actor(), remaining);
        });
        engine.register("cooldown_raw", "Time left, in seconds",
                (ctx, arg) -> String.valueOf(Math.max(0, core.cooldowns().remaining(ctx.owner(), arg) / 1000)));
        engine.register("cooldown_left", "Time left on the cooldown of this command", (ctx, arg) -> {
            // A value stored in the context extras under this same key takes priority. Only
            // without one is the cooldown of the running source, ctx.sourceId, looked up.
            String runtime = ctx.extra("cooldown_left");
            if (runtime != null) return runtime;
            long remaining = core.cooldowns().remaining(ctx.owner(), ctx.sourceId());
            return remaining <= 0 ? "0s" : core.messages().duration(ctx.actor(), remaining);
        });
        engine.register("cooldown_left_seconds", "Time left, in seconds", (ctx, arg) -> {
            String runtime = ctx.extra("cooldown_left_seconds");
            if (runtime != null) return runtime;
            return String.valueOf(Math.max(0, core.cooldowns().remaining(ctx.owner(), ctx.sourceId()) / 1000));
        });
        engine.register("uses", "How many times a command was used",
                (ctx, arg) -> String.valueOf(core.stats().uses(arg.startsWith("command:") ? arg : "command:" + arg)));
        engine.register("uses_player", "How many times this player used it",
                (ctx, arg) -> String.valueOf(core.stats().usesByPlayer(ctx.owner(), arg.startsWith("command:") ? arg : "command:" + arg)));
        engine.register("menu_items", "How many items are in the deposit slots", (ctx, arg) -> {
            if (!ctx.hasPlayer()) return "0";
            CustomMenuView view = core.menus().viewOf(ctx.player());
            return view == null ? "0" : String.valueOf(view.itemsInside());
        });
        engine.register("last_used", "When it was last used", (ctx, arg) -> {
            long stamp = core.stats().lastUsed(arg.startsWith("command:") ? arg : "command:" + arg);
            // A stamp of zero or below means no recorded use and gives "-". Otherwise the result
            // is the time elapsed since the last use.
            if (stamp <= 0) return "-";
            return core.messages().duration(ctx.actor(), System.currentTimeMillis() - stamp);
        });
        engine.register("loop", "Current turn of a loop", (ctx, arg) -> {
            String value = ctx.local("loop");
            return value == null ? "0" : value;
        });
        engine.register("loop_index", "Current turn, counting from zero", (ctx, arg) -> {
            String value = ctx.local("loop_index");
            return value == null ? "0" : value;
        });
        engine.register("result", "Value returned by the last function", (ctx, arg) -> {
            String value = ctx.local("result");
            return value == null ? "" : value;
        });
        engine.register("entry", "Current entry of a dynamic list", (ctx, arg) -> {
            // A blank argument reads the extra "entry", and any other argument reads "entry_" plus
            // that text, so {entry:world} reads "entry_world".
            String value = ctx.extra(arg.isBlank() ? "entry" : "entry_" + arg);
            return value == null ? "" : value;
        });
        engine.register("menu_page", "Current page of the GUI", (ctx, arg) -> {
            String value = ctx.extra("menu_page");
            return value == null ? "1" : value;
        });
        engine.register("menu_pages", "Total pages of the GUI", (ctx, arg) -> {
            String value = ctx.extra("menu_pages");
            return value == null ? "1" : value;
        });
        engine.register("commands", "How many custom commands exist",
                (ctx, arg) -> String.valueOf(core.commands().size()));
        engine.register("plugin_version", "Version of ShadowCommand", (ctx, arg) -> core.version());
        // Each fixed key is registered without a description, and its resolver reads the extra
        // with that same name, so {entry_ping} gives the same value as {entry:ping}.
        for (String key : List.of(
                "entry_uuid", "entry_world", "entry_ping", "entry_health",
                "entry_index", "entry_players", "entry_time", "entry_description")) {
            engine.register(key, null, (ctx, arg) -> {
                String value = ctx.extra(key);
                return value == null ? "" : value;
            });
        }
    }

    /** Resolves {@code {block:x,y,z}}; plain coordinates are absolute, {@code ~} is relative to the player's position. */
    private static Block blockAt(ExecContext ctx, String argument) {
        // At least three comma-separated parts are needed, and anything after the third is ignored
        // here.
        if (argument == null || argument.isBlank()) return null;
        String[] parts = argument.split(",");
        if (parts.length < 3) return null;
        // Without a player the first loaded world is used, with the fixed base point 0,64,0 for ~
        // offsets; with no world loaded the result is null.
        World world = ctx.hasPlayer() ? ctx.player().getWorld()
                : (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0));
        if (world == null) return null;
        Location base = ctx.hasPlayer() ? ctx.player().getLocation()
                : new Location(world, 0, 64, 0);
        // Any exception while parsing or looking up the block gives null, which the callers turn
        // into "".
        try {
            int x = relative(parts[0], base.getBlockX());
            int y = relative(parts[1], base.getBlockY());
            int z = relative(parts[2], base.getBlockZ());
            return world.getBlockAt(x, y, z);
        } catch (Exception e) {
            return null;
        }
    }

    private static int relative(String text, int origin) {
        String value = text.trim();
        if (!value.startsWith("~")) return (int) Math.floor(NumberUtil.toDouble(value, origin));
        String rest = value.substring(1);
        return rest.isBlank() ? origin : origin + (int) Math.floor(NumberUtil.toDouble(rest, 0));
    }

    /**
     * Returns null for a null player instead of calling getLocation on it.
     */
    public static Location locationOf(Player player) {
        return player == null ? null : player.getLocation();
    }
}
