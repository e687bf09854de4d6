/*
 * Builds the admin dashboard from a viewer-specific "panel" layout. The layout can override the
 * title, row count, each icon's slot, material, name and lore, and otherwise the defaults written
 * here are used. build() fills empty slots, then places four collection icons on the second row,
 * four data and status icons on the fourth, and the reload, close, import and info controls on the
 * bottom row. Counts are read once per build, so they show the state at draw time. Each collection
 * icon opens a sub-menu one tick later via openLater, with this panel passed as its parent.
 */
package net.lorletix.command.admin.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;
import net.lorletix.command.ShadowCommandPlugin;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.gui.Menu;
import net.lorletix.command.core.gui.MenuLayout;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.custom.CustomCommand;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The admin dashboard. */
public final class PanelMenu extends Menu {
	/**
	 * Resolved once for this viewer; the title, row count, slots and icons all read from it.
	 */
	private final MenuLayout layout;

	public PanelMenu(CommandCore core, Player viewer) {
		super(core, viewer);
		layout = core.layout("panel", viewer);
	}

	@Override
	protected Component title() {
		return layout.component("title", "lang:admin.gui.panel.title");
	}

	@Override
	protected int rows() {
		// Defaults to 5 rows. Fixed defaults like 10 or 34 stay put if the layout changes rows,
		// while the bottom-row defaults move with it.
		return layout.rows("rows", 5);
	}

