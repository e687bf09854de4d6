// Stand-in for ShadowGames: games, arenas and matches in memory, with join/leave/spectate/start/stop.
package standin.suite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorletix.games.api.ShadowGamesAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Games bedwars (arenas arena1, arena2, 8 players) and skywars (arena1, 12 players). A join fills a
 * waiting match of the game or opens a new one; a match is WAITING until started, then RUNNING,
 * and is gone once stopped or empty. Level is 1 plus one per 1000 xp.
 */
public final class ShadowGamesPlugin extends JavaPlugin implements ShadowGamesAPI {

    /** One match and who is in it. */
    private static final class Play {
        final long id;
        final Arena arena;
        String state = "WAITING";
        final Set<UUID> players = new LinkedHashSet<>();
        final Set<UUID> spectators = new LinkedHashSet<>();

        Play(long id, Arena arena) {
            this.id = id;
            this.arena = arena;
        }

        Match view() {
            return new Match(this.id, this.arena.game(), this.state, this.arena.id(),
                    this.players.size(), this.arena.max(), this.players.size());
        }
    }

    private final Map<String, Game> games = new LinkedHashMap<>();
    private final Map<String, List<Arena>> arenas = new HashMap<>();
    private final Map<Long, Play> matches = new LinkedHashMap<>();
    private final Map<UUID, Long> xp = new HashMap<>();
    private final Map<UUID, Long> coins = new HashMap<>();
    private final Map<UUID, Map<String, Long>> stats = new HashMap<>();
    private long nextMatch = 1L;

    @Override
    public void onEnable() {
        addGame(new Game("bedwars", "BedWars"), new Arena("arena1", "bedwars", 8), new Arena("arena2", "bedwars", 8));
        addGame(new Game("skywars", "SkyWars"), new Arena("arena1", "skywars", 12));
        Bukkit.getServicesManager().register(ShadowGamesAPI.class, this, this, ServicePriority.Normal);
    }

    private void addGame(Game game, Arena... list) {
        this.games.put(game.id(), game);
        this.arenas.put(game.id(), List.of(list));
    }

    @Override
    public synchronized boolean isPlaying(Player player) {
        return playingIn(player.getUniqueId()) != null;
    }

    @Override
    public synchronized boolean isSpectating(Player player) {
        return watching(player.getUniqueId()) != null;
    }

    @Override
    public synchronized String gameOf(Player player) {
        Play play = matchFor(player.getUniqueId());
        return play == null ? null : play.arena.game();
    }

    @Override
    public synchronized Match matchOf(Player player) {
        Play play = matchFor(player.getUniqueId());
        return play == null ? null : play.view();
    }

    @Override
    public Result join(Player player, String game) {
        return join(player, game, null);
    }

    @Override
    public synchronized Result join(Player player, String game, String arena) {
        UUID id = player.getUniqueId();
        if (matchFor(id) != null) {
            return new Result(false, "You are already in a match.");
        }
        List<Arena> places = this.arenas.get(game);
        if (places == null) {
            return new Result(false, "Unknown game: " + game);
        }
        Arena place = arena == null ? places.get(0)
                : places.stream().filter(a -> a.id().equals(arena)).findFirst().orElse(null);
        if (place == null) {
            return new Result(false, "Unknown arena: " + arena);
        }
        Play play = this.matches.values().stream()
                .filter(m -> m.arena.game().equals(game) && m.state.equals("WAITING")
                        && (arena == null || m.arena.id().equals(arena)) && m.players.size() < m.arena.max())
                .findFirst().orElse(null);
        if (play == null) {
            play = new Play(this.nextMatch++, place);
            this.matches.put(play.id, play);
        }
        play.players.add(id);
        return new Result(true, null);
    }

    @Override
    public synchronized Result leave(Player player) {
        UUID id = player.getUniqueId();
        Play play = matchFor(id);
        if (play == null) {
            return new Result(false, "You are not in a match.");
        }
        play.players.remove(id);
        play.spectators.remove(id);
        if (play.players.isEmpty()) {
            this.matches.remove(play.id);
        }
        return new Result(true, null);
    }

    @Override
    public synchronized Result spectate(Player player, long matchId) {
        UUID id = player.getUniqueId();
        if (playingIn(id) != null) {
            return new Result(false, "Leave your match first.");
        }
        Play play = this.matches.get(matchId);
        if (play == null) {
            return new Result(false, "No match " + matchId + ".");
        }
        Play before = watching(id);
        if (before != null) {
            before.spectators.remove(id);
        }
        play.spectators.add(id);
        return new Result(true, null);
    }

    @Override
    public synchronized Result forceStart(long matchId) {
        Play play = this.matches.get(matchId);
        if (play == null) {
            return new Result(false, "No match " + matchId + ".");
        }
        if (!play.state.equals("WAITING")) {
            return new Result(false, "Match " + matchId + " is already running.");
        }
        play.state = "RUNNING";
        return new Result(true, null);
    }

    @Override
    public synchronized Result forceStop(long matchId, String reason) {
        Play play = this.matches.remove(matchId);
        if (play == null) {
            return new Result(false, "No match " + matchId + ".");
        }
        getLogger().info("Match " + matchId + " stopped: " + reason);
        return new Result(true, null);
    }

    @Override
    public synchronized int level(UUID player) {
        return 1 + (int) (xp(player) / 1000L);
    }

    @Override
    public synchronized long xp(UUID player) {
        return this.xp.getOrDefault(player, 0L);
    }

    @Override
    public synchronized long coins(UUID player) {
        return this.coins.getOrDefault(player, 0L);
    }

    @Override
    public synchronized void addXp(UUID player, long amount) {
        this.xp.put(player, Math.max(0L, xp(player) + amount));
    }

    @Override
    public synchronized void addCoins(UUID player, long amount, String reason) {
        this.coins.put(player, Math.max(0L, coins(player) + amount));
    }

    @Override
    public synchronized boolean takeCoins(UUID player, long amount, String reason) {
        if (amount <= 0 || coins(player) < amount) {
            return false;
        }
        this.coins.put(player, coins(player) - amount);
        return true;
    }

    @Override
    public synchronized void addStat(UUID player, String game, String stat, long delta) {
        this.stats.computeIfAbsent(player, id -> new HashMap<>()).merge(game + ":" + stat, delta, Long::sum);
    }

    @Override
    public List<Game> games() {
        return List.copyOf(this.games.values());
    }

    @Override
    public List<Arena> arenas(String game) {
        return this.arenas.getOrDefault(game, List.of());
    }

    @Override
    public synchronized List<Match> matches() {
        List<Match> views = new ArrayList<>();
        for (Play play : this.matches.values()) {
            views.add(play.view());
        }
        return views;
    }

    private Play playingIn(UUID player) {
        return this.matches.values().stream().filter(m -> m.players.contains(player)).findFirst().orElse(null);
    }

    private Play watching(UUID player) {
        return this.matches.values().stream().filter(m -> m.spectators.contains(player)).findFirst().orElse(null);
    }

    private Play matchFor(UUID player) {
        Play play = playingIn(player);
        return play == null ? watching(player) : play;
    }
}
