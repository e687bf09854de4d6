/*
 * Exposes battle pass reads and actions to the rest of the command plugin through a SuiteApi
 * handle that detect() attaches by plugin name and API class name. Until detect() finds the API,
 * or after it runs with the suite setting off, the handle is null. In that state every method
 * returns a neutral value (0, false, an empty string, or 1.0 for the multiplier) or does nothing.
 * Each call passes the handle a method name, an array of parameter types and the arguments in the
 * same order, and reads the answer through the matching as- helper for int, long, double, boolean
 * or string. Methods keyed by player also stop on a null player before reaching the handle.
 */
package net.lorletix.command.integration;

import java.util.UUID;

import net.lorletix.command.CommandCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Bridge to the ShadowBattlePass API, reached reflectively.
 */
public final class BattlePassBridge {

  /**
   * Class name handed to SuiteApi.attach together with the plugin name in detect().
   */
  private static final String API = "net.lorletix.battlepass.api.ShadowBattlePassAPI";

  private final CommandCore core;
  /**
   * Null whenever the pass is not hooked; every public method checks it first, so a failed or
   * disabled detect() turns the whole bridge into a set of defaults.
   */
  private SuiteApi api;

  public BattlePassBridge(CommandCore core) {
    this.core = core;
  }

  /** Picks up the battle pass API if it is present. */
  public void detect() {
    // Clearing the handle here, rather than only returning, lets a later detect() after a settings
    // change drop a hook made earlier.
    if (!core.settings().suiteEnabled()) {
      api = null;
      return;
    }

    // attach may yield null; only a non-null result is logged as a hook.
    api = SuiteApi.attach("ShadowBattlePass", API, core.logger());
    if (api != null) {
      core.logger().info("Battle pass: hooked into ShadowBattlePass.");
    }
  }

  public boolean available() {
    return api != null;
  }

  /**
   * Resolves the absent text in the default locale for callers with no viewer; the overload below
   * resolves it for a given sender instead.
   */
  public String status() {
    return api == null
        ? core.messages().textIn(core.messages().defaultLocale(), "admin.suite.status.absent")
        : "ShadowBattlePass " + api.version();
  }

  public String status(CommandSender viewer) {
    return api == null
        ? core.messages().text(viewer, "admin.suite.status.absent")
        : "ShadowBattlePass " + api.version();
  }

  /* --- reading a player's pass progress --- */

  public int tier(UUID player) {
    // A missing API and a null player both give tier 0, which reads the same as a real tier 0
    // answer.
    return api == null || player == null ? 0 : api.asInt("tier", new Class<?>[] {UUID.class}, player);
  }

  public long xp(UUID player) {
    return api == null || player == null ? 0L : api.asLong("xp", new Class<?>[] {UUID.class}, player);
  }

  /** True if the player has the premium pass. */
  public boolean premium(UUID player) {
    // The && chain never reaches asBool when either guard fails, so an absent pass reads as no
    // premium.
    return api != null && player != null
        && api.asBool("hasPremium", new Class<?>[] {UUID.class}, player);
  }

  public boolean hasTrack(UUID player, String track) {
    return api != null && player != null && api.asBool(
        "hasTrack", new Class<?>[] {UUID.class, String.class}, player, track);
  }

  /** The player's season progress, as reported by the pass. */
  public double progress(UUID player) {
    return api == null || player == null
        ? 0.0
        : api.asDouble("seasonProgress", new Class<?>[] {UUID.class}, player);
  }

  /** Rewards waiting for the player. */
  public int pendingRewards(UUID player) {
    return api == null || player == null ? 0 : api.asInt("pendingRewards", new Class<?>[] {UUID.class}, player);
  }

  public long coins(UUID player) {
    return api == null || player == null ? 0L : api.asLong("coins", new Class<?>[] {UUID.class}, player);
  }

  public int loginStreak(UUID player) {
    return api == null || player == null ? 0 : api.asInt("loginStreak", new Class<?>[] {UUID.class}, player);
  }

  public int rank(UUID player) {
    return api == null || player == null ? 0 : api.asInt("rankOf", new Class<?>[] {UUID.class}, player);
  }

  public long stat(UUID player, String stat) {
    return api == null || player == null ? 0L : api.asLong(
        "stat", new Class<?>[] {UUID.class, String.class}, player, stat);
  }

