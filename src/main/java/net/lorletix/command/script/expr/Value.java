/*
 * Wraps each expression value as text and, when that text parses as a number, also as a double,
 * decided once at construction. Numeric comparison and equality apply only when both sides have a
 * number; otherwise the text is compared. Values built from doubles get their text from plain(),
 * so 2.0 shows as 2.
 */
package net.lorletix.command.script.expr;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Значение, с которым работает выражение. Внутри оно хранится как строка,
 * но для числовых строк заранее разбираем число. Тогда "10" > "9" работает как число, а "abc" < "abd" — как текст.
 */
public final class Value {

    /** Пустое значение. */
    public static final Value EMPTY = new Value("");

    /**
     * Shared instances; of(boolean) always returns one of these two.
     */
    public static final Value TRUE = new Value("true");
    public static final Value FALSE = new Value("false");

    private final String text;

    /** null, если в строке не число. */
    private final Double number;

    /**
     * Null text becomes empty, and the number is parsed once here.
     */
    private Value(String text) {
        this.text = text == null ? "" : text;
        this.number = parse(this.text);
    }

    /**
     * The double is kept as is; only its display text is formatted.
     */
    private Value(double value) {
        this.number = value;
        this.text = plain(value);
    }

    public static Value of(String text) {
        // Null and empty text reuse EMPTY rather than creating a new value.
        return text == null || text.isEmpty() ? EMPTY : new Value(text);
    }

    public static Value of(double number) {
        return new Value(number);
    }

    public static Value of(boolean value) {
        return value ? TRUE : FALSE;
    }

    private static Double parse(String text) {
        if (text.isEmpty()) return null;
        char first = text.charAt(0);
        // Only text that starts with a digit, sign or dot is tried, so "Infinity" and "NaN" stay
        // text, and a leading space also keeps the text from being a number.
        if (!(Character.isDigit(first) || first == '-' || first == '+' || first == '.')) return null;
        try {
            // A comma is accepted as the decimal separator: "2,5" parses as 2.5.
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public boolean isNumber() {
        return number != null;
    }

    public double asNumber() {
        // Text that is not a number reads as 0.
        return number == null ? 0 : number;
    }

    public int asInt() {
        // Rounds half up through Math.round: 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(asNumber());
    }

    public long asLong() {
        return Math.round(asNumber());
    }

    public String asText() {
        return text;
    }

    /** Число — правда, если не 0; текст — правда только для "true", "yes", "on", "1", "y". */
    public boolean asBoolean() {
        // A parsed number decides on its own, so "0" is false and "0.5" is true; the word list
        // applies only to non-numeric text.
        if (number != null) return number != 0;
        return switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on", "1", "y" -> true;
            default -> false;
        };
    }

    public boolean isEmpty() {
        return text.isEmpty();
    }

    /** Сравнение с умом: числа — числом, всё прочее — текстом. */
    public int compare(Value other, boolean ignoreCase) {
        // Mixed pairs fall back to text order, so "10" against "abc" compares as strings.
        if (this.isNumber() && other.isNumber()) {
            return Double.compare(this.asNumber(), other.asNumber());
        }
        return ignoreCase ? this.text.compareToIgnoreCase(other.text) : this.text.compareTo(other.text);
    }

    public boolean equalTo(Value other, boolean ignoreCase) {
        if (this.isNumber() && other.isNumber()) {
            // Numbers within 1e-9 of each other count as equal, so 0.1 + 0.2 equals 0.3.
            return Math.abs(this.asNumber() - other.asNumber()) < 1.0E-9;
        }
        return ignoreCase ? this.text.equalsIgnoreCase(other.text) : this.text.equals(other.text);
    }

    /** Число без хвоста из нулей: 2.0 становится 2, 2.5 так и остаётся. */
    public static String plain(double number) {
        if (Double.isNaN(number)) return "0";
        if (Double.isInfinite(number)) return number > 0 ? "Infinity" : "-Infinity";
        // Whole numbers smaller than 1e15 in size print through long, which drops ".0"; larger
        // ones skip this step.
        if (number == Math.rint(number) && Math.abs(number) < 1.0E15) {
            return String.valueOf((long) number);
        }
        String raw = String.valueOf(number);
        // Scientific notation is expanded, so 1.0E20 becomes 100000000000000000000.
        if (raw.contains("E")) {
            return new BigDecimal(number).toPlainString();
        }
        return raw;
    }

    @Override
    public String toString() {
        return text;
    }
}
