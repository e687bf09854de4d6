// Stand-in for Paper's API: enchantments.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {

    private static final List<Enchantment> VALUES = new ArrayList<>();

    public static final Enchantment PROTECTION = register("protection");
    public static final Enchantment FIRE_PROTECTION = register("fire_protection");
    public static final Enchantment FEATHER_FALLING = register("feather_falling");
    public static final Enchantment BLAST_PROTECTION = register("blast_protection");
    public static final Enchantment PROJECTILE_PROTECTION = register("projectile_protection");
    public static final Enchantment RESPIRATION = register("respiration");
    public static final Enchantment AQUA_AFFINITY = register("aqua_affinity");
    public static final Enchantment THORNS = register("thorns");
    public static final Enchantment DEPTH_STRIDER = register("depth_strider");
    public static final Enchantment FROST_WALKER = register("frost_walker");
    public static final Enchantment BINDING_CURSE = register("binding_curse");
    public static final Enchantment SHARPNESS = register("sharpness");
    public static final Enchantment SMITE = register("smite");
    public static final Enchantment BANE_OF_ARTHROPODS = register("bane_of_arthropods");
    public static final Enchantment KNOCKBACK = register("knockback");
    public static final Enchantment FIRE_ASPECT = register("fire_aspect");
    public static final Enchantment LOOTING = register("looting");
    public static final Enchantment SWEEPING_EDGE = register("sweeping_edge");
    public static final Enchantment EFFICIENCY = register("efficiency");
    public static final Enchantment SILK_TOUCH = register("silk_touch");
    public static final Enchantment UNBREAKING = register("unbreaking");
    public static final Enchantment FORTUNE = register("fortune");
    public static final Enchantment POWER = register("power");
    public static final Enchantment PUNCH = register("punch");
    public static final Enchantment FLAME = register("flame");
    public static final Enchantment INFINITY = register("infinity");
    public static final Enchantment LUCK_OF_THE_SEA = register("luck_of_the_sea");
    public static final Enchantment LURE = register("lure");
    public static final Enchantment LOYALTY = register("loyalty");
    public static final Enchantment IMPALING = register("impaling");
    public static final Enchantment RIPTIDE = register("riptide");
    public static final Enchantment CHANNELING = register("channeling");
    public static final Enchantment MULTISHOT = register("multishot");
    public static final Enchantment QUICK_CHARGE = register("quick_charge");
    public static final Enchantment PIERCING = register("piercing");
    public static final Enchantment MENDING = register("mending");
    public static final Enchantment VANISHING_CURSE = register("vanishing_curse");
    public static final Enchantment SOUL_SPEED = register("soul_speed");
    public static final Enchantment SWIFT_SNEAK = register("swift_sneak");
    public static final Enchantment DENSITY = register("density");
    public static final Enchantment BREACH = register("breach");
    public static final Enchantment WIND_BURST = register("wind_burst");

    private static Enchantment register(String key) {
        Enchantment value = new Simple(NamespacedKey.minecraft(key));
        VALUES.add(value);
        return value;
    }

    /**
     * Only the 42 fixed keys declared above are returned, in declaration order, whereas Paper
     * takes enchantments from its registry, which can also hold enchantments added by data packs.
     */
    public static Enchantment[] values() {
        return VALUES.toArray(new Enchantment[0]);
    }


    @Override
    public String toString() {
        return getKey().toString();
    }

    private static final class Simple extends Enchantment {

        private final NamespacedKey key;

        Simple(NamespacedKey key) {
            this.key = key;
        }

        @Override
        public NamespacedKey getKey() {
            return this.key;
        }
    }
}
