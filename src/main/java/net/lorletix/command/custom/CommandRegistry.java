package net.lorletix.command.custom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.license.Limits;
import net.lorletix.command.requirement.RequirementList;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.Script;
import net.lorletix.command.script.ScriptCompiler;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/**
 * Holds every command loaded from {@code commands/} and dispatches to it.
 *
 * <p>On reload the new set is built completely and then the live references are swapped, so a
 * command running across a reload still sees the definition it read.
 */
public final class CommandRegistry {

    private final CommandCore core;

    /**
     * Volatile so a thread reading after a reload sees the newly swapped map. Once published, a
     * map is never written again; only the loading maps are filled.
     */
    private volatile Map<String, CustomCommand> roots = new LinkedHashMap<>();

    /**
     * Every root name and declared alias, mapped to the root it belongs to.
     */
    private volatile Map<String, CustomCommand> byAlias = new LinkedHashMap<>();

    /** Scratch space used while loading. Swapped into the live maps at the end of {@link #loadAll()}. */
    private Map<String, CustomCommand> loadingRoots;

    private Map<String, CustomCommand> loadingAliases;
    private final List<ScriptCompiler.Problem> problems = new ArrayList<>();
    private int totalLoaded;
    private int skipped;

    public CommandRegistry(CommandCore core) {
        this.core = core;
    }

    /**
     * Builds the whole tree off to the side, then swaps it in. A duplicate command name or a
     * clashing alias is recorded as a problem; the duplicate command or the clashing alias is
     * dropped.
     */
    public void loadAll() {
        loadingRoots = new LinkedHashMap<>();
        loadingAliases = new LinkedHashMap<>();
        problems.clear();
        totalLoaded = 0;
        skipped = 0;
        Limits limits = core.license().limits();
        CommandFileLoader loader = new CommandFileLoader(core);
        for (ConfigFile file : core.configs().inFolder("commands")) {
            for (CustomCommand command : loader.load(file)) {
                // Only roots count toward the limit, and the check runs before add(). Once the
                // limit is reached, every further command is counted as skipped, even one add()
                // would have rejected as a duplicate.
                if (!limits.allowsAnotherCommand(loadingRoots.size())) {
                    skipped++;
                    continue;
                }
                add(command);
            }
        }
        // The loader's own problems come after the duplicate and alias problems found here.
        problems.addAll(loader.problems());
        roots = loadingRoots;
        byAlias = loadingAliases;
        loadingRoots = null;
        loadingAliases = null;
        if (skipped > 0) {
            core.logger().info("Free edition: " + roots.size() + " commands out of "
                    + (roots.size() + skipped) + ". The other " + skipped
                    + " stay in the files and come back with a Premium key.");
        }
        registerPermissions();
    }

    /** Commands left out by the Free limit during the last load. */
    public int skipped() {
        return skipped;
    }

    private void add(CustomCommand command) {
        // These locals shadow the fields, so add() only writes the maps being loaded and never the
        // live ones.
        Map<String, CustomCommand> roots = loadingRoots;
        Map<String, CustomCommand> byAlias = loadingAliases;
        if (roots.containsKey(command.name())) {
            problems.add(new ScriptCompiler.Problem(command.file(), command.name(), 0,
                    Msg.of("problem.duplicate-command", "file", roots.get(command.name()).file()), null));
            return;
        }
        roots.put(command.name(), command);
        // The root's own name is claimed first, so a later alias equal to an earlier root name
        // counts as a clash. The first command loaded keeps a contested alias.
        byAlias.put(command.name(), command);
        for (String alias : command.aliases()) {
            CustomCommand clash = byAlias.get(alias);
            if (clash != null) {
                problems.add(new ScriptCompiler.Problem(command.file(), command.name(), 0,
                        Msg.of("problem.alias-taken", "alias", alias, "command", clash.name()), null));
                continue;
            }
            byAlias.put(alias, command);
        }
        // Counts the root and every subcommand below it.
        totalLoaded += command.flatten().size();
    }

