package net.lorletix.command.custom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.lorletix.command.PluginTest;

/** Commands of commands/*.yml typed by players, with the checks of their file, and /scmd acting on them. */
class CustomCommandTest extends PluginTest {

    @Override
    protected void before() throws Exception {
        // In the YAML below, shop takes a required choice, an int limited to 1..64 with default 1,
        // and a text argument that takes the remaining words; buy and tp charge a cost, and setup
        // gives exactly what buy needs.
        Files.createDirectories(data("commands"));
        // Nine roots: with the six shipped examples the Free edition's fifteen.
        Files.writeString(data("commands/test.yml"), """
                shop:
                  permission-required: false
                  aliases: [store]
                  arguments:
                    - {name: item, type: choice, values: [apple, bread], required: true}
                    - {name: amount, type: int, min: 1, max: 64, default: 1}
                    - {name: note, type: text, default: none}
                  run: ["message: buy {arg:amount} {arg:item} ({arg:note})"]
                  subcommands:
                    sell:
                      permission-required: false
                      aliases: [s]
                      arguments: [{name: to, type: player, error: "&cNobody there."}]
                      run: ["message: sold to {arg:to}"]
                vip:
                  permission-default: op
                  permission-message: "&cVIPs only ({perm})"
                  run: ["message: vip ok"]
                staff:
                  permission-default: op
                  console: false
                  hidden: true
                  run: ["message: staff ok"]
                tools:
                  permission-required: false
                  requirements: [{type: level, value: ">= 5", deny: "&cLevel 5 first."}]
                  cooldown: 1m
                  run: ["message: tools ok"]
                daily:
                  permission-required: false
                  cooldown: 1m
                  cooldown-message: "&cAgain in {cooldown_left}"
                  run: ["message: daily ok"]
                event:
                  permission-required: false
                  global-cooldown: 30s
                  run: ["message: event ok"]
                buy:
                  permission-required: false
                  cost: {money: 100, levels: 2, items: ["DIAMOND 2"]}
                  confirm: true
                  run: ["message: bought, {money} left at level {level}"]
                tp:
                  permission-required: false
                  warmup: 1s
                  cost: 10
                  run: ["message: arrived, {money} left"]
                setup:
                  permission-required: false
                  run: ["money: give 150", "level: give 3", "give: DIAMOND 2"]
                """);
    }

    /** The token of the last /scanswer prompt in {@code out}. */
    private static String token(String out) {
        // Group 1 is the token between "scanswer " and " yes"; the loop keeps the last match so
        // older prompts earlier in the output are skipped, and last stays null when there is no
        // prompt at all.
        Matcher m = Pattern.compile("scanswer (\\S+) yes").matcher(out);
        String last = null;
        while (m.find()) last = m.group(1);
        return last;
    }

    @Test
    void typedCommandRunsWithArgumentsAliasesSubcommandsAndCompletion() {
        // /store is shop's alias, "for a pie" fills the text argument because it takes the rest of
        // the line, and /SHOP S shows that the root and the subcommand alias both match regardless
        // of case.
        String out = run("join Steve", "join Alex", "as Steve /shop apple", "as Steve /store bread 5 for a pie",
                "as Steve /SHOP S Alex");
        assertTrue(out.contains("[Steve] buy 1 apple (none)"), out);
        assertTrue(out.contains("[Steve] buy 5 bread (for a pie)"), out);
        assertTrue(out.contains("[Steve] sold to Alex"), out);
        // The trailing space asks for the first argument, so both the subcommand name and the
        // choice values are offered; "b" narrows the list to bread, and a player argument
        // completes online names.
        out = run("tab Steve /shop ", "tab Steve /shop b", "tab Steve /shop sell A");
        assertTrue(out.contains("tab: [sell, apple, bread]") && out.contains("tab: [bread]")
                && out.contains("tab: [Alex]"), out);
    }

    @Test
    void aWrongArgumentGivesItsErrorAndNothingRuns() {
        // Each input fails a different check in turn: missing required item, value outside the
        // choice list, number above the maximum of 64, a non-number, and an unknown player, which
        // uses the argument's own error text.
        String out = run("join Steve", "as Steve /shop", "as Steve /shop pear", "as Steve /shop apple 100",
                "as Steve /shop apple x", "as Steve /shop sell Nobody");
        assertTrue(out.contains("item is missing. Usage: /shop <item> [amount] [note]"), out);
        assertTrue(out.contains("item must be one of: apple, bread."), out);
        assertTrue(out.contains("amount must be between 1 and 64."), out);
        assertTrue(out.contains("amount must be a whole number."), out);
        assertTrue(out.contains("[Steve] Nobody there."), out);
        assertFalse(out.contains("[Steve] buy") || out.contains("[Steve] sold"), out);
    }

    @Test
    void permissionSenderRequirementsAndCooldownsRefuseOrGoAhead() {
        // The bare "staff" line is typed by the console, which console: false refuses; vip and
        // staff use permission-default op, so Ops passes and Steve gets the custom message with
        // {perm} filled in.
        String out = run("join Steve", "join Alex", "join Ops op", "as Steve /vip", "as Ops /vip", "staff",
                "as Ops /staff", "as Steve /tools", "as Steve /tools");
        assertTrue(out.contains("[Steve] VIPs only (shadowcommand.command.vip)") && out.contains("[Ops] vip ok"), out);
        assertTrue(out.contains("[console] Only players can do this.") && out.contains("[Ops] staff ok"), out);
        // Refused by its requirement twice: no cooldown was set.
        assertTrue(out.split("Level 5 first", -1).length == 3 && !out.contains("tools ok"), out);
        // daily's cooldown is per player, so Alex still gets through after Steve; event's
        // global-cooldown is shared, so Alex is refused right after Steve used it.
        out = run("as Steve /daily", "as Steve /daily", "as Alex /daily", "as Steve /event", "as Alex /event");
        assertTrue(out.contains("[Steve] daily ok") && out.contains("[Steve] Again in 1m")
                && out.contains("[Alex] daily ok"), out);
        assertTrue(out.contains("[Steve] event ok") && out.contains("[Alex] Wait 30s before using it again."), out);
    }

