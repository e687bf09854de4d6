/*
 * Shows all registered commands as paged blocks, optionally narrowed by a lowercase substring of
 * the full name. reload() fills a list from core.commands().all(), and total() and drawEntry read
 * that list by index. Left click opens CommandEditMenu, right click runs the command, and shift
 * plus right click toggles enabled through ContentWriter. The bottom row holds a filter button and
 * a create button that hands the new name to "scmd new".
 */
package net.lorletix.command.admin.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;
import net.lorletix.command.admin.ContentWriter;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.gui.PaginatedMenu;
import net.lorletix.command.custom.CustomCommand;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * All commands as coloured blocks: the state of a command is shown by the
 * colour of its block, the details below it.
 */
public final class CommandListMenu extends PaginatedMenu {

    /**
     * Snapshot of the commands; only reload() rebuilds it, which happens in the constructor and
     * after the filter changes.
     */
    private List<CustomCommand> commands;
    /**
     * An empty filter keeps every command. It is stored in lowercase so contains compares
     * lowercase with lowercase.
     */
    private String filter = "";

    public CommandListMenu(CommandCore core, Player viewer) {
        super(core, viewer);
        // Fills commands before any page is drawn, since total() and drawEntry read it.
        reload();
    }

    private void reload() {
        commands = new ArrayList<>();
        for (CustomCommand command : core.commands().all()) {
            // With filter "sp", a command named "Spawn" is lowercased to "spawn", which contains
            // "sp", so it is kept.
            if (!filter.isEmpty() && !command.fullName().toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            commands.add(command);
        }
    }

    @Override
    protected Component title() {
        return pageTitle("admin.gui.commands.title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected int total() {
        return commands.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        CustomCommand command = commands.get(index);

        // A command with no run lines and no subcommands counts as broken: it gets orange and a
        // glow, whatever its enabled state.
        boolean broken = command.run().isEmpty() && command.subcommands().isEmpty();
        Material material = broken ? Material.ORANGE_CONCRETE
                : command.enabled() ? Material.LIME_CONCRETE
                : Material.RED_CONCRETE;

        List<Component> lore = new ArrayList<>();
        lore.add(mini("&8" + command.file()));
        lore.add(text("admin.gui.commands.permission",
                "value", command.permission() == null ? "-" : command.permission()));
        if (!command.aliases().isEmpty()) {
            lore.add(text("admin.gui.commands.aliases",
                    "value", String.join(", ", command.aliases())));
        }
        lore.add(text("admin.gui.commands.script-size",
                "lines", command.run().size(), "subcommands", command.subcommands().size()));
        if (command.cooldownMillis() > 0) {
            lore.add(text("admin.gui.commands.cooldown", "value",
                    core.messages().duration(viewer, command.cooldownMillis())));
        }
        if (!command.cost().free()) {
            lore.add(text("admin.gui.commands.cost", "value",
                    command.cost().describe(core.messages(), viewer)));
        }
        // Usage count comes from core.stats(), looked up by the command id.
        lore.add(text("admin.gui.commands.uses",
                "count", core.stats().uses(command.id())));
        lore.add(Component.empty());
        lore.addAll(lore(command.enabled() ? "admin.gui.commands.actions-on" : "admin.gui.commands.actions-off"));

        set(slot, ItemBuilder.of(material)
                .name(mini((command.enabled() ? "&f" : "&8") + "/" + command.fullName()))
                .lore(lore)
                .glow(broken)
                .hideAll()
                .build(), event -> {
            // Shift plus right is tested first, because a shift right click is also a right click
            // and would otherwise run the command.
            if (event.isShiftClick() && event.isRightClick()) {
                // shift + right click toggles the command in place
                if (!viewer.hasPermission("shadowcommand.edit")) {
                    error();
                    return;
                }
                boolean now = !command.enabled();
                // The file is written first; the flag on the shared command object is flipped only
                // if that succeeds, then the page is redrawn.
                if (new ContentWriter(core)
                        .setValue(command, "enabled", now, viewer.getName())) {
                    command.enabled(now);
                    success();
                    refresh();
                } else {
                    error();
                }
            } else if (event.isRightClick()) {
                // right click runs the command
                click();
                // The menu is closed before the delayed run, so the command runs with no inventory
                // open.
                close();
                // two ticks later, after the menu has closed
                core.scheduler().entityLater(viewer, () ->
                        core.commands().execute(command, viewer, new String[0], 0), 2L);
            } else {
                click();
                // parent(this) makes back in the edit page return to this list with its page and
                // filter kept.
                openLater(new CommandEditMenu(core, viewer, command).parent(this));
            }
        });
    }

    @Override
    protected void decorate() {
        // First slot of the last row: with six rows, (6 - 1) * 9 = 45, so the filter sits at 47
        // and create at 51.
        int bottom = (rows() - 1) * 9;

        set(bottom + 2, ItemBuilder.of(Material.HOPPER)
                .name(text("admin.gui.commands.filter"))
                .lore(List.of(text("admin.gui.filter-now",
                        "filter", filter.isEmpty() ? core.messages().text(viewer, "admin.gui.none") : filter)))
                .hideAll()
                .build(), event -> {
            click();
            core.input().request(viewer, core.messages().text(viewer, "admin.prompt.filter"), value -> {
                // "-" clears the filter. The page goes back to 0 because the filtered list can be
                // shorter than the old page offset.
                filter = value.trim().equalsIgnoreCase("-") ? "" : value.trim().toLowerCase(Locale.ROOT);
                page = 0;
                reload();
                open();
            }, this::open);
        });

        set(bottom + 6, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(text("admin.gui.commands.create"))
                .lore(lore("admin.gui.commands.create-lore"))
                .hideAll()
                .build(), event -> {
            if (!viewer.hasPermission("shadowcommand.edit")) {
                error();
                return;
            }
            click();
            core.input().request(viewer, core.messages().text(viewer, "admin.prompt.new-command"), value -> {
                // Trimmed, lowercased and stripped of slashes: "/Warp " becomes "warp". An empty
                // result just reopens the list.
                String name = value.trim().toLowerCase(Locale.ROOT).replace("/", "");
                if (name.isEmpty()) {
                    open();
                    return;
                }
                // create it through /scmd new
                close();
                // performCommand runs as the viewer, so creation goes through the command's own
                // handling and permission checks.
                core.scheduler().entityLater(viewer, () ->
                        viewer.performCommand("scmd new " + name), 2L);
            }, this::open);
        });
    }

    @Override
    protected void drawEmpty() {
        set(22, ItemBuilder.of(Material.COBWEB)
                .name(text("admin.gui.commands.empty"))
                .lore(lore("admin.gui.commands.empty-lore"))
                .hideAll()
                .build());
    }
}
