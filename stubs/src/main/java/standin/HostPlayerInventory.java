// Stand-in server: a player's inventory as Bukkit lays it out (0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand).
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.PlayerInventory;

final class HostPlayerInventory extends HostInventory implements PlayerInventory {

    private final HostPlayer owner;
    private int held;

    HostPlayerInventory(HostPlayer owner) {
        super(InventoryType.PLAYER, 41, null, null);
        this.owner = owner;
    }

    @Override
    public HumanEntity getHolder() {
        return this.owner;
    }

    @Override
    public int getMaxStackSize() {
        return 99;
    }

    @Override
    public int getHeldItemSlot() {
        return this.held;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.held = slot;
    }
}
