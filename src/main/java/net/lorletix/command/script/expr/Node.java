/*
 * Evaluates the parsed tree, with each node computing a Value from its children against an Env.
 * Placeholder and reference leaves ask the Env for text on every evaluation, and Env.NONE answers
 * "". And and Or skip the right side when the left decides the result. Compare's text operators
 * follow the Env's case setting, and Call hands its name and unevaluated arguments to Functions.
 */
package net.lorletix.command.script.expr;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public interface Node {

    Value eval(Env env);

    record Literal(Value value) implements Node {
        @Override public Value eval(Env env) { return value; }
    }

    record Placeholder(String key) implements Node {
        @Override public Value eval(Env env) { return Value.of(env.placeholder(key)); }
    }

    record Papi(String key) implements Node {
        @Override public Value eval(Env env) { return Value.of(env.papi(key)); }
    }

    record Not(Node inner) implements Node {
        @Override public Value eval(Env env) { return Value.of(!inner.eval(env).asBoolean()); }
    }

    record Negate(Node inner) implements Node {
        @Override public Value eval(Env env) { return Value.of(-inner.eval(env).asNumber()); }
    }

    record And(Node left, Node right) implements Node {
        @Override public Value eval(Env env) {
            // Java's && short-circuits, so the right side is not evaluated when the left is false;
            // Or likewise skips it when the left is true.
            return Value.of(left.eval(env).asBoolean() && right.eval(env).asBoolean());
        }
    }

    record Or(Node left, Node right) implements Node {
        @Override public Value eval(Env env) {
            return Value.of(left.eval(env).asBoolean() || right.eval(env).asBoolean());
        }
    }

    record Compare(String operator, Node left, Node right) implements Node {
        @Override
        public Value eval(Env env) {
            Value a = left.eval(env);
            Value b = right.eval(env);
            // Both sides are evaluated, left first, before the operator is looked at.
            boolean ignoreCase = env.caseInsensitive();
            return switch (operator) {
                case "==", "="          -> Value.of(a.equalTo(b, ignoreCase));
                case "!=", "<>"         -> Value.of(!a.equalTo(b, ignoreCase));
                case ">"                -> Value.of(a.compare(b, ignoreCase) > 0);
                case ">="               -> Value.of(a.compare(b, ignoreCase) >= 0);
                case "<"                -> Value.of(a.compare(b, ignoreCase) < 0);
                case "<="               -> Value.of(a.compare(b, ignoreCase) <= 0);
                case "contains"         -> Value.of(contains(a.asText(), b.asText(), ignoreCase));
                case "startswith"       -> Value.of(ignoreCase
                        ? a.asText().toLowerCase(Locale.ROOT).startsWith(b.asText().toLowerCase(Locale.ROOT))
                        : a.asText().startsWith(b.asText()));
                case "endswith"         -> Value.of(ignoreCase
                        ? a.asText().toLowerCase(Locale.ROOT).endsWith(b.asText().toLowerCase(Locale.ROOT))
                        : a.asText().endsWith(b.asText()));
                // find accepts a match anywhere, so "abc" matches "b". Matching is case-sensitive
                // whatever the Env says, the regex is compiled on every evaluation, and invalid
                // syntax gives false.
                case "matches", "=~"    -> Value.of(matches(a.asText(), b.asText()));
                // The right side is a comma list with each entry trimmed, so "Bob" in " alice, bob
                // " is true when case is ignored.
                case "in"               -> Value.of(inList(a.asText(), b.asText(), ignoreCase));
                // Unknown operators compare as false.
                default                 -> Value.FALSE;
            };
        }

        private static boolean contains(String haystack, String needle, boolean ignoreCase) {
            return ignoreCase
                    ? haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT))
                    : haystack.contains(needle);
        }

        private static boolean matches(String text, String regex) {
            try {
                return Pattern.compile(regex).matcher(text).find();
            } catch (PatternSyntaxException e) {
                return false;
            }
        }

        /**
         * Both the needle and every list entry are trimmed before comparing.
         */
        private static boolean inList(String needle, String list, boolean ignoreCase) {
            for (String part : list.split(",")) {
                String candidate = part.trim();
                if (ignoreCase ? candidate.equalsIgnoreCase(needle.trim()) : candidate.equals(needle.trim())) {
                    return true;
                }
            }
            return false;
        }
    }

    record Arithmetic(char operator, Node left, Node right) implements Node {
        @Override
        public Value eval(Env env) {
            Value a = left.eval(env);
            Value b = right.eval(env);
            // `+` concatenates text when either side is not a number.
            if (operator == '+' && (!a.isNumber() || !b.isNumber())) {
                return Value.of(a.asText() + b.asText());
            }
            double x = a.asNumber();
            double y = b.asNumber();
            return switch (operator) {
                case '+' -> Value.of(x + y);
                case '-' -> Value.of(x - y);
                case '*' -> Value.of(x * y);
                // Division or remainder by zero gives 0 instead of Infinity or NaN. Java's
                // remainder takes the dividend's sign, so -7 % 3 is -1.
                case '/' -> Value.of(y == 0.0 ? 0.0 : x / y);
                case '%' -> Value.of(y == 0.0 ? 0.0 : x % y);
                case '^' -> Value.of(Math.pow(x, y));
                default  -> Value.EMPTY;
            };
        }
    }

    record Call(String name, List<Node> arguments) implements Node {
        @Override
        public Value eval(Env env) {
            // The name is passed as written, and Functions lowercases it before matching.
            return Functions.call(name, arguments, env);
        }
    }
}
