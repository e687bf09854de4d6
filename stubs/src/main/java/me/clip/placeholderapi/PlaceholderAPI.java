// Stand-in for PlaceholderAPI: the static entry point that fills %identifier_params% tokens.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.suite.PlaceholderApiPlugin;

/** Resolves tokens through the expansions registered with the running PlaceholderAPI. */
public final class PlaceholderAPI {

    /** %identifier_params%: the identifier ends at the first underscore. */
    private static final Pattern TOKEN = Pattern.compile("%([^%_\\s]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    /** The text with every known token replaced; unknown tokens stay as written. */
    public static String setPlaceholders(Player player, String text) {
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (text == null || text.indexOf('%') < 0
                || !(papi instanceof PlaceholderApiPlugin plugin) || !papi.isEnabled()) {
            return text;
        }
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = plugin.expansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
