// Stand-in for the plug-ins ShadowCommand integrates with: the list the stand-in server loads.
package standin.suite;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.plugin.java.JavaPlugin;

/** The stand-in integration plug-ins, by name, in load order. */
public final class SuitePlugins {

    private SuitePlugins() {
    }

    /** Name to a new instance, in the order the server should load and enable them. */
    public static Map<String, Supplier<JavaPlugin>> all() {
        Map<String, Supplier<JavaPlugin>> plugins = new LinkedHashMap<>();
        plugins.put("Vault", VaultPlugin::new);
        plugins.put("PlaceholderAPI", PlaceholderApiPlugin::new);
        plugins.put("ShadowEssentials", ShadowEssentialsPlugin::new);
        plugins.put("ShadowRegions", ShadowRegionsPlugin::new);
        plugins.put("ShadowBattlePass", ShadowBattlePassPlugin::new);
        plugins.put("ShadowGames", ShadowGamesPlugin::new);
        return plugins;
    }

    /** The plug-in's file, written with the given text first when it does not exist yet. */
    static File defaultFile(JavaPlugin plugin, String name, String text) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            try {
                Files.createDirectories(file.toPath().getParent());
                Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return file;
    }
}
