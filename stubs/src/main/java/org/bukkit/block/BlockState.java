// Stand-in for Paper's API: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface BlockState {

    Block getBlock();

    Material getType();

    Location getLocation();

    boolean update();
}
