// Stand-in for Paper's API: a chat message (usually called off the main thread). Constructor simplified.
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Unlike Paper's chat event, this stub has no renderer and no original or signed message; it keeps
 * only the viewers and the message.
 */
public final class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Set<Audience> viewers;
    private Component message;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player, async);
        this.viewers = viewers;
        this.message = message;
    }

    public Set<Audience> viewers() {
        return this.viewers;
    }

    public Component message() {
        return this.message;
    }

    public void message(Component message) {
        this.message = message;
    }
}
