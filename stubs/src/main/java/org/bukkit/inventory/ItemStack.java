// Stand-in for Paper's API: a stack of items with optional meta.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.type;
        this.amount = stack.amount;
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public Material getType() {
        return this.type;
    }

    public void setType(Material type) {
        this.type = type;
        this.meta = this.meta == null ? null : StandInItemMeta.convert(this.meta, type);
    }

    public int getAmount() {
        return this.amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return this.type.getMaxStackSize();
    }

    /** True for air or an amount below one. */
    public boolean isEmpty() {
        return this.type == null || this.type.isAir() || this.amount <= 0;
    }

    /** A copy of the meta, or a fresh one; null for air. */
    public ItemMeta getItemMeta() {
        if (this.meta != null) {
            return this.meta.clone();
        }
        return StandInItemMeta.forType(this.type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            this.meta = null;
            return true;
        }
        if (this.type.isAir()) {
            return false;
        }
        this.meta = StandInItemMeta.convert(itemMeta, this.type);
        if (this.meta.equals(StandInItemMeta.forType(this.type))) {
            this.meta = null;
        }
        return true;
    }

    public boolean hasItemMeta() {
        return this.meta != null;
    }

    /** Same type and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        return stack.type == this.type && Objects.equals(stack.meta, this.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == this.amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.type, this.amount, this.meta);
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(this);
    }

    @Override
    public String toString() {
        return "ItemStack{" + this.type + " x " + this.amount + (this.meta == null ? "" : ", " + this.meta) + "}";
    }
}
