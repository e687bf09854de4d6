// Stand-in for ShadowGames' API: the service ShadowCommand finds by name and calls by reflection.
package net.lorletix.games.api;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Games, arenas and matches, and the players' minigame progression. */
public interface ShadowGamesAPI {

    /** A minigame. */
    record Game(String id, String displayName) {
    }

    /** A place where a game's matches are played. */
    record Arena(String id, String game, int max) {
    }

    /** A view of one match. */
    record Match(long id, String game, String state, String arena, int players, int max, int alive) {
    }

    /** The answer to a request; reason says why it was refused. */
    record Result(boolean ok, String reason) {
    }

    boolean isPlaying(Player player);

    boolean isSpectating(Player player);

    /** Id of the game the player plays or watches, or null. */
    String gameOf(Player player);

    Match matchOf(Player player);

    Result join(Player player, String game);

    Result join(Player player, String game, String arena);

    Result leave(Player player);

    Result spectate(Player player, long matchId);

    Result forceStart(long matchId);

    Result forceStop(long matchId, String reason);

    int level(UUID player);

    long xp(UUID player);

    long coins(UUID player);

    void addXp(UUID player, long amount);

    void addCoins(UUID player, long amount, String reason);

    boolean takeCoins(UUID player, long amount, String reason);

    void addStat(UUID player, String game, String stat, long delta);

    List<Game> games();

    List<Arena> arenas(String game);

    List<Match> matches();
}
