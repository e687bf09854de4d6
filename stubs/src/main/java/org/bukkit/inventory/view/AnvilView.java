// Stand-in for Paper's API: an open anvil window.
package org.bukkit.inventory.view;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {

    @Override
    AnvilInventory getTopInventory();

    String getRenameText();

    int getRepairCost();

    void setRepairCost(int cost);

    int getMaximumRepairCost();

    void setMaximumRepairCost(int cost);
}
