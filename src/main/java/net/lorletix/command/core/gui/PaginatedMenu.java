package net.lorletix.command.core.gui;

import java.util.Arrays;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A list shown a page at a time: entries fill every row above the bottom one,
 * which holds back (or close) at +0, previous at +3 and next at +5. The other
 * bottom slots are left to {@link #decorate()}.
 */
public abstract class PaginatedMenu extends Menu {

    /** Zero-based; past the last page it is brought back on the next draw. */
    protected int page;

    protected PaginatedMenu(CommandCore core, Player viewer) {
        super(core, viewer);
    }

    protected abstract int total();

    /** Draws entry {@code index} (of the whole list) at {@code slot}. */
    protected abstract void drawEntry(int index, int slot);

    /** Drawn instead of the entries when the list is empty. */
    protected abstract void drawEmpty();

    /** Extra buttons of the bottom row, drawn last. */
    protected void decorate() {
    }

    /** A title from the bundle, given the one-based {@code page} and {@code pages} as well. */
    protected Component pageTitle(String key, Object... placeholders) {
        clampPage();
        Object[] all = Arrays.copyOf(placeholders, placeholders.length + 4);
        all[placeholders.length] = "page";
        all[placeholders.length + 1] = page + 1;
        all[placeholders.length + 2] = "pages";
        all[placeholders.length + 3] = pages();
        return text(key, all);
    }

    @Override
    protected void build() {
        clampPage();
        int perPage = perPage();
        int total = total();
        if (total == 0) {
            drawEmpty();
        } else {
            for (int slot = 0; slot < perPage && page * perPage + slot < total; slot++) {
                drawEntry(page * perPage + slot, slot);
            }
        }

        int bottom = (rows() - 1) * 9;
        ItemStack bar = blank(Material.GRAY_STAINED_GLASS_PANE);
        for (int slot = bottom; slot < bottom + 9; slot++) {
            set(slot, bar);
        }
        if (parent() == null) {
            set(bottom, ItemBuilder.of(Material.BARRIER).name(text("common.close")).hideAll().build(), event -> {
                click();
                close();
            });
        } else {
            set(bottom, ItemBuilder.of(Material.OAK_DOOR).name(text("common.back")).hideAll().build(), event -> {
                click();
                back();
            });
        }
        // The title shows the page, so changing page opens the menu again.
        if (page > 0) {
            set(bottom + 3, ItemBuilder.of(Material.ARROW)
                    .name(text("common.page.previous", "page", page + 1, "pages", pages()))
                    .hideAll()
                    .build(), event -> {
                page--;
                click();
                reopen();
            });
        }
        if (page < pages() - 1) {
            set(bottom + 5, ItemBuilder.of(Material.ARROW)
                    .name(text("common.page.next", "page", page + 1, "pages", pages()))
                    .hideAll()
                    .build(), event -> {
                page++;
                click();
                reopen();
            });
        }
        decorate();
    }

    private int perPage() {
        return Math.max(1, (rows() - 1) * 9);
    }

    private int pages() {
        return Math.max(1, (total() + perPage() - 1) / perPage());
    }

    /** Keeps the page in range when the list got shorter without a reset. */
    private void clampPage() {
        page = Math.max(0, Math.min(page, pages() - 1));
    }
}
