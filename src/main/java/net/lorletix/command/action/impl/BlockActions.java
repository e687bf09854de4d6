/*
 * Registers the block-building actions and turns each one's text argument into a call on the
 * core's BlockEdit. Every handler follows the same path: it splits the argument on whitespace,
 * checks the token count and the block permission, resolves the world, parses the block and the
 * coordinates, and then passes the trailing tokens as options. Any failed step returns CONTINUE,
 * so a bad line never stops the script, and most failures leave a note in the error log. Move and
 * copy are the only actions that can return SUSPEND, when their box spans regions this thread does
 * not own and the copy runs later. Coordinates prefixed with ~ are relative to the player's block
 * position, or to 0, 64, 0 when no player runs the script.
 */
package net.lorletix.command.action.impl;

import java.util.Arrays;
import java.util.Locale;

import net.lorletix.command.Settings;
import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.action.Actions;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.world.BlockEdit;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.ScriptSession;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * Block building: boxes, shapes, spheres, cylinders, fills, replaces, copy/paste,
 * moving, changing a block's state and undo.
 *
 * <p>Coordinates may be relative to the player ({@code ~}, {@code ~5}), so every
 * block action parses its coordinates itself.
 */
public final class BlockActions {

	private BlockActions() {}

	public static void register(ActionRegistry reg) {
		// The four box actions share one handler and differ only in the Shape they pass.
		reg.register(Actions.of("fill", "fill: <x1> <y1> <z1> <x2> <y2> <z2> <block> [options]",
				"Fills a box from one corner to the other",
				(ctx, arg) -> box(ctx, arg, BlockEdit.Shape.SOLID)));

		reg.register(Actions.of("hollow", "hollow: <x1> <y1> <z1> <x2> <y2> <z2> <block> [options]",
				"Like fill, but only the shell: the inside stays empty",
				(ctx, arg) -> box(ctx, arg, BlockEdit.Shape.HOLLOW)));

		reg.register(Actions.of("walls", "walls: <x1> <y1> <z1> <x2> <y2> <z2> <block> [options]",
				"Only the four walls: no floor, no ceiling",
				(ctx, arg) -> box(ctx, arg, BlockEdit.Shape.WALLS)));

		reg.register(Actions.of("outline", "outline: <x1> <y1> <z1> <x2> <y2> <z2> <block> [options]",
				"Only the twelve edges of the box",
				(ctx, arg) -> box(ctx, arg, BlockEdit.Shape.OUTLINE),
				"frame"));

		reg.register(Actions.of("replace", "replace: <x1> <y1> <z1> <x2> <y2> <z2> <from> <to> [options]",
				"Replaces one block with another inside a box",
				BlockActions::replace));

		reg.register(Actions.of("cylinder", "cylinder: <x> <y> <z> <radius> <height> <block> [options]",
				"A cylinder standing on its centre. A negative height goes down",
				BlockActions::cylinder,
				"cyl"));

		reg.register(Actions.of("sphere", "sphere: <x> <y> <z> <radius> <block> [options]",
				"A sphere around its centre",
				BlockActions::sphere));

		reg.register(Actions.of("blockdata", "blockdata: <x> <y> <z> <key=value,...>  or  toggle=<key>",
				"Changes the state of a block that is already there: opens a gate, turns a stair",
				BlockActions::blockdata,
				"blockstate"));

		reg.register(Actions.of("move", "move: <x1> <y1> <z1> <x2> <y2> <z2> <dx> <dy> <dz> [options]",
				"Moves a box of blocks by an offset",
				BlockActions::move));

		reg.register(Actions.of("copy", "copy: <x1> <y1> <z1> <x2> <y2> <z2> [name]",
				"Copies a box to the clipboard",
				BlockActions::copy));

		reg.register(Actions.of("paste", "paste: <x> <y> <z> [name] [options]",
				"Pastes what is in the clipboard",
				BlockActions::paste));

		reg.register(Actions.of("undo", "undo: [amount]",
				"Undoes the last block changes made by whoever runs it",
				BlockActions::undo));
	}

	// ---- operations --------------------------------------------------------------------------

