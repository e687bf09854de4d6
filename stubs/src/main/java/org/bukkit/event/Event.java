// Stand-in for Paper's API: the base of all events.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {

    private final boolean async;
    private String name;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        if (this.name == null) {
            this.name = getClass().getSimpleName();
        }
        return this.name;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return this.async;
    }

    /** Calls this event; false when it ends cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }
}
