// Stand-in for Paper's API: structure rotations.
package org.bukkit.block.structure;

public enum StructureRotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
