// Stand-in for Paper's API: a crafting recipe.
package org.bukkit.inventory;

public interface Recipe {

    ItemStack getResult();
}
