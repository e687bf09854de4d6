/*
 * Holds the command engine's runtime settings as mutable fields that start at built-in defaults
 * and are overwritten by load, which reads each value from a ConfigFile by a dotted key with the
 * same default as its fallback. Two name sets, the op-action allow list and the forbidden
 * commands, are filled through clean, and the lookups opCommandAllowed and forbidden run their
 * argument through clean too, so stored and queried names compare in one normalized form. Each
 * call to load re-reads every key and empties both sets before refilling them. The accessors then
 * report whatever the latest load left.
 */
package net.lorletix.command;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorletix.command.core.config.ConfigFile;

/**
 * Runtime configuration values read from a {@link ConfigFile}; fields keep
 * their defaults until {@link #load(ConfigFile)} is called.
 */
public final class Settings {

    /**
     * Each default here equals the fallback load passes for the same key, so values look the same
     * before any load and after loading a config that lacks those keys.
     */
    private String defaultLocale = "en_US";
    private boolean followClientLocale = true;
    private long flushIntervalMillis = 30_000L;

    private boolean caseInsensitiveCompare = true;
    private boolean strictByDefault = false;
    private long defaultCooldownMillis = 0L;
    private String denySound = "block.note_block.bass";

    /**
     * Engine limits: load gives getInt a lower and upper limit next to each default, for example 1
     * and 128 for max depth.
     */
    private int maxSteps = 10_000;
    private int maxDepth = 16;
    private int maxSessionsPerPlayer = 8;
    private long maxWaitMillis = 600_000L;
    private int maxCommandChain = 8;
    private long actionWarnMillis = 25L;

    private boolean autoPermission = true;
    private String autoPermissionDefault = "true";
    private boolean registerPermissions = true;
    private boolean unknownArgumentShowsUsage = true;
    private boolean tabCompleteHidden = false;

    private boolean opActionEnabled = true;
    /**
     * Holds names already normalized by clean; when it is empty, opCommandAllowed lets every
     * command through rather than none.
     */
    private final Set<String> opAllowed = new HashSet<>();
    private boolean opActionLog = true;
    private boolean bypassActionEnabled = true;
    private boolean consoleActionAllowed = true;
    /**
     * Normalized names of commands that are refused; load never leaves this empty, because an
     * empty configured list is replaced by a built-in list of four names.
     */
    private final Set<String> forbidden = new HashSet<>();
    private int maxBroadcastPerSecond = 10;
    private boolean escapePlayerInput = true;

    private long blocksMax = 500_000L;
    private int blocksPerTick = 4_000;
    private int blocksUndoHistory = 5;
    private int blocksUndoMax = 50_000;
    private boolean blocksPhysics = false;
    private boolean blocksRequirePermission = false;
    private String blocksPermission = "shadowcommand.blocks";

    private boolean triggersEnabled = true;
    private int moveCheckInterval = 4;
    private int regionCheckInterval = 10;
    private int defaultMenuUpdateInterval = 0;
    private long clickDelayMillis = 100L;
    private int maxMenuDepth = 8;
    private boolean returnItemsOnQuit = true;

    /**
     * Kept in milliseconds although the config gives minutes, so the default of 10 minutes is
     * stored as 600,000.
     */
    private long cacheOfflineMillis = 10 * 60_000L;
    private int purgeAfterDays = 0;
    private long expireCheckMillis = 3_600_000L;

    private boolean auditEnabled = false;
    private int auditKeepDays = 30;
    private boolean debug = false;
    private boolean logSlowActions = true;

    private boolean dollarPlaceholders = true;
    private boolean sectionColorCodes = true;
    private boolean mycommandTypes = true;

    private boolean suiteEnabled = true;
    private boolean vaultEnabled = true;
    private boolean placeholderApiEnabled = true;
    private boolean regionsEnabled = true;

