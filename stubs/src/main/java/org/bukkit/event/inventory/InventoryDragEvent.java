// Stand-in for Paper's API: a player drags items over slots of an open view.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final DragType type;
    private final Map<Integer, ItemStack> addedItems;
    private ItemStack newCursor;

    /**
     * Paper's constructor also takes the old cursor and offers getOldCursor, getNewItems and
     * getInventorySlots; this stub has none of them.
     */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.type = right ? DragType.SINGLE : DragType.EVEN;
        this.newCursor = newCursor;
        this.addedItems = slots;
    }

    public Set<Integer> getRawSlots() {
        return this.addedItems.keySet();
    }

    public ItemStack getCursor() {
        return this.newCursor;
    }

    public void setCursor(ItemStack newCursor) {
        this.newCursor = newCursor;
    }

    public DragType getType() {
        return this.type;
    }
}
