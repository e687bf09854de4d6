/*
 * Registers two player actions that hand script arguments to the battle pass and minigames
 * bridges. Each action first asks its bridge whether the plugin is available; when it is not, it
 * records a note and goes on. Otherwise the argument is split into an operation word and up to
 * four further parts, and the operation is dispatched to one bridge call. Some results are written
 * into run-local variables for later steps to read. Both actions return CONTINUE on every path, so
 * a refused or unknown operation never stops the script.
 */
package net.lorletix.command.action.impl;

import java.util.Locale;

import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.action.Actions;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.integration.BattlePassBridge;
import net.lorletix.command.integration.GamesBridge;
import net.lorletix.command.script.ExecContext;

import org.bukkit.entity.Player;

/** ShadowBattlePass and ShadowGames actions, which do nothing but note it when the plugin is missing. */
public final class SuiteActions {

    private SuiteActions() {
    }

    public static void register(ActionRegistry registry) {
        battlePass(registry);
        games(registry);
    }

    private static void battlePass(ActionRegistry registry) {
        // Registered with the aliases "bp" and "pass"; each switch case below also accepts an
        // alternate spelling of its operation.
        registry.register(Actions.player("battlepass",
                "battlepass: <xp|xp-raw|tier|coins|booster|global-booster|event|unlock> <value> [extra]",
                "Moves the player's battle pass forward", (ctx, argument) -> {
                    BattlePassBridge pass = ctx.core().battlePass();
                    // A missing plugin is only noted, so scripts written for servers with the
                    // plugin still run to the end on servers without it.
                    if (!pass.available()) {
                        ctx.core().errors().note("battlepass", Msg.of("note.plugin-missing", "plugin", "ShadowBattlePass"));
                        return ActionResult.CONTINUE;
                    }
                    String operation = Actions.word(argument);
                    String rest = Actions.tail(argument);
                    // After the operation word, parts[0] holds the main value and higher indexes
                    // hold extras such as the reason that source() reads.
                    String[] parts = Actions.parts(rest, 4);
                    Player player = ctx.player();
                    switch (operation) {
                        case "xp", "esperienza" -> {
                            long amount = NumberUtil.toLong(first(parts), 0);
                            // An amount of 0, whether written as 0 or not numeric, skips the
                            // award, and battlepass_given is left as it was.
                            if (amount != 0) {
                                // For "xp 250 quest" the source is "quest"; for "xp 250" it falls
                                // back to ctx.sourceId(). The returned given amount is what gets
                                // stored.
                                long given = pass.awardXp(player, amount, source(parts, 1, ctx));
                                ctx.local("battlepass_given", String.valueOf(given));
                            }
                        }
                        // Unlike plain xp, the raw call has no zero check and stores no local.
                        case "xp-raw" -> pass.addXpRaw(player.getUniqueId(), NumberUtil.toLong(first(parts), 0), source(parts, 1, ctx));
                        case "tier", "livello", "livelli" -> pass.addTiers(player.getUniqueId(), (int) NumberUtil.toLong(first(parts), 0), source(parts, 1, ctx));
                        case "coins", "monete" -> {
                            // Only the verb "take" removes coins; any other verb, or none, adds
                            // them. The amount defaults to 0 and the reason comes from index 2.
                            String verb = first(parts).toLowerCase(Locale.ROOT);
                            long amount = parts.length > 1 ? NumberUtil.toLong(parts[1], 0) : 0;
                            String reason = source(parts, 2, ctx);
                            if (verb.equals("take")) {
                                boolean paid = pass.takeCoins(player.getUniqueId(), amount, reason);
                                // Stored as "true" or "false" so later steps can branch on whether
                                // the take went through.
                                ctx.local("battlepass_paid", String.valueOf(paid));
                            } else {
                                pass.addCoins(player.getUniqueId(), amount, reason);
                            }
                        }
                        // The multiplier defaults to 1 and the duration text to "1h"; the
                        // 3_600_000 fallback is one hour in milliseconds, matching that default.
                        case "booster" -> pass.booster(player.getUniqueId(), NumberUtil.toDouble(first(parts), 1),
                                TimeUtil.millis(parts.length > 1 ? parts[1] : "1h", 3_600_000),
                                source(parts, 2, ctx));
                        // Applies to everyone, yet it still runs as a player action and takes its
                        // default source from the context.
                        case "global-booster" -> pass.globalBooster(NumberUtil.toDouble(first(parts), 1),
                                TimeUtil.millis(parts.length > 1 ? parts[1] : "1h", 3_600_000),
                                source(parts, 2, ctx));
                        // Fires a custom event named by the first part, with a count that defaults
                        // to 1 when missing or not numeric.
                        case "event", "evento" -> pass.fireCustom(player, first(parts),
                                parts.length > 1 ? NumberUtil.toLong(parts[1], 1) : 1);
                        case "unlock", "sblocca" -> {
                            // The flag is true only when the second part is "true" in any case;
                            // anything else, or nothing, passes false.
                            int tiers = pass.unlockTrack(player, first(parts),
                                    parts.length > 1 && parts[1].equalsIgnoreCase("true"));
                            // The number of tiers returned by the bridge is kept as
                            // battlepass_unlocked.
                            ctx.local("battlepass_unlocked", String.valueOf(tiers));
                        }
                        default -> ctx.core().errors().note("battlepass",
                                Msg.of("note.unknown-operation", "value", operation));
                    }
                    return ActionResult.CONTINUE;
                }, "bp", "pass"));
    }

