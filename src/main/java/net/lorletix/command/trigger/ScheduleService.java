package net.lorletix.command.trigger;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.text.MessageService;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.license.Limits;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.Script;
import net.lorletix.command.script.ScriptCompiler;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Timed scripts from {@code schedules.yml}, run as the console. Every top-level key is a schedule,
 * except {@code config-version}, {@code functions} and {@code meta}:
 *
 * <pre>
 * announce:
 *   every: 10m          # an interval (a bare number is seconds)...
 *   run: [ "broadcast: &eVote for us!" ]
 * backup:
 *   at: "04:00"         # ...or a time of day, server time, quoted
 *   on-start: false     # also run once, shortly after the server starts
 *   enabled: true
 *   run: [ "console: save-all" ]
 * </pre>
 */
public final class ScheduleService {

    private static final String FILE = "schedules.yml";
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("H:mm[:ss]");

    private final CommandCore core;
    /** Lower-cased name -> schedule. Replaced whole on every load. */
    private volatile Map<String, Entry> entries = new LinkedHashMap<>();
    private final List<ScriptCompiler.Problem> problems = new ArrayList<>();
    private int skipped;

    public ScheduleService(CommandCore core) {
        this.core = core;
    }

    public void loadAll() {
        problems.clear();
        skipped = 0;
        Map<String, Entry> loading = new LinkedHashMap<>();
        ConfigFile file = core.configs().get(FILE);
        Limits limits = core.license().limits();
        if (file != null) {
            ConfigurationSection root = file.raw();
            for (String key : root.getKeys(false)) {
                if (key.equals("config-version") || key.equals("functions") || key.equals("meta")) continue;
                Entry entry = read(file, key, root.getConfigurationSection(key));
                if (entry == null) continue;
                if (!limits.allowsAnotherSchedule(loading.size())) {
                    skipped++;
                    continue;
                }
                loading.put(key.toLowerCase(Locale.ROOT), entry);
            }
        }
        entries = loading;
        if (skipped > 0) {
            core.logger().info("Free edition: " + loading.size() + " schedules out of " + (loading.size() + skipped)
                    + ". The other " + skipped + " stay in the file and come back with a Premium key.");
        }
    }

    private Entry read(ConfigFile file, String name, ConfigurationSection section) {
        if (section == null) {
            problems.add(new ScriptCompiler.Problem(file.id(), name, 0, Msg.of("problem.not-a-schedule"), null));
            return null;
        }
        LocalTime at = null;
        String clock = section.getString("at");
        if (clock != null) {
            try {
                at = LocalTime.parse(clock.trim(), CLOCK);
            } catch (DateTimeParseException bad) {
                problems.add(new ScriptCompiler.Problem(file.id(), name, 0,
                        Msg.of("problem.bad-time", "time", clock), Msg.literal("at: \"04:30\"")));
                return null;
            }
        }
        long every = millis(section.get("every"));
        boolean onStart = section.getBoolean("on-start", false);
        if (at == null && every <= 0 && !onStart) {
            problems.add(new ScriptCompiler.Problem(file.id(), name, 0, Msg.of("problem.no-timing"),
                    Msg.literal("every: 10m / at: \"04:30\" / on-start: true")));
            return null;
        }
        List<String> lines = section.getStringList("run");
        if (lines.isEmpty()) {
            problems.add(new ScriptCompiler.Problem(file.id(), name, 0, Msg.of("problem.nothing-to-run"), null));
            return null;
        }
        ScriptCompiler.Result result = core.compiler().compile("schedule:" + name, file.id(), lines);
        problems.addAll(result.problems());
        Entry entry = new Entry(name, file.id(), at, every, onStart, result.ok() ? result.script() : Script.EMPTY,
                section.getBoolean("enabled", true));
        entry.nextRun = entry.next(System.currentTimeMillis());
        return entry;
    }

