/*
 * Registers requirements backed by the core's battle pass and minigame services. Each check calls
 * available() on its service and fails when that is false, so a switched-off system never reaches
 * its data getters. All checks except the season check also need a player. Battle pass data and
 * minigame level and coins are keyed by the context's uuid, while match membership, state and
 * arena are looked up by the Player. Values are then tested through Compare as numbers, lists or
 * booleans.
 */
package net.lorletix.command.requirement.impl;

import net.lorletix.command.CommandCore;
import net.lorletix.command.requirement.Compare;
import net.lorletix.command.requirement.RequirementRegistry;

/**
 * The requirements for the plugin's own suite: the battle pass and the minigames. Read through
 * the peer services of the core, so they work whether or not those systems are switched on
 * (when they are not, every check simply fails).
 */
public final class SuiteRequirements {

    private SuiteRequirements() { }

    /**
     * The && operators evaluate left to right, so a missing player or an unavailable service stops
     * the check before any service getter runs.
     */
    public static void registerAll(CommandCore core, RequirementRegistry reg) {
        // ---- battle pass ----
        reg.register("battlepass-tier", "battlepass-tier: >= 10", "Tier reached in the battle pass",
                (ctx, arg) -> ctx.hasPlayer() && core.battlePass().available()
                        && Compare.number(core.battlePass().tier(ctx.uuid()), arg), "bp-tier", "pass-tier");
        // The premium state must equal the parsed flag, with true as the default, so "false"
        // requires a player without the premium pass.
        reg.register("battlepass-premium", "battlepass-premium: true", "Must (or must not) have the premium pass",
                (ctx, arg) -> ctx.hasPlayer() && core.battlePass().available()
                        && core.battlePass().premium(ctx.uuid()) == Compare.bool(arg, true), "bp-premium");
        reg.register("battlepass-track", "battlepass-track: vip", "Must have unlocked that track",
                (ctx, arg) -> ctx.hasPlayer() && core.battlePass().available()
                        && core.battlePass().hasTrack(ctx.uuid(), arg.trim()));
        reg.register("battlepass-quest", "battlepass-quest: <id>", "That quest must be completed",
                (ctx, arg) -> ctx.hasPlayer() && core.battlePass().available()
                        && core.battlePass().questDone(ctx.uuid(), arg.trim()));
        reg.register("battlepass-coins", "battlepass-coins: >= 100", "Battle pass coins",
                (ctx, arg) -> ctx.hasPlayer() && core.battlePass().available()
                        && Compare.number(core.battlePass().coins(ctx.uuid()), arg), "bp-coins");
        reg.register("battlepass-streak", "battlepass-streak: >= 7", "Days of login in a row",
                (ctx, arg) -> ctx.hasPlayer() && core.battlePass().available()
                        && Compare.number(core.battlePass().loginStreak(ctx.uuid()), arg));
        // The season check needs no player, only an available service, and matches the current
        // season name against the argument list.
        reg.register("battlepass-season", "battlepass-season: estate2026", "Season currently running",
                (ctx, arg) -> core.battlePass().available() && Compare.list(core.battlePass().season(), arg));

        // ---- minigames ----
        reg.register("in-game", "in-game: true", "Must (or must not) be inside a match",
                (ctx, arg) -> ctx.hasPlayer() && core.games().available()
                        && core.games().playing(ctx.player()) == Compare.bool(arg, true), "in-partita");
        reg.register("game", "game: bedwars,skywars", "Must be playing one of these minigames",
                (ctx, arg) -> ctx.hasPlayer() && core.games().available()
                        && Compare.list(core.games().gameOf(ctx.player()), arg), "minigame");
        // The state and arena are read through matchField by field name, and the returned text is
        // matched as a list, for example "RUNNING,WAITING".
        reg.register("game-state", "game-state: RUNNING,WAITING", "State of the match the player is in",
                (ctx, arg) -> ctx.hasPlayer() && core.games().available()
                        && Compare.list(core.games().matchField(ctx.player(), "state"), arg));
        reg.register("game-arena", "game-arena: arena1", "Arena the player is in",
                (ctx, arg) -> ctx.hasPlayer() && core.games().available()
                        && Compare.list(core.games().matchField(ctx.player(), "arena"), arg));
        // The spectating state must equal the parsed flag, with true as the default, so "false"
        // requires the player not to be watching.
        reg.register("spectating", "spectating: true", "Must (or must not) be watching a match",
                (ctx, arg) -> ctx.hasPlayer() && core.games().available()
                        && core.games().spectating(ctx.player()) == Compare.bool(arg, true));
        reg.register("game-level", "game-level: >= 5", "Level in the minigames",
                (ctx, arg) -> ctx.hasPlayer() && core.games().available()
                        && Compare.number(core.games().level(ctx.uuid()), arg));
        reg.register("game-coins", "game-coins: >= 500", "Minigame coins",
                (ctx, arg) -> ctx.hasPlayer() && core.games().available()
                        && Compare.number(core.games().coins(ctx.uuid()), arg));
    }
}
