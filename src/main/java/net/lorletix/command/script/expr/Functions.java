/*
 * Runs the built-in functions that call nodes name: the name is lowercased, the arguments are
 * evaluated left to right into values, and a switch picks the operation. ARITY gives each name's
 * minimum and maximum argument count. Call does not check these counts itself, so each case
 * expects at least as many arguments as ARITY's minimum and indexes past the array otherwise.
 * Number, text and boolean conversions all go through Value.
 */
package net.lorletix.command.script.expr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

/**
 * The built-in expression functions.
 *
 * <p>{@link #ARITY} lists every function with its allowed argument counts, so a
 * call can be validated without running it.</p>
 */
public final class Functions {

    /** name → [min, max] arguments. */
    private static final Map<String, int[]> ARITY = Map.ofEntries(
            Map.entry("abs", new int[]{1, 1}),
            Map.entry("min", new int[]{1, 32}),
            Map.entry("max", new int[]{1, 32}),
            Map.entry("round", new int[]{1, 2}),
            Map.entry("floor", new int[]{1, 1}),
            Map.entry("ceil", new int[]{1, 1}),
            Map.entry("sqrt", new int[]{1, 1}),
            Map.entry("pow", new int[]{2, 2}),
            Map.entry("rand", new int[]{0, 2}),
            Map.entry("randf", new int[]{0, 2}),
            Map.entry("sign", new int[]{1, 1}),
            Map.entry("clamp", new int[]{3, 3}),
            Map.entry("avg", new int[]{1, 32}),
            Map.entry("sum", new int[]{1, 32}),

            Map.entry("len", new int[]{1, 1}),
            Map.entry("upper", new int[]{1, 1}),
            Map.entry("lower", new int[]{1, 1}),
            Map.entry("cap", new int[]{1, 1}),
            Map.entry("trim", new int[]{1, 1}),
            Map.entry("reverse", new int[]{1, 1}),
            Map.entry("sub", new int[]{2, 3}),
            Map.entry("replace", new int[]{3, 3}),
            Map.entry("index", new int[]{2, 2}),
            Map.entry("split", new int[]{3, 3}),
            Map.entry("count", new int[]{2, 2}),

            Map.entry("number", new int[]{1, 1}),
            Map.entry("text", new int[]{1, 1}),
            Map.entry("bool", new int[]{1, 1}),

            Map.entry("ifelse", new int[]{3, 3}),
            Map.entry("default", new int[]{2, 2}),

            Map.entry("now", new int[]{0, 0}),
            Map.entry("time", new int[]{0, 1}),
            Map.entry("date", new int[]{0, 1}),
            Map.entry("since", new int[]{1, 1}),

            Map.entry("contains", new int[]{2, 2}),
            Map.entry("empty", new int[]{1, 1}));

    private Functions() {}

    /**
     * Lookups lowercase with Locale.ROOT so that the default locale cannot change how names match.
     */
    public static boolean exists(String name) { return ARITY.containsKey(name.toLowerCase(Locale.ROOT)); }

    public static Set<String> names() { return ARITY.keySet(); }

    /**
     * Returns null for an unknown name.
     */
    public static int[] arity(String name) { return ARITY.get(name.toLowerCase(Locale.ROOT)); }

