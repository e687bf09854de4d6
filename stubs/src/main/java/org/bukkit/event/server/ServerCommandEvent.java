// Stand-in for Paper's API: the console (or a command block) typed a command line, before it runs.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ServerCommandEvent extends ServerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final CommandSender sender;
    private String command;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public ServerCommandEvent(CommandSender sender, String command) {
        this.sender = sender;
        this.command = command;
    }

    /**
     * Bukkit also has setCommand, which lets a listener rewrite the line; this stub has no setter,
     * so the command keeps its constructed value.
     */
    public String getCommand() {
        return this.command;
    }

    public CommandSender getSender() {
        return this.sender;
    }
}
