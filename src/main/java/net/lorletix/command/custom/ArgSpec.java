/*
 * Describes one configured command argument (its kind, whether it is required, a default, numeric
 * bounds, allowed values and a custom error) and uses that description to check raw input and to
 * build tab-completion suggestions. The loader builds each instance once from configuration, and
 * every field is final. validate returns null for acceptable input, or else a message key with
 * placeholders. complete builds a fresh list on each call, either from the server's live players,
 * worlds and materials or from the stored values.
 */
package net.lorletix.command.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.util.Items;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * One declared command argument.
 *
 * <p>
 * 
 * <pre>
 * arguments:
 *   - name: player
 *     type: player            # word | text | int | number | bool | choice | player | offline_player | world | material | command | variable
 *     required: true
 *     default: ""
 *     min: 0                  # numeric types
 *     max: 100
 *     values: ["a", "b"]      # choice / variable source
 *     error: "&cBad!"
 * </pre>
 */
public final class ArgSpec {

    public enum Type {
        WORD, TEXT, INT, NUMBER, BOOL, CHOICE, PLAYER, OFFLINE_PLAYER, WORLD, MATERIAL, COMMAND, VARIABLE;

        /**
         * Matching trims the text, lowercases it with the root locale and turns hyphens into
         * underscores, so "Offline-Player" resolves to OFFLINE_PLAYER. Null, blank or unknown text
         * yields the caller's fallback instead of throwing.
         */
        public static Type of(final String value, final Type fallback) {
            if (value == null || value.isBlank())
                return fallback;
            return switch (value.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
                case "word", "parola" -> WORD;
                case "text", "testo", "string", "greedy" -> TEXT;
                case "int", "integer", "intero" -> INT;
                case "number", "double", "numero" -> NUMBER;
                case "bool", "boolean", "booleano" -> BOOL;
                case "choice", "scelta", "enum" -> CHOICE;
                case "player", "giocatore" -> PLAYER;
                case "offline_player", "offlineplayer", "any_player" -> OFFLINE_PLAYER;
                case "world", "mondo" -> WORLD;
                case "material", "materiale", "item" -> MATERIAL;
                case "command", "comando" -> COMMAND;
                case "variable", "variabile" -> VARIABLE;
                default -> fallback;
            };
        }
    }

    private final String name;
    private final Type type;
    private final boolean required;
    private final String fallback;
    private final double min;
    private final double max;
    private final List<String> values;
    private final String error;

    public ArgSpec(final String name, final Type type, final boolean required, final String fallback,
                   final double min, final double max, final List<String> values, final String error) {
        // The name is lowercased, and a null name becomes empty. The values list is copied with
        // List.copyOf into an unmodifiable list, so later changes to the caller's list do not
        // reach this spec, and null elements are rejected with a NullPointerException.
        this.name = name == null ? "" : name.toLowerCase(Locale.ROOT);
        this.type = type;
        this.required = required;
        this.fallback = fallback;
        this.min = min;
        this.max = max;
        this.values = values == null ? List.of() : List.copyOf(values);
        this.error = error;
    }

    public String name() {
        return name;
    }

    public Type type() {
        return type;
    }

    public boolean required() {
        return required;
    }

    public String fallback() {
        return fallback;
    }

    public String error() {
        return error;
    }

    /**
     * Only TEXT arguments report themselves as greedy.
     */
    public boolean greedy() {
        return type == Type.TEXT;
    }

