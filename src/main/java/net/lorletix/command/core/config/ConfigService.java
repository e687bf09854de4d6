package net.lorletix.command.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Gatekeeper of the plugin's user-editable files. It extracts the bundled
 * files on first start, groups them by folder and owns the tool that re-reads
 * a file in place: {@link #reloadOne(String)}.
 *
 * <p>Files are addressed by a <em>relative id</em> (a path from the plugin data
 * folder, always {@code /}-separated) rather than by a bare file name. That is
 * what lets the user nest their own files: {@code config.yml} and
 * {@code lang/it_IT.yml} are entries in {@link #all()} alongside anything they
 * create under {@code commands/<folder>/}, {@code triggers/}, and so on.
 */
public final class ConfigService {

    /** Files the jar ships; everything else under the data folder is user content. */
    private static final String[] BUNDLED = {
            "config.yml", "overrides.yml", "schedules.yml", "panel.yml",
            "lang/it_IT.yml", "lang/en_US.yml",
            "commands/examples.yml", "triggers/examples.yml",
            "triggers/suite.yml", "functions/examples.yml",
            "menus/example.yml"
    };

    /**
     * Example files. Unlike the files above these are never ported: they are
     * written only while neither the file nor its kept copy under
     * {@code .defaults/} exists, so an example the user deleted stays deleted.
     */
    private static final String[] EXAMPLES = {
            "esempi/it_IT/menus/example.yml",
            "esempi/it_IT/commands/examples.yml",
            "esempi/it_IT/triggers/examples.yml",
            "esempi/it_IT/triggers/suite.yml",
            "esempi/it_IT/functions/examples.yml",
            "esempi/it_IT/schedules.yml"
    };

    /** Settings that were removed, so an old one is reported instead of held onto forever. */
    static final Map<String, String> RETIRED_NOTES = Map.of(
            "license.public-ip-url",
            "license.public-ip-url was removed: the public address now comes from the licence service");

    /** The folders scanned for user files, in this order. */
    private static final String[] FOLDERS = {
            "lang", "commands", "triggers", "menus", "functions"
    };

    private final Plugin plugin;
    private final File dataFolder;
    /** Relative id -> file, in discovery order. */
    private final Map<String, ConfigFile> files = new LinkedHashMap<>();
    /** Problems found while extracting, porting or reading files. */
    private final List<String> problems = new ArrayList<>();
    /**
     * Whether new versions move over files that already exist. It is read out of
     * {@code config.yml} before anything is ported; when the file cannot be read
     * yet (a first start), it is on.
     */
    private boolean autoUpdate = true;

    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    /** Prepare the data folder, extract missing defaults, then read every file. */
    public void load() {
        // Both are cleared so a second load starts empty; files and problems from an earlier load
        // never carry over.
        problems.clear();
        files.clear();
        // Without the data folder nothing can be extracted or read, so load stops here with no
        // files registered and this one problem recorded.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            problems.add("Could not create the plugin data folder: " + dataFolder);
            return;
        }
        // Holds the bundled files written during this start, so portAll can tell a fresh copy from
        // a file the user already had.
        Set<String> extracted = new HashSet<>();
        for (String relative : BUNDLED) {
            if (extractIfMissing(relative)) {
                extracted.add(relative);
            }
        }
        // Examples go through extractOnce, which also checks the kept copy under .defaults/, so an
        // example the user deleted is not written back.
        for (String relative : EXAMPLES) {
            extractOnce(relative);
        }
        // Decide whether this start may move files over before anything is
        // ported, because that is what the setting in config.yml says.
        autoUpdate = readAutoUpdate();
        // Runs after extraction, so fresh files are in the set. It also runs before any ConfigFile
        // is created, so every file is read at its ported text.
        portAll(extracted);

        // config.yml is registered first so it heads the discovery order of all().
        File rootConfig = new File(dataFolder, "config.yml");
        if (rootConfig.exists()) {
            files.put("config.yml", new ConfigFile("config.yml", rootConfig));
        }
        // Bundled files follow in BUNDLED order. The containsKey check skips config.yml, which is
        // already in.
        for (String relative : BUNDLED) {
            if (!files.containsKey(relative) && new File(dataFolder, relative).exists()) {
                files.put(relative, new ConfigFile(relative, new File(dataFolder, relative)));
            }
        }
        // The folder scan comes last. computeIfAbsent in loadFolder keeps an id that is already
        // registered, so a bundled file never gets a second ConfigFile.
        for (String folder : FOLDERS) {
            loadFolder(new File(dataFolder, folder), folder);
        }
        // Problems are collected only after every file is registered, so the list holds problems
        // from extraction and porting first, then from each file in discovery order.
        for (ConfigFile f : files.values()) {
            problems.addAll(f.problems());
        }
    }

    /** Recursively register every {@code .yml} under {@code dir}, with ids prefixed by {@code prefix}. */
    private void loadFolder(File dir, String prefix) {
        // listFiles gives null for a folder that does not exist or cannot be listed. That folder
        // is skipped without a problem.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Ids join folder names with "/" whatever the platform separator is, e.g.
                // commands/shop/buy.yml.
                loadFolder(child, prefix + "/" + child.getName());
            } else if (child.getName().toLowerCase(Locale.ROOT).endsWith(".yml")) {
                String relative = prefix + "/" + child.getName();
                files.computeIfAbsent(relative, key -> new ConfigFile(key, child));
            }
        }
    }

    /** {@code messages.auto-update} from config.yml; on when the file is missing or unreadable. */
    private boolean readAutoUpdate() {
        File rootConfig = new File(dataFolder, "config.yml");
        if (!rootConfig.isFile()) {
            return true;
        }
        // Any failure while reading falls back to on, the same as a first start.
        try {
            return YamlConfiguration.loadConfiguration(rootConfig).getBoolean("messages.auto-update", true);
        } catch (Exception unreadable) {
            return true;
        }
    }

    /**
     * Move each bundled file to the version the plugin ships now, or, with
     * auto-update off, count the files that are left behind.
     *
     * <p>This runs before anything is read, so the files are on disk at their
     * new version by the time the rest of the plugin picks them up. A problem
     * with one file does not stop the others.
     */
    private void portAll(Set<String> extracted) {
        String version = plugin.getPluginMeta().getVersion();
        ConfigPorter porter = new ConfigPorter(dataFolder, plugin.getName(), version,
                Map.of(), RETIRED_NOTES, Set.of(),
                line -> plugin.getLogger().info(line));
        // Counts only files left behind while auto-update is off.
        int held = 0;
        for (String relative : BUNDLED) {
            try {
                String current = readResource(relative);
                if (autoUpdate) {
                    // With auto-update on, every bundled file goes through the porter, freshly
                    // extracted ones included.
                    porter.port(relative, current, ConfigPorter.history(this::readResource, relative));
                } else if (extracted.contains(relative)) {
                    // Freshly extracted: keep its snapshot as the starting point.
                    if (current != null) {
                        porter.remember(relative, current);
                    }
                } else if (behind(relative, current)) {
                    held++;
                }
            } catch (IOException e) {
                problems.add(relative + ": could not be moved to version " + version
                        + " (" + e.getMessage() + ")");
            }
        }
        if (held > 0) {
            plugin.getLogger().info("messages.auto-update is false in config.yml, so "
                    + held + " file(s) were left as they are instead of being moved to version "
                    + version + ". New settings and messages are read from the plugin itself.");
        }
        // The report is written on every load, whatever the setting; failing to write it only adds
        // a problem.
        try {
            porter.writeReport();
        } catch (IOException e) {
            problems.add("PORTING-" + version + ".txt: could not be written (" + e.getMessage() + ")");
        }
    }

    /**
     * Whether a file differs from what ships with the plugin while its kept
     * snapshot is missing or is not this version's text either.
     */
    private boolean behind(String relative, String shipped) throws IOException {
        // A file the jar does not ship cannot be behind.
        if (shipped == null) {
            return false;
        }
        File file = new File(dataFolder, relative);
        if (!file.isFile()) {
            return false;
        }
        String onDisk = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        if (sameText(onDisk, shipped)) {
            return false;
        }
        // A snapshot that already holds the shipped text means this version was
        // already taken into account.
        File snapshot = new File(dataFolder, ".defaults/" + relative);
        // Example: the user edited the file and the snapshot already equals the shipped text, so
        // the result is false. With no snapshot, any difference makes it true.
        return !snapshot.isFile() || !sameText(
                Files.readString(snapshot.toPath(), StandardCharsets.UTF_8), shipped);
    }

    private static boolean sameText(String onDisk, String shipped) {
        // "\r\n" and "\n" line endings do not count as a change.
        return onDisk.replace("\r\n", "\n").equals(shipped.replace("\r\n", "\n"));
    }

    /** The jar's copy of a resource as text, or {@code null} when it is missing or unreadable. */
    private String readResource(String relative) {
        try (InputStream in = plugin.getResource(relative)) {
            // A null stream means the jar has no such resource; the bytes are decoded as UTF-8.
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Copy a bundled resource out of the jar only if the user has no such file yet. */
    private boolean extractIfMissing(String relative) {
        File target = new File(dataFolder, relative);
        // An existing path, even a folder, is never overwritten, and it is not counted as
        // extracted.
        if (target.exists()) {
            return false;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            problems.add("Could not create folder " + parent);
            return false;
        }
        try (InputStream in = plugin.getResource(relative)) {
            // A resource absent from the jar is reported and returns false, so it is not treated
            // as freshly extracted.
            if (in == null) {
                problems.add("Bundled resource missing from the jar: " + relative);
                return false;
            }
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                in.transferTo(out);
            }
            // True only once the whole resource has been copied.
            return true;
        } catch (IOException e) {
            problems.add("Could not write " + relative + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Write an example file only when neither it nor its kept copy under
     * {@code .defaults/} exists, writing that copy alongside it.
     */
    private void extractOnce(String relative) {
        File target = new File(dataFolder, relative);
        File kept = new File(dataFolder, ".defaults/" + relative);
        // Either one existing stops the write. If the kept copy stays after the example is
        // deleted, the example is not written again.
        if (target.exists() || kept.exists()) {
            return;
        }
        String shipped = readResource(relative);
        if (shipped == null) {
            problems.add("Bundled resource missing from the jar: " + relative);
            return;
        }
        try {
            // The example is written before its kept copy. Once the example exists, later starts
            // skip this file whether or not the copy was written.
            Files.createDirectories(target.getParentFile().toPath());
            Files.writeString(target.toPath(), shipped, StandardCharsets.UTF_8);
            Files.createDirectories(kept.getParentFile().toPath());
            Files.writeString(kept.toPath(), shipped, StandardCharsets.UTF_8);
        } catch (IOException e) {
            problems.add("Could not write " + relative + ": " + e.getMessage());
        }
    }

    /** The loaded {@code config.yml}, or {@code null} if it is not loaded. */
    public ConfigFile main() {
        return get("config.yml");
    }

    /** The language files that ship with the plugin, as paths. */
    public List<String> bundledLanguages() {
        List<String> languages = new ArrayList<>();
        for (String file : BUNDLED) {
            // Only entries under lang/ count, in BUNDLED order.
            if (file.startsWith("lang/")) {
                languages.add(file);
            }
        }
        return languages;
    }

    /** A bundled file as jar data, for when there is no copy of it on disk. */
    public InputStream resource(String relative) {
        // Null when the jar has no such resource; the caller must close the stream.
        return plugin.getResource(relative);
    }

    /** Look up a file by relative id, or {@code null} if it is not loaded. */
    public ConfigFile get(String id) {
        return files.get(id);
    }

    /** All loaded files whose id starts with {@code folder + "/"}. */
    public List<ConfigFile> inFolder(String folder) {
        List<ConfigFile> result = new ArrayList<>();
        // The trailing "/" stops "lang" from matching something like "language/x.yml".
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        for (Map.Entry<String, ConfigFile> e : files.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                result.add(e.getValue());
            }
        }
        return result;
    }

    public Map<String, ConfigFile> all() {
        // This is the live map. A later load() clears and refills it in place.
        return files;
    }

    /**
     * Re-read a single file by relative id, leaving every other file untouched.
     * A file not loaded yet is registered, as long as it lies inside the data folder.
     *
     * @param id relative id, forward slashes (e.g. {@code "config.yml"}, {@code "commands/examples.yml"})
     * @return the (re)loaded file, or {@code null} if there is no such file under the data folder
     */
    public ConfigFile reloadOne(String id) {
        ConfigFile existing = files.get(id);
        // A registered file is reloaded in place, so anyone holding this ConfigFile sees the new
        // content.
        if (existing != null) {
            existing.reload();
            return existing;
        }
        File onDisk = new File(dataFolder, id);
        // Containment is checked before existence, so an id that climbs out with ".." is refused
        // and recorded even when the target exists.
        if (!inside(onDisk)) {
            problems.add("Path refused, it is outside the plugin folder: " + id);
            return null;
        }
        // A missing path or a folder returns null without adding a problem.
        if (!onDisk.isFile()) {
            return null;
        }
        ConfigFile created = new ConfigFile(id, onDisk);
        // Registered under the id exactly as given. "commands/./x.yml" becomes an entry separate
        // from "commands/x.yml".
        files.put(id, created);
        return created;
    }

    /** Whether a path, once resolved, still lies under the plugin's data folder. */
    private boolean inside(File candidate) {
        try {
            // Canonical paths resolve ".." and symbolic links. The trailing separator stops a
            // sibling such as /srv/plugins/CoreOld from passing the prefix test for
            // /srv/plugins/Core. It also means the data folder itself is not inside.
            String root = dataFolder.getCanonicalPath() + File.separator;
            return candidate.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            // A path that cannot be resolved is refused.
            return false;
        }
    }

    public List<String> problems() {
        return problems;
    }

    public File dataFolder() {
        return dataFolder;
    }

    /** Return a data folder (relative to the plugin data folder), creating it if needed. */
    public File folder(String relative) {
        File dir = new File(dataFolder, relative);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
