/*
 * Loads triggers and schedules that contain faults, checks that each fault is reported, and checks
 * that only the sound entries load.
 */
package net.lorletix.command.trigger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LoadProblemsTest extends TriggerTest {

    @Test
    void faultyTriggersAndSchedulesAreReportedAndLeftOut() throws Exception {
        Files.createDirectories(data("triggers/more"));
        // This second greet is refused, and the message names triggers/examples.yml, where the
        // first greet is.
        Files.writeString(data("triggers/more/dup.yml"), "greet: { event: join, run: [\"log: second\"] }\n");
        Files.writeString(data("schedules.yml"), """
                late: { at: "25:99", run: ["log: x"] }
                never: { run: ["log: x"] }
                """);
        String out = triggers("""
                greet: { event: join, run: ["message: first"] }
                odd: { event: player-jump, run: ["log: x"] }
                empty: { event: join }
                """);
        assertTrue(out.contains("Unknown trigger event: player-jump"), out);
        assertTrue(out.contains("Nothing to run: add a run list."), out);
        assertTrue(out.contains("A trigger with this name is already in triggers/examples.yml"), out);
        assertTrue(out.contains("Not a time of day: 25:99") && out.contains("No timing: add every, at or on-start."), out);
        out = run("scmd triggers", "scmd schedules", "join Steve");
        // Only greet loads: odd has an unknown event, empty has no run list, and neither schedule
        // has a valid timing.
        assertTrue(out.contains("Triggers: 1") && out.contains("Schedules: 0") && out.contains("[Steve] first"), out);
    }
}
