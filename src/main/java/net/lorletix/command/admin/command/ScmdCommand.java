/*
 * Dispatches the /scmd administration command. run lowercases the first argument and hands off to
 * one private handler per sub command. Each handler reads further arguments from the CommandCtx
 * and talks to services reached through core: commands, menus, triggers, schedules, variables,
 * cooldowns, stats and licence. Output goes through ctx.msg for language keys and ctx.raw for
 * prebuilt lines whose Buttons mostly run other /scmd sub commands, so listings chain into info,
 * edit, run and toggle. The new, delete and import sub commands only register confirm and cancel
 * callbacks with core.prompts(), and the real work, followed by a full plugin reload when it
 * succeeds, happens inside the confirm callback.
 */
package net.lorletix.command.admin.command;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.command.CommandCore;
import net.lorletix.command.ShadowCommandPlugin;
import net.lorletix.command.action.Action;
import net.lorletix.command.admin.ContentWriter;
import net.lorletix.command.admin.gui.CommandEditMenu;
import net.lorletix.command.admin.gui.PanelMenu;
import net.lorletix.command.admin.gui.VariableListMenu;
import net.lorletix.command.core.command.CommandCtx;
import net.lorletix.command.core.command.ShadowCommand;
import net.lorletix.command.core.diag.ErrorReporter;
import net.lorletix.command.core.text.Buttons;
import net.lorletix.command.core.text.LangFile;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.Text;
import net.lorletix.command.custom.CustomCommand;
import net.lorletix.command.importer.ImportReport;
import net.lorletix.command.importer.MyCommandImporter;
import net.lorletix.command.license.License;
import net.lorletix.command.license.LicenseKey;
import net.lorletix.command.license.LicenseService;
import net.lorletix.command.license.Limits;
import net.lorletix.command.menu.MenuDefinition;
import net.lorletix.command.requirement.Requirement;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.ScriptCompiler;
import net.lorletix.command.script.ScriptSession;
import net.lorletix.command.stats.StatsService;
import net.lorletix.command.trigger.ScheduleService;
import net.lorletix.command.trigger.TriggerDefinition;
import net.lorletix.command.variable.Scope;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The administration command: /scmd.
 *
 * <p>Sub commands: help, reload, list, info, edit, new, delete, toggle, run, runas, test,
 * debug, parse, vars, cooldown, errors, stats, menus, menu, triggers, schedules, schedule,
 * actions, requirements, placeholders, import, export, suite, lang, license, version. When
 * run by a player with no arguments it opens the panel menu.</p>
 */
public final class ScmdCommand extends ShadowCommand {

    /**
     * Tab suggestions for the first argument, returned by complete at index 0. The dispatcher in
     * run also accepts "answer", which is not listed here and so is never suggested.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help", "reload", "list", "info", "edit", "new", "delete", "toggle", "run", "runas",
            "test", "debug", "parse", "errors", "stats", "menus", "menu", "triggers", "schedules",
            "schedule", "vars", "cooldown", "actions", "requirements", "placeholders", "import",
            "export", "suite", "lang", "license", "version"
    );

    /**
     * Registers the root name with three aliases and guards the whole command with the admin
     * permission; individual handlers check finer permissions on top of it.
     */
    public ScmdCommand(CommandCore core) {
        super(core, "scmd");
        aliases("shadowcommand", "sc", "scommand");
        permission("shadowcommand.admin");
        description("ShadowCommand administration");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // The empty default makes a bare /scmd land on the "" case, which opens the panel for
        // players and falls back to help otherwise.
        String sub = ctx.lower(0, "");
        switch (sub) {
            case "" -> panel(ctx);
            case "help" -> help(ctx);
            case "answer" -> answer(ctx);
            case "reload" -> reload(ctx);
            case "list" -> list(ctx);
            case "info" -> info(ctx);
            case "edit" -> edit(ctx);
            case "new" -> create(ctx);
            case "delete" -> delete(ctx);
            case "toggle" -> toggle(ctx);
            case "run" -> runCommand(ctx);
            case "runas" -> runAs(ctx);
            case "test" -> test(ctx);
            case "debug" -> debug(ctx);
            case "parse" -> parse(ctx);
            case "errors" -> errors(ctx);
            case "stats" -> stats(ctx);
            case "menus" -> menus(ctx);
            case "menu" -> openMenu(ctx);
            case "triggers" -> triggers(ctx);
            case "schedules" -> schedules(ctx);
            case "schedule" -> schedule(ctx);
            case "vars" -> vars(ctx);
            case "cooldown" -> cooldown(ctx);
            case "actions" -> actions(ctx);
            case "requirements" -> requirements(ctx);
            case "placeholders" -> placeholders(ctx);
            case "import" -> importFrom(ctx);
            case "export" -> export(ctx);
            case "suite" -> suite(ctx);
            case "lang" -> lang(ctx);
            case "license" -> license(ctx);
            case "version" -> version(ctx);
            // Any unmatched word is echoed back in the message, so a typo such as "relaod" shows
            // exactly what was typed.
            default -> ctx.msg("admin.unknown-subcommand", "sub", sub);
        }
    }

    // ---- panel and help ----------------------------------------------------------------

    private void panel(CommandCtx ctx) {
        // Console and other non-player senders can't hold an inventory menu, so they get the text
        // help instead.
        Player player = ctx.playerOrNull();
        if (player == null) {
            help(ctx);
            return;
        }
        try {
            new PanelMenu(core, player).open();
            ctx.msg("admin.panel-opened");
        } catch (Exception failure) {
            String id = core.errors().report(failure, "panel");
            ctx.msg("command.internal-error", "id", id);
            help(ctx);
        }
    }

