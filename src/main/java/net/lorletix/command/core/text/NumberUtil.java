package net.lorletix.command.core.text;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/** Reading and writing numbers typed by users or stored in variables. */
public final class NumberUtil {

    /** A plain decimal number: an optional sign, digits with an optional fraction, an optional exponent. */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
    private static final String[] SUFFIXES = {"", "k", "M", "B", "T"};

    private NumberUtil() {
    }

    /** The number in {@code text}, or null when it is blank or not a number. */
    public static Double number(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        return NUMBER.matcher(trimmed).matches() ? Double.valueOf(trimmed) : null;
    }

    public static boolean isNumber(String text) {
        return number(text) != null;
    }

    public static double toDouble(String text, double fallback) {
        Double value = number(text);
        return value == null ? fallback : value;
    }

    /** A whole number; a fraction is cut off ({@code "2.7"} gives 2). */
    public static long toLong(String text, long fallback) {
        Double value = number(text);
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(text.trim().startsWith("+") ? text.trim().substring(1) : text.trim());
        } catch (NumberFormatException notWhole) {
            return value.longValue();
        }
    }

    /** A locale-free form: no exponent, no trailing zeros ({@code 5.0} gives {@code "5"}). */
    public static String plain(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.valueOf((long) value);
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /** Grouped and with at most two decimals, as the language writes it. */
    public static String format(double value, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.ROOT : locale);
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    /** Shortened: 1200 gives {@code 1.2k}, 3500000 gives {@code 3.5M}. */
    public static String compact(double value) {
        double size = Math.abs(value);
        int step = 0;
        while (size >= 1000 && step < SUFFIXES.length - 1) {
            size /= 1000;
            step++;
        }
        double shown = Math.floor(size * 10) / 10;
        return (value < 0 ? "-" : "") + plain(shown) + SUFFIXES[step];
    }
}
