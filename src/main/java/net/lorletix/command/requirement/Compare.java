package net.lorletix.command.requirement;

import java.util.Locale;

import net.lorletix.command.core.text.NumberUtil;

/**
 * Comparaciones de números y cadenas que usan los requisitos.
 */
public final class Compare {

    private Compare() {}

    /**
     * Compara un valor contra una expresión con operador.
     *
     * Acepta: {@code >=}, {@code <=}, {@code >}, {@code <}, {@code =}, {@code ==}, {@code !=},
     * un rango con guión ({@code 100-500}), o un número suelto, que se toma
     * por un mínimo.
     */
    public static boolean number(double value, String spec) {

        // A missing or blank spec is no condition at all and always passes.
        if (spec == null || spec.isBlank()) {
            return true;
        }

        String expression = spec.trim();
        String operator = "";

        // Two-character operators are tried first, so ">=5" is not read as ">" against "=5".
        if (expression.startsWith(">=") || expression.startsWith("<=")
                || expression.startsWith("!=") || expression.startsWith("==")) {
            operator = expression.substring(0, 2);
            expression = expression.substring(2).trim();
        } else if (expression.startsWith(">") || expression.startsWith("<")
                || expression.startsWith("=")) {
            operator = expression.substring(0, 1);
            expression = expression.substring(1).trim();
        }

        if (operator.isEmpty()) {

            // The search starts after a leading minus, so "-5" stays a negative number while
            // "-10-20" is the range -10 to 20, both ends included. A bound that does not parse
            // takes the fallback, leaving that side open.
            int dash = expression.indexOf('-', expression.startsWith("-") ? 1 : 0);

            if (dash > 0) {
                double low = NumberUtil.toDouble(expression.substring(0, dash), Double.NEGATIVE_INFINITY);
                double high = NumberUtil.toDouble(expression.substring(dash + 1), Double.POSITIVE_INFINITY);
                return value >= low && value <= high;
            }
        }

        // A target that does not parse compares as 0.
        double target = NumberUtil.toDouble(expression, 0);

        return switch (operator) {
            case ">" -> value > target;
            case ">=" -> value >= target;
            case "<" -> value < target;
            case "<=" -> value <= target;
            // Equality allows a 1e-9 tolerance to absorb rounding in doubles.
            case "=", "==" -> Math.abs(value - target) < 1.0E-9;
            case "!=" -> Math.abs(value - target) >= 1.0E-9;
            // With no operator a bare number is a minimum, so "10" passes for 10 and above.
            default -> value >= target;
        };
    }

    /**
     * Comprueba si un valor pertenece a una lista separada por comas, ignorando
     * mayúsculas. Vacía significa "cualquier valor vale".
     *
     * Un valor precedido por {@code !} se rechaza, y si la lista está hecha
     * solo de rechazos, se acepta todo lo demás.
     */
    public static boolean list(String value, String spec) {

        if (spec == null || spec.isBlank()) {
            return true;
        }

        // A null value compares as the empty string.
        String candidate = value == null ? "" : value.trim();
        boolean hasInclusive = false;
        boolean matchedInclusive = false;

        for (String raw : spec.split(",")) {

            String entry = raw.trim();

            if (entry.isEmpty()) {
                continue;
            }

            // An exclusion rejects at once, whatever its position in the list.
            if (entry.startsWith("!")) {
                if (candidate.equalsIgnoreCase(entry.substring(1).trim())) {
                    return false;
                }
                continue;
            }

            hasInclusive = true;

            if (candidate.equalsIgnoreCase(entry)) {
                matchedInclusive = true;
            }
        }

        // A list of only exclusions, such as "!a,!b", accepts anything else, so "c" passes. With
        // any plain entry present, the value must match one of them.
        return !hasInclusive || matchedInclusive;
    }

    /**
     * Interpreta un booleano de YAML con sus variantes: "true", "yes", "on"
     * o "1", y sus contrarios. Lo que no se reconozca devuelve {@code fallback}.
     */
    public static boolean bool(String spec, boolean fallback) {

        if (spec == null || spec.isBlank()) {
            return fallback;
        }

        return switch (spec.trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on", "1" -> true;
            case "false", "no", "off", "0" -> false;
            default -> fallback;
        };
    }

    /**
     * Compara dos textos con operador.
     *
     * Si valen como número, compara como número ({@code "12" >= "9"} es cierto,
     * que en texto sería falso porque "12" va antes que "9").
     *
     * Si no hay operador, se toma como pertenencia a una lista.
     */
    public static boolean text(String value, String spec) {

        if (spec == null || spec.isBlank()) {
            return true;
        }

        String expression = spec.trim();

        // Order matters here: "!=", ">=" and "<=" must be tried before "=", ">" and "<", or "a>=b"
        // would split at ">".
        for (String operator : new String[]{"!=", "==", ">=", "<=", ">", "<", "="}) {

            int at = expression.indexOf(operator);

            // A missing operator is skipped. One at the very start has no left side, so "!=a"
            // compares the value against "a".
            if (at < 0) {
                continue;
            }

            String left = expression.substring(0, at).trim();
            String right = expression.substring(at + operator.length()).trim();

            // The text left of the operator is not compared; the value is compared against the
            // right side. A null value fails.
            if (left.isEmpty() || value != null) {
                return apply(value, operator, right);
            }

            return false;
        }

        // Without an operator, the spec is read as a comma list, as in list().
        return list(value, expression);
    }

    private static boolean apply(String value, String operator, String target) {

        String left = value == null ? "" : value.trim();

        // Sides compare as numbers only when both parse. Otherwise they use case-insensitive text
        // order, where "12" sorts before "9".
        boolean numeric = NumberUtil.isNumber(left) && NumberUtil.isNumber(target);

        if (numeric) {

            double leftNumber = NumberUtil.toDouble(left, 0);
            double rightNumber = NumberUtil.toDouble(target, 0);

            return switch (operator) {
                case ">" -> leftNumber > rightNumber;
                case ">=" -> leftNumber >= rightNumber;
                case "<" -> leftNumber < rightNumber;
                case "<=" -> leftNumber <= rightNumber;
                case "!=" -> Math.abs(leftNumber - rightNumber) >= 1.0E-9;
                default -> Math.abs(leftNumber - rightNumber) < 1.0E-9;
            };
        }

        int comparison = left.compareToIgnoreCase(target);

        return switch (operator) {
            case ">" -> comparison > 0;
            case ">=" -> comparison >= 0;
            case "<" -> comparison < 0;
            case "<=" -> comparison <= 0;
            case "!=" -> comparison != 0;
            default -> comparison == 0;
        };
    }
}
