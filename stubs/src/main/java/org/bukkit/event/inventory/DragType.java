// Stand-in for Paper's API: kinds of drag.
package org.bukkit.event.inventory;

public enum DragType {
    SINGLE, EVEN
}