    /**
     * Validate a raw value. Returns {@code null} when it is acceptable, otherwise
     * a message describing why it is not.
     */
    public Msg validate(final String raw) {
        // Blank input is an error only for a required argument. An optional blank value passes
        // with null.
        if (raw == null || raw.isBlank()) {
            return required ? Msg.of("command.argument.missing") : null;
        }
        return switch (type) {
            case INT -> {
                final Double number = NumberUtil.number(raw);
                // Only whole numbers pass: "4.0" passes as 4 and "4.5" fails. The bounds are
                // inclusive, so with min 1 and max 10 both 1 and 10 pass, while 11 produces a
                // range message.
                if (number == null || number != Math.floor(number)) {
                    yield Msg.of("command.argument.not-integer");
                }
                yield number < min || number > max ? outOfRange(true) : null;
            }
            case NUMBER -> {
                final Double number = NumberUtil.number(raw);
                if (number == null) {
                    yield Msg.of("command.argument.not-number");
                }
                yield number < min || number > max ? outOfRange(false) : null;
            }
            // The comparison runs after lowercasing, so "YES" and "On" pass; any other text fails.
            case BOOL -> switch (raw.toLowerCase(Locale.ROOT)) {
                case "true", "false", "yes", "no", "on", "off", "1", "0", "si", "sì", "si'" -> null;
                default -> Msg.of("command.argument.not-bool");
            };
            // Matching ignores case. The error lists every allowed value joined with commas, so
            // values a and b give "a, b".
            case CHOICE -> values.stream().anyMatch(value -> value.equalsIgnoreCase(raw))
                    ? null
                    : Msg.of("command.argument.choice", "values", String.join(", ", values));
            // The name must exactly match a player who is online at the moment of validation.
            case PLAYER -> Bukkit.getPlayerExact(raw) == null
                    ? Msg.of("command.argument.not-player")
                    : null;
            case WORLD -> Bukkit.getWorld(raw) == null
                    ? Msg.of("command.argument.not-world")
                    : null;
            case MATERIAL -> Items.material(raw) == null
                    ? Msg.of("command.argument.not-material")
                    : null;
            // WORD, TEXT, OFFLINE_PLAYER, COMMAND and VARIABLE accept any non-blank text.
            default -> null;
        };
    }

    /**
     * An infinite bound counts as absent, which is how the loader encodes an unset min or max, and
     * the message key is chosen to match: range, at-least or at-most. For INT the bounds are shown
     * truncated to whole numbers, so a min of 1.9 displays as 1.
     */
    private Msg outOfRange(final boolean whole) {
        final boolean hasMin = !Double.isInfinite(min);
        final boolean hasMax = !Double.isInfinite(max);
        final Object low = whole ? Long.valueOf((long) min) : NumberUtil.plain(min);
        final Object high = whole ? Long.valueOf((long) max) : NumberUtil.plain(max);
        if (hasMin && hasMax) {
            return Msg.of("command.argument.range", "min", low, "max", high);
        }
        if (hasMin) {
            return Msg.of("command.argument.at-least", "min", low);
        }
        return Msg.of("command.argument.at-most", "max", high);
    }

    /** Suggestions for the argument at this position. */
    public List<String> complete(final CommandCore core, final String partial) {
        final List<String> out = new ArrayList<>();
        switch (type) {
            case BOOL -> {
                out.add("si");
                out.add("no");
            }
            case CHOICE -> out.addAll(values);
            case PLAYER -> {
                for (final Player player : Bukkit.getOnlinePlayers()) {
                    out.add(player.getName());
                }
            }
            // Offline-player names come from the core's variable store rather than from the
            // server.
            case OFFLINE_PLAYER -> out.addAll(core.variables().knownNames(60));
            case WORLD -> {
                for (final World world : Bukkit.getWorlds()) {
                    out.add(world.getName());
                }
            }
            case MATERIAL -> {
                // Material suggestions start only after two typed characters, match by uppercased
                // prefix and stop at 60 entries, so "di" lists names that start with DI.
                if (partial.length() >= 2) {
                    final String needle = partial.toUpperCase(Locale.ROOT);
                    for (final Material material : Material.values()) {
                        if (material.name().startsWith(needle)) {
                            out.add(material.name());
                        }
                        if (out.size() >= 60) {
                            break;
                        }
                    }
                }
            }
            case COMMAND -> out.addAll(core.commands().names());
            // VARIABLE suggests the same configured values as CHOICE, but validate does not limit
            // input to those values.
            case VARIABLE -> out.addAll(values);
            default -> {
            }
        }
        return out;
    }

    /** Describe the argument in a usage line. */
    public String describe() {
        // Required arguments render as <name> and optional ones as [name], for example "<player>
        // [amount]".
        return required ? "<" + name + ">" : "[" + name + "]";
    }
}
