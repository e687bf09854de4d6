// Stand-in for Paper's API: a player writes a sign.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class SignChangeEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Player player;
    private final List<Component> lines;
    private final Side side;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> lines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        this.lines = new ArrayList<>(lines);
        this.side = side;
    }

    public Player getPlayer() {
        return this.player;
    }

    public List<Component> lines() {
        return this.lines;
    }

    public Component line(int index) {
        return this.lines.get(index);
    }

    public void line(int index, Component line) {
        this.lines.set(index, line);
    }

    public Side getSide() {
        return this.side;
    }
}
