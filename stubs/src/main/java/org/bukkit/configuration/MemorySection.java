// Stand-in for Paper's API: a section backed by an insertion-ordered map.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** For a root configuration only. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    public static String createPath(ConfigurationSection section, String key) {
        String parentPath = section.getCurrentPath();
        if (parentPath == null || parentPath.isEmpty()) {
            return key == null ? "" : key;
        }
        return key == null || key.isEmpty() ? parentPath : parentPath + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (this.root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.addAll(defaults.getKeys(deep));
            }
        }
        mapChildrenKeys(result, this, deep);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (this.root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) {
                result.putAll(defaults.getValues(deep));
            }
        }
        mapChildrenValues(result, this, deep);
        return result;
    }

    private void mapChildrenKeys(Set<String> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            output.add(relative(section, entry.getKey()));
            if (deep && entry.getValue() instanceof MemorySection sub) {
                mapChildrenKeys(output, sub, true);
            }
        }
    }

    private void mapChildrenValues(Map<String, Object> output, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String key = relative(section, entry.getKey());
            output.remove(key);
            output.put(key, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection sub) {
                mapChildrenValues(output, sub, true);
            }
        }
    }

    private String relative(MemorySection section, String key) {
        String full = createPath(section, key);
        return this.fullPath.isEmpty() ? full : full.substring(this.fullPath.length() + 1);
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        if (this.root.options().copyDefaults()) {
            return contains(path);
        }
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return this.fullPath;
    }

    @Override
    public String getName() {
        return this.path;
    }

    @Override
    public Configuration getRoot() {
        return this.root;
    }

    @Override
    public ConfigurationSection getParent() {
        return this.parent;
    }

    @Override
    public void addDefault(String path, Object value) {
        this.root.addDefault(createPath(this, path), value);
    }

    @Override
    public ConfigurationSection getDefaultSection() {
        Configuration defaults = this.root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(this.fullPath)) {
            return defaults.getConfigurationSection(this.fullPath);
        }
        return null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        // A null path fails here with NullPointerException, while Bukkit rejects it first with
        // IllegalArgumentException.
        if (path.isEmpty()) {
            return this;
        }
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            // Sections along the path are found only among stored values, so nothing is created;
            // Bukkit walks them with getConfigurationSection, which creates an empty section in
            // this configuration when the defaults hold a section at that point.
            ConfigurationSection section = getSectionRaw(path.substring(0, dot));
            return section == null ? def : section.get(path.substring(dot + 1), def);
        }
        Object value = this.map.get(path);
        return value == null ? def : value;
    }

    private ConfigurationSection getSectionRaw(String path) {
        MemorySection section = this;
        for (String part : path.split("\\.", -1)) {
            Object value = section.map.get(part);
            if (!(value instanceof MemorySection next)) {
                return null;
            }
            section = next;
        }
        return section;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored under the empty key in this stub; Bukkit refuses an empty path
        // with IllegalArgumentException.
        int dot = path.lastIndexOf('.');
        MemorySection section = this;
        if (dot >= 0) {
            for (String part : path.substring(0, dot).split("\\.", -1)) {
                Object next = section.map.get(part);
                if (next instanceof MemorySection sub) {
                    section = sub;
                } else {
                    if (value == null) {
                        return;
                    }
                    section = (MemorySection) section.createSection(part);
                }
            }
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // An empty path adds a child under the empty key whose full path is the same as this
        // section's; Bukkit refuses an empty path with IllegalArgumentException.
        int dot = path.lastIndexOf('.');
        MemorySection section = this;
        if (dot >= 0) {
            for (String part : path.substring(0, dot).split("\\.", -1)) {
                Object next = section.map.get(part);
                section = next instanceof MemorySection sub ? sub : (MemorySection) section.createSection(part);
            }
        }
        String key = path.substring(dot + 1);
        MemorySection result = new MemorySection(section, key);
        section.map.put(key, result);
        return result;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> sub) {
                section.createSection(entry.getKey().toString(), sub);
            } else {
                section.set(entry.getKey().toString(), entry.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** Strings and primitive wrappers of the list as strings; empty when absent. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                // Any Number passes this test, so a BigInteger or BigDecimal element is kept as
                // text here; Bukkit keeps only strings and the eight primitive wrapper types and
                // drops those.
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<?> list = getList(path);
        List<Integer> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                // A Character element is dropped in this stub, whereas Bukkit adds its char code
                // to the list.
                if (o instanceof Number n) {
                    result.add(n.intValue());
                } else if (o instanceof String s) {
                    try {
                        // The text is trimmed first, so " 7" gives 7 here; Bukkit parses the
                        // string as it stands and skips such an entry.
                        result.add(Integer.valueOf(s.trim()));
                    } catch (NumberFormatException ignored) {
                        // skipped, as in Bukkit
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection s ? s : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    protected Object getDefault(String path) {
        Configuration defaults = this.root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + this.fullPath + "', root='"
                + this.root.getClass().getSimpleName() + "']";
    }
}
