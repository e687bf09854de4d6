/*
 * Drives the /scmd panel through the test harness's click, rename, close and view commands, where
 * numbers are slot positions in the open menu and rename types text into a prompt. It checks the
 * command list, the command editor, the script editor and the delete question. It asserts both on
 * the printed menu contents and on commands/examples.yml, which the editor writes back.
 */
package net.lorletix.command.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.lorletix.command.PluginTest;

import org.junit.jupiter.api.Test;

/** The command list, the command editor, the script editor and the delete question. */
class CommandMenusTest extends PluginTest {

    private String examples() throws Exception {
        // The file is read again on each call because every menu action can rewrite it.
        return Files.readString(data("commands/examples.yml"));
    }

    @Test
    void listFiltersTogglesRunsAndOpensTheEditor() throws Exception {
        // Slot 10 opens the command list and slot 47 asks for a filter; the next rename supplies
        // that filter text.
        run("join Steve op", "as Steve /scmd", "click Steve 10", "wait 2", "click Steve 47", "wait 2");
        String out = run("rename Steve KIT", "wait 2");
        // The text KIT leaves only /kit, in slot 0, so the filter ignores case.
        assertTrue(out.contains("0: LIME_CONCRETE x1 \"/kit\"") && !out.contains("/dice"), out);
        // shift-right on an entry disables the command: the icon turns red, the hint offers
        // enable, and the file gains enabled: false.
        out = run("click Steve 0 shift-right", "view Steve");
        assertTrue(out.contains("0: RED_CONCRETE x1 \"/kit\"") && out.contains("Shift + right click: enable"), out);
        assertTrue(examples().contains("  enabled: false"));
        // "-" clears the filter.
        out = run("click Steve 47", "wait 2", "rename Steve -", "wait 2");
        assertTrue(out.contains("1: LIME_CONCRETE x1 \"/dice\""), out);
        // A right click on an entry runs the command, here /dice.
        assertTrue(run("click Steve 1 right", "wait 3").contains("You rolled"));
        run("as Steve /scmd", "click Steve 10", "wait 2");
        // Slot 1 now holds /dice, and 46 leaves its editor; indexOf checks that the list menu is
        // printed after the editor.
        out = run("click Steve 1", "wait 2", "click Steve 46", "wait 2");
        int editor = out.indexOf("menu: /dice (CHEST, 54 slots)");
        assertTrue(editor >= 0 && out.indexOf("menu: Commands (1/1)", editor) > editor, out);
    }

    @Test
    void listPagesPastFortyFiveEntries() throws Exception {
        // One root with 50 subcommands gives more entries than one page holds, so the list needs
        // two pages.
        StringBuilder yaml = new StringBuilder("many:\n  run:\n  - 'message: many'\n  subcommands:\n");
        for (int i = 0; i < 50; i++) yaml.append("    s").append(i).append(":\n      run:\n      - 'message: ").append(i).append("'\n");
        Files.writeString(data("commands/many.yml"), yaml);
        run("scmd reload", "join Steve op", "as Steve /scmd", "click Steve 10", "wait 2");
        // Slot 50 moves to the next page and slot 48, the arrow, moves back.
        String out = run("click Steve 50", "wait 2");
        assertTrue(out.contains("menu: Commands (2/2)") && out.contains("48: ARROW x1 \"Previous page (2/2)\""), out);
        assertTrue(run("click Steve 48", "wait 2").contains("menu: Commands (1/2)"));
    }

