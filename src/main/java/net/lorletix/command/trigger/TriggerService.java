package net.lorletix.command.trigger;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.license.Limits;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.Script;
import net.lorletix.command.script.ScriptCompiler;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;

/**
 * Holds every trigger loaded from {@code triggers/} and fires them.
 *
 * <p>Every top-level key of a file is a trigger, except {@code config-version}, {@code functions}
 * and {@code meta}:
 *
 * <pre>
 * welcome:
 *   event: player-join          # or "type:"; any TriggerType key or alias
 *   enabled: true
 *   filter: { world: lobby }    # each value must match the value the event passes
 *   cancel: false               # true cancels the event when the trigger matches
 *   cooldown: 10s               # per player; a bare number is seconds
 *   priority: NORMAL            # bukkit-event only
 *   create-permission: x.y      # sign-click only: who may arm a sign
 *   run: [ "message: &aWelcome, {player}!" ]
 * </pre>
 *
 * <p>On reload the new set is built aside and then swapped in, so fire never sees half of it.
 */
public final class TriggerService {

    private final CommandCore core;
    /** Lower-cased name -> trigger. Never written once published. */
    private volatile Map<String, TriggerDefinition> byName = new LinkedHashMap<>();
    private volatile Map<TriggerType, List<TriggerDefinition>> byType = new EnumMap<>(TriggerType.class);
    /** "name|owner" -> last run, for cooldowns. Kept across reloads. */
    private final Map<String, Long> lastRun = new ConcurrentHashMap<>();
    private final List<ScriptCompiler.Problem> problems = new ArrayList<>();
    private int skipped;

    public TriggerService(CommandCore core) {
        this.core = core;
    }

    public void loadAll() {
        problems.clear();
        skipped = 0;
        Map<String, TriggerDefinition> names = new LinkedHashMap<>();
        Map<TriggerType, List<TriggerDefinition>> types = new EnumMap<>(TriggerType.class);
        Limits limits = core.license().limits();
        for (ConfigFile file : core.configs().inFolder("triggers")) {
            ConfigurationSection root = file.raw();
            for (String key : root.getKeys(false)) {
                if (key.equals("config-version") || key.equals("functions") || key.equals("meta")) continue;
                TriggerDefinition trigger = read(file, key, root.getConfigurationSection(key));
                if (trigger == null) continue;
                String id = key.toLowerCase(Locale.ROOT);
                if (names.containsKey(id)) {
                    problems.add(new ScriptCompiler.Problem(file.id(), key, 0,
                            Msg.of("problem.duplicate-trigger", "file", names.get(id).file()), null));
                    continue;
                }
                // Checked before adding, like commands: once the limit is reached every further
                // trigger is counted as skipped.
                if (!limits.allowsAnotherTrigger(names.size())) {
                    skipped++;
                    continue;
                }
                names.put(id, trigger);
                types.computeIfAbsent(trigger.type(), type -> new ArrayList<>()).add(trigger);
            }
        }
        byName = names;
        byType = types;
        if (skipped > 0) {
            core.logger().info("Free edition: " + names.size() + " triggers out of " + (names.size() + skipped)
                    + ". The other " + skipped + " stay in the files and come back with a Premium key.");
        }
    }

    private TriggerDefinition read(ConfigFile file, String name, ConfigurationSection section) {
        if (section == null) {
            problems.add(new ScriptCompiler.Problem(file.id(), name, 0, Msg.of("problem.not-a-trigger"), null));
            return null;
        }
        String event = section.getString("event", section.getString("type"));
        TriggerType type = TriggerType.of(event);
        if (type == null) {
            problems.add(new ScriptCompiler.Problem(file.id(), name, 0,
                    Msg.of("problem.unknown-event", "event", String.valueOf(event)),
                    Msg.literal("player-join, block-break, server-start, manual...")));
            return null;
        }
        Map<String, String> filters = new LinkedHashMap<>();
        ConfigurationSection filter = section.getConfigurationSection("filter");
        if (filter != null) {
            for (String key : filter.getKeys(false)) {
                filters.put(key.toLowerCase(Locale.ROOT), String.valueOf(filter.get(key)));
            }
        }
        boolean cancel = section.getBoolean("cancel", false);
        List<String> lines = section.getStringList("run");
        // A trigger that only cancels needs no script.
        if (lines.isEmpty() && !cancel) {
            problems.add(new ScriptCompiler.Problem(file.id(), name, 0, Msg.of("problem.nothing-to-run"), null));
            return null;
        }
        Script script = Script.EMPTY;
        if (!lines.isEmpty()) {
            ScriptCompiler.Result result = core.compiler().compile("trigger:" + name, file.id(), lines);
            problems.addAll(result.problems());
            if (result.ok()) script = result.script();
        }
        return new TriggerDefinition(name, file.id(), type, section.getBoolean("enabled", true), filters, cancel,
                millis(section.get("cooldown")), priority(section.getString("priority")),
                section.getString("create-permission"), script);
    }

