/*
 * Turns a parsed configuration file into a tree of custom commands. Each top-level section, apart
 * from a few reserved keys, becomes a root command, and nested subcommands sections are read
 * recursively with the parent passed down, so paths and permission nodes chain. Each section is
 * read in stages: flags, aliases, permissions, arguments, timing, cost, requirements, and finally
 * the action lines, which are compiled into scripts. A command that ends up doing nothing is
 * dropped. Problems accumulate in one list across every call to load, so callers read problems()
 * after loading and call clearProblems() before a fresh pass.
 */
package net.lorletix.command.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.requirement.RequirementList;
import net.lorletix.command.script.Script;
import net.lorletix.command.script.ScriptCompiler;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Reads {@link CustomCommand}s out of a {@link ConfigFile}.
 *
 * <p>One file can declare any number of commands, and a command can declare
 * subcommands, so the nesting works the way you expect:
 *
 * <pre>
 * config-version: 1
 *
 * shop:
 *   aliases: [negozio]
 *   permission: shadowcommand.shop
 *   cost: { money: 5000 }
 *   cooldown: 1m
 *   run: [ "message: &aWelcome!", "money take {sender} 5000" ]
 *   subcommands:
 *     sell:
 *       cost: { money: 1000 }
 *       run: [ "console: give {sender} diamond 1" ]
 * </pre>
 */
public final class CommandFileLoader {

    private final CommandCore core;
    /**
     * This list is shared by every load call and every nested read. It only grows until
     * clearProblems is called.
     */
    private final List<ScriptCompiler.Problem> problems = new ArrayList<>();

    public CommandFileLoader(final CommandCore core) {
        this.core = core;
    }

    public List<ScriptCompiler.Problem> problems() {
        return problems;
    }

    public void clearProblems() {
        problems.clear();
    }

    public List<CustomCommand> load(final ConfigFile file) {
        final List<CustomCommand> out = new ArrayList<>();
        final ConfigurationSection root = file.raw();
        // Only the top level is scanned. Reserved keys are skipped, and a key whose value is not a
        // section is reported and skipped.
        for (final String top : root.getKeys(false)) {
            if (top.equals("config-version") || top.equals("functions") || top.equals("meta")) {
                continue;
            }
            final ConfigurationSection section = root.getConfigurationSection(top);
            if (section == null) {
                problems.add(new ScriptCompiler.Problem(file.id(), top, 0, Msg.of("problem.not-a-command"), null));
                continue;
            }
            final CustomCommand command = read(file, top, section, null);
            if (command != null) {
                out.add(command);
            }
        }
        return out;
    }

