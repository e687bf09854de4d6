package net.lorletix.command.custom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.command.requirement.RequirementList;
import net.lorletix.command.script.Script;

/**
 * One command read from {@code commands/}, with its subcommands.
 *
 * <p>Filled by {@link CommandFileLoader} through the setters; each value has a getter and a setter
 * of the same name. The admin menus change some values after loading.
 */
public final class CustomCommand {

    private final String name;
    private final String file;
    private final String path;
    private CustomCommand parent;
    private final List<CustomCommand> subcommands = new ArrayList<>();

    private boolean enabled = true;
    private boolean hidden;
    private boolean registered = true;
    private boolean consoleAllowed = true;
    private boolean playerOnly;
    private boolean strict;
    private String description = "";
    private String usage = "";
    private final List<String> aliases = new ArrayList<>();

    private String permission;
    private String permissionDefault;
    private final List<String> permissions = new ArrayList<>();
    private String permissionsMode = "all";
    private String permissionMessage;

    private final List<ArgSpec> arguments = new ArrayList<>();

    private long cooldownMillis;
    private long globalCooldownMillis;
    private String cooldownKey;
    private String cooldownBypass;
    private String cooldownMessage;
    private boolean cooldownPersistent = true;
    private boolean cooldownOnDeny;

    private long warmupMillis;
    private boolean warmupCancelOnMove = true;
    private boolean warmupCancelOnDamage = true;
    private boolean warmupBossbar = true;
    private String warmupMessage;
    private String warmupCancelledMessage;

    private Cost cost = Cost.FREE;
    private String costBypass;
    private RequirementList requirements = RequirementList.EMPTY;
    private boolean confirm;
    private String confirmText;
    private String menu;

    private Script run = Script.EMPTY;
    private Script onDeny = Script.EMPTY;
    private Script onError = Script.EMPTY;
    private Script onCooldown = Script.EMPTY;

    /**
     * @param name the lower-case word typed for this node
     * @param file the id of the file it was read from, e.g. {@code commands/shop.yml}
     * @param path the names from the root joined by dots, e.g. {@code shop.sell}
     */
    public CustomCommand(String name, String file, String path) {
        this.name = name;
        this.file = file;
        this.path = path;
    }

    // Identity and tree ######################################################################################################

    public String name() { return name; }

    public String file() { return file; }

    public String path() { return path; }

    /** The source id of a run, used for stats, audit and the compiled scripts: "command:shop.sell". */
    public String id() {
        return "command:" + path;
    }

    /** The words typed after "/" to reach this node, e.g. "shop sell". */
    public String fullName() {
        return parent == null ? name : parent.fullName() + " " + name;
    }

    /** Null for a root command. */
    public CustomCommand parent() { return parent; }

    public void addSubcommand(CustomCommand child) {
        child.parent = this;
        subcommands.add(child);
    }

    /** The direct subcommand a typed word names, by name or alias in any letter case, or null. */
    public CustomCommand subcommand(String word) {
        if (word == null) {
            return null;
        }
        for (CustomCommand child : subcommands) {
            if (child.name.equalsIgnoreCase(word)) {
                return child;
            }
        }
        // Names win over aliases, so an alias never hides a sibling's name.
        for (CustomCommand child : subcommands) {
            for (String alias : child.aliases) {
                if (alias.equalsIgnoreCase(word)) {
                    return child;
                }
            }
        }
        return null;
    }

    public Collection<CustomCommand> subcommands() { return subcommands; }

    /** This command followed by every subcommand below it, depth first. */
    public List<CustomCommand> flatten() {
        List<CustomCommand> out = new ArrayList<>();
        out.add(this);
        for (CustomCommand child : subcommands) {
            out.addAll(child.flatten());
        }
        return out;
    }

    // Flags and text #########################################################################################################

    public boolean enabled() { return enabled; }

    public void enabled(boolean enabled) { this.enabled = enabled; }

    public boolean hidden() { return hidden; }

    public void hidden(boolean hidden) { this.hidden = hidden; }

    public boolean registered() { return registered; }

    public void registered(boolean registered) { this.registered = registered; }

    public boolean consoleAllowed() { return consoleAllowed; }

    public void consoleAllowed(boolean consoleAllowed) { this.consoleAllowed = consoleAllowed; }

    public boolean playerOnly() { return playerOnly; }

    public void playerOnly(boolean playerOnly) { this.playerOnly = playerOnly; }

    public boolean strict() { return strict; }

    public void strict(boolean strict) { this.strict = strict; }

    public String description() { return description; }

    public void description(String description) { this.description = description; }

    public void usage(String usage) { this.usage = usage; }

    /** The declared usage, or "/" + the full name followed by each argument, e.g. "/gift &lt;target&gt; [amount]". */
    public String usageLine() {
        if (!usage.isBlank()) {
            return usage;
        }
        StringBuilder line = new StringBuilder("/").append(fullName());
        for (ArgSpec argument : arguments) {
            line.append(' ').append(argument.describe());
        }
        return line.toString();
    }

    /** Live list. */
    public List<String> aliases() { return aliases; }

    // Permissions ############################################################################################################

    /** The main node; null when the command is open. */
    public String permission() { return permission; }

    public void permission(String permission) { this.permission = permission; }

