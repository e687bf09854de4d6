/*
 * Pages through the timed schedule entries. Each item shows its file, when description, run count,
 * time since last run and time to next run, drawn as a white clock when enabled and grey dye when
 * disabled. Right-click flips the enabled flag (needs the edit permission). Any other click runs
 * the entry through the schedule service, and either way the page redraws.
 */
package net.lorletix.command.admin.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.gui.PaginatedMenu;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.trigger.ScheduleService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The list of timed schedules. */
public final class ScheduleListMenu extends PaginatedMenu {
	/**
	 * The list is copied once, but it holds the same entry objects as the service, so toggling
	 * here changes those entries.
	 */
	private final List<ScheduleService.Entry> entries;

	public ScheduleListMenu(CommandCore core, Player viewer) {
		super(core, viewer);
		entries = new ArrayList<>(core.schedules().all().values());
	}

	@Override
	protected Component title() {
		return pageTitle("admin.gui.schedules.title");
	}

	@Override
	protected int rows() {
		return 6;
	}

	@Override
	protected int total() {
		return entries.size();
	}

	@Override
	protected void drawEntry(int index, int slot) {
		ScheduleService.Entry entry = entries.get(index);

		List<Component> lore = new ArrayList<>();
		lore.add(mini("&8" + entry.file()));
		lore.add(text("admin.gui.schedules.when", "when", entry.when(core.messages(), viewer)));
		lore.add(text("admin.gui.schedules.runs", "count", entry.runs()));
		// A last-run time of zero or less hides the "last" line.
		if (entry.lastRun() > 0) lore.add(text("admin.gui.schedules.last", "ago", core.messages().duration(viewer, System.currentTimeMillis() - entry.lastRun())));
		if (entry.nextRun() > 0) {
			// Time left is next run minus now: 90000 gives the clock for 90 seconds, and zero or
			// below shows the "now" text instead.
			long left = entry.nextRun() - System.currentTimeMillis();
			lore.add(left <= 0 ? text("admin.gui.schedules.next-now") : text("admin.gui.schedules.next", "time", TimeUtil.clock(left)));
		}
		lore.add(Component.empty());
		lore.addAll(lore(entry.enabled() ? "admin.gui.schedules.actions-on" : "admin.gui.schedules.actions-off"));

		set(slot, ItemBuilder.of(entry.enabled() ? Material.CLOCK : Material.LIGHT_GRAY_DYE)
			.name(mini((entry.enabled() ? "&f" : "&8") + entry.name()))
			.lore(lore)
			.hideAll()
			.build(), event -> {
			// Right-click only flips the enabled flag; it does not run the entry.
			if (event.isRightClick()) {
				if (!viewer.hasPermission("shadowcommand.edit")) { error(); return; }
				entry.enabled(!entry.enabled());
				success();
				refresh();
				return;
			}
			// Any other click asks the service to run the entry, then redraws so the run count and
			// times update.
			bigSuccess();
			core.schedules().run(entry);
			refresh();
		});
	}

	@Override
	protected void drawEmpty() {
		set(22, ItemBuilder.of(Material.COBWEB)
			.name(text("admin.gui.schedules.empty"))
			.lore(lore("admin.gui.schedules.empty-lore"))
			.hideAll()
			.build());
	}
}