  /* --- the season --- */

  public String season() {
    // Empty type array because the season queries take no arguments; an empty string stands for no
    // pass hooked.
    return api == null ? "" : api.asString("activeSeason", new Class<?>[0]);
  }

  public String seasonName() {
    return api == null ? "" : api.asString("seasonDisplayName", new Class<?>[0]);
  }

  public int maxTier() {
    return api == null ? 0 : api.asInt("maxTier", new Class<?>[0]);
  }

  public long seasonMillisLeft() {
    return api == null ? 0L : api.asLong("seasonMillisLeft", new Class<?>[0]);
  }

  /**
   * XP multiplier for this player, or 1.0 when the pass is absent.
   */
  public double multiplier(Player player) {
    // Defaults to 1.0 rather than 0 so that multiplying an amount by it leaves the amount
    // unchanged, e.g. 200 * 1.0 = 200.
    return api == null || player == null
        ? 1.0
        : api.asDouble("xpMultiplier", new Class<?>[] {Player.class}, player);
  }

  public boolean questDone(UUID player, String quest) {
    return api != null && player != null && api.asBool(
        "isQuestCompleted", new Class<?>[] {UUID.class, String.class}, player, quest);
  }

  public double questProgress(UUID player, String quest) {
    return api == null || player == null ? 0.0 : api.asDouble(
        "questProgress", new Class<?>[] {UUID.class, String.class}, player, quest);
  }

  /* --- driving the pass --- */

  public long awardXp(Player player, long base, String source) {
    // A null source is replaced by the label shadowcommand, as in every action below; base is
    // passed on as given and the pass's long answer is returned, or 0 when nothing is hooked.
    return api == null || player == null ? 0L : api.asLong(
        "awardXp", new Class<?>[] {Player.class, long.class, String.class},
        player, base, source == null ? "shadowcommand" : source);
  }

  /** Adds raw XP to the player. */
  public void addXpRaw(UUID player, long amount, String source) {
    if (api == null || player == null) return;
    api.call("addXpRaw", new Class<?>[] {UUID.class, long.class, String.class},
        player, amount, source == null ? "shadowcommand" : source);
  }

  public void addTiers(UUID player, int tiers, String source) {
    if (api == null || player == null) return;
    api.call("addTiers", new Class<?>[] {UUID.class, int.class, String.class},
        player, tiers, source == null ? "shadowcommand" : source);
  }

  public void addCoins(UUID player, long amount, String reason) {
    if (api == null || player == null) return;
    api.call("addCoins", new Class<?>[] {UUID.class, long.class, String.class},
        player, amount, reason == null ? "shadowcommand" : reason);
  }

  public boolean takeCoins(UUID player, long amount, String reason) {
    return api != null && player != null && api.asBool(
        "takeCoins", new Class<?>[] {UUID.class, long.class, String.class},
        player, amount, reason == null ? "shadowcommand" : reason);
  }

  public void booster(UUID player, double multiplier, long millis, String source) {
    if (api == null || player == null) return;
    api.call("giveBooster", new Class<?>[] {UUID.class, double.class, long.class, String.class},
        player, multiplier, millis, source == null ? "shadowcommand" : source);
  }

  /** Server-wide booster. */
  public void globalBooster(double multiplier, long millis, String source) {
    if (api == null) return;
    // No player guard here: the server-wide booster needs only the handle.
    api.call("giveGlobalBooster", new Class<?>[] {double.class, long.class, String.class},
        multiplier, millis, source == null ? "shadowcommand" : source);
  }

  public void fireCustom(Player player, String key, long amount) {
    // Only the handle and player are checked; key is passed through as given, even when null.
    if (api == null || player == null) return;
    api.call("fireCustom", new Class<?>[] {Player.class, String.class, long.class}, player, key, amount);
  }

  /**
   * Unlocks a track for the player.
   * @return the pass's answer, or 0 when the pass is absent
   */
  public int unlockTrack(Player player, String track, boolean retroactive) {
    if (api == null || player == null) return 0;
    return api.asInt("unlockTrack",
        new Class<?>[] {Player.class, String.class, boolean.class},
        player, track, retroactive);
  }
}
