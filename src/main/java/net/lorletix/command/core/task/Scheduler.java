package net.lorletix.command.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Every async and scheduled thing in the plugin goes through here, so that
 * Folia support is one decision made in one place instead of an if statement
 * scattered across the codebase.
 *
 * On Folia there is no main thread, so every entity and location bound
 * callback is routed to the region that owns it.
 */
public final class Scheduler {

    private final Plugin plugin;

    /**
     * Scheduled tasks, kept so that {@link #cancelAll()} can stop them as a
     * group on disable.
     */
    private final Set<ScheduledTask> tracked = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final boolean folia;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
        // Detected once per instance; isFolia only reports the stored result.
        this.folia = detectFolia();
    }

    /** Folia is present when its regionized server class can be loaded. */
    private static boolean detectFolia() {
        try {
            // Only whether the class can be found matters; nothing from it is used.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Public so other subsystems can report it without re-detecting. */
    public boolean isFolia() {
        return folia;
    }

    // -- global (the old "main thread") -----------------------------------

    /** Run once on the global tick thread. */
    public void global(Runnable task) {
        // The lambda adapts the Runnable to the callback Paper's scheduler expects, which receives
        // the task handle; the handle is ignored.
        track(Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run()));
    }

    /** Run once on the global tick thread after {@code delayTicks} ticks. */
    public void globalLater(Runnable task, long delayTicks) {
        // A delay of zero or less goes to the immediate path instead of runDelayed.
        if (delayTicks <= 0L) {
            global(task);
            return;
        }
        track(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), delayTicks));
    }

    /** Repeat on the global tick thread. {@code delayTicks} and period are in ticks. */
    public ScheduledTask globalTimer(Runnable task, long delayTicks, long periodTicks) {
        ScheduledTask handle = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin, t -> task.run(), Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        track(handle);
        return handle;
    }

    // -- async ------------------------------------------------------------

    /** Run off the game thread. Never call Bukkit APIs from here. */
    public void async(Runnable task) {
        track(Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run()));
    }

    /** Run off the game thread after a delay measured in milliseconds. */
    public void asyncLater(Runnable task, long delayMillis) {
        if (delayMillis <= 0L) {
            async(task);
            return;
        }
        track(Bukkit.getAsyncScheduler().runDelayed(plugin, t -> task.run(), delayMillis, TimeUnit.MILLISECONDS));
    }

    /** Repeat off the game thread. Both numbers are milliseconds. */
    public ScheduledTask asyncTimer(Runnable task, long delayMillis, long periodMillis) {
        ScheduledTask handle = Bukkit.getAsyncScheduler().runAtFixedRate(
                plugin, t -> task.run(), Math.max(1L, delayMillis), Math.max(1L, periodMillis), TimeUnit.MILLISECONDS);
        track(handle);
        return handle;
    }

    // -- entity -----------------------------------------------------------

    /**
     * Run on the region that owns {@code entity}.
     *
     * If the entity has been removed before the task runs the callback is
     * never invoked.
     */
    public void entity(Entity entity, Runnable task) {
        if (entity == null) {
            // With no entity there is no owning region, so the task goes to the global thread
            // instead.
            global(task);
            return;
        }
        // The null argument is the callback for a retired entity, so nothing extra runs when the
        // entity is gone.
        track(entity.getScheduler().run(plugin, t -> task.run(), null));
    }

    /** Run on the region that owns {@code entity} after a delay in ticks. */
    public void entityLater(Entity entity, Runnable task, long delayTicks) {
        if (entity == null) {
            globalLater(task, delayTicks);
            return;
        }
        if (delayTicks <= 0L) {
            entity(entity, task);
            return;
        }
        track(entity.getScheduler().runDelayed(plugin, t -> task.run(), null, delayTicks));
    }

    // -- region -----------------------------------------------------------

    /** Run on whichever region owns {@code location}. */
    public void region(Location location, Runnable task) {
        // A location without a world cannot be mapped to a region, so it falls back to the global
        // thread.
        if (location == null || location.getWorld() == null) {
            global(task);
            return;
        }
        track(Bukkit.getRegionScheduler().run(plugin, location, t -> task.run()));
    }

    /** Run on whichever region owns {@code location} after a delay in ticks. */
    public void regionLater(Location location, Runnable task, long delayTicks) {
        if (location == null || location.getWorld() == null) {
            globalLater(task, delayTicks);
            return;
        }
        if (delayTicks <= 0L) {
            region(location, task);
            return;
        }
        track(Bukkit.getRegionScheduler().runDelayed(plugin, location, t -> task.run(), delayTicks));
    }

    // -- "am I on the right thread?" --------------------------------------

    /** True when the caller is running on the main thread. */
    public boolean onGameThread() {
        return Bukkit.isPrimaryThread();
    }

    /**
     * True when the caller is allowed to mutate state bound to {@code location}.
     *
     * On Paper this is just the main thread check. On Folia it means the
     * current region owns the location; an absent location is never owned.
     */
    public boolean onGameThread(Location location) {
        if (!folia) {
            // Outside Folia the location is not consulted at all.
            return Bukkit.isPrimaryThread();
        }
        if (location == null || location.getWorld() == null) {
            return false;
        }
        return Bukkit.isOwnedByCurrentRegion(location);
    }

    /** True when the caller owns {@code entity} and may touch it directly. */
    public boolean owns(Entity entity) {
        if (!folia || entity == null) {
            // Outside Folia only the main thread owns entities. A null entity counts as owned on
            // Folia, so onEntity runs such a task inline.
            return folia || Bukkit.isPrimaryThread();
        }
        return Bukkit.isOwnedByCurrentRegion(entity);
    }

    /** Run now if the caller already owns the entity, otherwise hand it over. */
    public void onEntity(Entity entity, Runnable task) {
        if (owns(entity)) {
            // Runs synchronously on the caller's thread; any exception reaches the caller.
            task.run();
        } else {
            entity(entity, task);
        }
    }

    /** Run now if the caller already owns the region, otherwise hand it over. */
    public void onRegion(Location location, Runnable task) {
        if (!folia ? Bukkit.isPrimaryThread() : location == null || location.getWorld() == null
                || Bukkit.isOwnedByCurrentRegion(location)) {
            task.run();
        } else {
            region(location, task);
        }
    }

    /** Run now if already on the global thread, otherwise hand it over. */
    public void onGlobal(Runnable task) {
        // Outside Folia the global thread is the main thread.
        if (!folia ? Bukkit.isPrimaryThread() : Bukkit.isGlobalTickThread()) {
            task.run();
        } else {
            global(task);
        }
    }

    // -- lifecycle ----------------------------------------------------------

    /** Record a task so {@link #cancelAll()} can find it later. */
    void track(ScheduledTask task) {
        if (task == null) {
            return;
        }
        tracked.add(task);
        // Drop finished tasks opportunistically so the set does not grow
        // without bound.
        if (tracked.size() > 256) {
            tracked.removeIf(Scheduler::isDone);
        }
    }

    static boolean isDone(ScheduledTask task) {
        ScheduledTask.ExecutionState state = task.getExecutionState();
        // Any other state counts as still live and keeps the task in the set.
        return state == ScheduledTask.ExecutionState.FINISHED
                || state == ScheduledTask.ExecutionState.CANCELLED;
    }

    /** Number of tasks currently held, finished ones included until pruned. */
    int trackedCount() {
        return tracked.size();
    }

    /** Cancel everything this plugin has scheduled. Call from onDisable. */
    public void cancelAll() {
        for (ScheduledTask task : tracked) {
            // Each cancel is guarded on its own, so one failure does not stop the remaining
            // cancels.
            try {
                task.cancel();
            } catch (Exception ignored) {
                // A failed cancel does not matter while shutting down.
            }
        }
        tracked.clear();
    }
}
