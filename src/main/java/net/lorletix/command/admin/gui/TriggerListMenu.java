/*
 * Lists every registered trigger as a six-row paged inventory, with its source file, event, fire
 * count, filters, cancel flag and cooldown in the lore. A right click closes the menu and fires
 * the trigger by name on a short delay, with a manual execution context for the viewer. Any other
 * click needs the edit permission and flips the trigger's enabled flag on the definition object
 * itself, then redraws. A bottom-row icon lists the trigger families the trigger service reports
 * as active.
 */
package net.lorletix.command.admin.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.gui.PaginatedMenu;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.trigger.TriggerDefinition;
import net.lorletix.command.trigger.TriggerType;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class TriggerListMenu extends PaginatedMenu {

    /**
     * Copied once in the constructor, so triggers added or removed later only appear in a new
     * menu; the definitions themselves are shared with the trigger service.
     */
    private final List<TriggerDefinition> triggers;

    public TriggerListMenu(CommandCore core, Player viewer) {
        super(core, viewer);
        triggers = new ArrayList<>(core.triggers().all().values());
    }

    @Override protected Component title() { return pageTitle("admin.gui.triggers.title"); }

    @Override protected int rows() { return 6; }

    @Override protected int total() { return triggers.size(); }

    @Override
    protected void drawEntry(int index, int slot) {
        TriggerDefinition trigger = triggers.get(index);
        List<Component> lore = new ArrayList<>();
        lore.add(mini("&8" + trigger.file()));
        lore.add(text("admin.gui.triggers.event", "event", trigger.type().key()));
        lore.add(text("admin.gui.triggers.fired", "count", trigger.fired()));
        // Each filter entry becomes its own lore line, for example two filters give two "key =
        // value" lines.
        if (!trigger.filters().isEmpty()) {
            for (Map.Entry<String, String> filter : trigger.filters().entrySet()) {
                lore.add(text("admin.gui.triggers.filter", "key", filter.getKey(), "value", filter.getValue()));
            }
        }
        if (trigger.cancel()) lore.add(text("admin.gui.triggers.cancels"));
        // A cooldown of zero or less adds no line.
        if (trigger.cooldownMillis() > 0) {
            lore.add(text("admin.gui.triggers.cooldown", "value",
                    core.messages().duration(viewer, trigger.cooldownMillis())));
        }
        lore.add(Component.empty());
        // The hint lines differ by state so the lore tells the viewer whether a left click will
        // enable or disable.
        lore.addAll(lore(trigger.enabled() ? "admin.gui.triggers.actions-on" : "admin.gui.triggers.actions-off"));

        set(slot, ItemBuilder.of(trigger.enabled() ? Material.REDSTONE_TORCH : Material.LEVER)
                        .name(mini((trigger.enabled() ? "&f" : "&8") + trigger.name()))
                        .lore(lore).hideAll().build(), event -> {
            if (event.isRightClick()) {
                click();
                // The menu is closed first and the firing is scheduled with a delay of 2, so the
                // trigger's actions run after the inventory has gone.
                close();
                core.scheduler().entityLater(viewer, () -> core.triggers()
                        .fireByName(trigger.name(), new ExecContext(core, viewer, "manual")), 2L);
                return;
            }
            // Only left and other non-right clicks reach here; viewers without the edit permission
            // get the error cue and no change.
            if (!viewer.hasPermission("shadowcommand.edit")) {
                error();
                return;
            }
            // Mutates the shared definition, so the change takes effect in the trigger service at
            // once, and refresh() redraws the icon and material.
            trigger.enabled(!trigger.enabled());
            success();
            refresh();
        });
    }

    @Override
    protected void decorate() {
        List<Component> lore = new ArrayList<>();
        for (TriggerType.Family family : core.triggers().activeFamilies()) {
            lore.add(mini("&8- &7" + family.name().toLowerCase(Locale.ROOT)));
        }
        if (lore.isEmpty()) lore.add(text("admin.gui.triggers.no-listeners"));
        set((rows() - 1) * 9 + 2, ItemBuilder.of(Material.OBSERVER)
                .name(text("admin.gui.triggers.listeners"))
                .lore(lore).hideAll().build());
    }

    @Override
    protected void drawEmpty() {
        set(22, ItemBuilder.of(Material.COBWEB)
                .name(text("admin.gui.triggers.empty"))
                .lore(lore("admin.gui.triggers.empty-lore")).hideAll().build());
    }
}