    private void help(CommandCtx ctx) {
        ctx.msg("admin.help.header", "version", core.version());
        // Each entry packs three fields as "label|language key|permission". The label becomes both
        // the button text and the command it runs, so "import mycommand" produces a button that
        // runs "/scmd import mycommand".
        for (String line : List.of(
                "reload|admin.help.reload|shadowcommand.reload",
                "list|admin.help.list|shadowcommand.admin",
                "errors|admin.help.errors|shadowcommand.admin",
                "stats|admin.help.stats|shadowcommand.admin",
                "vars|admin.help.vars|shadowcommand.vars",
                "menus|admin.help.menus|shadowcommand.admin",
                "triggers|admin.help.triggers|shadowcommand.admin",
                "schedules|admin.help.schedules|shadowcommand.admin",
                "actions|admin.help.actions|shadowcommand.admin",
                "placeholders|admin.help.placeholders|shadowcommand.admin",
                "import mycommand|admin.help.import|shadowcommand.import",
                "suite|admin.help.suite|shadowcommand.admin",
                "license|admin.help.license|shadowcommand.admin.license")) {
            // The pipe is escaped because split takes a regex, where a bare "|" would match the
            // empty string between every character.
            String[] parts = line.split("\\|");
            // Entries are hidden, not greyed out, when the sender lacks that entry's permission,
            // so a sender with only shadowcommand.admin sees a shorter list without reload, vars,
            // import or license.
            if (!ctx.permission(parts[2])) {
                continue;
            }
            // The translated description is used twice, as the hover tip of the button and as the
            // visible text after it.
            String what = text(ctx, parts[1]);
            ctx.raw("  " + Buttons.run("&f/scmd " + parts[0], "/scmd " + parts[0], what)
                    + " &8- &7" + what);
        }
        // The panel shortcut is offered only to players, matching panel(), which sends anyone else
        // back to help.
        if (ctx.isPlayer()) {
            ctx.raw("  " + Buttons.run(text(ctx, "admin.help.panel-button"), "/scmd",
                    text(ctx, "admin.help.panel-tip")));
        }
    }

    // ---- reload, list, info ------------------------------------------------------------

    private void answer(CommandCtx ctx) {
        // Reads a prompt token from argument 1 and a reply from argument 2. Only the literal "yes"
        // counts as yes; a missing or any other reply defaults to no.
        String token = ctx.str(1, "");
        boolean yes = ctx.lower(2, "no").equals("yes");
        // A false return from answer is reported as expired, covering tokens that are unknown to
        // the prompt service as well as timed-out ones.
        if (!core.prompts().answer(ctx.sender(), token, yes)) ctx.msg("admin.answer-expired");
    }

    private void reload(CommandCtx ctx) {
        ctx.require("shadowcommand.reload");
        long start = System.currentTimeMillis();
        // An optional file name reloads that config first. An unknown name, signalled by a null
        // return, stops before the full reload runs.
        if (ctx.has(1)) {
            String file = ctx.str(1);
            if (core.configs().reloadOne(file) == null) {
                ctx.msg("admin.reload-unknown-file", "file", file);
                return;
            }
        }
        ((ShadowCommandPlugin) core.plugin()).reloadEverything();
        // The problem count is read after the reload, so it reflects the files as they are now on
        // disk.
        int problems = ((ShadowCommandPlugin) core.plugin()).problems().size();
        ctx.msg("admin.reloaded",
                "millis", String.valueOf(System.currentTimeMillis() - start),
                "commands", String.valueOf(core.commands().size()),
                "problems", String.valueOf(problems));
        // The clickable problem summary appears only when something failed to compile, and it
        // leads straight to /scmd errors.
        if (problems > 0) {
            ctx.raw("  " + Buttons.run(text(ctx, "admin.reload-problems", "count", problems),
                    "/scmd errors", text(ctx, "admin.reload-problems-tip")));
        }
        // Shown after every reload, as it is after toggle.
        ctx.msg("admin.reload-note");
    }

    private void list(CommandCtx ctx) {
        // An empty filter lets every command through. Otherwise the check is a case-insensitive
        // substring match, so "war" selects /warp and /warps alike.
        String filter = ctx.str(1, "").toLowerCase(Locale.ROOT);
        List<CustomCommand> all = core.commands().all();
        int shown = 0;
        ctx.msg("admin.list.header", "count", String.valueOf(all.size()));
        for (CustomCommand command : all) {
            // The filter matches the name or the file under commands/, e.g. "imported".
            String file = command.file().toLowerCase(Locale.ROOT);
            if (!filter.isEmpty() && !command.fullName().toLowerCase(Locale.ROOT).contains(filter)
                    && !file.substring(file.indexOf('/') + 1).contains(filter)) {
                continue;
            }
            // The counter is checked before it is incremented. Forty matches are printed, the rest
            // only counted, and the truncation message appears only when a forty-first match exists.
            if (shown++ >= 40) {
                continue;
            }
            // Each row offers four buttons keyed by command.path() rather than the full name:
            // info, edit, run and enable/disable. The toggle button's colour and tip invert with
            // the current state.
            ctx.raw("  " + (command.enabled() ? "&a●" : "&c●")
                    + " &f/" + command.fullName() + " &8(" + command.file() + ")  "
                    + Buttons.run("&f[i]", "/scmd info " + command.path(), text(ctx, "admin.list.tip-info")) + " "
                    + Buttons.run("&f[✎]", "/scmd edit " + command.path(), text(ctx, "admin.list.tip-edit")) + " "
                    + Buttons.run("&f[▶]", "/scmd run " + command.path(), text(ctx, "admin.list.tip-run")) + " "
                    + Buttons.run(command.enabled() ? "&c[⏻]" : "&a[⏻]", "/scmd toggle " + command.path(),
                    text(ctx, command.enabled() ? "admin.list.tip-disable" : "admin.list.tip-enable")));
        }
        // shown counts every match, so with 45 matches 40 rows are printed and the message reports
        // the remaining 5.
        if (shown > 40) ctx.msg("admin.list.truncated", "count", String.valueOf(shown - 40));
        if (shown == 0) ctx.msg("admin.list.empty");
    }

    private void info(CommandCtx ctx) {
        // require has already printed the unknown-command message when it returns null, so this
        // handler only needs to stop.
        CustomCommand command = require(ctx, 1);
        if (command == null) return;
        ctx.msg("admin.info.header", "command", command.fullName());
        ctx.msg("admin.info.file", "file", command.file());
        ctx.msg(command.enabled() ? "admin.info.state-on" : "admin.info.state-off");
        // Missing permission and empty alias list are both displayed as "-" rather than left
        // blank.
        ctx.msg("admin.info.permission", "permission", command.permission() == null ? "-" : command.permission());
        ctx.msg("admin.info.aliases", "aliases", command.aliases().isEmpty() ? "-" : String.join(", ", command.aliases()));
        ctx.msg("admin.info.usage", "usage", command.usageLine());
        ctx.msg("admin.info.cooldown", "cooldown",
                command.cooldownMillis() <= 0 ? "-" : core.messages().duration(ctx.sender(), command.cooldownMillis()));
        ctx.msg("admin.info.cost", "cost", command.cost().describe(core.messages(), ctx.sender()));
        ctx.msg("admin.info.requirements", "count", String.valueOf(command.requirements().entries().size()));
        ctx.msg("admin.info.size", "lines", String.valueOf(command.run().size()),
                "subcommands", String.valueOf(command.subcommands().size()));
        // The stats row is null for a command with no recorded data, in which case the usage line
        // is omitted entirely.
        StatsService.Row row = core.stats().row(command.id());
        if (row != null) {
            ctx.msg("admin.info.uses", "uses", String.valueOf(row.uses),
                    "average", String.format(Locale.ROOT, "%.2f", row.averageMillis()),
                    "max", String.format(Locale.ROOT, "%.2f", row.maxMillis()));
        }
        ctx.raw("  " + Buttons.run(text(ctx, "admin.info.button-edit"), "/scmd edit " + command.path(),
                text(ctx, "admin.info.tip-edit")) + " "
                + Buttons.run(text(ctx, "admin.info.button-run"), "/scmd run " + command.path(),
                text(ctx, "admin.info.tip-run")) + " "
                + Buttons.run(text(ctx, "admin.info.button-debug"), "/scmd debug " + command.path(),
                text(ctx, "admin.info.tip-debug")) + " "
                + Buttons.run(text(ctx, "admin.info.button-export"), "/scmd export " + command.path(),
                text(ctx, "admin.info.tip-export")));
    }

