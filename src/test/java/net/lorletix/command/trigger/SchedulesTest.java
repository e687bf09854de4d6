/*
 * Drives the schedule file through the plug-in harness. It writes six schedules and reloads, then
 * checks which ones fire on their own and how /scmd schedules lists them. It also checks what the
 * toggle, run and unknown-action commands answer.
 */
package net.lorletix.command.trigger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SchedulesTest extends TriggerTest {

    @Test
    void schedulesRunOnTimeAtStartAndByCommand() throws Exception {
        Files.writeString(data("schedules.yml"), """
                s1: { every: 1s, run: ["log: TICK"] }
                s2: { on-start: true, run: ["log: BOOT"] }
                s3: { every: 1h, run: ["log: HOURLY"] }
                s4: { at: "04:00", run: ["log: NIGHT"] }
                s5: { every: 2h, enabled: false, run: ["log: PAUSED"] }
                s6: { every: 1s, run: ["log: SIXTH"] }
                """);
        String out = run("scmd reload");
        // Six entries are written but only five are kept, and the one left out is s6. The later
        // checks that SIXTH never appears and that s6 is unknown rest on this.
        assertTrue(out.contains("Free edition: 5 schedules out of 6"), out);
        // The start-up jobs run with server-start, 40 ticks after the start.
        assertTrue(String.join("\n", server.tick(40)).contains("INFO BOOT"));
        // The schedules are checked once a second.
        out = run("wait 50");
        // After the wait, s1 has fired but the hourly s3 has not. s6 stays silent even though it
        // is also set to every second.
        assertTrue(out.contains("INFO TICK") && !out.contains("SIXTH") && !out.contains("HOURLY"), out);

        out = run("scmd schedules");
        // s2 already counts one run, from the start-up ticks above.
        assertTrue(out.contains("Schedules: 5") && out.contains("s2 - at start-up (1 runs)"), out);
        assertTrue(out.contains("s3 - every 1h (0 runs)") && out.contains("s4 - every day at 04:00"), out);
        assertFalse(out.contains("s6"), out);

        // Once s1 is toggled off, the next wait must show no TICK even though its one-second
        // interval passes many times.
        assertTrue(run("scmd schedule toggle s1").contains("s1 is now disabled"));
        assertFalse(run("wait 50").contains("TICK"));
        // s5 is disabled in the file, yet running it by command still works and reports success.
        out = run("scmd schedule run s5");
        assertTrue(out.contains("INFO PAUSED") && out.contains("The schedule s5 ran."), out);
        assertTrue(run("scmd schedule run s6").contains("No schedule s6."));
        // An unknown action such as go gets the usage line instead of an error about s3.
        assertTrue(run("scmd schedule go s3").contains("Usage: /scmd schedule <run|toggle> <name>"));
    }
}
