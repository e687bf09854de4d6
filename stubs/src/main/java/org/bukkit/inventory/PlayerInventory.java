// Stand-in for Paper's API: a player's inventory (0-8 hotbar, 9-35 storage, 36-39 boots..helmet, 40 off hand).
package org.bukkit.inventory;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {

    @Override
    HumanEntity getHolder();

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    default ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), 36);
    }

    private int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> getHeldItemSlot();
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }

    /** Never null: an empty slot gives an AIR stack. */
    default ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(slotOf(slot));
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    default void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slotOf(slot), item);
    }

    default ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }
}
