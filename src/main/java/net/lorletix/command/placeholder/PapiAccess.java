package net.lorletix.command.placeholder;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/**
 * The single class that names PlaceholderAPI's classes, so that they are only
 * loaded when PlaceholderAPI is reported present.
 */
final class PapiAccess {

    private PapiAccess() {
    }

    /**
     * Resolve the {@code %...%} placeholders in the given text through
     * PlaceholderAPI.
     */
    static String resolve(Player player, String token) {
        // Only the engine calls this, and only when PlaceholderAPI is reported present. That keeps
        // the PlaceholderAPI import out of the engine class.
        return PlaceholderAPI.setPlaceholders(player, token);
    }
}
