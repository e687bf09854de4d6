package net.lorletix.command.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RegionTriggersTest extends TriggerTest {

    @Test
    void regionEnterAndExitFireAsThePlayerMoves() throws Exception {
        // The stand-in ShadowRegions has "spawn" from -16 to 16 around the world's origin.
        triggers("""
                t-in: { event: region-enter, filter: { region: spawn }, run: ["message: IN {region_name}"] }
                t-out: { event: region-exit, run: ["message: OUT {region_name}"] }
                """);
        String out = checked("join Steve") + checked("move Steve 5 64 5");
        assertEquals(1, out.split("IN spawn", -1).length - 1, out);
        out = checked("move Steve 40 64 40") + checked("move Steve 2 64 2");
        assertTrue(out.contains("OUT spawn") && out.indexOf("OUT spawn") < out.indexOf("IN spawn"), out);
        // After a quit the next join counts as entering again.
        assertTrue(checked("quit Steve", "join Steve").contains("IN spawn"));
    }

    /** Runs the lines, then the ticks of a region check (every 10 ticks by default). */
    private String checked(String... lines) {
        return run(lines) + "\n" + String.join("\n", server.tick(10));
    }
}