    /**
     * Reads every setting in one pass, grouped by config section; each field gets its config value
     * or, when absent, the same default as its initializer.
     */
    public void load(final ConfigFile config) {
        // A null config changes nothing, so all fields keep their current values, whether initial
        // defaults or those of an earlier load.
        if (config == null) return;
        this.defaultLocale = config.getString("messages.default-locale", "en_US");
        this.followClientLocale = config.getBool("messages.follow-client-locale", true);
        // Math.max sets a 2-second floor: a configured 500 ms becomes 2,000 ms, while the 30,000
        // ms default passes unchanged.
        this.flushIntervalMillis = Math.max(2_000L, config.getMillis("storage.flush-interval", 30_000L));

        this.caseInsensitiveCompare = config.getBool("engine.case-insensitive-compare", true);
        this.strictByDefault = config.getBool("engine.strict-by-default", false);
        this.defaultCooldownMillis = config.getMillis("engine.default-cooldown", 0L);
        this.denySound = config.getString("engine.deny-sound", "block.note_block.bass");
        // The two numbers after the default are the lower and upper limit handed to getInt, here
        // 100 and 10,000,000 steps.
        this.maxSteps = config.getInt("engine.limits.max-steps", 10_000, 100, 10_000_000);
        this.maxDepth = config.getInt("engine.limits.max-depth", 16, 1, 128);
        this.maxSessionsPerPlayer = config.getInt("engine.limits.max-sessions-per-player", 8, 1, 256);
        this.maxWaitMillis = config.getMillis("engine.limits.max-wait", 600_000L);
        this.maxCommandChain = config.getInt("engine.limits.max-command-chain", 8, 1, 64);
        this.actionWarnMillis = config.getLong("engine.limits.action-warn-millis", 25L);

        this.autoPermission = config.getBool("commands.auto-permission", true);
        this.autoPermissionDefault = config.getString("commands.auto-permission-default", "true");
        this.registerPermissions = config.getBool("commands.register-permissions", true);
        this.unknownArgumentShowsUsage = config.getBool("commands.unknown-argument-shows-usage", true);
        this.tabCompleteHidden = config.getBool("commands.tab-complete-hidden", false);

        this.opActionEnabled = config.getBool("security.op-action.enabled", true);
        this.opActionLog = config.getBool("security.op-action.log", true);
        // Clearing first means a reload drops names removed from the config instead of keeping
        // them alongside the new ones.
        this.opAllowed.clear();
        for (String name : config.getStringList("security.op-action.allowed-commands")) {
            this.opAllowed.add(clean(name));
        }
        this.bypassActionEnabled = config.getBool("security.bypass-action.enabled", true);
        this.consoleActionAllowed = config.getBool("security.console-action.allowed", true);
        this.forbidden.clear();
        // The list is read into a local so it can be swapped for the fallback before any name is
        // added.
        List<String> deny = config.getStringList("security.forbidden-commands");
        // An empty list, whatever its cause, yields the built-in names, so the config cannot
        // switch the forbidden check off by listing nothing.
        if (deny.isEmpty()) {
            deny = List.of("stop", "op", "deop", "reload");
        }
        for (String name : deny) {
            this.forbidden.add(clean(name));
        }
        this.maxBroadcastPerSecond = config.getInt("security.max-broadcast-per-second", 10, 1, 1000);
        this.escapePlayerInput = config.getBool("security.escape-player-input", true);

        this.blocksMax = config.getLong("blocks.max-blocks", 500_000L);
        this.blocksPerTick = config.getInt("blocks.per-tick", 4_000, 64, 1_000_000);
        this.blocksUndoHistory = config.getInt("blocks.undo-history", 5, 0, 50);
        this.blocksUndoMax = config.getInt("blocks.undo-max-blocks", 50_000, 0, 5_000_000);
        this.blocksPhysics = config.getBool("blocks.physics", false);
        // The block permission flag and node are read from the security section, not from the
        // blocks section like the limits above.
        this.blocksRequirePermission = config.getBool("security.block-actions.require-permission", false);
        this.blocksPermission = config.getString("security.block-actions.permission", "shadowcommand.blocks");

        this.triggersEnabled = config.getBool("triggers.enabled", true);
        this.moveCheckInterval = config.getInt("triggers.move-check-interval", 4, 1, 100);
        this.regionCheckInterval = config.getInt("triggers.region-check-interval", 10, 1, 200);

        this.defaultMenuUpdateInterval = config.getInt("menus.default-update-interval", 0, 0, 1200);
        this.clickDelayMillis = config.getLong("menus.click-delay-millis", 100L);
        this.maxMenuDepth = config.getInt("menus.max-depth", 8, 1, 64);
        this.returnItemsOnQuit = config.getBool("menus.return-items-on-quit", true);

        // The int minutes are multiplied by a long constant, so the product is computed as a long;
        // the upper limit of 1440 minutes gives 86,400,000 ms.
        this.cacheOfflineMillis = config.getInt("variables.cache-offline-minutes", 10, 0, 1440) * 60_000L;
        this.purgeAfterDays = config.getInt("variables.purge-after-days", 0, 0, 3650);
        this.expireCheckMillis = config.getMillis("variables.expire-check-interval", 3_600_000L);

        this.auditEnabled = config.getBool("logging.audit.enabled", false);
        this.auditKeepDays = config.getInt("logging.audit.keep-days", 30, 0, 3650);
        this.debug = config.getBool("logging.debug", false);
        this.logSlowActions = config.getBool("logging.log-slow-actions", true);

        this.dollarPlaceholders = config.getBool("compatibility.dollar-placeholders", true);
        this.sectionColorCodes = config.getBool("compatibility.section-color-codes", true);
        this.mycommandTypes = config.getBool("compatibility.mycommand-types", true);

        this.suiteEnabled = config.getBool("integrations.suite", true);
        this.vaultEnabled = config.getBool("integrations.vault", true);
        this.placeholderApiEnabled = config.getBool("integrations.placeholderapi", true);
        this.regionsEnabled = config.getBool("integrations.regions", true);
    }