	/** A box of the given shape filled with one block. */
	private static ActionResult box(ExecContext ctx, String arg, BlockEdit.Shape type) {
		String[] a = tokens(arg);
		// Seven tokens are required, the six corner coordinates and the block; anything from index
		// 7 on is read as options. Too few tokens end the action without any note.
		if (a.length < 7 || !allowed(ctx, type.name())) return ActionResult.CONTINUE;

		World world = world(ctx);
		if (world == null) return ActionResult.CONTINUE;

		BlockData block = block(ctx, a[6]);
		if (block == null) return ActionResult.CONTINUE;

		// Each corner coordinate is resolved on its own, so one axis can be relative while another
		// is absolute.
		BlockEdit.Box box = BlockEdit.Box.of(world,
				x(ctx, a[0]), y(ctx, a[1]), z(ctx, a[2]),
				x(ctx, a[3]), y(ctx, a[4]), z(ctx, a[5]));

		ctx.core().blocks().fill(ctx, box, type, block, options(ctx, a, 7));
		return ActionResult.CONTINUE;
	}

	private static ActionResult replace(ExecContext ctx, String arg) {
		String[] a = tokens(arg);
		if (a.length < 8 || !allowed(ctx, "replace")) return ActionResult.CONTINUE;

		World world = world(ctx);
		if (world == null) return ActionResult.CONTINUE;

		BlockData from = block(ctx, a[6]);
		BlockData to = block(ctx, a[7]);
		if (from == null || to == null) return ActionResult.CONTINUE;

		BlockEdit.Options options = options(ctx, a, 8);
		// This runs after the trailing options are parsed, so an only: option given to replace is
		// overwritten by the from block.
		options.only = from;
		// A bare material replaces whatever state it happens to be in.
		options.onlyMaterial = BlockEdit.materialOnly(a[6]);

		BlockEdit.Box box = BlockEdit.Box.of(world,
				x(ctx, a[0]), y(ctx, a[1]), z(ctx, a[2]),
				x(ctx, a[3]), y(ctx, a[4]), z(ctx, a[5]));

		ctx.core().blocks().fill(ctx, box, BlockEdit.Shape.SOLID, to, options);
		return ActionResult.CONTINUE;
	}

	private static ActionResult cylinder(ExecContext ctx, String arg) {
		String[] a = tokens(arg);
		if (a.length < 6 || !allowed(ctx, "cylinder")) return ActionResult.CONTINUE;

		World world = world(ctx);
		if (world == null) return ActionResult.CONTINUE;

		BlockData block = block(ctx, a[5]);
		if (block == null) return ActionResult.CONTINUE;

		// An unreadable radius becomes 0 and an unreadable height becomes 1, which are the
		// defaults passed to NumberUtil.
		ctx.core().blocks().cylinder(ctx, world,
				x(ctx, a[0]), y(ctx, a[1]), z(ctx, a[2]),
				NumberUtil.toDouble(a[3], 0), (int) NumberUtil.toLong(a[4], 1),
				block, options(ctx, a, 6));
		return ActionResult.CONTINUE;
	}

	private static ActionResult sphere(ExecContext ctx, String arg) {
		String[] a = tokens(arg);
		if (a.length < 5 || !allowed(ctx, "sphere")) return ActionResult.CONTINUE;

		World world = world(ctx);
		if (world == null) return ActionResult.CONTINUE;

		BlockData block = block(ctx, a[4]);
		if (block == null) return ActionResult.CONTINUE;

		ctx.core().blocks().sphere(ctx, world,
				x(ctx, a[0]), y(ctx, a[1]), z(ctx, a[2]),
				NumberUtil.toDouble(a[3], 0), block, options(ctx, a, 5));
		return ActionResult.CONTINUE;
	}

