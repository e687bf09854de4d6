/*
 * Builds the table of reusable script functions from the "functions" section of config files in
 * the functions, commands and triggers folders. Each entry is compiled once during loadAll and
 * stored under its lowercase id; compile problems, empty bodies and duplicate ids go to a problem
 * list instead. Lookups by get are case-insensitive, and loadAll clears both the table and the
 * problem list before it reloads.
 */
package net.lorletix.command.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.text.Msg;

import org.bukkit.configuration.ConfigurationSection;

/**
 * {@code functions.<id>: {args:[...], run:[lines]}} (or bare line list).
 * Compiled once at load.
 */
public final class FunctionRegistry {

    private final CommandCore core;
    /**
     * Insertion order follows load order: the functions folder first, then commands, then
     * triggers.
     */
    private final Map<String, ScriptFunction> functions = new LinkedHashMap<>();   // id -> fn
    private final List<ScriptCompiler.Problem> problems = new ArrayList<>();

    public FunctionRegistry(CommandCore core) {
        this.core = core;
    }

    /** Scans functions/ first, then commands/ and triggers/ for nested function definitions. */
    public void loadAll() {
        functions.clear();
        // Clearing both lists first means a reload drops functions and problems that no longer
        // exist in the files.
        problems.clear();
        // Folder order matters: the first definition of an id wins, and later ones are only
        // recorded as duplicates.
        for (ConfigFile file : core.configs().inFolder("functions")) load(file);
        for (ConfigFile file : core.configs().inFolder("commands")) load(file);
        for (ConfigFile file : core.configs().inFolder("triggers")) load(file);
    }

    private void load(ConfigFile file) {
        ConfigurationSection section = file.section("functions");
        if (section == null) return;
        for (String rawId : section.getKeys(false)) {
            ConfigurationSection functionSection = section.getConfigurationSection(rawId);
            List<String> lines;
            List<String> args = new ArrayList<>();
            if (functionSection == null) {
                // A plain list under the id is taken as the body; such a function has no declared
                // args.
                lines = section.getStringList(rawId);   // bare line list
            } else {
                lines = functionSection.getStringList("run");
                // "lines" is a fallback used only when "run" is missing or empty.
                if (lines.isEmpty()) lines = functionSection.getStringList("lines");
                for (String arg : functionSection.getStringList("args")) {
                    // Arg names are lowercased, which matches ExecContext.argByName lowercasing
                    // its query.
                    args.add(arg.toLowerCase(Locale.ROOT));
                }
            }
            if (lines.isEmpty()) {
                problems.add(new ScriptCompiler.Problem(file.id(), "functions." + rawId, 0,
                        Msg.of("problem.function-empty"), null));
                continue;
            }
            String id = rawId.toLowerCase(Locale.ROOT);
            // The script id is prefixed "function:" so its problems and locations point at the
            // function.
            ScriptCompiler.Result compiled = core.compiler().compile("function:" + id, file.id(), lines);
            problems.addAll(compiled.problems());
            // A failed compile is skipped, but its problems were already kept above.
            if (!compiled.ok()) continue;
            // The duplicate check runs after compiling, so a duplicate body's own compile problems
            // are still reported.
            if (functions.containsKey(id)) {
                problems.add(new ScriptCompiler.Problem(file.id(), "functions." + rawId, 0,
                        Msg.of("problem.duplicate-function"), null));
                continue;
            }
            // List.copyOf makes the stored args list immutable.
            functions.put(id, new ScriptFunction(id, List.copyOf(args), compiled.script()));
        }
    }

    public ScriptFunction get(String id) {
        // A null id returns null, and the id is lowercased to match the stored keys.
        return id == null ? null : functions.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the live map, unlike names(), which returns a fresh copy of the ids.
     */
    public Map<String, ScriptFunction> all() { return functions; }

    public List<String> names() { return new ArrayList<>(functions.keySet()); }

    public int size() { return functions.size(); }

    public List<ScriptCompiler.Problem> problems() { return problems; }
}
