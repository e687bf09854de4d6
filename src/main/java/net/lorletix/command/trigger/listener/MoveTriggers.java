/*
 * Fires the player-move-block trigger when a move ends in a different block, keeping per player
 * the packed coordinates of the last block reported so that block is not fired twice; quitting
 * drops the entry.
 */
package net.lorletix.command.trigger.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.command.CommandCore;
import net.lorletix.command.trigger.TriggerService;
import net.lorletix.command.trigger.TriggerType;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Fires once when a player steps onto a new block, not every time they barely move.
 */
public final class MoveTriggers implements Listener {

  private final CommandCore core;
  private final Map<UUID, Long> lastBlock = new ConcurrentHashMap<>();

  public MoveTriggers(CommandCore core) { this.core = core; }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onMove(PlayerMoveEvent e) {
    Location to = e.getTo(), from = e.getFrom();
    // Same block (the common case) is a handful of int compares and nothing else.
    if (to.getBlockX() == from.getBlockX() && to.getBlockY() == from.getBlockY()
        && to.getBlockZ() == from.getBlockZ()) return;

    // Packs the destination into one long: X masked to 26 bits and shifted by 38, Z masked to 26
    // bits and shifted by 12, Y in the low 12 bits, so (1, 64, 2) gives (1 << 38) | (2 << 12) |
    // 64.
    long block = ((long) (to.getBlockX() & 0x3FFFFFF) << 38)
        | ((long) (to.getBlockZ() & 0x3FFFFFF) << 12) | (to.getBlockY() & 0xFFF);
    UUID id = e.getPlayer().getUniqueId();
    Long last = lastBlock.put(id, block);
    // last is a Long, so comparing it to the long unboxes it and compares values, not references.
    if (last != null && last == block) return; // this block was already reported

    core.triggers().fire(TriggerType.PLAYER_MOVE_BLOCK, e.getPlayer(), e, TriggerService.values(
        "from_x", from.getBlockX() + "", "from_y", from.getBlockY() + "", "from_z", from.getBlockZ() + "",
        "to_x", to.getBlockX() + "", "to_y", to.getBlockY() + "", "to_z", to.getBlockZ() + "",
        "world", to.getWorld().getName()));
  }

  /**
   * After a rejoin there is no entry, so the first block change fires again.
   */
  @EventHandler
  public void onQuit(PlayerQuitEvent e) { lastBlock.remove(e.getPlayer().getUniqueId()); }
}
