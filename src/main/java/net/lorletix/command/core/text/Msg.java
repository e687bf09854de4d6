package net.lorletix.command.core.text;

/**
 * A message that is not drawn yet: a key with name/value pairs, translated
 * when it is shown, or a literal text that is never translated. Values may be
 * other messages, drawn in the same language.
 */
public final class Msg {

    private final String key;
    private final String literal;
    private final Object[] args;

    private Msg(String key, String literal, Object[] args) {
        this.key = key;
        this.literal = literal;
        this.args = args;
    }

    /** A translatable message: the key, then name, value, name, value... */
    public static Msg of(String key, Object... nameValuePairs) {
        return new Msg(key, null, nameValuePairs == null ? new Object[0] : nameValuePairs.clone());
    }

    /** Fixed text, shown as it is. Null text gives null, so an absent hint stays absent. */
    public static Msg literal(String text) {
        return text == null ? null : new Msg(null, text, new Object[0]);
    }

    /** The key, or null for a literal. */
    String key() {
        return key;
    }

    /** The literal text, or null for a keyed message. */
    String literal() {
        return literal;
    }

    Object[] args() {
        return args;
    }

    /**
     * A stable text form: the literal text, or the key followed by its pairs,
     * e.g. {@code note.unknown-sound{value=boom}}.
     */
    public String signature() {
        if (literal != null) {
            return literal;
        }
        if (args.length == 0) {
            return key;
        }
        StringBuilder out = new StringBuilder(key).append('{');
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(args[i]).append('=').append(args[i + 1]);
        }
        return out.append('}').toString();
    }

    /** Plain rendering without translation. */
    @Override
    public String toString() {
        return signature();
    }
}
