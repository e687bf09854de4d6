// Stand-in for Paper's API: per-event handler list. Here a plain holder: the stand-in server's bus keeps the handlers.
package org.bukkit.event;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public class HandlerList {

    private static volatile Consumer<Object> unregisterHook = owner -> { };

    public HandlerList() {
    }

    /** Stand-in only: the server's event bus sets this to drop the registrations of a Listener or a Plugin. */
    public static void setUnregisterHook(Consumer<Object> hook) {
        unregisterHook = hook;
    }

    public static void unregisterAll(Listener listener) {
        unregisterHook.accept(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        unregisterHook.accept(plugin);
    }
}
