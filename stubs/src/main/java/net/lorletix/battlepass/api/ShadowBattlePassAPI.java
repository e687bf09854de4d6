// Stand-in for ShadowBattlePass' API: the service ShadowCommand finds by name and calls by reflection.
package net.lorletix.battlepass.api;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player's pass progress and the season, read and driven by other plug-ins. */
public interface ShadowBattlePassAPI {

    String version();

    int tier(UUID player);

    long xp(UUID player);

    boolean hasPremium(UUID player);

    boolean hasTrack(UUID player, String track);

    /** Share of the season's tiers reached, 0 to 1. */
    double seasonProgress(UUID player);

    int pendingRewards(UUID player);

    long coins(UUID player);

    int loginStreak(UUID player);

    /** Place in the xp leaderboard, from 1. */
    int rankOf(UUID player);

    long stat(UUID player, String stat);

    String activeSeason();

    String seasonDisplayName();

    int maxTier();

    long seasonMillisLeft();

    double xpMultiplier(Player player);

    boolean isQuestCompleted(UUID player, String quest);

    /** Share of the quest done, 0 to 1. */
    double questProgress(UUID player, String quest);

    /** Adds base xp times the player's multiplier; returns the xp given. */
    long awardXp(Player player, long base, String source);

    void addXpRaw(UUID player, long amount, String source);

    void addTiers(UUID player, int tiers, String source);

    void addCoins(UUID player, long amount, String reason);

    boolean takeCoins(UUID player, long amount, String reason);

    void giveBooster(UUID player, double multiplier, long millis, String source);

    void giveGlobalBooster(double multiplier, long millis, String source);

    /** Counts a custom event for the player's stats and quests. */
    void fireCustom(Player player, String key, long amount);

    /** Unlocks a track; returns the tiers whose rewards were granted at once. */
    int unlockTrack(Player player, String track, boolean retroactive);
}
