// Stand-in for Paper's API: options of a configuration.
package org.bukkit.configuration;

public class ConfigurationOptions {

    private final Configuration configuration;
    /**
     * Only copyDefaults is kept; Bukkit's options also set pathSeparator.
     */
    private boolean copyDefaults;

    protected ConfigurationOptions(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration configuration() {
        return this.configuration;
    }

    public boolean copyDefaults() {
        return this.copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