    /**
     * Registers a permission node for every command in the tree. Nodes that already exist are
     * left alone.
     */
    private void registerPermissions() {
        if (!core.settings().registerPermissions()) {
            return;
        }
        PluginManager manager = Bukkit.getPluginManager();
        for (CustomCommand root : roots.values()) {
            for (CustomCommand command : root.flatten()) {
                List<String> nodes = new ArrayList<>(command.permissions());
                if (command.permission() != null && !command.permission().isBlank()) {
                    nodes.add(command.permission());
                }
                for (String node : nodes) {
                    // An existing node keeps its own description and default. A node listed twice
                    // is added once, because the second lookup finds it.
                    if (node == null || node.isBlank() || manager.getPermission(node) != null) {
                        continue;
                    }
                    try {
                        manager.addPermission(new Permission(node,
                                command.description().isBlank() ? "Use /" + command.fullName() : command.description(),
                                defaultOf(command.permissionDefault())));
                    } catch (IllegalArgumentException ignored) {
                        // The node could not be added; skip it.
                    }
                }
            }
        }
    }

    /**
     * Null or any unrecognised value means everyone has the node. " OP " trims and lowercases to
     * OP.
     */
    private static PermissionDefault defaultOf(String value) {
        if (value == null) {
            return PermissionDefault.TRUE;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "op", "operator" -> PermissionDefault.OP;
            case "false", "no" -> PermissionDefault.FALSE;
            case "not-op", "notop" -> PermissionDefault.NOT_OP;
            default -> PermissionDefault.TRUE;
        };
    }

    // Lookup ################################################################################################################

    /** A root command by its name or an alias; a leading slash is ignored. */
    public CustomCommand find(String name) {
        if (name == null) {
            return null;
        }
        // Only one leading slash is stripped. The key is trimmed and lowercased, so only lowercase
        // names and aliases can ever match.
        String cleaned = name.startsWith("/") ? name.substring(1) : name;
        return byAlias.get(cleaned.trim().toLowerCase(Locale.ROOT));
    }

    /** Root commands only. */
    public Collection<CustomCommand> roots() {
        return roots.values();
    }

    /** A root command and nothing else. */
    public CustomCommand root(String name) {
        // Unlike find(), this does not strip a slash or trim, and aliases do not match.
        return name == null ? null : roots.get(name.toLowerCase(Locale.ROOT));
    }

    public List<String> names() {
        return new ArrayList<>(roots.keySet());
    }

    /** Every command in the tree. */
    public List<CustomCommand> all() {
        List<CustomCommand> all = new ArrayList<>();
        for (CustomCommand root : roots.values()) {
            all.addAll(root.flatten());
        }
        return all;
    }

    public int size() {
        return totalLoaded;
    }

    public List<ScriptCompiler.Problem> problems() {
        // The same list is cleared and refilled by every loadAll().
        return problems;
    }

    // Dispatch ##############################################################################################################

    /**
     * Routes a root command: looks up the deepest subcommand the arguments point at and then
     * executes that with the remaining arguments.
     */
    public void dispatch(CustomCommand root, CommandSender sender, String[] args, String label, int chain) {
        // Descends as far as the arguments name subcommands. With shop → buy, args [buy, 3] run
        // buy with [3], under the root's label.
        CustomCommand target = root;
        int consumed = 0;
        for (; consumed < args.length; consumed++) {
            CustomCommand child = target.subcommand(args[consumed]);
            if (child == null) {
                break;
            }
            target = child;
        }
        String[] rest = new String[args.length - consumed];
        System.arraycopy(args, consumed, rest, 0, rest.length);
        execute(target, sender, rest, label, chain);
    }

    /** Runs {@code command} directly, named after itself. */
    public void execute(CustomCommand command, CommandSender sender, String[] args, int chain) {
        execute(command, sender, args, command.name(), chain);
    }

