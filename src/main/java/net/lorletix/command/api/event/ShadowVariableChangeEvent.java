/*
 * Bukkit event describing one variable change, identified by scope, owner and name, with the value
 * before and after the change. It is not cancellable, so listeners can observe a change but not
 * block it. Its async flag follows the calling thread, as Bukkit requires for events fired off the
 * main thread.
 */
package net.lorletix.command.api.event;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ShadowVariableChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final String scope;
    private final String owner;
    private final String name;
    private final String before;
    private final String after;

    public ShadowVariableChangeEvent(final String scope, final String owner,
                                     final String name, final String before,
                                     final String after) {
        super(!Bukkit.isPrimaryThread());
        this.scope = scope;
        this.owner = owner;
        this.name = name;
        this.before = before;
        this.after = after;
    }

    public String scope() {
        return scope;
    }

    public String owner() {
        return owner;
    }

    public String name() {
        return name;
    }

    public String before() {
        return before;
    }

    public String after() {
        return after;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static accessor that Bukkit looks up by reflection when registering listeners.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
