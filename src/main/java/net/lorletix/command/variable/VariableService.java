package net.lorletix.command.variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.storage.Database;
import net.lorletix.command.core.text.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Variabili dei comandi.
 *
 * La cache contiene tutto — giocatori, globali, server. Le letture passano
 * soltanto dalla cache; le scritture restano in memoria e vanno su database
 * con {@link #flush()}.
 */
public final class VariableService {

    /** Una variabile in cache. */
    public static final class Entry {
        private String value;
        private long expiresAt;          // 0 = permanente
        /**
         * Set by writes and cleared by flush. The dirty key set, not this flag, decides what flush
         * writes.
         */
        private volatile boolean dirty;

        Entry(String value, long expiresAt) { this.value = value; this.expiresAt = expiresAt; }

        public String value() { return value; }

        public long expiresAt() { return expiresAt; }

        /**
         * 0 never expires. An entry whose instant equals now already counts as expired.
         */
        public boolean expired(long now) { return expiresAt > 0 && expiresAt <= now; }
    }

    private final CommandCore core;

    private final Map<String, Entry> cache = new ConcurrentHashMap<>();   // scope|owner|nome
    /**
     * Keys with writes not yet on the database. load and unload check it so those writes are
     * neither overwritten nor dropped.
     */
    private final Set<String> dirty = ConcurrentHashMap.newKeySet();
    private final Map<String, String> nameToUuid = new ConcurrentHashMap<>(); // nome -> uuid noto
    private final Map<UUID, Long> unloadAt = new ConcurrentHashMap<>();  // scadenza dell'unload lazy

    public VariableService(CommandCore core) {
        this.core = core;
    }

    /**
     * Example: PLAYER, owner "abc", name "Coins" gives "PLAYER|abc|coins". Names are lowercased,
     * so lookups ignore case.
     */
    private static String key(Scope scope, String owner, String name) {
        return scope.name() + "|" + scope.ownerFor(owner) + "|" + name.toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------
    // Letture (sempre sulla cache: mai database)
    // ------------------------------------------------------------------

    /** Valore della variabile, oppure "" se non esiste o e' scaduta. */
    public String get(Scope scope, String owner, String name) {
        if (name == null || name.isBlank()) return "";
        Entry entry = cache.get(key(scope, owner, name));
        if (entry == null) return "";
        // Expired entries stay in the cache until purgeExpired; reads only hide them.
        if (entry.expired(System.currentTimeMillis())) return "";
        return entry.value == null ? "" : entry.value;
    }

    /** Scorciatoia per la variabile di un giocatore. */
    public String get(Player player, String name) {
        return get(Scope.PLAYER, player.getUniqueId().toString(), name);
    }

    public double number(Scope scope, String owner, String name) {
        return NumberUtil.toDouble(get(scope, owner, name), 0D);
    }

    public boolean exists(Scope scope, String owner, String name) {
        Entry entry = cache.get(key(scope, owner, name));
        return entry != null && !entry.expired(System.currentTimeMillis());
    }

    /** Nome -> valore di tutte le variabili di un owner. */
    public Map<String, String> all(Scope scope, String owner) {
        String prefix = scope.name() + "|" + scope.ownerFor(owner) + "|";
        Map<String, String> out = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Entry> entry : cache.entrySet()) {
            if (!entry.getKey().startsWith(prefix)) continue;
            if (entry.getValue().expired(now)) continue;
            // The part after the prefix is the lowercased name.
            out.put(entry.getKey().substring(prefix.length()), entry.getValue().value);
        }
        return out;
    }

    /** Numero di variabili in memoria. */
    public int size() {
        return cache.size();
    }

    // ------------------------------------------------------------------
    // Scritture
    // ------------------------------------------------------------------

    public void set(Scope scope, String owner, String name, String value) {
        set(scope, owner, name, value, 0);
    }

    public void set(Scope scope, String owner, String name, String value, long expiresAt) {
        if (name == null || name.isBlank()) return;
        String k = key(scope, owner, name);
        // A new entry starts as "". The expiry is always replaced, so the four-argument set makes
        // the variable permanent.
        Entry entry = cache.computeIfAbsent(k, n -> new Entry("", 0));
        String before = entry.value;
        entry.value = value == null ? "" : value;
        entry.expiresAt = expiresAt;
        entry.dirty = true;
        dirty.add(k);
        // The listener gets the collapsed owner and the name as given, not lowercased. "before" is
        // the raw stored value, even if it had expired.
        core.fireVariableChange(scope, scope.ownerFor(owner), name, before, entry.value);
    }

    public void add(Scope scope, String owner, String name, double amount) {
        // Arithmetic writes keep the variable's current expiry instead of making it permanent; an
        // expired one counts as absent, so the result is permanent.
        double current = number(scope, owner, name);
        set(scope, owner, name, NumberUtil.plain(current + amount), expiryOf(scope, owner, name));
    }

    public void multiply(Scope scope, String owner, String name, double factor) {
        double current = number(scope, owner, name);
        set(scope, owner, name, NumberUtil.plain(current * factor), expiryOf(scope, owner, name));
    }

    public void divide(Scope scope, String owner, String name, double divisor) {
        if (divisor == 0) return;                      // divisione per zero: valore lasciato com'e'
        double current = number(scope, owner, name);
        set(scope, owner, name, NumberUtil.plain(current / divisor), expiryOf(scope, owner, name));
    }

    /** Aggiunge un elemento a una lista (stringa separata da virgole). */
    public void append(Scope scope, String owner, String name, String item) {
        // A list is a comma-separated string. A blank list starts with the item alone and is
        // written without expiry.
        String current = get(scope, owner, name);
        if (current.isBlank()) {
            set(scope, owner, name, item);
            return;
        }
        for (String element : current.split(",")) {
            // Duplicates compare trimmed and case-insensitive, so appending " b" to "a,B" changes
            // nothing.
            if (element.trim().equalsIgnoreCase(item.trim())) return;
        }
        set(scope, owner, name, current + "," + item, expiryOf(scope, owner, name));
    }

    public void removeFromList(Scope scope, String owner, String name, String item) {
        String current = get(scope, owner, name);
        if (current.isBlank()) return;
        List<String> kept = new ArrayList<>();
        for (String element : current.split(",")) {
            // Survivors are trimmed: removing "B" from "a, b ,c" leaves "a,c". Removing the last
            // item stores "" rather than deleting.
            if (!element.trim().equalsIgnoreCase(item.trim())) kept.add(element.trim());
        }
        set(scope, owner, name, String.join(",", kept), expiryOf(scope, owner, name));
    }

    /** Imposta la scadenza di una variabile gia' esistente. */
    public void expire(Scope scope, String owner, String name, long millisFromNow) {
        String k = key(scope, owner, name);
        Entry entry = cache.get(k);
        if (entry == null) return;
        // Zero or a negative value makes the variable permanent. Unlike set, no change event is
        // fired.
        entry.expiresAt = millisFromNow <= 0 ? 0 : System.currentTimeMillis() + millisFromNow;
        entry.dirty = true;
        dirty.add(k);
    }

    private long expiryOf(Scope scope, String owner, String name) {
        Entry entry = cache.get(key(scope, owner, name));
        return entry == null || entry.expired(System.currentTimeMillis()) ? 0 : entry.expiresAt;
    }

    // ------------------------------------------------------------------
    // Cancellazioni
    // ------------------------------------------------------------------

    public void delete(Scope scope, String owner, String name) {
        String k = key(scope, owner, name);
        Entry removed = cache.remove(k);
        dirty.remove(k);
        // The database row is deleted only if the key was cached. A key that was never loaded
        // keeps its row.
        if (removed == null) return;

        String realOwner = scope.ownerFor(owner);
        core.scheduler().async(() -> core.database().update(
                "DELETE FROM " + core.database().tVariables
                        + " WHERE scope = ? AND owner = ? AND name = ?",
                scope.name(), realOwner, name.toLowerCase(Locale.ROOT)));
    }

    /** Cancella tutte le variabili di un owner (es. reset di un giocatore). */
    public int deleteAll(Scope scope, String owner) {
        String prefix = scope.name() + "|" + scope.ownerFor(owner) + "|";
        int removed = 0;
        for (String k : new ArrayList<>(cache.keySet())) {
            if (!k.startsWith(prefix)) continue;
            cache.remove(k);
            dirty.remove(k);
            removed++;
        }
        String realOwner = scope.ownerFor(owner);
        // Runs even when nothing was cached, so rows of players who are not loaded are removed
        // too.
        core.scheduler().async(() -> core.database().update(
                "DELETE FROM " + core.database().tVariables
                        + " WHERE scope = ? AND owner = ?",
                scope.name(), realOwner));
        // Counts only cache entries, not database rows.
        return removed;
    }

    // ------------------------------------------------------------------
    // Caricamento / scaricamento dalla cache
    // ------------------------------------------------------------------

    /**
     * Carica le variabili globali e di server.
     */
    public void loadShared() {
        Database db = core.database();
        long now = System.currentTimeMillis();
        db.query("SELECT scope, owner, name, val, expires_at FROM " + db.tVariables
                + " WHERE scope IN ('SERVER', 'GLOBAL')", rs -> {
            String scope = rs.getString(1);
            String owner = rs.getString(2);
            String name = rs.getString(3);
            String value = rs.getString(4);
            long expires = rs.getLong(5);
            // Expired rows are skipped rather than cached.
            if (expires > 0 && expires <= now) return null;     // gia' scaduta
            // The owner comes straight from the row, where shared scopes are stored with "*".
            cache.put(scope + "|" + owner + "|" + name.toLowerCase(Locale.ROOT),
                    new Entry(value, expires));
            return name;
        });
    }

    /**
     * Carica le variabili di un giocatore.
     */
    public void load(UUID uuid) {
        // A player who comes back before the grace period ends keeps the cached variables.
        unloadAt.remove(uuid);                  // e' rientrato: niente scarico
        Database db = core.database();
        String owner = uuid.toString();
        long now = System.currentTimeMillis();
        db.query("SELECT name, val, expires_at FROM " + db.tVariables
                + " WHERE scope = 'PLAYER' AND owner = ?", rs -> {
            String name = rs.getString(1);
            long expires = rs.getLong(3);
            if (expires > 0 && expires <= now) return null;
            String k = "PLAYER|" + owner + "|" + name.toLowerCase(Locale.ROOT);
            // Una scrittura non ancora su database vince sempre su cio' che
            // c'e' in database.
            if (dirty.contains(k)) return name;
            cache.put(k, new Entry(rs.getString(2), expires));
            return name;
        }, owner);
    }

    /** Scarica le variabili di un giocatore, dopo un periodo di grazia. */
    public void scheduleUnload(UUID uuid, long graceMillis) {
        if (graceMillis <= 0) {
            unload(uuid);
            return;
        }
        // Only records the deadline. tickUnloads does the unload once it has passed.
        unloadAt.put(uuid, System.currentTimeMillis() + graceMillis);
    }

    private void unload(UUID uuid) {
        String prefix = "PLAYER|" + uuid + "|";
        boolean kept = false;
        for (String k : new ArrayList<>(cache.keySet())) {
            if (!k.startsWith(prefix)) continue;
            if (dirty.contains(k)) { kept = true; continue; }    // prima si salva
            cache.remove(k);
        }
        // Dirty keys left behind stay cached until they are flushed; the unload then runs again
        // on the next tickUnloads.
        if (kept) unloadAt.put(uuid, 0L); else unloadAt.remove(uuid);
    }

    /** Esegue gli scarichi scaduti; chi e' di nuovo online non viene scaricato. */
    public void tickUnloads() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(unloadAt.entrySet())) {
            if (entry.getValue() > now) continue;
            // A player who is online again has the pending unload cancelled.
            if (Bukkit.getPlayer(entry.getKey()) != null) {
                unloadAt.remove(entry.getKey());
                continue;
            }
            unload(entry.getKey());
        }
    }

    // ------------------------------------------------------------------
    // Persistenza
    // ------------------------------------------------------------------

    /** Scarica su database le variabili modificate. */
    public void flush() {
        if (dirty.isEmpty()) return;
        // Keys are taken out before writing. A write made during the flush re-adds its key, so it
        // is saved on the next flush.
        List<String> snapshot = new ArrayList<>(dirty);
        dirty.removeAll(snapshot);

        Database db = core.database();
        long now = System.currentTimeMillis();
        for (String k : snapshot) {
            Entry entry = cache.get(k);
            // The variable was deleted after it was marked.
            if (entry == null) continue;

            // The limit of 3 keeps any "|" inside the name in the name part.
            String[] parts = k.split("\\|", 3);
            if (parts.length < 3) continue;
            String scope = parts[0];
            String owner = parts[1];
            String name = parts[2];
            String type = typeOf(entry.value);

            // Update first and insert only when no row matched. Each key ends with exactly one
            // row.
            int updated = db.update(
                    "UPDATE " + db.tVariables + " SET val = ?, vtype = ?,"
                            + " expires_at = ?, updated_at = ?"
                            + " WHERE scope = ? AND owner = ? AND name = ?",
                    entry.value, type, entry.expiresAt, now, scope, owner, name);

            if (updated <= 0) {
                db.update("INSERT INTO " + db.tVariables
                                + " (scope, owner, name, val, vtype, expires_at, updated_at)"
                                + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                        scope, owner, name, entry.value, type, entry.expiresAt, now);
            }
            entry.dirty = false;
        }
    }

    /**
     * Order matters. Empty gives TEXT, numbers are tested before the comma check, "TRUE" gives
     * BOOL and "a,b" gives LIST.
     */
    private static String typeOf(String value) {
        if (value == null || value.isEmpty()) return "TEXT";
        if (NumberUtil.isNumber(value)) return "NUMBER";
        String low = value.toLowerCase(Locale.ROOT);
        if (low.equals("true") || low.equals("false")) return "BOOL";
        return value.contains(",") ? "LIST" : "TEXT";
    }

    /** Cancella le variabili scadute, sia dalla cache sia dal database. */
    public int purgeExpired() {
        long now = System.currentTimeMillis();
        int removed = 0;
        for (Map.Entry<String, Entry> entry : new ArrayList<>(cache.entrySet())) {
            if (!entry.getValue().expired(now)) continue;
            // An expiry not yet flushed is written first; the next purge deletes the row.
            if (dirty.contains(entry.getKey())) continue;
            cache.remove(entry.getKey());
            dirty.remove(entry.getKey());
            removed++;
        }
        Database db = core.database();
        // Covers every scope and uncached players, and runs on the calling thread, unlike delete.
        db.update("DELETE FROM " + db.tVariables + " WHERE expires_at > 0 AND expires_at <= ?", now);
        return removed;
    }

    /**
     * Cancella in blocco i dati dei giocatori che non si vedono da `days`
     * giorni.
     */
    public int purgeOldPlayers(int days) {
        if (days <= 0) return 0;
        Database db = core.database();
        // The long literal keeps the product from overflowing int. For example, 30 days is
        // 2,592,000,000 ms.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        List<String> old = db.query("SELECT uuid FROM " + db.tPlayers + " WHERE last_seen < ?",
                rs -> rs.getString(1), cutoff);
        for (String uuid : old) {
            // Only PLAYER variables are removed; the player row stays.
            db.update("DELETE FROM " + db.tVariables + " WHERE scope = 'PLAYER' AND owner = ?", uuid);
            String prefix = "PLAYER|" + uuid + "|";
            cache.keySet().removeIf(k -> k.startsWith(prefix));
        }
        return old.size();
    }

    /** Registra il giocatore su database e ricorda nome -> uuid. */
    public void touch(Player player) {
        Database db = core.database();
        String uuid = player.getUniqueId().toString();
        long now = System.currentTimeMillis();
        // The cached name is lowercased, matching the lookup in ownerOf.
        nameToUuid.put(player.getName().toLowerCase(Locale.ROOT), uuid);
        int updated = db.update("UPDATE " + db.tPlayers
                        + " SET name = ?, last_seen = ? WHERE uuid = ?",
                player.getName(), now, uuid);
        // Same update-then-insert pattern as flush. first_seen is set only on insert.
        if (updated <= 0) {
            db.update("INSERT INTO " + db.tPlayers
                            + " (uuid, name, first_seen, last_seen) VALUES (?, ?, ?, ?)",
                    uuid, player.getName(), now, now);
        }
    }

    // ------------------------------------------------------------------
    // Risoluzione nome -> uuid
    // ------------------------------------------------------------------

    /** UUID di un giocatore dato il nome, oppure null. */
    public String ownerOf(String playerName) {
        if (playerName == null || playerName.isBlank()) return null;
        String lower = playerName.trim().toLowerCase(Locale.ROOT);

        // Lookup order: memory, then the exact online name, then the players table ignoring case,
        // then Bukkit's offline cache. Only the first three results are remembered.
        String cached = nameToUuid.get(lower);
        if (cached != null) return cached;

        Player online = Bukkit.getPlayerExact(playerName.trim());
        if (online != null) {
            nameToUuid.put(lower, online.getUniqueId().toString());
            return online.getUniqueId().toString();
        }

        Database db = core.database();
        String found = db.first("SELECT uuid FROM " + db.tPlayers + " WHERE LOWER(name) = ?",
                rs -> rs.getString(1), lower);
        if (found != null) {
            nameToUuid.put(lower, found);
            return found;
        }

        OfflinePlayer off = Bukkit.getOfflinePlayerIfCached(playerName.trim());
        return off == null ? null : off.getUniqueId().toString();
    }

    /** Assicura che le variabili del giocatore siano in cache. */
    public void loadIfNeeded(String owner) {
        // The console has no variables. Any cached key for the owner that is not awaiting a flush
        // counts as loaded, and owners that are not UUIDs are ignored.
        if (owner == null || owner.equals("CONSOLE")) return;
        String prefix = "PLAYER|" + owner + "|";
        for (String k : cache.keySet()) if (k.startsWith(prefix) && !dirty.contains(k)) return;
        try { load(UUID.fromString(owner)); } catch (IllegalArgumentException ignored) {}
    }

    /** I nomi noti, dal piu' recente, al massimo `limit`. */
    public List<String> knownNames(int limit) {
        Database db = core.database();
        List<String> names = db.query("SELECT name FROM " + db.tPlayers + " ORDER BY last_seen DESC",
                rs -> rs.getString(1));
        return names.size() > limit ? names.subList(0, limit) : names;
    }

    /** Snapshot di tutte le variabili in memoria, chiave completa -> valore. */
    public Map<String, String> everything() {
        // A copy, so later cache changes do not show through, and it is read-only.
        return Collections.unmodifiableMap(new LinkedHashMap<>(
                cache.entrySet().stream().collect(LinkedHashMap::new,
                        (m, e) -> m.put(e.getKey(), e.getValue().value), HashMap::putAll)));
    }

}
