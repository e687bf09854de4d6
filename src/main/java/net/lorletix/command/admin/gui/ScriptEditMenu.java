/*
 * Edits the script lines stored under one key of a command. The lines are loaded through
 * ContentWriter into a list that the click handlers change by index. Every edit goes through
 * save(), which writes the lines, recompiles them and redraws, so problems stay attached to the
 * right lines. The bottom row adds a line, sums up the problems, test-runs the current lines as
 * the viewer, and writes then fully reloads the plugin.
 */
package net.lorletix.command.admin.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.command.CommandCore;
import net.lorletix.command.ShadowCommandPlugin;
import net.lorletix.command.admin.ContentWriter;
import net.lorletix.command.core.gui.ItemBuilder;
import net.lorletix.command.core.gui.PaginatedMenu;
import net.lorletix.command.core.text.Text;
import net.lorletix.command.custom.CustomCommand;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.ScriptCompiler;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Edit a script: add, change, move or remove lines. Every line shows its first
 * word, and problems sit on the line that caused them.
 */
public final class ScriptEditMenu extends PaginatedMenu {
	private final CustomCommand command;
	private final String key;
	private final ContentWriter writer;
	/**
	 * Changed in place by the click handlers; indices are zero-based and match problem.line().
	 */
	private List<String> lines;
	/**
	 * Empty until compile() runs in the constructor.
	 */
	private List<ScriptCompiler.Problem> problems = List.of();

	public ScriptEditMenu(CommandCore core, Player viewer, CustomCommand command, String key) {
		super(core, viewer);
		this.command = command;
		this.key = key;
		this.writer = new ContentWriter(core);
		this.lines = writer.scriptLines(command, key);
		compile();
	}

	private void compile() {
		// Only the problem list of the compile result is kept.
		ScriptCompiler.Result result = core.compiler().compile(command.id(), command.file(), lines);
		problems = result.problems();
	}

	@Override
	protected Component title() {
		return pageTitle("admin.gui.script.title", "command", command.fullName());
	}

	@Override
	protected int rows() {
		return 6;
	}

	@Override
	protected int total() {
		return lines.size();
	}

	@Override
	protected void drawEntry(int index, int slot) {
		String line = lines.get(index);
		// The first word of the trimmed line names the item and decides whether the line counts as
		// flow control.
		String head = ScriptCompiler.head(line.trim());
		ScriptCompiler.Problem problem = problemAt(index);

		boolean flow = isFlow(head);
		// A problem overrides the flow look: a flow line with a problem still shows a redstone
		// block.
		Material material = problem != null ? Material.REDSTONE_BLOCK : flow ? Material.REPEATER : Material.PAPER;

		List<Component> lore = new ArrayList<>();
		lore.add(text("admin.gui.script.line", "number", index + 1));
		// Lines longer than 60 characters are cut to their first 60 plus "...".
		lore.add(mini("&f" + Text.escape(line.length() > 60 ? line.substring(0, 60) + "..." : line)));
		if (problem != null) {
			lore.add(Component.empty());
			lore.add(mini("&c" + core.messages().text(viewer, problem.message())));
			if (problem.hint() != null) lore.add(text("admin.gui.script.hint", "hint", core.messages().text(viewer, problem.hint())));
		}
		lore.add(Component.empty());
		lore.addAll(lore("admin.gui.script.line-actions"));

		set(slot, ItemBuilder.of(material)
			.name(mini((problem != null ? "&c" : "&f") + (index + 1) + ". &7" + Text.escape(head)))
			.lore(lore)
			.glow(problem != null)
			.hideAll()
			.build(), event -> {
			if (!allowed()) return;
			if (event.getClick().isCreativeAction() || event.getClick().name().equals("MIDDLE")) {
				if (index > 0) {
					String moved = lines.remove(index);
					lines.add(index - 1, moved);
					save();
				}
				return;
			}
			// Checked before shift, so shift-right-click also deletes the line.
			if (event.isRightClick()) {
				lines.remove(index);
				save();
				return;
			}
			// Prompts for a new line, prefilled with "message: ", and inserts it after this one;
			// cancelling reopens the menu.
			if (event.isShiftClick()) {
				core.input().request(viewer, core.messages().text(viewer, "admin.prompt.line-below"), "message: ",
					value -> { lines.add(index + 1, value); save(); open(); }, this::open);
				return;
			}
			// A plain click prompts with the current text and replaces the line; cancelling
			// reopens the menu.
			core.input().request(viewer, core.messages().text(viewer, "admin.prompt.line", "number", index + 1), line,
				value -> { lines.set(index, value); save(); open(); }, this::open);
		});
	}

