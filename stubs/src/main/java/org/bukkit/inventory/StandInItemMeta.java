// Stand-in for Paper's API: the one ItemMeta implementation; the subclasses below add the typed views per material.
package org.bukkit.inventory;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

class StandInItemMeta implements ItemMeta {

    private static final Color DEFAULT_LEATHER_COLOR = Color.fromRGB(0xA06540);

    private Component displayName;
    private List<Component> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Integer customModelData;
    private SimplePersistentDataContainer data = new SimplePersistentDataContainer();
    private Component title;
    private Component author;
    private List<Component> pages = new ArrayList<>();
    private OfflinePlayer owner;
    private PlayerProfile profile;
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;
    private Color color;

    /** A fresh meta of the kind the material takes; null for air. */
    static StandInItemMeta forType(Material type) {
        if (type == null || type.isAir()) {
            return null;
        }
        if (type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK) {
            return new Book();
        }
        if (type == Material.PLAYER_HEAD) {
            return new Skull();
        }
        if (type == Material.FIREWORK_ROCKET) {
            return new Firework();
        }
        if (type.name().startsWith("LEATHER_")) {
            return new LeatherArmor();
        }
        return new StandInItemMeta();
    }

    /** A copy of the meta in the kind the material takes. */
    static StandInItemMeta convert(ItemMeta meta, Material type) {
        StandInItemMeta source = (StandInItemMeta) meta;
        StandInItemMeta target = forType(type);
        if (target == null) {
            return null;
        }
        if (target.getClass() == source.getClass()) {
            return source.clone();
        }
        StandInItemMeta copy = source.clone();
        target.displayName = copy.displayName;
        target.lore = copy.lore;
        target.enchants = copy.enchants;
        target.flags = copy.flags;
        target.unbreakable = copy.unbreakable;
        target.customModelData = copy.customModelData;
        target.data = copy.data;
        return target;
    }

    @Override
    public boolean hasDisplayName() {
        return this.displayName != null;
    }

    @Override
    public Component displayName() {
        return this.displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return this.displayName == null ? "" : LegacyComponentSerializer.legacySection().serialize(this.displayName);
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    @Override
    public boolean hasLore() {
        return this.lore != null && !this.lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return this.lore == null ? null : new ArrayList<>(this.lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public List<String> getLore() {
        if (this.lore == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (Component line : this.lore) {
            lines.add(LegacyComponentSerializer.legacySection().serialize(line));
        }
        return lines;
    }

    @Override
    public void setLore(List<String> lore) {
        if (lore == null) {
            this.lore = null;
            return;
        }
        this.lore = new ArrayList<>();
        for (String line : lore) {
            this.lore.add(LegacyComponentSerializer.legacySection().deserialize(line));
        }
    }

    @Override
    public boolean hasEnchants() {
        return !this.enchants.isEmpty();
    }

    @Override
    public boolean hasEnchant(Enchantment enchantment) {
        return this.enchants.containsKey(enchantment);
    }

    @Override
    public int getEnchantLevel(Enchantment enchantment) {
        return this.enchants.getOrDefault(enchantment, 0);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(this.enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored, so any level is stored; Bukkit's meta stores a level
        // outside the enchantment's start and max levels only when that flag is true, and
        // otherwise returns false without adding it.
        return !Integer.valueOf(level).equals(this.enchants.put(enchantment, level));
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment) {
        return this.enchants.remove(enchantment) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        Collections.addAll(this.flags, flags);
    }

    @Override
    public void removeItemFlags(ItemFlag... flags) {
        for (ItemFlag flag : flags) {
            this.flags.remove(flag);
        }
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(EnumSet.copyOf(this.flags));
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return this.flags.contains(flag);
    }

    @Override
    public boolean isUnbreakable() {
        return this.unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public boolean hasCustomModelData() {
        return this.customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        // Without custom model data this stub returns 0, whereas Bukkit's meta throws an
        // IllegalStateException and asks for hasCustomModelData to be checked first.
        return this.customModelData == null ? 0 : this.customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return this.data;
    }

    public boolean hasTitle() {
        return this.title != null;
    }

    public Component title() {
        return this.title;
    }

    public StandInItemMeta title(Component title) {
        this.title = title;
        return this;
    }

    public boolean hasAuthor() {
        return this.author != null;
    }

    public Component author() {
        return this.author;
    }

    public StandInItemMeta author(Component author) {
        this.author = author;
        return this;
    }

    public List<Component> pages() {
        return new ArrayList<>(this.pages);
    }

    public StandInItemMeta pages(List<Component> pages) {
        this.pages = new ArrayList<>(pages);
        return this;
    }

    public int getPageCount() {
        return this.pages.size();
    }

    public boolean hasOwner() {
        return this.owner != null || this.profile != null;
    }

    public OfflinePlayer getOwningPlayer() {
        return this.owner;
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        // Only the owner field is set, so getPlayerProfile stays as it was; Paper's skull meta
        // builds its profile from the given player.
        this.owner = owner;
        return true;
    }

    public PlayerProfile getPlayerProfile() {
        return this.profile;
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    public void addEffect(FireworkEffect effect) {
        this.effects.add(effect);
    }

    public void addEffects(FireworkEffect... effects) {
        Collections.addAll(this.effects, effects);
    }

    public List<FireworkEffect> getEffects() {
        return List.copyOf(this.effects);
    }

    public int getEffectsSize() {
        return this.effects.size();
    }

    public void clearEffects() {
        this.effects.clear();
    }

    public boolean hasEffects() {
        return !this.effects.isEmpty();
    }

    public int getPower() {
        return this.power;
    }

    public void setPower(int power) {
        if (power < 0 || power > 255) {
            throw new IllegalArgumentException("Power must be in 0..255: " + power);
        }
        this.power = power;
    }

    public Color getColor() {
        return this.color == null ? DEFAULT_LEATHER_COLOR : this.color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = this.lore == null ? null : new ArrayList<>(this.lore);
            copy.enchants = new LinkedHashMap<>(this.enchants);
            copy.flags = EnumSet.copyOf(this.flags);
            copy.data = this.data.copy();
            copy.pages = new ArrayList<>(this.pages);
            copy.effects = new ArrayList<>(this.effects);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    private List<Object> state() {
        return java.util.Arrays.asList(this.displayName, this.lore, this.enchants, this.flags, this.unbreakable,
                this.customModelData, this.data, this.title, this.author, this.pages, this.owner, this.profile,
                this.effects, this.power, this.color);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((StandInItemMeta) o).state().equals(state());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), state());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + this.displayName + ", lore=" + this.lore + ", enchants="
                + this.enchants + ", flags=" + this.flags + "}";
    }

    static final class Book extends StandInItemMeta implements BookMeta {

        @Override
        public Book title(Component title) {
            super.title(title);
            return this;
        }

        @Override
        public Book author(Component author) {
            super.author(author);
            return this;
        }

        @Override
        public Book pages(List<Component> pages) {
            super.pages(pages);
            return this;
        }

        @Override
        public Book clone() {
            return (Book) super.clone();
        }
    }

    static final class Skull extends StandInItemMeta implements SkullMeta {

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }
    }

    static final class Firework extends StandInItemMeta implements FireworkMeta {

        @Override
        public Firework clone() {
            return (Firework) super.clone();
        }
    }

    static final class LeatherArmor extends StandInItemMeta implements LeatherArmorMeta {

        @Override
        public LeatherArmor clone() {
            return (LeatherArmor) super.clone();
        }
    }
}