    public String permissionDefault() { return permissionDefault; }

    public void permissionDefault(String permissionDefault) { this.permissionDefault = permissionDefault; }

    /** Live list of the extra nodes. */
    public List<String> permissions() { return permissions; }

    /** "all" unless set; "any" lets one node suffice. */
    public String permissionsMode() { return permissionsMode; }

    public void permissionsMode(String permissionsMode) { this.permissionsMode = permissionsMode; }

    /** Raw denial text with {perm}; null means the default message. */
    public String permissionMessage() { return permissionMessage; }

    public void permissionMessage(String permissionMessage) { this.permissionMessage = permissionMessage; }

    /** The main node first, when set, then the extra nodes. Empty means anyone may run it. */
    public List<String> requiredPermissions() {
        List<String> nodes = new ArrayList<>();
        if (permission != null && !permission.isBlank()) {
            nodes.add(permission);
        }
        nodes.addAll(permissions);
        return nodes;
    }

    // Arguments ##############################################################################################################

    /** Live list, in declared order. */
    public List<ArgSpec> arguments() { return arguments; }

    /** Each argument's name mapped to its position. */
    public Map<String, Integer> argumentIndex() {
        Map<String, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < arguments.size(); i++) {
            index.put(arguments.get(i).name(), i);
        }
        return index;
    }

    // Cooldown and warm-up ###################################################################################################

    public long cooldownMillis() { return cooldownMillis; }

    public void cooldownMillis(long cooldownMillis) { this.cooldownMillis = cooldownMillis; }

    public long globalCooldownMillis() { return globalCooldownMillis; }

    public void globalCooldownMillis(long globalCooldownMillis) { this.globalCooldownMillis = globalCooldownMillis; }

    public void cooldownKey(String cooldownKey) { this.cooldownKey = cooldownKey; }

    /** The declared cooldown-key, which commands can share, or else {@link #id()}. */
    public String cooldownId() {
        return cooldownKey == null || cooldownKey.isBlank() ? id() : cooldownKey;
    }

    public String cooldownBypass() { return cooldownBypass; }

    public void cooldownBypass(String cooldownBypass) { this.cooldownBypass = cooldownBypass; }

    public String cooldownMessage() { return cooldownMessage; }

    public void cooldownMessage(String cooldownMessage) { this.cooldownMessage = cooldownMessage; }

    public boolean cooldownPersistent() { return cooldownPersistent; }

    public void cooldownPersistent(boolean cooldownPersistent) { this.cooldownPersistent = cooldownPersistent; }

    public boolean cooldownOnDeny() { return cooldownOnDeny; }

    public void cooldownOnDeny(boolean cooldownOnDeny) { this.cooldownOnDeny = cooldownOnDeny; }

    public long warmupMillis() { return warmupMillis; }

    public void warmupMillis(long warmupMillis) { this.warmupMillis = warmupMillis; }

    public boolean warmupCancelOnMove() { return warmupCancelOnMove; }

    public void warmupCancelOnMove(boolean warmupCancelOnMove) { this.warmupCancelOnMove = warmupCancelOnMove; }

    public boolean warmupCancelOnDamage() { return warmupCancelOnDamage; }

    public void warmupCancelOnDamage(boolean warmupCancelOnDamage) { this.warmupCancelOnDamage = warmupCancelOnDamage; }

    public boolean warmupBossbar() { return warmupBossbar; }

    public void warmupBossbar(boolean warmupBossbar) { this.warmupBossbar = warmupBossbar; }

    /** Raw text shown when the warm-up starts; null means the default message. */
    public String warmupMessage() { return warmupMessage; }

    public void warmupMessage(String warmupMessage) { this.warmupMessage = warmupMessage; }

    /** Raw text shown when the warm-up is cancelled; null means the default message. */
    public String warmupCancelledMessage() { return warmupCancelledMessage; }

    public void warmupCancelledMessage(String warmupCancelledMessage) { this.warmupCancelledMessage = warmupCancelledMessage; }

    // Cost, requirements, confirm, menu ######################################################################################

    /** {@link Cost#FREE} unless set. */
    public Cost cost() { return cost; }

    public void cost(Cost cost) { this.cost = cost; }

    public String costBypass() { return costBypass; }

    public void costBypass(String costBypass) { this.costBypass = costBypass; }

    public RequirementList requirements() { return requirements; }

    public void requirements(RequirementList requirements) { this.requirements = requirements; }

    public boolean confirm() { return confirm; }

    public void confirm(boolean confirm) { this.confirm = confirm; }

    /** The question to ask; null means the default one. */
    public String confirmText() { return confirmText; }

    public void confirmText(String confirmText) { this.confirmText = confirmText; }

    public String menu() { return menu; }

    public void menu(String menu) { this.menu = menu; }

    // Scripts ################################################################################################################

    public Script run() { return run; }

    public void run(Script run) { this.run = run; }

    public Script onDeny() { return onDeny; }

    public void onDeny(Script onDeny) { this.onDeny = onDeny; }

    public Script onError() { return onError; }

    public void onError(Script onError) { this.onError = onError; }

    public Script onCooldown() { return onCooldown; }

    public void onCooldown(Script onCooldown) { this.onCooldown = onCooldown; }
}
