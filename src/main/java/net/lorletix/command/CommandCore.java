/*
 * Gathers every service of the plugin into one object that is built once from the plugin and
 * passed to most services' constructors, so services reach each other through its accessors. The
 * constructor first builds configuration, messages, the scheduler and error reporting, then input
 * and prompts, the script, placeholder, cooldown, stats and boss bar services, then commands,
 * menus, triggers, schedules, overrides, warmups and the integration bridges. The database,
 * variable service, suite bridge, API and startup time are set later through setters, so their
 * getters return null or zero until then. It also keeps a per-second broadcast counter and helpers
 * for escaping player text and firing variable-change events.
 */
package net.lorletix.command;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.action.BossBarService;
import net.lorletix.command.api.ShadowCommandAPI;
import net.lorletix.command.api.event.ShadowVariableChangeEvent;
import net.lorletix.command.cooldown.CooldownService;
import net.lorletix.command.core.config.ConfigService;
import net.lorletix.command.core.diag.ErrorReporter;
import net.lorletix.command.core.gui.ChatPrompt;
import net.lorletix.command.core.gui.MenuLayout;
import net.lorletix.command.core.gui.TextInput;
import net.lorletix.command.core.storage.Database;
import net.lorletix.command.core.task.Scheduler;
import net.lorletix.command.core.text.MessageService;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.Text;
import net.lorletix.command.core.world.BlockEdit;
import net.lorletix.command.custom.CommandRegistry;
import net.lorletix.command.custom.OverrideService;
import net.lorletix.command.custom.WarmupService;
import net.lorletix.command.integration.BattlePassBridge;
import net.lorletix.command.integration.EconomyBridge;
import net.lorletix.command.integration.GamesBridge;
import net.lorletix.command.integration.PermissionBridge;
import net.lorletix.command.integration.RegionBridge;
import net.lorletix.command.integration.SuiteBridge;
import net.lorletix.command.license.LicenseService;
import net.lorletix.command.menu.MenuService;
import net.lorletix.command.placeholder.PlaceholderEngine;
import net.lorletix.command.requirement.RequirementRegistry;
import net.lorletix.command.script.FunctionRegistry;
import net.lorletix.command.script.ScriptCompiler;
import net.lorletix.command.script.ScriptEngine;
import net.lorletix.command.stats.StatsService;
import net.lorletix.command.trigger.ScheduleService;
import net.lorletix.command.trigger.TriggerService;
import net.lorletix.command.trigger.listener.DynamicEvents;
import net.lorletix.command.trigger.listener.RegionWatcher;
import net.lorletix.command.variable.Scope;
import net.lorletix.command.variable.VariableService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** The one object every service holds. Hand it around instead of the whole plugin class. */
public final class CommandCore {

    private final Plugin plugin;
    private final Logger logger;
    /**
     * Captured when the core is built, in epoch milliseconds.
     */
    private final long startedAt = System.currentTimeMillis();

    private final ConfigService configs;
    private final MessageService messages;
    private final Scheduler scheduler;
    private final ErrorReporter errors;
    /**
     * Built here with no arguments; allowBroadcast and safe read its values on every call rather
     * than caching them.
     */
    private final Settings settings = new Settings();
    private final TextInput input;
    private final ChatPrompt prompts;

    public Plugin plugin() {
        return plugin;
    }

    public Logger logger() {
        return logger;
    }

    public long startedAt() {
        return startedAt;
    }

    public ConfigService configs() {
        return configs;
    }

