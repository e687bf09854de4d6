// Stand-in for Paper's API: a block in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data, boolean applyPhysics);

    boolean breakNaturally();

    Location getLocation();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    BlockState getState();

    Biome getBiome();

    byte getLightLevel();
}
