/*
 * Browses the registered actions, requirements and placeholders, one category at a time, as a
 * six-row paged inventory that can be narrowed by a search term. Each row is built from an id, its
 * usage text and a description the message service may replace, and is dropped if it fails the
 * current filter. Clicking an entry closes the menu and sends the viewer a chat button that
 * suggests the usage text. Changing the category or the filter resets to the first page and
 * rebuilds the rows before reopening.
 */
package net.lorletix.command.admin.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;
import net.lorletix.command.action.Action;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.gui.PaginatedMenu;
import net.lorletix.command.core.text.Buttons;
import net.lorletix.command.requirement.Requirement;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class VocabularyMenu extends PaginatedMenu {

    /**
     * Selects which registry reload() reads; the category button cycles the three in declaration
     * order.
     */
    private enum Kind { ACTIONS, REQUIREMENTS, PLACEHOLDERS }

    private Kind kind = Kind.ACTIONS;
    /**
     * Stored trimmed and lower-cased; empty means every entry matches.
     */
    private String filter = "";
    /**
     * Each element is {id, usage, description}, read by position in drawEntry.
     */
    private List<String[]> rows = new ArrayList<>();

    public VocabularyMenu(CommandCore core, Player viewer) {
        super(core, viewer);
        reload();
    }

    private void reload() {
        rows = new ArrayList<>();
        switch (kind) {
            case ACTIONS -> {
                for (Action action : core.actions().all()) {
                    String description = describe("actions", action.id(), action.description());
                    if (!matches(action.id(), description)) continue;
                    rows.add(new String[]{action.id(), action.usage(), description});
                }
            }
            case REQUIREMENTS -> {
                for (Requirement requirement : core.requirements().all()) {
                    String description = describe("requirements", requirement.id(), requirement.description());
                    if (!matches(requirement.id(), description)) continue;
                    rows.add(new String[]{requirement.id(), requirement.usage(), description});
                }
            }
            case PLACEHOLDERS -> {
                for (var entry : core.placeholders().catalogue().entrySet()) {
                    // Catalogue entries with a null description are left out entirely, even when
                    // no filter is set.
                    if (entry.getValue() == null) continue;
                    String description = describe("placeholders", entry.getKey(), entry.getValue());
                    if (!matches(entry.getKey(), description)) continue;
                    // Placeholders have no usage text of their own, so the key wrapped in braces
                    // is shown and suggested instead, e.g. "player" becomes "{player}".
                    rows.add(new String[]{entry.getKey(), "{" + entry.getKey() + "}", description});
                }
            }
        }
    }

    /**
     * The message service receives the registered description and returns the text to show for
     * that kind and id.
     */
    private String describe(String kind, String id, String registered) {
        return core.messages().describe(viewer, kind, id, registered);
    }

    private String kindName() {
        return core.messages().text(viewer, "admin.gui.vocabulary.kind." + kind.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Case-insensitive substring test on the id or the description; the filter is already
     * lower-cased, so only the other side is lowered. With filter "give", an id "GiveItem"
     * matches.
     */
    private boolean matches(String name, String description) {
        if (filter.isEmpty()) return true;
        return name.toLowerCase(Locale.ROOT).contains(filter)
                || (description != null && description.toLowerCase(Locale.ROOT).contains(filter));
    }

    @Override protected Component title() {
        return pageTitle("admin.gui.vocabulary.title", "kind", kindName());
    }

    @Override protected int rows() { return 6; }

    @Override protected int total() { return rows.size(); }

    @Override
    protected void drawEntry(int index, int slot) {
        String[] row = rows.get(index);
        List<Component> lore = new ArrayList<>();
        lore.add(mini("&7" + row[2]));
        lore.add(Component.empty());
        lore.add(mini("&8" + row[1]));
        lore.add(Component.empty());
        lore.add(text("admin.gui.vocabulary.click"));

        // The icon only marks the category; every row in one view uses the same material.
        Material icon = switch (kind) {
            case ACTIONS -> Material.COMMAND_BLOCK;
            case REQUIREMENTS -> Material.COMPARATOR;
            case PLACEHOLDERS -> Material.NAME_TAG;
        };
        set(slot, ItemBuilder.of(icon)
                .name(mini("&e" + row[0]))
                .lore(lore).hideAll().build(), event -> {
            click();
            close();
            // The chat button shows and suggests row[1], the usage text, so the viewer can paste
            // it into chat.
            core.messages().sendRaw(viewer, "&7" + Buttons.suggest("&e" + row[1], row[1],
                    core.messages().text(viewer, "admin.prompt.copy-tip")));
        });
    }

    @Override
    protected void decorate() {
        // Bottom row starts at slot (6 - 1) * 9 = 45, putting the category button at 47 and the
        // search button at 51.
        int bar = (rows() - 1) * 9;
        set(bar + 2, ItemBuilder.of(Material.BOOKSHELF)
                        .name(text("admin.gui.vocabulary.category", "kind", kindName()))
                        .lore(lore("admin.gui.vocabulary.category-lore")).hideAll().build(), event -> {
            kind = switch (kind) {
                case ACTIONS -> Kind.REQUIREMENTS;
                case REQUIREMENTS -> Kind.PLACEHOLDERS;
                case PLACEHOLDERS -> Kind.ACTIONS;
            };
            page = 0;
            reload();
            click();
            reopen();
        });
        set(bar + 6, ItemBuilder.of(Material.HOPPER)
                        .name(text("admin.gui.vocabulary.search"))
                        .lore(List.of(text("admin.gui.filter-now", "filter",
                                filter.isEmpty() ? core.messages().text(viewer, "admin.gui.none") : filter)))
                        .hideAll().build(), event -> {
            click();
            // "-" clears the filter
            core.input().request(viewer, core.messages().text(viewer, "admin.prompt.search"), value -> {
                // Input "  Give " becomes the filter "give", while "-", even with surrounding
                // spaces, clears it.
                filter = value.trim().equals("-") ? "" : value.trim().toLowerCase(Locale.ROOT);
                page = 0;
                reload();
                open();
            }, this::open);
        });
    }

    /**
     * Shown when the filter or the registry leaves no rows, for example a search term that nothing
     * contains.
     */
    @Override
    protected void drawEmpty() {
        set(22, ItemBuilder.of(Material.COBWEB)
                .name(text("admin.gui.vocabulary.empty")).hideAll().build());
    }
}
