/*
 * Holds the mutable state of one script run: the acting sender, positional and named arguments,
 * case-insensitive locals and extras, an optional Bukkit event, a session and run flags. Setters
 * return this so a caller can chain them while building a context, and derive starts a nested
 * frame that inherits most of this state. As the expression Env, placeholder and papi lookups go
 * through the core's placeholder service with this context passed along, so values can depend on
 * the actor, arguments and locals.
 */
package net.lorletix.command.script;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.command.CommandCore;
import net.lorletix.command.script.expr.Env;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Mutable state for one run: actor, arguments, locals, extras, event, session and run flags.
 * {@link #derive(String)} creates a child frame with a new source id and depth + 1.
 */
public final class ExecContext implements Env {

    private final CommandCore core;
    private final CommandSender actor;
    /**
     * Never null: a null id passed to the constructor becomes "?".
     */
    private final String sourceId;

    /**
     * The setters replace null with these defaults, so args, argNames and label are never null and
     * the accessors need no null checks.
     */
    private String[] args = new String[0];
    /**
     * argByName lowercases its query before the lookup, so only lowercase keys in this map can
     * ever match.
     */
    private Map<String, Integer> argNames = Map.of();
    private String label = "";

    /**
     * Keys are lowercased on every write, read and remove, so "Count" and "count" name the same
     * local; derive does not copy these.
     */
    private final Map<String, String> locals = new HashMap<>();   // {@key}
    /**
     * Insertion order is kept, and derive copies these entries into the child.
     */
    private final Map<String, String> extras = new LinkedHashMap<>();
    private Event event;
    /**
     * Not carried over by derive, so a child frame starts with no session until one is set.
     */
    private ScriptSession session;

    /**
     * derive sets the child's value to this plus one, so it counts how deeply frames are nested.
     */
    private int depth;
    private int commandChain;
    private boolean silent;
    private boolean strict;

    public ExecContext(CommandCore core, CommandSender actor, String sourceId) {
        this.core = core;
        this.actor = actor;
        this.sourceId = sourceId == null ? "?" : sourceId;
    }

    /** Child frame: copies args, label, event, flags and extras; locals start empty; depth+1. */
    public ExecContext derive(String newSourceId) {
        ExecContext child = new ExecContext(core, actor, newSourceId);
        // The child holds the same args array and argNames map objects as this frame rather than
        // copies.
        child.args = args;
        child.argNames = argNames;
        child.label = label;
        child.event = event;
        child.depth = depth + 1;
        child.commandChain = commandChain;
        child.silent = silent;
        child.strict = strict;
        // putAll copies the entries into the child's own map, so later extra() calls on either
        // frame do not show up in the other.
        child.extras.putAll(extras);
        return child;
    }

    // ------------------------------------------------------------------ actor

    public CommandCore core() { return core; }

    public CommandSender actor() { return actor; }

    /**
     * Returns null for the console or any other sender that is not a Player.
     */
    public Player player() { return actor instanceof Player p ? p : null; }

    public boolean hasPlayer() { return actor instanceof Player; }

    public UUID uuid() {
        Player player = player();
        return player == null ? null : player.getUniqueId();
    }

    public String owner() {
        Player player = player();
        // Non-players share the single owner key "CONSOLE"; players are keyed by their UUID
        // string, not their name.
        return player == null ? "CONSOLE" : player.getUniqueId().toString();
    }

    public String actorName() {
        // A null actor is reported as "CONSOLE", the same name used for any non-player sender.
        if (actor == null) return "CONSOLE";
        return actor instanceof Player p ? p.getName() : "CONSOLE";
    }

    public String sourceId() { return sourceId; }

    // ------------------------------------------------------------------ args

    public ExecContext args(String[] args) {
        this.args = args == null ? new String[0] : args;
        return this;
    }

    public ExecContext argNames(Map<String, Integer> argNames) {
        this.argNames = argNames == null ? Map.of() : argNames;
        return this;
    }

    public ExecContext label(String label) {
        this.label = label == null ? "" : label;
        return this;
    }

    public String[] args() { return args; }

    public String label() { return label; }

    public String arg(int index) {
        // Out-of-range or negative indices give "" instead of throwing; with args ["a","b"],
        // arg(2) returns "".
        return index >= 0 && index < args.length ? args[index] : "";
    }

    public String argByName(String name) {
        // The name must not be null; with argNames {"target"=0}, argByName("Target") looks up
        // "target" and returns arg(0).
        Integer index = argNames.get(name.toLowerCase(Locale.ROOT));
        return index == null ? "" : arg(index);
    }

    /** Args from the given index on, joined by spaces. */
    public String argsFrom(int start) {
        // A start at or past the end returns ""; with args [a,b,c], argsFrom(1) gives "b c".
        if (start >= args.length) return "";
        StringBuilder out = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (out.length() > 0) out.append(' ');
            out.append(args[i]);
        }
        return out.toString();
    }

    /** Args between two indices, 0-based inclusive, clamped. */
    public String argsBetween(int from, int to) {
        StringBuilder out = new StringBuilder();
        // Negative indices are skipped and indices past the end stop the loop; with args [a,b],
        // argsBetween(-1,5) gives "a b", and from greater than to gives "".
        for (int i = from; i <= to && i < args.length; i++) {
            if (i < 0) continue;
            if (out.length() > 0) out.append(' ');
            out.append(args[i]);
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ locals / extras

    public void local(String name, String value) {
        // A null name is ignored and a null value is stored as "", so a stored local is never
        // null.
        if (name != null) locals.put(name.toLowerCase(Locale.ROOT), value == null ? "" : value);
    }

    public String local(String name) {
        // Returns null only when the local was never set or was removed; a local set to null reads
        // back as "".
        return name == null ? null : locals.get(name.toLowerCase(Locale.ROOT));
    }

    public void removeLocal(String name) {
        if (name != null) locals.remove(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The live map, not a copy: changes through it skip the lowercasing done by local().
     */
    public Map<String, String> locals() { return locals; }

    public ExecContext extra(String key, String value) {
        // Same rules as local(): lowercase key, a null key is ignored and a null value becomes "".
        if (key != null) extras.put(key.toLowerCase(Locale.ROOT), value == null ? "" : value);
        return this;
    }

    public String extra(String key) {
        return key == null ? null : extras.get(key.toLowerCase(Locale.ROOT));
    }

    public Map<String, String> extras() { return extras; }

    // ------------------------------------------------------------------ event / session

    public ExecContext event(Event event) {
        this.event = event;
        return this;
    }

    public Event event() { return event; }

    /** Cancels the event only when it implements Cancellable. */
    public boolean cancelEvent() {
        // Returns true only when the event was actually marked cancelled; it is false with no
        // event or with an event that cannot be cancelled.
        if (event instanceof Cancellable cancellable) {
            cancellable.setCancelled(true);
            return true;
        }
        return false;
    }

    public ExecContext session(ScriptSession session) {
        this.session = session;
        return this;
    }

    public ScriptSession session() { return session; }

    public int depth() { return depth; }

    public ExecContext depth(int depth) {
        this.depth = depth;
        return this;
    }

    public int commandChain() { return commandChain; }

    public ExecContext commandChain(int commandChain) {
        this.commandChain = commandChain;
        return this;
    }

    public boolean strict() { return strict; }

    public ExecContext strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean silent() { return silent; }

    public ExecContext silent(boolean silent) {
        this.silent = silent;
        return this;
    }

    // ------------------------------------------------------------------ helpers

    public String resolve(String text) {
        // Placeholders see this context, so tokens can draw on its actor, arguments, locals and
        // extras.
        return core.placeholders().resolve(text, this);
    }

    /** Resolves placeholders and sends the text raw; null or empty text is ignored. */
    public void send(String text) {
        // Nothing is sent without an actor or text; the text is resolved before it is sent raw.
        if (actor == null || text == null || text.isEmpty()) return;
        core.messages().sendRaw(actor, resolve(text));
    }

    /** Sends a localized message by key. */
    public void message(String key, Object... pairs) {
        // The key and pairs go to the message service unresolved; unlike send, no placeholder pass
        // happens here.
        if (actor != null) core.messages().send(actor, key, pairs);
    }

    // ------------------------------------------------------------------ Env (for Expr)

    @Override
    public String placeholder(String name) {
        // Resolved as a token of message text, so inner placeholders such as {upper:{name}} resolve first.
        return core.placeholders().resolve("{" + name + "}", this);
    }

    @Override
    public String papi(String name) {
        // Delegates with this context so the lookup can use the run's actor.
        return core.placeholders().papi(name, this);
    }

    @Override
    public boolean caseInsensitive() {
        // Read from settings on each call rather than stored, so it follows the current setting.
        return core.settings().caseInsensitiveCompare();
    }

    // ------------------------------------------------------------------ factory

    /** Context with the console as actor. */
    public static ExecContext console(CommandCore core, String sourceId) {
        // The console sender is fetched from Bukkit on each call.
        return new ExecContext(core, Bukkit.getConsoleSender(), sourceId);
    }
}
