/*
 * Pages through the loaded menu definitions, one chest icon per menu. Each icon shows the menu's
 * file, row and icon counts, plus lines for open command, permission, update interval and dynamic
 * source when those are set. Clicking closes this view and opens the chosen menu for the viewer
 * two ticks later.
 */
package net.lorletix.command.admin.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.gui.PaginatedMenu;
import net.lorletix.command.menu.MenuDefinition;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The list of loaded menus. */
public final class MenuListMenu extends PaginatedMenu {
	/**
	 * Copied from the registry once at construction. Menus loaded or removed afterwards appear
	 * only in a new instance, in the order the registry's values give.
	 */
	private final List<MenuDefinition> menus;

	public MenuListMenu(CommandCore core, Player viewer) {
		super(core, viewer);
		menus = new ArrayList<>(core.menus().all().values());
	}

	@Override
	protected Component title() {
		return pageTitle("admin.gui.menus.title");
	}

	@Override
	protected int rows() {
		return 6;
	}

	@Override
	protected int total() {
		return menus.size();
	}

	@Override
	protected void drawEntry(int index, int slot) {
		MenuDefinition menu = menus.get(index);

		List<Component> lore = new ArrayList<>();
		lore.add(mini("&8" + menu.file));
		lore.add(text("admin.gui.menus.rows", "rows", menu.rows, "icons", menu.items.size()));
		// A null or blank open command hides this line, and the permission line below is handled
		// the same way.
		if (menu.openCommand != null && !menu.openCommand.isBlank()) lore.add(text("admin.gui.menus.command", "command", menu.openCommand));
		if (menu.openPermission != null && !menu.openPermission.isBlank()) lore.add(text("admin.gui.menus.permission", "value", menu.openPermission));
		// An update interval of zero or less is left out of the lore.
		if (menu.updateInterval > 0) lore.add(text("admin.gui.menus.update", "ticks", menu.updateInterval));
		if (menu.dynamicItem() != null) lore.add(text("admin.gui.menus.dynamic", "source", menu.dynamicItem().source));
		lore.add(Component.empty());
		lore.add(text("admin.gui.menus.open"));

		set(slot, ItemBuilder.of(Material.CHEST)
			.name(mini("&f" + menu.name))
			.lore(lore)
			.hideAll()
			.build(), event -> {
			click();
			close();
			// This view closes first, and the chosen menu opens two ticks later on the viewer's
			// entity scheduler.
			core.scheduler().entityLater(viewer, () -> core.menus().open(viewer, menu, null, null), 2L);
		});
	}

	@Override
	protected void drawEmpty() {
		set(22, ItemBuilder.of(Material.COBWEB)
			.name(text("admin.gui.menus.empty"))
			.lore(lore("admin.gui.menus.empty-lore"))
			.hideAll()
			.build());
	}
}