    @Test
    void editorWritesPermissionCooldownCostAndDescription() throws Exception {
        run("join Steve op", "as Steve /scmd edit hello");
        // Slots 14, 16, 28 and 30 prompt for the permission, cooldown, cost and description, each
        // answered by the rename after it.
        run("click Steve 14", "wait 2", "rename Steve my.perm", "wait 2",
                "click Steve 16", "wait 2", "rename Steve 30s", "wait 2",
                "click Steve 28", "wait 2", "rename Steve 25", "wait 2",
                "click Steve 30", "wait 2", "rename Steve Says hi", "wait 2");
        String file = examples();
        // The two-space indent places each key under hello, and the cost is written as a nested
        // money value of 25.0.
        for (String line : new String[] {"permission: my.perm", "cooldown: 30s", "cost:\n    money: 25.0", "description: Says hi"}) {
            assertTrue(file.contains("\n  " + line), file);
        }
        String out = run("view Steve");
        assertTrue(out.contains("Now: my.perm") && out.contains("Now: 30s") && out.contains("Now: 25"), out);
        // The node outlives a reload: the editor dropped permission-required: false.
        out = run("scmd reload", "scmd info hello");
        assertTrue(out.contains("my.perm"), out);
        // Text that is no duration is refused and leaves the file as it was.
        out = run("click Steve 16", "wait 2", "rename Steve abc", "wait 2");
        // The bad duration gets an error, the /hello editor stays open, and the cooldown line
        // keeps 30s.
        assertTrue(out.contains("abc is not a valid value.") && out.contains("menu: /hello"), out);
        assertTrue(examples().contains("cooldown: 30s"));
        // "-" takes the permission away.
        run("click Steve 14", "wait 2", "rename Steve -", "wait 2");
        assertFalse(examples().contains("my.perm"));
    }

    @Test
    void scriptEditorAddsEditsMovesDeletesAndSaves() throws Exception {
        run("join Steve op", "as Steve /scmd edit hello", "click Steve 12", "wait 2");
        // 46 appends "two", a click on 0 rewrites the first line to "one", and shift-left on 0
        // inserts "half" after it, giving one, half, two.
        run("click Steve 46", "wait 2", "rename Steve message: two", "wait 2",
                "click Steve 0", "wait 2", "rename Steve message: one", "wait 2",
                "click Steve 0 shift-left", "wait 2", "rename Steve message: half", "wait 2");
        assertTrue(examples().contains("- 'message: one'\n  - 'message: half'\n  - 'message: two'"), examples());
        // Middle click on slot 2 moves "two" up one place (one, two, half), then right click on 0
        // deletes "one", leaving two, half.
        run("click Steve 2 middle", "click Steve 0 right");
        assertTrue(examples().contains("run:\n  - 'message: two'\n  - 'message: half'\n"), examples());
        String out = run("click Steve 46", "wait 2", "rename Steve nosuchaction: x", "wait 2", "view Steve");
        // An unknown action is still added but shows as a red block and is counted in the problems
        // icon at 47.
        assertTrue(out.contains("2: REDSTONE_BLOCK x1 \"3. nosuchaction\"") && out.contains("47: RED_DYE x1 \"1 problems\""), out);
        run("click Steve 2 right");
        out = run("view Steve");
        assertTrue(out.contains("47: LIME_DYE x1 \"No problems\""), out);
        // Slot 52 saves the script, and /hello then runs the new lines.
        out = run("click Steve 52", "wait 4", "as Steve /hello");
        assertTrue(out.contains("The script of /hello was saved.") && out.contains("two\n") && out.contains("half"), out);
    }

    @Test
    void deleteAsksFirst() throws Exception {
        run("join Steve op", "as Steve /scmd edit poke");
        // Slot 50 in the editor opens the question instead of deleting.
        String out = run("click Steve 50", "wait 2", "view Steve");
        assertTrue(out.contains("menu: Delete the command?") && out.contains("Delete /poke from commands/examples.yml?"), out);
        // Closing the question counts as no: the editor comes back and the command stays.
        out = run("close Steve", "wait 2");
        assertTrue(out.contains("menu: /poke") && examples().contains("poke:"), out);
        run("click Steve 50", "wait 2");
        // Slot 11 in the question confirms, removing poke from the file and from the server.
        out = run("click Steve 11", "wait 3", "as Steve /poke");
        assertTrue(out.contains("The command /poke was deleted.") && !examples().contains("poke:"), out);
    }
}
