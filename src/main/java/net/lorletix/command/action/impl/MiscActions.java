/*
 * Registers four small actions: cooldown sets or clears a keyed wait time through
 * ctx.core().cooldowns(), trigger fires a named trigger through ctx.core().triggers(), nothing
 * ignores its argument, and reload-menus calls ctx.core().menus().reload(). Every handler returns
 * ActionResult.CONTINUE, and problems go through ctx.core().errors().note under the action's name.
 */
package net.lorletix.command.action.impl;

import java.util.Locale;

import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.action.Actions;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Some odd-jobbers: cooldowns, firing triggers, doing nothing and reloading
 * the menus.
 */
public final class MiscActions {

    private MiscActions() {
    }

    public static void register(ActionRegistry registry) {

        registry.register(Actions.async("cooldown",
                "cooldown: <set|clear> <key> [duration] [player]",
                "Sets or clears a waiting time", (ctx, argument) -> {
                    String[] args = Actions.parts(argument, 4);
                    // An operation and a key are both required; with fewer, the usage note shows
                    // "cooldown: set key 30s" and nothing changes.
                    if (args.length < 2) {
                        ctx.core().errors().note("cooldown",
                                Msg.of("note.usage", "usage", "cooldown: set key 30s"));
                        return ActionResult.CONTINUE;
                    }
                    String operation = args[0].toLowerCase(Locale.ROOT);
                    String key = args[1];
                    // The cooldown belongs to ctx.owner() unless a fourth argument names an online
                    // player, whose UUID string then replaces it; an offline name stops the action
                    // with a note.
                    String owner = ctx.owner();
                    // A fourth argument aims the cooldown at one player.
                    if (args.length > 3) {
                        Player player = Bukkit.getPlayerExact(args[3]);
                        if (player == null) {
                            ctx.core().errors().note("cooldown",
                                    Msg.of("note.player-offline", "player", args[3]));
                            return ActionResult.CONTINUE;
                        }
                        owner = player.getUniqueId().toString();
                    } else if (key.startsWith("global:")) {
                        owner = "*";
                        key = key.substring("global:".length());
                    }
                    // set reads the duration from the third argument, using "30s" when it is
                    // missing; clear and reset do the same thing, and any other operation is noted
                    // as unknown.
                    switch (operation) {
                        case "set" -> ctx.core().cooldowns().set(owner, key,
                                TimeUtil.millis(args.length > 2 ? args[2] : "30s", 30_000));
                        case "clear", "reset" -> ctx.core().cooldowns().clear(owner, key);
                        default -> ctx.core().errors().note("cooldown",
                                Msg.of("note.unknown-operation", "value", operation));
                    }
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.of("trigger", "trigger: <name>",
                "Runs a trigger by hand", (ctx, argument) -> {
                    // fireByName receives the current context, and a false result is noted as an
                    // unknown trigger with the untrimmed argument.
                    if (!ctx.core().triggers().fireByName(argument.trim(), ctx)) {
                        ctx.core().errors().note("trigger",
                                Msg.of("note.unknown-trigger", "value", argument));
                    }
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.async("nothing", "nothing",
                "Does nothing: useful as a placeholder inside a block",
                (ctx, argument) -> ActionResult.CONTINUE,
                "noop", "pass"));

        registry.register(Actions.of("reload-menus", "reload-menus",
                "Rereads the GUI files without reloading everything",
                (ctx, argument) -> {
                    // Only the menus are reloaded, and the action's argument is ignored.
                    ctx.core().menus().reload();
                    return ActionResult.CONTINUE;
                }));
    }
}
