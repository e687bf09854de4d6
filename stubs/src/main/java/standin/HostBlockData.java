// Stand-in server: a block's material and its state string.
package standin;

import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.StructureRotation;

/** Block data as a material plus the bracketed state text, e.g. {@code minecraft:oak_stairs[facing=north]}. */
final class HostBlockData implements BlockData {

    private final Material material;
    private String state;

    HostBlockData(Material material, String state) {
        this.material = material;
        this.state = state == null ? "" : state;
    }

    /** Parses {@code [minecraft:]name[state]}; unknown or non-block names throw IllegalArgumentException. */
    static HostBlockData parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Empty block data");
        }
        String trimmed = text.trim();
        int bracket = trimmed.indexOf('[');
        String name = bracket < 0 ? trimmed : trimmed.substring(0, bracket);
        String state = bracket < 0 ? "" : trimmed.substring(bracket);
        // Only the closing bracket is checked; the property names and values inside are not
        // validated, unlike Bukkit, which rejects unknown properties.
        if (bracket >= 0 && !state.endsWith("]")) {
            throw new IllegalArgumentException("Could not parse data: " + text);
        }
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Could not parse data: " + text);
        }
        return new HostBlockData(material, state);
    }

    @Override
    public Material getMaterial() {
        return this.material;
    }

    @Override
    public String getAsString() {
        return "minecraft:" + this.material.name().toLowerCase(Locale.ROOT) + this.state;
    }

    @Override
    public boolean matches(BlockData data) {
        return data != null && data.getMaterial() == this.material
                && (!(data instanceof HostBlockData other) || other.state.isEmpty() || other.state.equals(this.state));
    }

    @Override
    public void rotate(StructureRotation rotation) {
        // Facing states are kept as text; rotation turns the compass ones.
        String[] faces = {"north", "east", "south", "west"};
        int turns = switch (rotation) {
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
            default -> 0;
        };
        // Only the first compass facing is turned; other rotatable properties, such as axis or
        // sign rotation, stay unchanged, unlike Bukkit.
        for (int i = 0; i < faces.length; i++) {
            if (this.state.contains("facing=" + faces[i])) {
                this.state = this.state.replace("facing=" + faces[i], "facing=" + faces[(i + turns) % 4]);
                return;
            }
        }
    }

    @Override
    public HostBlockData clone() {
        return new HostBlockData(this.material, this.state);
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