    public MessageService messages() {
        return messages;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public ErrorReporter errors() {
        return errors;
    }

    public Settings settings() {
        return settings;
    }

    public TextInput input() {
        return input;
    }

    public ChatPrompt prompts() {
        return prompts;
    }

    public Database database() {
        return database;
    }

    /**
     * The field is assigned before the new VariableService is built, so that service sees the new
     * database if it reads database() while being built. Each call replaces the previous variable
     * service, and variables() stays null until the first call.
     */
    public void database(Database value) {
        this.database = value;
        this.variables = new VariableService(this);
    }

    public MenuLayout layout(String section, CommandSender viewer) {
        // Builds a new layout on each call from whatever configs.get returns for panel.yml at that
        // moment, so nothing is cached between menus.
        return new MenuLayout(configs.get("panel.yml"), messages, section, viewer);
    }
    /**
     * Null until database(Database) is called; the constructor never sets it.
     */
    private Database database;

    private final ActionRegistry actions = new ActionRegistry();
    private final RequirementRegistry requirements = new RequirementRegistry();
    /**
     * Built from the action registry alone, which already exists when the constructor body runs
     * because field initialisers run first.
     */
    private final ScriptCompiler compiler;
    private final ScriptEngine engine;
    private final FunctionRegistry functions;
    private final PlaceholderEngine placeholders;
    /**
     * Not final because database(Database) rebuilds it; null until then.
     */
    private VariableService variables;
    private final CooldownService cooldowns;
    private final StatsService stats;
    private final BossBarService bossBars;

    public ActionRegistry actions() {
        return actions;
    }

    public RequirementRegistry requirements() {
        return requirements;
    }

    public ScriptCompiler compiler() {
        return compiler;
    }

    public ScriptEngine engine() {
        return engine;
    }

    public FunctionRegistry functions() {
        return functions;
    }

    public PlaceholderEngine placeholders() {
        return placeholders;
    }

    public VariableService variables() {
        return variables;
    }

    public CooldownService cooldowns() {
        return cooldowns;
    }

    public StatsService stats() {
        return stats;
    }

    public BossBarService bossBars() {
        return bossBars;
    }

    private final CommandRegistry commands;
    private final MenuService menus;
    private final TriggerService triggers;
    private final ScheduleService schedules;
    private final OverrideService overrides;
    private final WarmupService warmups;
    private final RegionWatcher regionWatcher;

    public CommandRegistry commands() {
        return commands;
    }

    public MenuService menus() {
        return menus;
    }

    public TriggerService triggers() {
        return triggers;
    }

    public ScheduleService schedules() {
        return schedules;
    }

    public OverrideService overrides() {
        return overrides;
    }

    public WarmupService warmups() {
        return warmups;
    }

    public RegionWatcher regionWatcher() {
        return regionWatcher;
    }

    private final EconomyBridge economy;
    private final PermissionBridge permissions;
    private final RegionBridge regions;
    private final BattlePassBridge battlePass;
    private final GamesBridge games;
    private final DynamicEvents dynamicEvents;
    private final LicenseService license;
    private final BlockEdit blocks;

    public EconomyBridge economy() {
        return economy;
    }

    public PermissionBridge permissions() {
        return permissions;
    }

    public RegionBridge regions() {
        return regions;
    }

    public BattlePassBridge battlePass() {
        return battlePass;
    }

    public GamesBridge games() {
        return games;
    }

    public DynamicEvents dynamicEvents() {
        return dynamicEvents;
    }

    public LicenseService license() {
        return license;
    }

    public BlockEdit blocks() {
        return blocks;
    }

    /**
     * Null until suite(SuiteBridge) is called.
     */
    private SuiteBridge suite;
    /**
     * Null until api(ShadowCommandAPI) is called.
     */
    private ShadowCommandAPI api;
    /**
     * Starts as the "absent" message, so both placeholderStatus getters have a message to resolve
     * before any setter runs.
     */
    private Msg placeholderStatus = Msg.of("admin.suite.status.absent");

    public SuiteBridge suite() {
        return suite;
    }

    public void suite(SuiteBridge value) {
        this.suite = value;
    }

    public ShadowCommandAPI api() {
        return api;
    }

    public void api(ShadowCommandAPI value) {
        this.api = value;
    }

    /** Status text in the default locale. */
    public String placeholderStatus() {
        // Resolves the stored message against the default locale, for callers with no viewer.
        return messages.textIn(messages.defaultLocale(), placeholderStatus);
    }

    /** Status text in the viewer's locale. */
    public String placeholderStatus(CommandSender viewer) {
        return messages.text(viewer, placeholderStatus);
    }

    public void placeholderStatus(Msg value) {
        // A null argument resets to the "absent" message, so the stored message is never null.
        this.placeholderStatus = value == null ? Msg.of("admin.suite.status.absent") : value;
    }

    /**
     * Zero until startupMillis(long) is called; the constructor does not set it.
     */
    private long startupMillis;

    public long startupMillis() {
        return startupMillis;
    }

    public void startupMillis(long value) {
        this.startupMillis = value;
    }

    /**
     * Counts broadcasts in the epoch second held by broadcastSecond and is reset when that second
     * changes.
     */
    private final AtomicInteger broadcastsThisSecond = new AtomicInteger();
    private volatile long broadcastSecond;

    public CommandCore(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.configs = new ConfigService(plugin);
        this.messages = new MessageService(configs);
        this.scheduler = new Scheduler(plugin);
        this.errors = new ErrorReporter(logger);
        // Wiring the error reporter to messages::logText needs messages, which was built earlier
        // in the constructor.
        this.errors.logText(messages::logText);
        this.input = new TextInput(this);
        this.prompts = new ChatPrompt(this);
        this.compiler = new ScriptCompiler(actions);
        // Services receive this before the constructor finishes, so any field assigned later in
        // the constructor is still null if a service reads it in its own constructor; variables is
        // also still null here.
        this.engine = new ScriptEngine(this);
        this.functions = new FunctionRegistry(this);
        this.placeholders = new PlaceholderEngine(this);
        this.cooldowns = new CooldownService(this);
        this.stats = new StatsService(this);
        this.bossBars = new BossBarService(this);
        this.commands = new CommandRegistry(this);
        this.menus = new MenuService(this);
        this.triggers = new TriggerService(this);
        this.schedules = new ScheduleService(this);
        this.overrides = new OverrideService(this);
        this.warmups = new WarmupService(this);
        this.regionWatcher = new RegionWatcher(this);
        this.economy = new EconomyBridge(this);
        this.permissions = new PermissionBridge(this);
        this.regions = new RegionBridge(this);
        this.battlePass = new BattlePassBridge(this);
        this.games = new GamesBridge(this);
        this.dynamicEvents = new DynamicEvents(this);
        this.license = new LicenseService(this);
        this.blocks = new BlockEdit(this);
    }

    /** Version string from the plugin metadata. */
    public String version() {
        return plugin.getPluginMeta().getVersion();
    }

    /** True if another broadcast may go out this second; notes the limit when it is hit. */
    public synchronized boolean allowBroadcast() {
        // Fixed one-second window. With a limit of 5, calls one to five in the same second return
        // true; the sixth raises the counter to 6, which is greater than 5, so it is noted and
        // refused. The first call in the next second resets the count to 0 and then raises it to
        // 1.
        long second = System.currentTimeMillis() / 1000;
        if (second != broadcastSecond) {
            broadcastSecond = second;
            broadcastsThisSecond.set(0);
        }
        // A refused call still raises the counter, and each refused call adds a note. With a limit
        // of 0 or less, every call is refused. Because the method is synchronized, the reset and
        // the increment cannot interleave between threads.
        if (broadcastsThisSecond.incrementAndGet() > settings.maxBroadcastPerSecond()) {
            errors.note("broadcast", Msg.of("note.broadcast-limit", "max", settings.maxBroadcastPerSecond()));
            return false;
        }
        return true;
    }

    /**
     * Escapes player-supplied text when the settings ask for it. Null or empty input gives
     * an empty string.
     */
    public String safe(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // When escaping is off, the text comes back unchanged.
        return settings.escapePlayerInput() ? Text.escape(value) : value;
    }

    /** Tell other plugins a variable just changed. */
    public void fireVariableChange(Scope scope, String owner,
                                   String key, String before, String after) {
        // No event is fired once the plugin is disabled.
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            // The scope is passed by its name() string. A null scope throws inside the try and
            // ends up as a note instead of propagating.
            Bukkit.getPluginManager()
                    .callEvent(new ShadowVariableChangeEvent(scope.name(), owner, key, before, after));
        } catch (Exception ex) {
            // Only the exception's class name is recorded, not its message or stack trace; the
            // caller never sees the failure.
            errors.note("variable-event", Msg.literal(ex.getClass().getSimpleName()));
        }
    }
}
