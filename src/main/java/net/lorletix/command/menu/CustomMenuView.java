/*
 * Draws a configured menu for one viewer and sends its clicks to scripts. Each build reads the
 * first dynamic item's entries, draws the filler, then every item, either static or paged from
 * those entries, then the navigation buttons. lookOf picks a state, a frame or the plain look, and
 * render turns it into a stack, resolving placeholders through the context. The view keeps page,
 * animationFrame and entries, and writes the menu_page and menu_pages extras into its own context.
 * tick advances the animation and redraws until onClose marks the view closing. When clicks are
 * not cancelled, the input slots take items, keep them across redraws and give them back on close.
 */
package net.lorletix.command.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.gui.Menu;
import net.lorletix.command.core.text.MessageService;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.text.Text;
import net.lorletix.command.core.util.Items;
import net.lorletix.command.menu.source.Sources;
import net.lorletix.command.requirement.RequirementList;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.Script;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The live view of a {@link MenuDefinition} for one player.
 *
 * <p>Clicks run the item's {@link Script}
 * through the engine; entries of a dynamic item come from
 * {@link Sources}.</p>
 */
public final class CustomMenuView extends Menu {

    private final MenuDefinition definition;
    /**
     * Derived from the caller's context in the constructor, so extras written here stay in this
     * view's scope.
     */
    private final ExecContext context;

    /**
     * Zero-based; shown to players as page + 1.
     */
    private int page;
    /**
     * Counts calls to tick and is never reset; lookOf reduces it modulo the frame count.
     */
    private int animationFrame;
    /**
     * Set by onClose so that tick stops redrawing.
     */
    private boolean closing;

    /** The entries of the dynamic item, read again on every build. */
    private List<Sources.Entry> entries = List.of();

    public CustomMenuView(CommandCore core, Player viewer, MenuDefinition definition, ExecContext context) {
        super(core, viewer);
        this.definition = definition;
        this.context = context.derive(definition.id());
    }

    public MenuDefinition definition() { return definition; }
    public ExecContext context() { return context; }
    public int page() { return page; }

    @Override
    protected Component title() {
        // Extras are set before the title is resolved so it can show the page. pages() counts from
        // the last entries read, so it gives 1 before any build.
        context.extra("menu_page", String.valueOf(page + 1));
        context.extra("menu_pages", String.valueOf(pages()));
        return core.messages().parse(context.resolve(definition.title));
    }

    @Override protected int rows() { return definition.rows; }

    @Override
    protected void build() {
        // Set first so that resolving the dynamic source can already see the page.
        context.extra("menu_page", String.valueOf(page + 1));

        // Entries are read before the page count, which depends on them.
        MenuItemDefinition dynamic = definition.dynamicItem();
        if (dynamic != null) {
            // Only the first dynamic item's source is read. Without one, entries keep their last
            // value, which starts empty.
            entries = Sources.entries(core, dynamic, context);
        }
        context.extra("menu_pages", String.valueOf(pages()));

        // Filler, then items, then navigation are drawn in that order, so on a shared slot the
        // last one set is what shows.
        if (definition.fillerMaterial != null) {
            ItemStack filler = ItemBuilder.of(definition.fillerMaterial)
                    .name(core.messages().parse(definition.fillerName))
                    .hideAll()
                    .build();
            // One filler stack is built and reused for every filler slot.
            for (int slot : definition.fillerSlots) {
                set(slot, filler);
            }
        }

        for (MenuItemDefinition item : definition.items) {
            if (item.dynamic()) {
                // Every dynamic item pages through the same entries, those of the first dynamic
                // item.
                drawDynamic(item);
            } else {
                drawStatic(item);
            }
        }

        // Drawn last, once entries and the page count are up to date.
        drawNavigation();
    }

    //----------------------------------------------------------------
    // Drawing
    //----------------------------------------------------------------

    private void drawStatic(MenuItemDefinition item) {
        // A failing view requirement leaves the item's slots as the filler left them.
        if (!item.viewRequirements.passes(context)) {
            return;
        }
        MenuItemDefinition.Look look = lookOf(item);
        // A null look means no state passed, so the item is hidden.
        if (look == null) {
            return;
        }
        // All slots of a static item share one stack and the view context.
        ItemStack stack = render(look, context);
        for (int slot : item.slots) {
            set(slot, stack, event -> onClick(item, event, context));
        }
    }