    /** A duration text like "30s", or a bare number of seconds. */
    private static long millis(Object raw) {
        if (raw == null) return 0L;
        if (raw instanceof Number number) return (long) (number.doubleValue() * 1000.0);
        return Math.max(0L, TimeUtil.millis(String.valueOf(raw), 0L));
    }

    private static EventPriority priority(String name) {
        if (name == null) return EventPriority.NORMAL;
        try {
            return EventPriority.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return EventPriority.NORMAL;
        }
    }

    public List<ScriptCompiler.Problem> problems() { return problems; }

    /** Triggers left out by the Free limit during the last load. */
    public int skipped() { return skipped; }

    public int size() { return byName.size(); }

    public Map<String, TriggerDefinition> all() { return byName; }

    /** The triggers of one type, disabled ones included. */
    public List<TriggerDefinition> of(TriggerType type) {
        return byType.getOrDefault(type, List.of());
    }

    /** Whether any trigger of this type is loaded and triggers are on. */
    public boolean has(TriggerType type) {
        return byType.containsKey(type) && core.settings().triggersEnabled();
    }

    public boolean hasAny(TriggerType.Family family) {
        for (TriggerType type : byType.keySet()) if (type.family() == family) return true;
        return false;
    }

    /** Families of the loaded triggers. */
    public Set<TriggerType.Family> activeFamilies() {
        Set<TriggerType.Family> families = EnumSet.noneOf(TriggerType.Family.class);
        for (TriggerType type : byType.keySet()) families.add(type.family());
        return families;
    }

    /**
     * Runs every enabled trigger of this type whose filters match the values and whose cooldown is
     * over. Returns true when one of them has {@code cancel: true}; that is decided here, on the
     * calling thread, whatever the scripts do later.
     */
    public boolean fire(TriggerType type, CommandSender sender, Event event, Map<String, String> values) {
        List<TriggerDefinition> triggers = byType.get(type);
        if (triggers == null || !core.settings().triggersEnabled()) return false;
        boolean cancel = false;
        for (TriggerDefinition trigger : triggers) {
            if (!trigger.enabled() || !trigger.matches(values) || !ready(trigger, sender)) continue;
            if (trigger.cancel()) cancel = true;
            run(trigger, new ExecContext(core, sender, "trigger:" + trigger.name()).event(event), values);
        }
        return cancel;
    }

    /**
     * Runs the named trigger by hand, in a child of the given context. False only when no trigger
     * has that name; a disabled one or one still cooling down is found but does not run.
     */
    public boolean fireByName(String name, ExecContext ctx) {
        TriggerDefinition trigger = name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
        if (trigger == null) return false;
        if (trigger.enabled() && ready(trigger, ctx.actor())) {
            run(trigger, ctx.derive("trigger:" + trigger.name()), Map.of());
        }
        return true;
    }

    /** A mutable map from alternating keys and values. */
    public static Map<String, String> values(String... keyValuePairs) {
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) values.put(keyValuePairs[i], keyValuePairs[i + 1]);
        return values;
    }

    /** Starts the cooldown and answers true, or answers false while it is still running. */
    private boolean ready(TriggerDefinition trigger, CommandSender who) {
        if (trigger.cooldownMillis() <= 0) return true;
        String key = trigger.name() + "|" + (who instanceof Player player ? player.getUniqueId() : "CONSOLE");
        long now = System.currentTimeMillis();
        Long last = lastRun.get(key);
        if (last != null && now - last < trigger.cooldownMillis()) return false;
        lastRun.put(key, now);
        return true;
    }

    private void run(TriggerDefinition trigger, ExecContext ctx, Map<String, String> values) {
        // Copied into the context: the map may be immutable, and is never written.
        values.forEach(ctx::extra);
        trigger.count();
        // Events such as chat and server pings arrive off the main thread; their scripts start on
        // the player's (or the global) scheduler instead.
        if (core.scheduler().onGameThread()) {
            core.engine().start(trigger.script(), ctx);
        } else {
            core.scheduler().entity(ctx.player(), () -> core.engine().start(trigger.script(), ctx));
        }
    }
}
