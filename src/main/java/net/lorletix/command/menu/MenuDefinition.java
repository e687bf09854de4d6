package net.lorletix.command.menu;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.command.requirement.RequirementList;
import net.lorletix.command.script.Script;

import org.bukkit.Material;

/**
 * One menu as configured.
 */
public final class MenuDefinition {

    public String name = "";

    /** The file it was read from. */
    public String file = "";

    public String title = "";
    public int rows = 3;

    /** Command that opens it. */
    public String openCommand;
    public String openPermission;

    public RequirementList openRequirements = RequirementList.EMPTY;

    public String openSound;
    public String closeSound;

    public int updateInterval = 0;

    /**
     * On by default, which also disables input slots and outside inserts.
     */
    public boolean cancelClicks = true;
    public boolean closeOnClick = false;

    /**
     * Slots that receive an item instead of being a button.
     *
     * <p>Ignored when {@link #cancelClicks} is on, which it is by
     * default.</p>
     */
    public int[] inputSlots = new int[0];

    public Script openActions = Script.EMPTY;
    public Script closeActions = Script.EMPTY;

    // ─── Background ──────────────────────────────────────────────────────────
    public Material fillerMaterial;
    public String fillerName = " ";
    public int[] fillerSlots = new int[0];

    // ─── Items ──────────────────────────────────────────────────────────────
    public final List<MenuItemDefinition> items = new ArrayList<>();

    // ─── Navigation ──────────────────────────────────────────────────────────
    public final Navigation navigation = new Navigation();

    public int size() {
        // Clamped to 1 to 6 rows of 9: rows 0 gives 9, rows 7 gives 54, rows 3 gives 27.
        return Math.max(9, Math.min(54, rows * 9));
    }

    /** The first item with its own {@code source}, or null. */
    public MenuItemDefinition dynamicItem() {
        // Only the first dynamic item drives the entries and the page count; later dynamic items
        // show the same entries.
        for (MenuItemDefinition item : items) {
            if (item.dynamic()) {
                return item;
            }
        }
        return null;
    }

    public boolean animated() {
        for (MenuItemDefinition item : items) {
            if (item.animated()) {
                return true;
            }
        }
        return false;
    }

    /** The id used for this menu's execution contexts. */
    public String id() {
        // Used for contexts derived by views of this menu, e.g. "menu:shop".
        return "menu:" + name;
    }

    /**
     * Slots, materials and names of the previous, next, close and back
     * buttons; a negative slot leaves the button out.
     */
    public static final class Navigation {
        /**
         * A negative slot leaves that button out, so none show by default.
         */
        public int previousSlot = -1;
        public int nextSlot = -1;
        public int closeSlot = -1;
        public int backSlot = -1;

        public Material previousMaterial = Material.ARROW;
        public Material nextMaterial = Material.ARROW;
        public Material closeMaterial = Material.BARRIER;
        public Material backMaterial = Material.OAK_DOOR;

        public String previousName = "";
        public String nextName = "";
        public String closeName = "";
        public String backName = "";
    }
}
