/*
 * Registers four player-bound script actions that change a balance, pass money between players,
 * grant or revoke permissions and change groups, each splitting its payload into a few words and
 * handing the work to the core economy or permissions service. Every handler returns CONTINUE
 * whatever happens, so a bad payload never stops the script. Some failures are noted through the
 * core error sink and others are dropped silently. The optional third word is a currency for money
 * actions and a duration for permission and group actions.
 */
package net.lorletix.command.action.impl;

import java.util.Locale;

import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.action.Actions;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.text.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Money, permission and group actions. */
public final class EconomyActions {
  private EconomyActions() {
  }

  /**
   * Each Actions.player call takes a name, usage text, description and handler, and any strings
   * after the handler (such as "eco" and "balance") are passed along as further names for the same
   * action.
   */
  public static void register(ActionRegistry actions) {
    actions.register(Actions.player("money",
        "money: <give|take|set> <amount> [currency]", "Changes the player's balance",
        (ctx, payload) -> {
          // Fewer than two words means the operation or the amount is missing, so the usage is
          // noted and no balance is touched.
          String[] parts = Actions.parts(payload, 3);
          if (parts.length < 2) {
            ctx.core().errors().note("money", Msg.of("note.usage", "usage", "money: give 100"));
            return ActionResult.CONTINUE;
          }
          // An amount that does not parse is noted and changes nothing.
          Double amount = NumberUtil.number(parts[1]);
          if (amount == null) {
            ctx.core().errors().note("money", Msg.of("note.usage", "usage", "money: give 100"));
            return ActionResult.CONTINUE;
          }
          // Without a third word the currency passed to the economy service is null.
          String currency = parts.length > 2 ? parts[2] : null;
          Player player = ctx.player();
          // The operation word is lower-cased with Locale.ROOT so "GIVE" and "Give" match on any
          // server locale; for example "TAKE 50 gems" ends in withdraw(player, 50.0, "gems").
          switch (parts[0].toLowerCase(Locale.ROOT)) {
            case "give", "add", "deposit" -> ctx.core().economy().deposit(player, amount, currency);
            case "take", "remove", "withdraw" ->
                ctx.core().economy().withdraw(player, amount, currency);
            case "set" -> ctx.core().economy().set(player, amount, currency);
            // An unknown operation is only noted and leaves the balance unchanged.
            default ->
                ctx.core().errors().note("money", Msg.of("note.unknown-operation", "value", parts[0]));
          }
          return ActionResult.CONTINUE;
        }, "eco", "balance"));

    actions.register(Actions.player("pay", "pay: <player> <amount> [currency]",
        "Passes money to another player", (ctx, payload) -> {
          String[] parts = Actions.parts(payload, 3);
          // Unlike money, a short payload here returns without any note.
          if (parts.length < 2) {
            return ActionResult.CONTINUE;
          }
          // Only a player who is online under exactly this name can receive the payment.
          Player target = Bukkit.getPlayerExact(parts[0]);
          if (target == null) {
            ctx.core().errors().note("pay", Msg.of("note.player-offline", "player", parts[0]));
            return ActionResult.CONTINUE;
          }
          // An unparseable amount becomes 0, so it is rejected by the check below along with zero
          // and negative values; "abc" and "-5" both end the action here.
          double amount = NumberUtil.toDouble(parts[1], 0D);
          if (amount <= 0D) {
            return ActionResult.CONTINUE;
          }
          String currency = parts.length > 2 ? parts[2] : null;
          // The target is credited only when the withdrawal from the payer reports success.
          if (ctx.core().economy().withdraw(ctx.player(), amount, currency)) {
            ctx.core().economy().deposit(target, amount, currency);
          }
          return ActionResult.CONTINUE;
        }));

    actions.register(Actions.player("permission", "permission: <add|remove> <node> [duration]",
        "Gives or removes a permission", (ctx, payload) -> {
          String[] parts = Actions.parts(payload, 3);
          if (parts.length < 2) {
            return ActionResult.CONTINUE;
          }
          // The third word is parsed as a time in milliseconds, and 0 is passed when it is missing
          // or unparseable; the remove branch ignores it.
          long duration = parts.length > 2 ? TimeUtil.millis(parts[2], 0L) : 0L;
          switch (parts[0].toLowerCase(Locale.ROOT)) {
            // "da" is accepted as a third spelling of add.
            case "add", "give", "da" -> ctx.core().permissions().addPermission(ctx.player(), parts[1], duration);
            case "remove", "take" -> ctx.core().permissions().removePermission(ctx.player(), parts[1]);
            default ->
                ctx.core().errors().note("permission", Msg.of("note.unknown-operation", "value", parts[0]));
          }
          return ActionResult.CONTINUE;
        }, "perm"));

    actions.register(Actions.player("group", "group: <add|remove|set> <group> [duration]",
        "Changes the player's group", (ctx, payload) -> {
          String[] parts = Actions.parts(payload, 3);
          if (parts.length < 2) {
            return ActionResult.CONTINUE;
          }
          // Same duration rule as for permissions; only the add branch uses it.
          long duration = parts.length > 2 ? TimeUtil.millis(parts[2], 0L) : 0L;
          switch (parts[0].toLowerCase(Locale.ROOT)) {
            case "add", "give" -> ctx.core().permissions().addGroup(ctx.player(), parts[1], duration);
            case "remove", "take" -> ctx.core().permissions().removeGroup(ctx.player(), parts[1]);
            // Set takes no duration even when a third word is given.
            case "set" -> ctx.core().permissions().setGroup(ctx.player(), parts[1]);
            default ->
                ctx.core().errors().note("group", Msg.of("note.unknown-operation", "value", parts[0]));
          }
          return ActionResult.CONTINUE;
        }));
  }
}
