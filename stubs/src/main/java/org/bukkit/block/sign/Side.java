// Stand-in for Paper's API: the sides of a sign.
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