    // ---- edit, create, delete, toggle --------------------------------------------------

    private void edit(CommandCtx ctx) {
        // Editing requires its own permission on top of the admin one that guards /scmd.
        ctx.require("shadowcommand.edit");
        CustomCommand command = require(ctx, 1);
        if (command == null) return;
        Player player = ctx.playerOrNull();
        // The edit GUI needs a player; other senders get the read-only info view for the same
        // argument instead.
        if (player == null) {
            info(ctx);
            return;
        }
        new CommandEditMenu(core, player, command).open();
    }

    private void create(CommandCtx ctx) {
        ctx.require("shadowcommand.edit");
        // Names are lowercased before both the existence check and creation, so "/scmd new Warp"
        // creates "warp".
        String name = ctx.str(1, "").toLowerCase(Locale.ROOT);
        if (name.isBlank()) {
            ctx.msg("admin.new.usage");
            return;
        }
        // The duplicate check happens when the prompt is asked, not when it is answered.
        if (core.commands().find(name) != null) {
            ctx.msg("admin.new.exists", "command", name);
            return;
        }
        core.prompts().ask(ctx.sender(),
                core.messages().plain(core.messages().render(ctx.sender(), "admin.new.confirm", "command", name)),
                () -> {
                    ContentWriter writer = new ContentWriter(core);
                    if (writer.createCommand(name, ctx.sender())) {
                        core.messages().send(ctx.sender(), "admin.new.created", "command", name);
                        ((ShadowCommandPlugin) core.plugin()).reloadEverything();
                        core.messages().sendRaw(ctx.sender(), "  " + Buttons.run(text(ctx, "admin.new.editor-button"),
                                "/scmd edit " + name, text(ctx, "admin.new.editor-tip")));
                    } else {
                        core.messages().send(ctx.sender(), "common.operation-failed");
                    }
                },
                () -> core.messages().send(ctx.sender(), "admin.cancelled"));
    }

    private void delete(CommandCtx ctx) {
        ctx.require("shadowcommand.edit");
        CustomCommand command = require(ctx, 1);
        if (command == null) return;
        // This prompt overload takes an extra detail line, here the command's file in dark grey,
        // so the sender sees which file is affected before confirming.
        core.prompts().ask(ctx.sender(),
                core.messages().plain(core.messages().render(ctx.sender(), "admin.delete.confirm",
                        "command", command.fullName())),
                "&8" + command.file(),
                () -> {
                    ContentWriter writer = new ContentWriter(core);
                    // The sender's name is passed to the writer together with the command; the
                    // loaded command is removed only by the reload that follows a successful
                    // delete.
                    if (writer.deleteCommand(command, ctx.sender().getName())) {
                        core.messages().send(ctx.sender(), "admin.delete.done", "command", command.fullName());
                        ((ShadowCommandPlugin) core.plugin()).reloadEverything();
                    } else {
                        core.messages().send(ctx.sender(), "common.operation-failed");
                    }
                },
                () -> core.messages().send(ctx.sender(), "admin.cancelled"));
    }

    private void toggle(CommandCtx ctx) {
        ctx.require("shadowcommand.edit");
        CustomCommand command = require(ctx, 1);
        if (command == null) return;
        ContentWriter writer = new ContentWriter(core);
        // The new state is the inverse of the loaded one: an enabled command becomes false.
        boolean now = !command.enabled();
        // The file is written first, and the in-memory flag changes only if the write succeeds, so
        // a failed write leaves both unchanged.
        if (!writer.setValue(command, "enabled", now, ctx.sender().getName())) {
            ctx.msg("common.operation-failed");
            return;
        }
        // Updating the live object makes the change take effect without waiting for a reload; the
        // reload note still follows.
        command.enabled(now);
        ctx.msg(now ? "admin.toggle.on" : "admin.toggle.off", "command", command.fullName());
        ctx.msg("admin.reload-note");
    }

    // ---- run, runas, test, debug, parse ------------------------------------------------

    private void runCommand(CommandCtx ctx) {
        ctx.require("shadowcommand.run");
        CustomCommand command = require(ctx, 1);
        if (command == null) return;
        // Everything after the command name is split on runs of whitespace, so "/scmd run warp
        // spawn  fast" passes ["spawn", "fast"]. With no extra words an empty array is passed.
        String[] args = ctx.size() > 2 ? ctx.rest(2).split("\\s+") : new String[0];
        core.commands().execute(command, ctx.sender(), args, 0);
    }

    private void runAs(CommandCtx ctx) {
        ctx.require("shadowcommand.runas");
        // Argument 1 names the player the command runs as and argument 2 the command. Unlike the
        // other handlers, the command is looked up by find alone, without the dotted sub command
        // walk in require.
        Player target = ctx.onlinePlayer(1);
        CustomCommand command = core.commands().find(ctx.str(2, ""));
        if (command == null) {
            ctx.msg("admin.unknown-command", "command", ctx.str(2, "?"));
            return;
        }
        // Arguments for the target start one position later than in runCommand because of the
        // player name.
        String[] args = ctx.size() > 3 ? ctx.rest(3).split("\\s+") : new String[0];
        // The chosen player is passed as the sender, so checks and placeholders apply to that
        // player rather than the admin.
        core.commands().execute(command, target, args, 0);
        ctx.msg("admin.runas.done", "player", target.getName(), "command", command.fullName());
    }

