/*
 * Keeps per-command usage and timing counters in memory and mirrors them to a statistics table.
 * load() reads every stored row, record() updates a row and marks its id dirty, and flush() writes
 * back only the dirty ids. Per-player counters live only in memory, since neither load() nor
 * flush() touches them. Before reading any rows, load() clears the stored timings when the saved
 * timing version differs. An optional audit log is written asynchronously and trimmed by
 * purgeAudit().
 */
package net.lorletix.command.stats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.storage.Database;

/** Статистика команд и опциональный журнал действий игроков. */
public final class StatsService {

    /**
     * Supplies the database, settings, scheduler and logger used below.
     */
    private final CommandCore core;

    public StatsService(CommandCore core) {
        this.core = core;
    }

    /**
     * Mutable counters for one command id; uses counts successful runs and failures counts failed
     * ones, and both kinds of run add to totalNanos and maxNanos.
     */
    public static final class Row {
        public final String id;
        public final String kind;
        public long uses;
        public long failures;
        public long totalNanos;
        public long maxNanos;
        /**
         * Wall-clock milliseconds of the last record(), or the stored value after load().
         */
        public long lastUsed;

        Row(String id, String kind) {
            this.id = id;
            this.kind = kind;
        }

        public double averageMillis() {
            // Failed runs count too, and guard division by zero. For example, 3,000,000 ns over 1
            // use and 1 failure is 1.5 ms.
            return uses + failures == 0 ? 0 : (totalNanos / (double) (uses + failures)) / 1_000_000.0;
        }

        public double maxMillis() {
            return maxNanos / 1_000_000.0;
        }
    }

    /**
     * Keyed by command id.
     */
    private final Map<String, Row> rows = new ConcurrentHashMap<>();
    /**
     * Keyed by owner + "|" + id, for example "abc|warp".
     */
    private final Map<String, Long> perPlayer = new ConcurrentHashMap<>();
    /**
     * Ids changed since the last flush().
     */
    private final Set<String> dirty = ConcurrentHashMap.newKeySet();

    public void record(String id, String kind, long nanos, boolean ok) {
        // Null or blank ids are ignored, so nothing is counted or marked dirty.
        if (id == null || id.isBlank()) return;
        // kind is set only when the row is first created; later calls with a different kind leave
        // it unchanged.
        Row row = rows.computeIfAbsent(id, key -> new Row(key, kind));
        if (ok) {
            row.uses++;
        } else {
            row.failures++;
        }
        row.totalNanos += nanos;
        // maxNanos keeps the slowest single run, so runs of 2 ms and 5 ms leave 5 ms.
        if (nanos > row.maxNanos) row.maxNanos = nanos;
        row.lastUsed = System.currentTimeMillis();
        // Marking the id dirty puts this row in the next flush().
        dirty.add(id);
    }

    /** Отдельный счётчик блока в разрезе игрока — чтобы ограничение per-player считалось быстро. */
    public void recordPlayer(String id, String owner) {
        if (id == null || owner == null) return;
        // Each call adds 1, and the first call for a key stores 1.
        perPlayer.merge(owner + "|" + id, 1L, Long::sum);
    }

    public long uses(String id) {
        Row row = rows.get(id);
        // Counts successful runs only; unknown ids give 0.
        return row == null ? 0 : row.uses;
    }

    public long usesByPlayer(String owner, String id) {
        Long value = perPlayer.get(owner + "|" + id);
        return value == null ? 0 : value;
    }

    public long lastUsed(String id) {
        Row row = rows.get(id);
        return row == null ? 0 : row.lastUsed;
    }

    public Row row(String id) {
        return rows.get(id);
    }

    public List<Row> top(boolean byTime, int limit) {
        // Sorts a copy, so the map itself is not reordered; byTime ranks by average time including
        // failures, otherwise by successful uses, largest first.
        List<Row> all = new ArrayList<>(rows.values());
        all.sort(byTime
                ? Comparator.comparingDouble(Row::averageMillis).reversed()
                : Comparator.comparingLong((Row row) -> row.uses).reversed());
        // Returns at most limit rows; with 12 rows and a limit of 5, the first 5.
        return all.size() > limit ? all.subList(0, limit) : all;
    }

    public int size() {
        return rows.size();
    }

    /** Версия способа замера времени команд. */
    private static final String TIMING_KEY = "stats_timing_version";
    /**
     * Compared with the value stored under TIMING_KEY in the meta table; any other stored value,
     * or no value at all, triggers the reset.
     */
    private static final String TIMING_VERSION = "3";