	/**
	 * Changes the state of a block that is already there. {@code toggle=open} reads the
	 * current value and flips it.
	 */
	private static ActionResult blockdata(ExecContext ctx, String arg) {
		String[] a = tokens(arg);
		if (a.length < 4 || !allowed(ctx, "blockdata")) return ActionResult.CONTINUE;

		World world = world(ctx);
		if (world == null) return ActionResult.CONTINUE;

		Block block = world.getBlockAt(x(ctx, a[0]), y(ctx, a[1]), z(ctx, a[2]));
		// The tokens from index 3 on are joined again with single spaces, and applyStates splits
		// them on commas and whitespace. So "open=true, facing=east" and "open=true facing=east"
		// give the same pairs.
		String wanted = String.join(" ", Arrays.copyOfRange(a, 3, a.length));
		// The physics setting is read here, before the work is scheduled, so the value in force at
		// call time is the one used.
		boolean physics = ctx.core().settings().blocksPhysics();

		// A block can belong to another region under Folia.
		ctx.core().scheduler().onRegion(block.getLocation(), () ->
				applyStates(ctx, block, wanted, physics));
		return ActionResult.CONTINUE;
	}

	private static void applyStates(ExecContext ctx, Block block, String wanted, boolean physics) {
		// This is the full state string in Bukkit's material[key=value,...] form, and every pair
		// below edits this text.
		String current = block.getBlockData().getAsString();

		String updated = current;
		// A wanted string that starts with a comma yields an empty first element, which the blank
		// check skips.
		for (String pair : wanted.split("[,\\s]+")) {
			if (pair.isBlank()) continue;

			// The limit of 2 keeps any further '=' inside the value. A token without '=' is
			// skipped.
			String[] kv = pair.split("=", 2);
			if (kv.length != 2) continue;

			String key = kv[0].trim().toLowerCase(Locale.ROOT);
			String value = kv[1].trim().toLowerCase(Locale.ROOT);

			// Trace for "toggle=open": valueOf reads "open" from the string. If it gives "true",
			// the pair becomes open=false. Any other value, such as "false", gives open=true. A
			// key missing from the state is skipped.
			if (key.equals("toggle")) {
				// Read the current state from the same string we are about to change.
				String cur = BlockEdit.valueOf(updated, value);
				if (cur == null) continue;

				key = value;
				value = cur.equals("true") ? "false" : "true";
			}

			// The updated string carries over between pairs, so a toggle placed after "open=true"
			// flips the value that was just set.
			updated = BlockEdit.replaceState(updated, key, value);
		}

		// The edited string is parsed only once, at the end. If it is invalid, the block is left
		// as it was and only a note is recorded.
		BlockData result = BlockEdit.parse(updated);
		if (result == null) {
			ctx.core().errors().note("blockdata", Msg.of("note.invalid-state", "value", updated));
			return;
		}

		block.setBlockData(result, physics);
	}

	private static ActionResult move(ExecContext ctx, String arg) {
		String[] a = tokens(arg);
		if (a.length < 9 || !allowed(ctx, "move")) return ActionResult.CONTINUE;

		World world = world(ctx);
		if (world == null) return ActionResult.CONTINUE;

		BlockEdit.Box box = BlockEdit.Box.of(world,
				x(ctx, a[0]), y(ctx, a[1]), z(ctx, a[2]),
				x(ctx, a[3]), y(ctx, a[4]), z(ctx, a[5]));

		// Offsets do not go through coordinate, so they are plain integers and never relative. An
		// unreadable offset counts as 0.
		int dx = (int) NumberUtil.toLong(a[6], 0);
		int dy = (int) NumberUtil.toLong(a[7], 0);
		int dz = (int) NumberUtil.toLong(a[8], 0);

		BlockEdit.Options options = options(ctx, a, 9);

		// When the box spans more than one region, the blocks are copied first and placed
		// once the copy is done. The script waits in between and is resumed afterwards.
		BlockEdit blocks = ctx.core().blocks();
		// When this thread owns the whole box, the move runs directly below. Otherwise the blocks
		// are gathered first under the fixed clipboard name "__move__".
		if (!blocks.ownsAll(box)) {
			ScriptSession session = ctx.session();
			boolean async = blocks.copyAcrossRegions(ctx, box, "__move__", clip -> {
				try {
					// A null clip means nothing is placed, but the session is still resumed.
					if (clip != null) blocks.placeMoved(ctx, box, dx, dy, dz, options, clip);
				} finally {
					// The finally block makes the suspended script resume even when placing the
					// blocks throws.
					if (session != null) session.resume();
				}
			});
			// The script is suspended only when the copy reports it is asynchronous and a session
			// exists to resume. Otherwise it simply continues.
			return async && session != null ? ActionResult.SUSPEND : ActionResult.CONTINUE;
		}

		blocks.move(ctx, box, dx, dy, dz, options);
		return ActionResult.CONTINUE;
	}

