package net.lorletix.command.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.text.TimeUtil;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One YAML file of the data folder, read when it is built. A file that cannot
 * be read counts as empty, so every getter hands back its default, and the
 * reason is kept in {@link #problems()}.
 */
public final class ConfigFile {

    private final String id;
    private final File file;
    private YamlConfiguration yaml = new YamlConfiguration();
    private final List<String> problems = new ArrayList<>();

    public ConfigFile(String id, File file) {
        this.id = id;
        this.file = file;
        reload();
    }

    /** Re-read the file in place, so anyone holding this object sees the new content. */
    public void reload() {
        problems.clear();
        YamlConfiguration fresh = new YamlConfiguration();
        try {
            fresh.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            problems.add(id + ": could not be read (" + e.getMessage() + ")");
        } catch (InvalidConfigurationException e) {
            problems.add(id + ": YAML syntax error, the file is read as empty: "
                    + String.valueOf(e.getMessage()).replaceAll("\\s+", " ").trim());
        }
        this.yaml = fresh;
    }

    /** The relative id, {@code /}-separated, e.g. {@code commands/shop/buy.yml}. */
    public String id() {
        return id;
    }

    public File file() {
        return file;
    }

    /** The whole document. */
    public ConfigurationSection raw() {
        return yaml;
    }

    /** A sub-section, or null. */
    public ConfigurationSection section(String path) {
        return yaml.getConfigurationSection(path);
    }

    public String getString(String path, String def) {
        Object value = yaml.get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public boolean getBool(String path, boolean def) {
        Object value = yaml.get(path);
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof String text && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(text);
        }
        return def;
    }

    public int getInt(String path, int def) {
        return (int) getLong(path, def);
    }

    /** The value clamped to {@code min..max}. */
    public int getInt(String path, int def, int min, int max) {
        return (int) Math.max(min, Math.min(max, getLong(path, def)));
    }

    public long getLong(String path, long def) {
        Object value = yaml.get(path);
        if (value instanceof Number number) {
            return number.longValue();
        }
        return value instanceof String text ? NumberUtil.toLong(text, def) : def;
    }

    /** A duration setting: text such as {@code 30s} or {@code 5m}, or a bare number of seconds. */
    public long getMillis(String path, long defMillis) {
        Object value = yaml.get(path);
        if (value instanceof Number number) {
            return (long) (number.doubleValue() * 1000.0);
        }
        return value == null ? defMillis : TimeUtil.millis(String.valueOf(value), defMillis);
    }

    /** Never null: empty when the key is missing or is not a list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (yaml.get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    /** Change a value in memory; null removes the whole subtree. */
    public void set(String path, Object value) {
        yaml.set(path, value);
    }

    /** Write the file now; false (with a problem kept) when that fails. */
    public boolean save() {
        try {
            yaml.save(file);
            return true;
        } catch (IOException e) {
            problems.add(id + ": could not be saved (" + e.getMessage() + ")");
            return false;
        }
    }

    public Collection<String> problems() {
        return problems;
    }
}