    /** Runs the command once its permission, argument, requirement, cooldown and cost checks pass. */
    public void execute(CustomCommand command, CommandSender sender, String[] args, String label, int chain) {
        // Hops to the thread that owns the player and re-enters, so every check below runs there.
        if (sender instanceof Player player && !core.scheduler().owns(player)) {
            core.scheduler().entity(player, () -> execute(command, sender, args, label, chain));
            return;
        }

        // A disabled command is reported before any permission check and is not audited.
        if (!command.enabled()) {
            core.messages().send(sender, "command.disabled", "command", command.fullName());
            return;
        }

        String missing = missingPermission(command, sender);
        if (missing != null) {
            denyPermission(command, sender, missing);
            audit(command, sender, args, "DENIED");
            return;
        }
        boolean isPlayer = sender instanceof Player;
        if (command.playerOnly() && !isPlayer) {
            core.messages().send(sender, "command.player-only");
            return;
        }
        // Both checks send the same message; a non-player is refused by either flag.
        if (!isPlayer && !command.consoleAllowed()) {
            core.messages().send(sender, "command.player-only");
            return;
        }

        // Arguments are filled in before cooldowns and costs, so an invalid call never consumes a
        // cooldown and never charges anything.
        String[] filled = fillArguments(command, sender, args);
        if (filled == null) {
            return; // already reported
        }

        ExecContext ctx = new ExecContext(core, sender, command.id())
                .args(filled)
                .argNames(command.argumentIndex())
                .label(label)
                .commandChain(chain)
                .strict(command.strict());

        // The bypass permission skips every requirement, including onDeny and cooldownOnDeny.
        if (!sender.hasPermission("shadowcommand.bypass.requirements")) {
            RequirementList.Entry failed = command.requirements().check(ctx);
            if (failed != null) {
                command.requirements().deny(ctx, failed);
                runSide(command.onDeny(), ctx);
                // Applies the cooldown even though nothing ran. applyCooldown() still honours the
                // bypass permissions.
                if (command.cooldownOnDeny()) {
                    applyCooldown(command, ctx);
                }
                audit(command, sender, args, "DENIED");
                return;
            }
        }

        if (!bypassesCooldown(sender, command)) {
            long left = core.cooldowns().remaining(ctx.owner(), command.cooldownId());
            long globalLeft = core.cooldowns().remainingGlobal(command.cooldownId());
            // The longer of the two wins. For example, 2000 ms personal and 5000 ms global reports
            // 5000.
            long remaining = Math.max(left, globalLeft);
            if (remaining > 0L) {
                tellCooldown(command, ctx, remaining);
                audit(command, sender, args, "COOLDOWN");
                return;
            }
        }

        // Cost is checked now and charged only after the confirm prompt and warm-up below, so a
        // command refused there is not paid for.
        if (!canAfford(command, ctx, args)) {
            return; // not enough; onDeny has already run
        }

        // The wrappers nest inside out, so at run time the order is confirm prompt, then warm-up,
        // then pay and run. Swapping the two blocks would put the warm-up before the question.
        Runnable proceed = () -> payAndRun(command, ctx, args);
        // Console gets no warm-up and, below, no confirm prompt; it proceeds at once.
        if (command.warmupMillis() > 0L && isPlayer && !sender.hasPermission("shadowcommand.bypass.warmup")) {
            Runnable afterWarmup = proceed;
            proceed = () -> core.warmups().start((Player) sender, command, command.warmupMillis(), afterWarmup);
        }
        if (command.confirm() && isPlayer) {
            Runnable afterAnswer = proceed;
            String question = command.confirmText() != null
                    ? ctx.resolve(command.confirmText())
                    : core.messages().plain(core.messages().render(sender, "command.confirm-question",
                            "command", command.fullName()));
            core.prompts().ask(sender, question, afterAnswer,
                    () -> core.messages().send(sender, "command.confirm-cancelled"));
            // Nothing runs or is charged until the prompt is answered. Cancelling charges nothing.
            return;
        }

        proceed.run();
    }

    // Cost ##################################################################################################################

    /** Shows "not enough" and runs onDeny. Charges nothing. */
    private boolean canAfford(CustomCommand command, ExecContext ctx, String[] original) {
        CommandSender sender = ctx.actor();
        // Free or bypassed costs pass without looking at the player.
        if (command.cost().free() || bypassesCost(sender, command)) {
            return true;
        }
        String missing = command.cost().missing(ctx);
        if (missing == null) {
            return true;
        }
        core.messages().send(sender, missing, "cost", command.cost().describe(core.messages(), sender));
        runSide(command.onDeny(), ctx);
        audit(command, sender, original, "DENIED");
        return false;
    }

