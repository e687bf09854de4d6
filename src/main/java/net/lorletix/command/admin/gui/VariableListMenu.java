/*
 * Browses, edits, creates and deletes variables for one scope at a time in a six-row paged
 * inventory. The scope starts at player and cycles player, global, server from a bottom-row
 * button; player scope is keyed by the owner passed in, the other two by "*". Edits and creations
 * go through the input service's text prompts, whose callbacks write to the variable service,
 * reload the entry list and reopen this same menu. Deletion goes through a confirmation menu and
 * then opens a fresh menu, which resets scope and page. Every write needs the vars edit
 * permission.
 */
package net.lorletix.command.admin.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;
import net.lorletix.command.core.gui.ConfirmMenu;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.gui.PaginatedMenu;
import net.lorletix.command.core.text.Text;
import net.lorletix.command.variable.Scope;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class VariableListMenu extends PaginatedMenu {

    /**
     * Key passed to the variable service for player scope; ownerName is only used in the title.
     */
    private final String owner;
    private final String ownerName;
    private Scope scope;
    private List<Map.Entry<String, String>> entries = new ArrayList<>();

    public VariableListMenu(CommandCore core, Player viewer, String owner, String ownerName) {
        super(core, viewer);
        this.scope = Scope.PLAYER;
        this.owner = owner;
        this.ownerName = ownerName;
        reload();
    }

    private void reload() {
        // Player scope looks up the owner's variables, every other scope uses the "*" key,
        // matching the key used by each write below.
        entries = new ArrayList<>(core.variables()
                .all(scope, scope == Scope.PLAYER ? owner : "*").entrySet());
    }

    @Override protected Component title() {
        return pageTitle("admin.gui.vars.title", "player", ownerName, "scope",
                scope.name().toLowerCase(Locale.ROOT));
    }

    @Override protected int rows() { return 6; }

    @Override protected int total() { return entries.size(); }

    @Override
    protected void drawEntry(int index, int slot) {
        Map.Entry<String, String> entry = entries.get(index);
        // A null value is shown and edited as an empty string.
        String value = entry.getValue() == null ? "" : entry.getValue();
        List<Component> lore = new ArrayList<>();
        // Escaping keeps markup typed into a value from being rendered, so "&c" shows literally
        // rather than turning the line red.
        for (String piece : split(value)) lore.add(mini("&f" + Text.escape(piece)));
        lore.add(Component.empty());
        lore.addAll(lore("admin.gui.vars.entry-actions"));

        set(slot, ItemBuilder.of(Material.NAME_TAG)
                        .name(mini("&e" + entry.getKey()))
                        .lore(lore).hideAll().build(), event -> {
            // Checked before both delete and edit, and also tells the viewer which permission is
            // missing.
            if (!viewer.hasPermission("shadowcommand.vars.edit")) {
                error();
                core.messages().send(viewer, "command.no-permission",
                        "perm", "shadowcommand.vars.edit");
                return;
            }
            if (event.isRightClick()) {
                error();
                openLater(new ConfirmMenu(core, viewer, text("admin.gui.vars.delete-title"),
                        lore("admin.gui.vars.delete-question", "name", entry.getKey()),
                        () -> {
                            // Reads the current scope field, so it deletes from whichever scope
                            // was selected when the confirmation was accepted.
                            core.variables().delete(scope, scope == Scope.PLAYER ? owner : "*", entry.getKey());
                            reload();
                            new VariableListMenu(core, viewer, owner, ownerName).parent(parent()).open();
                        },
                        () -> new VariableListMenu(core, viewer, owner, ownerName).parent(parent()).open()));
                return;
            }
            // The key is passed as the prompt and the current value as the starting text;
            // cancelling just reopens the menu.
            core.input().request(viewer, entry.getKey(), value, typed -> {
                core.variables().set(scope, scope == Scope.PLAYER ? owner : "*", entry.getKey(), typed);
                reload();
                success();
                open();
            }, this::open);
        });
    }

    /**
     * Cuts a value into lore lines of 40 characters, stopping after six full pieces and keeping
     * the rest as one last piece. For 100 characters the pieces are 40, 40 and 20; for 300
     * characters six 40-character pieces and then a 60-character seventh; an empty value yields
     * one empty piece.
     */
    private static List<String> split(String value) {
        List<String> pieces = new ArrayList<>();
        String remaining = value;
        while (remaining.length() > 40) {
            pieces.add(remaining.substring(0, 40));
            remaining = remaining.substring(40);
            if (pieces.size() >= 6) break;
        }
        pieces.add(remaining);
        return pieces;
    }

    @Override
    protected void decorate() {
        int bar = (rows() - 1) * 9;
        set(bar + 2, ItemBuilder.of(Material.ENDER_CHEST)
                        .name(text("admin.gui.vars.scope", "scope",
                                scope.name().toLowerCase(Locale.ROOT)))
                        .lore(lore("admin.gui.vars.scope-lore")).hideAll().build(), event -> {
            // Cycles player to global to server and back to player; the page is reset because the
            // new scope may have fewer entries.
            scope = switch (scope) {
                case PLAYER -> Scope.GLOBAL;
                case GLOBAL -> Scope.SERVER;
                case SERVER -> Scope.PLAYER;
            };
            page = 0;
            reload();
            click();
            reopen();
        });
        set(bar + 6, ItemBuilder.of(Material.EMERALD)
                        .name(text("admin.gui.vars.create"))
                        .hideAll().build(), event -> {
            if (!viewer.hasPermission("shadowcommand.vars.edit")) {
                error();
                return;
            }
            core.input().request(viewer, core.messages().text(viewer, "admin.prompt.variable-name"), name -> {
                // A blank name aborts creation and returns to the menu without a value prompt.
                if (name.isBlank()) {
                    open();
                    return;
                }
                core.input().request(viewer, core.messages().text(viewer, "admin.prompt.variable-value", "name", name), value -> {
                    // The name is trimmed when stored while the value is stored exactly as typed.
                    core.variables().set(scope, scope == Scope.PLAYER ? owner : "*", name.trim(), value);
                    reload();
                    success();
                    open();
                }, this::open);
            }, this::open);
        });
    }

    @Override
    protected void drawEmpty() {
        set(22, ItemBuilder.of(Material.COBWEB)
                .name(text("admin.gui.vars.empty"))
                .lore(lore("admin.gui.vars.empty-lore")).hideAll().build());
    }
}
