/*
 * Connects this plugin to the suite hub plugin and reacts when other plugins start or stop.
 * attach() reflects into the hub, builds a plugin-info record through its builder, announces it to
 * the hub's registry and then publishes this plugin's API object there. The announced flag keeps
 * that to once per hub lifetime. As a Bukkit listener it routes each plugin-enable event by name
 * to the matching detect() or to PlaceholderAPI setup. It clears the flag when the hub disables,
 * so the next enable announces again.
 */
package net.lorletix.command.integration;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lorletix.command.CommandCore;
import net.lorletix.command.api.ShadowCommandAPI;
import net.lorletix.command.core.text.Msg;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

/**
 * Announces ShadowCommand to ShadowEssentials' registry, publishes this
 * plugin's API there, and re-detects integrations when related plugins
 * are enabled. Reflective.
 */
public final class SuiteBridge implements Listener {

    /**
     * Binary name of a nested class, hence the '$'; it is loaded through the hub's class loader.
     */
    private static final String INFO = "net.lorletix.essentials.api.suite.SuiteRegistry$PluginInfo";

    /**
     * The order here is the order installed() reports in.
     */
    private static final String[] SUITE = {
        "ShadowEssentials", "ShadowEconomy", "ShadowPermissions", "ShadowRegions",
        "ShadowCommand", "ShadowCrazyChest", "ShadowMinions", "ShadowSkyBlock",
        "ShadowHoppers", "ShadowGames", "ShadowRPG", "ShadowBattlePass", "ShadowControl"
    };

    private final CommandCore core;
    /**
     * True only after a successful announce; cleared by disable() and when the hub unloads.
     */
    private boolean announced;
    private Msg status = Msg.of("admin.suite.status.absent");

    public SuiteBridge(CommandCore core) {
        this.core = core;
    }

    public void enable() {
        if (!this.core.settings().suiteEnabled()) {
            this.status = Msg.of("admin.suite.status.disabled");
            return;
        }
        attach();
    }

    public void disable() {
        this.announced = false;
    }

    /** Announces to the hub when it is here. Safe to call repeatedly. */
    public void attach() {
        // The hub check comes before the announced check, so a missing hub updates the status even
        // after an earlier announce.
        Plugin hub = Bukkit.getPluginManager().getPlugin("ShadowEssentials");
        if (hub == null || !hub.isEnabled()) {
            this.status = Msg.of("admin.suite.status.hub-absent");
            return;
        }
        if (this.announced) {
            return;
        }
        try {
            ClassLoader loader = hub.getClass().getClassLoader();
            Object hubCore = hub.getClass().getMethod("core").invoke(hub);
            Object registry = hubCore.getClass().getMethod("suite").invoke(hubCore);

            Class<?> infoClass = Class.forName(INFO, false, loader);
            // Builder chain of id, display name, this plugin's version and API version 1, then
            // build; each call's return becomes the next builder, while the methods are looked up
            // on the first builder's class.
            Object builder = infoClass.getMethod("builder", String.class).invoke(null, "shadowcommand");
            Class<?> builderClass = builder.getClass();
            builder = builderClass.getMethod("displayName", String.class).invoke(builder, "ShadowCommand");
            builder = builderClass.getMethod("version", String.class).invoke(builder, this.core.version());
            builder = builderClass.getMethod("apiVersion", int.class).invoke(builder, 1);
            Object info = builderClass.getMethod("build").invoke(builder);
            registry.getClass().getMethod("announce", infoClass).invoke(registry, info);

            // Publishes the API on the hub under its class.
            if (this.core.api() != null) {
                try {
                    Method publish = hubCore.getClass().getMethod("publish", Class.class, Object.class);
                    publish.invoke(hubCore, ShadowCommandAPI.class, this.core.api());
                } catch (Throwable ignored) {
                    // The announcement stands even if publishing fails.
                }
            }

            // Set only after the announce succeeded; a failure before this leaves it false, so a
            // later attach() tries again.
            this.announced = true;
            this.status = Msg.of("admin.suite.status.hub-announced");
            this.core.logger().info("Suite: announced to ShadowEssentials.");
        } catch (Throwable t) {
            this.status = Msg.of("admin.suite.status.hub-failed", "error", t.getClass().getSimpleName());
            this.core.logger().fine("Suite: announcement failed (" + t + ")");
        }
    }

    public String status() {
        return this.core.messages().textIn(this.core.messages().defaultLocale(), this.status);
    }

    /** Status rendered for one viewer, for the status command. */
    public String status(CommandSender viewer) {
        return this.core.messages().text(viewer, this.status);
    }

    /** Whether each known suite plugin is installed and running. */
    public Map<String, Boolean> installed() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String name : SUITE) {
            // This plugin is left out of its own report.
            if (name.equals("ShadowCommand")) {
                continue;
            }
            result.put(name, running(Bukkit.getPluginManager().getPlugin(name)));
        }
        return result;
    }

    /**
     * Plugins that count as running only once they have registered at
     * least one service.
     */
    private static final Set<String> LICENSED = Set.of(
            "ShadowSpawners", "ShadowMinions", "ShadowLogin", "ShadowBlocker",
            "ShadowGames", "ShadowCustomizer", "ShadowBattlePass", "ShadowOneBlock",
            "ShadowAcidIsland");

    /**
     * Names in LICENSED count as running only with at least one registered service, so an enabled
     * plugin from that set with no registrations reports false.
     */
    private static boolean running(Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) {
            return false;
        }
        if (!LICENSED.contains(plugin.getName())) {
            return true;
        }
        return !Bukkit.getServicesManager().getRegistrations(plugin).isEmpty();
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // Matches on the exact plugin name, and each case re-runs detection for the bridge that
        // depends on that plugin, so plugins enabled after this one are still picked up.
        switch (event.getPlugin().getName()) {
            case "ShadowEssentials" -> attach();
            case "Vault", "ShadowEconomy" -> this.core.economy().detect();
            case "LuckPerms", "ShadowPermissions" -> this.core.permissions().detect();
            case "WorldGuard", "ShadowRegions" -> this.core.regions().detect();
            case "ShadowBattlePass" -> {
                this.core.battlePass().detect();
                // External event hooks are registered only when the license limits allow them.
                if (this.core.license().limits().externalEvents()) this.core.dynamicEvents().register(this.core.plugin());
            }
            case "ShadowGames" -> {
                this.core.games().detect();
                if (this.core.license().limits().externalEvents()) this.core.dynamicEvents().register(this.core.plugin());
            }
            case "PlaceholderAPI" -> this.core.placeholderStatus(PlaceholderBridge.install(this.core));
            default -> {
            }
        }
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // Only the hub's shutdown matters here; resetting the flag lets its next enable trigger a
        // new announcement.
        if (event.getPlugin().getName().equals("ShadowEssentials")) {
            this.announced = false;
            this.status = Msg.of("admin.suite.status.hub-unloaded");
        }
    }
}