    /**
     * Если сохранённая версия замера времени устарела, сбрасывает накопленное время,
     * чтобы старые значения не смешивались с новыми. Счётчики использований не трогаем.
     */
    private void resetTimingsIfStale() {
        Database db = core.database();
        String stored = db.first("SELECT mvalue FROM " + db.tMeta + " WHERE mkey = ?",
                rs -> rs.getString(1), TIMING_KEY);
        if (TIMING_VERSION.equals(stored)) return;

        // Zeroes the time columns of every row but leaves uses, failures and last_used alone.
        int cleared = db.update("UPDATE " + db.tStats + " SET total_nanos = 0, max_nanos = 0");
        // Updates first, and inserts the key only when the update reports no affected row.
        if (db.update("UPDATE " + db.tMeta + " SET mvalue = ? WHERE mkey = ?", TIMING_VERSION, TIMING_KEY) <= 0) {
            db.update("INSERT INTO " + db.tMeta + " (mkey, mvalue) VALUES (?, ?)", TIMING_KEY, TIMING_VERSION);
        }
        // A table with no rows gets no log line.
        if (cleared > 0) {
            core.logger().info("Statistics: reset the timings of " + cleared
                    + " entries. They were measured the old way, so they were not comparable with the new ones."
                    + " Usage counts were kept.");
        }
    }

    public void load() {
        // Runs before the select, so the cleared timings are what get read; reading first would
        // load the old timings into memory, and flush() would write them back.
        resetTimingsIfStale();

        Database db = core.database();
        db.query("SELECT id, kind, uses, failures, total_nanos, max_nanos, last_used FROM " + db.tStats, rs -> {
            // Each stored row replaces any in-memory row with the same id; the callback's result
            // is not used here.
            Row row = new Row(rs.getString(1), rs.getString(2));
            row.uses = rs.getLong(3);
            row.failures = rs.getLong(4);
            row.totalNanos = rs.getLong(5);
            row.maxNanos = rs.getLong(6);
            row.lastUsed = rs.getLong(7);
            rows.put(row.id, row);
            return row.id;
        });
    }

    /** Сохранение: пишет только изменившиеся строки, а не всю таблицу. */
    public void flush() {
        if (dirty.isEmpty()) return;
        // The dirty ids are copied and removed before any row is read, so a record() that arrives
        // during the writes marks its id again and that row is written on the next flush().
        List<String> batch = new ArrayList<>(dirty);
        dirty.removeAll(batch);
        Database db = core.database();
        for (String id : batch) {
            Row row = rows.get(id);
            // Ids whose row is no longer in memory are skipped.
            if (row == null) continue;
            /* Сначала обновляем, а если строки ещё нет — вставляем. */
            int updated = db.update(
                    "UPDATE " + db.tStats + " SET kind = ?, uses = ?, failures = ?, total_nanos = ?, "
                            + "max_nanos = ?, last_used = ? WHERE id = ?",
                    row.kind, row.uses, row.failures, row.totalNanos, row.maxNanos, row.lastUsed, row.id);
            // A non-positive update count is taken to mean this id has no row yet, so one is
            // inserted.
            if (updated <= 0) {
                db.update(
                        "INSERT INTO " + db.tStats + " (id, kind, uses, failures, total_nanos, max_nanos, last_used) "
                                + "VALUES (?, ?, ?, ?, ?, ?, ?)",
                        row.id, row.kind, row.uses, row.failures, row.totalNanos, row.maxNanos, row.lastUsed);
            }
        }
    }

    /**
     * Clears memory, per-player counts included, and empties the whole statistics table; the audit
     * log and the meta table are not touched.
     */
    public void reset() {
        rows.clear();
        perPlayer.clear();
        dirty.clear();
        core.database().update("DELETE FROM " + core.database().tStats);
    }

    public void audit(String actorUuid, String actorName, String source, String detail, String result) {
        // Does nothing while auditing is disabled in settings.
        if (!core.settings().auditEnabled()) return;
        Database db = core.database();
        // Null detail becomes empty, and longer detail is cut to its first 250 characters.
        String clipped = detail == null ? "" : detail.length() > 250 ? detail.substring(0, 250) : detail;
        // The insert runs on the scheduler's async path, and the timestamp is read when that task
        // runs, not when audit() is called.
        core.scheduler().async(() -> db.update(
                "INSERT INTO " + db.tLog + " (ts, actor, actor_name, source, detail, result) VALUES (?, ?, ?, ?, ?, ?)",
                System.currentTimeMillis(), actorUuid, actorName, source, clipped, result));
    }

    public void purgeAudit(int keepDays) {
        // Zero or negative keeps every entry.
        if (keepDays <= 0) return;
        // Days become milliseconds in long arithmetic, so 7 days sets the cutoff 604,800,000 ms
        // before now.
        long cutoff = System.currentTimeMillis() - keepDays * 86_400_000L;
        core.database().update("DELETE FROM " + core.database().tLog + " WHERE ts < ?", cutoff);
    }
}
