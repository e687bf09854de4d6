package net.lorletix.command.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.command.PluginTest;

import org.junit.jupiter.api.Test;

/** Menus written by the owner in menus/*.yml. */
class CustomMenuTest extends PluginTest {

    @Override
    protected void before() throws Exception {
        Files.createDirectories(data("menus"));
        Files.createDirectories(data("commands"));
        // The badge takes the first state whose view-requirements pass; Steve is below level 5, so
        // it shows the DIRT state.
        Files.writeString(data("menus/shop.yml"), """
                title: "&8Shop of {player}"
                rows: 1
                items:
                  sword:
                    slot: 4
                    material: DIAMOND_SWORD
                    left-click: ["message: left on sword"]
                    right-click: ["message: right on sword"]
                    click: ["message: other click"]
                  badge:
                    slot: 2
                    states:
                      - view-requirements: [{type: level, value: ">= 5"}]
                        material: GOLD_BLOCK
                      - material: DIRT
                """);
        // cancel-clicks false with input-slots 10-12 lets players drop items there; the filler
        // covers the other slots except 16, where {menu_items} counts what was deposited.
        Files.writeString(data("menus/bank.yml"), """
                title: "&8Bank"
                rows: 3
                open-command: bank
                cancel-clicks: false
                input-slots: 10-12
                filler:
                  material: GRAY_STAINED_GLASS_PANE
                  slots: 0-9,13-15,17-26
                items:
                  count:
                    slot: 16
                    material: HOPPER
                    name: "&eInside: {menu_items}"
                    click: ["menu-refresh"]
                """);
        // The menu action opens the shop menu by its file name.
        Files.writeString(data("commands/openshop.yml"), "openshop:\n  run:\n  - 'menu: shop'\n");
    }

    @Test
    void opensEveryWayAndClicksRunTheirKindsScript() {
        run("join Steve op");
        assertTrue(run("as Steve /openshop", "wait 2").contains("menu: Shop of Steve (CHEST, 9 slots)"));
        String out = run("view Steve");
        assertTrue(out.contains("2: DIRT") && out.contains("4: DIAMOND_SWORD"), out);
        // Left and right clicks run their own scripts and the middle click falls back to click;
        // all three still cancel the click event.
        out = run("click Steve 4", "click Steve 4 right", "click Steve 4 middle");
        assertTrue(out.contains("left on sword\n[Steve] click 4 LEFT: cancelled"), out);
        assertTrue(out.contains("right on sword\n[Steve] click 4 RIGHT: cancelled"), out);
        assertTrue(out.contains("other click\n[Steve] click 4 MIDDLE: cancelled"), out);
        run("close Steve");
        assertTrue(run("as Steve /scmd menu shop", "wait 2").contains("menu: Shop of Steve"));
        run("close Steve");
        // The shipped example: its own open-command, a trigger and menu-close.
        assertTrue(run("as Steve /menu-example", "wait 2").contains("menu: Example menu (CHEST, 27 slots)"));
        assertTrue(run("click Steve 13", "wait 2").contains("Your daily bonus: 50 experience."));
        assertTrue(run("click Steve 15", "wait 2").contains("menu closed: Example menu"));
    }

    /** The amount of the first stack of bread printed. */
    private static String bread(String out) {
        // Group 1 is the stack size of the first BREAD x entry printed.
        Matcher m = Pattern.compile("BREAD x(\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void depositSlotsTakeItemsCountThemAndGiveThemBack() {
        // The kit's bread amount is read rather than assumed, so the test holds whatever the kit
        // gives.
        String held = bread(run("join Steve op", "as Steve /kit starter", "inv Steve"));
        run("as Steve /bank", "wait 2");
        // Slot 54 lies past the 27 menu slots, in Steve's inventory; shift-left moves the bread
        // into the first input slot, 10, while a click on filler slot 0 is cancelled and 16
        // redraws the menu.
        String out = run("click Steve 54 shift-left", "click Steve 0", "click Steve 16", "wait 2", "view Steve");
        assertTrue(out.contains("10: BREAD x" + held) && out.contains("click 0 LEFT: cancelled"), out);
        // The count is read while the menu is redrawn, with the deposit still inside.
        assertTrue(out.contains("16: HOPPER x1 \"Inside: " + held + "\""), out);
        out = run("click Steve 10", "click Steve 11", "click Steve 11 double");
        // A plain click inside the input slots goes through, but a double click, which could
        // gather items from elsewhere, is cancelled.
        assertTrue(out.contains("click 11 LEFT: PLACE_ALL") && out.contains("click 11 DOUBLE_CLICK: cancelled"), out);
        // Closing the menu hands the deposit back to the same inventory slot.
        out = run("close Steve", "inv Steve");
        assertTrue(out.contains("0: BREAD x" + held), out);
    }

    @Test
    void adminMenusMoveNoItems() {
        String held = bread(run("join Steve op", "as Steve /kit starter", "inv Steve"));
        run("as Steve /scmd");
        // Slot 45 and the inventory slot are both clicked in the admin panel; every kind is
        // cancelled and nothing ends up on the cursor.
        String out = run("click Steve 45", "click Steve 0", "click Steve 0 number-key", "inv Steve");
        assertTrue(out.contains("click 45 LEFT: cancelled") && out.contains("click 0 NUMBER_KEY: cancelled"), out);
        assertTrue(out.contains("0: BREAD x" + held) && !out.contains("cursor"), out);
    }

    @Test
    void reloadMenusRereadsChangedNewAndRemovedFiles() throws Exception {
        // One file changed, one removed and one added, so the reload must handle all three cases.
        Files.writeString(data("menus/shop.yml"), "title: New shop\nrows: 5\n");
        Files.delete(data("menus/bank.yml"));
        Files.writeString(data("menus/extra.yml"), "title: Extra\nrows: 2\n");
        String out = run("scmd test reload-menus", "scmd menus");
        assertTrue(out.contains("shop (5 rows") && out.contains("extra (2 rows") && !out.contains("bank"), out);
    }

    @Test
    void slotListsAsWritten() throws Exception {
        // In place of the bank: the Free edition loads three menus.
        Files.writeString(data("menus/bank.yml"), """
                rows: 3
                filler: {material: BLACK_STAINED_GLASS_PANE}
                items:
                  down: {slots: "12-10", material: DIAMOND}
                  list: {slots: " 14 , 16 ", material: EMERALD}
                  far: {slot: 30, material: GOLD_INGOT}
                  none: {slots: "x,-", material: STONE}
                """);
        // "12-10" is a reversed range, spaces around list items are trimmed, 30 lies outside 3
        // rows of 9 slots (0-26), and "x,-" yields no slot at all, so both of those icons are
        // warned about.
        String out = run("scmd reload");
        assertTrue(out.contains("The slot 30 is outside the 3 rows of the menu") && out.contains("This icon has no slot"), out);
        out = run("join Steve op", "as Steve /scmd menu bank", "wait 2");
        // The filler goes on the border when no slots are written.
        assertTrue(out.contains("0-9,17-26: BLACK_STAINED_GLASS_PANE") && out.contains("10-12: DIAMOND"), out);
        // The icons whose slots were rejected are not placed.
        assertTrue(out.contains("14,16: EMERALD") && !out.contains("STONE") && !out.contains("GOLD_INGOT"), out);
    }
}
