/*
 * Declares the API other plugins use to drive the command system: running action lists and named
 * commands, firing triggers, opening menus, resolving placeholders, testing conditions, reading
 * and writing player and server variables, and managing cooldowns. Plugins can also register new
 * actions and requirements, whose handlers are called back with the acting sender and their
 * argument text.
 */
package net.lorletix.command.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public interface ShadowCommandAPI {

    String version();

    int apiVersion();

    boolean run(CommandSender actor, List<String> actions);

    boolean execute(CommandSender actor, String commandName, String[] args);

    boolean fireTrigger(String event, Player trigger);

    boolean openMenu(Player player, String menu);

    String resolve(CommandSender actor, String text);

    boolean test(CommandSender actor, String condition);

    String getVariable(UUID player, String name);

    void setVariable(UUID player, String name, String value);

    void addVariable(UUID player, String name, double amount);

    void deleteVariable(UUID player, String name);

    String getServerVariable(String name);

    void setServerVariable(String name, String value);

    Map<String, String> variablesOf(UUID player);

    long cooldownLeft(UUID player, String key);

    void setCooldown(UUID player, String key, long millis);

    void clearCooldown(UUID player, String key);

    boolean registerAction(String name, String description, ActionHandler handler);

    boolean registerRequirement(String name, String description, RequirementHandler handler);

    List<String> actionNames();

    List<String> requirementNames();

    List<String> commandNames();

    List<String> menuNames();

    /**
     * Callback for a registered action; the provider shown continues the running action list when
     * it returns true and stops it on false.
     */
    @FunctionalInterface
    interface ActionHandler {

        boolean run(CommandSender actor, String arguments);
    }

    /**
     * Callback for a registered requirement; the provider shown returns its boolean unchanged as
     * the requirement's outcome.
     */
    @FunctionalInterface
    interface RequirementHandler {

        boolean test(CommandSender actor, String arguments);
    }
}
