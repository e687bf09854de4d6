// Stand-in for ShadowRegions' API: the service ShadowCommand finds by name and calls by reflection.
package net.lorletix.regions.api;

import java.util.List;

import org.bukkit.Location;

/** Answers which regions hold a location. */
public interface RegionProvider {

    /** The regions holding the location, in the order they are defined. */
    List<Region> regionsAt(Location location);
}
