package net.lorletix.command.action;

import java.util.List;

import net.lorletix.command.script.ExecContext;

/**
 * One step type in a command recipe — a verb such as {@code message:}, {@code wait:} or
 * {@code sound:}.
 *
 * <p>An action receives the {@link ExecContext} of the running recipe and the part of the recipe line
 * after its verb, and returns an {@link ActionResult}.</p>
 */
public interface Action {

    /** The verb (lower-case), for example {@code "message"} or {@code "run-delayed"}. */
    String id();

    /** Extra verbs that also resolve to this action — e.g. {@code "msg"}. */
    default List<String> aliases() {
        return List.of();
    }

    /** Executes the step and returns whether to continue, stop the whole script, or suspend. */
    ActionResult run(ExecContext ctx, String argument);

    /**
     * @return true if the action must run on the game thread; true by default.
     */
    default boolean gameThread() {
        // Actions run on the game thread unless they override this to false.
        return true;
    }

    /** @return true if the action needs a player; false by default. */
    default boolean requiresPlayer() {
        return false;
    }

    /** Human-readable usage, e.g. {@code "message: <text>"}. */
    default String usage() {
        // With no override, usage is just the verb and a colon, e.g. "wait:".
        return id() + ":";
    }

    /** One-line description of the verb. */
    default String description() {
        return "";
    }

    /**
     * Check of the raw argument the recipe supplied for this verb.
     *
     * @return {@code null} when usable, otherwise a short human reason.
     */
    default String validate(String argument) {
        // Null means accepted. By default every argument is accepted, including null and empty.
        return null;
    }
}