    private CustomCommand read(final ConfigFile file, final String key,
                               final ConfigurationSection section,
                               final CustomCommand parent) {
        // The name comes from a "command" entry, or from the section key if there is none. A
        // leading slash is dropped and only the first word is kept, lowercased, so "/Shop buy"
        // gives "shop".
        final String name = section.getString("command", key);
        final String root = (name.startsWith("/") ? name.substring(1) : name).trim().split("\\s+")[0]
                .toLowerCase(Locale.ROOT);
        if (root.isEmpty()) {
            problems.add(new ScriptCompiler.Problem(file.id(), key, 0, Msg.of("problem.no-name"), null));
            return null;
        }
        // Paths are joined with dots from the root, so shop with child sell gives "shop.sell".
        // Paths label compile problems and script contexts.
        final String path = parent == null ? root : parent.path() + "." + root;
        final CustomCommand command = new CustomCommand(root, file.id(), path);

        command.enabled(section.getBoolean("enabled", true));
        command.hidden(section.getBoolean("hidden", false));
        // The register key falls back to register-command, and then to true.
        command.registered(section.getBoolean("register", section.getBoolean("register-command", true)));
        command.consoleAllowed(section.getBoolean("console", true));
        command.playerOnly(section.getBoolean("player-only", false));
        // When strict is absent, it takes the core's setting rather than a fixed value.
        command.strict(section.getBoolean("strict", core.settings().strictByDefault()));
        command.description(section.getString("description", ""));
        command.usage(section.getString("usage", ""));

        // Each alias loses one leading slash and is trimmed and lowercased; blank aliases are
        // ignored.
        for (final String alias : section.getStringList("aliases")) {
            final String clean = alias.startsWith("/") ? alias.substring(1) : alias;
            if (!clean.isBlank()) {
                command.aliases().add(clean.trim().toLowerCase(Locale.ROOT));
            }
        }

        // Permissions
        readPermission(section, command, parent);

        // Arguments
        readArguments(file, path, section, command);

        // Cooldown + warmup
        readTiming(section, command);

        // Cost
        readCost(section, command);

        // Requirements
        final String mode = section.getString("requirements-mode", "all");
        // The requirements key wins when it is present; otherwise conditions is read. The mode
        // text defaults to all.
        command.requirements(RequirementList.parse(core,
                section.get("requirements") == null ? section.get("conditions") : section.get("requirements"),
                RequirementList.modeOf(mode), file.id(), path, problems));

        // Confirmation
        command.confirm(section.getBoolean("confirm", false));
        command.confirmText(section.getString("confirm-text"));

        // Menu
        command.menu(section.getString("menu"));

        // Text + actions
        final List<String> body = new ArrayList<>();
        // Text lines come first, each wrapped as a message action, and run lines follow, so the
        // messages run before the other actions.
        for (final String line : section.getStringList("text")) {
            body.add("message: " + line);
        }
        body.addAll(section.getStringList("run"));

        // ── Legacy MyCommand `runcmd` / `type` bodies ────────────────────────
        if (core.settings().mycommandTypes()) {
            // The legacy runcmd body is appended after text and run, and only when the core
            // setting enables it.
            body.addAll(legacyBody(section));
        }

        // A "menu:" shortcut.
        if (command.menu() != null && !command.menu().isBlank() && body.isEmpty()) {
            body.add("menu: " + command.menu());
            if (!section.contains("player-only")) {
                command.playerOnly(true);
            }
        }

        // Each block gets its own context suffix, so compile problems point at the right block. An
        // empty list yields Script.EMPTY.
        command.run(compile(file, path + ".run", body));
        command.onDeny(compile(file, path + ".on-deny", section.getStringList("on-deny")));
        command.onError(compile(file, path + ".on-error", section.getStringList("on-error")));
        command.onCooldown(compile(file, path + ".on-cooldown", section.getStringList("on-cooldown")));

        // ── Subcommands ──────────────────────────────────────────────────────
        final ConfigurationSection subs = section.getConfigurationSection("subcommands");
        if (subs != null) {
            // Subcommand entries that are not sections are skipped silently, unlike top-level
            // entries, which are reported.
            for (final String subKey : subs.getKeys(false)) {
                final ConfigurationSection subSection = subs.getConfigurationSection(subKey);
                if (subSection == null) {
                    continue;
                }
                final CustomCommand sub = read(file, subKey, subSection, command);
                if (sub != null) {
                    command.addSubcommand(sub);
                }
            }
        }

        // A command with nothing to run, no subcommands and no menu is dropped.
        if (command.run().isEmpty() && command.subcommands().isEmpty()
                && (command.menu() == null || command.menu().isBlank())) {
            // Subcommands are read before this check, so a section that holds only subcommands
            // survives. The check looks at the compiled run script, so a body that failed to
            // compile also counts as empty.
            problems.add(new ScriptCompiler.Problem(file.id(), path, 0, Msg.of("problem.does-nothing"), null));
            return null;
        }
        return command;
    }

    // ── Pieces ──────────────────────────────────────────────────────────────

    private void readPermission(final ConfigurationSection section,
                                final CustomCommand command, final CustomCommand parent) {
        // Supplies the core's auto-permission flag and default to the static overload.
        readPermission(section, command, parent, core.settings().autoPermission(), core.settings().autoPermissionDefault());
    }

    /**
     * Resolve which permission(s) guard a command.
     *
     * <pre>
     *   permission: shadowcommand.shop        # one node
     *   permissions: [a.use, b.use]           # several
     *   permissions-mode: all
     *   permission-default: op
     *   permission-required: false            # anyone may run it
     * </pre>
     */
    static void readPermission(final ConfigurationSection section,
                               final CustomCommand command, final CustomCommand parent,
                               final boolean autoPermission, final String autoDefault) {
        // The permission key falls back to permission-node.
        String permission = section.getString("permission", section.getString("permission-node"));

        // An explicit false for permission-required clears the node, sets the default to "true"
        // and returns early. For such a command the permissions list, mode and message below are
        // never read.
        if (section.contains("permission-required") && !section.getBoolean("permission-required")) {
            command.permission(null);
            command.permissionDefault("true");
            return;
        }

        // With auto-permission on and no node given, a node is derived. A root named shop gets the
        // fixed prefix plus "shop". A child sell under a parent with node p.shop gets p.shop.sell.
        // A child whose parent has no node gets the prefix plus both names.
        if ((permission == null || permission.isBlank()) && autoPermission) {
            permission = parent == null ? "shadowcommand.command." + command.name()
                    : (parent.permission() == null
                    ? "shadowcommand.command." + parent.name() + "." + command.name()
                    : parent.permission() + "." + command.name());
        }
        // A blank result makes no call to set a permission on the command.
        if (permission != null && !permission.isBlank()) {
            command.permission(permission);
        }
        command.permissionDefault(section.getString("permission-default", autoDefault));

        // The permissions key falls back to permission-list only when it yields an empty list.
        // Entries are trimmed, and blank ones are dropped.
        List<String> list = section.getStringList("permissions");
        if (list.isEmpty()) {
            list = section.getStringList("permission-list");
        }
        for (final String each : list) {
            if (each != null && !each.isBlank()) {
                command.permissions().add(each.trim());
            }
        }
        // The mode and the message each accept two key spellings, and the mode defaults to all.
        command.permissionsMode(section.getString("permissions-mode",
                section.getString("permission-mode", "all")));
        command.permissionMessage(section.getString("permission-message",
                section.getString("permission-deny")));
    }

