// Stand-in for Paper's API: a block's type and state.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.structure.StructureRotation;

public interface BlockData extends Cloneable {

    Material getMaterial();

    String getAsString();

    boolean matches(BlockData data);

    void rotate(StructureRotation rotation);

    BlockData clone();
}