	private static ActionResult copy(ExecContext ctx, String arg) {
		String[] a = tokens(arg);
		if (a.length < 6 || !allowed(ctx, "copy")) return ActionResult.CONTINUE;

		World world = world(ctx);
		if (world == null) return ActionResult.CONTINUE;

		BlockEdit.Box box = BlockEdit.Box.of(world,
				x(ctx, a[0]), y(ctx, a[1]), z(ctx, a[2]),
				x(ctx, a[3]), y(ctx, a[4]), z(ctx, a[5]));

		// A null name is passed through to BlockEdit unchanged. Tokens after the name are ignored.
		String name = a.length > 6 ? a[6] : null;
		BlockEdit blocks = ctx.core().blocks();

		// The box spans more than one region: gather it in pieces, then keep going.
		if (!blocks.ownsAll(box)) {
			ScriptSession session = ctx.session();
			// The callback only resumes the script. The gathered clip is kept by copyAcrossRegions
			// under the given name.
			boolean async = blocks.copyAcrossRegions(ctx, box, name, clip -> {
				if (session != null) session.resume();
			});
			return async && session != null ? ActionResult.SUSPEND : ActionResult.CONTINUE;
		}

		blocks.copy(ctx, box, name);
		return ActionResult.CONTINUE;
	}

	private static ActionResult paste(ExecContext ctx, String arg) {
		String[] a = tokens(arg);
		if (a.length < 3 || !allowed(ctx, "paste")) return ActionResult.CONTINUE;

		World world = world(ctx);
		if (world == null) return ActionResult.CONTINUE;

		// A name has no colon; options do, except the bare flags keep and physics.
		String name = a.length > 3 && a[3].indexOf(':') < 0 && !a[3].matches("(?i)keep|physics") ? a[3] : null;
		int from = name == null ? 3 : 4;

		BlockEdit.Clip clip = ctx.core().blocks().clipboard(ctx, name);
		if (clip == null) {
			ctx.core().errors().note("paste", name == null
					? Msg.of("note.clipboard-empty")
					: Msg.of("note.clipboard-empty-named", "name", name));
			return ActionResult.CONTINUE;
		}

		ctx.core().blocks().paste(ctx, world,
				x(ctx, a[0]), y(ctx, a[1]), z(ctx, a[2]), clip, options(ctx, a, from));
		return ActionResult.CONTINUE;
	}

	private static ActionResult undo(ExecContext ctx, String arg) {
		if (!allowed(ctx, "undo")) return ActionResult.CONTINUE;

		String[] a = tokens(arg);
		// A missing or unreadable amount counts as 1.
		int steps = a.length > 0 ? (int) NumberUtil.toLong(a[0], 1) : 1;

		// The amount is clamped so that "undo: 0" or "undo: -3" still undoes one step.
		ctx.core().blocks().undo(ctx, Math.max(1, steps));
		return ActionResult.CONTINUE;
	}

	// ---- support -----------------------------------------------------------------------------

	/**
	 * Checks the block permission against the player who ran the script, when the
	 * settings require one. Scripts without a player are always allowed.
	 */
	private static boolean allowed(ExecContext ctx, String what) {
		Settings settings = ctx.core().settings();
		// The checks are ordered: with the setting off, or with no player, the action is allowed
		// before any permission is looked up.
		if (!settings.blocksRequirePermission()) return true;
		if (!ctx.hasPlayer()) return true;

		String permission = settings.blocksPermission();
		if (ctx.player().hasPermission(permission)) return true;

		// A refusal both messages the actor and records a note. The note lowercases what, because
		// box passes enum names such as HOLLOW.
		ctx.core().messages().send(ctx.actor(), "blocks.no-permission", "perm", permission);
		ctx.core().errors().note("blocks", Msg.of("note.no-block-permission",
				"what", what.toLowerCase(Locale.ROOT), "player", ctx.actorName(), "permission", permission));
		return false;
	}

