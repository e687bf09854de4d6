// Stand-in for Paper's API: an open window of a top and a bottom inventory, addressed by raw slots.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {

    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    Component title();

    ItemStack getCursor();

    void setCursor(ItemStack item);

    void close();

    /** Top slots plus the bottom's (36 for a player: storage and hotbar). */
    default int countSlots() {
        Inventory bottom = getBottomInventory();
        return getTopInventory().getSize() + (bottom.getType() == InventoryType.PLAYER ? 36 : bottom.getSize());
    }

    /** The inventory a raw slot belongs to, or null outside. */
    default Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** Raw slot to the index inside its inventory (the player's hotbar follows its storage rows). */
    default int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) {
            return rawSlot;
        }
        int slot = rawSlot - top;
        if (getBottomInventory().getType() == InventoryType.PLAYER) {
            slot = slot >= 27 ? slot - 27 : slot + 9;
        }
        return slot;
    }

    default ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    default void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }
}
