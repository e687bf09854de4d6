// Stand-in for Paper's API: the per-region scheduler (delays and periods in ticks).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Only the Location forms exist here; Paper's RegionScheduler also offers forms taking a world and
 * chunk coordinates.
 */
public interface RegionScheduler {

    void execute(Plugin plugin, Location location, Runnable run);

    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks);
}