    private void drawDynamic(MenuItemDefinition item) {
        if (!item.viewRequirements.passes(context)) {
            return;
        }
        // Each slot shows one entry, so the slot count is the page size.
        int perPage = item.slots.length;
        if (perPage == 0) {
            return;
        }

        for (int i = 0; i < perPage; i++) {
            // For example, with 7 slots on the third page (page 2) the indexes run 14 to 20. With
            // 17 entries, only slots 0 to 2 are filled before the break.
            int index = page * perPage + i;
            if (index >= entries.size()) {
                break;
            }
            Sources.Entry entry = entries.get(index);

            // A scope per entry, so one entry's extras do not leak
            // into the next.
            ExecContext scoped = context.derive(definition.id());
            for (Map.Entry<String, String> extra : entry.extras().entrySet()) {
                scoped.extra(extra.getKey(), extra.getValue());
            }
            // Set after the source's extras, so it overrides any extra also named "entry".
            scoped.extra("entry", entry.value());

            // State requirements are checked against the view context, not this entry's scope.
            MenuItemDefinition.Look look = lookOf(item);
            if (look == null) {
                continue;
            }
            // The click handler captures this entry's scope, so its script sees the entry's
            // extras.
            ItemStack stack = render(look, scoped);
            set(item.slots[i], stack, event -> onClick(item, event, scoped));
        }
    }

    /** Which look is on screen: a state, a frame, or the plain one. */
    private MenuItemDefinition.Look lookOf(MenuItemDefinition item) {
        // States take precedence over frames. The first state with no requirements, or with
        // passing ones, wins; if none passes the item is hidden.
        if (!item.states.isEmpty()) {
            for (MenuItemDefinition.State state : item.states) {
                if (state.requirements().isEmpty() || state.requirements().passes(context)) {
                    return state.look();
                }
            }
            return null;
        }
        if (item.animated()) {
            // For example, with frameInterval 5, 3 frames and animationFrame 12: 12 / 5 = 2, and 2
            // % 3 = 2, so the third frame shows. An interval of 0 or less is treated as 1.
            int index = (animationFrame / Math.max(1, item.frameInterval)) % item.frames.size();
            return item.frames.get(index);
        }
        return item.look;
    }

    private ItemStack render(MenuItemDefinition.Look look, ExecContext scoped) {
        // The amount text is resolved first, so a placeholder can set the stack size; the number
        // is then narrowed to int.
        ItemBuilder builder = ItemBuilder.of(look.material, (int) NumberUtil.toLong(scoped.resolve(look.amount), 1));

        // A blank name leaves the material's own name.
        if (!look.name.isBlank()) {
            builder.name(core.messages().parse(scoped.resolve(look.name)));
        }

        if (!look.lore.isEmpty()) {
            List<Component> lore = new ArrayList<>(look.lore.size());
            for (String line : look.lore) {
                lore.add(core.messages().parse(scoped.resolve(line)));
            }
            builder.lore(lore);
        }

        if (look.glow) {
            builder.glow(true);
        }
        // 0 or less means no model data is set.
        if (look.modelData > 0) {
            builder.modelData(look.modelData);
        }
        if (look.head != null && !look.head.isBlank()) {
            // The owner name is resolved, then stripped of formatting before it is used for the
            // skull.
            builder.skullOwner(Text.strip(scoped.resolve(look.head)));
        }
        if (look.hideAttributes) {
            builder.hideAll();
        }

        return builder.build();
    }

    private void drawNavigation() {
        MenuDefinition.Navigation navigation = definition.navigation;
        // With 17 entries and 7 slots there are 3 pages, so maxPage is 2.
        int maxPage = pages() - 1;

        // Previous appears only after the first page and next only before the last. Each changes
        // page and then refreshes, which rebuilds the whole view.
        if (navigation.previousSlot >= 0 && page > 0) {
            set(navigation.previousSlot, ItemBuilder.of(navigation.previousMaterial)
                    .name(name(navigation.previousName, "common.page.previous"))
                    .hideAll()
                    .build(), event -> {
                page--;
                click();
                refresh();
            });
        }

        if (navigation.nextSlot >= 0 && page < maxPage) {
            set(navigation.nextSlot, ItemBuilder.of(navigation.nextMaterial)
                    .name(name(navigation.nextName, "common.page.next"))
                    .hideAll()
                    .build(), event -> {
                page++;
                click();
                refresh();
            });
        }

        // Close shows only with no parent and back only with one, so both may share a slot.
        if (navigation.closeSlot >= 0 && parent() == null) {
            set(navigation.closeSlot, ItemBuilder.of(navigation.closeMaterial)
                    .name(name(navigation.closeName, "common.close"))
                    .hideAll()
                    .build(), event -> {
                click();
                close();
            });
        }

        if (navigation.backSlot >= 0 && parent() != null) {
            set(navigation.backSlot, ItemBuilder.of(navigation.backMaterial)
                    .name(name(navigation.backName, "common.back"))
                    .hideAll()
                    .build(), event -> {
                click();
                back();
            });
        }
    }

