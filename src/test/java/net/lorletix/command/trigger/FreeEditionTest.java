/*
 * Checks the free edition's trigger rules: a bukkit-event trigger is loaded but not attached to
 * its event, and only the first 10 triggers are kept.
 */
package net.lorletix.command.trigger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class FreeEditionTest extends TriggerTest {

    @Test
    void bukkitEventTriggerIsNotAttachedAndTheEleventhTriggerIsSkipped() throws Exception {
        StringBuilder yaml = new StringBuilder("ev:\n  event: bukkit-event\n  filter: { class: "
                + "org.bukkit.event.player.PlayerJoinEvent }\n  run: [\"log: EV {player}\"]\n");
        // Adds t2 to t11, ten manual triggers, which makes 11 in all with ev.
        for (int i = 2; i <= 11; i++) yaml.append("t").append(i).append(": { event: manual, run: [\"log: T").append(i)
                .append("\"] }\n");
        String out = triggers(yaml.toString());
        assertTrue(out.contains("Free edition: 10 triggers out of 11"), out);

        PrintStream console = System.out;
        ByteArrayOutputStream start = new ByteArrayOutputStream();
        // Console output is captured during the restart so that the warning printed while loading
        // can be checked; the finally block restores System.out even if restart fails.
        System.setOut(new PrintStream(start, true));
        try {
            restart();
        } finally {
            System.setOut(console);
        }
        assertTrue(start.toString().contains("The bukkit-event trigger is not in this edition (FREE)"));
        out = run("join Steve", "scmd triggers");
        assertFalse(out.contains("EV Steve"), out);
        // ev still counts toward the limit: with t2 to t10 it makes 10, and t11 is the one left
        // out.
        assertTrue(out.contains("Triggers: 10") && out.contains("t10 (manual)") && !out.contains("t11"), out);
    }
}
