// Stand-in for Paper's API: an inventory. The derived operations are defaults over getItem/setItem.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack> {

    int getSize();

    int getMaxStackSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    InventoryType getType();

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();

    /**
     * useSnapshot is ignored here; in Paper it chooses whether a block-entity holder comes back as
     * a snapshot.
     */
    default InventoryHolder getHolder(boolean useSnapshot) {
        return getHolder();
    }

    default ItemStack[] getContents() {
        ItemStack[] items = new ItemStack[getSize()];
        for (int i = 0; i < items.length; i++) {
            items[i] = getItem(i);
        }
        return items;
    }

    /** The slots that hold ordinary items (all of them but for a player's armour and off hand). */
    default ItemStack[] getStorageContents() {
        return getContents();
    }

    default HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        int slots = getStorageContents().length;
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Null entries are skipped here, whereas CraftBukkit's addItem rejects a null stack
            // with an exception.
            if (item == null || item.isEmpty()) {
                continue;
            }
            int left = item.getAmount();
            int max = Math.min(item.getMaxStackSize(), getMaxStackSize());
            for (int s = 0; s < slots && left > 0; s++) {
                ItemStack there = getItem(s);
                if (there != null && !there.isEmpty() && there.isSimilar(item) && there.getAmount() < max) {
                    int moved = Math.min(left, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    setItem(s, there);
                    left -= moved;
                }
            }
            for (int s = 0; s < slots && left > 0; s++) {
                ItemStack there = getItem(s);
                if (there == null || there.isEmpty()) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(left, max));
                    setItem(s, put);
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    default boolean contains(Material material) {
        return first(material) >= 0;
    }

    default int first(Material material) {
        for (int s = 0; s < getSize(); s++) {
            ItemStack there = getItem(s);
            if (there != null && there.getType() == material && !there.isEmpty()) {
                return s;
            }
        }
        return -1;
    }

    default boolean isEmpty() {
        for (ItemStack item : getContents()) {
            if (item != null && !item.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    default void remove(Material material) {
        for (int s = 0; s < getSize(); s++) {
            ItemStack there = getItem(s);
            if (there != null && there.getType() == material) {
                setItem(s, null);
            }
        }
    }

    default void clear(int index) {
        setItem(index, null);
    }

    default void clear() {
        for (int s = 0; s < getSize(); s++) {
            setItem(s, null);
        }
    }

    @Override
    default ListIterator<ItemStack> iterator() {
        // set on this iterator changes only a copied array; Bukkit's inventory iterator writes set
        // items back into the slots.
        return Arrays.asList(getContents()).listIterator();
    }
}