    private void test(CommandCtx ctx) {
        ctx.require("shadowcommand.run");
        // The whole remainder after "test" is run as one script line under the context name
        // "test".
        String line = ctx.rest(1);
        if (line.isBlank()) {
            ctx.msg("admin.test.usage");
            return;
        }
        ExecContext context = new ExecContext(core, ctx.sender(), "test");
        // A null result from runLines is how the engine signals a failure here; a non-null result
        // prints nothing extra.
        if (core.engine().runLines(context, List.of(line), "test") == null) {
            ctx.msg("admin.test.failed");
        }
    }

    private void debug(CommandCtx ctx) {
        ctx.require("shadowcommand.debug");
        CustomCommand command = require(ctx, 1);
        if (command == null) return;
        // A command with no run lines has nothing to trace, so the header and footer are skipped.
        if (command.run().isEmpty()) {
            ctx.msg("admin.debug.empty");
            return;
        }
        // The context is set up as for a real run: the extra words become arguments, the command's
        // argument names are attached, and silent(false) keeps output visible. The command id is
        // used as the context name.
        ExecContext context = new ExecContext(core, ctx.sender(), command.id())
                .args(ctx.size() > 2 ? ctx.rest(2).split("\\s+") : new String[0])
                .argNames(command.argumentIndex())
                .silent(false);
        // debug(true) makes the session record a trace, which is read only after run returns, so
        // the output appears in one block rather than step by step.
        ScriptSession session = new ScriptSession(core, command.run(), context).debug(true);
        ctx.msg("admin.debug.header", "command", command.fullName());
        session.run();
        // Trace lines are escaped, so formatting codes inside script text are shown literally
        // rather than interpreted.
        for (String line : session.trace()) ctx.raw("  &8" + Text.escape(line));
        // The step count in the footer is the number of trace lines just printed.
        ctx.msg("admin.debug.footer", "steps", String.valueOf(session.trace().size()));
    }

    private void parse(CommandCtx ctx) {
        ctx.require("shadowcommand.debug");
        // Everything after "parse" is treated as one text with placeholders, resolved against a
        // context named "parse" for the sender.
        String text = ctx.rest(1);
        if (text.isBlank()) {
            ctx.msg("admin.parse.usage");
            return;
        }
        ExecContext context = new ExecContext(core, ctx.sender(), "parse");
        ctx.msg("admin.parse.header");
        ctx.msg("admin.parse.written", "text", text);
        // The text is resolved twice. Once it is passed as a message placeholder, and once it is
        // printed raw without Text.escape, so the second copy shows the result as it would
        // actually display.
        ctx.msg("admin.parse.resolved", "text", core.placeholders().resolve(text, context));
        ctx.msg("admin.parse.rendered");
        ctx.raw("    " + core.placeholders().resolve(text, context));
        // Each placeholder found in the text is then resolved on its own with single, and its
        // value is escaped, which lets a wrong value be traced to its key.
        List<String> found = core.placeholders().found(text);
        if (!found.isEmpty()) {
            ctx.msg("admin.parse.found");
            for (String key : found) {
                ctx.raw("    &8{&7" + key + "&8} &7= &f"
                        + Text.escape(core.placeholders().single(key, context)));
            }
        }
    }

    // ---- errors, stats, menus, triggers, schedules, vars, cooldown ---------------------

    private void errors(CommandCtx ctx) {
        // Compile problems come from the last load, and runtime reports come from the error
        // reporter's recent list.
        List<ScriptCompiler.Problem> compile = ((ShadowCommandPlugin) core.plugin()).problems();
        List<ErrorReporter.Report> runtime = core.errors().recent();
        ctx.msg("admin.errors.header", "compile", String.valueOf(compile.size()),
                "runtime", String.valueOf(runtime.size()));
        int shown = 0;
        for (ScriptCompiler.Problem problem : compile) {
            // Because shown is incremented in the same check, at most 15 compile problems are
            // printed. The header still carries the full counts.
            if (shown++ >= 15) break;
            ctx.raw("  &c✖ &f" + problem.file() + " &8-> &f" + problem.id() + ":" + (problem.line() + 1));
            // Problem messages are passed through the message service as keys and then escaped
            // before printing.
            ctx.raw("     &7" + Text.escape(core.messages().text(ctx.sender(), problem.message())));
            if (problem.hint() != null) ctx.msg("admin.errors.hint", "hint", problem.hint());
        }
        // The counter is reset so runtime reports get their own cap of 10, independent of how many
        // compile problems were shown.
        shown = 0;
        for (ErrorReporter.Report report : runtime) {
            if (shown++ >= 10) break;
            ctx.raw("  &e⚠ &7[" + report.id() + "] &f" + report.context() + " &8- &7"
                    + Text.escape(core.messages().text(ctx.sender(), report.message())));
        }
        if (compile.isEmpty() && runtime.isEmpty()) ctx.msg("admin.errors.none");
    }

    private void stats(CommandCtx ctx) {
        // Any word starting with "t" sorts by time, for example "time" or "t"; anything else,
        // including no argument, sorts by uses.
        boolean byTime = ctx.lower(1, "uses").startsWith("t");
        // Only the top 20 rows are requested.
        List<StatsService.Row> rows = core.stats().top(byTime, 20);
        ctx.msg(byTime ? "admin.stats.header-time" : "admin.stats.header-uses");
        if (rows.isEmpty()) {
            ctx.msg("admin.stats.empty");
            return;
        }
        for (StatsService.Row row : rows) {
            // Rows with at least one failure switch to a different message key that also shows the
            // denied count. Every row passes the same placeholders either way.
            ctx.msg(row.failures > 0 ? "admin.stats.row-denied" : "admin.stats.row",
                    "id", row.id, "uses", String.valueOf(row.uses),
                    "average", String.format(Locale.ROOT, "%.2f", row.averageMillis()),
                    "max", String.format(Locale.ROOT, "%.2f", row.maxMillis()),
                    "denied", String.valueOf(row.failures));
        }
        // The sort button always offers the other order: while sorted by time it runs "/scmd stats
        // uses", and the other way round.
        ctx.raw("  " + Buttons.run(text(ctx, byTime ? "admin.stats.sort-uses" : "admin.stats.sort-time"),
                "/scmd stats " + (byTime ? "uses" : "time"), text(ctx, "admin.stats.sort-tip")));
    }

    private void menus(CommandCtx ctx) {
        ctx.msg("admin.menus.header", "count", String.valueOf(core.menus().size()));
        for (Map.Entry<String, MenuDefinition> entry : core.menus().all().entrySet()) {
            MenuDefinition definition = entry.getValue();
            // Each menu shows its row count and icon count, a button that runs "/scmd menu
            // <name>", and the command that opens it when one is defined.
            ctx.raw("  &f" + definition.name + " "
                    + text(ctx, "admin.menus.size", "rows", definition.rows, "icons", definition.items.size()) + "  "
                    + Buttons.run("&a[▶]", "/scmd menu " + definition.name, text(ctx, "admin.menus.open-tip"))
                    + (definition.openCommand == null ? ""
                    : " &8/" + definition.openCommand));
        }
    }

