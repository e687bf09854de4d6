/*
 * Drives block triggers through simulated block breaks, sign placing and clicking, and player
 * moves. Each test checks what its triggers run and whether the action goes ahead.
 */
package net.lorletix.command.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BlockTriggersTest extends TriggerTest {

    @Test
    void blockBreakWithCancelStopsTheBreak() throws Exception {
        triggers("""
                no-bedrock:
                  event: block-break
                  filter: { block: BEDROCK }
                  cancel: true
                  run: ["message: stays {block_x} {block_y} {block_z}"]
                """);
        // The filter limits the trigger to BEDROCK, so only the first break is cancelled and
        // reports its coordinates; the stone break goes ahead and leaves AIR.
        String out = run("join Steve", "place Steve 0 64 0 BEDROCK", "break Steve 0 64 0", "place Steve 1 64 0 STONE",
                "break Steve 1 64 0");
        assertTrue(out.contains("break 0 64 0: cancelled") && out.contains("stays 0 64 0"), out);
        assertTrue(out.contains("break 1 64 0: now AIR"), out);
    }

    @Test
    void signsAreArmedWithThePermissionAndRunOnClick() throws Exception {
        triggers("""
                warp-sign:
                  event: sign-click
                  filter: { line1: "&1[Warp]" }
                  create-permission: sign.warp
                  run: ["message: clicked {line1} {line2}"]
                made: { event: sign-create, run: ["log: made {line1}|{line2}"] }
                """);
        // Alex lacks sign.warp, so the sign is not armed and neither the sign-create trigger nor
        // the click trigger runs.
        String out = run("join Alex", "sign Alex 5 64 5 [warp]|x", "interact Alex 5 64 5");
        assertTrue(out.contains("You need the permission sign.warp."), out);
        assertTrue(!out.contains("made") && !out.contains("clicked"), out);
        out = run("join Steve op", "sign Steve 5 64 5 [warp]|spawn", "interact Steve 5 64 5");
        // The create log shows the lines as typed, joined by |, while the click shows the armed
        // sign's first line as [Warp].
        assertTrue(out.contains("made [warp]|spawn") && out.contains("[Steve] clicked [Warp] spawn"), out);
    }

    @Test
    void moveBlockFiresOncePerBlock() throws Exception {
        triggers("step: { event: player-move-block, run: [\"log: step {to_x} {to_y} {to_z}\"] }\n");
        // Worked trace: x values 3.2 and 3.8 lie in block 3, 4.1 and 4.6 in block 4, and y 64.5 is
        // still block 64, so only two block changes fire.
        String out = run("join Steve", "move Steve 3.2 64 0.5", "move Steve 3.8 64 0.2", "move Steve 4.1 64 0.5",
                "move Steve 4.6 64.5 0.9");
        // With limit -1, split keeps trailing empty pieces, so the number of pieces minus one
        // equals the number of occurrences.
        assertEquals(2, out.split("INFO step", -1).length - 1, out);
        assertTrue(out.contains("step 3 64 0") && out.contains("step 4 64 0"), out);
    }
}
