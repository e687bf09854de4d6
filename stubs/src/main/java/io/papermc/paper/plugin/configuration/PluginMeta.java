// Stand-in for Paper's API: a plug-in's declared metadata.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {

    String getName();

    default String getDisplayName() {
        return getName() + " v" + getVersion();
    }

    String getMainClass();

    String getVersion();

    String getDescription();

    List<String> getAuthors();

    String getAPIVersion();

    List<String> getPluginDependencies();

    List<String> getPluginSoftDependencies();
}
