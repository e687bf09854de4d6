// Stand-in for Paper's API: plug-ins, events and permissions. registerEvent takes Class<?> as the code passes it.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(Plugin plugin);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    void callEvent(Event event);

    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<?> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin,
            boolean ignoreCancelled);

    Permission getPermission(String name);

    void addPermission(Permission perm);

    void removePermission(String name);
}
