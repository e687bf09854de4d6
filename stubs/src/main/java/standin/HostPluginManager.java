// Stand-in server: the plug-in list, the event bus and the registered permissions.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handlers run by priority (LOWEST first), then in registration order. As in Bukkit, a handler registered for a type
 * gets the events whose getHandlers() is that type's HandlerList: its own class, and subclasses that share the list.
 */
final class HostPluginManager implements PluginManager {

    /** One registered handler. */
    private record Registration(HandlerList list, Listener listener, EventPriority priority, EventExecutor executor,
                                Plugin plugin, boolean ignoreCancelled, long order) {
    }

    private final Host host;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final AtomicLong order = new AtomicLong();

    HostPluginManager(Host host) {
        this.host = host;
        HandlerList.setUnregisterHook(owner -> this.handlers.removeIf(r -> r.listener == owner || r.plugin == owner));
    }

    void add(Plugin plugin) {
        synchronized (this.plugins) {
            this.plugins.put(plugin.getName().toLowerCase(Locale.ENGLISH), plugin);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        synchronized (this.plugins) {
            return this.plugins.get(name.replace(' ', '_').toLowerCase(Locale.ENGLISH));
        }
    }

    @Override
    public Plugin[] getPlugins() {
        synchronized (this.plugins) {
            return this.plugins.values().toArray(new Plugin[0]);
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && getPlugin(plugin.getName()) == plugin && plugin.isEnabled();
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getPluginMeta().getDisplayName());
        try {
            java.setEnabled(true);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getPluginMeta().getDisplayName()
                    + " (Is it up to date?)", failure);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getPluginMeta().getDisplayName());
        try {
            callEvent(new PluginDisableEvent(plugin));
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error calling PluginDisableEvent", failure);
        }
        try {
            java.setEnabled(false);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getPluginMeta().getDisplayName(), failure);
        }
        this.host.ticker().cancelAll(plugin);
        this.host.services().unregisterAll(plugin);
        this.host.dropAttachments(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void callEvent(Event event) {
        boolean main = this.host.ticker().isMainThread();
        if (event.isAsynchronous() && main) {
            throw new IllegalStateException(event.getEventName()
                    + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !main) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Registration> matching = new ArrayList<>();
        for (Registration registration : this.handlers) {
            if (registration.list == event.getHandlers()) {
                matching.add(registration);
            }
        }
        matching.sort(Comparator.comparingInt((Registration r) -> r.priority.ordinal())
                .thenComparingLong(Registration::order));
        for (Registration registration : matching) {
            if (!registration.plugin.isEnabled()) {
                continue;
            }
            if (registration.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                registration.executor.execute(registration.listener, event);
            } catch (Throwable failure) {
                Throwable cause = failure instanceof EventException && failure.getCause() != null
                        ? failure.getCause() : failure;
                Logger.getLogger(registration.plugin.getName()).log(Level.SEVERE, "Could not pass event "
                        + event.getEventName() + " to " + registration.plugin.getPluginMeta().getDisplayName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Throws IllegalStateException here, where Bukkit throws its
            // IllegalPluginAccessException for a plug-in that is not enabled.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getPluginMeta().getDisplayName()
                        + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString()
                        + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            // Unlike Bukkit's executor, this one does not check the event's class. Bukkit's
            // returns without a call when the event is not an instance of the parameter type.
            // Here, an event that only shares the handler list makes invoke throw, and callEvent
            // logs that as a failure.
            EventExecutor executor = (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            };
            register(method.getParameterTypes()[0], listener, annotation.priority(), executor, plugin,
                    annotation.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<?> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            // Also IllegalStateException, where Bukkit throws IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        }
        register(event, listener, priority, executor, plugin, ignoreCancelled);
    }

    private void register(Class<?> type, Listener listener, EventPriority priority, EventExecutor executor,
                          Plugin plugin, boolean ignoreCancelled) {
        this.handlers.add(new Registration(handlerList(type), listener, priority, executor, plugin, ignoreCancelled,
                this.order.incrementAndGet()));
    }

    /** The HandlerList of the nearest class declaring a static getHandlerList(), as Bukkit finds it. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException notHere) {
                // Try the superclass.
            } catch (ReflectiveOperationException | ClassCastException e) {
                break;
            }
        }
        // Bukkit reports a missing getHandlerList with IllegalPluginAccessException, not
        // IllegalStateException.
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    @Override
    public Permission getPermission(String name) {
        return this.permissions.get(name.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ENGLISH);
        if (this.permissions.putIfAbsent(name, perm) != null) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
    }

    @Override
    public void removePermission(String name) {
        this.permissions.remove(name.toLowerCase(Locale.ENGLISH));
    }
}