	@Override
	protected void build() {
		fillEmpty(layout.filler(Material.GRAY_STAINED_GLASS_PANE));
		// Adds the same two sources ErrorsMenu lists: 2 compile problems and 3 runtime reports
		// give 5, drawn as glowing redstone, while 0 gives lime dye.
		int problems = ((ShadowCommandPlugin) core.plugin()).problems().size() + core.errors().recent().size();

		// Row 2: the four collections.
		set(layout.slot("commands.slot", 10), icon("commands", Material.COMMAND_BLOCK,
			lore("admin.gui.panel.commands-lore", "count", core.commands().size(), "enabled", countEnabled())), event -> {
			click();
			openLater(new CommandListMenu(core, viewer).parent(this));
		});
		set(layout.slot("menus.slot", 12), icon("menus", Material.CHEST,
			lore("admin.gui.panel.menus-lore", "count", core.menus().size(), "open", core.menus().openCount())), event -> {
			click();
			openLater(new MenuListMenu(core, viewer).parent(this));
		});
		set(layout.slot("triggers.slot", 14), icon("triggers", Material.REDSTONE_TORCH,
			lore("admin.gui.panel.triggers-lore", "count", core.triggers().size(), "listeners", core.triggers().activeFamilies().size())), event -> {
			click();
			openLater(new TriggerListMenu(core, viewer).parent(this));
		});
		// A next-run time of zero or less is shown as "-". Otherwise the value is the time left
		// (next run minus now), formatted as a clock.
		long next = core.schedules().nextRun();
		set(layout.slot("schedules.slot", 16), icon("schedules", Material.CLOCK,
			lore("admin.gui.panel.schedules-lore", "count", core.schedules().size(), "next", next <= 0 ? "-" : TimeUtil.clock(next - System.currentTimeMillis()))), event -> {
			click();
			openLater(new ScheduleListMenu(core, viewer).parent(this));
		});

		// Row 4: data and status.
		set(layout.slot("variables.slot", 28), icon("variables", Material.NAME_TAG,
			lore("admin.gui.panel.variables-lore", "count", core.variables().size(), "cooldowns", core.cooldowns().size())), event -> {
			click();
			// The variable list opens scoped to the viewer's own UUID and name.
			openLater(new VariableListMenu(core, viewer, viewer.getUniqueId().toString(), viewer.getName()).parent(this));
		});
		set(layout.slot("stats.slot", 30), icon("stats", Material.PAPER,
			lore("admin.gui.panel.stats-lore", "count", core.stats().size(), "running", core.engine().runningCount())), event -> {
			click();
			openLater(new StatsMenu(core, viewer).parent(this));
		});
		set(layout.slot("errors.slot", 32), ItemBuilder.of(problems == 0 ? Material.LIME_DYE : Material.REDSTONE)
			.name(text(problems == 0 ? "admin.gui.panel.errors-none" : "admin.gui.panel.errors-some"))
			.lore(problems == 0 ? lore("admin.gui.panel.errors-none-lore") : lore("admin.gui.panel.errors-some-lore", "count", problems))
			.glow(problems > 0)
			.hideAll()
			.build(), event -> {
			click();
			openLater(new ErrorsMenu(core, viewer).parent(this));
		});
		set(layout.slot("vocabulary.slot", 34), icon("vocabulary", Material.ENCHANTED_BOOK,
			lore("admin.gui.panel.vocabulary-lore", "actions", core.actions().size(), "requirements", core.requirements().size(), "placeholders", core.placeholders().size())), event -> {
			click();
			openLater(new VocabularyMenu(core, viewer).parent(this));
		});

		// Bottom row: actions.
		int bottom = (rows() - 1) * 9;

		set(layout.slot("reload.slot", bottom + 2), icon("reload", Material.LIME_CONCRETE,
			lore("admin.gui.panel.reload-lore")), event -> {
			// A missing permission also sends the no-permission message, naming the permission.
			if (!viewer.hasPermission("shadowcommand.reload")) { error(); core.messages().send(viewer, "command.no-permission", "perm", "shadowcommand.reload"); return; }
			bigSuccess();
			close();
			// The reload runs by dispatching "scmd reload" as the viewer two ticks after closing,
			// so that command's own handling and output apply.
			core.scheduler().entityLater(viewer, () -> viewer.performCommand("scmd reload"), 2L);
		});
		set(layout.slot("import.slot", bottom + 6), icon("import", Material.HOPPER,
			lore("admin.gui.panel.import-lore")), event -> {
			if (!viewer.hasPermission("shadowcommand.import")) { error(); return; }
			click();
			close();
			// Runs "scmd import mycommand --dry" as the viewer two ticks after closing.
			core.scheduler().entityLater(viewer, () -> viewer.performCommand("scmd import mycommand --dry"), 2L);
		});
		// Shows the localised local-file label when a local file is in use, otherwise the
		// database's own description.
		String storage = core.database().usingLocalFile()
			? core.messages().text(viewer, "admin.version.storage-local") : core.database().description();
		set(layout.slot("info.slot", bottom + 8), icon("info", Material.BOOK,
			lore("admin.gui.panel.info-lore",
				"storage", storage,
				"economy", core.economy().status(viewer), "permissions", core.permissions().status(viewer),
				"regions", core.regions().status(viewer), "papi", core.placeholderStatus(viewer),
				"millis", core.startupMillis()),
			"version", core.version()));
		set(layout.slot("close.slot", bottom + 4), icon("close", Material.BARRIER, List.of()), event -> {
			click();
			close();
		});
	}

	/**
	 * Counts commands whose enabled() is true, for the "enabled" figure on the commands icon.
	 */
	private int countEnabled() {
		int n = 0;
		for (CustomCommand command : core.commands().all()) if (command.enabled()) n++;
		return n;
	}

	/**
	 * For key "stats" this reads stats.material, stats.name (default lang:admin.gui.panel.stats)
	 * and stats.lore. Non-empty layout lore replaces the fallback lore. Placeholders apply only to
	 * the layout's name and lore, so the fallback lore must come already filled.
	 */
	private ItemStack icon(String key, Material material, List<Component> lore, Object... placeholders) {
		List<Component> written = layout.lore(key + ".lore", placeholders);
		return ItemBuilder.of(layout.material(key + ".material", material))
			.name(layout.component(key + ".name", "lang:admin.gui.panel." + key, placeholders))
			.lore(written.isEmpty() ? lore : written)
			.hideAll()
			.build();
	}
}
