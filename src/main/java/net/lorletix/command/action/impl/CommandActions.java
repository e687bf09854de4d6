package net.lorletix.command.action.impl;

import java.util.Locale;

import net.lorletix.command.CommandCore;
import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.action.Actions;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.custom.CustomCommand;
import net.lorletix.command.script.ExecContext;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Everything that runs a command: as the player, as the console, as the player with
 * some permission granted, as another player; plus cancelling the event and calling
 * another custom command.
 *
 * <p>{@code console} and {@code op} run with everything the console can do, so every
 * action here checks the command name against the denylist.
 */
public final class CommandActions {

	private CommandActions() {}

	public static void register(ActionRegistry reg) {
		reg.register(Actions.player("command", "command: <command>",
				"Runs a command as the player",
				(ctx, arg) -> {
					if (!allowed(ctx, arg)) return ActionResult.CONTINUE;

					ctx.player().performCommand(clean(arg));
					return ActionResult.CONTINUE;
				},
				"player", "run", "p"));

		reg.register(Actions.of("console", "console: <command>",
				"Runs a command from the console",
				(ctx, arg) -> {
					if (!ctx.core().settings().consoleActionAllowed()) {
						ctx.core().errors().note("console", Msg.of("note.disabled"));
						return ActionResult.CONTINUE;
					}

					if (!allowed(ctx, arg)) return ActionResult.CONTINUE;

					String cmd = clean(arg);
					ctx.core().scheduler().onGlobal(() ->
							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
					return ActionResult.CONTINUE;
				},
				"server", "c"));

		reg.register(Actions.player("op", "op: <command>",
				"Runs a command from the console, with the player's placeholders filled in",
				(ctx, arg) -> {
					CommandCore core = ctx.core();
					// op dispatches through the console, so it needs both its own switch and the
					// console switch.
					if (!core.settings().opActionEnabled() || !core.settings().consoleActionAllowed()) {
						core.errors().note("op", Msg.of("note.disabled"));
						return ActionResult.CONTINUE;
					}

					// Only the first word matters here: the denylist is about command names.
					if (!allowed(ctx, arg)) return ActionResult.CONTINUE;

					// A second gate for op only: the command name must pass opCommandAllowed as
					// well as the global denylist.
					if (!core.settings().opCommandAllowed(head(arg))) {
						core.errors().note("op", Msg.of("note.not-allowed",
								"command", head(arg)));
						return ActionResult.CONTINUE;
					}

					String cmd = clean(arg);

					// Logged before dispatch, naming the player and the script that asked.
					if (core.settings().opActionLog()) {
						core.logger().info("[op] " + ctx.player().getName()
								+ " -> /" + cmd + "  (from " + ctx.sourceId() + ", run by the console)");
					}

					core.scheduler().onGlobal(() ->
							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
					return ActionResult.CONTINUE;
				},
				"asop", "opcommand"));

		reg.register(Actions.player("bypass", "bypass: <permission> | <command>",
				"Runs a command granting a permission for an instant",
				(ctx, arg) -> {
					CommandCore core = ctx.core();

					if (!core.settings().bypassActionEnabled()) {
						core.errors().note("bypass", Msg.of("note.disabled"));
						return ActionResult.CONTINUE;
					}

					String[] p = Actions.pipe(arg);
					String perm = p[0];

					if (p[1].isEmpty()) {
						core.errors().note("bypass", Msg.of("note.usage",
								"usage", "bypass: permission | command"));
						return ActionResult.CONTINUE;
					}

					if (!allowed(ctx, p[1])) return ActionResult.CONTINUE;

					Player player = ctx.player();

					PermissionAttachment attachment = null;
					try {
						// The permission exists only for the performCommand call. The finally
						// removes it even if the command throws.
						attachment = player.addAttachment(core.plugin(), perm, true);
						player.performCommand(clean(p[1]));
					} finally {
						if (attachment != null) {
							// A failure to remove is swallowed so it cannot replace an exception
							// thrown by the command.
							try { player.removeAttachment(attachment); } catch (Exception ignored) {}
						}
					}
					return ActionResult.CONTINUE;
				}));

		reg.register(Actions.of("runas", "runas: <player> <command>",
				"Runs a command as another player",
				(ctx, arg) -> {
					String who = Actions.word(arg);
					String cmd = Actions.tail(arg);

					// Exact name match; a partial name is reported as offline.
					Player target = Bukkit.getPlayerExact(who);
					if (target == null) {
						ctx.core().errors().note("runas", Msg.of("note.player-offline", "player", who));
						return ActionResult.CONTINUE;
					}

					if (!allowed(ctx, cmd)) return ActionResult.CONTINUE;

					String clean = clean(cmd);
					// An entity must be touched on its own thread under Folia, which is
					// not necessarily where the script is running.
					ctx.core().scheduler().onEntity(target, () -> target.performCommand(clean));
					return ActionResult.CONTINUE;
				}));

		reg.register(Actions.of("cancel", "cancel",
				"Cancels the event that started the script",
				(ctx, arg) -> {
					if (!ctx.cancelEvent()) {
						// Harmless outside an event; logged only at the fine level.
						ctx.core().logger().fine("'cancel' without an event to cancel in " + ctx.sourceId());
					}
					return ActionResult.CONTINUE;
				},
				"cancel-event"));

		reg.register(Actions.of("script", "script: <command> [args]",
				"Runs the script of another custom command",
				(ctx, arg) -> {
					CommandCore core = ctx.core();

					// Each nested call passes commandChain() + 1. With a limit of 5, scripts at
					// depths 0 to 4 may call another, and a call from depth 5 is refused. This
					// ends commands that call each other in a loop.
					if (ctx.commandChain() >= core.settings().maxCommandChain()) {
						core.errors().note("script", Msg.of("note.chain-too-long",
								"source", ctx.sourceId()));
						return ActionResult.CONTINUE;
					}

					String name = Actions.word(arg);

					CustomCommand target = core.commands().find(name);
					if (target == null) {
						core.errors().note("script", Msg.of("note.unknown-command",
								"command", name));
						return ActionResult.CONTINUE;
					}

					String rest = Actions.tail(arg);
					// An empty tail gives no arguments rather than one empty argument.
					String[] args = rest.isBlank() ? new String[0] : rest.split("\\s+");

					core.commands().execute(target, ctx.actor(), args, ctx.commandChain() + 1);
					return ActionResult.CONTINUE;
				},
				"call-command"));
	}

	/** Trims the command and removes a leading slash. */
	private static String clean(String cmd) {
		// Only one leading slash is removed, so "//set" becomes "/set".
		String c = cmd == null ? "" : cmd.trim();
		return c.startsWith("/") ? c.substring(1) : c;
	}

	/** The first word, lowercased, for denylist checks. */
	private static String head(String cmd) {
		// For example, "/Give Steve diamond" gives "give".
		String c = clean(cmd);
		int i = c.indexOf(' ');
		return (i < 0 ? c : c.substring(0, i)).toLowerCase(Locale.ROOT);
	}

	/** Stops an action when its command name is on the global denylist. */
	private static boolean allowed(ExecContext ctx, String cmd) {
		String name = head(cmd);
		if (!ctx.core().settings().forbidden(name)) return true;

		ctx.core().errors().note("security", Msg.of("note.forbidden",
				"command", name, "source", ctx.sourceId()));
		return false;
	}
}
