// Stand-in server: an inventory held in memory (chests, menus, anvils, ender chests).
package standin;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots of items; setItem keeps a copy, getItem gives the held stack (null when empty). */
class HostInventory implements Inventory {

    private final InventoryType type;
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    HostInventory(InventoryType type, int size, InventoryHolder holder, Component title) {
        this.type = type;
        this.holder = holder;
        this.title = title == null ? Component.text(defaultTitle(type)) : title;
        this.items = new ItemStack[size];
    }

    private static String defaultTitle(InventoryType type) {
        String name = type.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    Component title() {
        return this.title;
    }

    @Override
    public int getSize() {
        return this.items.length;
    }

    @Override
    public int getMaxStackSize() {
        return 99;
    }

    @Override
    public ItemStack getItem(int index) {
        return this.items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        this.items[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public InventoryType getType() {
        return this.type;
    }

    @Override
    public List<HumanEntity> getViewers() {
        List<HumanEntity> viewers = new ArrayList<>();
        for (HostPlayer player : Host.current().players()) {
            if (player.getOpenInventory().getTopInventory() == this) {
                viewers.add(player);
            }
        }
        return viewers;
    }

    @Override
    public InventoryHolder getHolder() {
        return this.holder;
    }

    /** An anvil's three slots. */
    static final class Anvil extends HostInventory implements AnvilInventory {

        Anvil(InventoryHolder holder) {
            super(InventoryType.ANVIL, 3, holder, null);
        }
    }
}
