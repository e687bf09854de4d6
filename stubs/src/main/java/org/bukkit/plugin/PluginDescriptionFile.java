// Stand-in for Paper's API: the contents of a plugin.yml.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final List<String> authors;
    private final String apiVersion;
    private final List<String> depend;
    private final List<String> softDepend;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
        this.description = null;
        this.authors = List.of();
        this.apiVersion = null;
        this.depend = List.of();
        this.softDepend = List.of();
    }

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object loaded = new Yaml().load(stream);
            if (!(loaded instanceof Map<?, ?> m)) {
                throw new InvalidDescriptionException("plugin.yml is not a map");
            }
            map = m;
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        // The name is kept as given. Bukkit also rejects invalid characters and turns spaces into
        // underscores, and it refuses a main class in the org.bukkit namespace.
        this.name = required(map, "name");
        this.version = required(map, "version");
        this.main = required(map, "main");
        this.description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        List<String> authorList = new ArrayList<>();
        if (map.get("author") != null) {
            authorList.add(String.valueOf(map.get("author")));
        }
        authorList.addAll(list(map, "authors"));
        this.authors = List.copyOf(authorList);
        this.apiVersion = map.get("api-version") == null ? null : String.valueOf(map.get("api-version"));
        this.depend = list(map, "depend");
        this.softDepend = list(map, "softdepend");
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return String.valueOf(value);
    }

    private static List<String> list(Map<?, ?> map, String key) {
        Object value = map.get(key);
        List<String> out = new ArrayList<>();
        // A single non-list value becomes a one-entry list here, where Bukkit rejects it as the
        // wrong type.
        if (value instanceof List<?> l) {
            l.forEach(o -> out.add(String.valueOf(o)));
        } else if (value != null) {
            out.add(String.valueOf(value));
        }
        return List.copyOf(out);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    public String getMain() {
        return this.main;
    }

    @Override
    public String getMainClass() {
        return this.main;
    }

    public String getFullName() {
        return this.name + " v" + this.version;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public List<String> getAuthors() {
        return this.authors;
    }

    @Override
    public String getAPIVersion() {
        return this.apiVersion;
    }

    @Override
    public List<String> getPluginDependencies() {
        return this.depend;
    }

    @Override
    public List<String> getPluginSoftDependencies() {
        return this.softDepend;
    }
}
