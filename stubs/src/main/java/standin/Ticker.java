// Stand-in server: the tick thread and every scheduler (global, region, entity, async, Bukkit's), driven by ticks.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One "Server thread" runs the ticks and everything synchronous; async work runs on a small pool. Async delays are
 * turned into ticks (50 ms each) so that they, too, move only with the ticks.
 */
final class Ticker {

    private final ScheduledExecutorService main;
    private final ExecutorService pool;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.id));
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger inFlight = new AtomicInteger();
    private volatile Thread mainThread;
    private volatile long tick;

    final GlobalRegionScheduler global = new Global();
    final RegionScheduler region = new Region();
    final AsyncScheduler async = new Async();
    final BukkitScheduler bukkit = new Bukkit();

    Ticker() {
        this.main = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Server thread");
            thread.setDaemon(true);
            this.mainThread = thread;
            return thread;
        });
        AtomicInteger count = new AtomicInteger();
        this.pool = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "Async pool #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    boolean isMainThread() {
        return Thread.currentThread() == this.mainThread;
    }

    long currentTick() {
        return this.tick;
    }

    /** Runs {@code work} on the tick thread and waits for it (runs inline when already there). */
    <T> T onMain(Callable<T> work) {
        if (isMainThread()) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            return this.main.submit(work).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Free-running mode: calls {@code each} on the tick thread 20 times a second. */
    void startLoop(Runnable each) {
        this.main.scheduleAtFixedRate(() -> {
            try {
                each.run();
            } catch (Throwable failure) {
                java.util.logging.Logger.getLogger("server").log(Level.SEVERE, "Tick failed", failure);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    /** One tick: advances the clock and runs (or hands to the pool) every task that is due. Tick thread only. */
    void tick() {
        this.tick++;
        List<Task> due = new ArrayList<>();
        synchronized (this.queue) {
            while (!this.queue.isEmpty() && this.queue.peek().due <= this.tick) {
                due.add(this.queue.poll());
            }
        }
        for (Task task : due) {
            task.fire();
        }
    }

    /** True while a one-shot task is due within {@code window} ticks or async work is running. */
    boolean busy(long window) {
        if (this.inFlight.get() > 0) {
            return true;
        }
        synchronized (this.queue) {
            for (Task task : this.queue) {
                if (task.period <= 0 && task.state == ScheduledTask.ExecutionState.IDLE && task.due <= this.tick + window) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits up to {@code millis} for the async tasks that are running to end. */
    void awaitAsync(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (this.inFlight.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs {@code work} on the pool now, counted as async work. */
    Future<?> submitAsync(Runnable work) {
        this.inFlight.incrementAndGet();
        return this.pool.submit(() -> {
            try {
                work.run();
            } finally {
                this.inFlight.decrementAndGet();
            }
        });
    }

    void cancelAll(Plugin plugin) {
        List<Task> all;
        synchronized (this.queue) {
            all = new ArrayList<>(this.queue);
        }
        for (Task task : all) {
            if (plugin == null || task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    void shutdown() {
        cancelAll(null);
        this.main.shutdownNow();
        this.pool.shutdownNow();
        try {
            this.pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Task schedule(Plugin plugin, Consumer<ScheduledTask> body, boolean async, long delay, long period,
                          BooleanSupplier alive, Runnable retired) {
        if (plugin != null && !plugin.isEnabled()) {
            // A disabled plug-in gets an IllegalStateException here, unlike Bukkit's scheduler,
            // which throws IllegalPluginAccessException; a catch written for that type will not
            // catch this one.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        // A delay below one tick is raised to one tick here, so zero or negative delays still run
        // on the next tick. Paper's global, region and entity schedulers instead refuse a delay
        // below one tick with an IllegalArgumentException, so a wrong delay that passes here can
        // fail there.
        Task task = new Task(plugin, body, async, Math.max(1, delay), period, alive, retired);
        synchronized (this.queue) {
            task.due = this.tick + task.delay;
            this.queue.add(task);
        }
        return task;
    }

    /**
     * Async delays and periods become tick counts, rounded up with a floor of one tick, so they
     * pass only as ticks run and never by wall-clock time alone. Paper's async scheduler counts
     * real time instead. For example, 120 ms gives (120 + 49) / 50 = 3 ticks, and 0 ms gives 1
     * tick.
     */
    private static long ticksOf(long time, TimeUnit unit) {
        long millis = unit.toMillis(time);
        return Math.max(1, (millis + 49) / 50);
    }

    EntityScheduler entityScheduler(BooleanSupplier alive) {
        return new Entity(alive);
    }

    /** A task of any scheduler. */
    final class Task implements ScheduledTask {

        private final int id = Ticker.this.ids.incrementAndGet();
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final boolean async;
        private final long delay;
        private final long period;
        private final BooleanSupplier alive;
        private final Runnable retired;
        private volatile ExecutionState state = ExecutionState.IDLE;
        private long due;

        Task(Plugin plugin, Consumer<ScheduledTask> body, boolean async, long delay, long period,
             BooleanSupplier alive, Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.delay = delay;
            this.period = period;
            this.alive = alive;
            this.retired = retired;
        }

        /** Called on the tick thread when due. */
        void fire() {
            if (this.state != ExecutionState.IDLE) {
                return;
            }
            if (this.alive != null && !this.alive.getAsBoolean()) {
                this.state = ExecutionState.CANCELLED;
                if (this.retired != null) {
                    this.retired.run();
                }
                return;
            }
            if (this.async) {
                this.state = ExecutionState.RUNNING;
                submitAsync(this::runBody);
            } else {
                this.state = ExecutionState.RUNNING;
                runBody();
            }
        }

        private void runBody() {
            try {
                this.body.accept(this);
            } catch (Throwable failure) {
                String owner = this.plugin == null ? "server" : this.plugin.getName();
                java.util.logging.Logger.getLogger(owner).log(Level.WARNING,
                        "Task #" + this.id + " for " + owner + " generated an exception", failure);
            }
            synchronized (Ticker.this.queue) {
                if (this.state == ExecutionState.CANCELLED_RUNNING) {
                    this.state = ExecutionState.CANCELLED;
                } else if (this.period > 0 && this.state == ExecutionState.RUNNING) {
                    this.state = ExecutionState.IDLE;
                    this.due = Ticker.this.tick + this.period;
                    Ticker.this.queue.add(this);
                } else if (this.state == ExecutionState.RUNNING) {
                    this.state = ExecutionState.FINISHED;
                }
            }
        }

        @Override
        public Plugin getOwningPlugin() {
            return this.plugin;
        }

        @Override
        public boolean isRepeatingTask() {
            return this.period > 0;
        }

        @Override
        public CancelledState cancel() {
            synchronized (Ticker.this.queue) {
                switch (this.state) {
                    case IDLE:
                        this.state = ExecutionState.CANCELLED;
                        Ticker.this.queue.remove(this);
                        return CancelledState.CANCELLED_BY_CALLER;
                    case RUNNING:
                        if (this.period <= 0) {
                            return CancelledState.RUNNING;
                        }
                        this.state = ExecutionState.CANCELLED_RUNNING;
                        return CancelledState.NEXT_RUNS_CANCELLED;
                    case CANCELLED_RUNNING:
                        return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
                    case FINISHED:
                        return CancelledState.ALREADY_EXECUTED;
                    default:
                        return CancelledState.CANCELLED_ALREADY;
                }
            }
        }

        @Override
        public ExecutionState getExecutionState() {
            return this.state;
        }

        /** This task seen through Bukkit's scheduler. */
        BukkitTask asBukkit() {
            Task task = this;
            return new BukkitTask() {
                @Override
                public int getTaskId() {
                    return task.id;
                }

                @Override
                public Plugin getOwner() {
                    return task.plugin;
                }

                @Override
                public boolean isSync() {
                    return !task.async;
                }

                @Override
                public boolean isCancelled() {
                    return task.isCancelled();
                }

                @Override
                public void cancel() {
                    task.cancel();
                }
            };
        }
    }

    private final class Global implements GlobalRegionScheduler {

        @Override
        public void execute(Plugin plugin, Runnable run) {
            run(plugin, t -> run.run());
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return schedule(plugin, task, false, 1, 0, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            return schedule(plugin, task, false, delayTicks, 0, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                            long periodTicks) {
            return schedule(plugin, task, false, initialDelayTicks, Math.max(1, periodTicks), null, null);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            cancelAll(plugin);
        }
    }

    private final class Region implements RegionScheduler {

        @Override
        public void execute(Plugin plugin, Location location, Runnable run) {
            run(plugin, location, t -> run.run());
        }

        @Override
        public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
            // The location is ignored, so a region task goes on the one tick queue like a global
            // task. Folia instead runs it on the thread of the region that owns that location.
            return schedule(plugin, task, false, 1, 0, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
            return schedule(plugin, task, false, delayTicks, 0, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                            long initialDelayTicks, long periodTicks) {
            return schedule(plugin, task, false, initialDelayTicks, Math.max(1, periodTicks), null, null);
        }
    }

    private final class Entity implements EntityScheduler {

        private final BooleanSupplier alive;

        Entity(BooleanSupplier alive) {
            this.alive = alive;
        }

        @Override
        public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
            return runDelayed(plugin, t -> run.run(), retired, delay) != null;
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return runDelayed(plugin, task, retired, 1);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
            return this.alive.getAsBoolean() ? schedule(plugin, task, false, delayTicks, 0, this.alive, retired) : null;
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                            long initialDelayTicks, long periodTicks) {
            return this.alive.getAsBoolean()
                    ? schedule(plugin, task, false, initialDelayTicks, Math.max(1, periodTicks), this.alive, retired)
                    : null;
        }
    }

    private final class Async implements AsyncScheduler {

        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            Task handle = new Task(plugin, task, true, 0, 0, null, null);
            handle.state = ScheduledTask.ExecutionState.RUNNING;
            submitAsync(handle::runBody);
            return handle;
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            return schedule(plugin, task, true, ticksOf(delay, unit), 0, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                            TimeUnit unit) {
            return schedule(plugin, task, true, ticksOf(initialDelay, unit), ticksOf(period, unit), null, null);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            cancelAll(plugin);
        }
    }

    private final class Bukkit implements BukkitScheduler {

        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return schedule(plugin, t -> task.run(), false, 1, 0, null, null).asBukkit();
        }

        @Override
        public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
            return ((Task) Ticker.this.async.runNow(plugin, t -> task.run())).asBukkit();
        }

        @Override
        public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
            return schedule(plugin, t -> task.run(), false, delay, 0, null, null).asBukkit();
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            return schedule(plugin, t -> task.run(), false, delay, Math.max(1, period), null, null).asBukkit();
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            cancelAll(plugin);
        }
    }
}