    static Value call(String rawName, List<Node> arguments, Env env) {
        String name = rawName.toLowerCase(Locale.ROOT);

        // ifelse is the one function that must not evaluate both branches.
        if (name.equals("ifelse")) {
            // The condition runs first and then only the chosen branch, so the other branch's
            // placeholders and calls are never evaluated.
            boolean condition = arguments.get(0).eval(env).asBoolean();
            return arguments.get(condition ? 1 : 2).eval(env);
        }

        // Every other function evaluates all of its arguments eagerly and in order before the
        // switch.
        Value[] values = new Value[arguments.size()];
        for (int i = 0; i < values.length; i++) values[i] = arguments.get(i).eval(env);

        return switch (name) {
            case "abs" -> Value.of(Math.abs(values[0].asNumber()));
            case "min" -> Value.of(reduce(values, true));
            case "max" -> Value.of(reduce(values, false));
            case "round" -> {
                // With one argument the result is a whole number, because Math.round on a double
                // returns a long.
                if (values.length == 1) yield Value.of(Math.round(values[0].asNumber()));
                // Digits are clamped to 0..10, so round(3.14159, 2) gives factor 100, 314.159
                // rounds to 314, and dividing gives 3.14.
                int digits = Math.max(0, Math.min(10, values[1].asInt()));
                double factor = Math.pow(10, digits);
                yield Value.of(Math.round(values[0].asNumber() * factor) / factor);
            }
            case "floor" -> Value.of(Math.floor(values[0].asNumber()));
            case "ceil" -> Value.of(Math.ceil(values[0].asNumber()));
            // A negative input is treated as 0, so the result is 0 rather than NaN.
            case "sqrt" -> Value.of(Math.sqrt(Math.max(0, values[0].asNumber())));
            case "pow" -> Value.of(Math.pow(values[0].asNumber(), values[1].asNumber()));
            case "sign" -> Value.of(Math.signum(values[0].asNumber()));
            // Arguments are (value, low, high): clamp(15, 0, 10) gives min(10, 15) = 10, then
            // max(0, 10) = 10. If low is above high, the result is low.
            case "clamp" -> Value.of(Math.max(values[1].asNumber(),
                    Math.min(values[2].asNumber(), values[0].asNumber())));
            // ARITY requires at least one argument, so the divisor is never zero.
            case "avg" -> Value.of(sum(values) / values.length);
            case "sum" -> Value.of(sum(values));

            case "rand" -> {
                // The result is inclusive at both ends: no arguments gives 0..100, one argument n
                // gives 0..n, and two give low..high. A reversed pair is swapped, so rand(5, 2)
                // draws from 2..5 through nextLong(2, 6).
                long low = values.length > 0 ? values[0].asLong() : 0;
                long high = values.length > 1 ? values[1].asLong() : (values.length > 0 ? low : 100);
                if (values.length == 1) { low = 0; high = values[0].asLong(); }
                if (high < low) { long swap = low; low = high; high = swap; }
                yield Value.of(ThreadLocalRandom.current().nextLong(low, high + 1));
            }
            // The upper bound is exclusive and defaults to 0..1. One argument n gives 0..n. An
            // empty or reversed range returns low.
            case "randf" -> {
                double low = values.length > 0 ? values[0].asNumber() : 0.0;
                double high = values.length > 1 ? values[1].asNumber() : 1.0;
                if (values.length == 1) { low = 0.0; high = values[0].asNumber(); }
                yield high <= low ? Value.of(low) : Value.of(ThreadLocalRandom.current().nextDouble(low, high));
            }

            // Counts UTF-16 chars of the text form.
            case "len" -> Value.of(values[0].asText().length());
            case "upper" -> Value.of(values[0].asText().toUpperCase(Locale.ROOT));
            case "lower" -> Value.of(values[0].asText().toLowerCase(Locale.ROOT));
            // Title-cases words split by space, underscore or hyphen.
            case "cap" -> Value.of(capitalise(values[0].asText()));
            case "trim" -> Value.of(values[0].asText().trim());
            case "reverse" -> Value.of(new StringBuilder(values[0].asText()).reverse().toString());
            case "sub" -> {
                String text = values[0].asText();
                // Both bounds are clamped into the text and the end never falls before the start.
                // So sub("hello", 1, 3) gives "el", sub("hello", -2) gives "hello", and
                // sub("hello", 4, 2) gives "".
                int from = Math.max(0, Math.min(text.length(), values[1].asInt()));
                int to = values.length > 2
                        ? Math.max(from, Math.min(text.length(), values[2].asInt()))
                        : text.length();
                yield Value.of(text.substring(from, to));
            }
            // The match is literal text, not a regex, and every occurrence is replaced.
            case "replace" -> Value.of(values[0].asText().replace(values[1].asText(), values[2].asText()));
            // Gives -1 when the second text does not occur.
            case "index" -> Value.of(values[0].asText().indexOf(values[1].asText()));
            case "split" -> {
                // Pattern.quote makes the separator literal, so split("a.b.c", ".", 1) gives "b".
                // String.split drops trailing empty parts, and an index outside the parts gives
                // EMPTY.
                String[] parts = values[0].asText().split(Pattern.quote(values[1].asText()));
                int at = values[2].asInt();
                yield at >= 0 && at < parts.length ? Value.of(parts[at]) : Value.EMPTY;
            }
            case "count" -> {
                String text = values[0].asText();
                String needle = values[1].asText();
                // An empty needle would make indexOf return the same position forever, so it
                // counts as zero.
                if (needle.isEmpty()) yield Value.of(0.0);
                int found = 0;
                // The search resumes after each match, so matches never overlap: count("aaaa",
                // "aa") is 2.
                for (int at = text.indexOf(needle); at >= 0; at = text.indexOf(needle, at + needle.length())) found++;
                yield Value.of(found);
            }
            // This function always ignores case, unlike the contains operator in Compare, which
            // follows the environment's setting.
            case "contains" -> Value.of(values[0].asText().toLowerCase(Locale.ROOT)
                    .contains(values[1].asText().toLowerCase(Locale.ROOT)));

            case "number" -> Value.of(values[0].asNumber());
            case "text" -> Value.of(values[0].asText());
            case "bool" -> Value.of(values[0].asBoolean());
            // Whitespace-only text also counts as empty.
            case "empty" -> Value.of(values[0].asText().isBlank());
            case "default" -> values[0].isEmpty() ? values[1] : values[0];

            // Epoch milliseconds; since subtracts its argument from this to give elapsed
            // milliseconds.
            case "now" -> Value.of(System.currentTimeMillis());
            // Formats the current moment in the JVM's default time zone and locale. An invalid
            // pattern makes format return "".
            case "time" -> Value.of(format(values.length > 0 ? values[0].asText() : "HH:mm"));
            case "date" -> Value.of(format(values.length > 0 ? values[0].asText() : "dd/MM/yyyy"));
            case "since" -> Value.of(System.currentTimeMillis() - values[0].asLong());

            // Every name in ARITY has a case above, so only unknown names reach this branch.
            default -> Value.EMPTY;
        };
    }

    private static double reduce(Value[] values, boolean minimum) {
        // Starts from the first value, which ARITY's minimum of one argument guarantees exists.
        double result = values[0].asNumber();
        for (int i = 1; i < values.length; i++) {
            double candidate = values[i].asNumber();
            result = minimum ? Math.min(result, candidate) : Math.max(result, candidate);
        }
        return result;
    }

    private static double sum(Value[] values) {
        double total = 0;
        for (Value value : values) total += value.asNumber();
        return total;
    }

    /**
     * Each letter after a space, underscore or hyphen is uppercased and every other letter
     * lowercased, so "hello wORLD-x" becomes "Hello World-X".
     */
    private static String capitalise(String text) {
        if (text.isEmpty()) return text;
        StringBuilder out = new StringBuilder(text.length());
        boolean start = true;
        for (char c : text.toCharArray()) {
            out.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            start = c == ' ' || c == '_' || c == '-';
        }
        return out.toString();
    }

    /**
     * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
     * threads.
     */
    private static String format(String pattern) {
        try {
            return new SimpleDateFormat(pattern).format(new Date());
        } catch (Exception e) {
            return "";
        }
    }
}
