/*
 * Drives the admin panel that /scmd opens by sending console lines through run and reading back
 * the printed menu state. Each test joins a player, opens the panel and clicks slots as that
 * player. The tests cover the title of the list each icon opens, the back, reload and close
 * buttons, a layout rewritten through panel.yml, and the permission each button checks for a
 * player who holds only the admin node.
 */
package net.lorletix.command.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import net.lorletix.command.PluginTest;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** /scmd: the panel, its icons, back, reload and close, the permissions its buttons ask, the layout from panel.yml. */
class PanelTest extends PluginTest {

    @Test
    void everyIconOpensItsListAndBackReturns() {
        run("join Steve op");
        // The default panel is a five-row chest, 5 × 9 = 45 slots, which puts its bottom row at
        // slots 36 to 44.
        assertTrue(run("as Steve /scmd").contains("menu: ShadowCommand (CHEST, 45 slots)"));
        // Maps each slot to the title it must open. The Actions entry stops at the page separator,
        // so any page count passes there, while every other list must fit on one page.
        Map<Integer, String> lists = Map.of(10, "Commands (1/1)", 12, "Menus (1/1)", 14, "Triggers (1/1)",
                16, "Schedules (1/1)", 28, "Variables of Steve (player) (1/1)", 30, "Most used (1/1)",
                32, "Problems (1/1)", 34, "Actions (1/");
        lists.forEach((slot, title) -> {
            // Slot 45 is the back button inside each list. The waits let each menu change reach
            // the output before the next click.
            String out = run("click Steve " + slot, "wait 2", "click Steve 45", "wait 2");
            assertTrue(out.contains("menu: " + title), out);
            // The panel title must appear after the list title, so back really returned to the
            // panel; an earlier panel line alone would not pass.
            assertTrue(out.lastIndexOf("menu: ShadowCommand") > out.indexOf("menu: " + title), out);
        });
    }

    @Test
    void reloadAndCloseButtons() {
        run("join Steve op", "as Steve /scmd");
        // Slot 38 reloads and closes the panel together, and the three waits leave room for the
        // reload message.
        String out = run("click Steve 38", "wait 3");
        assertTrue(out.contains("menu closed: ShadowCommand") && out.contains("Reloaded in"), out);
        run("as Steve /scmd");
        // Slot 40 only closes, and view then confirms the player has no menu left open.
        assertTrue(run("click Steve 40").contains("menu closed: ShadowCommand"));
        assertTrue(run("view Steve").contains("no menu open"));
    }

    @Test
    void layoutComesFromPanelYml() throws Exception {
        // Only some keys are written: title, rows, filler, the commands icon and the info name.
        // The rest must fall back to their built-in values.
        Files.writeString(data("panel.yml"), """
                panel:
                  title: "&8Admin"
                  rows: 6
                  filler: BLACK_STAINED_GLASS_PANE
                  commands:
                    slot: 20
                    material: DIAMOND
                    name: "&bCmds"
                    lore: ["Yours", "lang:admin.gui.panel.reload-lore"]
                  info:
                    name: "v<version>"
                """);
        String out = run("scmd reload", "join Steve op", "as Steve /scmd", "view Steve");
        // Six rows give 6 × 9 = 54 slots, and the &8 colour code is stripped from the printed
        // title.
        assertTrue(out.contains("menu: Admin (CHEST, 54 slots)"), out);
        // The lore mixes a literal line with a lang: key, which resolves to the reload button's
        // lore text.
        assertTrue(out.contains("20: DIAMOND x1 \"Cmds\"\n[Steve]     | Yours\n[Steve]     | Reads every file again."), out);
        // Unwritten keys keep their built-in value; the bottom row follows the six rows.
        assertTrue(out.contains("12: CHEST x1 \"Menus\"") && out.contains("47: LIME_CONCRETE x1 \"Reload\""), out);
        // With 54 slots the bottom row runs from 45 to 53, so reload moves to 47 and info to 53.
        // The <version> tag in the info name is filled in as 1.0.0.
        assertTrue(out.contains("53: BOOK x1 \"v1.0.0\"") && out.contains("BLACK_STAINED_GLASS_PANE"), out);
        // The commands icon, moved to slot 20, still opens the commands list from there.
        assertTrue(run("click Steve 20", "wait 2").contains("menu: Commands (1/1)"));
    }

    @Test
    void buttonsCheckTheirPermissionOnClick() throws Exception {
        run("join Alex");
        // Grants only shadowcommand.admin, so the panel opens but buttons that need reload or edit
        // permission must refuse.
        server.sync(() -> Bukkit.getPlayer("Alex").addAttachment(Bukkit.getPluginManager().getPlugin("ShadowCommand"),
                "shadowcommand.admin", true));
        String out = run("as Alex /scmd", "click Alex 38", "wait 3");
        assertTrue(out.contains("You need the permission shadowcommand.reload.") && !out.contains("Reloaded"), out);
        // The examples file is read before any click so the test can later prove nothing was
        // written to it.
        String before = Files.readString(data("commands/examples.yml"));
        run("click Alex 10", "wait 2");
        // A shift-right click on the first command entry answers with the bass note rather than
        // changing anything.
        assertTrue(run("click Alex 1 shift-right").contains("sound BLOCK_NOTE_BLOCK_BASS"));
        out = run("click Alex 1", "wait 2", "click Alex 14", "wait 2");
        // Slot 14 in the command's own menu needs edit permission, and no anvil editor may appear.
        assertTrue(out.contains("You need the permission shadowcommand.edit.") && !out.contains("ANVIL"), out);
        assertTrue(before.equals(Files.readString(data("commands/examples.yml"))));
        // Trying a command needs no edit permission.
        assertTrue(run("click Alex 34", "wait 3").contains("You rolled"));
    }
}
