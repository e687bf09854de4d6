// Stand-in server: an open window, a top inventory over the player's own.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

/** The view a player has open; with no menu open, the player's own inventory (type CRAFTING). */
class HostView implements org.bukkit.inventory.InventoryView {

    private final HostPlayer player;
    private final Inventory top;
    private final Component title;

    HostView(HostPlayer player, Inventory top, Component title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return this.top;
    }

    @Override
    public Inventory getBottomInventory() {
        return this.player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return this.player;
    }

    @Override
    public InventoryType getType() {
        return this.top.getType();
    }

    @Override
    public Component title() {
        return this.title;
    }

    @Override
    public ItemStack getCursor() {
        return this.player.cursor();
    }

    @Override
    public void setCursor(ItemStack item) {
        this.player.cursor(item);
    }

    @Override
    public void close() {
        this.player.closeInventory();
    }

    /** An open anvil: its rename field and costs. */
    static final class Anvil extends HostView implements AnvilView {

        private String renameText;
        private int repairCost;
        private int maximumRepairCost = 40;

        Anvil(HostPlayer player, AnvilInventory top) {
            super(player, top, Component.text("Repair & Name"));
        }

        @Override
        public AnvilInventory getTopInventory() {
            return (AnvilInventory) super.getTopInventory();
        }

        @Override
        public String getRenameText() {
            return this.renameText;
        }

        void renameText(String text) {
            this.renameText = text;
        }

        @Override
        public int getRepairCost() {
            return this.repairCost;
        }

        @Override
        public void setRepairCost(int cost) {
            this.repairCost = cost;
        }

        @Override
        public int getMaximumRepairCost() {
            return this.maximumRepairCost;
        }

        /**
         * Any value is stored, negatives included. Bukkit's anvil view rejects a negative maximum
         * repair cost.
         */
        @Override
        public void setMaximumRepairCost(int cost) {
            this.maximumRepairCost = cost;
        }
    }
}
