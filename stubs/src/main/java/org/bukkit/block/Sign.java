// Stand-in for Paper's API: a sign's state.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {

    SignSide getSide(Side side);
}
