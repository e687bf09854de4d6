package net.lorletix.command.admin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.junit.jupiter.api.Test;

import net.lorletix.command.PluginTest;

class AdminCommandsTest extends PluginTest {

    @Override
    protected void before() throws Exception {
        // The folder must exist before writing. The file has to be in place before the start so
        // that the commands are loaded with the rest.
        Files.createDirectories(data("commands"));
        // ask reads its answer back as {var:input_name}, and spin's loop has no way out.
        Files.writeString(data("commands/more.yml"), """
                ask:
                  permission-required: false
                  run:
                    - "input: &eYour name? | Name"
                    - "message: Hi {var:input_name}"
                bar:
                  permission-required: false
                  run:
                    - "bossbar: b1 1s RED PROGRESS &cBoss {player}"
                spin:
                  permission-required: false
                  run: ["while true", "end"]
                """);
    }

    @Test
    void statsErrorsTestAndParseReportWhatRan() {
        // stats is run once before anything else, to get the empty message. Then hello is counted
        // once and ask, whose prompt is closed without an answer, stays at 0 uses.
        String out = run("scmd stats", "join Alex", "as Alex /hello", "as Alex /ask", "wait 2", "close Alex", "scmd stats", "scmd stats time");
        assertTrue(out.contains("No statistics yet."), out);
        assertTrue(out.contains("Most used commands:") && out.contains("command:hello - 1 uses")
                && out.contains("command:ask - 0 uses") && out.contains("1 denied")
                && out.contains("[Sort by time][run:/scmd stats time]") && out.contains("Slowest commands"), out);
        // The two lines that fail while running, the unknown action and the bossbar line with no
        // id or duration, are the two runtime problems; {math:2*3} prints 6.
        out = run("scmd errors", "scmd test", "scmd test message: {math:2*3}", "scmd test bogus x",
                "join Steve op", "as Steve /scmd test bossbar: x", "scmd errors");
        assertTrue(out.contains("No problems.") && out.contains("Usage: /scmd test <script line>")
                && out.contains("[console] 6") && out.contains("Unknown action: bogus") && out.contains("The line did not run."), out);
        assertTrue(out.contains("Problems: 0 in the files, 2 while running.")
                && out.contains("bossbar - bossbar needs an id and a duration"), out);
        // {nope|fb} has no value of its own, so the text after the bar is used.
        out = run("scmd parse", "as Steve /scmd parse hi {player} {nope|fb}");
        assertTrue(out.contains("Usage: /scmd parse <text>") && out.contains("Filled in: hi Steve fb")
                && out.contains("{nope|fb} = fb"), out);
    }

    @Test
    void failedRunsCountInTheAverage() {
        // The one run fails at the step limit, so its time is both the average and the worst.
        String out = run("join Alex", "as Alex /spin", "scmd stats");
        // Captures the average and the worst time. With a single run they must be equal, and the
        // failed run must still have taken measurable time.
        Matcher row = Pattern.compile("command:spin - 0 uses, ([\\d.]+) ms, at most ([\\d.]+) ms").matcher(out);
        assertTrue(row.find() && row.group(1).equals(row.group(2)) && !row.group(2).equals("0.00"), out);
    }

    @Test
    void versionHelpAndTheCatalogues() {
        // One run covers the version, help and catalogue listings together.
        String out = run("scmd version", "scmd help", "scmd requirements wor", "scmd placeholders randpl", "scmd menus",
                "scmd triggers");
        assertTrue(out.contains("ShadowCommand 1.0.0") && out.contains("Storage: local H2 file")
                && out.contains("In memory: 0 variables, 0 cooldowns"), out);
        assertTrue(out.contains("click a command:") && out.contains("/scmd vars[run:/scmd vars] - Variables of a player")
                && !out.contains("[Open the panel]"), out);
        assertTrue(out.contains("world[suggest:world: world,world_nether] - World the player is in")
                && !out.contains("gamemode["), out);
        assertTrue(out.contains("{randplayer}[copy:{randplayer}]") && out.contains("Write them between { and }"), out);
        assertTrue(out.contains("Menus: 1") && out.contains("[▶][run:/scmd menu example] /menu-example"), out);
        assertTrue(out.contains("welcome (player-join)") && out.contains("Listening to:"), out);
        // No line of the combined output may contain the text admin.
        assertFalse(out.contains("admin."), out);
    }

    @Test
    void textInputOnTheAnvilOrInChatAndBossBars() {
        // rename answers the anvil prompt, so the greeting uses Bob.
        String out = run("join Steve", "as Steve /ask", "rename Steve Bob");
        assertTrue(out.contains("Your name? (type in the anvil, click the result)") && out.contains("Hi Bob"), out);
        // Another plug-in keeps the anvil from opening: the question goes to chat.
        server.sync(() -> {
            // Registered on the tick thread under the plug-in itself. It cancels only anvil opens,
            // which forces ask back to its chat form.
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void refuse(InventoryOpenEvent event) {
                    event.setCancelled(event.getInventory().getType() == InventoryType.ANVIL);
                }
            }, Bukkit.getPluginManager().getPlugin("ShadowCommand"));
            return null;
        });
        // The first prompt is answered with Ann. The second is answered with cancel, which must
        // stop it.
        out = run("as Steve /ask", "as Steve Ann", "wait 2", "as Steve /ask", "as Steve cancel", "wait 2");
        assertTrue(out.contains("Your name? (write it in chat, cancel to stop)") && out.contains("Hi Ann"), out);
        // The answers must not appear as chat lines, and the cancelled prompt must print no second
        // greeting.
        assertFalse(out.contains("<Steve> Ann") || out.contains("<Steve> cancel") || out.contains("Hi Ann\nHi"), out);
        // bar's duration is 1s, and the wait must outlast it so that both the show and the hide
        // are printed.
        out = run("as Steve /bar", "wait 30");
        assertTrue(out.contains("bossbar show: Boss Steve (100%, RED, PROGRESS)") && out.contains("bossbar hide: Boss Steve"), out);
    }
}
