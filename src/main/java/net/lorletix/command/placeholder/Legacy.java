package net.lorletix.command.placeholder;

import java.util.Locale;
import java.util.Map;

/**
 * The legacy {@code $name} / {@code $argN} placeholder set, translated to the
 * canonical placeholder heads.
 *
 * <p>{@code $player} is looked up by name, while {@code $arg2} is argument number
 * two — told apart by the {@code arg} prefix followed only by digits.</p>
 */
public final class Legacy {

    /**
     * Keys are lower-case because translate lower-cases before the lookup. Several names share one
     * head, for example "name" and "player".
     */
    private static final Map<String, String> TABLE = Map.ofEntries(
            Map.entry("player", "player"),
            Map.entry("sender", "sender"),
            Map.entry("displayname", "displayname"),
            Map.entry("name", "player"),
            Map.entry("uuid", "uuid"),
            Map.entry("world", "world"),
            Map.entry("worldname", "world"),
            Map.entry("x", "x"),
            Map.entry("y", "y"),
            Map.entry("z", "z"),
            Map.entry("health", "health"),
            Map.entry("maxhealth", "maxhealth"),
            Map.entry("food", "food"),
            Map.entry("level", "level"),
            Map.entry("exp", "exp"),
            Map.entry("gamemode", "gamemode"),
            Map.entry("ip", "ip"),
            Map.entry("ping", "ping"),
            Map.entry("money", "money"),
            Map.entry("online", "server_online"),
            Map.entry("maxplayers", "server_max"),
            Map.entry("time", "time"),
            Map.entry("date", "date"),
            Map.entry("args", "args"),
            Map.entry("argslength", "argslength"),
            Map.entry("iteminhand", "item"),
            Map.entry("group", "group"),
            Map.entry("prefix", "prefix"),
            Map.entry("suffix", "suffix"),
            Map.entry("version", "server_version")
    );

    private Legacy() {
    }

    /** @return the canonical head for a {@code $name} / {@code $argN}, or null */
    public static String translate(String name) {
        // Null means "not a legacy placeholder", and the caller then leaves the text as written.
        if (name == null || name.isEmpty()) return null;
        String lower = name.toLowerCase(Locale.ROOT);

        // $arg2 means argument number two; the arg prefix beats the table.
        if (lower.startsWith("arg") && lower.length() > 3) {
            String tail = lower.substring(3);
            boolean digits = true;
            for (int i = 0; i < tail.length(); i++) {
                // Character.isDigit also accepts non-ASCII digits.
                if (!Character.isDigit(tail.charAt(i))) {
                    digits = false;
                    break;
                }
            }
            // "ARG02" becomes "arg02", so the leading zero is kept.
            if (digits) return "arg" + tail;
        }

        return TABLE.get(lower);
    }
}
