package net.lorletix.command.core.diag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lorletix.command.core.text.Msg;

/**
 * Gives every failure a short ticket id, writes the full stack at most once a
 * minute per signature, and keeps a ring of recent reports.
 *
 * <p>Callers use {@link #report} and show the player the id; the operator can
 * look it up in the log.
 */
public final class ErrorReporter {

    public record Report(String id, long time, String context, Msg message) {}

    private final Logger logger;
    private final Map<String, Long> lastLogged = new ConcurrentHashMap<>();
    private final Deque<Report> recent = new ArrayDeque<>();
    private final AtomicInteger counter = new AtomicInteger();
    /**
     * Only the newest 40 reports are kept; older ones are dropped from the tail.
     */
    private static final int KEEP = 40;
    /** How an internal message is drawn as text for the log. */
    private volatile Function<Msg, String> logText = Msg::signature;

    public ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    /** Set how an internal message is drawn as text; {@code null} is ignored. */
    public void logText(Function<Msg, String> renderer) {
        if (renderer != null) {
            this.logText = renderer;
        }
    }

    /** Record a throwable raised while handling {@code context}; returns the ticket id. */
    public String report(Throwable error, String context) {
        // The id is the counter in hex followed by the low 12 bits of the clock in three hex
        // digits. Example: the 26th report at a millis ending in 0x3A7 gives "SC-1A3A7".
        String id = "SC-" + Integer.toHexString(counter.incrementAndGet()).toUpperCase()
                + String.format("%03X", System.currentTimeMillis() & 0xFFF);
        String message = error.getClass().getSimpleName()
                + (error.getMessage() == null ? "" : ": " + error.getMessage());
        synchronized (recent) {
            recent.addFirst(new Report(id, System.currentTimeMillis(), context, Msg.literal(message)));
            while (recent.size() > KEEP) {
                recent.removeLast();
            }
        }
        // One full stack per distinct signature, so a repeating failure cannot flood the log.
        String signature = context + "|" + error.getClass().getName() + "|"
                + (error.getStackTrace().length > 0 ? error.getStackTrace()[0].toString() : "?");
        long now = System.currentTimeMillis();
        Long last = lastLogged.get(signature);
        // Within 60 s of the last log for a signature, the report is still kept and its id
        // returned, but no stack is written. lastLogged keeps one entry per distinct signature
        // until clear().
        if (last == null || now - last > 60_000L) {
            lastLogged.put(signature, now);
            logger.log(Level.SEVERE, "[" + id + "] " + context, error);
        }
        return id;
    }

    /**
     * Record a failure that has no Java stack behind it. It lands in the same
     * list of recent reports as the throwables.
     */
    public void note(String context, Msg message) {
        synchronized (recent) {
            // "-" is the id, since there is no stack to look up in the log.
            recent.addFirst(new Report("-", System.currentTimeMillis(), context, message));
            while (recent.size() > KEEP) {
                recent.removeLast();
            }
        }
        // With a null message the signature is just "context|", so every null message for one
        // context shares a single log slot.
        String signature = context + "|" + (message == null ? "" : message.signature());
        long now = System.currentTimeMillis();
        Long last = lastLogged.get(signature);
        if (last == null || now - last > 60_000L) {
            lastLogged.put(signature, now);
            logger.warning(context + ": " + (message == null ? "" : logText.apply(message)));
        }
    }

    public List<Report> recent() {
        synchronized (recent) {
            // A copy, newest first, so callers can iterate without holding the lock.
            return new ArrayList<>(recent);
        }
    }

    /** Forget every recorded failure. */
    public void clear() {
        synchronized (recent) {
            recent.clear();
        }
        lastLogged.clear();
    }

    public int count() {
        return counter.get();
    }
}
