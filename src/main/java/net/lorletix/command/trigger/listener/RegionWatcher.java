package net.lorletix.command.trigger.listener;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.command.CommandCore;
import net.lorletix.command.trigger.TriggerService;
import net.lorletix.command.trigger.TriggerType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Fires region-enter and region-exit by comparing, at each check, the regions every online player
 * stands in with those of the check before. A player's first check counts every region they stand
 * in as entered.
 */
public final class RegionWatcher {

  private final CommandCore core;
  /** Region names per player, compared ignoring case. */
  private final Map<UUID, Set<String>> inside = new ConcurrentHashMap<>();

  public RegionWatcher(CommandCore core) { this.core = core; }

  /** Called by the region timer, which keeps running after the last region trigger is gone. */
  public void tick() {
    if (!core.triggers().hasAny(TriggerType.Family.REGION)) return;
    // Player locations belong to the player's own thread on Folia.
    for (Player player : Bukkit.getOnlinePlayers()) core.scheduler().onEntity(player, () -> check(player));
  }

  private void check(Player player) {
    Set<String> now = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    now.addAll(core.regions().regionsAt(player));
    Set<String> before = inside.put(player.getUniqueId(), now);
    if (before == null) before = Set.of();
    // Exits first, so a script sees leaving one region before entering the next.
    for (String region : before) {
      if (!now.contains(region)) core.triggers().fire(TriggerType.REGION_EXIT, player, null,
          TriggerService.values("region", region, "region_name", region));
    }
    for (String region : now) {
      if (!before.contains(region)) core.triggers().fire(TriggerType.REGION_ENTER, player, null,
          TriggerService.values("region", region, "region_name", region));
    }
  }

  /** Drops a player who left. */
  public void forget(UUID player) { inside.remove(player); }
}
