package net.lorletix.command;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.command.action.impl.BlockActions;
import net.lorletix.command.action.impl.CommandActions;
import net.lorletix.command.action.impl.EconomyActions;
import net.lorletix.command.action.impl.EffectActions;
import net.lorletix.command.action.impl.GuiActions;
import net.lorletix.command.action.impl.InventoryActions;
import net.lorletix.command.action.impl.MessageActions;
import net.lorletix.command.action.impl.MiscActions;
import net.lorletix.command.action.impl.PlayerActions;
import net.lorletix.command.action.impl.SuiteActions;
import net.lorletix.command.action.impl.VariableActions;
import net.lorletix.command.action.impl.WorldActions;
import net.lorletix.command.admin.command.AnswerCommand;
import net.lorletix.command.admin.command.ScmdCommand;
import net.lorletix.command.api.ShadowCommandAPI;
import net.lorletix.command.api.ShadowCommandProvider;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.gui.MenuManager;
import net.lorletix.command.core.storage.Database;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.custom.CommandVisibility;
import net.lorletix.command.custom.CustomCommand;
import net.lorletix.command.custom.DynamicCommand;
import net.lorletix.command.integration.PlaceholderBridge;
import net.lorletix.command.integration.SuiteBridge;
import net.lorletix.command.license.License;
import net.lorletix.command.license.LicenseService;
import net.lorletix.command.license.Limits;
import net.lorletix.command.menu.MenuCommand;
import net.lorletix.command.menu.MenuDefinition;
import net.lorletix.command.metrics.Metrics;
import net.lorletix.command.placeholder.builtin.Builtins;
import net.lorletix.command.placeholder.builtin.SuitePlaceholders;
import net.lorletix.command.requirement.impl.Requirements;
import net.lorletix.command.requirement.impl.SuiteRequirements;
import net.lorletix.command.script.ScriptCompiler;
import net.lorletix.command.script.expr.Expression;
import net.lorletix.command.trigger.TriggerType;
import net.lorletix.command.trigger.listener.BlockTriggers;
import net.lorletix.command.trigger.listener.MoveTriggers;
import net.lorletix.command.trigger.listener.PlayerTriggers;
import net.lorletix.command.trigger.listener.ServerTriggers;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point and thin wiring layer.
 *
 * <p>The services live in {@link CommandCore}; this class creates them, registers them
 * with Bukkit and Paper, and starts the periodic tasks.</p>
 */
public final class ShadowCommandPlugin extends JavaPlugin {

    private CommandCore core;
    private final List<ScriptCompiler.Problem> problems = new ArrayList<>();
    private Metrics metrics;

    /** Trigger families that currently have a Bukkit listener attached. */
    private final EnumSet<TriggerType.Family> listening = EnumSet.noneOf(TriggerType.Family.class);

    /** Rebuildable tasks, so a reload can pick up a changed interval. */
    private ScheduledTask flushTimer;
    /**
     * The interval the current flush timer was built with, compared on each reschedule.
     */
    private long flushEvery;
    private ScheduledTask expireTimer;
    private long expireEvery;
    private ScheduledTask regionTimer;
    private long regionEvery;

