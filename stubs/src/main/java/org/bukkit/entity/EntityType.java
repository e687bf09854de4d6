// Stand-in for Paper's API: entity types (a subset).
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER, ITEM, EXPERIENCE_ORB, ARROW, SNOWBALL, FIREWORK_ROCKET, LIGHTNING_BOLT, ARMOR_STAND, TNT, FALLING_BLOCK,
    ITEM_FRAME, PAINTING, MINECART, BOAT, ZOMBIE, SKELETON, CREEPER, SPIDER, CAVE_SPIDER, ENDERMAN, WITCH, SLIME, BLAZE,
    GHAST, PHANTOM, DROWNED, HUSK, STRAY, PILLAGER, PIGLIN, HOGLIN, WARDEN, WITHER, ENDER_DRAGON, COW, PIG, SHEEP,
    CHICKEN, HORSE, DONKEY, WOLF, CAT, FOX, RABBIT, PARROT, BEE, AXOLOTL, GOAT, PANDA, SQUID, DOLPHIN, TURTLE, BAT,
    VILLAGER, WANDERING_TRADER, IRON_GOLEM, SNOW_GOLEM, ALLAY, UNKNOWN;

    @Override
    public NamespacedKey getKey() {
        // UNKNOWN gets the key minecraft:unknown here, whereas Paper's EntityType has no key for
        // UNKNOWN and getKey throws for it.
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
