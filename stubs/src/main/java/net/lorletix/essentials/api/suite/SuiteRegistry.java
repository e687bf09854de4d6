// Stand-in for ShadowEssentials' API: the suite registry that plug-ins announce themselves to.
package net.lorletix.essentials.api.suite;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/** Records which suite plug-ins announced themselves to the hub. */
public final class SuiteRegistry {

    /** What a plug-in says about itself. */
    public record PluginInfo(String id, String displayName, String version, int apiVersion) {

        public static Builder builder(String id) {
            return new Builder(id);
        }

        /** Builds a {@link PluginInfo}. */
        public static final class Builder {

            private final String id;
            private String displayName;
            private String version = "?";
            private int apiVersion;

            private Builder(String id) {
                this.id = id;
                this.displayName = id;
            }

            public Builder displayName(String displayName) {
                this.displayName = displayName;
                return this;
            }

            public Builder version(String version) {
                this.version = version;
                return this;
            }

            public Builder apiVersion(int apiVersion) {
                this.apiVersion = apiVersion;
                return this;
            }

            public PluginInfo build() {
                return new PluginInfo(this.id, this.displayName, this.version, this.apiVersion);
            }
        }
    }

    private final Map<String, PluginInfo> announced = new LinkedHashMap<>();
    private final Logger logger;

    public SuiteRegistry(Logger logger) {
        this.logger = logger;
    }

    /** Records a plug-in; a second announcement under the same id replaces the first. */
    public synchronized void announce(PluginInfo info) {
        this.announced.put(info.id(), info);
        this.logger.info("Suite: " + info.displayName() + " " + info.version() + " announced (api " + info.apiVersion() + ").");
    }
}
