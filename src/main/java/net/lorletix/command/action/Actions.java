package net.lorletix.command.action;

import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

import net.lorletix.command.script.ExecContext;

/**
 * Convenience factories so simple {@link Action}s can be defined as a lambda instead of a full class.
 * The resulting action is a small {@link Action} implementation distinguished only by the settings the
 * factory method implies:
 * <ul>
 *   <li>{@link #of} — does not require a player ({@link Action#requiresPlayer requiresPlayer} false)
 *       and runs on the game thread;</li>
 *   <li>{@link #player} — needs the player and runs on the game thread;</li>
 *   <li>{@link #async} — does not require a player and does not need the game thread.</li>
 * </ul>
 * The static helpers below ({@link #word}, {@link #tail}, {@link #pipe}, {@link #parts}) centralise the
 * tiny argument parsing text-shaped verbs need.
 */
public final class Actions {

    private Actions() {
    }

    /** A non-player step that runs on the game thread; leaves {@link Action#requiresPlayer()} false. */
    public static Action of(String id, String usage, String description,
                            BiFunction<ExecContext, String, ActionResult> body, String... aliases) {
        return build(id, usage, description, body, false, true, aliases);
    }

    /** A player-needing step that runs on the game thread, so it may touch the player directly in its body. */
    public static Action player(String id, String usage, String description,
                                BiFunction<ExecContext, String, ActionResult> body, String... aliases) {
        return build(id, usage, description, body, true, true, aliases);
    }

    /** A non-player step that does not need to run on the game thread. */
    public static Action async(String id, String usage, String description,
                               BiFunction<ExecContext, String, ActionResult> body, String... aliases) {
        return build(id, usage, description, body, false, false, aliases);
    }

    private static Action build(String id, String usage, String description,
                                BiFunction<ExecContext, String, ActionResult> body,
                                boolean needsPlayer, boolean gameThread, String... aliases) {
        // An explicit null varargs array gives no aliases. A null element inside the array makes
        // List.of throw NullPointerException.
        List<String> alias = aliases == null ? List.of() : List.of(aliases);
        // validate() is not overridden, so every factory-built action accepts any argument.
        return new Action() {
            @Override public String id() {
                return id;
            }

            @Override public List<String> aliases() {
                return alias;
            }

            @Override public ActionResult run(ExecContext ctx, String argument) {
                return body.apply(ctx, argument);
            }

            @Override public boolean requiresPlayer() {
                return needsPlayer;
            }

            @Override public boolean gameThread() {
                return gameThread;
            }

            @Override public String usage() {
                return usage;
            }

            @Override public String description() {
                return description;
            }
        };
    }

    /**
     * The part of the argument before the first space, trimmed and lower-cased. Returns the empty string
     * for a null or blank argument.
     */
    public static String word(String argument) {
        if (argument == null) {
            return "";
        }
        int space = argument.indexOf(' ');
        // The split happens before the trim, so a leading space yields "": " give 3" gives "",
        // while "Give 3" gives "give". Only a plain space separates words, not a tab.
        return (space < 0 ? argument : argument.substring(0, space)).trim().toLowerCase(Locale.ROOT);
    }

    /** Everything after the first space, trimmed; empty if there is no space. */
    public static String tail(String argument) {
        if (argument == null) {
            return "";
        }
        int space = argument.indexOf(' ');
        // For "title   Hello world", the trim drops the extra spaces and leaves "Hello world".
        return space < 0 ? "" : argument.substring(space + 1).trim();
    }

    /** Splits {@code "head | tail"} at the first pipe: index 0 is the trimmed head, index 1 the trimmed tail (empty when there is no pipe). */
    public static String[] pipe(String argument) {
        if (argument == null) {
            return new String[]{"", ""};
        }
        int at = argument.indexOf('|');
        // Only the first pipe splits, so "a | b | c" gives ["a", "b | c"]. The result always has
        // two elements.
        return at < 0 ? new String[]{argument.trim(), ""} : new String[]{argument.substring(0, at).trim(), argument.substring(at + 1).trim()};
    }

    /**
     * Splits the trimmed argument on runs of whitespace into at most {@code limit} fields — the last field
     * keeps the rest. Returns an empty array for a null or blank argument.
     */
    public static String[] parts(String argument, int limit) {
        if (argument == null || argument.isBlank()) {
            return new String[0];
        }
        // A limit of zero or less means no cap. parts("give Steve diamond 64", 3) gives ["give",
        // "Steve", "diamond 64"], and the last field keeps its inner spacing.
        return argument.trim().split("\\s+", limit);
    }
}
