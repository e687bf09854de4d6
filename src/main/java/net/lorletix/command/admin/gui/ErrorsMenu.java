/*
 * Lists script compile problems and recent runtime errors together on one paged view. Both kinds
 * are merged into a single rows list, which the PaginatedMenu hooks (total, drawEntry, drawEmpty,
 * decorate) index by position. The bottom row holds a reload button, which reloads the plugin, and
 * a clear button, which empties the runtime error reporter. Each button rebuilds the rows list
 * before redrawing, so the pages match the new state.
 */
package net.lorletix.command.admin.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;
import net.lorletix.command.ShadowCommandPlugin;
import net.lorletix.command.core.diag.ErrorReporter;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.gui.PaginatedMenu;
import net.lorletix.command.core.text.Text;
import net.lorletix.command.script.ScriptCompiler;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Compile problems and recent runtime errors, with reload and clear. */
public final class ErrorsMenu extends PaginatedMenu {
	/**
	 * Exactly one of problem and report is set, and the compile flag tells which: compile rows
	 * carry a problem, runtime rows carry a report.
	 */
	private record Row(boolean compile, ScriptCompiler.Problem problem, ErrorReporter.Report report) {}

	/**
	 * Replaced wholesale by reload(), never edited in place.
	 */
	private List<Row> rows;

	public ErrorsMenu(CommandCore core, Player viewer) {
		super(core, viewer);
		// Fills rows so that total() and drawEntry() have data to index.
		reload();
	}

	/**
	 * Compile problems are added first and runtime reports after, so compile problems take the
	 * lowest indices and appear first in the list.
	 */
	private void reload() {
		rows = new ArrayList<>();
		for (ScriptCompiler.Problem problem : ((ShadowCommandPlugin) core.plugin()).problems()) {
			rows.add(new Row(true, problem, null));
		}
		for (ErrorReporter.Report report : core.errors().recent()) {
			rows.add(new Row(false, null, report));
		}
	}

	@Override
	protected Component title() {
		return pageTitle("admin.gui.errors.title");
	}

	@Override
	protected int rows() {
		return 6;
	}

	@Override
	protected int total() {
		return rows.size();
	}

	@Override
	protected void drawEntry(int index, int slot) {
		Row row = rows.get(index);

		List<Component> lore = new ArrayList<>();

		if (row.compile()) {
			ScriptCompiler.Problem problem = row.problem();
			lore.add(mini("&8" + problem.file()));
			lore.add(text("admin.gui.errors.where", "id", problem.id(), "line", problem.line() + 1));
			// The problem message is resolved for the viewer and passed through Text.escape before
			// the red prefix is added.
			lore.add(mini("&c" + Text.escape(core.messages().text(viewer, problem.message()))));
			if (problem.hint() != null) lore.add(text("admin.gui.errors.hint", "hint", core.messages().text(viewer, problem.hint())));

			set(slot, ItemBuilder.of(Material.REDSTONE_BLOCK)
				.name(mini("&c&l" + problem.id()))
				.lore(lore)
				.hideAll()
				.build());
			// Compile rows stop here; the rest of the method draws runtime reports only.
			return;
		}

		ErrorReporter.Report report = row.report();
		// The age is the current time minus the report's timestamp, formatted as a duration for
		// the viewer.
		lore.add(text("admin.gui.errors.when", "ago", core.messages().duration(viewer, System.currentTimeMillis() - report.time())));
		lore.add(text("admin.gui.errors.context", "context", report.context()));
		lore.add(mini("&6" + Text.escape(core.messages().text(viewer, report.message()))));
		// A report id of "-" is treated as no id, and the id line is left out.
		if (!report.id().equals("-")) lore.add(text("admin.gui.errors.id", "id", report.id()));

		set(slot, ItemBuilder.of(Material.ORANGE_CONCRETE)
			.name(mini("&6&l" + shorten(report.context())))
			.lore(lore)
			.hideAll()
			.build());
	}

	/**
	 * Contexts longer than 28 characters are cut to their first 28 plus "...": a 30-character
	 * context becomes 31 characters, and one of exactly 28 is unchanged.
	 */
	private static String shorten(String value) {
		return value.length() <= 28 ? value : value.substring(0, 28) + "...";
	}

	@Override
	protected void decorate() {
		// First slot of the last row: with 6 rows this is 45, so the buttons land in slots 47 and
		// 51.
		int bottom = (rows() - 1) * 9;

		set(bottom + 2, ItemBuilder.of(Material.LIME_CONCRETE)
			.name(text("admin.gui.errors.reload"))
			.lore(lore("admin.gui.errors.reload-lore"))
			.hideAll()
			.build(), event -> {
			// Without the reload permission the viewer gets error feedback and nothing is
			// reloaded.
			if (!viewer.hasPermission("shadowcommand.reload")) { error(); return; }
			bigSuccess();
			((ShadowCommandPlugin) core.plugin()).reloadEverything();
			// The list is rebuilt after the full reload so it picks up the new compile problems.
			reload();
			reopen();
		});
		set(bottom + 6, ItemBuilder.of(Material.BUCKET)
			.name(text("admin.gui.errors.clear"))
			.lore(lore("admin.gui.errors.clear-lore"))
			.hideAll()
			.build(), event -> {
			// Only the runtime reporter is cleared, so compile problems are still listed after the
			// rebuild.
			core.errors().clear();
			reload();
			success();
			refresh();
		});
	}

	/**
	 * Slot 22 is the middle of the third row (2 × 9 + 4).
	 */
	@Override
	protected void drawEmpty() {
		set(22, ItemBuilder.of(Material.LIME_DYE)
			.name(text("admin.gui.errors.empty"))
			.lore(lore("admin.gui.errors.empty-lore"))
			.hideAll()
			.build());
	}
}
