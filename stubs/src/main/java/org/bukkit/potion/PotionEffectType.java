// Stand-in for Paper's API: potion effect types.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Each type carries only a key; Bukkit's types also offer createEffect and isInstant, and the
 * class has lookups such as getByKey.
 */
public abstract class PotionEffectType implements Keyed {

    private static final List<PotionEffectType> VALUES = new ArrayList<>();

    public static final PotionEffectType SPEED = register("speed");
    public static final PotionEffectType SLOWNESS = register("slowness");
    public static final PotionEffectType HASTE = register("haste");
    public static final PotionEffectType MINING_FATIGUE = register("mining_fatigue");
    public static final PotionEffectType STRENGTH = register("strength");
    public static final PotionEffectType INSTANT_HEALTH = register("instant_health");
    public static final PotionEffectType INSTANT_DAMAGE = register("instant_damage");
    public static final PotionEffectType JUMP_BOOST = register("jump_boost");
    public static final PotionEffectType NAUSEA = register("nausea");
    public static final PotionEffectType REGENERATION = register("regeneration");
    public static final PotionEffectType RESISTANCE = register("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = register("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = register("water_breathing");
    public static final PotionEffectType INVISIBILITY = register("invisibility");
    public static final PotionEffectType BLINDNESS = register("blindness");
    public static final PotionEffectType NIGHT_VISION = register("night_vision");
    public static final PotionEffectType HUNGER = register("hunger");
    public static final PotionEffectType WEAKNESS = register("weakness");
    public static final PotionEffectType POISON = register("poison");
    public static final PotionEffectType WITHER = register("wither");
    public static final PotionEffectType HEALTH_BOOST = register("health_boost");
    public static final PotionEffectType ABSORPTION = register("absorption");
    public static final PotionEffectType SATURATION = register("saturation");
    public static final PotionEffectType GLOWING = register("glowing");
    public static final PotionEffectType LEVITATION = register("levitation");
    public static final PotionEffectType LUCK = register("luck");
    public static final PotionEffectType UNLUCK = register("unluck");
    public static final PotionEffectType SLOW_FALLING = register("slow_falling");
    public static final PotionEffectType CONDUIT_POWER = register("conduit_power");
    public static final PotionEffectType DOLPHINS_GRACE = register("dolphins_grace");
    public static final PotionEffectType BAD_OMEN = register("bad_omen");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = register("hero_of_the_village");
    public static final PotionEffectType DARKNESS = register("darkness");

    private static PotionEffectType register(String key) {
        PotionEffectType value = new Simple(NamespacedKey.minecraft(key));
        VALUES.add(value);
        return value;
    }

    /**
     * Lists only the 33 types registered in this class, in declaration order; Bukkit takes its
     * values from the server's registry.
     */
    public static PotionEffectType[] values() {
        return VALUES.toArray(new PotionEffectType[0]);
    }


    @Override
    public String toString() {
        return getKey().toString();
    }

    private static final class Simple extends PotionEffectType {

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
