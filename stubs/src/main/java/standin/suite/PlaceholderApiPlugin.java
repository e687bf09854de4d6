// Stand-in for PlaceholderAPI: the plug-in that holds the registered expansions.
package standin.suite;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps expansions by identifier; ships the "player" expansion (%player_name%, %player_uuid%). */
public final class PlaceholderApiPlugin extends JavaPlugin {

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        register(new PlayerExpansion());
    }

    @Override
    public void onDisable() {
        this.expansions.clear();
    }

    /** Adds or replaces the expansion under its identifier; false when the identifier is blank. */
    public boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isBlank()) {
            return false;
        }
        this.expansions.put(id.toLowerCase(Locale.ROOT), expansion);
        getLogger().info("Registered expansion: " + id);
        return true;
    }

    /** The expansion under this identifier, or null. */
    public PlaceholderExpansion expansion(String identifier) {
        return this.expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    private static final class PlayerExpansion extends PlaceholderExpansion {

        @Override
        public String getIdentifier() {
            return "player";
        }

        @Override
        public String getAuthor() {
            return "stand-in";
        }

        @Override
        public String getVersion() {
            return "1.0";
        }

        @Override
        public String onRequest(OfflinePlayer player, String params) {
            if (player == null) {
                return "";
            }
            return switch (params) {
                case "name" -> player.getName();
                case "uuid" -> player.getUniqueId().toString();
                default -> null;
            };
        }
    }
}
