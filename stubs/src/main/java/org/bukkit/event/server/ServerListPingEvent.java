// Stand-in for Paper's API: a client pings the server list (called asynchronously).
package org.bukkit.event.server;

import java.net.InetAddress;
import net.kyori.adventure.text.Component;
import org.bukkit.event.HandlerList;

public class ServerListPingEvent extends ServerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final InetAddress address;
    private final int numPlayers;
    private Component motd;
    private int maxPlayers;

    /**
     * This stub drops the hostname argument, which Paper keeps and returns from getHostname.
     */
    public ServerListPingEvent(String hostname, InetAddress address, Component motd, int numPlayers, int maxPlayers) {
        super(true);
        this.address = address;
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public InetAddress getAddress() {
        return this.address;
    }

    public Component motd() {
        return this.motd;
    }

    public void motd(Component motd) {
        this.motd = motd;
    }

    public int getNumPlayers() {
        return this.numPlayers;
    }

    public int getMaxPlayers() {
        return this.maxPlayers;
    }
}
