// Stand-in for Paper's API: a lightning bolt.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