    private boolean bypassesCost(CommandSender sender, CustomCommand command) {
        if (sender.hasPermission("shadowcommand.bypass.cost")) {
            return true;
        }
        String bypass = command.costBypass();
        return bypass != null && !bypass.isBlank() && sender.hasPermission(bypass);
    }

    /**
     * Charges and then runs. Re-checks the afford first, since the cost may no longer be covered
     * after the delay a confirm prompt or warm-up creates.
     */
    private void payAndRun(CustomCommand command, ExecContext ctx, String[] original) {
        CommandSender sender = ctx.actor();
        // Repeats the afford check because time may have passed since execute() checked it.
        if (!command.cost().free() && !bypassesCost(sender, command)) {
            if (!canAfford(command, ctx, original)) {
                return; // the prompt or the warm-up was long enough for the money to be gone
            }
            command.cost().pay(ctx);
        }
        // The cooldown, stats and the OK audit are applied before the script starts. They still
        // apply when run is empty or the script later fails.
        applyCooldown(command, ctx);
        core.stats().recordPlayer(command.id(), ctx.owner());
        audit(command, sender, original, "OK");
        core.license().brand(sender);
        if (command.run().isEmpty()) {
            return;
        }
        // onError is only wired when the command defines one.
        Runnable onError = command.onError().isEmpty() ? null : () -> runSide(command.onError(), ctx);
        core.engine().start(command.run(), ctx, null, onError);
    }

    private void applyCooldown(CustomCommand command, ExecContext ctx) {
        if (bypassesCooldown(ctx.actor(), command)) {
            return;
        }
        // A zero duration sets nothing, and personal and global cooldowns can both apply.
        if (command.cooldownMillis() > 0L) {
            core.cooldowns().set(ctx.owner(), command.cooldownId(), command.cooldownMillis(), command.cooldownPersistent());
        }
        if (command.globalCooldownMillis() > 0L) {
            core.cooldowns().setGlobal(command.cooldownId(), command.globalCooldownMillis(), command.cooldownPersistent());
        }
    }

    private boolean bypassesCooldown(CommandSender sender, CustomCommand command) {
        if (sender.hasPermission("shadowcommand.bypass.cooldown")) {
            return true;
        }
        String bypass = command.cooldownBypass();
        return bypass != null && !bypass.isBlank() && sender.hasPermission(bypass);
    }

    private void tellCooldown(CustomCommand command, ExecContext ctx, long remaining) {
        String formatted = core.messages().duration(ctx.actor(), remaining);
        ctx.extra("cooldown_left", formatted);
        // Whole seconds, truncated: 1999 ms gives "1". The max keeps a negative remainder from
        // showing.
        ctx.extra("cooldown_left_seconds", String.valueOf(Math.max(0L, remaining / 1000L)));
        // onCooldown script first, then the command's own message, then the default message.
        if (!command.onCooldown().isEmpty()) {
            runSide(command.onCooldown(), ctx);
            return;
        }
        String message = command.cooldownMessage();
        if (message != null && !message.isBlank()) {
            core.messages().sendRaw(ctx.actor(), ctx.resolve(message).replace("{cooldown_left}", formatted));
            return;
        }
        core.messages().send(ctx.actor(), "command.cooldown", "time", formatted);
    }

    /** Runs a side script in a context derived from {@code ctx}. */
    private void runSide(Script script, ExecContext ctx) {
        if (script == null || script.isEmpty()) {
            return;
        }
        // Side scripts run in a derived context that keeps the same source id.
        core.engine().start(script, ctx.derive(ctx.sourceId()));
    }

    // Permission ############################################################################################################

    /** The same permission check {@link #execute} uses. */
    public boolean mayUse(CustomCommand command, CommandSender sender) {
        return missingPermission(command, sender) == null;
    }