    private void openMenu(CommandCtx ctx) {
        ctx.require("shadowcommand.menu");
        String name = ctx.str(1, "");
        // An explicit player in argument 2 is used if given. Otherwise the sender must be a
        // player, so console without a target gets the player-only message.
        Player target = ctx.has(2) ? ctx.onlinePlayer(2) : ctx.playerOrNull();
        if (target == null) {
            ctx.msg("command.player-only");
            return;
        }
        // open returns false for an unknown menu name. The third argument is passed as null here.
        if (!core.menus().open(target, name, null)) {
            ctx.msg("admin.menus.unknown", "menu", name);
        }
    }

    private void triggers(CommandCtx ctx) {
        ctx.msg("admin.triggers.header", "count", String.valueOf(core.triggers().size()));
        for (TriggerDefinition trigger : core.triggers().all().values()) {
            // Each trigger shows its enabled state, name, type key and fire count. Filters are
            // appended only when it has any.
            ctx.raw("  " + (trigger.enabled() ? "&a●" : "&c●") + " &f" + trigger.name()
                    + " &8(" + trigger.type().key() + ") "
                    + text(ctx, "admin.triggers.fired", "count", trigger.fired())
                    + (trigger.filters().isEmpty() ? "" : " &8" + trigger.filters()));
        }
        List<String> families = new ArrayList<>();
        // Listener family names are lowercased for display; "-" is printed when none are active.
        core.triggers().activeFamilies().forEach(family -> families.add(family.name().toLowerCase(Locale.ROOT)));
        ctx.msg("admin.triggers.listeners", "families", families.isEmpty() ? "-" : String.join(", ", families));
    }

    private void schedules(CommandCtx ctx) {
        ctx.msg("admin.schedules.header", "count", String.valueOf(core.schedules().size()));
        // The run button runs "/scmd schedule run <name>", which is handled by schedule below.
        for (ScheduleService.Entry entry : core.schedules().all().values()) {
            ctx.raw("  " + (entry.enabled() ? "&a●" : "&c●") + " &f" + entry.name()
                    + " &8- &7" + entry.when(core.messages(), ctx.sender())
                    + " " + text(ctx, "admin.schedules.runs", "count", entry.runs()) + "  "
                    + Buttons.run("&a[▶]", "/scmd schedule run " + entry.name(), text(ctx, "admin.schedules.run-tip")));
        }
    }

    private void schedule(CommandCtx ctx) {
        String action = ctx.lower(1, "");
        // The schedule is looked up before the action is checked. An unknown name reports
        // unknown-schedule whatever the action, and a known name with a wrong action prints the
        // usage.
        ScheduleService.Entry entry = core.schedules().get(ctx.str(2, ""));
        if (entry == null) {
            ctx.msg("admin.schedules.unknown", "schedule", ctx.str(2, "?"));
            return;
        }
        switch (action) {
            case "run" -> {
                // Runs the entry immediately through the schedule service, whatever its enabled
                // flag holds.
                core.schedules().run(entry);
                ctx.msg("admin.schedules.ran", "schedule", entry.name());
            }
            case "toggle" -> {
                // The flag is flipped on the live entry object. The command toggle messages are
                // reused, with the schedule name filling their "command" placeholder.
                entry.enabled(!entry.enabled());
                ctx.msg(entry.enabled() ? "admin.toggle.on" : "admin.toggle.off", "command", entry.name());
            }
            default -> ctx.msg("admin.schedules.usage");
        }
    }

