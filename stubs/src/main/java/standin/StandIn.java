// Stand-in server: the test harness. Ticks run only when asked, so a test sees the same lines each time.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.bukkit.Server;

/**
 * A stand-in server for JUnit tests: {@code StandIn.start(dir, Path.of("target/classes"))}, then {@link #run} console
 * lines (the same syntax as the console) and check the lines they printed; {@link #stop} at the end. A test may start
 * again on the same folder afterwards.
 */
public final class StandIn {

    /** Async work a line started is waited for this long at most. */
    private static final long ASYNC_WAIT_MILLIS = 5000;
    /** A line's follow-up ticks stop after this many. */
    private static final int MAX_SETTLE_TICKS = 200;

    private final Host host;
    private final Console console;
    private volatile boolean stopped;
    /** Set by Main: the ticks run by themselves, 20 a second; lines then only wait for them. */
    private volatile boolean freeRunning;

    private StandIn(Host host) {
        this.host = host;
        this.console = new Console(host);
    }

    /**
     * Starts a server in {@code workDir} with the plug-in jar, or a folder holding plugin.yml and classes, then the
     * further plug-ins in order.
     */
    public static StandIn start(Path workDir, Path plugin, Path... more) {
        Out.startCapture();
        try {
            StandIn standIn = new StandIn(Host.start(workDir, plugin, more));
            standIn.settle();
            return standIn;
        } finally {
            Out.stopCapture();
        }
    }

    /**
     * Handles a console line on the tick thread exactly as the console does, then ticks while work it scheduled is
     * due within two ticks (bounded), waiting for async tasks; returns the lines printed meanwhile.
     */
    public List<String> run(String consoleLine) {
        if (this.stopped) {
            throw new IllegalStateException("stopped");
        }
        Out.startCapture();
        try {
            int wait = this.host.ticker().onMain(() -> this.console.handle(consoleLine));
            if (wait == Console.STOP) {
                stop();
                return new ArrayList<>(Out.stopCapture());
            }
            paced(wait);
            settle();
        } catch (RuntimeException failure) {
            Out.stopCapture();
            throw failure;
        }
        return Out.stopCapture();
    }

    /**
     * Runs {@code n} ticks at once, not paced (and then what they made due, as {@link #run} does); returns the lines
     * printed. The console's {@code wait} line instead takes 50 ms a tick, so that wall-clock times (cooldowns) pass too.
     */
    public List<String> tick(int n) {
        Out.startCapture();
        try {
            ticks(n);
            settle();
        } catch (RuntimeException failure) {
            Out.stopCapture();
            throw failure;
        }
        return Out.stopCapture();
    }

    /** Runs {@code work} on the tick thread (where Bukkit calls belong) and returns its result. */
    public <T> T sync(Callable<T> work) {
        return this.host.ticker().onMain(work);
    }

    public Server server() {
        return this.host;
    }

    Host host() {
        return this.host;
    }

    boolean stopped() {
        return this.stopped;
    }

    /** Disables the plug-ins and stops the threads. */
    public void stop() {
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        try {
            this.host.ticker().onMain(() -> {
                this.host.shutdown();
                return null;
            });
        } finally {
            this.host.halt();
        }
    }

    /** Main: ticks 20 times a second from now on. */
    void runFree() {
        this.freeRunning = true;
        this.host.ticker().startLoop(this.host::tick);
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) {
            this.host.ticker().onMain(() -> {
                this.host.tick();
                return null;
            });
        }
    }

    /** {@code n} ticks, 50 ms apart. */
    private void paced(int n) {
        long start = System.currentTimeMillis();
        for (int i = 1; i <= n; i++) {
            if (!this.freeRunning) {
                ticks(1);
            }
            sleepUntil(start + i * 50L);
        }
    }

    private static void sleepUntil(long when) {
        long left = when - System.currentTimeMillis();
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void settle() {
        for (int i = 0; i < MAX_SETTLE_TICKS; i++) {
            this.host.ticker().awaitAsync(ASYNC_WAIT_MILLIS);
            if (!this.host.ticker().busy(2)) {
                return;
            }
            if (this.freeRunning) {
                sleepUntil(System.currentTimeMillis() + 50);
            } else {
                ticks(1);
            }
        }
        this.host.ticker().awaitAsync(ASYNC_WAIT_MILLIS);
    }
}
