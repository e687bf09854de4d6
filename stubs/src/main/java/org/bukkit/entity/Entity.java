// Stand-in for Paper's API: an entity in a world.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, Nameable {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    EntityType getType();

    void setCustomNameVisible(boolean flag);

    boolean isCustomNameVisible();

    EntityScheduler getScheduler();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    void setVelocity(Vector velocity);

    Vector getVelocity();

    void setFireTicks(int ticks);

    int getFireTicks();

    void setInvulnerable(boolean flag);

    boolean isInvulnerable();

    void setGlowing(boolean flag);

    boolean isGlowing();

    Entity getVehicle();

    void remove();

    boolean isDead();
}
