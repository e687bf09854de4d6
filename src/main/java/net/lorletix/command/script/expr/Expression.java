package net.lorletix.command.script.expr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Compiles and evaluates an expression against an {@link Env}.
 *
 * <p>Compiled trees are cached by source text, up to {@link #CACHE_LIMIT} entries.</p>
 */
public final class Expression {

    /**
     * Keyed by the trimmed text, so sources that differ only in outer whitespace share one
     * compiled tree. Nothing is evicted.
     */
    private static final Map<String, Expression> CACHE = new ConcurrentHashMap<>();
    private static final int CACHE_LIMIT = 4096;

    private final String source;
    private final Node root;

    private Expression(String source, Node root) {
        this.source = source;
        this.root = root;
    }

    public static Expression compile(String source) {
        String text = (source == null ? "" : source).trim();
        Expression cached = CACHE.get(text);
        if (cached != null) return cached;

        // Blank or null source compiles to a constant true, so an empty condition always passes.
        Node root = text.isEmpty() ? new Node.Literal(Value.TRUE) : new Parser(new Lexer(text).tokens()).parse();
        Expression compiled = new Expression(text, root);
        // Once the limit is reached, new texts are still compiled and returned but are parsed
        // again on every call.
        if (CACHE.size() < CACHE_LIMIT) CACHE.put(text, compiled);
        return compiled;
    }

    /**
     * Returns null instead of throwing. Parse errors are rendered with a caret under the trimmed
     * source their positions are measured in, and any other failure is reported by its message.
     */
    public static Expression compileOrNull(String source, Consumer<String> onError) {
        try {
            return compile(source);
        } catch (ExpressionException e) {
            if (onError != null) onError.accept(e.describe(source.trim()));
            return null;
        } catch (Exception e) {
            if (onError != null) onError.accept("invalid expression: " + e.getMessage());
            return null;
        }
    }

    /**
     * Any exception thrown while evaluating, such as a call with too few arguments, becomes an
     * empty value instead of propagating.
     */
    public Value eval(Env env) {
        try {
            return root.eval(env);
        } catch (Exception e) {
            return Value.EMPTY;
        }
    }

    public boolean test(Env env) {
        return eval(env).asBoolean();
    }

    public String asText(Env env) {
        return eval(env).asText();
    }

    public double asNumber(Env env) {
        return eval(env).asNumber();
    }

    public String source() { return source; }

    @Override public String toString() { return source; }

    /**
     * Besides dropping all trees, this lets new texts be cached again after the limit was reached.
     */
    public static void clearCache() { CACHE.clear(); }
}
