/*
 * Registers the placeholder expansion with PlaceholderAPI when settings allow it and the plugin is
 * installed, records on the placeholder service whether it is present, and returns a status
 * message for the outcome.
 */
package net.lorletix.command.integration;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Msg;

import org.bukkit.Bukkit;

/**
 * Registers the placeholder expansion when PlaceholderAPI is present.
 */
public final class PlaceholderBridge {

    private PlaceholderBridge() {
    }

    /** Installs the expansion if PlaceholderAPI is installed. Returns the status. */
    public static Msg install(CommandCore core) {
        if (!core.settings().placeholderApiEnabled()) {
            return Msg.of("admin.suite.status.disabled");
        }
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            core.placeholders().papiPresent(false);
            return Msg.of("admin.suite.status.papi-absent");
        }
        try {
            CommandExpansion expansion = new CommandExpansion(core);
            // Presence is recorded before register(), so a refused registration still counts as
            // present; only absence or a thrown error marks it absent.
            core.placeholders().papiPresent(true);
            if (expansion.register()) {
                return Msg.of("admin.suite.status.papi-registered");
            }
            return Msg.of("admin.suite.status.papi-refused");
        } catch (Throwable t) {
            core.placeholders().papiPresent(false);
            return Msg.of("admin.suite.status.papi-failed", "error", t.getClass().getSimpleName());
        }
    }
}