    /**
     * A written name is resolved and parsed with page and pages placeholders; otherwise the
     * message under fallbackKey is used with the same values.
     */
    private Component name(String written, String fallbackKey) {
        if (written != null && !written.isBlank()) {
            return core.messages().parse(context.resolve(written), "page", String.valueOf(page + 1), "pages", String.valueOf(pages()));
        }
        return text(fallbackKey, "page", String.valueOf(page + 1), "pages", String.valueOf(pages()));
    }

    private int pages() {
        MenuItemDefinition dynamic = definition.dynamicItem();
        if (dynamic == null || dynamic.slots.length == 0) {
            return 1;
        }
        // For example, 17 entries over 7 slots give ceil(2.43) = 3 pages. No entries still give 1.
        return Math.max(1, (int) Math.ceil((double) entries.size() / dynamic.slots.length));
    }

    //----------------------------------------------------------------
    // Clicks
    //----------------------------------------------------------------

    private void onClick(MenuItemDefinition item, InventoryClickEvent event, ExecContext scoped) {
        // A script for the exact kind clicked comes first; the ANY script is the fallback.
        ClickKind kind = ClickKind.of(event.getClick());
        Script script = item.clicks.get(kind);
        if (script == null) {
            script = item.clicks.get(ClickKind.ANY);
        }
        if (script == null || script.isEmpty()) {
            return;
        }

        // A cooldown per item of this menu, for the owner of the context.
        if (item.clickCooldownMillis > 0) {
            // The key holds the menu name and item key, and the cooldown belongs to the context
            // owner. It starts here, before requirements are checked.
            String key = "menuclick:" + definition.name + ":" + item.key;
            long left = core.cooldowns().remaining(scoped.owner(), key);
            if (left > 0) {
                error();
                return;
            }
            core.cooldowns().set(scoped.owner(), key, item.clickCooldownMillis, false);
        }

        // Requirements decide if the click runs, and say why.
        RequirementList.Entry failed = item.clickRequirements.check(scoped);
        if (failed != null) {
            // A written deny text is resolved and sent raw. Without one, the requirement list
            // explains the failed entry itself.
            if (item.clickDeny != null && !item.clickDeny.isBlank()) {
                core.messages().sendRaw(viewer, scoped.resolve(item.clickDeny));
            } else {
                item.clickRequirements.deny(scoped, failed);
            }
            error();
            return;
        }

        if (item.clickSound != null && !item.clickSound.isBlank()) {
            // An item sound replaces the default click; an unknown sound name plays nothing.
            Sound sound = MessageService.soundOf(item.clickSound);
            if (sound != null) {
                viewer.playSound(viewer.getLocation(), sound, 0.6f, 1.2f);
            }
        } else {
            click();
        }

        // Either the item or the menu setting closes the view before the script starts.
        if (item.closeOnClick || definition.closeOnClick) {
            close();
        }

        // A fresh scope for the run keeps the script's extras out of the entry's scope.
        ExecContext run = scoped.derive(definition.id());
        run.extra("menu_page", String.valueOf(page + 1));
        core.engine().start(script, run);
    }

    @Override
    public boolean allowsItemMovement(int rawSlot) {
        // Cancelled clicks win over any input slots. Otherwise only the listed raw slots allow
        // movement.
        if (definition.cancelClicks) {
            return false;
        }
        for (int slot : definition.inputSlots) {
            if (slot == rawSlot) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean allowsExternalInsert() {
        return !definition.cancelClicks;
    }

    @Override
    public ItemStack acceptFromOutside(ItemStack stack) {
        // The stack comes back unchanged when nothing can be taken.
        if (definition.cancelClicks || definition.inputSlots.length == 0 || stack == null) {
            return stack;
        }
        Inventory inventory = getInventory();
        // The smaller of the item's and the inventory's stack limits caps each slot.
        int limit = Math.min(stack.getMaxStackSize(), inventory.getMaxStackSize());

        // Into a stack already inside first, then into an empty slot:
        // whatever does not fit goes back.
        for (int slot : definition.inputSlots) {
            if (stack.getAmount() <= 0) {
                break;
            }
            // Slots outside the inventory are skipped in both passes.
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }
            ItemStack there = inventory.getItem(slot);
            if (there == null || there.getType().isAir() || !there.isSimilar(stack)) {
                continue;
            }
            int moved = Math.min(limit - there.getAmount(), stack.getAmount());
            if (moved > 0) {
                ItemStack joined = there.clone();
                joined.setAmount(there.getAmount() + moved);
                inventory.setItem(slot, joined);
                stack.setAmount(stack.getAmount() - moved);
            }
        }
        for (int slot : definition.inputSlots) {
            if (stack.getAmount() <= 0) {
                break;
            }
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }
            ItemStack there = inventory.getItem(slot);
            if (there == null || there.getType().isAir()) {
                int moved = Math.min(limit, stack.getAmount());
                ItemStack placed = stack.clone();
                placed.setAmount(moved);
                inventory.setItem(slot, placed);
                stack.setAmount(stack.getAmount() - moved);
            }
        }
        return stack;
    }

