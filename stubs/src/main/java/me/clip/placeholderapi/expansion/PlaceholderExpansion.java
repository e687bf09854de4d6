// Stand-in for PlaceholderAPI: an expansion, answering %identifier_params% tokens.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.suite.PlaceholderApiPlugin;

/** A set of placeholders under one identifier. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** The value of one token, or null when it is unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player == null ? null : player.getPlayer();
        return onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Registers this expansion with PlaceholderAPI; false when it is not running or the identifier is blank. */
    public boolean register() {
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return papi instanceof PlaceholderApiPlugin plugin && papi.isEnabled() && plugin.register(this);
    }
}