    private void vars(CommandCtx ctx) {
        ctx.require("shadowcommand.vars");
        String action = ctx.lower(1, "");
        // The set and del/delete forms need the extra edit permission; the read forms below only
        // need shadowcommand.vars.
        if (action.equals("set") || action.equals("del") || action.equals("delete")) {
            ctx.require("shadowcommand.vars.edit");
            // The player name is mapped to an owner key by ownerOf, and null means the name
            // couldn't be resolved.
            String owner = core.variables().ownerOf(ctx.str(2, ""));
            if (owner == null) {
                ctx.msg("command.unknown-player", "name", ctx.str(2, "?"));
                return;
            }
            // The owner's variables are loaded before they are changed.
            core.variables().loadIfNeeded(owner);
            String name = ctx.str(3, "");
            if (name.isBlank()) {
                ctx.msg("admin.vars.usage");
                return;
            }
            // "del" and "delete" both start with "del", so both take the delete path.
            if (action.startsWith("del")) {
                core.variables().delete(Scope.PLAYER, owner, name);
                ctx.msg("admin.vars.deleted", "name", name, "player", ctx.str(2, ""));
            } else {
                // The value is everything after the variable name and may be empty. For example
                // "/scmd vars set Alex coins 10 extra" stores "10 extra" as coins.
                core.variables().set(Scope.PLAYER, owner, name, ctx.rest(4));
                ctx.msg("admin.vars.set", "name", name, "value", ctx.rest(4), "player", ctx.str(2, ""));
            }
            return;
        }
        Player player = ctx.playerOrNull();
        // A player with no further argument opens a menu of their own variables, keyed by their
        // UUID string.
        if (player != null && !ctx.has(1)) {
            new VariableListMenu(core, player, player.getUniqueId().toString(), player.getName()).open();
            return;
        }
        // Without an argument the sender's own name is used as the target; this path is reached
        // only by non-player senders.
        String targetName = ctx.str(1, ctx.sender().getName());
        String owner = core.variables().ownerOf(targetName);
        if (owner == null) {
            ctx.msg("command.unknown-player", "name", targetName);
            return;
        }
        core.variables().loadIfNeeded(owner);
        // Players always get the menu. Only other senders fall through to the printed list.
        if (player != null) {
            new VariableListMenu(core, player, owner, targetName).open();
            return;
        }
        Map<String, String> values = core.variables().all(Scope.PLAYER, owner);
        ctx.msg("admin.vars.header", "player", targetName, "count", String.valueOf(values.size()));
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Values are escaped so stored formatting codes are shown literally.
            ctx.raw("  &7" + entry.getKey() + " &8= &f" + Text.escape(entry.getValue()));
        }
    }

    private void cooldown(CommandCtx ctx) {
        String action = ctx.lower(1, "");
        // Only "clear" and its alias "azzera" are accepted; anything else, including no action,
        // prints the usage.
        if (!action.equals("clear") && !action.equals("azzera")) {
            ctx.msg("admin.cooldown.usage");
            return;
        }
        String owner = core.variables().ownerOf(ctx.str(2, ""));
        if (owner == null) {
            ctx.msg("command.unknown-player", "name", ctx.str(2, "?"));
            return;
        }
        // With a key in argument 3 only that cooldown is cleared. Without one, every cooldown of
        // the owner is cleared and the count returned by clearAll is reported.
        if (ctx.has(3)) {
            core.cooldowns().clear(owner, ctx.str(3));
            ctx.msg("admin.cooldown.cleared-one", "key", ctx.str(3), "player", ctx.str(2, ""));
        } else {
            int removed = core.cooldowns().clearAll(owner);
            ctx.msg("admin.cooldown.cleared-all", "count", String.valueOf(removed), "player", ctx.str(2, ""));
        }
    }

    // ---- catalogues: actions, requirements, placeholders -------------------------------

    private void actions(CommandCtx ctx) {
        String filter = ctx.str(1, "").toLowerCase(Locale.ROOT);
        ctx.msg("admin.actions.header", "count", String.valueOf(core.actions().size()));
        for (Action action : core.actions().all()) {
            // The description is localised before filtering, so the filter can match words in the
            // sender's language as well as the action id.
            String description = describe(ctx, "actions", action.id(), action.description());
            if (!filter.isEmpty() && !action.id().contains(filter)
                    && !description.toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            // Clicking the id suggests the action's usage in the chat box rather than running it,
            // and the hover shows the usage and the description.
            ctx.raw("  " + Buttons.suggest("&f" + action.id(), action.usage(),
                    action.usage() + "\n" + description) + " &8- &7" + description);
        }
    }

    private void requirements(CommandCtx ctx) {
        String filter = ctx.str(1, "").toLowerCase(Locale.ROOT);
        ctx.msg("admin.requirements.header", "count", String.valueOf(core.requirements().size()));
        for (Requirement requirement : core.requirements().all()) {
            // Requirements are filtered on the id alone, unlike actions, so the description is
            // built only for the rows that pass.
            if (!filter.isEmpty() && !requirement.id().contains(filter)) continue;
            String description = describe(ctx, "requirements", requirement.id(), requirement.description());
            ctx.raw("  " + Buttons.suggest("&f" + requirement.id(), requirement.usage(),
                    requirement.usage() + "\n" + description) + " &8- &7" + description);
        }
    }

    private void placeholders(CommandCtx ctx) {
        String filter = ctx.str(1, "").toLowerCase(Locale.ROOT);
        ctx.msg("admin.placeholders.header", "count", String.valueOf(core.placeholders().size()));
        String copyTip = text(ctx, "admin.placeholders.copy-tip");
        for (Map.Entry<String, String> entry : core.placeholders().catalogue().entrySet()) {
            // Catalogue entries with a null description are left out of the listing, though the
            // header count comes from size().
            if (entry.getValue() == null) continue;
            if (!filter.isEmpty() && !entry.getKey().contains(filter)) continue;
            // The copy button puts the key in braces, for example "{player}", ready to paste into
            // a script.
            ctx.raw("  " + Buttons.copy("&f{" + entry.getKey() + "}", "{" + entry.getKey() + "}", copyTip)
                    + " &8- &7" + describe(ctx, "placeholders", entry.getKey(), entry.getValue()));
        }
        ctx.msg("admin.placeholders.footer");
    }

    // ---- import, export, version -------------------------------------------------------

    private void importFrom(CommandCtx ctx) {
        ctx.require("shadowcommand.import");
        String what = ctx.lower(1, "");
        // Only the "mycommand" source is accepted; anything else prints the usage and the list of
        // supported sources.
        if (!what.equals("mycommand")) {
            ctx.msg("admin.import.usage");
            ctx.msg("admin.import.what");
            return;
        }
        // Flags are found by substring anywhere in the remaining arguments, so "--dry" may come
        // before or after the folder.
        boolean dry = ctx.rest(2).contains("--dry");
        boolean disabled = ctx.rest(2).contains("--disabled");
        String folder = null;
        // The folder is the last argument from index 2 on that doesn't start with "--". For "/scmd
        // import mycommand old --dry" it is "old"; with no such argument it stays null.
        for (int i = 2; i < ctx.size(); i++) {
            if (!ctx.str(i).startsWith("--")) folder = ctx.str(i);
        }
        // The lambda below can only capture an effectively final variable, and folder is
        // reassigned in the loop.
        String finalFolder = folder;
        core.prompts().ask(ctx.sender(),
                core.messages().plain(core.messages().render(ctx.sender(),
                        dry ? "admin.import.confirm-dry" : "admin.import.confirm")),
                () -> {
                    MyCommandImporter importer = new MyCommandImporter(core);
                    // The importer runs only after confirmation and returns a report whose lines
                    // are all sent to the sender.
                    ImportReport report = importer.run(ctx.sender(), finalFolder, dry, disabled);
                    for (String line : report.lines()) core.messages().sendRaw(ctx.sender(), line);
                    // Nothing is reloaded for a dry run or when nothing was converted. After a
                    // real import the button runs "/scmd list imported", which relies on the list
                    // filter matching the file path.
                    if (!dry && report.converted() > 0) {
                        ((ShadowCommandPlugin) core.plugin()).reloadEverything();
                        core.messages().sendRaw(ctx.sender(),
                                "  " + Buttons.run(text(ctx, "admin.import.done-button"),
                                "/scmd list imported", text(ctx, "admin.import.done-tip")));
                    }
                },
                () -> core.messages().send(ctx.sender(), "admin.cancelled"));
    }

    private void export(CommandCtx ctx) {
        CustomCommand command = require(ctx, 1);
        if (command == null) return;
        // The exported lines are built in memory first, so the same list is written to disk and
        // used for the preview.
        List<String> lines = new ContentWriter(core).export(command);
        Path folder = core.plugin().getDataFolder().toPath().resolve("export");
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "warp set" is saved as "warp_set.yml".
        Path file = folder.resolve(command.fullName().replaceAll("[^A-Za-z0-9._-]", "_") + ".yml");
        try {
            // The export folder is created on demand, and an existing file with the same name is
            // written over.
            Files.createDirectories(folder);
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // String.valueOf guards the placeholder against an exception with a null message,
            // which then reads "null".
            ctx.msg("admin.export.failed", "error", String.valueOf(e.getMessage()));
            return;
        }
        ctx.msg("admin.export.header", "command", command.fullName());
        ctx.msg("admin.export.saved", "file", "plugins/ShadowCommand/export/" + file.getFileName());
        ctx.msg("admin.export.preview");
        int shown = 0;
        for (String line : lines) {
            // Only the first 8 lines are previewed. A 12-line export prints 8 and reports 4 more.
            if (shown++ >= 8) break;
            ctx.raw("&8" + Text.escape(line));
        }
        if (lines.size() > 8) ctx.msg("admin.export.more", "count", String.valueOf(lines.size() - 8));
    }

    /** Overview of the ShadowSuite bridges and which plugins were found. */
    private void suite(CommandCtx ctx) {
        // Each status call receives the sender so its text can be rendered in that sender's
        // language.
        CommandSender reader = ctx.sender();
        ctx.msg("admin.suite.header");
        ctx.msg("admin.suite.economy", "status", core.economy().status(reader));
        ctx.msg("admin.suite.permissions", "status", core.permissions().status(reader));
        ctx.msg("admin.suite.regions", "status", core.regions().status(reader));
        ctx.msg("admin.suite.battlepass", "status", core.battlePass().status(reader));
        ctx.msg("admin.suite.games", "status", core.games().status(reader));
        // The events line always shows the registered class count, and the missing note is
        // appended only when some classes failed.
        ctx.raw(text(ctx, "admin.suite.events",
                "count", core.dynamicEvents().registeredClasses().size())
                + (core.dynamicEvents().failedClasses().isEmpty() ? ""
                : text(ctx, "admin.suite.events-missing",
                        "count", core.dynamicEvents().failedClasses().size())));
        ctx.msg("admin.suite.papi", "status", core.placeholderStatus(reader));
        // A null suite falls back to the "off" text. The per-plugin list below is printed only
        // when the suite is present.
        ctx.msg("admin.suite.suite", "status",
                core.suite() == null ? text(ctx, "admin.suite.status.off") : core.suite().status(reader));
        if (core.suite() != null) {
            for (Map.Entry<String, Boolean> entry : core.suite().installed().entrySet()) {
                // Installed plugins get a green tick and missing ones a grey cross.
                ctx.raw("    " + (entry.getValue() ? "&a✔ " : "&8✖ ") + "&7" + entry.getKey());
            }
        }
    }

    private void lang(CommandCtx ctx) {
        Player player = ctx.playerOrNull();
        // Language choice is stored per player, so other senders are refused.
        if (player == null) {
            ctx.msg("command.player-only");
            return;
        }
        // Without an argument the current language is shown, with one clickable button per
        // available language that runs "/scmd lang <tag>".
        if (!ctx.has(1)) {
            ctx.msg("admin.lang.header", "current", core.messages().localeTagOf(player));
            for (LangFile language : core.messages().languages()) {
                ctx.raw("  " + Buttons.run("&f[" + language.tag() + "]", "/scmd lang " + language.tag(),
                        text(ctx, "admin.lang.switch-tip", "lang", language.displayName())) + " &7" + language.displayName());
            }
            return;
        }
        // force returns false for a tag that matches no loaded language, and the typed tag is
        // echoed either way.
        if (core.messages().force(player, ctx.str(1))) {
            ctx.msg("admin.lang.changed", "lang", ctx.str(1));
        } else {
            ctx.msg("admin.lang.unknown", "lang", ctx.str(1));
        }
    }

    // =====================================================================================
    // licence
    // =====================================================================================

    /** Inspect, activate, claim and refresh the licence. */
    private void license(CommandCtx ctx) {
        ctx.require("shadowcommand.admin.license");
        LicenseService service = core.license();
        // Any action other than activate, claim or refresh, including no action, falls through to
        // the info view.
        String action = ctx.lower(1, "info");

        if (action.equals("activate")) {
            // The key is the whole remainder, so a key containing spaces is kept in one piece.
            String key = ctx.rest(2);
            // ctx.fail builds an exception that is thrown here, so nothing after this line runs
            // when the key is blank.
            if (key.isBlank()) throw ctx.fail("license.activate-usage");
            LicenseKey.Result result = service.activate(key);
            // On failure the result's status enum name is shown; on success the licence
            // description and the new tier follow.
            if (!result.ok()) {
                ctx.msg("license.activate-failed", "status", result.status().name());
                return;
            }
            ctx.msg("license.activate-ok", "licence", service.describe(ctx.sender(), result.license()));
            ctx.msg("license.tier", "tier", service.tier().name());
            return;
        }

        if (action.equals("claim")) {
            String code = ctx.rest(2);
            if (code.isBlank()) throw ctx.fail("license.claim-usage");
            // Claiming is left entirely to the service, which is handed the sender; this handler
            // sends nothing itself.
            service.claim(ctx.sender(), code);
            return;
        }

        if (action.equals("refresh")) {
            // After the service reloads, the tier name reported is the one it now holds.
            service.reload();
            ctx.msg("license.refreshed", "tier", service.tier().name());
            return;
        }

        Limits limits = service.limits();
        ctx.msg("license.info-header");
        ctx.msg("license.info.edition", "tier", service.tier().name(), "state", service.state().name());
        // The reason is passed as a message key wrapped with Msg.of, so it is translated at render
        // time instead of being shown as the raw key.
        ctx.msg("license.info.state", "reason", Msg.of(service.reasonKey()));
        License licence = service.license();
        // The licence, masked key and days left appear only when a licence is loaded. The day
        // count is skipped for perpetual licences.
        if (licence != null) {
            ctx.msg("license.info.licence", "licence", service.describe(ctx.sender(), licence));
            ctx.msg("license.info.key", "key", service.maskedKey());
            if (!licence.isPerpetual()) ctx.msg("license.info.days", "days", String.valueOf(licence.daysLeft()));
        }
        // Remaining grace days are shown only while the service is in the GRACE state.
        if (service.state() == LicenseService.State.GRACE) {
            ctx.msg("license.info.grace", "days", String.valueOf(service.graceDaysLeft()));
        }

        // The fingerprint is shown next to a copy button.
        String fingerprint = service.fingerprint();
        ctx.raw(text(ctx, "license.info.server", "fingerprint", fingerprint) + "  "
                + Buttons.copy(text(ctx, "license.info.copy"), fingerprint, text(ctx, "license.info.copy-tip")));

        ctx.raw("");
        // Commands are counted by their roots, not every loaded entry, and compared with the tier
        // limit. A note is added when some were skipped.
        ctx.raw(text(ctx, "license.info.commands", "count", core.commands().roots().size(), "max",
                limit(ctx, limits.maxCommands())) + skippedNote(ctx, core.commands().skipped()));
        ctx.raw(text(ctx, "license.info.menus", "count", core.menus().size(), "max",
                limit(ctx, limits.maxMenus())) + skippedNote(ctx, core.menus().skipped()));
        ctx.raw(text(ctx, "license.info.triggers", "count", core.triggers().size(), "max",
                limit(ctx, limits.maxTriggers())) + skippedNote(ctx, core.triggers().skipped()));
        ctx.raw(text(ctx, "license.info.schedules", "count", core.schedules().size(), "max",
                limit(ctx, limits.maxSchedules())) + skippedNote(ctx, core.schedules().skipped()));

        ctx.raw("");
        // Each feature flag is shown as a green tick or a red cross through mark.
        ctx.raw(text(ctx, "license.info.features",
                "mysql", mark(limits.mysql()), "overrides", mark(limits.overrides()), "events", mark(limits.externalEvents())));
        ctx.raw(text(ctx, "license.info.features-more",
                "sources", mark(limits.menuSources()), "audit", mark(limits.audit())));

        // Non-premium installs get the upgrade hint and a button that only suggests the command.
        if (!service.isPremium()) {
            ctx.msg("license.upgrade-hint");
            // Prefill the claim verb so pasting the code is a single step.
            ctx.raw("  " + Buttons.suggest(text(ctx, "license.info.claim-button"), "/scmd license claim ",
                    text(ctx, "license.info.claim-tip")));
        }
    }

    /**
     * Returns nothing for zero or negative counts, so the note appears only when items were
     * actually skipped.
     */
    private String skippedNote(CommandCtx ctx, int skipped) {
        return skipped <= 0 ? "" : text(ctx, "license.info.skipped", "count", skipped);
    }

    /**
     * A negative limit means no limit and is shown as the translated word; any other value, zero
     * included, is shown as the number, for example 50 as "50".
     */
    private String limit(CommandCtx ctx, int limit) {
        return limit < 0 ? text(ctx, "license.info.unlimited") : String.valueOf(limit);
    }

    private static String mark(boolean on) {
        return on ? "&a✔" : "&c✘";
    }

    private void version(CommandCtx ctx) {
        ctx.msg("admin.version.header", "version", core.version());
        // Reports the server version, the Java runtime version and whether the Folia scheduler is
        // in use, as a translated yes or no.
        ctx.msg("admin.version.server", "server", Bukkit.getMinecraftVersion(),
                "java", System.getProperty("java.version"),
                "folia", text(ctx, core.scheduler().isFolia() ? "admin.version.yes" : "admin.version.no"));
        ctx.msg("admin.version.storage", "storage",
                core.database().usingLocalFile() ? text(ctx, "admin.version.storage-local") : core.database().description());
        ctx.msg("admin.version.startup", "millis", String.valueOf(core.startupMillis()));
        // The running count comes from the script engine.
        ctx.msg("admin.version.running", "count", String.valueOf(core.engine().runningCount()));
        ctx.msg("admin.version.memory", "variables", String.valueOf(core.variables().size()),
                "cooldowns", String.valueOf(core.cooldowns().size()));
    }

    // ---- helpers -----------------------------------------------------------------------

    /** The text of a key in the sender's own language. */
    private String text(CommandCtx ctx, String key, Object... placeholders) {
        // Placeholders are passed through as name/value pairs in order, as in "count", 5.
        return core.messages().text(ctx.sender(), key, placeholders);
    }

    /** A registered description in the sender's own language, for every admin listing. */
    private String describe(CommandCtx ctx, String kind, String id, String registered) {
        // The kind and id are sent to the message service together with the registered text.
        return core.messages().describe(ctx.sender(), kind, id, registered);
    }

    /** Resolve a command by full name, walking a path of sub command names if needed. */
    private CustomCommand require(CommandCtx ctx, int index) {
        // Shared by info, edit, delete, toggle, run, debug and export. A blank argument is
        // reported as "?" and null is returned.
        String name = ctx.str(index, "");
        if (name.isBlank()) {
            ctx.msg("admin.unknown-command", "command", "?");
            return null;
        }
        // An exact match on the full name wins before any path walking.
        CustomCommand found = core.commands().find(name);
        if (found != null) return found;
        // Otherwise the name is split on dots or spaces and walked from the root down. "warp.set"
        // finds "warp", then its sub command "set"; the loop stops as soon as a step returns null.
        String[] parts = name.split("[. ]");
        CustomCommand walk = core.commands().find(parts[0]);
        for (int i = 1; walk != null && i < parts.length; i++) {
            walk = walk.subcommand(parts[i]);
        }
        // A failed walk prints the unknown-command message here, so callers just return on null.
        if (walk == null) ctx.msg("admin.unknown-command", "command", name);
        return walk;
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // The first argument always gets the whole sub command list.
        if (index == 0) return SUBCOMMANDS;
        String sub = ctx.lower(0, "");
        return switch (sub) {
            // Every handler that resolves its argument through require suggests command names, and
            // only at argument 1.
            case "info", "edit", "delete", "toggle", "run", "debug", "export" ->
                    index == 1 ? core.commands().names() : List.of();
            case "menu" -> index == 1 ? core.menus().names() : List.of();
            // At index 1 the action is suggested, and at any later index the schedule names.
            case "schedule" -> index == 1 ? List.of("run", "toggle")
                    : new ArrayList<>(core.schedules().all().keySet());
            case "license" -> index == 1 ? List.of("info", "claim", "activate", "refresh") : List.of();
            // Suggests the two edit verbs plus the sender's own name for the read form.
            case "vars" -> index == 1 ? List.of("set", "del", ctx.sender().getName()) : List.of();
            case "cooldown" -> index == 1 ? List.of("clear") : List.of();
            // The source name is offered first, then the two flags at every later position,
            // matching how importFrom scans all later arguments.
            case "import" -> index == 1 ? List.of("mycommand") : List.of("--dry", "--disabled");
            // Config file names are suggested whatever the argument position, as are the stats
            // orders, language tags, action names and requirement names below.
            case "reload" -> new ArrayList<>(core.configs().all().keySet());
            case "stats" -> List.of("uses", "time");
            case "lang" -> {
                List<String> tags = new ArrayList<>();
                core.messages().languages().forEach(language -> tags.add(language.tag()));
                yield tags;
            }
            case "actions" -> core.actions().names();
            case "requirements" -> core.requirements().names();
            case "runas" -> {
                // Argument 1 is the target player, so online player names are offered; every later
                // position gets command names.
                if (index == 1) {
                    List<String> names = new ArrayList<>();
                    Bukkit.getOnlinePlayers().forEach(player -> names.add(player.getName()));
                    yield names;
                }
                yield core.commands().names();
            }
            default -> List.of();
        };
    }
}
