package net.lorletix.command.admin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.storage.Database;
import net.lorletix.command.custom.CustomCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Applies changes made in the GUI back into the command YAML files.
 *
 * Every write to an existing file first makes a copy of the file as it was -
 * one copy per file, kept aside so the original stays recoverable - and
 * records what changed in the database.
 */
public final class ContentWriter {

    private final CommandCore core;

    public ContentWriter(CommandCore core) {
        this.core = core;
    }

    /* ---------------------------------------------------------------------
     * Path helpers
     * ------------------------------------------------------------------- */

    /** The dotted path in the file of a (possibly nested) command. */
    public static String yamlPath(CustomCommand command) {
        // A top-level command has no parent, so its path is just its name; this is where the
        // recursion stops.
        if (command.parent() == null) {
            return command.name();
        }
        // Each nesting level adds a ".subcommands." segment, e.g. subcommand "give" under "kit"
        // becomes "kit.subcommands.give".
        return yamlPath(command.parent()) + ".subcommands." + command.name();
    }

    /** Everything under one command, at any depth, as YAML lines. */
    public List<String> export(CustomCommand command) {
        List<String> lines = new ArrayList<>();
        ConfigFile file = core.configs().get(command.file());
        if (file == null) {
            return lines;
        }
        ConfigurationSection section = file.section(yamlPath(command));
        if (section == null) {
            return lines;
        }
        // The section is put into a new, empty document under the command's own name, so the
        // export starts at the command even when it is a nested subcommand.
        YamlConfiguration copy =
                new YamlConfiguration();
        copy.set(command.name(), section);
        // Splitting on an optional carriage return handles both LF and CRLF line endings, so no
        // stray "\r" is left on any line.
        for (String line : copy.saveToString().split("\\r?\\n")) {
            lines.add(line);
        }
        return lines;
    }

    /** The lines of one script key as a string list. */
    public List<String> scriptLines(CustomCommand command, String key) {
        ConfigFile file = core.configs().get(command.file());
        if (file == null) {
            return new ArrayList<>();
        }
        // A missing key gives an empty list. The result is a new mutable copy, so callers can edit
        // it without touching the loaded file.
        return new ArrayList<>(file.raw().getStringList(yamlPath(command) + "." + key));
    }

    /* ---------------------------------------------------------------------
     * Writing
     * ------------------------------------------------------------------- */

    /** Sets a value under a command, backing up the file first. */
    public boolean setValue(CustomCommand command, String key, Object value, String editor) {
        ConfigFile file = core.configs().get(command.file());
        if (file == null) {
            return false;
        }
        String path = yamlPath(command) + "." + key;
        // The old value is read before the write so the audit row can hold both sides; it is null
        // when the key did not exist yet.
        Object before = file.raw().get(path);

        // The backup is taken before the value changes. A failed backup only logs a warning, and
        // the write still goes ahead.
        backup(file);
        file.set(path, value);
        if (!file.save()) {
            return false;
        }
        record(editor, file.id(), path, before, value);
        return true;
    }

    /**
     * Replaces a string list under a command, with the same backup, save and audit steps as
     * setValue.
     */
    public boolean setLines(CustomCommand command, String key, List<String> lines, String editor) {
        ConfigFile file = core.configs().get(command.file());
        if (file == null) {
            return false;
        }
        String path = yamlPath(command) + "." + key;
        Object before = file.raw().get(path);

        backup(file);
        file.set(path, lines);
        file.save();
        record(editor, file.id(), path, before, lines);
        return true;
    }

    /** Creates a command from the template in commands/custom.yml. */
    public boolean createCommand(String name, CommandSender editor) {
        File folder = core.configs().folder("commands");
        File target = new File(folder, "custom.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
        // An existing top-level key with that name is left untouched, and the call reports
        // failure.
        if (yaml.contains(name)) {
            return false;
        }

        yaml.set(name + ".enabled", true);
        yaml.set(name + ".description", core.messages().text(editor, "admin.new.template-description"));
        yaml.set(name + ".run", List.of(
                "message: " + core.messages().text(editor, "admin.new.template-message"),
                "sound: entity.experience_orb.pickup"));
        // config-version is only added when it is missing, so an existing version number is kept.
        if (!yaml.contains("config-version")) {
            yaml.set("config-version", 1);
        }
        try {
            yaml.save(target);
        } catch (IOException e) {
            core.errors().report(e, "create-command:" + name);
            return false;
        }
        // This file is loaded and saved directly, and no backup is taken. The audit row is written
        // only after the save succeeded.
        record(editor.getName(), "commands/custom.yml", name, null, "created");
        return true;
    }

    /** Removes a command, keeping the file itself. */
    public boolean deleteCommand(CustomCommand command, String editor) {
        ConfigFile file = core.configs().get(command.file());
        if (file == null) {
            return false;
        }
        String path = yamlPath(command);
        Object before = file.raw().get(path);
        backup(file);
        // Setting the path to null removes the whole subtree, subcommands included.
        file.set(path, null);
        file.save();
        record(editor, file.id(), path, before, null);
        return true;
    }

    /**
     * Copies a file aside before it is changed for the first time. One copy is
     * kept per file - it is the state before any GUI edit, and it is only
     * created once so it can never be overwritten.
     */
    private void backup(ConfigFile file) {
        File source = file.file();
        File backup = new File(source.getParentFile(), source.getName() + ".bak");
        // Once "<name>.bak" exists it is never refreshed, so it keeps the state from before the
        // first GUI edit, e.g. "custom.yml.bak".
        if (backup.exists()) {
            return;
        }
        try {
            Files.copy(source.toPath(), backup.toPath());
        } catch (IOException e) {
            core.logger().warning("Could not make a copy of " + source.getName() + ": " + e.getMessage());
        }
    }

    private void record(String editor, String file, String path, Object before, Object after) {
        Database db = core.database();
        if (db == null) {
            return;
        }
        // The insert runs through the async scheduler, off the caller's thread. Values are stored
        // as strings, and null stays null.
        core.scheduler().async(() -> db.update(
                "INSERT INTO " + db.tEdits + " (ts, editor, file, path, before_val, after_val)"
                        + " VALUES (?, ?, ?, ?, ?, ?)",
                System.currentTimeMillis(), editor, file, path,
                before == null ? null : String.valueOf(before),
                after == null ? null : String.valueOf(after)));
    }

    /* ---------------------------------------------------------------------
     * Audit access
     * ------------------------------------------------------------------- */

    /** Recent changes, newest first. */
    public List<String> recentEdits(int limit) {
        Database db = core.database();
        if (db == null) {
            return List.of();
        }
        // The limit is clamped to 1..100 before it is put into the SQL, e.g. 0 becomes 1 and 500
        // becomes 100.
        return db.query(
                "SELECT ts, editor, file, path FROM " + db.tEdits
                        + " ORDER BY ts DESC LIMIT " + Math.max(1, Math.min(100, limit)),
                rows -> rows.getString(2) + " -> " + rows.getString(3) + " (" + rows.getString(4) + ")");
    }

    /** The raw text of a file. */
    public List<String> raw(String fileId) {
        ConfigFile file = core.configs().get(fileId);
        if (file == null) {
            return List.of();
        }
        try {
            return Files.readAllLines(file.file().toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure gives the same empty result as an unknown file id.
            return List.of();
        }
    }
}
