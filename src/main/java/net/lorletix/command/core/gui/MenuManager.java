package net.lorletix.command.core.gui;

import net.lorletix.command.menu.MenuService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Routes clicks, drags and closes to the {@link Menu} that holds the top
 * inventory. Items stay where they are unless the menu allows the move. Each
 * event is bracketed with {@link MenuService#enterInventoryEvent()}, so menus
 * opened from inside it wait for the scheduler.
 */
public final class MenuManager implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Menu menu)) {
            return;
        }
        MenuService.enterInventoryEvent();
        try {
            int raw = event.getRawSlot();
            if (raw >= 0 && raw < top.getSize()) {
                // A double click would also gather matching items from the other slots.
                event.setCancelled(!menu.allowsItemMovement(raw) || event.getClick() == ClickType.DOUBLE_CLICK);
                menu.clicked(event);
                return;
            }
            // The player's own inventory, or outside the window.
            if (raw < 0 || !menu.allowsExternalInsert()) {
                event.setCancelled(true);
                return;
            }
            if (event.isShiftClick()) {
                // The menu places the stack itself; the rest stays in the clicked slot.
                event.setCancelled(true);
                ItemStack stack = event.getCurrentItem();
                if (stack != null && !stack.getType().isAir()) {
                    ItemStack rest = menu.acceptFromOutside(stack.clone());
                    event.setCurrentItem(rest == null || rest.getAmount() <= 0 ? null : rest);
                    if (event.getWhoClicked() instanceof Player player) {
                        player.updateInventory();
                    }
                }
            } else if (event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
            }
        } finally {
            MenuService.exitInventoryEvent();
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Menu menu)) {
            return;
        }
        MenuService.enterInventoryEvent();
        try {
            for (int raw : event.getRawSlots()) {
                if (raw < top.getSize() && !menu.allowsItemMovement(raw)) {
                    event.setCancelled(true);
                    return;
                }
            }
        } finally {
            MenuService.exitInventoryEvent();
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Inventory top = event.getView().getTopInventory();
        // An inventory replaced by a later open() of the same menu is not a close of the menu.
        if (!(top.getHolder() instanceof Menu menu) || !menu.shows(top)) {
            return;
        }
        MenuService.enterInventoryEvent();
        try {
            menu.onClose();
        } finally {
            MenuService.exitInventoryEvent();
        }
    }
}