    @Override
    public void onEnable() {
        // Makes sure the licence file is in place before anything else.
        LicenseFile.ensure(getDataFolder(), "ShadowCommand", "scmd", getLogger());

        // Start-up time covers everything from here to the banner, including the database and the
        // content load.
        long began = System.currentTimeMillis();
        core = new CommandCore(this);

        // 1. Reading and checking the files.
        core.configs().load();
        // Problems in the configuration are only logged; start-up continues with what could be
        // read.
        List<String> broken = core.configs().problems();
        if (!broken.isEmpty()) {
            getLogger().warning("Configuration problems (" + broken.size() + "):");
            for (String line : broken) getLogger().warning("  " + line);
        }
        ConfigFile config = core.configs().main();
        core.settings().load(config);

        // 2. Messages and language files.
        core.messages().load();

        // 3. Licence check; an upgrade reloads everything.
        core.license().onUpgrade(this::reloadEverything);
        // The upgrade callback is set before start(), so an upgrade reported by the service always
        // triggers a reload.
        core.license().start();

        // 4. Database. Without storage nothing else starts.
        try {
            // The licence limits decide whether a MySQL backend is allowed.
            core.database(new Database(this, config, core.license().limits().mysql()));
        } catch (Exception e) {
            getLogger().severe("Could not open the database: " + e.getMessage());
            getLogger().severe("ShadowCommand does not start. Nothing has been written.");
            // Returns right after disabling. onDisable then runs with core set but no database.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // 5. The vocabulary: actions, requirements, placeholders.
        registerVocabulary();

        // 6. Persisted state, then the content (which records its op: usage
        //    as it compiles). The notices fire from the finally, so a broken
        //    script still draws attention to the op: lines that worked.
        core.variables().loadShared();
        core.cooldowns().load();
        core.stats().load();
        // Old audit entries are purged at enable, using the configured number of days.
        core.stats().purgeAudit(core.settings().auditKeepDays());
        reloadContent();

        // 7. Listeners that are always on. Trigger listeners attach only for the
        //    families in use - see registerTriggerListeners().
        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(new MenuManager(), this);
        pm.registerEvents(core.input(), this);
        pm.registerEvents(new PlayerListener(core), this);
        pm.registerEvents(core.warmups(), this);
        pm.registerEvents(core.overrides(), this);
        pm.registerEvents(new CommandVisibility(core), this);
        registerTriggerListeners();

        // 8. Commands are registered through Paper's lifecycle events.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            ScmdCommand admin = new ScmdCommand(core);
            event.registrar().register(admin.name(), admin.descriptionText(), admin.aliases(), admin);

            AnswerCommand answer = new AnswerCommand(core);
            event.registrar().register(answer.name(), answer.descriptionText(), List.of(), answer);

            // Custom commands that are enabled and registered.
            for (CustomCommand definition : core.commands().roots()) {
                // Disabled commands and those not marked as registered get no Paper command,
                // although they stay loaded in the core.
                if (!definition.enabled() || !definition.registered()) continue;
                DynamicCommand dynamic = new DynamicCommand(core, definition);
                event.registrar().register(dynamic.name(), dynamic.descriptionText(), dynamic.aliases(), dynamic);
            }

            // A menu with an open command gets its own command.
            for (Map.Entry<String, MenuDefinition> entry : core.menus().withOpenCommand().entrySet()) {
                // A custom command of the same name always wins.
                if (core.commands().find(entry.getKey()) != null) continue;

                MenuCommand opener = new MenuCommand(core, entry.getValue());
                event.registrar().register(opener.name(), opener.descriptionText(), List.of(), opener);
            }
        });

        // 9. Public service.
        ShadowCommandAPI api = new ShadowCommandProvider(core);
        core.api(api);
        Bukkit.getServicesManager().register(ShadowCommandAPI.class, api, this, ServicePriority.Normal);

        // 10. Optional integrations. A broken one must not break the rest.
        try {
            core.economy().detect();
            core.permissions().detect();
            core.regions().detect();
            core.battlePass().detect();
            core.games().detect();
            // External event triggers are attached only when the licence allows them.
            // reloadEverything re-checks the same limit.
            if (core.license().feature("The bukkit-event trigger", core.license().limits().externalEvents())) {
                core.dynamicEvents().register(this);
            }
            core.placeholderStatus(PlaceholderBridge.install(core));
            SuiteBridge suite = new SuiteBridge(core);
            core.suite(suite);
            pm.registerEvents(suite, this);
            suite.enable();
        } catch (Throwable t) {
            getLogger().warning("An optional integration did not start: " + t);
        }

        // 11. Periodic tasks.
        startTasks();

        // 12. Metrics, on unless metrics.enabled is false. The `edition` chart
        //     reports the licence tier.
        ConfigFile metricsConfig = core.configs().main();
        // With no main config loaded, metrics stay on.
        boolean metricsWanted = metricsConfig == null || metricsConfig.getBool("metrics.enabled", true);
        metrics = Metrics.create(this, metricsWanted);
        metrics.chart("edition", () -> core.license().tier().name().toLowerCase(Locale.ROOT));
        metrics.start();

        long elapsed = System.currentTimeMillis() - began;
        core.startupMillis(elapsed);
        banner(elapsed);

