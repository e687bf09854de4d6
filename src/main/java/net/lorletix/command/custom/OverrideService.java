package net.lorletix.command.custom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.Script;
import net.lorletix.command.script.ScriptCompiler;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Takes over commands typed by players or the console, as {@code overrides.yml} lists them, and
 * runs a script in their place.
 *
 * <pre>
 * overrides:
 *   plugins:                  # the typed word, without "/"
 *     run:
 *       - "message: &amp;cThe plugin list is private."
 * </pre>
 *
 * <p>A Premium feature: on the Free edition nothing is taken over.</p>
 */
public final class OverrideService implements Listener {

    private static final String FILE = "overrides.yml";

    private final CommandCore core;
    /** Swapped whole on load, so the command threads never see a half-read set. */
    private volatile Map<String, Script> overrides = Map.of();
    private final List<ScriptCompiler.Problem> problems = new ArrayList<>();

    public OverrideService(CommandCore core) {
        this.core = core;
    }

    /** Reads and compiles {@code overrides.yml} again. */
    public void load() {
        problems.clear();
        overrides = Map.of();
        ConfigFile file = core.configs().get(FILE);
        ConfigurationSection section = file == null ? null : file.section("overrides");
        if (section == null || section.getKeys(false).isEmpty()) {
            return;
        }
        // Checked only when the file lists something, so an empty file raises no notice.
        if (!core.license().feature("The command override (overrides.yml)", core.license().limits().overrides())) {
            return;
        }
        Map<String, Script> loaded = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            String label = key.toLowerCase(Locale.ROOT);
            List<String> lines = section.getStringList(key + ".run");
            if (lines.isEmpty()) {
                problems.add(new ScriptCompiler.Problem(FILE, "overrides." + key, 0, Msg.of("problem.does-nothing"), null));
                continue;
            }
            ScriptCompiler.Result result = core.compiler().compile("override:" + label, FILE, lines);
            problems.addAll(result.problems());
            if (result.ok()) {
                loaded.put(label, result.script());
            }
        }
        overrides = loaded;
    }

    /** Problems from the last load. */
    public List<ScriptCompiler.Problem> problems() {
        return problems;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // The typed line starts with "/".
        if (takeOver(event.getPlayer(), event.getMessage().substring(1))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onConsoleCommand(ServerCommandEvent event) {
        String line = event.getCommand();
        if (takeOver(event.getSender(), line.startsWith("/") ? line.substring(1) : line)) {
            event.setCancelled(true);
        }
    }

    /** Runs the override for the first word of {@code line}, if there is one. */
    private boolean takeOver(CommandSender sender, String line) {
        if (overrides.isEmpty()) {
            return false;
        }
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        Script script = overrides.get(label);
        if (script == null) {
            return false;
        }
        ExecContext ctx = new ExecContext(core, sender, "override:" + label)
                .args(Arrays.copyOfRange(words, 1, words.length))
                .label(label);
        core.engine().start(script, ctx);
        return true;
    }
}
