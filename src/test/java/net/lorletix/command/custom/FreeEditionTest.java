/*
 * Checks the Free edition's two limits on commands: roots past the fifteenth are skipped and
 * counted, and overrides.yml is reported and not applied. Both tests write a file, reload, and
 * assert on the output of /scmd and of typed commands.
 */
package net.lorletix.command.custom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.lorletix.command.PluginTest;

/** The Free edition's limits on commands: fifteen roots, no overrides. */
class FreeEditionTest extends PluginTest {

    @Test
    void aSixteenthRootIsSkippedAndCounted() throws Exception {
        StringBuilder yaml = new StringBuilder();
        // With the six shipped examples, c01 to c09 fill the fifteen; c10 is the sixteenth.
        for (int i = 1; i <= 10; i++) yaml.append(String.format("c%02d: { run: [\"message: ran c%02d\"] }%n", i, i));
        Files.writeString(data("commands/many.yml"), yaml);
        // c10 cannot be typed by a player or run through /scmd, and the license line counts it
        // among the 16 defined.
        String out = run("scmd reload", "join Steve", "as Steve /c09", "as Steve /c10", "scmd run c10", "scmd license");
        assertTrue(out.contains("Free edition: 15 commands out of 16."), out);
        assertTrue(out.contains("[Steve] ran c09") && !out.contains("ran c10"), out);
        assertTrue(out.contains("No command c10.") && out.contains("(1 not loaded)"), out);
    }

    @Test
    void anOverrideIsNotAppliedOnFreeWithTheNotice() throws Exception {
        // The override would replace the shipped /hello script; on Free the shipped reply still
        // runs and the notice names the file.
        Files.writeString(data("overrides.yml"), "overrides:\n  hello:\n    run: [\"message: taken over\"]\n");
        String out = run("scmd reload", "join Steve", "as Steve /hello");
        assertTrue(out.contains("The command override (overrides.yml) is not in this edition (FREE)"), out);
        assertTrue(out.contains("[Steve] Hello, Steve!") && !out.contains("taken over"), out);
    }
}
