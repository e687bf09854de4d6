// Stand-in server: everything shown to a player or the console goes through here, one line each, headed by who got it.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Prints lines to standard output and, while a harness call runs, collects them. */
public final class Out {

    private static final Object LOCK = new Object();
    private static List<String> capture;

    private Out() {
    }

    /** Prints {@code text} headed by {@code who}, one line per line of the text. */
    public static void line(String who, String text) {
        for (String part : text.split("\n", -1)) {
            print("[" + who + "] " + part);
        }
    }

    public static void print(String line) {
        synchronized (LOCK) {
            System.out.println(line);
            if (capture != null) {
                capture.add(line);
            }
        }
    }

    /** Starts collecting printed lines. */
    static void startCapture() {
        synchronized (LOCK) {
            capture = new ArrayList<>();
        }
    }

    /** Stops collecting and returns what was printed since {@link #startCapture()}. */
    static List<String> stopCapture() {
        synchronized (LOCK) {
            List<String> lines = capture == null ? new ArrayList<>() : capture;
            capture = null;
            return lines;
        }
    }

    /** Plain text of a component, each clickable part followed by its action, e.g. {@code Yes[run:/x yes]}. */
    public static String plain(Component component) {
        if (component == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        append(out, component);
        return out.toString();
    }

    private static void append(StringBuilder out, Component component) {
        if (component instanceof TextComponent text) {
            out.append(text.content());
        } else {
            out.append(PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        }
        for (Component child : component.children()) {
            append(out, child);
        }
        ClickEvent click = component.clickEvent();
        if (click != null) {
            out.append('[').append(actionName(click.action())).append(':').append(click.value()).append(']');
        }
    }

    private static String actionName(ClickEvent.Action action) {
        return switch (action) {
            case RUN_COMMAND -> "run";
            case SUGGEST_COMMAND -> "suggest";
            case OPEN_URL -> "url";
            case COPY_TO_CLIPBOARD -> "copy";
            case CHANGE_PAGE -> "page";
            default -> action.toString();
        };
    }

    /** Sends java.util.logging records to standard output as {@code [LoggerName] LEVEL message}. */
    static void routeLogging() {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                String name = record.getLoggerName() == null || record.getLoggerName().isEmpty()
                        ? "server" : record.getLoggerName();
                String message = getFormatter().formatMessage(record);
                line(name, record.getLevel().getName() + " " + message);
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    line(name, trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        });
        handler.setLevel(Level.INFO);
        root.addHandler(handler);
    }
}
