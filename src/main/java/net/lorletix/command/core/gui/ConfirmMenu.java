package net.lorletix.command.core.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A yes/no question shown in a chest menu: a yes button, a description in the
 * middle and a no button, with labels drawn from the message bundle.
 */
public final class ConfirmMenu extends Menu {

    private final Component heading;
    private final List<Component> description;
    private final Runnable onYes;
    private final Runnable onNo;
    // Set once an answer was clicked, so closing the menu afterwards does not answer again.
    private boolean decided;

    public ConfirmMenu(CommandCore core, Player viewer, Component heading,
                       List<Component> description, Runnable onYes, Runnable onNo) {
        super(core, viewer);
        this.heading = heading;
        // A null description becomes an empty lore.
        this.description = description == null ? List.of() : description;
        this.onYes = onYes;
        this.onNo = onNo;
    }

    @Override
    protected Component title() {
        // Without a heading, the title comes from the message bundle.
        return heading == null ? text("common.confirm.title") : heading;
    }

    @Override
    protected int rows() {
        // 3 rows give 27 slots. Slots 11, 13 and 15 are the 3rd, 5th and 7th places of the middle
        // row.
        return 3;
    }

    @Override
    protected void build() {
        frame(Material.GRAY_STAINED_GLASS_PANE);

        set(11, ItemBuilder.of(Material.LIME_CONCRETE)
                .name(text("common.confirm.yes"))
                .hideAll()
                .build(), event -> {
            // Set before close(), so the onClose that follows sees an answer was given and does
            // not run onNo.
            decided = true;
            success();
            close();
            if (onYes != null) {
                // The action runs one tick later on the viewer's scheduler, after the menu is
                // gone.
                core.scheduler().entityLater(viewer, onYes, 1L);
            }
        });

        set(13, ItemBuilder.of(Material.PAPER)
                .name(title())
                .lore(description)
                .hideAll()
                .build());

        set(15, ItemBuilder.of(Material.RED_CONCRETE)
                .name(text("common.confirm.no"))
                .hideAll()
                .build(), event -> {
            decided = true;
            click();
            close();
            if (onNo != null) {
                core.scheduler().entityLater(viewer, onNo, 1L);
            }
        });
    }

    @Override
    public void onClose() {
        // Closing with X means "not now", so treat it exactly like No. The flag
        // matters: closing after an answer must not answer twice.
        if (!decided && onNo != null) {
            core.scheduler().entityLater(viewer, onNo, 1L);
        }
    }
}