    /** A duration text like "10m", or a bare number of seconds; at least one second when set. */
    private static long millis(Object raw) {
        if (raw == null) return 0L;
        long value = raw instanceof Number number ? (long) (number.doubleValue() * 1000.0)
                : TimeUtil.millis(String.valueOf(raw), 0L);
        return value <= 0 ? 0L : Math.max(1000L, value);
    }

    public List<ScriptCompiler.Problem> problems() { return problems; }

    /** Schedules left out by the Free limit during the last load. */
    public int skipped() { return skipped; }

    public int size() { return entries.size(); }

    public Map<String, Entry> all() { return entries; }

    public Entry get(String name) {
        return name == null ? null : entries.get(name.toLowerCase(Locale.ROOT));
    }

    /** The earliest next run of the enabled schedules in epoch ms, or 0 when none is due. */
    public long nextRun() {
        long next = 0L;
        for (Entry entry : entries.values()) {
            if (entry.enabled() && entry.nextRun > 0 && (next == 0L || entry.nextRun < next)) next = entry.nextRun;
        }
        return next;
    }

    /** Called once a second: runs what is due. A disabled schedule only moves on to its next time. */
    public void tick() {
        long now = System.currentTimeMillis();
        for (Entry entry : entries.values()) {
            if (entry.nextRun <= 0 || now < entry.nextRun) continue;
            if (entry.enabled()) run(entry);
            else entry.nextRun = entry.next(now);
        }
    }

    /** Runs the enabled schedules marked {@code on-start}; called once, after server-start. */
    public void runStartupJobs() {
        for (Entry entry : entries.values()) {
            if (entry.enabled() && entry.onStart) run(entry);
        }
    }

    /** Runs it now, enabled or not. The counters change before this returns. */
    public void run(Entry entry) {
        long now = System.currentTimeMillis();
        entry.runs++;
        entry.lastRun = now;
        entry.nextRun = entry.next(now);
        core.engine().start(entry.script, ExecContext.console(core, "schedule:" + entry.name));
    }

    /** One schedule. */
    public static final class Entry {

        private final String name;
        private final String file;
        private final LocalTime at;
        private final long every;
        private final boolean onStart;
        private final Script script;
        /** Changed in memory only, by /scmd schedule toggle and the GUI. */
        private volatile boolean enabled;
        private volatile int runs;
        private volatile long lastRun;
        private volatile long nextRun;

        Entry(String name, String file, LocalTime at, long every, boolean onStart, Script script, boolean enabled) {
            this.name = name;
            this.file = file;
            this.at = at;
            this.every = every;
            this.onStart = onStart;
            this.script = script;
            this.enabled = enabled;
        }

        public String name() { return name; }

        public String file() { return file; }

        public boolean enabled() { return enabled; }

        public void enabled(boolean value) { this.enabled = value; }

        public int runs() { return runs; }

        /** Epoch ms of the last run, 0 when it never ran. */
        public long lastRun() { return lastRun; }

        /** Epoch ms of the next run, 0 when it only runs at start-up. */
        public long nextRun() { return nextRun; }

        /** The timing in the viewer's language, e.g. "every 10m, at start-up". */
        public String when(MessageService messages, CommandSender viewer) {
            List<String> parts = new ArrayList<>();
            if (at != null) parts.add(messages.text(viewer, "admin.schedules.at", "time", at.toString()));
            else if (every > 0) parts.add(messages.text(viewer, "admin.schedules.every",
                    "time", messages.duration(viewer, every)));
            if (onStart) parts.add(messages.text(viewer, "admin.schedules.on-start"));
            return String.join(", ", parts);
        }

        /** A time of day wins over an interval; neither gives 0. */
        private long next(long now) {
            if (at != null) {
                ZonedDateTime from = ZonedDateTime.now();
                ZonedDateTime next = from.with(at);
                if (!next.isAfter(from)) next = next.plusDays(1);
                return next.toInstant().toEpochMilli();
            }
            return every > 0 ? now + every : 0L;
        }
    }
}