        // 13. SERVER_START runs on the global scheduler 40 ticks later.
        final String boot = integrationLine();
        // 40 ticks is two seconds at the normal 20 ticks per second. boot was captured before the
        // delay, so any difference means an integration changed state after the banner.
        core.scheduler().globalLater(() -> {
            String now = integrationLine();
            // If an integration settled after the banner went out, log the new state.
            if (!now.equals(boot)) getLogger().info("Integrations: " + now);
            core.triggers().fire(TriggerType.SERVER_START, Bukkit.getConsoleSender(), null, Map.of());
            core.schedules().runStartupJobs();
        }, 40L);
    }

    /** Status of the integrations, to spot the ones that settle after the start-up banner. */
    private String integrationLine() {
        return "Economy=" + core.economy().status()
                + " | Permissions=" + core.permissions().status()
                + " | Regions=" + core.regions().status()
                + " | BattlePass=" + core.battlePass().status()
                + " | Minigames=" + core.games().status()
                + " | External events=" + core.dynamicEvents().registeredClasses().size();
    }

    private void registerVocabulary() {
        var a = core.actions();
        MessageActions.register(a);
        CommandActions.register(a);
        EffectActions.register(a);
        PlayerActions.register(a);
        InventoryActions.register(a);
        EconomyActions.register(a);
        VariableActions.register(a);
        GuiActions.register(a);
        WorldActions.register(a);
        BlockActions.register(a);
        MiscActions.register(a);
        SuiteActions.register(a);

        Requirements.registerAll(core, core.requirements());
        SuiteRequirements.registerAll(core, core.requirements());
        Builtins.registerAll(core, core.placeholders());
        SuitePlaceholders.registerAll(core, core.placeholders());
        core.placeholders().dollarCompatibility(core.settings().dollarPlaceholders());
    }

    /** Loads the behaviour files. Separate from the vocabulary so reload can redo it. */
    private void reloadContent() {
        // The same list is returned by problems(), so callers see it cleared and refilled on every
        // reload.
        problems.clear();
        // Files that could not be read, such as a YAML syntax error, are listed in /scmd errors too.
        for (String broken : core.configs().problems()) {
            problems.add(new ScriptCompiler.Problem("files", "load", -1, Msg.literal(broken), null));
        }

        // Record op: uses while scripts compile, and warn about them in the console.
        core.compiler().collectOpUses(true);
        try {
            core.functions().loadAll();
            core.commands().loadAll();
            core.menus().loadAll();
            core.triggers().loadAll();
            core.schedules().loadAll();
            core.overrides().load();
        } finally {
            // In a finally so that op: collection is always switched off again, even when one of
            // the loads throws, and the uses recorded so far still get their warning.
            warnAboutOp(core.compiler().collectOpUses(false));
        }

        problems.addAll(core.functions().problems());
        problems.addAll(core.commands().problems());
        problems.addAll(core.menus().problems());
        problems.addAll(core.triggers().problems());
        problems.addAll(core.schedules().problems());
        problems.addAll(core.overrides().problems());

        if (problems.isEmpty()) return;
        getLogger().warning("Problems found in the files (" + problems.size() + "):");
        for (ScriptCompiler.Problem p : problems) {
            // Described in the log locale.
            getLogger().warning("  " + p.describe(core.messages(), core.messages().logLocale()));
        }
    }

    /** One warning per entry that uses the op: action, naming up to five scripts. */
    private void warnAboutOp(Map<String, List<String>> uses) {
        for (Map.Entry<String, List<String>> entry : uses.entrySet()) {
            List<String> files = entry.getValue();
            // With seven scripts the list shows the first five and then "and 2 more"; with five or
            // fewer it names them all.
            String where = files.size() <= 5
                    ? String.join(", ", files)
                    : String.join(", ", files.subList(0, 5)) + " and " + (files.size() - 5) + " more";
            getLogger().warning(entry.getKey() + " uses the op: action (" + where + "). "
                    + "Since version 1.0.4 op: no longer makes the player an operator: the "
                    + "command runs from the console, with the player's placeholders already "
                    + "filled in. A command that acted on the player who ran it must now name "
                    + "the player, for example \"op: gamemode creative {player}\".");
        }
    }

    /**
     * Attaches a Bukkit listener for each active trigger family that has none yet,
     * and records which ones already have one. Never removes a listener.
     *
     * <p>Runs at enable and again after every reload.</p>
     */
    private void registerTriggerListeners() {
        PluginManager pm = Bukkit.getPluginManager();
        for (TriggerType.Family family : core.triggers().activeFamilies()) {
            // EnumSet.add returns false for a family that already has a listener, so a reload
            // never attaches a second one. A family that stops being active keeps its listener.
            if (!listening.add(family)) continue;
            switch (family) {
                case PLAYER -> pm.registerEvents(new PlayerTriggers(core), this);
                case BLOCK -> pm.registerEvents(new BlockTriggers(core), this);
                case MOVE -> pm.registerEvents(new MoveTriggers(core), this);
                case PING -> pm.registerEvents(new ServerTriggers(core), this);
                // Other families get no listener here.
                default -> {}
            }
        }
    }

    private void scheduleFlush() {
        long wanted = core.settings().flushIntervalMillis();
        // The first call always builds the timer. Later calls rebuild it only when the configured
        // interval has changed, so a reload with the same value keeps the running timer and its
        // phase.
        if (flushTimer != null && wanted == flushEvery) return;
        if (flushTimer != null) flushTimer.cancel();
        flushEvery = wanted;
        // The millisecond setting is passed unchanged as both the first delay and the period.
        flushTimer = core.scheduler().asyncTimer(() -> {
            try {
                core.variables().flush();
                core.cooldowns().flush();
                core.stats().flush();
                core.variables().tickUnloads();
            } catch (Exception e) {
                core.errors().report(e, "periodic-save");
            }
        }, wanted, wanted);
    }

    private void scheduleExpiry() {
        // The interval never drops below one minute: a setting of 10_000 gives 60_000, and 90_000
        // stays 90_000.
        long wanted = Math.max(60_000, core.settings().expireCheckMillis());
        if (expireTimer != null && wanted == expireEvery) return;
        if (expireTimer != null) expireTimer.cancel();
        expireEvery = wanted;
        expireTimer = core.scheduler().asyncTimer(() -> {
            try {
                core.variables().purgeExpired();
                core.cooldowns().purge();
            } catch (Exception e) {
                core.errors().report(e, "periodic-cleanup");
            }
        }, wanted, wanted);
    }

    /**
     * Runs the region check only once some trigger listens to regions. Once started
     * it stays up; it is only rescheduled when the interval changes.
     */
    private void scheduleRegionCheck() {
        // The timer starts only once some trigger listens to regions. After that this guard no
        // longer applies, so the timer keeps running even if a later reload removes every region
        // trigger.
        if (regionTimer == null && !core.triggers().hasAny(TriggerType.Family.REGION)) return;

        long wanted = core.settings().regionCheckInterval();
        if (regionTimer != null && wanted == regionEvery) return;
        if (regionTimer != null) regionTimer.cancel();
        regionEvery = wanted;
        regionTimer = core.scheduler().globalTimer(() -> {
            try {
                core.regionWatcher().tick();
            } catch (Exception e) {
                core.errors().report(e, "region-check");
            }
        }, wanted, wanted);
    }

    private void startTasks() {
        scheduleFlush();

        // Block editing every tick.
        core.scheduler().globalTimer(() -> {
            try { core.blocks().tick(); } catch (Exception e) {
                core.errors().report(e, "block-editing");
            }
        }, 1L, 1L);

        // Schedules once per second.
        core.scheduler().globalTimer(() -> {
            try { core.schedules().tick(); } catch (Exception e) {
                core.errors().report(e, "schedules");
            }
        }, 20L, 20L);

        // Menus and boss bars: every tick, after a one-second delay.
        core.scheduler().globalTimer(() -> {
            try {
                core.menus().tick();
                core.bossBars().tick();
            } catch (Exception e) {
                core.errors().report(e, "gui-refresh");
            }
        }, 20L, 1L);

        // Region transitions, started only when a trigger listens to them.
        scheduleRegionCheck();

        // Expired variables and cooldowns.
        scheduleExpiry();

        // Variables of players who have not joined for a long time, purged off the main thread.
        if (core.settings().purgeAfterDays() > 0) {
            // Runs once, not repeatedly. The day count is read again when it runs, so the log line
            // matches the value actually used.
            core.scheduler().asyncLater(() -> {
                int removed = core.variables().purgeOldPlayers(core.settings().purgeAfterDays());
                if (removed > 0) {
                    getLogger().info("Cleanup: removed the variables of " + removed
                            + " players who have not joined for more than " + core.settings().purgeAfterDays() + " days.");
                }
            }, 10_000L);
        }
    }

    @Override
    public void onDisable() {
        // core is null only when onEnable never got past creating it.
        if (core == null) return;

        // metrics is null when onEnable stopped early at the database step.
        if (metrics != null) metrics.stop();

        try {
            core.triggers().fire(TriggerType.SERVER_STOP, Bukkit.getConsoleSender(), null, Map.of());
        } catch (Exception e) {
            // A failing trigger must not stop the shutdown.
        }

        // Unregister the service and stop the suite before the rest is torn down.
        Bukkit.getServicesManager().unregisterAll(this);
        // The suite is null when the integration block failed before core.suite() was set.
        if (core.suite() != null) core.suite().disable();

        // Running work and menus are stopped before the scheduler is cancelled. The final flush
        // comes last, so it saves whatever those steps left in memory.
        core.engine().cancelAll();
        // Best effort: a refusal here must not skip the database flush below.
        try {
            core.menus().closeAll();
            core.bossBars().clear();
        } catch (RuntimeException closing) {
            getLogger().fine("Menus and boss bars left to the shutdown: " + closing);
        }
        core.scheduler().cancelAll();

        // The database is null when opening it failed at enable. There is then nothing to flush or
        // close.
        if (core.database() != null) {
            try {
                core.variables().flush();
                core.cooldowns().flush();
                core.stats().flush();
            } catch (Exception e) {
                getLogger().severe("Could not save on shutdown: " + e.getMessage());
            }
            core.database().close();
        }
        getLogger().info("ShadowCommand stopped cleanly.");
    }

    /**
     * Re-reads the files and reloads the behaviour. Also called back by the licence
     * service on an upgrade.
     */
    public void reloadEverything() {
        core.configs().load();
        core.settings().load(core.configs().main());
        core.messages().load();
        // Settings were just re-read, so the dollar mode is applied again before any content is
        // compiled.
        core.placeholders().dollarCompatibility(core.settings().dollarPlaceholders());
        core.placeholders().clearUnknown();
        // The expression cache and the unknown-placeholder record are emptied before recompiling,
        // so nothing cached from the old files survives the reload.
        Expression.clearCache();

        reloadContent();

        // External events follow the licence limits.
        if (core.license().limits().externalEvents()) {
            core.dynamicEvents().register(this);
        } else {
            core.dynamicEvents().unregisterAll();
        }

        // A trigger added by this reload gets its listener now.
        registerTriggerListeners();

        // Paper registers commands only in the COMMANDS event, which a data reload fires again: new commands get one.
        Bukkit.reloadData();

        // flushTimer is null only until startTasks has run. A reload before that point leaves all
        // three timers for startTasks to create.
        if (flushTimer != null) {
            scheduleFlush();
            scheduleExpiry();
            scheduleRegionCheck();
        }

        for (Player p : Bukkit.getOnlinePlayers()) {
            // Each player's command list is refreshed on that player's own scheduler, so added or
            // removed commands show up on the client.
            core.scheduler().entity(p, p::updateCommands);
        }

        // PLUGIN_RELOAD fires one tick later, after the reload has fully finished.
        core.scheduler().globalLater(() ->
                core.triggers().fire(TriggerType.PLUGIN_RELOAD, Bukkit.getConsoleSender(), null, Map.of()), 1L);
    }

    public List<ScriptCompiler.Problem> problems() { return problems; }

    private String licenceLine() {
        LicenseService license = core.license();
        License current = license.license();
        String tier = switch (license.tier()) {
            case PREMIUM -> "Premium";
            case CREATOR -> "creator";
            case FREE -> "FREE";
        };
        // The licence description is shown only for a non-free tier with a licence present.
        // Otherwise the line lists the FREE limits, even when the tier itself is not FREE.
        if (current != null && license.tier() != LicenseService.Tier.FREE) {
            return tier + " - " + current.describe();
        }
        Limits free = Limits.FREE;
        return tier + " - max " + free.maxCommands() + " commands, " + free.maxMenus()
                + " GUIs, " + free.maxTriggers() + " triggers, " + free.maxSchedules() + " schedules";
    }

    private void banner(long elapsed) {
        getLogger().info("+-- ShadowCommand " + getPluginMeta().getVersion() + " -------------------");
        getLogger().info("|  Server     " + Bukkit.getMinecraftVersion() + " | Java " + System.getProperty("java.version")
                + " | Folia: " + (core.scheduler().isFolia() ? "yes" : "no"));
        getLogger().info("|  Licence    " + licenceLine());
        getLogger().info("|  Storage    " + core.database().description());
        getLogger().info("|  Commands   " + core.commands().size() + " | triggers " + core.triggers().size()
                + " | menus " + core.menus().size() + " | schedules " + core.schedules().size()
                + " | functions " + core.functions().size());
        getLogger().info("|  Vocabulary " + core.actions().size() + " actions, " + core.requirements().size()
                + " requirements, " + core.placeholders().size() + " placeholders");
        getLogger().info("|  Economy    " + core.economy().status());
        getLogger().info("|  Permissions " + core.permissions().status());
        getLogger().info("|  Regions    " + core.regions().status());
        getLogger().info("|  BattlePass " + core.battlePass().status());
        getLogger().info("|  Minigames  " + core.games().status());
        getLogger().info("|  Papi       " + core.placeholderStatus());
        getLogger().info("|  Suite      " + (core.suite() == null ? "off" : core.suite().status()));
        getLogger().info("|  Languages  " + core.messages().languages().size() + " | default "
                + core.messages().defaultLocale());
        getLogger().info("|  Problems   " + (problems.isEmpty() ? "none" : problems.size() + " (see /scmd errors)"));
        getLogger().info("|  Start-up   " + elapsed + " ms");
        getLogger().info("+-------------------------------------------------");
    }

    /** Access to the core. */
    public CommandCore core() { return core; }
}