    /** Normalizes a command name: strips a leading slash and any namespace prefix, lower-cased. */
    static String clean(final String value) {
        // Null is treated as an empty name, and surrounding whitespace is removed before the
        // prefix checks so " /op" is still recognized.
        String text = value == null ? "" : value.trim();
        // Only one leading slash is stripped; "//op" becomes "/op".
        if (text.startsWith("/")) {
            text = text.substring(1);
        }
        // Cuts at the first colon only: "/Minecraft:Stop " becomes "Stop" and then "stop", while
        // "a:b:c" becomes "b:c".
        int colon = text.indexOf(':');
        if (colon >= 0) {
            text = text.substring(colon + 1);
        }
        // Locale.ROOT keeps the lower-casing independent of the server's default locale, so
        // letters such as "I" map the same way everywhere.
        return text.toLowerCase(Locale.ROOT);
    }

    /**
     * Plain accessors return the value set by the latest load, or the field default if load has
     * not run.
     */
    public String defaultLocale() { return this.defaultLocale; }
    public boolean followClientLocale() { return this.followClientLocale; }
    public long flushIntervalMillis() { return this.flushIntervalMillis; }
    public boolean caseInsensitiveCompare() { return this.caseInsensitiveCompare; }
    public boolean strictByDefault() { return this.strictByDefault; }
    public long defaultCooldownMillis() { return this.defaultCooldownMillis; }
    public String denySound() { return this.denySound; }
    public int maxSteps() { return this.maxSteps; }
    public int maxDepth() { return this.maxDepth; }
    public int maxSessionsPerPlayer() { return this.maxSessionsPerPlayer; }
    public long maxWaitMillis() { return this.maxWaitMillis; }
    public int maxCommandChain() { return this.maxCommandChain; }
    public long actionWarnMillis() { return this.actionWarnMillis; }
    public boolean autoPermission() { return this.autoPermission; }
    public String autoPermissionDefault() { return this.autoPermissionDefault; }
    public boolean registerPermissions() { return this.registerPermissions; }
    public boolean unknownArgumentShowsUsage() { return this.unknownArgumentShowsUsage; }
    public boolean tabCompleteHidden() { return this.tabCompleteHidden; }
    public boolean opActionEnabled() { return this.opActionEnabled; }
    /**
     * With no allow list configured every command passes; otherwise the argument is normalized
     * first, so "/minecraft:Say" matches an entry "say".
     */
    public boolean opCommandAllowed(final String command) {
        return this.opAllowed.isEmpty() || this.opAllowed.contains(clean(command));
    }
    public boolean opActionLog() { return this.opActionLog; }
    public boolean bypassActionEnabled() { return this.bypassActionEnabled; }
    public boolean consoleActionAllowed() { return this.consoleActionAllowed; }
    /**
     * Normalizes the queried name, so "/minecraft:OP" is reported forbidden when the set holds
     * "op".
     */
    public boolean forbidden(final String command) { return this.forbidden.contains(clean(command)); }
    /**
     * Returns the field's own set rather than a copy, so its contents change when load runs again.
     */
    public Set<String> forbiddenCommands() { return this.forbidden; }
    public int maxBroadcastPerSecond() { return this.maxBroadcastPerSecond; }
    public boolean escapePlayerInput() { return this.escapePlayerInput; }
    public long blocksMax() { return this.blocksMax; }
    public int blocksPerTick() { return this.blocksPerTick; }
    public int blocksUndoHistory() { return this.blocksUndoHistory; }
    public int blocksUndoMax() { return this.blocksUndoMax; }
    public boolean blocksPhysics() { return this.blocksPhysics; }
    public boolean blocksRequirePermission() { return this.blocksRequirePermission; }
    public String blocksPermission() { return this.blocksPermission; }
    public boolean triggersEnabled() { return this.triggersEnabled; }
    public int moveCheckInterval() { return this.moveCheckInterval; }
    public int regionCheckInterval() { return this.regionCheckInterval; }
    public int defaultMenuUpdateInterval() { return this.defaultMenuUpdateInterval; }
    public long clickDelayMillis() { return this.clickDelayMillis; }
    public int maxMenuDepth() { return this.maxMenuDepth; }
    public boolean returnItemsOnQuit() { return this.returnItemsOnQuit; }
    /**
     * Already converted from the configured minutes, so callers get milliseconds directly.
     */
    public long cacheOfflineMillis() { return this.cacheOfflineMillis; }
    public int purgeAfterDays() { return this.purgeAfterDays; }
    public long expireCheckMillis() { return this.expireCheckMillis; }
    public boolean auditEnabled() { return this.auditEnabled; }
    public int auditKeepDays() { return this.auditKeepDays; }
    public boolean debug() { return this.debug; }
    public boolean logSlowActions() { return this.logSlowActions; }
    public boolean dollarPlaceholders() { return this.dollarPlaceholders; }
    public boolean sectionColorCodes() { return this.sectionColorCodes; }
    public boolean mycommandTypes() { return this.mycommandTypes; }
    public boolean suiteEnabled() { return this.suiteEnabled; }
    public boolean vaultEnabled() { return this.vaultEnabled; }
    public boolean placeholderApiEnabled() { return this.placeholderApiEnabled; }
    public boolean regionsEnabled() { return this.regionsEnabled; }
}
