/*
 * Registers the built-in placeholders into the engine: one group reads the battle pass service and
 * the other reads the minigames service, each through core at the moment a placeholder is
 * resolved, so nothing is computed at registration. Each handler gets the context and the optional
 * argument and returns a string. Only battlepass_stat and battlepass_quest use the argument.
 * Several game placeholders guard with ctx.hasPlayer() and fall back to "", "0" or "-1". The
 * uuid-based ones have no such guard.
 */
package net.lorletix.command.placeholder.builtin;

import java.util.Locale;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.placeholder.PlaceholderEngine;

/**
 * Placeholders por defecto sobre las mecánicas de las otras piezas de la
 * suite: el pase de batalla y el motor de minijuegos.
 */
public final class SuitePlaceholders {

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private SuitePlaceholders() {}

    /**
     * Registers the battle pass group, then the games group. The two groups use no names in
     * common.
     */
    public static void registerAll(CommandCore core, PlaceholderEngine engine) {
        battlePass(core, engine);
        games(core, engine);
    }

    private static void battlePass(CommandCore core, PlaceholderEngine engine) {

        engine.register("battlepass_tier", "Tier in the battle pass",
                (ctx, arg) -> String.valueOf(core.battlePass().tier(ctx.uuid())));

        engine.register("battlepass_maxtier", "Maximum tier of the season",
                (ctx, arg) -> String.valueOf(core.battlePass().maxTier()));

        engine.register("battlepass_xp", "Experience in the battle pass",
                (ctx, arg) -> String.valueOf(core.battlePass().xp(ctx.uuid())));

        engine.register("battlepass_premium", "true if the player has the premium pass",
                (ctx, arg) -> String.valueOf(core.battlePass().premium(ctx.uuid())));

        // The fraction is scaled to a percent and printed with one decimal under Locale.ROOT, so
        // the separator is a dot whatever the server locale: 0.4567 becomes 45.67 and prints as
        // "45.7".
        engine.register("battlepass_progress", "Progress of the season, in percent",
                (ctx, arg) -> String.format(Locale.ROOT, "%.1f",
                        core.battlePass().progress(ctx.uuid()) * 100.0));

        engine.register("battlepass_coins", "Battle pass coins",
                (ctx, arg) -> String.valueOf(core.battlePass().coins(ctx.uuid())));

        engine.register("battlepass_pending", "Rewards waiting to be claimed",
                (ctx, arg) -> String.valueOf(core.battlePass().pendingRewards(ctx.uuid())));

        engine.register("battlepass_streak", "Days of login in a row",
                (ctx, arg) -> String.valueOf(core.battlePass().loginStreak(ctx.uuid())));

        engine.register("battlepass_rank", "Position in the leaderboard",
                (ctx, arg) -> String.valueOf(core.battlePass().rank(ctx.uuid())));

        // season() and seasonName() already return text, so they are passed through without
        // String.valueOf.
        engine.register("battlepass_season", "Id of the current season",
                (ctx, arg) -> core.battlePass().season());

        engine.register("battlepass_season_name", "Name of the current season",
                (ctx, arg) -> core.battlePass().seasonName());

        // A remaining time of zero or below shows "-" instead of a duration. Any positive time is
        // formatted for the actor by the message service.
        engine.register("battlepass_time_left", "Time left until the end of the season", (ctx, arg) -> {
            long left = core.battlePass().seasonMillisLeft();
            return left <= 0 ? "-" : core.messages().duration(ctx.actor(), left);
        });

        // This one asks with ctx.player() rather than the uuid, and formats the number through
        // NumberUtil.plain.
        engine.register("battlepass_multiplier", "Active experience multiplier",
                (ctx, arg) -> NumberUtil.plain(core.battlePass().multiplier(ctx.player())));

        // The argument, such as "kills" in the example above, names the statistic to read.
        engine.register("battlepass_stat", "A statistic of the pass: {battlepass_stat:kills}",
                (ctx, arg) -> String.valueOf(core.battlePass().stat(ctx.uuid(), arg)));

        // Uses the same percent formatting as battlepass_progress, for the quest named by the
        // argument.
        engine.register("battlepass_quest", "Progress of a quest, in percent",
                (ctx, arg) -> String.format(Locale.ROOT, "%.1f",
                        core.battlePass().questProgress(ctx.uuid(), arg) * 100.0));

        engine.register("battlepass_available", "true if the battle pass is installed",
                (ctx, arg) -> String.valueOf(core.battlePass().available()));
    }

    private static void games(CommandCore core, PlaceholderEngine engine) {

        engine.register("game", "Minigame being played",
                (ctx, arg) -> ctx.hasPlayer() ? core.games().gameOf(ctx.player()) : "");

        engine.register("in_game", "true if inside a match",
                (ctx, arg) -> String.valueOf(ctx.hasPlayer() && core.games().playing(ctx.player())));

        engine.register("spectating", "true if watching a match",
                (ctx, arg) -> String.valueOf(ctx.hasPlayer() && core.games().spectating(ctx.player())));

        // matchField reads one named field of the player's match. Text fields such as arena and
        // state fall back to "" without a player, and counts fall back to "0".
        engine.register("game_arena", "Arena of the match",
                (ctx, arg) -> ctx.hasPlayer() ? core.games().matchField(ctx.player(), "arena") : "");

        engine.register("game_state", "State of the match",
                (ctx, arg) -> ctx.hasPlayer() ? core.games().matchField(ctx.player(), "state") : "");

        engine.register("game_players", "Players in the match",
                (ctx, arg) -> ctx.hasPlayer() ? core.games().matchField(ctx.player(), "players") : "0");

        engine.register("game_max", "Maximum slots of the match",
                (ctx, arg) -> ctx.hasPlayer() ? core.games().matchField(ctx.player(), "max") : "0");

        engine.register("game_alive", "Players still alive",
                (ctx, arg) -> ctx.hasPlayer() ? core.games().matchField(ctx.player(), "alive") : "0");

        // Without a player the match number is "-1".
        engine.register("game_id", "Number of the match",
                (ctx, arg) -> ctx.hasPlayer() ? String.valueOf(core.games().matchId(ctx.player())) : "-1");

        engine.register("game_level", "Level in the minigames",
                (ctx, arg) -> String.valueOf(core.games().level(ctx.uuid())));

        engine.register("game_xp", "Experience in the minigames",
                (ctx, arg) -> String.valueOf(core.games().xp(ctx.uuid())));

        engine.register("game_coins", "Minigame coins",
                (ctx, arg) -> String.valueOf(core.games().coins(ctx.uuid())));

        engine.register("games_running", "Matches running right now",
                (ctx, arg) -> String.valueOf(core.games().matchCount()));

        // The ids are joined with commas and no spaces, and an empty set gives "".
        engine.register("games_list", "List of the available minigames",
                (ctx, arg) -> String.join(",", core.games().gameIds()));

        engine.register("games_available", "true if ShadowGames is installed",
                (ctx, arg) -> String.valueOf(core.games().available()));
    }
}
