// Stand-in for ShadowEssentials, the suite hub: records announcements and published services.
package standin.suite;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.api.suite.SuiteRegistry;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** The hub: its core holds the suite registry and the services other plug-ins publish. */
public final class ShadowEssentialsPlugin extends JavaPlugin {

    private Core core;

    @Override
    public void onEnable() {
        this.core = new Core(this);
        Bukkit.getServicesManager().register(SuiteRegistry.class, this.core.suite(), this, ServicePriority.Normal);
    }

    public Core core() {
        return this.core;
    }

    /** The hub's core, reached by suite plug-ins through {@link #core()}. */
    public static final class Core {

        private final ShadowEssentialsPlugin plugin;
        private final SuiteRegistry suite;
        private final Map<Class<?>, Object> published = new ConcurrentHashMap<>();

        Core(ShadowEssentialsPlugin plugin) {
            this.plugin = plugin;
            this.suite = new SuiteRegistry(plugin.getLogger());
        }

        public SuiteRegistry suite() {
            return this.suite;
        }

        /** Makes a service available under its type; a later one replaces it. */
        public <T> void publish(Class<T> type, T service) {
            this.published.put(type, service);
            this.plugin.getLogger().info("Suite: published " + type.getName() + ".");
        }
    }
}
