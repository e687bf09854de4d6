// Stand-in for Paper's API: something that may register lifecycle handlers.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface LifecycleEventOwner {

    PluginMeta getPluginMeta();
}
