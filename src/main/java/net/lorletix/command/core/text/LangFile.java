package net.lorletix.command.core.text;

import java.util.Locale;
import java.util.Map;

/**
 * One language: the texts of its file in the data folder, backed by the
 * copy in the jar for keys the file on disk does not have.
 */
public final class LangFile {

    private final String tag;
    private final Map<String, String> onDisk;
    private final Map<String, String> bundled;

    LangFile(String tag, Map<String, String> onDisk, Map<String, String> bundled) {
        this.tag = tag;
        this.onDisk = onDisk;
        this.bundled = bundled;
    }

    /** The tag, e.g. {@code it_IT}. */
    public String tag() {
        return tag;
    }

    /** The language's own name for itself, e.g. {@code Italiano (Italia)}. */
    public String displayName() {
        Locale locale = Locale.forLanguageTag(tag.replace('_', '-'));
        String name = locale.getDisplayName(locale);
        return name.isEmpty() ? tag : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /** The text of a key, or null when neither copy has it. */
    String get(String key) {
        String text = onDisk.get(key);
        return text != null ? text : bundled.get(key);
    }
}