	private static String[] tokens(String arg) {
		// Null or blank input gives an empty array, so every length check in the handlers fails
		// cleanly. Trimming first stops split from producing a leading empty token.
		if (arg == null || arg.isBlank()) return new String[0];
		return arg.trim().split("\\s+");
	}

	private static BlockData block(ExecContext ctx, String name) {
		BlockData block = BlockEdit.parse(name);
		// A null result is noted here, so the callers can just return.
		if (block == null) ctx.core().errors().note("blocks", Msg.of("note.not-a-block", "value", name));
		return block;
	}

	private static World world(ExecContext ctx) {
		// The world is the player's world first, then the script's local "world" variable, then
		// the first loaded world. The result is null only when no world is loaded.
		if (ctx.hasPlayer()) return ctx.player().getWorld();

		String name = ctx.local("world");
		if (name != null && !name.isBlank()) {
			World found = Bukkit.getWorld(name.trim());
			if (found != null) return found;
		}

		return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
	}

	private static BlockEdit.Options options(ExecContext ctx, String[] a, int from) {
		BlockEdit.Options options = new BlockEdit.Options();
		// Physics starts from the settings value, and a physics token can override it for this one
		// call.
		options.physics = ctx.core().settings().blocksPhysics();

		for (int i = from; i < a.length; i++) {
			String token = a[i];
			String key = token;
			String value = "";

			int colon = token.indexOf(':');
			// The check is colon > 0, so a token that starts with ':' is taken whole as an unknown
			// key.
			if (colon > 0) {
				key = token.substring(0, colon);
				value = token.substring(colon + 1);
			}

			switch (key.toLowerCase(Locale.ROOT)) {
				case "only", "replace", "match" -> {
					options.only = BlockEdit.parse(value);
					options.onlyMaterial = BlockEdit.materialOnly(value);
				}
				// A bare "keep" or "keep:true" turns keep on. Any other value, such as "keep:no",
				// turns it off.
				case "keep" -> options.keep = value.isEmpty() || value.equalsIgnoreCase("true");
				case "physics" -> options.physics = value.isEmpty() || value.equalsIgnoreCase("true");
				// Air is skipped only with "air:false". A bare "air" leaves skipAir false.
				case "air" -> options.skipAir = value.equalsIgnoreCase("false");
				case "rotate" -> options.rotate = (int) NumberUtil.toLong(value, 0);
				case "per-tick", "pertick" -> options.perTick = (int) NumberUtil.toLong(value, 0);

				// An unknown option is noted and skipped, and parsing goes on with the next token.
				default -> ctx.core().errors().note("blocks", Msg.of("note.unknown-option", "value", token));
			}
		}

		return options;
	}

	private static int x(ExecContext ctx, String raw) {
		return coordinate(raw, ctx.hasPlayer() ? ctx.player().getLocation().getBlockX() : 0);
	}

	private static int y(ExecContext ctx, String raw) {
		// Without a player, relative heights count from 64, while x and z count from 0.
		return coordinate(raw, ctx.hasPlayer() ? ctx.player().getLocation().getBlockY() : 64);
	}

	private static int z(ExecContext ctx, String raw) {
		return coordinate(raw, ctx.hasPlayer() ? ctx.player().getLocation().getBlockZ() : 0);
	}

	private static int coordinate(String raw, int base) {
		if (raw == null || raw.isBlank()) return base;

		String s = raw.trim();
		// An absolute value is floored, so "12.7" gives 12 and "-0.5" gives -1. An unreadable
		// value falls back to the base.
		if (!s.startsWith("~")) return (int) Math.floor(NumberUtil.toDouble(s, base));

		String rest = s.substring(1);
		// With a base of 100, "~" gives 100, "~5" gives 105 and "~-2.5" gives 100 + floor(-2.5) =
		// 97.
		return rest.isBlank() ? base : base + (int) Math.floor(NumberUtil.toDouble(rest, 0));
	}
}
