package net.lorletix.command.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bstats.charts.SimplePie;

import org.bukkit.plugin.Plugin;

/**
 * Our face of the bundled bStats library.
 *
 * <p>It only starts when the owning plugin's own opt-in is on and the service id
 * is valid. Any failure of the library is logged as one warning and never
 * propagates; the plugin keeps running.</p>
 */
public final class Metrics {

    /** The plugin's registered bStats service id. */
    public static final int SERVICE_ID = 34309;

    private final Plugin plugin;
    private final int serviceId;
    private final boolean enabled;

    /** The chart id &rarr; value supplier registrations, applied on {@link #start()}. */
    private final Map<String, Supplier<String>> simpleCharts = new LinkedHashMap<>();

    /**
     * The underlying bStats instance. {@code volatile} so other threads see the
     * started instance.
     */
    private volatile org.bstats.bukkit.Metrics official;

    /**
     * The enabled flag is decided once, here. Later changes to the opt-in do not affect this
     * handle.
     */
    Metrics(Plugin plugin, int serviceId, boolean wantedByOurConfig) {
        this.plugin = plugin;
        this.serviceId = serviceId;
        this.enabled = shouldStart(wantedByOurConfig, serviceId);
    }

    /**
     * Create the handle, bound to the plugin's service id.
     *
     * @param plugin           the host plugin
     * @param wantedByOurConfig the owning plugin's own opt-in switch
     * @return the handle (idle until {@link #start()})
     */
    public static Metrics create(Plugin plugin, boolean wantedByOurConfig) {
        return new Metrics(plugin, SERVICE_ID, wantedByOurConfig);
    }

    /**
     * Whether bStats should start at all: the owning plugin's own opt-in AND a
     * valid service id.
     */
    static boolean shouldStart(boolean wantedByOurConfig, int serviceId) {
        return wantedByOurConfig && serviceId > 0;
    }

    /** Register a custom chart whose value is supplied by the given supplier. */
    public Metrics chart(String id, Supplier<String> value) {
        // Only charts registered before start() reach the library. Registering an existing id
        // replaces its supplier.
        simpleCharts.put(id, value);
        return this;
    }

    /** Whether the opt-in and the service id allow starting. */
    public boolean enabled() {
        return enabled;
    }

    /** Whether the library was actually started. */
    public boolean running() {
        return official != null;
    }

    /**
     * Start the bStats pipeline (idempotent) and apply the registered charts.
     * Never lets a failure propagate.
     */
    public synchronized void start() {
        // A disabled handle never starts. A second call after a successful start does nothing.
        if (!enabled || official != null) {
            return;
        }
        try {
            org.bstats.bukkit.Metrics library = new org.bstats.bukkit.Metrics(plugin, serviceId);
            for (Map.Entry<String, Supplier<String>> chart : simpleCharts.entrySet()) {
                Supplier<String> value = chart.getValue();
                // The supplier is wrapped rather than called, so its value is read when the
                // library collects data, not at registration.
                library.addCustomChart(new SimplePie(chart.getKey(), value::get));
            }
            // The field is assigned only after every chart was added. After a failure it stays
            // null, and a later start() tries again.
            this.official = library;
        } catch (RuntimeException | LinkageError failure) {
            plugin.getLogger().warning("bStats did not start (the plugin keeps running): " + failure);
        }
    }

    /** Shut the pipeline down (best-effort). Idempotent. */
    public synchronized void stop() {
        org.bstats.bukkit.Metrics library = this.official;
        // Cleared before shutdown, so even a failing shutdown leaves running() false, and a later
        // start() builds a new instance.
        this.official = null;
        if (library == null) {
            return;
        }
        try {
            library.shutdown();
        } catch (RuntimeException ignored) {
            // Nothing actionable during shutdown.
        }
    }
}
