// Stand-in for ShadowBattlePass: one season with tiers, xp, coins, quests, tracks and boosters in memory.
package standin.suite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorletix.battlepass.api.ShadowBattlePassAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Season "season1" of 100 tiers, 1000 xp each, ending 30 days after enable. Tracks: free (everyone),
 * premium (sets the premium pass) and vip. Quests count custom events: "miner" wants 10 "mine",
 * "hunter" wants 5 "kill". Boosters multiply each other until they expire.
 */
public final class ShadowBattlePassPlugin extends JavaPlugin implements ShadowBattlePassAPI, Listener {

    private static final int MAX_TIER = 100;
    private static final long XP_PER_TIER = 1000L;
    private static final Set<String> TRACKS = Set.of("free", "premium", "vip");
    /** Quest id to its event key and target. */
    private static final Map<String, Quest> QUESTS = Map.of(
            "miner", new Quest("mine", 10L),
            "hunter", new Quest("kill", 5L));

    private record Quest(String event, long target) {
    }

    private record Booster(double multiplier, long until) {
    }

    /** One player's pass. */
    private static final class Pass {
        long xp;
        long coins;
        boolean premium;
        int streak;
        final Set<String> tracks = new HashSet<>();
        final Map<String, Long> stats = new HashMap<>();
        final List<Booster> boosters = new ArrayList<>();
    }

    private final Map<UUID, Pass> passes = new HashMap<>();
    private final List<Booster> globalBoosters = new ArrayList<>();
    private long seasonEnd;

    @Override
    public void onEnable() {
        this.seasonEnd = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getServicesManager().register(ShadowBattlePassAPI.class, this, this, ServicePriority.Normal);
    }

    /** A first join starts the login streak at one day. */
    @EventHandler
    public synchronized void onJoin(PlayerJoinEvent event) {
        Pass pass = pass(event.getPlayer().getUniqueId());
        pass.streak = Math.max(pass.streak, 1);
    }

    @Override
    public String version() {
        return "1.0";
    }

    @Override
    public synchronized int tier(UUID player) {
        return (int) Math.min(MAX_TIER, pass(player).xp / XP_PER_TIER);
    }

    @Override
    public synchronized long xp(UUID player) {
        return pass(player).xp;
    }

    @Override
    public synchronized boolean hasPremium(UUID player) {
        return pass(player).premium;
    }

    @Override
    public synchronized boolean hasTrack(UUID player, String track) {
        return "free".equalsIgnoreCase(track) || pass(player).tracks.contains(track.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized double seasonProgress(UUID player) {
        return tier(player) / (double) MAX_TIER;
    }

    /** Nothing is claimed in the stand-in: one free reward per tier, and one premium reward per tier with premium. */
    @Override
    public synchronized int pendingRewards(UUID player) {
        return hasPremium(player) ? tier(player) * 2 : tier(player);
    }

    @Override
    public synchronized long coins(UUID player) {
        return pass(player).coins;
    }

    @Override
    public synchronized int loginStreak(UUID player) {
        return pass(player).streak;
    }

    @Override
    public synchronized int rankOf(UUID player) {
        long xp = pass(player).xp;
        return 1 + (int) this.passes.values().stream().filter(other -> other.xp > xp).count();
    }

    @Override
    public synchronized long stat(UUID player, String stat) {
        return pass(player).stats.getOrDefault(stat, 0L);
    }

    @Override
    public String activeSeason() {
        return "season1";
    }

    @Override
    public String seasonDisplayName() {
        return "Season 1";
    }

    @Override
    public int maxTier() {
        return MAX_TIER;
    }

    @Override
    public long seasonMillisLeft() {
        return Math.max(0L, this.seasonEnd - System.currentTimeMillis());
    }

    @Override
    public synchronized double xpMultiplier(Player player) {
        long now = System.currentTimeMillis();
        List<Booster> boosters = pass(player.getUniqueId()).boosters;
        boosters.removeIf(booster -> booster.until() <= now);
        this.globalBoosters.removeIf(booster -> booster.until() <= now);
        double multiplier = 1.0D;
        for (Booster booster : boosters) {
            multiplier *= booster.multiplier();
        }
        for (Booster booster : this.globalBoosters) {
            multiplier *= booster.multiplier();
        }
        return multiplier;
    }

    @Override
    public synchronized boolean isQuestCompleted(UUID player, String quest) {
        return questProgress(player, quest) >= 1.0D;
    }

    @Override
    public synchronized double questProgress(UUID player, String quest) {
        Quest definition = QUESTS.get(quest);
        return definition == null ? 0.0D
                : Math.min(1.0D, stat(player, definition.event()) / (double) definition.target());
    }

    @Override
    public synchronized long awardXp(Player player, long base, String source) {
        long given = Math.round(base * xpMultiplier(player));
        addXpRaw(player.getUniqueId(), given, source);
        return given;
    }

    @Override
    public synchronized void addXpRaw(UUID player, long amount, String source) {
        Pass pass = pass(player);
        pass.xp = Math.max(0L, pass.xp + amount);
    }

    @Override
    public synchronized void addTiers(UUID player, int tiers, String source) {
        addXpRaw(player, tiers * XP_PER_TIER, source);
    }

    @Override
    public synchronized void addCoins(UUID player, long amount, String reason) {
        Pass pass = pass(player);
        pass.coins = Math.max(0L, pass.coins + amount);
    }

    @Override
    public synchronized boolean takeCoins(UUID player, long amount, String reason) {
        Pass pass = pass(player);
        if (amount <= 0 || pass.coins < amount) {
            return false;
        }
        pass.coins -= amount;
        return true;
    }

    @Override
    public synchronized void giveBooster(UUID player, double multiplier, long millis, String source) {
        pass(player).boosters.add(new Booster(multiplier, System.currentTimeMillis() + millis));
    }

    @Override
    public synchronized void giveGlobalBooster(double multiplier, long millis, String source) {
        this.globalBoosters.add(new Booster(multiplier, System.currentTimeMillis() + millis));
    }

    /** Adds the amount to the stat of that key, which the quests count. */
    @Override
    public synchronized void fireCustom(Player player, String key, long amount) {
        pass(player.getUniqueId()).stats.merge(key, amount, Long::sum);
    }

    /** Unknown tracks unlock nothing; a retroactive unlock grants the tiers already reached. */
    @Override
    public synchronized int unlockTrack(Player player, String track, boolean retroactive) {
        String id = track.toLowerCase(Locale.ROOT);
        if (!TRACKS.contains(id)) {
            return 0;
        }
        Pass pass = pass(player.getUniqueId());
        pass.tracks.add(id);
        if (id.equals("premium")) {
            pass.premium = true;
        }
        return retroactive ? tier(player.getUniqueId()) : 0;
    }

    private Pass pass(UUID player) {
        return this.passes.computeIfAbsent(player, id -> new Pass());
    }
}
