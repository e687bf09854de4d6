package net.lorletix.command.menu;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.command.requirement.RequirementList;
import net.lorletix.command.script.Script;

import org.bukkit.Material;

/**
 * An item of a menu: static, or filled per entry by its {@code source}.
 *
 * <p>What a click does goes through {@link #clicks}, a
 * {@link Script Script} per kind of click.</p>
 */
public final class MenuItemDefinition {

    /** A look shown when its requirements pass. */
    public record State(RequirementList requirements, Look look) {}

    /** How the item is drawn: material, name, lore, amount. */
    public static final class Look {
        /**
         * Stone when no material is configured.
         */
        public Material material = Material.STONE;
        public String name = "";
        public List<String> lore = List.of();
        /** A number or a placeholder, resolved when drawn. */
        public String amount = "1";
        public boolean glow;
        public int modelData;
        /** Skull owner; placeholders are resolved. */
        public String head;
        public boolean hideAttributes = true;
    }

    /** Key of the item, part of its click cooldown key. */
    public String key = "";

    public int[] slots = new int[0];

    public int priority;

    public Look look = new Look();

    /** The first state whose requirements pass is shown; none passing hides the item. */
    public List<State> states = List.of();

    /** Frames, when the item animates instead of having states. */
    public List<Look> frames = List.of();
    /** Ticks on screen per frame. */
    public int frameInterval = 5;

    public RequirementList viewRequirements = RequirementList.EMPTY;

    public RequirementList clickRequirements = RequirementList.EMPTY;
    /** Shown when a click does not pass: the reason, not "no". */
    public String clickDeny;
    public String clickSound;
    /** Cooldown between clicks on this item. */
    public long clickCooldownMillis;
    /** Whether a click closes the menu before its script runs. */
    public boolean closeOnClick;

    /**
     * What to do, indexed by how it was clicked.
     *
     * <p>{@link ClickKind#ANY} is used when the kind clicked has no
     * script of its own.</p>
     */
    public final Map<ClickKind, Script> clicks = new LinkedHashMap<>();

    /** Where the entries come from; when set, the item is dynamic. */
    public String source;
    public String sourceValue;
    public String sourceSort = "none";
    public String sourceFilter;

    public boolean dynamic() {
        // A blank source leaves the item static.
        return source != null && !source.isBlank();
    }

    public boolean animated() {
        return !frames.isEmpty();
    }
}
