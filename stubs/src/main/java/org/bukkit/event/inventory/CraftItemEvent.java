// Stand-in for Paper's API: a player takes a crafting result.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Recipe recipe;

    /**
     * Paper's constructor also takes a SlotType, and its getInventory returns a CraftingInventory;
     * this stub has neither.
     */
    public CraftItemEvent(Recipe recipe, InventoryView what, int slot, ClickType click, InventoryAction action) {
        super(what, slot, click, action);
        this.recipe = recipe;
    }

    public Recipe getRecipe() {
        return this.recipe;
    }
}
