// Stand-in for Paper's API: biomes (a subset).
package org.bukkit.block;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    PLAINS, SUNFLOWER_PLAINS, FOREST, BIRCH_FOREST, DARK_FOREST, FLOWER_FOREST, TAIGA, SNOWY_TAIGA,
    SNOWY_PLAINS, DESERT, SAVANNA, JUNGLE, BADLANDS, SWAMP, MANGROVE_SWAMP, MEADOW, CHERRY_GROVE, BEACH,
    RIVER, OCEAN, DEEP_OCEAN, WARM_OCEAN, FROZEN_OCEAN, MUSHROOM_FIELDS, STONY_PEAKS, DRIPSTONE_CAVES,
    LUSH_CAVES, DEEP_DARK, NETHER_WASTES, CRIMSON_FOREST, WARPED_FOREST, SOUL_SAND_VALLEY, BASALT_DELTAS,
    THE_END, THE_VOID;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
