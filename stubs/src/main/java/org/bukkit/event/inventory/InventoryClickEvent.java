// Stand-in for Paper's API: a player clicks a slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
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
    private final int rawSlot;

    /**
     * Paper's constructor also takes a SlotType and offers getSlot and getSlotType; this stub
     * keeps only the raw slot.
     */
    public InventoryClickEvent(InventoryView view, int slot, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = slot;
        this.click = click;
        this.action = action;
    }

    public int getRawSlot() {
        return this.rawSlot;
    }

    public ClickType getClick() {
        return this.click;
    }

    public InventoryAction getAction() {
        return this.action;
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

    /**
     * Paper picks this case by an OUTSIDE slot type, not by the sign of the raw slot.
     */
    public ItemStack getCurrentItem() {
        return this.rawSlot < 0 ? null : getView().getItem(this.rawSlot);
    }

    /**
     * For an OUTSIDE click Paper only stores the stack; this stub always hands the raw slot to the
     * view, negative included.
     */
    public void setCurrentItem(ItemStack stack) {
        getView().setItem(this.rawSlot, stack);
    }

    public ItemStack getCursor() {
        return getView().getCursor();
    }
}
