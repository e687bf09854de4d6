// Stand-in for Paper's API: a loaded plug-in.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;

/**
 * Lacks the config, command and plug-in loader methods that Bukkit's Plugin declares.
 */
public interface Plugin extends LifecycleEventOwner {

    File getDataFolder();

    PluginDescriptionFile getDescription();

    @Override
    PluginMeta getPluginMeta();

    InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    Server getServer();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();

    Logger getLogger();

    String getName();

    LifecycleEventManager<Plugin> getLifecycleManager();
}