    private void readArguments(final ConfigFile file, final String path,
                               final ConfigurationSection section,
                               final CustomCommand command) {
        // The arguments key takes precedence over args. When neither holds a list, a tab-complete
        // list becomes a single optional CHOICE argument named arg1.
        List<?> raw = section.getList("arguments");
        if (raw == null) {
            raw = section.getList("args");
        }
        if (raw == null) {
            // A plain `tab-complete: [..]` list becomes one choice argument.
            final List<String> tab = section.getStringList("tab-complete");
            if (!tab.isEmpty()) {
                command.arguments().add(new ArgSpec("arg1", ArgSpec.Type.CHOICE, false, "",
                        Double.MIN_VALUE, Double.MAX_VALUE, tab, null));
            }
            return;
        }
        int index = 1;
        // Each entry must be a map. Any other entry is reported with a hint and skipped without
        // using up an index.
        for (final Object entry : raw) {
            if (!(entry instanceof Map<?, ?> map)) {
                problems.add(new ScriptCompiler.Problem(file.id(), path, 0,
                        Msg.of("problem.bad-argument", "argument", String.valueOf(entry)),
                        Msg.of("problem.bad-argument-hint")));
                continue;
            }
            // Default names follow position among accepted entries (arg1, arg2 and so on), because
            // index advances only after a map has been added.
            final String name = text(map, "name", "arg" + index);
            final ArgSpec.Type type = ArgSpec.Type.of(text(map, "type", "word"), ArgSpec.Type.WORD);
            // Parsing uses Boolean.parseBoolean, so only "true" in any case makes the argument
            // required; "yes" leaves it optional.
            final boolean required = Boolean.parseBoolean(text(map, "required", "false"));
            final String fallback = map.get("default") == null ? null : String.valueOf(map.get("default"));
            // A missing min or max is passed as empty text with an infinite fallback, which
            // ArgSpec treats as no bound. So a spec with only max: 10 reports 11 with an at-most
            // message.
            final double min = NumberUtil.toDouble(text(map, "min", ""), Double.NEGATIVE_INFINITY);
            final double max = NumberUtil.toDouble(text(map, "max", ""), Double.POSITIVE_INFINITY);
            final List<String> values = new ArrayList<>();
            final Object valuesObj = map.get("values");
            // A values entry that is not a list is ignored. Each element is converted with
            // String.valueOf, so the number 5 becomes "5".
            if (valuesObj instanceof List<?> list) {
                for (final Object value : list) {
                    values.add(String.valueOf(value));
                }
            }
            final String error = map.get("error") == null ? null : String.valueOf(map.get("error"));
            command.arguments().add(new ArgSpec(name, type, required, fallback, min, max, values, error));
            index++;
        }
    }

