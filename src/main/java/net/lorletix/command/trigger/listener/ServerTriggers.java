package net.lorletix.command.trigger.listener;

import net.lorletix.command.CommandCore;
import net.lorletix.command.trigger.TriggerService;
import net.lorletix.command.trigger.TriggerType;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

/**
 * The server-ping trigger. server-start, server-stop and plugin-reload are fired by the plugin
 * itself, so they are not handled here.
 */
public final class ServerTriggers implements Listener {

  private final CommandCore core;

  public ServerTriggers(CommandCore core) { this.core = core; }

  /**
   * A ping may arrive off the main thread; fire then starts the scripts on the global scheduler.
   * The console runs them, and the result is ignored.
   */
  @EventHandler(priority = EventPriority.NORMAL)
  public void onPing(ServerListPingEvent e) {
    if (!core.triggers().has(TriggerType.SERVER_PING)) return;
    core.triggers().fire(TriggerType.SERVER_PING, Bukkit.getConsoleSender(), e, TriggerService.values(
        "address", e.getAddress().getHostAddress(), "online", e.getNumPlayers() + ""));
  }
}
