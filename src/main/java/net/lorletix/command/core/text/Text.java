package net.lorletix.command.core.text;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * The source format of every text: {@code &} colour codes (also {@code §},
 * {@code &#rrggbb} and {@code &x&r&r&g&g&b&b}), MiniMessage tags such as the
 * click parts of {@link Buttons}, and {@code \} to show the next symbol as it is.
 */
public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /** Tag for each legacy code, in the order of {@link #CODES}. */
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String[] TAGS = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
            "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"
    };

    private Text() {
    }

    /** Text that shows literally: colour codes, tags and backslashes lose their meaning. */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '<' || c == '&' || c == '§') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Source text without its formatting: colour codes, tags and click parts are dropped. */
    public static String strip(String text) {
        return text == null ? "" : plain(component(text));
    }

    /** The plain text of a component. */
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Source text drawn as a component. */
    static Component component(String text) {
        return MINI.deserialize(mini(text));
    }

    /**
     * Source text with its legacy codes turned into MiniMessage tags. Tags
     * already present (quotes respected) are copied untouched, so the values
     * of click parts keep their {@code &}. A colour turns off the decorations
     * met before it, as a legacy colour code does.
     */
    static String mini(String text) {
        StringBuilder out = new StringBuilder(text.length() + 16);
        Set<String> decorations = new LinkedHashSet<>();
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < n) {
                char next = text.charAt(i + 1);
                // "\&" and "\§" are plain symbols for MiniMessage, which does not know them.
                if (next != '&' && next != '§') {
                    out.append(c);
                }
                out.append(next);
                i++;
                continue;
            }
            if (c == '<') {
                int end = tagEnd(text, i);
                if (end > 0) {
                    out.append(text, i, end + 1);
                    i = end;
                    continue;
                }
            }
            if ((c == '&' || c == '§') && i + 1 < n) {
                String hex = hex(text, i);
                if (hex != null) {
                    out.append(off(decorations)).append("<#").append(hex).append('>');
                    i += text.charAt(i + 1) == '#' ? 7 : 13;
                    continue;
                }
                int code = CODES.indexOf(Character.toLowerCase(text.charAt(i + 1)));
                if (code >= 0) {
                    String tag = TAGS[code];
                    if (code < 16) {
                        out.append(off(decorations));
                    } else if (code == 21) {
                        decorations.clear();
                    } else {
                        decorations.add(tag);
                    }
                    out.append('<').append(tag).append('>');
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Negated tags for every decoration met so far. */
    private static String off(Set<String> decorations) {
        StringBuilder out = new StringBuilder();
        for (String decoration : decorations) {
            out.append("<!").append(decoration).append('>');
        }
        return out.toString();
    }

    /** The six hex digits of {@code &#rrggbb} or {@code &x&r&r&g&g&b&b} at {@code at}, or null. */
    private static String hex(String text, int at) {
        char kind = Character.toLowerCase(text.charAt(at + 1));
        if (kind == '#' && at + 8 <= text.length()) {
            String digits = text.substring(at + 2, at + 8);
            return digits.matches("[0-9a-fA-F]{6}") ? digits : null;
        }
        if (kind == 'x' && at + 14 <= text.length()) {
            StringBuilder digits = new StringBuilder(6);
            for (int i = at + 2; i < at + 14; i += 2) {
                char mark = text.charAt(i);
                char digit = text.charAt(i + 1);
                if ((mark != '&' && mark != '§') || Character.digit(digit, 16) < 0) {
                    return null;
                }
                digits.append(digit);
            }
            return digits.toString().toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /** Index of the {@code >} closing a tag that opens at {@code start}, or -1 when it is no tag. */
    private static int tagEnd(String text, int start) {
        if (start + 1 >= text.length()) {
            return -1;
        }
        char first = text.charAt(start + 1);
        if (!Character.isLetter(first) && first != '!' && first != '/' && first != '#') {
            return -1;
        }
        char quote = 0;
        for (int i = start + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
            } else if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '>') {
                return i;
            } else if (c == '<' || c == '\n') {
                return -1;
            }
        }
        return -1;
    }
}