	/**
	 * Returns the first problem on this line only, while the summary button can list more.
	 */
	private ScriptCompiler.Problem problemAt(int index) {
		for (ScriptCompiler.Problem problem : problems) {
			if (problem.line() == index) return problem;
		}
		return null;
	}

	/**
	 * Only chooses the icon material.
	 */
	private static boolean isFlow(String head) {
		return switch (head.toLowerCase(Locale.ROOT)) {
			case "if", "elseif", "else", "end", "while", "repeat", "for", "break", "continue",
				"goto", "label", "stop", "return", "call", "wait", "chance", "async" -> true;
			default -> false;
		};
	}

	@Override
	protected void decorate() {
		int bottom = (rows() - 1) * 9;

		set(bottom + 1, ItemBuilder.of(Material.EMERALD)
			.name(text("admin.gui.script.add"))
			.lore(lore("admin.gui.script.add-lore"))
			.hideAll()
			.build(), event -> {
			if (!allowed()) return;
			core.input().request(viewer, core.messages().text(viewer, "admin.prompt.new-line"), "message: ",
				value -> { lines.add(value); save(); open(); }, this::open);
		});

		set(bottom + 2, ItemBuilder.of(problems.isEmpty() ? Material.LIME_DYE : Material.RED_DYE)
			.name(text(problems.isEmpty() ? "admin.gui.script.compiles" : "admin.gui.script.problems", "count", problems.size()))
			.lore(problemLore())
			.hideAll()
			.build());

		set(bottom + 6, ItemBuilder.of(Material.ENDER_EYE)
			.name(text("admin.gui.script.test"))
			.lore(lore("admin.gui.script.test-lore"))
			.hideAll()
			.build(), event -> {
			// Runs the lines as currently held, two ticks after closing, with a new ExecContext
			// for the viewer under the command's id.
			click();
			close();
			core.scheduler().entityLater(viewer, () -> {
				ExecContext ctx = new ExecContext(core, viewer, command.id());
				core.engine().runLines(ctx, lines, command.id());
			}, 2L);
		});

		set(bottom + 7, ItemBuilder.of(Material.LIME_CONCRETE)
			.name(text("admin.gui.script.save"))
			.lore(lore("admin.gui.script.save-lore"))
			.hideAll()
			.build(), event -> {
			if (!allowed()) return;
			bigSuccess();
			close();
			// Two ticks after closing, on the global scheduler, this writes the lines, runs the
			// full plugin reload, then tells the viewer.
			core.scheduler().globalLater(() -> {
				writer.setLines(command, key, lines, viewer.getName());
				((ShadowCommandPlugin) core.plugin()).reloadEverything();
				core.messages().send(viewer, "admin.gui.script.saved", "command", command.fullName());
			}, 2L);
		});
	}

	private List<Component> problemLore() {
		List<Component> lore = new ArrayList<>();
		if (problems.isEmpty()) {
			lore.add(text("admin.gui.script.no-problems"));
			return lore;
		}
		int shown = 0;
		for (ScriptCompiler.Problem problem : problems) {
			// The count is checked before it increments, so at most six problems are listed: with
			// 9 problems the seventh pass breaks.
			if (shown++ >= 6) break;
			lore.add(text("admin.gui.script.problem-line", "number", problem.line() + 1, "problem", core.messages().text(viewer, problem.message())));
		}
		return lore;
	}

	/**
	 * Each edit is written at once, not only on the Save button. Compiling comes before refresh so
	 * the redrawn items and summary use the new problems.
	 */
	private void save() {
		writer.setLines(command, key, lines, viewer.getName());
		compile();
		success();
		refresh();
	}

	/**
	 * Shared gate for every editing action: without the edit permission it plays error feedback
	 * and sends the no-permission message.
	 */
	private boolean allowed() {
		if (viewer.hasPermission("shadowcommand.edit")) return true;
		error();
		core.messages().send(viewer, "command.no-permission", "perm", "shadowcommand.edit");
		return false;
	}

	@Override
	protected void drawEmpty() {
		set(22, ItemBuilder.of(Material.COBWEB)
			.name(text("admin.gui.script.empty"))
			.lore(lore("admin.gui.script.empty-lore"))
			.hideAll()
			.build());
	}
}
