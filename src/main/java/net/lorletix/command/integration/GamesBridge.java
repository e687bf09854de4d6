/*
 * Lets commands query and drive a minigames plugin through a SuiteApi handle attached by detect(),
 * with no compile-time link to that plugin. Read methods return neutral defaults (false, empty
 * string, 0, -1, an empty list) when the handle or player is missing. Action methods return a Msg:
 * null means the games side accepted, otherwise a message key or the refusal text. Records the
 * games API returns, such as matches, action results, games and arenas, are read by component name
 * through the handle rather than by type.
 */
package net.lorletix.command.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Msg;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Reflection-bound facade over ShadowGames. When the games plugin is absent
 * every call answers defaults and the actions refuse cleanly.
 */
public final class GamesBridge {

  private static final String API = "net.lorletix.games.api.ShadowGamesAPI";

  private final CommandCore core;
  /**
   * Null when the games API is absent or the suite is disabled; each method checks it before use.
   */
  private SuiteApi api;

  public GamesBridge(CommandCore core) {
    this.core = core;
  }

  /** Picks up the games API if it is present. */
  public void detect() {
    // Clearing the handle lets a later detect() drop an earlier hook once the suite setting is
    // off.
    if (!core.settings().suiteEnabled()) {
      api = null;
      return;
    }

    api = SuiteApi.attach("ShadowGames", API, core.logger());
    if (api != null) {
      core.logger().info("Minigames: hooked into ShadowGames.");
    }
  }

  public boolean available() {
    return api != null;
  }

  public String status() {
    return api == null
        ? core.messages().textIn(core.messages().defaultLocale(), "admin.suite.status.absent")
        : "ShadowGames";
  }

  public String status(CommandSender viewer) {
    return api == null ? core.messages().text(viewer, "admin.suite.status.absent") : "ShadowGames";
  }

  /* --- where a player stands --- */

  public boolean playing(Player player) {
    return api != null && player != null
        && api.asBool("isPlaying", new Class<?>[] {Player.class}, player);
  }

  public boolean spectating(Player player) {
    return api != null && player != null
        && api.asBool("isSpectating", new Class<?>[] {Player.class}, player);
  }

  /** Id of the game the player is in, or an empty string. */
  public String gameOf(Player player) {
    if (api == null || player == null) {
      return "";
    }
    // Any non-null answer becomes text through String.valueOf, so the id's form is whatever the
    // games side returns.
    Object game = api.call("gameOf", new Class<?>[] {Player.class}, player);
    return game == null ? "" : String.valueOf(game);
  }

  /**
   * The match the player is in, or null. Its fields are read by name.
   */
  private Object match(Player player) {
    // Helper shared by matchField and matchId, which read components off whatever object comes
    // back.
    if (api == null || player == null) {
      return null;
    }
    return api.call("matchOf", new Class<?>[] {Player.class}, player);
  }

  /** Reads one component of the player's current match, as text. */
  public String matchField(Player player, String field) {
    Object match = match(player);
    if (match == null) {
      return "";
    }
    // api is non-null here because match() returns non-null only after its own null check.
    Object value = api.component(match, field);
    return value == null ? "" : String.valueOf(value);
  }

  /** The player's match id, or -1 when they are not in one. */
  public long matchId(Player player) {
    Object match = match(player);
    if (match == null) {
      return -1L;
    }
    Object id = api.component(match, "id");
    // Any Number id is widened to long; a missing or non-numeric id gives -1, the same as no
    // match.
    return id instanceof Number n ? n.longValue() : -1L;
  }

  /* --- joining, leaving and match control --- */

  /**
   * Joins a game, or the given arena when an arena id is given.
   * Returns null on success, a reason otherwise.
   */
  public Msg join(Player player, String game, String arena) {
    if (api == null || player == null) {
      return Msg.of("note.games-missing");
    }

    // A null or blank arena picks the two-argument join, otherwise the three-argument overload
    // with the arena id.
    Object result = arena == null || arena.isBlank()
        ? api.call("join", new Class<?>[] {Player.class, String.class}, player, game)
        : api.call("join", new Class<?>[] {Player.class, String.class, String.class},
            player, game, arena);
    return reasonOf(result);
  }

  public Msg leave(Player player) {
    if (api == null || player == null) {
      return Msg.of("note.games-missing");
    }
    return reasonOf(api.call("leave", new Class<?>[] {Player.class}, player));
  }

