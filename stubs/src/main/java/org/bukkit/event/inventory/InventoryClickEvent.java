// Stand-in for Paper's API: a player clicks a slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final ClickType click;
    private final InventoryAction action;
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final int hotbarKey;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click,
            InventoryAction action) {
        this(view, type, slot, click, action, -1);
    }

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click,
            InventoryAction action, int key) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.click = click;
        this.action = action;
        this.hotbarKey = key;
    }

    public InventoryType.SlotType getSlotType() {
        return this.slotType;
    }

    public int getRawSlot() {
        return this.rawSlot;
    }

    public int getSlot() {
        return getView().convertSlot(this.rawSlot);
    }

    public Inventory getClickedInventory() {
        return this.rawSlot < 0 ? null : getView().getInventory(this.rawSlot);
    }

    public ClickType getClick() {
        return this.click;
    }

    public InventoryAction getAction() {
        return this.action;
    }

    public int getHotbarButton() {
        return this.hotbarKey;
    }

    public boolean isLeftClick() {
        return this.click.isLeftClick();
    }

    public boolean isRightClick() {
        return this.click.isRightClick();
    }

    public boolean isShiftClick() {
        return this.click.isShiftClick();
    }

    public ItemStack getCurrentItem() {
        return this.rawSlot < 0 ? null : getView().getItem(this.rawSlot);
    }

    public void setCurrentItem(ItemStack stack) {
        getView().setItem(this.rawSlot, stack);
    }

    public ItemStack getCursor() {
        return getView().getCursor();
    }
}
