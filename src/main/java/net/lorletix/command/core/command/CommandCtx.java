package net.lorletix.command.core.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Arrays;
import java.util.Locale;

import net.lorletix.command.CommandCore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Execution context handed to {@link ShadowCommand#run(CommandCtx)}.
 *
 * Bundles the sender, parsed-arg helpers and the message facade for command
 * bodies. Raw access is still available via {@link #sender()} and
 * {@link #args()} for the cases the helpers do not cover.
 */
public final class CommandCtx {

    private final CommandCore core;
    private final CommandSourceStack source;
    private final String[] args;

    public CommandCtx(CommandCore core, CommandSourceStack source, String[] args) {
        this.core = core;
        this.source = source;
        // A null array becomes an empty one, so size(), has() and rest() never see null. A
        // non-null array is kept as passed, not copied.
        this.args = args == null ? new String[0] : args;
    }

    public CommandCore core() { return core; }

    public CommandSender sender() { return source.getSender(); }

    /** The sender as a player. Throws {@link ShadowCommand.CommandFailure} otherwise. */
    public Player player() {
        if (source.getSender() instanceof Player p) return p;
        throw new ShadowCommand.CommandFailure("command.player-only");
    }

    /** The sender as a player, or {@code null} when it is not one. */
    public Player playerOrNull() {
        return source.getSender() instanceof Player p ? p : null;
    }

    public boolean isPlayer() { return source.getSender() instanceof Player; }

    public String[] args() { return args; }

    public int size() { return args.length; }

    /** Whether argument {@code i} is present and non-blank. */
    public boolean has(int i) {
        // A blank argument counts as missing, so str(), lower() and intOr() treat "  " like an
        // absent one. i must not be negative.
        return i < args.length && !args[i].isBlank();
    }

    public String str(int i) { return has(i) ? args[i] : null; }

    public String str(int i, String def) { return has(i) ? args[i] : def; }

    /** Argument {@code i} lower-cased, or {@code def} when missing. */
    public String lower(int i, String def) {
        // def may be null, so the result is only lowercased when something was found.
        String s = str(i, def);
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    /** Every argument from {@code i} to the end, joined by a single space. */
    public String rest(int i) {
        if (i >= args.length) return "";
        // Example: args ["a","b","c"] and rest(1) give "b c". An index past the end gives ""
        // rather than null.
        return String.join(" ", Arrays.copyOfRange(args, i, args.length));
    }

    /** Argument {@code i} parsed as an int, or {@code def} on any problem. */
    public int intOr(int i, int def) {
        if (!has(i)) return def;
        try {
            // A leading sign is accepted. Spaces or values outside the int range, such as
            // "3000000000", give def.
            return Integer.parseInt(args[i]);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /** Resolves an online player by name; throws a failure when missing. */
    public Player onlinePlayer(int i) {
        String name = str(i);
        if (name == null) throw fail("command.unknown-player", "name", "?");
        // Bukkit.getPlayer can also match a name prefix, so the exact match runs first and a full
        // name is never taken by another player.
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) p = Bukkit.getPlayer(name);
        if (p == null) throw fail("command.unknown-player", "name", name);
        return p;
    }

    /**
     * Resolves an offline player by name, preferring an online player, then a
     * cached profile, before falling back to a full lookup.
     */
    public OfflinePlayer offlinePlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        // Online and cached lookups come first because the name-based getOfflinePlayer may do a
        // profile lookup.
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached != null ? cached : Bukkit.getOfflinePlayer(name);
    }

    /** Sends a localized message to the sender. */
    public void msg(String key, Object... ph) {
        core.messages().send(sender(), key, ph);
    }

    /** Sends a raw string with placeholders substituted. */
    public void raw(String text, Object... ph) {
        core.messages().sendRaw(sender(), text, ph);
    }

    /** Builds a {@link ShadowCommand.CommandFailure} to be thrown from a command body. */
    public ShadowCommand.CommandFailure fail(String key, Object... ph) {
        // This returns the failure instead of throwing it, so call sites write "throw
        // ctx.fail(...)" and the compiler sees that the branch ends.
        return new ShadowCommand.CommandFailure(key, ph);
    }

    /** Whether the sender holds {@code node} — handy for optional features. */
    public boolean permission(String node) { return sender().hasPermission(node); }

    /** Asserts the sender holds {@code node}, throwing a failure when not. */
    public void require(String node) {
        if (!sender().hasPermission(node)) {
            throw fail("command.no-permission", "perm", node);
        }
    }
}
