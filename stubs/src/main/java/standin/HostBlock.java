// Stand-in server: a block position in a world; reads and writes the world's block map.
package standin;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** A live block; its state is the live block too (sign lines write straight through). */
final class HostBlock implements Block {

    private final HostWorld world;
    private final int x;
    private final int y;
    private final int z;

    HostBlock(HostWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return this.world.dataAt(this.x, this.y, this.z).getMaterial();
    }

    @Override
    public void setType(Material type) {
        this.world.setData(this.x, this.y, this.z, new HostBlockData(type, ""));
    }

    @Override
    public BlockData getBlockData() {
        return this.world.dataAt(this.x, this.y, this.z).clone();
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        HostBlockData copy = data instanceof HostBlockData own ? own.clone() : HostBlockData.parse(data.getAsString());
        this.world.setData(this.x, this.y, this.z, copy);
    }

    @Override
    public boolean breakNaturally() {
        // Only turns the block to air: no items drop, unlike Bukkit's breakNaturally.
        if (getType().isAir()) {
            return false;
        }
        setType(Material.AIR);
        return true;
    }

    @Override
    public Location getLocation() {
        return new Location(this.world, this.x, this.y, this.z);
    }

    @Override
    public World getWorld() {
        return this.world;
    }

    @Override
    public int getX() {
        return this.x;
    }

    @Override
    public int getY() {
        return this.y;
    }

    @Override
    public int getZ() {
        return this.z;
    }

    @Override
    public BlockState getState() {
        return getType().name().endsWith("_SIGN") ? new SignState() : new State();
    }

    @Override
    public Biome getBiome() {
        // The biome is always PLAINS here, while Bukkit reports the biome actually stored at the
        // position.
        return Biome.PLAINS;
    }

    @Override
    public byte getLightLevel() {
        // Light level is fixed at 15, while Bukkit returns the real light level at the block.
        return 15;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostBlock b && b.world == this.world && b.x == this.x && b.y == this.y && b.z == this.z;
    }

    @Override
    public int hashCode() {
        return ((this.x * 31 + this.y) * 31 + this.z) * 31 + this.world.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + this.world.getName() + " " + this.x + "," + this.y + "," + this.z + " " + getType() + "}";
    }

    /** Sign lines of this block, front side (the stand-in keeps one side). */
    List<Component> lines() {
        return new java.util.AbstractList<>() {
            @Override
            public Component get(int index) {
                return HostBlock.this.world.stored(HostBlock.this.x, HostBlock.this.y, HostBlock.this.z, true).lines[index];
            }

            @Override
            public Component set(int index, Component line) {
                Component[] lines = HostBlock.this.world.stored(HostBlock.this.x, HostBlock.this.y, HostBlock.this.z, true).lines;
                Component old = lines[index];
                lines[index] = line == null ? Component.empty() : line;
                return old;
            }

            @Override
            public int size() {
                return 4;
            }
        };
    }

    private class State implements BlockState {

        @Override
        public Block getBlock() {
            return HostBlock.this;
        }

        @Override
        public Material getType() {
            return HostBlock.this.getType();
        }

        @Override
        public Location getLocation() {
            return HostBlock.this.getLocation();
        }

        @Override
        public boolean update() {
            return true;
        }
    }

    private final class SignState extends State implements Sign, SignSide {

        @Override
        public SignSide getSide(Side side) {
            // Both sides return the same lines, while a Bukkit sign keeps separate front and back
            // text.
            return this;
        }

        @Override
        public List<Component> lines() {
            return HostBlock.this.lines();
        }

        @Override
        public Component line(int index) {
            return lines().get(index);
        }

        @Override
        public void line(int index, Component line) {
            lines().set(index, line);
        }
    }
}
