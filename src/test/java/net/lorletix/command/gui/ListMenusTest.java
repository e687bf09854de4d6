/*
 * Drives the list menus of the /scmd panel through the harness's click, rename and view commands:
 * variables with their scopes, command statistics, runtime errors, triggers and schedules. Each
 * test opens a list by slot number, acts on entries, and checks the printed menu and the output of
 * scripts run from it.
 */
package net.lorletix.command.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.lorletix.command.PluginTest;

import org.junit.jupiter.api.Test;

/** The variable, statistics, error, trigger and schedule lists of the panel. */
class ListMenusTest extends PluginTest {

    @Test
    void variablesAreCreatedEditedScopedAndDeleted() {
        // Slot 51 starts a new variable: the first rename gives its name, the second its value.
        run("join Steve op", "as Steve /scmd vars", "click Steve 51", "wait 2", "rename Steve coins", "wait 2");
        String out = run("rename Steve 42", "wait 2", "view Steve");
        assertTrue(out.contains("0: NAME_TAG x1 \"coins\"\n[Steve]     | 42"), out);
        // Clicking an entry prompts for a new value, which replaces 42.
        out = run("click Steve 0", "wait 2", "rename Steve 43", "wait 2", "view Steve");
        assertTrue(out.contains("| 43"), out);
        // The global scope holds other values; two more clicks come back to the player's.
        out = run("click Steve 47", "wait 2");
        assertTrue(out.contains("menu: Variables of Steve (global)") && out.contains("22: COBWEB x1 \"No variables\""), out);
        // Slot 47 steps through the scopes; two more clicks return to the player scope that holds
        // coins.
        assertTrue(run("click Steve 47", "wait 2", "click Steve 47", "wait 2").contains("0: NAME_TAG x1 \"coins\""));
        // A right click on the entry asks before deleting, and slot 11 in that question confirms.
        run("click Steve 0 right", "wait 2");
        out = run("click Steve 11", "wait 3");
        assertTrue(out.contains("menu: Variables of Steve (player)") && out.contains("No variables"), out);
    }

    @Test
    void statsSortAndReset() {
        // dice runs twice and hello once, so dice heads the most-used list with 2 uses.
        run("join Steve op", "as Steve /dice", "as Steve /dice", "as Steve /hello", "wait 2", "as Steve /scmd",
                "click Steve 30", "wait 2");
        String out = run("view Steve");
        // Most used first; the colour follows the time taken.
        assertTrue(out.matches("(?s).*  0: [A-Z_]+ x1 \"command:dice\"\n\\[Steve]     \\| Kind: command\n\\[Steve]     \\| Uses: 2\n.*"), out);
        out = run("click Steve 47", "wait 2");
        // Slot 47 switches the sort to time taken.
        assertTrue(out.contains("menu: Slowest (1/1)") && out.contains("47: COMPARATOR x1 \"Sorted by time\""), out);
        // Slot 51 asks to reset the statistics, and slot 11 confirms, leaving the empty list.
        run("click Steve 51", "wait 2");
        out = run("click Steve 11", "wait 3");
        assertTrue(out.contains("menu: Most used (1/1)") && out.contains("22: COBWEB x1 \"No statistics yet\""), out);
    }

    @Test
    void errorsListRuntimeReportsUntilCleared() throws Exception {
        // The unknown material fails only when the give action runs, so the error shows up in the
        // runtime list, not at load.
        Files.writeString(data("commands/boom.yml"), "boom:\n  run:\n  - 'give: NOPE 1'\n");
        run("scmd reload", "join Steve op", "as Steve /boom", "wait 2", "as Steve /scmd");
        String out = run("click Steve 32", "wait 2", "view Steve");
        assertTrue(out.contains("ORANGE_CONCRETE x1 \"give\"") && out.contains("Unknown material: NOPE"), out);
        // Slot 51 clears the list, leaving the no-problems icon.
        out = run("click Steve 51", "view Steve");
        assertTrue(out.contains("22: LIME_DYE x1 \"No problems\"") && !out.contains("ORANGE_CONCRETE"), out);
    }

    @Test
    void triggersToggleAndFireByHand() {
        run("join Steve op", "as Steve /scmd", "click Steve 14", "wait 2");
        // A click on the welcome trigger turns it off, so its lever offers enable.
        String out = run("click Steve 0", "view Steve");
        assertTrue(out.contains("0: LEVER x1 \"welcome\"") && out.contains("Left click: enable"), out);
        // Fired by hand: daily-bonus listens to no event.
        out = run("click Steve 4 right", "wait 3");
        assertTrue(out.contains("menu closed: Triggers") && out.contains("Your daily bonus: 50 experience."), out);
        // A disabled trigger stays quiet on join.
        assertFalse(run("quit Steve", "join Steve op").contains("Welcome, Steve!"));
    }

    @Test
    void schedulesRunNowAndToggle() {
        run("join Steve op", "as Steve /scmd", "click Steve 16", "wait 2");
        // A right click on an entry runs that schedule now, as its tip message and run count show.
        String out = run("click Steve 0", "click Steve 1 right", "view Steve");
        assertTrue(out.contains("Tip: /kit starter gives you some bread.") && out.contains("Ran 1 times"), out);
        assertTrue(out.contains("1: LIGHT_GRAY_DYE x1 \"morning-note\""), out);
    }
}
