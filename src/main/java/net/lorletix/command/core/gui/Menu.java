package net.lorletix.command.core.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest menu shown to one player. The menu is the holder of its own
 * inventory, which is how {@link MenuManager} finds it from an event; clicks
 * reach the handler given to {@link #set(int, ItemStack, Consumer)} for that
 * slot.
 */
public abstract class Menu implements InventoryHolder {

    protected final CommandCore core;
    protected final Player viewer;

    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();
    private Inventory inventory;
    private Menu parent;

    /** Draws nothing: subclasses set the state title(), rows() and build() read after this returns. */
    protected Menu(CommandCore core, Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    protected abstract Component title();

    protected abstract int rows();

    protected abstract void build();

    /**
     * Builds a new inventory, with the current title, and shows it. Called again on the same
     * menu, it shows the content as it is now.
     */
    public void open() {
        inventory = Bukkit.createInventory(this, size(), title());
        handlers.clear();
        build();
        viewer.openInventory(inventory);
    }

    /**
     * Redraws the same inventory in place; does nothing before the inventory exists. Slots where
     * items may move keep them, so the redraw's placeholders still count what was deposited.
     */
    public void refresh() {
        if (inventory == null) {
            return;
        }
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (!allowsItemMovement(slot)) {
                inventory.setItem(slot, null);
            }
        }
        handlers.clear();
        build();
    }

    /** Opens the menu again next tick, so a new title shows. For use inside click handlers. */
    protected void reopen() {
        core.scheduler().entity(viewer, this::open);
    }

    /** Opens another menu next tick, after the click that asked for it. */
    protected void openLater(Menu menu) {
        core.scheduler().entity(viewer, menu::open);
    }

    /** Closes the viewer's inventory; {@link #onClose()} follows from the close event. */
    protected void close() {
        viewer.closeInventory();
    }

    /** Back to the parent menu, or closed when there is none. */
    protected void back() {
        if (parent == null) {
            close();
        } else {
            openLater(parent);
        }
    }

    /** Runs on every close of this menu's inventory. */
    public void onClose() {
    }

    public Menu parent() {
        return parent;
    }

    public Menu parent(Menu parent) {
        this.parent = parent;
        return this;
    }

    /**
     * The inventory of the last open(). A view is registered before it opens, so an empty one of
     * the right size is made when asked for earlier; it has no title, because the title's
     * placeholders may ask for this inventory.
     */
    @Override
    public Inventory getInventory() {
        if (inventory == null) {
            inventory = Bukkit.createInventory(this, size(), Component.empty());
        }
        return inventory;
    }

    protected boolean hasInventory() {
        return inventory != null;
    }

    // -- drawing -------------------------------------------------------------

    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> onClick) {
        // Slots outside the inventory are skipped, so a layout with fewer rows does not fail.
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, item);
        if (onClick == null) {
            handlers.remove(slot);
        } else {
            handlers.put(slot, onClick);
        }
    }

    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    /** Fills the outer ring of slots with a nameless pane. */
    protected void frame(Material material) {
        ItemStack pane = blank(material);
        for (int slot : Slots.parse("border", size() / 9)) {
            set(slot, pane);
        }
    }

    /** Puts the item in every slot that is still empty. */
    protected void fillEmpty(ItemStack filler) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack there = inventory.getItem(slot);
            if (there == null || there.getType().isAir()) {
                set(slot, filler);
            }
        }
    }

    // -- text ----------------------------------------------------------------

    /** A bundle message in the viewer's language. */
    protected Component text(String key, Object... placeholders) {
        return core.messages().render(viewer, key, placeholders);
    }

    /** A bundle message in the viewer's language, one component per line. */
    protected List<Component> lore(String key, Object... placeholders) {
        return MenuLayout.lines(core.messages(), viewer, key, placeholders);
    }

    /** Text with colour codes and tags, as written. */
    protected Component mini(String text) {
        return core.messages().parse(text);
    }

    // -- sounds --------------------------------------------------------------

    protected void click() {
        viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.0f);
    }

    protected void success() {
        viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.2f);
    }

    protected void error() {
        viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
    }

    protected void bigSuccess() {
        viewer.playSound(viewer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.2f);
    }

    // -- item movement, read by MenuManager ------------------------------------

    /** Whether a click on this raw top slot may move items. */
    public boolean allowsItemMovement(int rawSlot) {
        return false;
    }

    /** Whether shift-clicks from the player's own inventory may put items in. */
    public boolean allowsExternalInsert() {
        return false;
    }

    /** Places what it can of a shift-clicked stack and returns the rest. */
    public ItemStack acceptFromOutside(ItemStack stack) {
        return stack;
    }

    // -- package --------------------------------------------------------------

    /** Whether this inventory is the one the menu shows now, not one replaced by a later open(). */
    boolean shows(Inventory other) {
        return inventory != null && inventory == other;
    }

    /** Runs the handler of the clicked top slot, if any. */
    void clicked(InventoryClickEvent event) {
        Consumer<InventoryClickEvent> handler = handlers.get(event.getRawSlot());
        if (handler != null) {
            handler.accept(event);
        }
    }

    static ItemStack blank(Material material) {
        return ItemBuilder.of(material).name(Component.text(" ")).hideAll().build();
    }

    private int size() {
        // A chest holds 1 to 6 rows.
        return Math.max(1, Math.min(6, rows())) * 9;
    }
}
