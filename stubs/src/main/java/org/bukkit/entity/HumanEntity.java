// Stand-in for Paper's API: a human (player) entity with inventories.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    InventoryView openWorkbench(Location location, boolean force);

    InventoryView openAnvil(Location location, boolean force);

    InventoryView openGrindstone(Location location, boolean force);

    InventoryView openCartographyTable(Location location, boolean force);

    InventoryView openLoom(Location location, boolean force);

    InventoryView openSmithingTable(Location location, boolean force);

    InventoryView openStonecutter(Location location, boolean force);

    void closeInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    int getFoodLevel();

    void setFoodLevel(int value);

    float getSaturation();

    void setSaturation(float value);
}
