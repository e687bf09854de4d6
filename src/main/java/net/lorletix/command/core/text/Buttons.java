package net.lorletix.command.core.text;

/**
 * Clickable parts of a chat line. Each method returns a piece of source text
 * (a MiniMessage click tag around the label, with an optional hover text) that
 * can be joined with {@code &} text and sent through the message service.
 */
public final class Buttons {

    private Buttons() {
    }

    /** Clicking runs {@code command}. */
    public static String run(String label, String command, String tooltip) {
        return button("run_command", label, command, tooltip);
    }

    /** Clicking puts {@code text} into the chat box. */
    public static String suggest(String label, String text, String tooltip) {
        return button("suggest_command", label, text, tooltip);
    }

    /** Clicking copies {@code text} to the clipboard. */
    public static String copy(String label, String text, String tooltip) {
        return button("copy_to_clipboard", label, text, tooltip);
    }

    private static String button(String action, String label, String value, String tooltip) {
        StringBuilder out = new StringBuilder("<click:").append(action).append(":'")
                .append(quote(value == null ? "" : value)).append("'>");
        boolean hover = tooltip != null && !tooltip.isBlank();
        if (hover) {
            // The hover text is drawn by MiniMessage on its own, so its colour codes are turned
            // into tags here.
            out.append("<hover:show_text:'").append(quote(Text.mini(tooltip))).append("'>");
        }
        out.append(label == null ? "" : label);
        if (hover) {
            out.append("</hover>");
        }
        return out.append("</click>").toString();
    }

    /** A value inside single quotes: backslashes and quotes are escaped. */
    private static String quote(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
