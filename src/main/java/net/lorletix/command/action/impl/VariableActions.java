/*
 * Registers actions that change stored variables or run-local values. var, gvar and svar all route
 * through apply with a scope and owner; the global and server scopes use "*" as their owner.
 * var-of first resolves a player name to an owner and loads that owner's variables. local only
 * writes to the current run's context. apply reads an operation, a name and a value; it treats an
 * unknown operation as shorthand for set, and lets a set end with a duration that turns into an
 * expiry.
 */
package net.lorletix.command.action.impl;

import java.time.Duration;
import java.util.Locale;

import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.action.Actions;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.variable.Scope;
import net.lorletix.command.variable.VariableService;

/** The variable and local-variable actions. */
public final class VariableActions {

    private VariableActions() {
    }

    public static void register(ActionRegistry registry) {
        registry.register(Actions.async("var",
                "var: <set|add|sub|mul|div|append|remove|delete|expire> <name> [value] [duration]",
                "Changes a player variable",
                (ctx, argument) -> apply(ctx, Scope.PLAYER, ctx.owner(), argument), "variable"));
        registry.register(Actions.async("gvar", "gvar: <set|add|...> <name> [value]",
                "Changes a global variable, the same for everyone",
                (ctx, argument) -> apply(ctx, Scope.GLOBAL, "*", argument), "globalvar"));
        registry.register(Actions.async("svar", "svar: <set|add|...> <name> [value]",
                "Changes a server variable",
                (ctx, argument) -> apply(ctx, Scope.SERVER, "*", argument), "servervar"));
        registry.register(Actions.async("var-of", "var-of: <player> <set|add|...> <name> [value]",
                "Changes another player's variable, even offline", (ctx, argument) -> {
                    String name = Actions.word(argument);
                    String rest = Actions.tail(argument);
                    String owner = ctx.core().variables().ownerOf(name);
                    // An unknown player is noted and skipped rather than creating variables under
                    // a null owner.
                    if (owner == null) {
                        ctx.core().errors().note("var-of", Msg.of("note.player-unknown", "player", name));
                        return ActionResult.CONTINUE;
                    }
                    // Loads the owner's variables before apply, so a player who is not online can
                    // still be changed.
                    ctx.core().variables().loadIfNeeded(owner);
                    return apply(ctx, Scope.PLAYER, owner, rest);
                }));
        registry.register(Actions.async("local", "local: <name> <value>",
                "Sets a variable that lives only in this run", (ctx, argument) -> {
                    String name = Actions.word(argument);
                    // A missing name is skipped without a note; the value is the rest of the
                    // argument and may be empty.
                    if (name.isEmpty()) {
                        return ActionResult.CONTINUE;
                    }
                    ctx.local(name, Actions.tail(argument));
                    return ActionResult.CONTINUE;
                }));
    }

    private static ActionResult apply(ExecContext ctx, Scope scope, String owner, String argument) {
        // For "set buff on 1h": operation "set", name "buff", value "on 1h".
        String operation = Actions.word(argument);
        String rest = Actions.tail(argument);
        String name = Actions.word(rest);
        String value = Actions.tail(rest);
        // An unknown operation with no following word also lands here, since name is then empty.
        if (operation.isEmpty() || name.isEmpty()) {
            ctx.core().errors().note("var", Msg.of("note.usage", "usage", "var: set name value"));
            return ActionResult.CONTINUE;
        }
        VariableService variables = ctx.core().variables();
        switch (operation) {
            case "set" -> variables.set(scope, owner, name, value);
            // The numeric operations fall back to 1 when the value is missing or not numeric, so
            // "add coins" adds 1 and "sub coins" takes 1 away.
            case "add", "+" -> variables.add(scope, owner, name, NumberUtil.toDouble(value, 1));
            case "sub", "subtract", "-" -> variables.add(scope, owner, name, -NumberUtil.toDouble(value, 1));
            case "mul", "multiply", "*" -> variables.multiply(scope, owner, name, NumberUtil.toDouble(value, 1));
            case "div", "divide", "/" -> variables.divide(scope, owner, name, NumberUtil.toDouble(value, 1));
            case "append", "aggiungilista" -> variables.append(scope, owner, name, value);
            case "remove", "rimuovilista" -> variables.removeFromList(scope, owner, name, value);
            case "delete", "del" -> variables.delete(scope, owner, name);
            // The expiry duration falls back to 0 when it cannot be read.
            case "expire", "scadenza" -> variables.expire(scope, owner, name, TimeUtil.millis(value, 0));
            case "toggle" -> {
                String current = variables.get(scope, owner, name);
                // Only "true" in any case or "1" count as on; every other value, including empty,
                // is flipped to "true".
                boolean on = current.equalsIgnoreCase("true") || current.equals("1");
                variables.set(scope, owner, name, on ? "false" : "true");
            }
            default -> {
                // An unknown operation is taken as the name for a plain set: var: name value.
                variables.set(scope, owner, operation, rest);
                return ActionResult.CONTINUE;
            }
        }
        // Optional trailing duration on a set: var: set name value 1h
        String[] pieces = value.split("\\s+");
        if (operation.equals("set") && pieces.length > 1) {
            // Only the last word is tried as a duration: "set score 10 20" keeps "10 20", because
            // "20" has no unit letter.
            Long millis = durationOf(pieces[pieces.length - 1]);
            if (millis != null && millis > 0) {
                String cleaned = value.substring(0, value.lastIndexOf(' ')).trim();
                // Overwrites the value stored above: "set buff on 1h" ends as "on", expiring one
                // hour from now.
                variables.set(scope, owner, name, cleaned, System.currentTimeMillis() + millis);
            }
        }
        return ActionResult.CONTINUE;
    }

    /** Reads a token as a duration only when it unmistakably is one, so plain numbers are never eaten. */
    private static Long durationOf(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String text = raw.trim().toLowerCase(Locale.ROOT);
        // The last character must be one of the letters t, s, m, h, d or w, and the first must be
        // a digit. So "30m" passes, while "m5" and "1.5" are rejected.
        char last = text.charAt(text.length() - 1);
        if ("tsmhdw".indexOf(last) < 0) {
            return null;
        }
        if (!Character.isDigit(text.charAt(0))) {
            return null;
        }
        // Returns null when parsing fails, which leaves the plain set in place.
        Duration duration = TimeUtil.parse(text);
        return duration == null ? null : duration.toMillis();
    }
}
