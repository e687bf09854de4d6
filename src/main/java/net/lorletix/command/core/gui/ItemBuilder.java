/*
 * Wraps one mutable ItemStack and changes it through chained calls that each return the same
 * builder. Every change to name, lore, flags, enchants or tags goes through meta(), which reads
 * the stack's meta, lets a consumer edit it and writes it back. When the stack has no meta, the
 * edit is dropped without error. Most setters return the builder unchanged on a null or blank
 * argument, and build() returns a clone, so one builder can keep being edited or built again.
 */
package net.lorletix.command.core.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * {@link ItemStack} builder: display name, lore, enchant glint, custom model
 * data, leather colour, skull owner, persistent-data tags and hidden flags.
 * {@link #build()} hands out a copy of the stack.
 */
public final class ItemBuilder {

    /**
     * The one stack every call edits; it is never handed out directly.
     */
    private final ItemStack stack;

    private ItemBuilder(ItemStack stack) {
        this.stack = stack;
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(new ItemStack(material == null ? Material.STONE : material, 1));
    }

    public static ItemBuilder of(Material material, int amount) {
        // An amount below 1 is raised to 1, but unlike amount() it is not capped at the max stack
        // size: of(DIAMOND, 0) gives 1 and of(DIAMOND, 100) keeps 100.
        return new ItemBuilder(new ItemStack(material == null ? Material.STONE : material, Math.max(1, amount)));
    }

    public static ItemBuilder copy(ItemStack source) {
        // The source is cloned so later edits never reach the caller's stack; null gives a single
        // STONE.
        return new ItemBuilder(source == null ? new ItemStack(Material.STONE) : source.clone());
    }

    public ItemBuilder amount(int amount) {
        // Clamps to the range 1 to the material's max stack size: 100 on a stack whose max is 64
        // gives 64, and 0 or a negative gives 1.
        stack.setAmount(Math.max(1, Math.min(stack.getMaxStackSize(), amount)));
        return this;
    }

    public ItemBuilder name(Component component) {
        if (component == null) {
            return this;
        }
        // Item names show italic unless told otherwise, so ITALIC is set off only where the
        // component leaves it unset; an explicit italic stays.
        return meta(m -> m.displayName(component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
    }

    public ItemBuilder lore(List<Component> lines) {
        if (lines == null) {
            return this;
        }
        List<Component> fixed = new ArrayList<>(lines.size());
        for (Component line : lines) {
            // A null line becomes an empty line so the lore keeps its line count; the whole lore
            // is replaced, not appended to.
            fixed.add(line == null ? Component.empty()
                    : line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
        return meta(m -> m.lore(fixed));
    }

    /** Add the enchant glint, hiding the "Enchantments" tooltip line. */
    public ItemBuilder glow(boolean glow) {
        if (!glow) {
            return this;
        }
        return meta(m -> {
            // The true argument lets the enchant be added whatever its usual level limits;
            // HIDE_ENCHANTS keeps its name off the tooltip so only the glint shows.
            m.addEnchant(Enchantment.LURE, 1, true);
            m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        });
    }

    public ItemBuilder enchant(Enchantment enchantment, int level) {
        if (enchantment == null) {
            return this;
        }
        // A level below 1 is raised to 1, and level restrictions are ignored.
        return meta(m -> m.addEnchant(enchantment, Math.max(1, level), true));
    }

    public ItemBuilder unbreakable(boolean value) {
        return meta(m -> m.setUnbreakable(value));
    }

    public ItemBuilder hideAll() {
        // Adds every ItemFlag constant, hiding all tooltip sections the flags cover.
        return meta(m -> m.addItemFlags(ItemFlag.values()));
    }

    public ItemBuilder flag(ItemFlag flag) {
        if (flag == null) {
            return this;
        }
        return meta(m -> m.addItemFlags(flag));
    }

    /** Colour leather armor (and anything else implementing {@link LeatherArmorMeta}). */
    public ItemBuilder colour(Color colour) {
        if (colour == null) {
            return this;
        }
        return meta(m -> {
            // Meta of any other kind is left as it is, so calling this on a non-leather item does
            // nothing.
            if (m instanceof LeatherArmorMeta leather) {
                leather.setColor(colour);
            }
        });
    }

    /** Set the owner of a {@code PLAYER_HEAD} (online or offline). */
    public ItemBuilder skullOwner(OfflinePlayer player) {
        if (player == null) {
            return this;
        }
        return meta(m -> {
            if (m instanceof SkullMeta skull) {
                skull.setOwningPlayer(player);
            }
        });
    }

    /** Set a skull owner by name through a created profile. */
    public ItemBuilder skullOwner(String name) {
        if (name == null || name.isBlank()) {
            return this;
        }
        return meta(m -> {
            if (m instanceof SkullMeta skull) {
                try {
                    // Any exception from creating or applying the profile is swallowed and the
                    // skull keeps its previous look.
                    skull.setPlayerProfile(Bukkit.createProfile(name));
                } catch (Exception ignored) {
                    // unresolvable name: leave the skull generic rather than throw
                }
            }
        });
    }

    public <T, Z> ItemBuilder data(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        // Replaces any value already stored under the same key.
        return meta(m -> m.getPersistentDataContainer().set(key, type, value));
    }

    /** Set the custom model data; zero or less leaves it unset. */
    public ItemBuilder modelData(int value) {
        if (value <= 0) {
            return this;
        }
        return meta(m -> m.setCustomModelData(value));
    }

    /** Apply an arbitrary meta tweak. */
    public ItemBuilder meta(Consumer<ItemMeta> consumer) {
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            consumer.accept(meta);
            // getItemMeta returns a copy, so without this write-back every edit would be lost.
            stack.setItemMeta(meta);
        }
        return this;
    }

    public ItemStack build() {
        // A clone, so later calls on this builder do not alter stacks already returned.
        return stack.clone();
    }
}
