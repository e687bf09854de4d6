/*
 * Bukkit event carrying the sender, a source id and whether it is raised before or after a script
 * runs; listeners can veto only the before phase. The async flag comes from the calling thread,
 * because Bukkit rejects a synchronous event fired off the main thread.
 */
package net.lorletix.command.api.event;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ShadowScriptEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final CommandSender actor;
    private final String sourceId;
    private final boolean before;
    private boolean cancelled;

    public ShadowScriptEvent(final CommandSender actor, final String sourceId,
                             final boolean before) {
        super(!Bukkit.isPrimaryThread());
        this.actor = actor;
        this.sourceId = sourceId;
        this.before = before;
    }

    public CommandSender actor() {
        return actor;
    }

    public String sourceId() {
        return sourceId;
    }

    public boolean before() {
        return before;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        // Cancelling an after-phase event is silently ignored, so isCancelled stays false there.
        if (before) {
            cancelled = cancel;
        }
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
