/*
 * Builds a six-row page for one command, where each slot shows one property of the node and its
 * click handler changes it. Every edit writes the YAML file first through ContentWriter.setValue
 * and updates the in-memory CustomCommand only when that write succeeds, so the page never shows a
 * value the file does not hold. Text values are asked for through core.input().request; both the
 * answer callback and the cancel callback reopen this page. Editing slots and delete pass through
 * allowed(), while test run, back and reload do not.
 */
package net.lorletix.command.admin.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;
import net.lorletix.command.ShadowCommandPlugin;
import net.lorletix.command.admin.ContentWriter;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.gui.ConfirmMenu;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.gui.Menu;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.custom.Cost;
import net.lorletix.command.custom.CustomCommand;
import net.lorletix.command.requirement.RequirementList;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Everything about one command. A command is not one value but a whole tree,
 * so the page only shows per-node properties; the script itself lives in its
 * own editing menus.
 */
public final class CommandEditMenu extends Menu {

    /**
     * The node being edited; its setters are called in place after each successful write, so the
     * list menu holding the same object sees the change too.
     */
    private final CustomCommand command;
    private final ContentWriter writer;

    public CommandEditMenu(CommandCore core, Player viewer, CustomCommand command) {
        super(core, viewer);
        this.command = command;
        this.writer = new ContentWriter(core);
    }

