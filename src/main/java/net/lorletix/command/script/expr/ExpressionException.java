/*
 * Holds an expression error's reason and character position, and renders it with the source and a
 * caret. The message comes from the reason, or is empty without one, and no stack trace is
 * recorded.
 */
package net.lorletix.command.script.expr;

import net.lorletix.command.core.text.Msg;

public final class ExpressionException extends RuntimeException {

    private final Msg reason;
    private final int position;

    public ExpressionException(Msg reason, int position) {
        super(reason == null ? "" : reason.signature(), null, false, false);
        this.reason = reason;
        this.position = position;
    }

    public Msg reason() { return reason; }

    public int position() { return position; }

    /** Renders the error with the source text and a caret under {@link #position()}. */
    public String describe(String source) {
        if (source == null || source.isEmpty()) return getMessage();
        // The caret is clamped into the source, so position 12 on a 5-character source puts it
        // just past the end.
        int at = Math.max(0, Math.min(position, source.length()));
        return getMessage() + "\n    " + source + "\n    " + " ".repeat(at) + "^";
    }
}
