/*
 * Implements the public API by passing each call to the matching service on the shared
 * CommandCore, guarding against null input and building an execution context where scripts need
 * one. Script calls share the source label "api". Variable calls key players by their UUID string
 * and use "*" as the server owner. Cooldown calls map a missing player to the "CONSOLE" owner.
 * Registered handlers are wrapped in lambdas, so the engine sees its own context and result types
 * while callers see only the sender and the argument text.
 */
package net.lorletix.command.api;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.command.CommandCore;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.action.Actions;
import net.lorletix.command.custom.CustomCommand;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.expr.Expression;
import net.lorletix.command.variable.Scope;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ShadowCommandProvider implements ShadowCommandAPI {

    private final CommandCore core;

    public ShadowCommandProvider(final CommandCore core) {
        this.core = core;
    }

    @Override
    public String version() {
        return core.version();
    }

    @Override
    public int apiVersion() {
        // Fixed at 1, independent of the plugin version returned above.
        return 1;
    }

    @Override
    public boolean run(final CommandSender actor, final List<String> actions) {
        // Null or empty input returns false before any context is built; otherwise any non-null
        // result from the engine counts as success.
        if (actor == null || actions == null || actions.isEmpty()) {
            return false;
        }
        final ExecContext context = new ExecContext(core, actor, "api");
        return core.engine().runLines(context, actions, "api") != null;
    }

    @Override
    public boolean execute(final CommandSender actor, final String commandName, final String[] args) {
        final CustomCommand command = core.commands().find(commandName);
        if (command == null || actor == null) {
            return false;
        }
        // A null argument array becomes an empty one; true only means the command was found and
        // dispatched, not that it succeeded.
        core.commands().execute(command, actor, args == null ? new String[0] : args, 0);
        return true;
    }

    @Override
    public boolean fireTrigger(final String event, final Player trigger) {
        // With no player the trigger runs in a console context instead of being rejected.
        final ExecContext context = trigger == null ? ExecContext.console(core, "api")
                : new ExecContext(core, trigger, "api");
        return core.triggers().fireByName(event, context);
    }

    @Override
    public boolean openMenu(final Player player, final String menu) {
        if (player == null) {
            return false;
        }
        return core.menus().open(player, menu, null);
    }

    @Override
    public String resolve(final CommandSender actor, final String text) {
        final ExecContext context = new ExecContext(core, actor, "api");
        return core.placeholders().resolve(text, context);
    }

    @Override
    public boolean test(final CommandSender actor, final String condition) {
        // Compile errors and evaluation errors both yield false, so a malformed condition looks
        // the same as one that is not met.
        try {
            final ExecContext context = new ExecContext(core, actor, "api");
            return Expression.compile(condition).test(context);
        } catch (final Exception exception) {
            return false;
        }
    }

    @Override
    public String getVariable(final UUID player, final String name) {
        if (player == null) {
            return "";
        }
        // Each player method except delete calls loadIfNeeded with the UUID string before it
        // touches the PLAYER scope.
        core.variables().loadIfNeeded(player.toString());
        return core.variables().get(Scope.PLAYER, player.toString(), name);
    }

    @Override
    public void setVariable(final UUID player, final String name, final String value) {
        if (player == null) {
            return;
        }
        core.variables().loadIfNeeded(player.toString());
        core.variables().set(Scope.PLAYER, player.toString(), name, value);
    }

    @Override
    public void addVariable(final UUID player, final String name, final double amount) {
        if (player == null) {
            return;
        }
        core.variables().loadIfNeeded(player.toString());
        core.variables().add(Scope.PLAYER, player.toString(), name, amount);
    }

    @Override
    public void deleteVariable(final UUID player, final String name) {
        if (player == null) {
            return;
        }
        core.variables().delete(Scope.PLAYER, player.toString(), name);
    }

    @Override
    public String getServerVariable(final String name) {
        // Server variables live under the fixed owner "*", the same value CooldownService uses as
        // its global owner.
        return core.variables().get(Scope.SERVER, "*", name);
    }

    @Override
    public void setServerVariable(final String name, final String value) {
        core.variables().set(Scope.SERVER, "*", name, value);
    }

    @Override
    public Map<String, String> variablesOf(final UUID player) {
        if (player == null) {
            // An absent player gets an immutable empty map rather than null.
            return Map.of();
        }
        core.variables().loadIfNeeded(player.toString());
        return core.variables().all(Scope.PLAYER, player.toString());
    }

    @Override
    public long cooldownLeft(final UUID player, final String key) {
        // A null player maps to the owner "CONSOLE", so every caller passing null shares that one
        // cooldown slot.
        return core.cooldowns().remaining(player == null ? "CONSOLE" : player.toString(), key);
    }

    @Override
    public void setCooldown(final UUID player, final String key, final long millis) {
        core.cooldowns().set(player == null ? "CONSOLE" : player.toString(), key, millis);
    }

    @Override
    public void clearCooldown(final UUID player, final String key) {
        core.cooldowns().clear(player == null ? "CONSOLE" : player.toString(), key);
    }

    @Override
    public boolean registerAction(final String name, final String description, final ActionHandler handler) {
        if (name == null || handler == null) {
            return false;
        }
        // An existing name is rejected with false rather than replaced.
        if (core.actions().has(name)) {
            return false;
        }
        // Stored under the lower-cased name with the usage line "name: <args>"; the handler's true
        // continues the running action list and false stops it.
        core.actions().register(Actions.of(name.toLowerCase(Locale.ROOT),
                name + ": <args>",
                description == null ? "" : description,
                (context, argument) -> handler.run(context.actor(), argument) ? ActionResult.CONTINUE
                        : ActionResult.STOP
        ));
        return true;
    }

    @Override
    public boolean registerRequirement(final String name, final String description, final RequirementHandler handler) {
        if (name == null || handler == null) {
            return false;
        }
        if (core.requirements().has(name)) {
            return false;
        }
        // Same scheme as actions, with the usage line "name: <value>"; the handler's boolean is
        // passed through as the requirement result.
        core.requirements().register(name.toLowerCase(Locale.ROOT),
                name + ": <value>",
                description == null ? "" : description,
                (context, argument) -> handler.test(context.actor(), argument),
                new String[0]
        );
        return true;
    }

    @Override
    public List<String> actionNames() {
        return core.actions().names();
    }

    @Override
    public List<String> requirementNames() {
        return core.requirements().names();
    }

    @Override
    public List<String> commandNames() {
        return core.commands().names();
    }

    @Override
    public List<String> menuNames() {
        return core.menus().names();
    }
}
