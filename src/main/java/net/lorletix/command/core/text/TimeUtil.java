package net.lorletix.command.core.text;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations written by users: {@code 30s}, {@code 5m}, {@code 1h30m}, {@code 2d},
 * {@code 1w}, {@code 500ms}, {@code 10t} (ticks of 50 ms). A bare number is seconds.
 */
public final class TimeUtil {

    private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(ms|t|s|m|h|d|w)");
    private static final Pattern WHOLE = Pattern.compile("(\\s*\\d+(?:\\.\\d+)?\\s*(ms|t|s|m|h|d|w))+\\s*");

    private TimeUtil() {
    }

    /** The duration in milliseconds, or {@code fallback} when the text does not read as one. */
    public static long millis(String text, long fallback) {
        Duration duration = parse(text);
        return duration == null ? fallback : duration.toMillis();
    }

    /** The duration, or null when the text does not read as one. */
    public static Duration parse(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String lower = text.trim().toLowerCase(Locale.ROOT);
        Double seconds = NumberUtil.number(lower);
        if (seconds != null) {
            return seconds < 0 ? null : Duration.ofMillis(Math.round(seconds * 1000));
        }
        if (!WHOLE.matcher(lower).matches()) {
            return null;
        }
        double millis = 0;
        Matcher part = PART.matcher(lower);
        while (part.find()) {
            double amount = Double.parseDouble(part.group(1));
            millis += amount * switch (part.group(2)) {
                case "ms" -> 1;
                case "t" -> 50;
                case "s" -> 1_000;
                case "m" -> 60_000;
                case "h" -> 3_600_000;
                case "d" -> 86_400_000;
                default -> 604_800_000;
            };
        }
        return Duration.ofMillis(Math.round(millis));
    }

    /** Time left as a clock: {@code 04:05}, {@code 1:02:03}, {@code 2d 01:02:03}. Negative counts as zero. */
    public static String clock(long millis) {
        long total = (Math.max(0, millis) + 999) / 1000;
        long days = total / 86_400;
        long hours = total / 3_600 % 24;
        long minutes = total / 60 % 60;
        long seconds = total % 60;
        if (days > 0) {
            return String.format(Locale.ROOT, "%dd %02d:%02d:%02d", days, hours, minutes, seconds);
        }
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }
}
