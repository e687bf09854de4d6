package net.lorletix.command.placeholder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.script.ExecContext;

/**
 * One {@code {name}} / {@code {name:args}} grammar, plus compatibility layers:
 *
 * <ul>
 *   <li>{@code $name} / {@code $argN} &mdash; translated to the canonical head
 *       through {@link Legacy} and then resolved as if it had been written with
 *       braces;</li>
 *   <li>{@code %word%} &mdash; passed to PlaceholderAPI when it is present, left
 *       exactly as written when it is not (never an error);</li>
 *   <li>escapes &mdash; {@code \{}, {@code \}}, {@code \%}, {@code \$} stay literal.</li>
 * </ul>
 *
 * <p>Sources register themselves by name and resolve at expansion time, so a value
 * is always current. Unknown names are reported once each and left intact unless
 * a fallback is given.</p>
 */
public final class PlaceholderEngine {

    /** A source: given the key's argument, return the current value. */
    @FunctionalInterface
    public interface Source {
        String resolve(ExecContext ctx, String arg);
    }

    /** Recursion guard for nested brace expansion. */
    private static final int MAX_DEPTH = 8;

    private final CommandCore core;
    /**
     * Heads are stored lower-cased. Descriptions keep registration order for the catalogue.
     */
    private final Map<String, Source> sources = new ConcurrentHashMap<>();
    private final Map<String, String> descriptions = new LinkedHashMap<>();

    /** Unknown heads already reported, so a typo logs once instead of every expansion. */
    private final Set<String> unknownReported = ConcurrentHashMap.newKeySet();

    private boolean dollarCompatibility = true;
    private boolean papiPresent;
    private boolean papiWarned;

    public PlaceholderEngine(CommandCore core) {
        this.core = core;
    }

    // ------------------------------------------------------------------
    // Registration
    // ------------------------------------------------------------------

    /** Register a source. */
    public void register(String head, String description, Source source) {
        if (head == null || source == null) return;
        // Registering the same head again, in any case, replaces the earlier source.
        sources.put(head.toLowerCase(Locale.ROOT), source);
        if (description != null) descriptions.put(head.toLowerCase(Locale.ROOT), description);
    }

    public boolean has(String head) {
        // The head must not be null.
        return sources.containsKey(head.toLowerCase(Locale.ROOT));
    }

    /** The registered heads and their descriptions. */
    public Map<String, String> catalogue() {
        // This returns the live map, not a copy.
        return descriptions;
    }

    public int size() {
        return sources.size();
    }

    public void dollarCompatibility(boolean value) {
        this.dollarCompatibility = value;
    }

    public void papiPresent(boolean value) {
        this.papiPresent = value;
    }

    // ------------------------------------------------------------------
    // Expansion
    // ------------------------------------------------------------------

    /**
     * Expand all three grammars in {@code text}.
     *
     * <p>Expansion is recursive: the inside of a {@code {...}} token can itself
     * contain {@code %..%} or {@code {..}}, which are expanded before the token is
     * resolved.</p>
     */
    public String resolve(String text, ExecContext ctx) {
        return resolve(text, ctx, 0);
    }

    private String resolve(String text, ExecContext ctx, int depth) {
        if (text == null || text.isEmpty()) return "";
        // Past the depth limit, the text is returned unexpanded.
        if (depth > MAX_DEPTH) return text;

        boolean hasBrace = text.indexOf('{') >= 0;
        boolean hasPercent = text.indexOf('%') >= 0;
        boolean hasDollar = dollarCompatibility && text.indexOf('$') >= 0;
        // Text without any trigger character is returned without copying.
        if (!hasBrace && !hasPercent && !hasDollar) return text;

        StringBuilder out = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);

            // Only the four special characters are escaped. Any other backslash, and a trailing
            // one, is copied as is.
            if (c == '\\' && i + 1 < text.length()) {
                char n = text.charAt(i + 1);
                if (n == '{' || n == '%' || n == '$' || n == '}') {
                    out.append(n);
                    i += 2;
                    continue;
                }
            }

            if (c == '{') {
                int close = matchingBrace(text, i);
                // An unmatched '{' is copied literally and scanning resumes at the next character.
                if (close < 0) {
                    out.append(c);
                    i++;
                    continue;
                }
                String inside = text.substring(i + 1, close);
                // Resolve nested braces/percent inside the key first.
                if (inside.indexOf('{') >= 0 || inside.indexOf('%') >= 0) {
                    inside = resolve(inside, ctx, depth + 1);
                }
                // The resolved value is not scanned again, so a value containing "{x}" is output
                // literally.
                out.append(single(inside, ctx));
                i = close + 1;
                continue;
            }

