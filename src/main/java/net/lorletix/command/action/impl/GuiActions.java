/*
 * Registers actions that open, close and redraw custom menus, hand back deposited items, and three
 * prompt actions (input, confirm, choose) that pause the running script. The prompt actions need a
 * script session: they return SUSPEND so the script waits, and the callbacks they pass resume the
 * session on an answer or abort it otherwise. Outside a session they return CONTINUE without
 * asking anything. Answers come back as local variables on the context, and input also stores one
 * in player scope.
 */
package net.lorletix.command.action.impl;

import java.util.Locale;

import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.action.Actions;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.Text;
import net.lorletix.command.menu.CustomMenuView;
import net.lorletix.command.script.ScriptSession;
import net.lorletix.command.variable.Scope;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Opening an inventory, closing it, asking for text and showing choices. */
public final class GuiActions {
  private GuiActions() {
  }

  public static void register(ActionRegistry actions) {
    actions.register(Actions.player("menu",
        "menu: <name> [player]", "Opens a GUI", (ctx, payload) -> {
          // The first word names the menu and the rest of the payload names the player; a blank
          // rest opens it for the running player.
          String name = Actions.word(payload);
          String who = Actions.tail(payload);
          Player target = who.isBlank() ? ctx.player() : Bukkit.getPlayerExact(who);
          if (target == null) {
            ctx.core().errors().note("menu", Msg.of("note.player-offline", "player", who));
            return ActionResult.CONTINUE;
          }
          // When the menu cannot be opened, the failure is both noted and sent as a message to the
          // actor, who may not be the target.
          if (!ctx.core().menus().open(target, name, ctx)) {
            ctx.core().errors().note("menu", Msg.of("note.unknown-menu", "value", name));
            ctx.core().messages().send(ctx.actor(), "command.menu-missing", "menu", name);
          }
          return ActionResult.CONTINUE;
        }, "gui", "open-menu"));

    // Closing is handed to the player's entity scheduler.
    actions.register(Actions.player("menu-close",
        "menu-close", "Closes the open GUI", (ctx, payload) -> {
          Player player = ctx.player();
          // The close is passed to the scheduler rather than run here, so the action returns
          // without waiting for the inventory to close.
          ctx.core().scheduler().entity(player, player::closeInventory);
          return ActionResult.CONTINUE;
        }, "close-menu", "close"));

    actions.register(Actions.player("menu-refresh",
        "menu-refresh", "Redraws the open GUI without closing it", (ctx, payload) -> {
          ctx.core().menus().refresh(ctx.player());
          return ActionResult.CONTINUE;
        }, "refresh-menu"));

    actions.register(Actions.player("menu-return-items",
        "menu-return-items", "Gives the player back the items left in the deposit slots",
        (ctx, payload) -> {
          // A player with no custom menu open gives null and nothing is returned.
          CustomMenuView view = ctx.core().menus().viewOf(ctx.player());
          if (view != null) {
            view.returnInputItems();
          }
          return ActionResult.CONTINUE;
        }));

    actions.register(Actions.player("input",
        "input: <question> | <variable>", "Asks for a text on the anvil and puts it in a variable",
        (ctx, payload) -> {
          ScriptSession session = ctx.session();
          // An empty question falls back to "?" and an empty variable name to "input"; both are
          // worked out before the session check.
          String[] halves = Actions.pipe(payload);
          String question = halves[0].isEmpty() ? "?" : halves[0];
          String variable = halves[1].isEmpty() ? "input" : halves[1];
          if (session == null) {
            ctx.core().errors().note("input", Msg.of("note.outside-script"));
            return ActionResult.CONTINUE;
          }
          // On an answer the value is stored as a local and as a player variable named "input_"
          // plus the lower-cased name (variable "Name" gives local "Name" and player variable
          // "input_name"), then the session resumes; the other callback aborts it.
          ctx.core().input().request(ctx.player(), Text.strip(question),
              value -> {
                ctx.local(variable, value);
                ctx.core().variables().set(Scope.PLAYER,
                    ctx.owner(), "input_" + variable.toLowerCase(Locale.ROOT), value);
                session.resume();
              }, session::abort);
          // The script stays paused until one of the two callbacks above runs.
          return ActionResult.SUSPEND;
        }, "ask"));

    actions.register(Actions.player("confirm",
        "confirm: <question>", "Asks for confirmation with two buttons: carries on only on yes",
        (ctx, payload) -> {
          ScriptSession session = ctx.session();
          if (session == null) {
            ctx.core().errors().note("confirm", Msg.of("note.outside-script"));
            return ActionResult.CONTINUE;
          }
          // A blank payload uses the confirm title for the actor's locale; rawOrNull can return
          // null here.
          String question = payload.isBlank()
              ? ctx.core().messages().rawOrNull(
                  ctx.core().messages().localeTagOf(ctx.actor()), "common.confirm.title")
              : payload;
          // A yes resumes the session and any other outcome aborts it, so the following actions
          // run only after a yes.
          ctx.core().prompts().ask(ctx.player(), question, session::resume, session::abort);
          return ActionResult.SUSPEND;
        }));

    actions.register(Actions.player("choose",
        "choose: <question> | <option1> | <option2> ...", "Shows choices as buttons and puts the answer in {choice}",
        (ctx, payload) -> {
          ScriptSession session = ctx.session();
          if (session == null) {
            return ActionResult.CONTINUE;
          }
          // The bar is escaped because split takes a regex, and trailing empty pieces are dropped,
          // so "Pick | red | blue" gives question "Pick" and options red and blue, while "Pick |"
          // leaves one piece and is noted.
          String[] pieces = payload.split("\\|");
          if (pieces.length < 2) {
            ctx.core().errors().note("choose", Msg.of("note.choose-needs"));
            return ActionResult.CONTINUE;
          }
          String question = pieces[0].trim();
          String[] options = new String[pieces.length - 1];
          for (int i = 1; i < pieces.length; i++) {
            options[i - 1] = pieces[i].trim();
          }
          // The chosen text is stored in the local "choice" before the session resumes, so the
          // next action can read it.
          ctx.core().prompts().choose(ctx.player(), question, options, chosen -> {
            ctx.local("choice", chosen);
            session.resume();
          }, session::abort);
          return ActionResult.SUSPEND;
        }));
  }
}
