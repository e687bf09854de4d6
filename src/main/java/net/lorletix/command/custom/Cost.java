/*
 * Models an optional price made of money, experience points, levels, food level, health and item
 * stacks. missing tests each part in a fixed order and returns the message key of the first
 * shortfall; pay deducts every part without checking again, so the check must come first. Actors
 * that are not players are neither checked nor charged. Both methods parse item lines the same
 * way: a material name, then an optional count. The two describe methods list the same parts, one
 * through per-viewer message keys and one with fixed English suffixes.
 */
package net.lorletix.command.custom;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.command.core.text.MessageService;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.util.Items;
import net.lorletix.command.script.ExecContext;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * What running something costs. Every part is optional.
 *
 * <p>The cost is checked with {@link #missing} and taken with {@link #pay}; only players pay.
 */
public record Cost(
        double money,
        String currency,
        int exp,
        int levels,
        int hunger,
        double health,
        List<String> items,
        String message
) {

    /**
     * All amounts are zero and there are no items, so free() is true and both missing and pay
     * return at once.
     */
    public static final Cost FREE = new Cost(0, null, 0, 0, 0, 0, List.of(), null);

    public boolean free() {
        // Zero or negative amounts count as absent; message and currency play no part in deciding
        // whether something is free.
        return money <= 0 && exp <= 0 && levels <= 0 && hunger <= 0 && health <= 0 && items.isEmpty();
    }

    /** The message key to show if something is missing, or {@code null} if the player can pay. */
    public String missing(ExecContext ctx) {
        if (free()) {
            return null;
        }
        Player player = ctx.player();
        if (player == null) {
            // Only players pay.
            return null;
        }
        // Parts are checked in the order money, exp, levels, hunger, health, items, so a player
        // short on both money and items is told only cost.no-money.
        if (money > 0 && ctx.core().economy().balance(player, currency) < money) {
            return "cost.no-money";
        }
        if (exp > 0 && player.getTotalExperience() < exp) {
            return "cost.no-exp";
        }
        if (levels > 0 && player.getLevel() < levels) {
            return "cost.no-levels";
        }
        if (hunger > 0 && player.getFoodLevel() < hunger) {
            return "cost.no-hunger";
        }
        // Uses <= rather than <, so a player at 6.0 health cannot pay a health cost of 6.0.
        if (health > 0 && player.getHealth() <= health) {
            return "cost.no-health";
        }
        for (String line : items) {
            // "diamond 3" means three diamonds and "diamond" means one. Each line is checked on
            // its own, so two lines naming the same material are not added together.
            String[] parts = line.trim().split("\\s+");
            Material material = Items.material(parts[0]);
            if (material == null) {
                continue; // unknown material is skipped
            }
            int needed = parts.length > 1 ? (int) NumberUtil.toLong(parts[1], 1) : 1;
            if (Items.count(player, material) < needed) {
                return "cost.no-items";
            }
        }
        return null;
    }

    /** Takes the cost. Only call this when {@link #missing} returned {@code null}. */
    public void pay(ExecContext ctx) {
        if (free()) {
            return;
        }
        Player player = ctx.player();
        if (player == null) {
            return;
        }
        if (money > 0) {
            ctx.core().economy().withdraw(player, money, currency);
        }
        if (exp > 0) {
            // Passing a negative amount to giveExp takes points away.
            player.giveExp(-exp);
        }
        if (levels > 0) {
            // Level and food level are clamped at 0 so they never go negative.
            player.setLevel(Math.max(0, player.getLevel() - levels));
        }
        if (hunger > 0) {
            player.setFoodLevel(Math.max(0, player.getFoodLevel() - hunger));
        }
        if (health > 0) {
            // Never takes health below 0.5 or sets it above the maximum.
            double max = player.getAttribute(Attribute.MAX_HEALTH).getValue();
            // Example: at 12.3 health, a cost of 12 would leave 0.3, which is raised to 0.5.
            player.setHealth(Math.max(0.5, Math.min(max, player.getHealth() - health)));
        }
        for (String line : items) {
            String[] parts = line.trim().split("\\s+");
            Material material = Items.material(parts[0]);
            if (material == null) {
                continue;
            }
            int needed = parts.length > 1 ? (int) NumberUtil.toLong(parts[1], 1) : 1;
            Items.remove(player, material, needed);
        }
        if (message != null && !message.isBlank()) {
            // Only the money, exp and levels placeholders are filled in; money uses the same
            // number formatting as describe.
            ctx.send(message
                    .replace("{cost_money}", NumberUtil.plain(money))
                    .replace("{cost_exp}", String.valueOf(exp))
                    .replace("{cost_levels}", String.valueOf(levels)));
        }
    }

    /** Short text listing the cost, translated for the viewer. */
    public String describe(MessageService messages, CommandSender viewer) {
        List<String> parts = new ArrayList<>();
        if (money > 0) {
            parts.add(NumberUtil.plain(money) + (currency == null ? "" : " " + currency));
        }
        if (exp > 0) {
            parts.add(messages.text(viewer, "cost.summary.exp", "amount", exp));
        }
        if (levels > 0) {
            parts.add(messages.text(viewer, "cost.summary.levels", "amount", levels));
        }
        if (hunger > 0) {
            parts.add(messages.text(viewer, "cost.summary.hunger", "amount", hunger));
        }
        if (health > 0) {
            parts.add(messages.text(viewer, "cost.summary.health", "amount", NumberUtil.plain(health)));
        }
        parts.addAll(items);
        // "-" means there is nothing to pay. Item lines are appended exactly as written.
        return parts.isEmpty() ? "-" : String.join(", ", parts);
    }

    /**
     * Takes no viewer and uses fixed English suffixes, so its output is never translated.
     */
    public String describe() {
        List<String> parts = new ArrayList<>();
        if (money > 0) {
            parts.add(NumberUtil.plain(money) + (currency == null ? "" : " " + currency));
        }
        if (exp > 0) {
            parts.add(exp + " exp");
        }
        if (levels > 0) {
            parts.add(levels + " levels");
        }
        if (hunger > 0) {
            parts.add(hunger + " hunger");
        }
        if (health > 0) {
            parts.add(NumberUtil.plain(health) + " health");
        }
        parts.addAll(items);
        return parts.isEmpty() ? "-" : String.join(", ", parts);
    }
}
