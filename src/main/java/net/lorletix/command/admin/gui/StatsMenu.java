/*
 * Shows command usage statistics as a six-row paged inventory, one icon per row of data fetched
 * from the stats service, coloured by average run time. The bottom row carries a button that flips
 * between the two orderings the service offers and a button that wipes all statistics after a
 * confirmation. The data list is refetched on construction, on every sort change and after a
 * reset, so what is drawn reflects the service only at those moments.
 */
package net.lorletix.command.admin.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;
import net.lorletix.command.core.gui.ConfirmMenu;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.gui.PaginatedMenu;
import net.lorletix.command.stats.StatsService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class StatsMenu extends PaginatedMenu {

    /**
     * Snapshot of at most 200 rows from the stats service; the paging base reads its size through
     * total().
     */
    private List<StatsService.Row> rows;
    /**
     * False (the default) asks the service for its usage ordering, true for its time ordering;
     * also picks the title key.
     */
    private boolean byTime;

    public StatsMenu(CommandCore core, Player viewer) {
        super(core, viewer);
        // Loads the rows before the menu is ever drawn, so total() never sees a null list.
        reload();
    }

    private void reload() {
        rows = core.stats().top(byTime, 200);
    }

    @Override protected Component title() {
        return pageTitle(byTime ? "admin.gui.stats.title-time" : "admin.gui.stats.title-uses");
    }

    @Override protected int rows() { return 6; }

    @Override protected int total() { return rows.size(); }

    @Override
    protected void drawEntry(int index, int slot) {
        StatsService.Row row = rows.get(index);
        double average = row.averageMillis();
        // Thresholds on the average in milliseconds: 25.0 gives red, 12.5 gives orange, exactly
        // 20.0 is still orange and exactly 5.0 is lime, since both tests are strict.
        Material dot = average > 20 ? Material.REDSTONE_BLOCK : average > 5
                ? Material.ORANGE_CONCRETE : Material.LIME_CONCRETE;
        List<Component> lore = new ArrayList<>();
        lore.add(text("admin.gui.stats.kind", "kind", row.kind.toLowerCase(Locale.ROOT)));
        lore.add(text("admin.gui.stats.uses", "count", row.uses));
        if (row.failures > 0) lore.add(text("admin.gui.stats.denied", "count", row.failures));
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale, so 3.14159
        // prints as "3.14".
        lore.add(text("admin.gui.stats.average", "ms", String.format(Locale.ROOT, "%.2f", average)));
        lore.add(text("admin.gui.stats.worst", "ms", String.format(Locale.ROOT, "%.2f", row.maxMillis())));
        // A lastUsed of zero or less gets no line; otherwise the age is now minus lastUsed,
        // formatted for the viewer.
        if (row.lastUsed > 0) lore.add(text("admin.gui.stats.last", "ago",
                core.messages().duration(viewer, System.currentTimeMillis() - row.lastUsed)));
        set(slot, ItemBuilder.of(dot).name(mini("&f" + row.id)).lore(lore).hideAll().build());
    }

    @Override
    protected void decorate() {
        // First slot of the bottom row: (6 - 1) * 9 = 45, so the sort button lands in slot 47 and
        // the reset button in slot 51.
        int bar = (rows() - 1) * 9;
        set(bar + 2, ItemBuilder.of(Material.COMPARATOR)
                        .name(text(byTime ? "admin.gui.stats.by-time" : "admin.gui.stats.by-uses"))
                        .lore(lore("admin.gui.stats.sort-lore")).hideAll().build(), event -> {
            byTime = !byTime;
            // The page goes back to 0 before reloading because the reordered list may put the old
            // page past the end.
            page = 0;
            reload();
            click();
            reopen();
        });
        set(bar + 6, ItemBuilder.of(Material.BUCKET)
                        .name(text("admin.gui.stats.reset"))
                        .lore(lore("admin.gui.stats.reset-lore")).hideAll().build(), event -> {
            // Without the edit permission the click only plays the error cue and nothing is reset.
            if (!viewer.hasPermission("shadowcommand.edit")) {
                error();
                return;
            }
            error();
            openLater(new ConfirmMenu(core, viewer, text("admin.gui.stats.reset-title"),
                    lore("admin.gui.stats.reset-question"),
                    () -> {
                        // After the reset a new menu is opened with the same parent, so sort order
                        // and page fall back to their defaults; the cancel path below does the
                        // same.
                        core.stats().reset();
                        reload();
                        new StatsMenu(core, viewer).parent(parent()).open();
                    },
                    () -> new StatsMenu(core, viewer).parent(parent()).open()));
        });
    }

    /**
     * Slot 22 is the middle of the third row (row 2, column 4), shown when the service returned no
     * rows.
     */
    @Override
    protected void drawEmpty() {
        set(22, ItemBuilder.of(Material.COBWEB)
                .name(text("admin.gui.stats.empty"))
                .lore(lore("admin.gui.stats.empty-lore")).hideAll().build());
    }
}