  public Msg spectate(Player player, long matchId) {
    if (api == null || player == null) {
      return Msg.of("note.games-missing");
    }
    return reasonOf(api.call("spectate", new Class<?>[] {Player.class, long.class},
        player, matchId));
  }

  public Msg forceStart(long matchId) {
    if (api == null) {
      return Msg.of("note.games-missing");
    }

    return reasonOf(api.call("forceStart", new Class<?>[] {long.class}, matchId));
  }

  public Msg forceStop(long matchId, String reason) {
    if (api == null) {
      return Msg.of("note.games-missing");
    }
    // A null reason is replaced by the label shadowcommand before forwarding.
    return reasonOf(api.call("forceStop", new Class<?>[] {long.class, String.class},
        matchId, reason == null ? "shadowcommand" : reason));
  }

  /**
   * Turns a result record into the action contract. A null result gives games-no-answer, and an ok
   * component equal to Boolean true gives null for success. Otherwise the reason component becomes
   * literal text, or games-refused when it is absent; e.g. ok=false with reason full yields the
   * literal full.
   */
  private Msg reasonOf(Object result) {
    if (result == null) {
      return Msg.of("note.games-no-answer");
    }
    Object ok = api.component(result, "ok");
    // Only an actual Boolean true counts; a missing ok or a value of any other type is a refusal.
    if (ok instanceof Boolean b && b) {
      return null;
    }
    Object reason = api.component(result, "reason");
    return reason == null
        ? Msg.of("note.games-refused")
        : Msg.literal(String.valueOf(reason));
  }

  /* --- progression --- */

  public int level(UUID player) {
    return api == null || player == null ? 0
        : api.asInt("level", new Class<?>[] {UUID.class}, player);
  }

  public long xp(UUID player) {
    return api == null || player == null ? 0L
        : api.asLong("xp", new Class<?>[] {UUID.class}, player);
  }

  public long coins(UUID player) {
    return api == null || player == null ? 0L
        : api.asLong("coins", new Class<?>[] {UUID.class}, player);
  }

  public void addXp(UUID player, long amount) {
    if (api == null || player == null) {
      return;
    }
    api.call("addXp", new Class<?>[] {UUID.class, long.class}, player, amount);
  }

  public void addCoins(UUID player, long amount, String reason) {
    if (api == null || player == null) {
      return;
    }
    api.call("addCoins", new Class<?>[] {UUID.class, long.class, String.class},
        player, amount, reason == null ? "shadowcommand" : reason);
  }

  public boolean takeCoins(UUID player, long amount, String reason) {
    return api != null && player != null && api.asBool("takeCoins",
        new Class<?>[] {UUID.class, long.class, String.class},
        player, amount, reason == null ? "shadowcommand" : reason);
  }

  public void addStat(UUID player, String game, String stat, long delta) {
    if (api == null || player == null) {
      return;
    }
    api.call("addStat", new Class<?>[] {UUID.class, String.class, String.class, long.class},
        player, game, stat, delta);
  }

  /* --- introspection --- */

  public List<String> gameIds() {
    List<String> out = new ArrayList<>();
    if (api == null) {
      return out;
    }
    Object games = api.call("games", new Class<?>[0]);
    // Anything other than a List, including null, yields the empty list; elements without an id
    // are skipped.
    if (games instanceof List<?> list) {
      for (Object game : list) {
        Object id = api.component(game, "id");
        if (id != null) out.add(String.valueOf(id));
      }
    }
    return out;
  }

  public List<String> arenaIds(String game) {
    List<String> out = new ArrayList<>();
    // A null game returns the empty list without calling the games side.
    if (api == null || game == null) {
      return out;
    }
    Object arenas = api.call("arenas", new Class<?>[] {String.class}, game);
    if (arenas instanceof List<?> list) {
      for (Object arena : list) {
        Object id = api.component(arena, "id");
        if (id != null) out.add(String.valueOf(id));
      }
    }
    return out;
  }

  public int matchCount() {
    if (api == null) {
      return 0;
    }
    Object matches = api.call("matches", new Class<?>[0]);
    // Counts only the list length; a non-list answer counts as 0 matches.
    return matches instanceof List<?> list ? list.size() : 0;
  }
}
