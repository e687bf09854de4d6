// Stand-in server: a world held in memory (blocks, time, weather, spawn).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A flat world: stone below y 64, air above, unless a block was set. */
final class HostWorld implements World {

    /** What is stored for a changed block. */
    static final class Stored {
        HostBlockData data;
        final Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};

        Stored(HostBlockData data) {
            this.data = data;
        }
    }

    private final Host host;
    private final String name;
    private final UUID id;
    private final Map<String, Stored> blocks = new ConcurrentHashMap<>();
    private volatile long time = 1000;
    private volatile boolean storm;
    private volatile boolean thundering;

    HostWorld(Host host, String name) {
        this.host = host;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Called once per tick. */
    void tick() {
        this.time = (this.time + 1) % 24000;
    }

    Stored stored(int x, int y, int z, boolean create) {
        String key = x + "," + y + "," + z;
        Stored stored = this.blocks.get(key);
        if (stored == null && create) {
            stored = new Stored(new HostBlockData(y < 64 ? Material.STONE : Material.AIR, ""));
            this.blocks.put(key, stored);
        }
        return stored;
    }

    HostBlockData dataAt(int x, int y, int z) {
        Stored stored = stored(x, y, z, false);
        return stored != null ? stored.data : new HostBlockData(y < 64 ? Material.STONE : Material.AIR, "");
    }

    void setData(int x, int y, int z, HostBlockData data) {
        Stored stored = stored(x, y, z, true);
        if (stored.data.getMaterial() != data.getMaterial()) {
            java.util.Arrays.fill(stored.lines, Component.empty());
        }
        stored.data = data;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public UUID getUID() {
        return this.id;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new HostBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (HostPlayer player : this.host.players()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public Location getSpawnLocation() {
        // Fixed in this stub, with no setter behind it. Bukkit returns the spawn stored for the
        // world.
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public long getTime() {
        return this.time;
    }

    @Override
    public void setTime(long time) {
        this.time = ((time % 24000) + 24000) % 24000;
    }

    @Override
    public boolean hasStorm() {
        return this.storm;
    }

    @Override
    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    @Override
    public boolean isThundering() {
        return this.thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    /**
     * Ignored in this stub, as is setThunderDuration below. Bukkit sets the remaining ticks of the
     * weather.
     */
    @Override
    public void setWeatherDuration(int ticks) {
    }

    @Override
    public void setThunderDuration(int ticks) {
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only prints a line. Bukkit sends the sound to the players near the location.
        Out.line(this.name, "sound " + sound + " at " + Host.where(location));
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        Out.line(this.name, "particle " + particle + " x" + count + " at " + Host.where(location));
    }

    @Override
    public LightningStrike strikeLightning(Location location) {
        return HostEntity.spawn(LightningStrike.class, EntityType.LIGHTNING_BOLT, location, null);
    }

    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        // Spawns the same entity as strikeLightning. In Bukkit an effect-only strike causes no
        // damage or fire.
        return HostEntity.spawn(LightningStrike.class, EntityType.LIGHTNING_BOLT, location, null);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return HostEntity.spawn(type, HostEntity.typeOf(type), location, null);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return HostEntity.spawn(Entity.class, type, location, null);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return HostEntity.spawn(Item.class, EntityType.ITEM, location, item);
    }
}