    @Override
    protected Component title() {
        return text("admin.gui.edit.title", "command", command.fullName());
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        frame(Material.GRAY_STAINED_GLASS_PANE);

        // enable switch
        set(10, ItemBuilder.of(command.enabled() ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(text(command.enabled() ? "admin.gui.edit.enabled" : "admin.gui.edit.disabled"))
                .lore(lore(command.enabled() ? "admin.gui.edit.enabled-lore" : "admin.gui.edit.disabled-lore"))
                .hideAll()
                .build(), event -> {
            // The permission is checked on each click rather than when the page opens.
            if (!allowed()) return;
            boolean now = !command.enabled();
            // Toggles from the current in-memory state. The file is written first; the object is
            // only changed and the page redrawn when setValue returns true.
            if (writer.setValue(command, "enabled", now, viewer.getName())) {
                command.enabled(now);
                success();
                refresh();
            } else {
                error();
            }
        });

        // script
        set(12, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(text("admin.gui.edit.script"))
                .lore(lore("admin.gui.edit.script-lore", "lines", command.run().size()))
                .hideAll()
                .build(), event -> {
            if (!allowed()) return;
            click();
            // Passing "run" selects the script key to edit, and parent(this) lets that menu come
            // back here.
            openLater(new ScriptEditMenu(core, viewer, command, "run").parent(this));
        });

        // permission
        set(14, ItemBuilder.of(Material.SHIELD)
                .name(text("admin.gui.edit.permission"))
                .lore(lore("admin.gui.edit.permission-lore",
                        "value", command.permission() == null ? "-" : command.permission()))
                .hideAll()
                .build(), event -> {
            if (!allowed()) return;
            click();
            // The current node, or an empty string, is offered as the starting text; cancelling
            // reopens the page unchanged.
            core.input().request(viewer, core.messages().text(viewer, "admin.prompt.permission"),
                    command.permission() == null ? "" : command.permission(), value -> {
                // A lone "-" clears the permission: null is written to the file and stored on the
                // command.
                String node = value.trim().equals("-") ? null : value.trim();
                if (!writer.setValue(command, "permission", node, viewer.getName())) {
                    error();
                    open();
                    return;
                }
                // permission-required: false would clear the new node on the next load.
                ConfigFile file = core.configs().get(command.file());
                // getBool defaults to true, so only an explicit false in the file leads to the
                // extra write below; a missing key leaves the file alone.
                if (node != null && file != null
                        && !file.getBool(ContentWriter.yamlPath(command) + ".permission-required", true)) {
                    // Writes null at permission-required, so the explicit false is no longer there
                    // for the next load to read.
                    writer.setValue(command, "permission-required", null, viewer.getName());
                }
                command.permission(node);
                success();
                open();
            }, this::open);
        });

        // cooldown
        set(16, ItemBuilder.of(Material.CLOCK)
                .name(text("admin.gui.edit.cooldown"))
                .lore(lore("admin.gui.edit.cooldown-lore", "value",
                        command.cooldownMillis() <= 0 ? core.messages().text(viewer, "admin.gui.none")
                                : core.messages().duration(viewer, command.cooldownMillis())))
                .hideAll()
                .build(), event -> {
            if (!allowed()) return;
            click();
            core.input().request(viewer, core.messages().text(viewer, "admin.prompt.cooldown"), value -> {
                // -1 is the fallback for text that does not parse, so any negative result rejects
                // the input and reopens the page.
                long millis = TimeUtil.millis(value.trim(), -1L);
                if (millis < 0) {
                    core.messages().send(viewer, "common.invalid-number", "value", value);
                    open();
                    return;
                }
                // the text is stored as entered, the parsed value only validates it
                if (!writer.setValue(command, "cooldown", millis <= 0 ? null : value.trim(), viewer.getName())) {
                    error();
                    open();
                    return;
                }
                // The in-memory command holds the parsed milliseconds, while the file holds the
                // text entered.
                command.cooldownMillis(millis);
                success();
                open();
            }, this::open);
        });

        // cost
        set(28, ItemBuilder.of(Material.GOLD_INGOT)
                .name(text("admin.gui.edit.cost"))
                .lore(lore("admin.gui.edit.cost-lore",
                        "value", command.cost().describe(core.messages(), viewer)))
                .hideAll()
                .build(), event -> {
            if (!allowed()) return;
            click();
            core.input().request(viewer, core.messages().text(viewer, "admin.prompt.cost"), value -> {
                // -1.0 is the fallback for unparsable input, so negatives are rejected. Entering
                // "0" gives 0.0, which writes null under cost.money and leaves a money amount of
                // zero.
                double amount = NumberUtil.toDouble(value.trim(), -1.0);
                if (amount < 0) {
                    core.messages().send(viewer, "common.invalid-number", "value", value);
                    open();
                    return;
                }
                if (!writer.setValue(command, "cost.money", amount <= 0 ? null : Double.valueOf(amount), viewer.getName())) {
                    error();
                    open();
                    return;
                }
                // the cost is replaced as a whole, only the money amount changes
                command.cost(new Cost(
                        amount, command.cost().currency(), command.cost().exp(), command.cost().levels(),
                        command.cost().hunger(), command.cost().health(),
                        command.cost().items(), command.cost().message()));
                success();
                open();
            }, this::open);
        });

        // description
        set(30, ItemBuilder.of(Material.PAPER)
                .name(text("admin.gui.edit.description"))
                .lore(lore("admin.gui.edit.description-lore",
                        "value", command.description().isBlank() ? "-" : command.description()))
                .hideAll()
                .build(), event -> {
            if (!allowed()) return;
            click();
            core.input().request(viewer, core.messages().text(viewer, "admin.prompt.description"),
                    command.description(), value -> {
                // An empty answer is stored as an empty string, not removed; the lore then shows
                // "-" because it checks isBlank.
                if (!writer.setValue(command, "description", value.trim(), viewer.getName())) {
                    error();
                    open();
                    return;
                }
                command.description(value.trim());
                success();
                open();
            }, this::open);
        });

        // requirements - shown only, edited in the file
        set(32, ItemBuilder.of(Material.COMPARATOR)
                .name(text("admin.gui.edit.requirements"))
                .lore(requirementLore())
                .hideAll()
                .build());

        // run now
        set(34, ItemBuilder.of(Material.ENDER_EYE)
                .name(text("admin.gui.edit.test"))
                .lore(lore("admin.gui.edit.test-lore"))
                .hideAll()
                .build(), event -> {
            click();
            // Closes first so the command does not run with this inventory open; it runs with no
            // arguments.
            close();
            // two ticks later, after the menu has closed
            core.scheduler().entityLater(viewer, () ->
                    core.commands().execute(command, viewer, new String[0], 0), 2L);
        });

        // back
        set(46, ItemBuilder.of(Material.OAK_DOOR).name(text("common.back")).hideAll().build(), event -> {
            click();
            back();
        });

        // reload
        set(48, ItemBuilder.of(Material.LIME_CONCRETE)
                .name(text("admin.gui.edit.reload"))
                .lore(lore("admin.gui.edit.reload-lore"))
                .hideAll()
                .build(), event -> {
            bigSuccess();
            close();
            // The reload is scheduled on the global scheduler, not tied to the viewer; the message
            // reads the command and problem counts after reloadEverything has finished.
            core.scheduler().globalLater(() -> {
                ((ShadowCommandPlugin) core.plugin()).reloadEverything();
                core.messages().send(viewer, "admin.reloaded",
                        "millis", "0",
                        "commands", String.valueOf(core.commands().size()),
                        "problems", String.valueOf(
                                ((ShadowCommandPlugin) core.plugin())
                                        .problems().size()));
            }, 2L);
        });

        // delete
        set(50, ItemBuilder.of(Material.TNT)
                .name(text("admin.gui.edit.delete"))
                .lore(lore("admin.gui.edit.delete-lore"))
                .hideAll()
                .build(), event -> {
            if (!allowed()) return;
            // Plays the error feedback as a warning before the confirm page opens.
            error();
            // The cancel action builds a fresh CommandEditMenu with the same parent instead of
            // reopening this one, so the redrawn page reads the command's current values.
            openLater(new ConfirmMenu(core, viewer,
                    text("admin.gui.edit.delete-title"),
                    lore("admin.gui.edit.delete-question", "command", command.fullName(), "file", command.file()),
                    () -> {
                        // deleteCommand writes null at the command's path and saves; only on
                        // success does a full reload follow, which rebuilds the command list.
                        if (writer.deleteCommand(command, viewer.getName())) {
                            core.messages().send(viewer, "admin.delete.done", "command", command.fullName());
                            ((ShadowCommandPlugin) core.plugin()).reloadEverything();
                        } else {
                            core.messages().send(viewer, "common.operation-failed");
                        }
                    },
                    () -> new CommandEditMenu(core, viewer, command).parent(parent()).open()));
        });
    }

    /**
     * One lore line per requirement in the form "id: argument", or a single none line; after a
     * blank line comes the text naming the file, because requirements can only be changed there.
     */
    private List<Component> requirementLore() {
        List<Component> lore = new ArrayList<>();
        if (command.requirements().isEmpty()) {
            lore.add(text("admin.gui.edit.requirements-none"));
        } else {
            for (RequirementList.Entry entry
                    : command.requirements().entries()) {
                lore.add(mini("&8- &7" + entry.requirement().id() + ": &f" + entry.argument()));
            }
        }
        lore.add(Component.empty());
        lore.addAll(lore("admin.gui.edit.requirements-where", "file", command.file()));
        return lore;
    }

    /**
     * On failure the viewer gets both the error feedback and a message naming the missing node.
     */
    private boolean allowed() {
        if (viewer.hasPermission("shadowcommand.edit")) {
            return true;
        }
        error();
        core.messages().send(viewer, "command.no-permission", "perm", "shadowcommand.edit");
        return false;
    }
}
