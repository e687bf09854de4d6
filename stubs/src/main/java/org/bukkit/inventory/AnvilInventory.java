// Stand-in for Paper's API: an anvil's inventory (slots 0, 1 and the result 2).
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {

    default ItemStack getFirstItem() {
        return getItem(0);
    }

    default void setFirstItem(ItemStack item) {
        setItem(0, item);
    }

    default ItemStack getResult() {
        return getItem(2);
    }

    default void setResult(ItemStack item) {
        setItem(2, item);
    }
}
