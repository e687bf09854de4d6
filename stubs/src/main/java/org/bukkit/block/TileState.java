// Stand-in for Paper's API: a block state with tile data.
package org.bukkit.block;

public interface TileState extends BlockState {
}