    @Test
    void costIsTakenOnlyWhenTheRunGoesAhead() {
        // Steve owns nothing, so the missing cost is reported in full and the confirmation prompt
        // is never shown.
        String out = run("join Steve", "as Steve /buy");
        assertTrue(out.contains("[Steve] You need 100, 2 levels, DIAMOND 2.") && !out.contains("Run /buy?"), out);
        // setup gives 150 money, 3 levels and 2 diamonds, enough for buy, which now asks to
        // confirm; that prompt's token is read from this output.
        out = run("scmd runas Steve setup", "as Steve /buy");
        // Answering no leaves the diamonds in place, and the second /buy prints a fresh prompt
        // whose token the next line uses.
        out = run("as Steve /scanswer " + token(out) + " no", "inv Steve", "as Steve /buy");
        assertTrue(out.contains("Cancelled.") && out.contains("DIAMOND x2"), out);
        // Confirming pays the cost: 150 - 100 = 50 money, and the level drops by the 2 levels
        // charged, leaving 1, with both diamonds gone.
        out = run("as Steve /scanswer " + token(out) + " yes", "inv Steve");
        assertTrue(out.contains("[Steve] bought, 50 left at level 1") && !out.contains("DIAMOND"), out);
        // A warm-up cancelled by moving charges nothing; a full one runs and pays.
        out = run("as Steve /tp", "move Steve 5 64 5", "wait 25");
        assertTrue(out.contains("/tp runs in 1s") && out.contains("/tp was cancelled.") && !out.contains("arrived"), out);
        out = run("as Steve /tp", "wait 25");
        // With the warm-up completed, tp's cost of 10 is charged: 50 - 10 = 40.
        assertTrue(out.contains("[Steve] arrived, 40 left"), out);
    }

    @Test
    void scmdActsOnTheCommands() throws Exception {
        // The list filter "sho" matches shop and its subcommand but not vip, and the dotted path
        // shop.sell names the subcommand for info.
        String out = run("join Steve", "scmd list sho", "scmd info shop.sell", "scmd run shop bread",
                "scmd runas Steve shop apple 2", "scmd debug vip");
        assertTrue(out.contains("/shop sell (commands/test.yml)") && !out.contains("/vip ("), out);
        // A subcommand's buttons name it by its dotted path, which /scmd reads as that subcommand.
        assertTrue(out.contains("[run:/scmd toggle shop.sell]") && out.contains("[run:/scmd debug shop.sell]"), out);
        assertTrue(out.contains("Command /shop sell:") && out.contains("Usage: /shop sell [to]"), out);
        assertTrue(out.contains("[console] buy 1 bread (none)") && out.contains("[Steve] buy 2 apple (none)"), out);
        assertTrue(out.contains("Trace of /vip:") && out.contains("[console] vip ok"), out);
        // toggle writes enabled: false into the command's own file, and export writes the command
        // with its subcommands to export/shop.yml.
        out = run("scmd toggle daily", "as Steve /daily", "scmd export shop");
        assertTrue(out.contains("The command /daily is disabled."), out);
        assertTrue(Files.readString(data("commands/test.yml")).contains("enabled: false"));
        assertTrue(Files.readString(data("export/shop.yml")).contains("sell:"));
        // delete only asks; the command is removed once the token is answered with yes.
        out = run("scmd delete event");
        out = run("scmd answer " + token(out) + " yes", "as Steve /event");
        assertTrue(out.contains("The command /event was deleted.") && !out.contains("event ok"), out);
        // A new command (the fifteenth root again) is registered with the server on the reload that follows it.
        out = run("scmd new greet");
        // The reply "It works!" shows that the new command got a script and was registered, so
        // Steve can type it right away.
        out = run("scmd answer " + token(out) + " yes", "as Steve /greet");
        assertTrue(out.contains("[Steve] It works!"), out);
        // An edited file is read again by /scmd reload.
        Files.writeString(data("commands/test.yml"),
                Files.readString(data("commands/test.yml")).replace("vip ok", "vip edited"));
        // reload reads the file edited on disk, so the changed message text is what runs.
        out = run("scmd reload", "scmd run vip");
        assertTrue(out.contains("vip edited"), out);
    }

    @Test
    void clientListLeavesOutHiddenAndForbiddenCommands() {
        // The join output includes the command list sent to the client, with the alias store;
        // substrings are checked, so any command name containing vip, staff or scmd would also
        // count.
        String steve = run("join Steve");
        assertTrue(steve.contains("shop") && steve.contains("store"), steve);
        assertFalse(steve.contains("vip") || steve.contains("staff") || steve.contains("scmd"), steve);
        String ops = run("join Ops op");
        assertTrue(ops.contains("vip") && ops.contains("staff") && ops.contains("scmd"), ops);
    }
}
