package net.lorletix.command.action;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;

import org.bukkit.entity.Player;

/**
 * Tracks per-player {@link BossBar}s by id, so a recipe can update one by its {@code id} and a periodic
 * {@link #tick()} can expire timed ones. Showing, progress changes and hiding are routed to the player
 * through {@link CommandCore#scheduler()}.
 */
public final class BossBarService {

    /**
     * expiresAt is epoch milliseconds. 0 means the bar never expires.
     */
    private record Entry(BossBar bar, long expiresAt) {
    }

    private final CommandCore core;
    /**
     * The outer key is the player's UUID and the inner key is the lower-cased id. The maps are
     * concurrent because show writes from a scheduled task while the other methods read on the
     * caller's thread.
     */
    private final Map<UUID, Map<String, Entry>> bars = new ConcurrentHashMap<>();

    public BossBarService(CommandCore core) {
        this.core = core;
    }

    /**
     * Shows a boss bar for the player under {@code id} (updating any bar with that id), at the given
     * progress, colour and overlay, expiring after {@code durationMillis} ({@code <= 0} = until removed).
     */
    public void show(Player player, String id, Component title, float progress, BossBar.Color colour,
                     BossBar.Overlay overlay, long durationMillis) {
        // The map is only written once this task runs, so a progress or remove call made before
        // then finds no entry.
        core.scheduler().onEntity(player, () -> showHere(player, id, title, progress, colour, overlay, durationMillis));
    }

    private void showHere(Player player, String id, Component title, float progress, BossBar.Color colour,
                          BossBar.Overlay overlay, long durationMillis) {
        Map<String, Entry> owned = bars.computeIfAbsent(player.getUniqueId(), uuid -> new ConcurrentHashMap<>());
        // Ids ignore case: "Timer" and "timer" name the same bar.
        String key = id.toLowerCase(Locale.ROOT);
        Entry existing = owned.get(key);
        // This mutates the bar the player already sees instead of showing a second one, and the
        // expiry restarts from now. A duration of 5000 gives now + 5000.
        if (existing != null) {
            existing.bar().name(title);
            // Progress is clamped: 1.5 becomes 1 and -0.2 becomes 0.
            existing.bar().progress(Math.max(0f, Math.min(1f, progress)));
            existing.bar().color(colour);
            existing.bar().overlay(overlay);
            owned.put(key, new Entry(existing.bar(), durationMillis <= 0 ? 0 : System.currentTimeMillis() + durationMillis));
            return;
        }
        BossBar bar = BossBar.bossBar(title, Math.max(0f, Math.min(1f, progress)), colour, overlay);
        player.showBossBar(bar);
        owned.put(key, new Entry(bar, durationMillis <= 0 ? 0 : System.currentTimeMillis() + durationMillis));
    }

    /**
     * Sets the progress (clamped to 0..1) of a player's bar by id. The bar mutation is routed to the
     * player's entity thread; a no-op when the player has no such bar.
     */
    public void progress(Player player, String id, float progress) {
        Map<String, Entry> owned = bars.get(player.getUniqueId());
        if (owned == null) {
            return;
        }
        Entry entry = owned.get(id.toLowerCase(Locale.ROOT));
        if (entry == null) {
            return;
        }
        float value = Math.max(0f, Math.min(1f, progress));
        core.scheduler().onEntity(player, () -> entry.bar().progress(value));
    }

    /** Hides and forgets one of a player's bars by id. */
    public void remove(Player player, String id) {
        Map<String, Entry> owned = bars.get(player.getUniqueId());
        if (owned == null) {
            return;
        }
        Entry entry = owned.remove(id.toLowerCase(Locale.ROOT));
        if (entry != null) {
            core.scheduler().onEntity(player, () -> player.hideBossBar(entry.bar()));
        }
        // This drops the empty inner map so the player's UUID does not linger.
        if (owned.isEmpty()) {
            bars.remove(player.getUniqueId());
        }
    }

    /** Hides and forgets every bar a player owns. */
    public void removeAll(Player player) {
        // Detaching the whole map first means a later show starts a fresh map.
        Map<String, Entry> owned = bars.remove(player.getUniqueId());
        if (owned == null) {
            return;
        }
        core.scheduler().onEntity(player, () -> {
            for (Entry entry : owned.values()) {
                player.hideBossBar(entry.bar());
            }
        });
    }

    /** Expires timed bars and drops players left without bars. */
    public void tick() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Map<String, Entry>> byPlayer : bars.entrySet()) {
            // This is null when the player is offline. Expired entries are still dropped, but
            // nothing is hidden.
            Player player = core.plugin().getServer().getPlayer(byPlayer.getKey());
            for (Map.Entry<String, Entry> entry : byPlayer.getValue().entrySet()) {
                long expires = entry.getValue().expiresAt();
                if (expires > 0 && expires <= now) {
                    // ConcurrentHashMap iterators tolerate removal during iteration without
                    // ConcurrentModificationException.
                    byPlayer.getValue().remove(entry.getKey());
                    BossBar bar = entry.getValue().bar();
                    if (player != null) {
                        core.scheduler().onEntity(player, () -> player.hideBossBar(bar));
                    }
                }
            }
        }
        // Players whose bars have all expired are pruned here.
        bars.entrySet().removeIf(e -> e.getValue().isEmpty());
    }

    /** Hides every tracked bar of online players and forgets all bars. */
    public void clear() {
        for (Map.Entry<UUID, Map<String, Entry>> byPlayer : bars.entrySet()) {
            Player player = core.plugin().getServer().getPlayer(byPlayer.getKey());
            if (player == null) {
                continue;
            }
            for (Entry entry : byPlayer.getValue().values()) {
                player.hideBossBar(entry.bar());
            }
        }
        // Entries of offline players are forgotten here without being hidden.
        bars.clear();
    }

    /** Parses a {@link BossBar.Color} name, falling back when it is blank or unknown. */
    public static BossBar.Color colour(String name, BossBar.Color fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        try {
            // The name is trimmed and upper-cased, so " red " gives RED. Unknown names throw and
            // fall back.
            return BossBar.Color.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /** Parses a {@link BossBar.Overlay} name ({@code SEGMENTED_N} accepted as an alias for {@code NOTCHED_N}). */
    public static BossBar.Overlay overlay(String name, BossBar.Overlay fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        try {
            // The replacement applies anywhere in the name: "segmented_6" becomes NOTCHED_6.
            return BossBar.Overlay.valueOf(name.trim().toUpperCase(Locale.ROOT).replace("SEGMENTED", "NOTCHED"));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
