// Stand-in for ShadowRegions' API: a named box in one world.
package net.lorletix.regions.api;

import org.bukkit.Location;

/** A box between two block corners, both included. */
public record Region(String name, String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    public boolean contains(Location location) {
        return location != null && location.getWorld() != null
                && location.getWorld().getName().equals(this.world)
                && location.getBlockX() >= this.minX && location.getBlockX() <= this.maxX
                && location.getBlockY() >= this.minY && location.getBlockY() <= this.maxY
                && location.getBlockZ() >= this.minZ && location.getBlockZ() <= this.maxZ;
    }
}
