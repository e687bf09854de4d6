/*
 * Tracks cooldowns in memory as absolute expiry times, keyed by owner and lower-cased key, and
 * mirrors persistent ones to a database table. Writes go through the core scheduler
 * asynchronously, and a failed write marks its id dirty so that flush retries it. Load fills
 * memory from unexpired rows, and purge drops expired entries from both stores. Expired entries
 * are also removed lazily whenever remaining reads them.
 */
package net.lorletix.command.cooldown;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.storage.Database;

public final class CooldownService {

    public static final String GLOBAL_OWNER = "*";

    private final CommandCore core;
    /**
     * Maps owner|key ids to the epoch millisecond at which each cooldown ends.
     */
    private final Map<String, Long> memory = new ConcurrentHashMap<>();
    private final Set<String> persistent = ConcurrentHashMap.newKeySet();
    // Cooldowns whose database write failed and are retried on flush
    private final Set<String> dirty = ConcurrentHashMap.newKeySet();

    public CooldownService(final CommandCore core) {
        this.core = core;
    }

    private static String id(final String owner, final String key) {
        // Owner "abc" with key "Kit" gives "abc|kit"; flush splits at the first bar, so an owner
        // must not contain one.
        return owner + "|" + key.toLowerCase(Locale.ROOT);
    }

    public long remaining(final String owner, final String key) {
        if (key == null || key.isBlank()) {
            return 0;
        }
        final Long until = memory.get(id(owner, key));
        if (until == null) {
            return 0;
        }
        // An entry ending at 10000 that is read at 9000 gives 1000; at or past its end the entry
        // is removed and 0 is returned.
        final long left = until - System.currentTimeMillis();
        if (left <= 0) {
            memory.remove(id(owner, key));
            return 0;
        }
        return left;
    }

    public boolean ready(final String owner, final String key) {
        return remaining(owner, key) <= 0;
    }

    public long remainingGlobal(final String key) {
        return remaining(GLOBAL_OWNER, key);
    }

    public void set(final String owner, final String key, final long millis) {
        set(owner, key, millis, true);
    }

    public void set(final String owner, final String key, final long millis,
                    final boolean persist) {
        // Blank keys and non-positive durations are ignored, so passing zero does not clear an
        // existing cooldown.
        if (key == null || key.isBlank() || millis <= 0) {
            return;
        }
        final String id = id(owner, key);
        final long until = System.currentTimeMillis() + millis;
        memory.put(id, until);
        if (!persist) {
            return;
        }
        persistent.add(id);
        // The key is lower-cased once and the end time captured here, so the async write stores
        // exactly what memory holds.
        final String cleanKey = key.toLowerCase(Locale.ROOT);
        core.scheduler().async(() -> {
            if (!write(owner, cleanKey, until)) {
                dirty.add(id);
            }
        });
    }

    private boolean write(final String owner, final String key, final long until) {
        final Database db = core.database();
        if (db == null) {
            return false;
        }
        final int updated = db.update(
                "UPDATE " + db.tCooldowns + " SET expires_at = ? WHERE owner = ? AND ckey = ?",
                until, owner, key);
        if (updated > 0) {
            return true;
        }
        // A negative count is treated as a database error; zero means no row exists yet, so an
        // insert follows.
        if (updated < 0) {
            return false;
        }
        return db.update(
                "INSERT INTO " + db.tCooldowns + " (owner, ckey, expires_at) VALUES (?, ?, ?)",
                owner, key, until) > 0;
    }

    public void setGlobal(final String key, final long millis, final boolean persist) {
        set(GLOBAL_OWNER, key, millis, persist);
    }

    public void clear(final String owner, final String key) {
        final String id = id(owner, key);
        memory.remove(id);
        persistent.remove(id);
        dirty.remove(id);
        // The dirty mark is removed before the async delete, so flush cannot write the cleared
        // cooldown back.
        core.scheduler().async(() -> core.database().update(
                "DELETE FROM " + core.database().tCooldowns + " WHERE owner = ? AND ckey = ?",
                owner, key.toLowerCase(Locale.ROOT)));
    }

    public int clearAll(final String owner) {
        final String prefix = owner + "|";
        int removed = 0;
        // Iterates over a copy of the keys; the returned count includes entries that had expired
        // but were not yet removed.
        for (final String id : new ArrayList<>(memory.keySet())) {
            if (id.startsWith(prefix)) {
                memory.remove(id);
                persistent.remove(id);
                dirty.remove(id);
                removed++;
            }
        }
        core.scheduler().async(() -> core.database().update(
                "DELETE FROM " + core.database().tCooldowns + " WHERE owner = ?", owner));
        return removed;
    }

    public Map<String, Long> all(final String owner) {
        final String prefix = owner + "|";
        final Map<String, Long> result = new LinkedHashMap<>();
        final long now = System.currentTimeMillis();
        for (final Map.Entry<String, Long> entry : memory.entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                continue;
            }
            final long left = entry.getValue() - now;
            // Expired entries are skipped but left in memory, and each returned key is the
            // lower-cased part after the bar.
            if (left > 0) {
                result.put(entry.getKey().substring(prefix.length()), left);
            }
        }
        return result;
    }

    public int size() {
        return memory.size();
    }

    public void load() {
        final Database db = core.database();
        final long now = System.currentTimeMillis();
        db.query("SELECT owner, ckey, expires_at FROM " + db.tCooldowns + " WHERE expires_at > ?",
                rows -> {
                    final String id = rows.getString(1) + "|" + rows.getString(2);
                    memory.put(id, rows.getLong(3));
                    persistent.add(id);
                    return id;
                }, now);
        db.update("DELETE FROM " + db.tCooldowns + " WHERE expires_at <= ?", now);
    }

    public void flush() {
        if (dirty.isEmpty()) {
            return;
        }
        final List<String> batch = new ArrayList<>(dirty);
        // The batch leaves the set before the retry, so ids that fail again can be re-added for
        // the next flush.
        dirty.removeAll(batch);
        for (final String id : batch) {
            final Long until = memory.get(id);
            // Ids that were cleared from memory, or removed as expired, since their failed write
            // are dropped.
            if (until == null) {
                continue;
            }
            final int cut = id.indexOf('|');
            if (cut < 0) {
                continue;
            }
            if (!write(id.substring(0, cut), id.substring(cut + 1), until)) {
                dirty.add(id);
            }
        }
    }

    public void purge() {
        final long now = System.currentTimeMillis();
        memory.entrySet().removeIf(entry -> entry.getValue() <= now);
        // Unlike the other deletes, this database call runs on the calling thread.
        core.database().update("DELETE FROM " + core.database().tCooldowns + " WHERE expires_at <= ?", now);
    }
}
