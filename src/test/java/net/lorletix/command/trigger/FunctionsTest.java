/*
 * Checks that a trigger script can call the shipped functions greet and double and read each
 * return value through {result}.
 */
package net.lorletix.command.trigger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FunctionsTest extends TriggerTest {

    @Test
    void shippedFunctionsAreCalledAndReturnAResult() throws Exception {
        triggers("""
                t-call:
                  event: player-chat
                  run:
                    - "call greet {message}"
                    - "message: got {result}"
                    - "call double 21"
                    - "message: double {result}"
                """);
        // Steve's chat line Alex becomes {message}; greet prints Hello, Alex! and returns greeted,
        // and double 21 returns 42.
        String out = run("join Steve", "as Steve Alex");
        assertTrue(out.contains("[Steve] Hello, Alex!") && out.contains("[Steve] got greeted"), out);
        assertTrue(out.contains("[Steve] double 42"), out);
    }
}