            if (c == '%') {
                // The next '%' always closes the token, so percent tokens do not nest.
                int close = text.indexOf('%', i + 1);
                if (close < 0) {
                    out.append(c);
                    i++;
                    continue;
                }
                String inside = text.substring(i + 1, close);
                // "%%" outputs a single '%'.
                if (inside.isEmpty()) {
                    out.append('%');
                    i = close + 1;
                    continue;
                }
                out.append(papi(inside, ctx));
                i = close + 1;
                continue;
            }

            if (hasDollar && c == '$') {
                int end = i + 1;
                while (end < text.length()
                        && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
                    end++;
                }
                // A '$' with no name after it, or an unknown legacy name, is copied literally. The
                // name that follows is then copied as plain text.
                if (end > i + 1) {
                    String legacy = text.substring(i + 1, end);
                    String translated = Legacy.translate(legacy);
                    if (translated != null) {
                        // Legacy output is a head, not raw text: it must resolve
                        // through the engine or $player prints the literal word.
                        out.append(single(translated, ctx));
                        i = end;
                        continue;
                    }
                }
                out.append(c);
                i++;
                continue;
            }

            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Resolve a single already-isolated key: {@code name} or {@code name:args},
     * optionally followed by {@code |fallback}.
     * Registered sources resolve first, then context locals, then context extras.
     */
    public String single(String key, ExecContext ctx) {
        if (key == null || key.isEmpty()) return "";
        String body = key;
        String fallback = null;

        // {name|fallback} — split at the LAST pipe.
        int pipe = body.lastIndexOf('|');
        if (pipe > 0) {
            fallback = body.substring(pipe + 1);
            body = body.substring(0, pipe);
        }

        // The first colon separates the head, so "time:HH:mm" has head "time" and arg "HH:mm".
        // Only the head is lower-cased.
        int colon = body.indexOf(':');
        String head = (colon < 0 ? body : body.substring(0, colon)).toLowerCase(Locale.ROOT);
        String arg = colon < 0 ? "" : body.substring(colon + 1);

        Source source = sources.get(head);
        if (source == null) {
            // A local or extra of the context; an empty value yields the fallback if one is given.
            String local = ctx == null ? null : ctx.local(head);
            if (local != null) {
                return local.isEmpty() && fallback != null ? fallback : local;
            }
            String extra = ctx == null ? null : ctx.extra(head);
            if (extra != null) {
                return extra.isEmpty() && fallback != null ? fallback : extra;
            }
            // Each unknown head is logged once, until clearUnknown() is called.
            if (unknownReported.add(head)) {
                core.logger().fine("Unknown placeholder: {" + head + "}");
            }
            // Without a fallback, the token is rebuilt from the key after any nested expansion
            // inside it.
            return fallback != null ? fallback : "{" + key + "}";
        }

        String value;
        try {
            value = source.resolve(ctx, arg);
        } catch (Exception e) {
            core.errors().note("placeholder:" + head,
                    Msg.literal(e.getClass().getSimpleName()
                            + (e.getMessage() == null ? "" : " " + e.getMessage())));
            value = "";
        }
        if ((value == null || value.isEmpty()) && fallback != null) return fallback;
        return value == null ? "" : value;
    }

    /**
     * Hand a {@code %...%} token to PlaceholderAPI, or leave it as written.
     * The PAPI class is only touched when PlaceholderAPI is reported present.
     */
    public String papi(String key, ExecContext ctx) {
        if (!papiPresent) {
            // The notice is logged once per engine.
            if (!papiWarned) {
                papiWarned = true;
                core.logger().info("PlaceholderAPI is not installed: the %...% placeholders stay written as they are.");
            }
            return "%" + key + "%";
        }
        try {
            return PapiAccess.resolve(ctx.player(), "%" + key + "%");
        } catch (Throwable t) {
            return "%" + key + "%";
        }
    }

    // ------------------------------------------------------------------
    // Scanning
    // ------------------------------------------------------------------

    /** Find the index of the {@code }} that closes the {@code {} at {@code open}, honouring nesting and escapes. */
    private static int matchingBrace(String text, int open) {
        // Scanning starts on the opening brace, so depth is 1 after the first character. For
        // example, "{a{b}c}" with open 0 returns 6.
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                // The character after a backslash is skipped, so "\}" never closes a token.
                i++;
                continue;
            }
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i;
        }
        return -1;
    }

    /** The placeholders a template references. */
    public List<String> found(String text) {
        // Lists each top-level brace content as written, including args and fallback. Nested
        // tokens are not listed separately, and scanning stops at the first unclosed brace.
        List<String> result = new ArrayList<>();
        if (text == null) return result;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '{') {
                int close = matchingBrace(text, i);
                if (close < 0) break;
                result.add(text.substring(i + 1, close));
                i = close;
            }
        }
        return result;
    }

    /** Forget which unknown placeholders were already reported. */
    public void clearUnknown() {
        unknownReported.clear();
    }
}
