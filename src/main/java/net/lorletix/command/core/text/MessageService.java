package net.lorletix.command.core.text;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.config.ConfigService;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Every text the plugin shows. Languages come from {@code lang/*.yml}; a key a
 * file on disk lacks is read from the jar's copy, then from the default
 * language, then from English. Texts use {@code <name>} placeholders and the
 * source format of {@link Text}.
 */
public final class MessageService {

    /** A {@code <name>} placeholder not escaped with a backslash. */
    private static final Pattern PLACEHOLDER = Pattern.compile("(?<!\\\\)<([A-Za-z0-9_-]+)>");
    private static final String FALLBACK = "en_US";

    private final ConfigService configs;
    /** Tag -> language, in the order the files were found. */
    private volatile Map<String, LangFile> languages = new LinkedHashMap<>();
    /** Languages chosen with /scmd lang, for the session only. */
    private final Map<UUID, String> forced = new ConcurrentHashMap<>();
    private volatile String defaultLocale = FALLBACK;
    private volatile boolean followClientLocale = true;

    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    /** Re-read the settings and every language; run after each load of the configs. */
    public void load() {
        ConfigFile config = configs.main();
        String wanted = config == null ? FALLBACK : config.getString("messages.default-locale", FALLBACK);
        followClientLocale = config == null || config.getBool("messages.follow-client-locale", true);

        Map<String, Map<String, String>> disk = new LinkedHashMap<>();
        for (ConfigFile file : configs.inFolder("lang")) {
            disk.put(tagOfFile(file.id()), flatten(file.raw()));
        }
        Map<String, Map<String, String>> jar = new HashMap<>();
        for (String path : configs.bundledLanguages()) {
            jar.put(tagOfFile(path), bundled(path));
        }
        Map<String, LangFile> loaded = new LinkedHashMap<>();
        for (String tag : disk.keySet()) {
            loaded.put(tag, new LangFile(tag, disk.get(tag), jar.getOrDefault(tag, Map.of())));
        }
        for (String tag : jar.keySet()) {
            loaded.putIfAbsent(tag, new LangFile(tag, Map.of(), jar.get(tag)));
        }
        languages = loaded;
        String matched = match(wanted);
        defaultLocale = matched == null ? FALLBACK : matched;
    }

    // ---- sending ----------------------------------------------------------------------

    public void send(CommandSender to, String key, Object... ph) {
        if (to == null) {
            return;
        }
        String text = text(to, key, ph);
        // A text blanked in the language file silences the message.
        if (!text.isEmpty()) {
            to.sendMessage(Text.component(text));
        }
    }

    /** Send text written in the source format. */
    public void sendRaw(CommandSender to, String text, Object... ph) {
        if (to == null || text == null) {
            return;
        }
        to.sendMessage(Text.component(fill(localeTagOf(to), text, ph)));
    }

    // ---- texts ------------------------------------------------------------------------

    /** The text of a key in the sender's language, placeholders filled, still in the source format. */
    public String text(CommandSender viewer, String key, Object... ph) {
        return textIn(localeTagOf(viewer), key, ph);
    }

    public String text(CommandSender viewer, Msg message) {
        return textIn(localeTagOf(viewer), message);
    }

    public String textIn(String localeTag, Msg message) {
        if (message == null) {
            return "";
        }
        if (message.literal() != null) {
            return message.literal();
        }
        return textIn(localeTag, message.key(), message.args());
    }

    /** The text of a key in the given language; an unknown key shows as itself. */
    public String textIn(String localeTag, String key, Object... ph) {
        String tag = tagOrDefault(localeTag);
        String raw = lookup(tag, key);
        return fill(tag, raw == null ? String.valueOf(key) : raw, ph);
    }

    /** The text of a key, or {@code fallback} when no language has it. Placeholders stay as written. */
    public String textOr(CommandSender viewer, String key, String fallback) {
        String raw = lookup(localeTagOf(viewer), key);
        return raw == null ? fallback : raw;
    }

    /** The text of a key as written in that language's file, or null. */
    public String rawOrNull(String localeTag, String key) {
        return lookup(tagOrDefault(localeTag), key);
    }

    public boolean has(String key) {
        return lookup(defaultLocale, key) != null;
    }

    /** A registered description of an action, requirement or placeholder, in the viewer's language. */
    public String describe(CommandSender viewer, String kind, String id, String registered) {
        String raw = lookup(localeTagOf(viewer), "describe." + kind + "." + id);
        return raw != null ? raw : registered == null ? "" : registered;
    }

    /** A readable duration such as {@code 1h 5m 3s}, with the units of the viewer's language. */
    public String duration(CommandSender viewer, long millis) {
        String tag = localeTagOf(viewer);
        long total = (Math.max(0, millis) + 999) / 1000;
        long[] amounts = {total / 86_400, total / 3_600 % 24, total / 60 % 60, total % 60};
        String[] units = {"time.day", "time.hour", "time.minute", "time.second"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                out.append(out.length() == 0 ? "" : " ").append(textIn(tag, units[i], "n", amounts[i]));
            }
        }
        return out.length() == 0 ? textIn(tag, "time.second", "n", 0) : out.toString();
    }

    /** Log lines: the message in the log language, without formatting. */
    public String logText(Msg message) {
        return Text.strip(textIn(logLocale(), message));
    }

    // ---- components -------------------------------------------------------------------

    public Component render(CommandSender viewer, String key, Object... ph) {
        return Text.component(text(viewer, key, ph));
    }

    /** Text written by users or by the code, drawn as a component; Msg values use the default language. */
    public Component parse(String text, Object... ph) {
        return text == null ? Component.empty() : Text.component(fill(defaultLocale, text, ph));
    }

    public String plain(Component component) {
        return Text.plain(component);
    }

    // ---- languages --------------------------------------------------------------------

    public Collection<LangFile> languages() {
        return Collections.unmodifiableCollection(languages.values());
    }

    public String defaultLocale() {
        return defaultLocale;
    }

    public String logLocale() {
        return defaultLocale;
    }

    /** The viewer's language: the one forced for the session, the client's, or the default. */
    public String localeTagOf(CommandSender viewer) {
        if (!(viewer instanceof Player player)) {
            return defaultLocale;
        }
        String chosen = forced.get(player.getUniqueId());
        if (chosen != null) {
            return chosen;
        }
        if (followClientLocale) {
            Locale client = player.locale();
            String matched = client == null ? null : match(client.toString());
            if (matched != null) {
                return matched;
            }
        }
        return defaultLocale;
    }

    public Locale locale(CommandSender viewer) {
        return Locale.forLanguageTag(localeTagOf(viewer).replace('_', '-'));
    }

    /** Use the given language for this player until they leave; false when no language matches. */
    public boolean force(Player player, String tag) {
        String matched = match(tag);
        if (matched == null) {
            return false;
        }
        forced.put(player.getUniqueId(), matched);
        return true;
    }

    public void forget(UUID player) {
        forced.remove(player);
    }

    /** A sound by key ({@code block.note_block.bass}) or by constant name ({@code UI_BUTTON_CLICK}); null when unknown. */
    public static Sound soundOf(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String lower = name.trim().toLowerCase(Locale.ROOT);
        NamespacedKey key = NamespacedKey.fromString(lower);
        Sound sound = key == null ? null : Registry.SOUNDS.get(key);
        if (sound != null) {
            return sound;
        }
        for (Sound candidate : Registry.SOUNDS) {
            if (candidate.getKey().getKey().replace('.', '_').equals(lower)) {
                return candidate;
            }
        }
        return null;
    }

    // ---- helpers ----------------------------------------------------------------------

    /** The raw text of a key: the language, then the default language, then English. */
    private String lookup(String tag, String key) {
        if (key == null) {
            return null;
        }
        for (String candidate : new String[] {tag, defaultLocale, FALLBACK}) {
            LangFile language = languages.get(candidate);
            String text = language == null ? null : language.get(key);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    private String tagOrDefault(String tag) {
        String matched = tag == null ? null : match(tag);
        return matched == null ? defaultLocale : matched;
    }

    /** The loaded tag for {@code it_IT}, {@code it-it} or {@code it}, or null. */
    private String match(String wanted) {
        if (wanted == null || wanted.isBlank()) {
            return null;
        }
        String normal = wanted.trim().replace('-', '_');
        String language = normal.split("_")[0];
        String partial = null;
        for (String tag : languages.keySet()) {
            if (tag.equalsIgnoreCase(normal)) {
                return tag;
            }
            if (partial == null && tag.split("_")[0].equalsIgnoreCase(language)) {
                partial = tag;
            }
        }
        return partial;
    }

    /** Fill {@code <name>} placeholders in one pass; unknown names stay as written. */
    private String fill(String tag, String text, Object... ph) {
        if (ph == null || ph.length < 2 || text.indexOf('<') < 0) {
            return text;
        }
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i + 1 < ph.length; i += 2) {
            values.put(String.valueOf(ph[i]), ph[i + 1]);
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = values.containsKey(name) ? value(tag, values.get(name)) : matcher.group();
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private String value(String tag, Object value) {
        if (value instanceof Msg message) {
            return textIn(tag, message);
        }
        if (value instanceof Double || value instanceof Float) {
            return NumberUtil.plain(((Number) value).doubleValue());
        }
        return value == null ? "" : String.valueOf(value);
    }

    /** {@code lang/it_IT.yml} and {@code lang/extra/it_IT.yml} both give {@code it_IT}. */
    private static String tagOfFile(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.toLowerCase(Locale.ROOT).endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
    }

    /** The texts of the jar's copy of a language file. */
    private Map<String, String> bundled(String path) {
        try (InputStream in = configs.resource(path)) {
            if (in == null) {
                return Map.of();
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return flatten(yaml);
        } catch (IOException | InvalidConfigurationException unreadable) {
            return Map.of();
        }
    }

    /** Every text leaf by its dotted path; a list becomes lines. */
    private static Map<String, String> flatten(ConfigurationSection section) {
        Map<String, String> texts = new HashMap<>();
        for (String key : section.getKeys(true)) {
            Object value = section.get(key);
            if (value instanceof List<?> lines) {
                StringBuilder joined = new StringBuilder();
                for (Object line : lines) {
                    joined.append(joined.length() == 0 ? "" : "\n").append(line);
                }
                texts.put(key, joined.toString());
            } else if (value != null && !(value instanceof ConfigurationSection)) {
                texts.put(key, String.valueOf(value));
            }
        }
        return texts;
    }
}