    @Override
    public void refresh() {
        // Without input slots, with clicks cancelled, or with no inventory yet, the plain refresh
        // is enough.
        if (definition.cancelClicks || definition.inputSlots.length == 0 || !hasInventory()) {
            super.refresh();
            return;
        }
        // The redraw would wipe the input slots: keep what was
        // deposited and put it back afterwards.
        Inventory inventory = getInventory();
        Map<Integer, ItemStack> deposited = new HashMap<>();
        for (int slot : definition.inputSlots) {
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                // The items are cloned before the redraw replaces the slot contents.
                deposited.put(slot, item.clone());
            }
        }

        super.refresh();

        for (Map.Entry<Integer, ItemStack> entry : deposited.entrySet()) {
            inventory.setItem(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Left empty on purpose, so the filler from build is the only background.
     */
    @Override
    protected void frame(Material material) {
        // No frame: the filler drawn in build() is the background.
    }

    //----------------------------------------------------------------
    // Life
    //----------------------------------------------------------------

    /** One tick of this view: advances the animation and redraws, unless closing. */
    public void tick() {
        // The frame advances even while closing, but no redraw follows.
        animationFrame++;
        if (closing) {
            return;
        }
        refresh();
        // Pushes the redrawn inventory to the client.
        viewer.updateInventory();
    }

    @Override
    public void open() {
        // Sound and open actions come after the inventory is opened; the actions run in a fresh
        // scope.
        super.open();
        if (definition.openSound != null) {
            Sound sound = MessageService.soundOf(definition.openSound);
            if (sound != null) {
                viewer.playSound(viewer.getLocation(), sound, 0.6f, 1.0f);
            }
        }
        if (!definition.openActions.isEmpty()) {
            core.engine().start(definition.openActions, context.derive(definition.id()));
        }
    }

    @Override
    public void onClose() {
        // Set first so that a tick during close does not redraw.
        closing = true;
        core.menus().forget(viewer, this);

        // Items left in the input slots come back, not into the void.
        if (!definition.cancelClicks && definition.inputSlots.length > 0) {
            for (int slot : definition.inputSlots) {
                if (slot < 0 || slot >= getInventory().getSize()) {
                    continue;
                }
                ItemStack left = getInventory().getItem(slot);
                // Each remaining stack in an input slot goes to the viewer through Items.give.
                if (left != null && !left.getType().isAir()) {
                    Items.give(viewer, left);
                }
            }
        }

        if (definition.closeSound != null) {
            Sound sound = MessageService.soundOf(definition.closeSound);
            if (sound != null) {
                viewer.playSound(viewer.getLocation(), sound, 0.6f, 1.0f);
            }
        }
        if (!definition.closeActions.isEmpty()) {
            core.engine().start(definition.closeActions, context.derive(definition.id()));
        }
    }

    /** Empties the input slots and gives their items to the viewer. */
    public void returnInputItems() {
        for (int slot : definition.inputSlots) {
            if (slot < 0 || slot >= getInventory().getSize()) {
                continue;
            }
            ItemStack left = getInventory().getItem(slot);
            if (left != null && !left.getType().isAir()) {
                // The slot is cleared before the item is given, so it is not in both places.
                getInventory().setItem(slot, null);
                Items.give(viewer, left);
            }
        }
    }

    /** How many items are in the input slots. */
    public int itemsInside() {
        int total = 0;
        for (int slot : definition.inputSlots) {
            if (slot < 0 || slot >= getInventory().getSize()) {
                continue;
            }
            ItemStack item = getInventory().getItem(slot);
            if (item != null && !item.getType().isAir()) {
                // Amounts are summed, so stacks of 32 and 5 count as 37.
                total += item.getAmount();
            }
        }
        return total;
    }
}
