package net.lorletix.command.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Brings the user's copy of each bundled file to the version the plugin ships,
 * keeping the user's values. The shipped text of the last version taken into
 * account is kept under {@code .defaults/}; comparing the user's copy with it
 * tells a value the user changed from an old default:
 * <ul>
 *   <li>a setting new in this version is added;</li>
 *   <li>a setting the user left at its old default takes the new default;</li>
 *   <li>a setting the user changed, added or deleted stays as the user has it;</li>
 *   <li>a retired setting is removed and its note reported.</li>
 * </ul>
 * What happened to each file goes to {@code PORTING-<version>.txt}.
 */
public final class ConfigPorter {

    private final File dataFolder;
    private final String pluginName;
    private final String version;
    /** Old path -> new path: the user's value moves along. */
    private final Map<String, String> renamed;
    /** Retired path -> the note reported when a file still holds it. */
    private final Map<String, String> retiredNotes;
    /** Paths where the shipped value always wins over the user's. */
    private final Set<String> replaced;
    private final Consumer<String> log;
    private final List<String> report = new ArrayList<>();

    public ConfigPorter(File dataFolder, String pluginName, String version, Map<String, String> renamed,
                        Map<String, String> retiredNotes, Set<String> replaced, Consumer<String> log) {
        this.dataFolder = dataFolder;
        this.pluginName = pluginName;
        this.version = version;
        this.renamed = renamed;
        this.retiredNotes = retiredNotes;
        this.replaced = replaced;
        this.log = log;
    }

    /** The jar's text of a bundled file, which {@link #port} falls back to; null when the jar lacks it. */
    public static String history(Function<String, String> resourceReader, String relative) {
        return resourceReader.apply(relative);
    }

    /** Move the data-folder copy of {@code relative} to the shipped text, keeping the user's values. */
    public void port(String relative, String shipped, String history) throws IOException {
        String target = shipped != null ? shipped : history;
        File file = new File(dataFolder, relative);
        if (target == null || !file.isFile()) {
            return;
        }
        File snapshot = snapshot(relative);
        String previous = snapshot.isFile() ? read(snapshot) : null;
        if (previous != null && same(previous, target)) {
            report.add(relative + ": already at this version.");
            return;
        }
        String onDisk = read(file);
        if (same(onDisk, target)) {
            remember(relative, target);
            return;
        }
        if (previous != null && same(onDisk, previous)) {
            // Never edited: the new text is taken whole, comments included.
            Files.writeString(file.toPath(), target, StandardCharsets.UTF_8);
            keep(relative, target);
            note(relative + ": not edited by you, replaced by the text of version " + version + ".");
            return;
        }
        YamlConfiguration user;
        try {
            user = parse(onDisk);
        } catch (InvalidConfigurationException e) {
            // Left for the user to mend; the snapshot stays old, so the next start tries again.
            note(relative + ": left as it is, it is not valid YAML.");
            return;
        }
        YamlConfiguration base = null;
        try {
            base = previous == null ? null : parse(previous);
        } catch (InvalidConfigurationException ignored) {
            // An unreadable snapshot is treated as missing.
        }
        YamlConfiguration now;
        try {
            now = parse(target);
        } catch (InvalidConfigurationException e) {
            throw new IOException("the shipped copy is not valid YAML", e);
        }
        List<String> done = merge(user, base, now);
        if (!done.isEmpty()) {
            Files.writeString(file.toPath(), user.saveToString(), StandardCharsets.UTF_8);
        }
        keep(relative, target);
        note(relative + ": moved to version " + version + ", your values kept"
                + (done.isEmpty() ? "." : ": " + String.join("; ", done) + "."));
    }

    /** A freshly extracted file: its shipped text is the starting point for later versions. */
    public void remember(String relative, String shipped) throws IOException {
        keep(relative, shipped);
        report.add(relative + ": written at version " + version + ".");
    }

    /** Write {@code PORTING-<version>.txt}. */
    public void writeReport() throws IOException {
        File out = new File(dataFolder, "PORTING-" + version + ".txt");
        StringBuilder text = new StringBuilder()
                .append(pluginName).append(' ').append(version).append(": how the files were brought to this version.\n")
                .append(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)).append("\n\n");
        for (String line : report) {
            text.append(line).append('\n');
        }
        if (report.isEmpty()) {
            text.append("Nothing to do.\n");
        }
        Files.writeString(out.toPath(), text.toString(), StandardCharsets.UTF_8);
    }

    /** Apply renames, retirements and new defaults to {@code user}; returns what was done. */
    private List<String> merge(YamlConfiguration user, YamlConfiguration base, YamlConfiguration now) {
        List<String> done = new ArrayList<>();
        for (Map.Entry<String, String> move : renamed.entrySet()) {
            if (user.contains(move.getKey()) && !user.contains(move.getValue())) {
                user.set(move.getValue(), user.get(move.getKey()));
                user.set(move.getKey(), null);
                done.add(move.getKey() + " is now " + move.getValue());
            }
        }
        for (Map.Entry<String, String> retired : retiredNotes.entrySet()) {
            if (user.contains(retired.getKey())) {
                user.set(retired.getKey(), null);
                done.add(retired.getValue());
            }
        }
        List<String> added = new ArrayList<>();
        List<String> updated = new ArrayList<>();
        for (String path : now.getKeys(true)) {
            Object shipped = now.get(path);
            if (shipped instanceof ConfigurationSection) {
                continue;
            }
            if (!user.contains(path)) {
                // A key of the old version missing here was deleted by the user and stays deleted.
                if (base == null || !base.contains(path)) {
                    user.set(path, shipped);
                    added.add(path);
                }
            } else if (replaced.contains(path) || (base != null && base.contains(path)
                    && Objects.equals(user.get(path), base.get(path)) && !Objects.equals(shipped, base.get(path)))) {
                user.set(path, shipped);
                updated.add(path);
            }
        }
        if (!added.isEmpty()) {
            done.add("new: " + String.join(", ", added));
        }
        if (!updated.isEmpty()) {
            done.add("new default: " + String.join(", ", updated));
        }
        return done;
    }

    private void note(String line) {
        report.add(line);
        log.accept(line);
    }

    private void keep(String relative, String shipped) throws IOException {
        File snapshot = snapshot(relative);
        Files.createDirectories(snapshot.getParentFile().toPath());
        Files.writeString(snapshot.toPath(), shipped, StandardCharsets.UTF_8);
    }

    private File snapshot(String relative) {
        return new File(dataFolder, ".defaults/" + relative);
    }

    private static YamlConfiguration parse(String text) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return yaml;
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /** Line endings do not count as a change. */
    private static boolean same(String a, String b) {
        return a.replace("\r\n", "\n").equals(b.replace("\r\n", "\n"));
    }
}