    /**
     * The first permission node that stops the sender, or {@code null} if they may run the
     * command. In mode {@code any} the command is refused only when none of the nodes passes and
     * the first node is reported; otherwise every node has to pass and the first failure is the
     * one reported.
     */
    private String missingPermission(CustomCommand command, CommandSender sender) {
        List<String> required = command.requiredPermissions();
        if (required.isEmpty()) {
            return null;
        }
        // Example: nodes [a, b] and a sender holding only b gives null in mode "any" and "a"
        // otherwise. The mode is compared exactly, case included.
        if (command.permissionsMode().equals("any")) {
            for (String node : required) {
                if (sender.hasPermission(node)) {
                    return null;
                }
            }
            return required.get(0);
        }
        for (String node : required) {
            if (!sender.hasPermission(node)) {
                return node;
            }
        }
        return null;
    }

    private void denyPermission(CustomCommand command, CommandSender sender, String node) {
        String custom = command.permissionMessage();
        // Only null falls back to the default message; a blank custom message is still sent raw.
        if (custom == null) {
            core.messages().send(sender, "command.no-permission", "perm", node);
            return;
        }
        ExecContext ctx = new ExecContext(core, sender, command.id());
        ctx.local("perm", node);
        core.messages().sendRaw(sender, ctx.resolve(custom), "perm", node);
    }

    // Audit ##########################################################################################################

    /** Records the attempt and its result when the license allows auditing. */
    private void audit(CustomCommand command, CommandSender sender, String[] args, String result) {
        if (!core.license().limits().audit()) {
            return;
        }
        // Any non-player sender is recorded as CONSOLE.
        String actor = sender instanceof Player player ? player.getUniqueId().toString() : "CONSOLE";
        core.stats().audit(actor, sender.getName(), command.id(), "/" + command.fullName() + " " + String.join(" ", args), result);
    }

    // Arguments ##############################################################################################################

    /**
     * Validates the raw arguments against the declared specs and returns them ready for
     * {@code ExecContext}, or reports the problem and returns {@code null}.
     *
     * <p>A greedy argument takes everything that is left. The returned array has one entry per
     * declared argument at least; missing entries are empty strings.
     */
    private String[] fillArguments(CustomCommand command, CommandSender sender, String[] args) {
        List<ArgSpec> specs = command.arguments();
        if (specs.isEmpty()) {
            // Without declared arguments, the raw array is returned unvalidated.
            return args;
        }
        // Raw arguments beyond the declared ones are kept. For example, args [a, b, c] with a
        // greedy spec at index 1 give [a, "b c", c].
        String[] filled = new String[Math.max(args.length, specs.size())];
        System.arraycopy(args, 0, filled, 0, args.length);
        for (int i = 0; i < specs.size(); i++) {
            ArgSpec spec = specs.get(i);
            String value = i < args.length ? args[i] : null;
            if (spec.greedy() && i < args.length) {
                StringBuilder joined = new StringBuilder();
                for (int j = i; j < args.length; j++) {
                    if (joined.length() > 0) {
                        joined.append(' ');
                    }
                    joined.append(args[j]);
                }
                value = joined.toString();
                filled[i] = value;
            }
            // The fallback replaces both a missing and a blank value, and it is validated like
            // user input. Without a fallback, validate() may receive null.
            if ((value == null || value.isBlank()) && spec.fallback() != null) {
                value = spec.fallback();
                filled[i] = value;
            }
            Msg complaint = spec.validate(value);
            if (complaint == null) {
                continue;
            }
            // The spec's own error wins over the usage and short forms.
            if (spec.error() != null && !spec.error().isBlank()) {
                core.messages().sendRaw(sender, spec.error());
            } else if (core.settings().unknownArgumentShowsUsage()) {
                core.messages().send(sender, "command.bad-argument",
                        "argument", spec.name(), "problem", complaint, "usage", command.usageLine());
            } else {
                core.messages().send(sender, "command.bad-argument-short",
                        "argument", spec.name(), "problem", complaint);
            }
            return null;
        }
        // Declared slots nobody filled become empty strings, so ExecContext never receives null.
        for (int i = 0; i < filled.length; i++) {
            if (filled[i] == null) {
                filled[i] = "";
            }
        }
        return filled;
    }
}