    private static void games(ActionRegistry registry) {
        registry.register(Actions.player("game",
                "game: <join|leave|spectate|start|stop|xp|coins|stat> [value] [extra]",
                "Controls the ShadowGames minigames", (ctx, argument) -> {
                    // Same guard as the battle pass action, noted under the "game" key.
                    GamesBridge games = ctx.core().games();
                    if (!games.available()) {
                        ctx.core().errors().note("game", Msg.of("note.plugin-missing", "plugin", "ShadowGames"));
                        return ActionResult.CONTINUE;
                    }
                    String operation = Actions.word(argument);
                    String[] parts = Actions.parts(Actions.tail(argument), 4);
                    Player player = ctx.player();
                    // Only join, leave, spectate, start and stop can set a refusal message; every
                    // other operation leaves this null.
                    Msg problem = null;
                    switch (operation) {
                        // The second part is passed as null when absent, not as an empty string.
                        case "join", "entra" -> problem = games.join(player, first(parts), parts.length > 1 ? parts[1] : null);
                        case "leave", "esci" -> problem = games.leave(player);
                        // A missing or non-numeric match id becomes -1.
                        case "spectate", "guarda" -> problem = games.spectate(player, NumberUtil.toLong(first(parts), -1));
                        case "start", "avvia" -> {
                            // With no part the player's current match id is used; with a part that
                            // is not numeric, -1.
                            long id = parts.length > 0 ? NumberUtil.toLong(parts[0], -1) : games.matchId(player);
                            problem = games.forceStart(id);
                        }
                        case "stop", "ferma" -> {
                            long id = parts.length > 0 ? NumberUtil.toLong(parts[0], -1) : games.matchId(player);
                            // The stop reason defaults to "shadowcommand".
                            problem = games.forceStop(id, parts.length > 1 ? parts[1] : "shadowcommand");
                        }
                        // Unlike the battle pass xp case, there is no zero check and no result
                        // local here.
                        case "xp", "esperienza" -> games.addXp(player.getUniqueId(), NumberUtil.toLong(first(parts), 0));
                        case "coins", "monete" -> {
                            String verb = first(parts).toLowerCase(Locale.ROOT);
                            long amount = parts.length > 1 ? NumberUtil.toLong(parts[1], 0) : 0;
                            String reason = source(parts, 2, ctx);
                            // Same verb rule as the battle pass coins: only "take" removes, and
                            // game_paid records the result.
                            if (verb.equals("take")) {
                                boolean paid = games.takeCoins(player.getUniqueId(), amount, reason);
                                ctx.local("game_paid", String.valueOf(paid));
                            } else {
                                games.addCoins(player.getUniqueId(), amount, reason);
                            }
                        }
                        case "stat", "statistica" -> {
                            // Three parts are needed (game, key, amount), otherwise a usage note
                            // is recorded; the amount defaults to 1 when not numeric.
                            if (parts.length < 3) {
                                ctx.core().errors().note("game", Msg.of("note.usage", "usage", "game: stat <game> <key> <amount>"));
                            } else {
                                games.addStat(player.getUniqueId(), parts[0], parts[1],
                                        NumberUtil.toLong(parts[2], 1));
                            }
                        }
                        default -> ctx.core().errors().note("game",
                                Msg.of("note.unknown-operation", "value", operation));
                    }
                    // game_error is written on every run, as an empty string when nothing was
                    // refused, so later steps can test it directly. The text is rendered for
                    // ctx.actor().
                    ctx.local("game_error", problem == null ? "" : ctx.core().messages().text(ctx.actor(), problem));
                    if (problem != null) {
                        // A refusal is also noted along with the operation and the message, but
                        // the action still continues.
                        ctx.core().errors().note("game",
                                Msg.of("note.refused", "operation", operation, "reason", problem));
                    }
                    return ActionResult.CONTINUE;
                }, "minigame", "games"));
    }

    private static String first(String[] parts) {
        // Returns "" for an empty array, so callers can call toLowerCase or parse without a null
        // check.
        return parts.length > 0 ? parts[0] : "";
    }

    private static String source(String[] parts, int index, ExecContext ctx) {
        // A missing or blank part falls back to the context's source id; for parts ["5", " "] and
        // index 1 that gives ctx.sourceId().
        return parts.length > index && !parts[index].isBlank() ? parts[index] : ctx.sourceId();
    }
}