    /**
     * A missing key yields the fallback. Otherwise the value goes through String.valueOf, so YAML
     * numbers and booleans become their text.
     */
    private static String text(final Map<?, ?> map, final String key, final String fallback) {
        final Object value = map.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    private void readTiming(final ConfigurationSection section, final CustomCommand command) {
        // Only the cooldown has a default taken from the core settings; the global cooldown and
        // the warmup default to zero.
        command.cooldownMillis(millis(section, "cooldown", core.settings().defaultCooldownMillis()));
        command.globalCooldownMillis(millis(section, "global-cooldown", 0L));
        command.cooldownKey(section.getString("cooldown-key"));
        command.cooldownBypass(section.getString("cooldown-bypass"));
        command.cooldownMessage(section.getString("cooldown-message"));
        command.cooldownPersistent(section.getBoolean("cooldown-persistent", true));
        command.cooldownOnDeny(section.getBoolean("cooldown-on-deny", false));

        command.warmupMillis(millis(section, "warmup", 0L));
        command.warmupCancelOnMove(section.getBoolean("warmup-cancel-on-move", true));
        command.warmupCancelOnDamage(section.getBoolean("warmup-cancel-on-damage", true));
        command.warmupBossbar(section.getBoolean("warmup-bossbar", true));
        command.warmupMessage(section.getString("warmup-message"));
        command.warmupCancelledMessage(section.getString("warmup-cancelled"));
    }

    /** Accepts a duration text like "30s" or "5m", or a bare number of seconds. */
    private long millis(final ConfigurationSection section, final String key,
                        final long fallback) {
        final Object raw = section.get(key);
        if (raw == null) {
            return fallback;
        }
        // A bare number means seconds, so 1.5 gives 1500 ms, and the cast drops any fraction of a
        // millisecond.
        if (raw instanceof Number number) {
            // A bare number means seconds.
            return (long) (number.doubleValue() * 1000.0);
        }
        // Any other value is parsed as duration text, with the same fallback.
        return TimeUtil.millis(String.valueOf(raw), fallback);
    }

    /**
     * Read a cost. Two shapes are accepted:
     *
     * <pre>
     *   cost: 100                     # shortcut: just money
     *
     *   cost:
     *     money: 1500
     *     currency: gems
     *     exp: 50                     # exp points
     *     levels: 2
     *     hunger: 4
     *     health: 3
     *     items:
     *       - "STONE 16"
     *     message: "&cYou cannot afford this."
     * </pre>
     */
    private void readCost(final ConfigurationSection section, final CustomCommand command) {
        // cost-bypass is read even when no cost is set.
        command.costBypass(section.getString("cost-bypass"));
        final Object raw = section.get("cost");
        if (raw == null) {
            return;
        }
        // A bare number is a money-only cost with every other part zero or empty. A value that is
        // neither a number nor a section leaves the command without a cost.
        if (raw instanceof Number number) {
            command.cost(new Cost(number.doubleValue(), null, 0, 0, 0, 0.0, List.of(), null));
            return;
        }
        final ConfigurationSection cs = section.getConfigurationSection("cost");
        if (cs == null) {
            return;
        }
        // Missing keys inside the section default to zero, null or an empty item list, and the
        // item list is copied as unmodifiable.
        command.cost(new Cost(
                cs.getDouble("money", 0.0),
                cs.getString("currency"),
                cs.getInt("exp", 0),
                cs.getInt("levels", 0),
                cs.getInt("hunger", 0),
                cs.getDouble("health", 0.0),
                List.copyOf(cs.getStringList("items")),
                cs.getString("message")));
    }

    /**
     * Translate MyCommand's {@code type} + {@code runcmd} body into our own
     * action lines, so a file written for MyCommand still runs here.
     *
     * <p>Special lines start with {@code $}:
     * {@code $console}, {@code $broadcast}, {@code $sound},
     * {@code $delay}, {@code $text}, {@code $$stop}.
     */
    private List<String> legacyBody(
            final ConfigurationSection section) {
        final List<String> lines = new ArrayList<>();
        final List<String> commands = section.getStringList("runcmd");
        // When runcmd is absent or empty the result is an empty list, so a type key on its own
        // adds nothing.
        if (commands.isEmpty()) {
            return lines;
        }
        // The type chooses the action for plain lines: console types map to console, op types to
        // op, and anything else to command.
        final String type = section.getString("type", "RUN_COMMAND").toUpperCase(Locale.ROOT);
        // The default prefix for plain commands in a MyCommand file is the
        // perform-as the old `type` named.
        final String defaultAction = switch (type) {
            case "RUN_CONSOLE", "CONSOLE" -> "console";
            case "RUN_AS_OPPED_PLAYER", "RUN_AS_OP", "OP" -> "op";
            default -> "command";
        };
        for (final String raw : commands) {
            final String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Each prefix is matched together with its trailing space, and the substring cut
            // equals the prefix length, so "$delay 20" becomes "wait: 20". Because lines are
            // trimmed, a bare "$delay" fails every match and falls through to the default action.
            // "$$stop" needs no space after it.
            if (line.startsWith("$console ")) {
                lines.add("console: " + line.substring(9).trim());
            } else if (line.startsWith("$broadcast ")) {
                lines.add("broadcast: " + line.substring(11).trim());
            } else if (line.startsWith("$sound ")) {
                lines.add("sound: " + line.substring(7).trim());
            } else if (line.startsWith("$delay ")) {
                lines.add("wait: " + line.substring(7).trim());
            } else if (line.startsWith("$text ")) {
                lines.add("message: " + line.substring(6).trim());
            } else if (line.startsWith("$$stop")) {
                lines.add("stop");
            } else {
                // Other lines get the type's action, with one leading slash removed, so "/spawn"
                // under a console type gives "console: spawn".
                lines.add(defaultAction + ": " + (line.startsWith("/") ? line.substring(1) : line));
            }
        }
        return lines;
    }

    /**
     * Empty input skips the compiler. Compile problems are always collected, but a failed result
     * contributes Script.EMPTY rather than a partial script.
     */
    private Script compile(final ConfigFile file, final String context, final List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return Script.EMPTY;
        }
        final ScriptCompiler.Result result = core.compiler().compile(context, file.id(), lines);
        problems.addAll(result.problems());
        return result.ok() ? result.script() : Script.EMPTY;
    }
}
