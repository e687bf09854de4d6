/*
 * Registers six player-bound inventory actions with an ActionRegistry, each as a lambda that reads
 * its argument string and acts on ctx.player(). give, drop and equip share Items.parse, which
 * yields an item, a list of problems and an ok flag; take and clear resolve a bare material
 * through Items.material. Failures are written through ctx.core().errors().note under the action's
 * name, and every handler returns ActionResult.CONTINUE on every path, failures included. equip
 * turns its first word into an EquipmentSlot through the private slot lookup.
 */
package net.lorletix.command.action.impl;

import java.util.Locale;

import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.action.Actions;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.util.Items;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Inventory management actions: give, take, clear, drop, equip and open a
 * game window.
 */
public final class InventoryActions {

    /**
     * Private so the class is never instantiated and holds only the static register method.
     */
    private InventoryActions() {
    }

    /**
     * Each register call passes the action name, its usage line, a description and the handler;
     * give and take also pass one more string after the handler.
     */
    public static void register(ActionRegistry registry) {
        registry.register(Actions.player("give",
                "give: <material> [amount] [name:'...'] [lore:'a|b'] [enchant:X:2] [glow] [unbreakable]",
                "Gives the player an item", (ctx, argument) -> {
                    // A parse can be ok and still carry problems, so give notes them on both paths
                    // and still hands out the item when the parse is ok.
                    Items.Parsed p = Items.parse(argument, ctx.core().messages());
                    if (!p.ok()) {
                        p.problems().forEach(pr -> ctx.core().errors().note("give", pr));
                        return ActionResult.CONTINUE;
                    }
                    p.problems().forEach(pr -> ctx.core().errors().note("give", pr));
                    Items.give(ctx.player(), p.item());
                    return ActionResult.CONTINUE;
                }, "item"));

        registry.register(Actions.player("take", "take: <material> [amount]",
                "Takes an item from the inventory", (ctx, argument) -> {
                    // Zero parts means an empty argument, and the action then does nothing and
                    // notes nothing.
                    String[] args = Actions.parts(argument, 2);
                    if (args.length == 0) {
                        return ActionResult.CONTINUE;
                    }
                    Material material = Items.material(args[0]);
                    if (material == null) {
                        ctx.core().errors().note("take",
                                Msg.of("note.unknown-material", "value", args[0]));
                        return ActionResult.CONTINUE;
                    }
                    // The amount is 1 when missing, and Math.max raises 0 or negatives to 1, so
                    // "take: stone -5" removes one stone; the int cast keeps only the low 32 bits,
                    // so 4294967296 becomes 0 and then 1.
                    int amount = args.length > 1 ? (int) NumberUtil.toLong(args[1], 1) : 1;
                    Items.remove(ctx.player(), material, Math.max(1, amount));
                    return ActionResult.CONTINUE;
                }, "remove"));

        registry.register(Actions.player("clear", "clear: [material]",
                "Empties the inventory, or removes a single material", (ctx, argument) -> {
                    Player player = ctx.player();
                    // A blank argument empties the whole inventory; otherwise only the named
                    // material is removed.
                    if (argument.isBlank()) {
                        player.getInventory().clear();
                        return ActionResult.CONTINUE;
                    }
                    Material material = Items.material(argument.trim());
                    if (material == null) {
                        ctx.core().errors().note("clear",
                                Msg.of("note.unknown-material", "value", argument));
                        return ActionResult.CONTINUE;
                    }
                    // Inventory.remove(Material) removes every stack of that material, whatever
                    // its amount.
                    player.getInventory().remove(material);
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.player("drop", "drop: <material> [amount]",
                "Drops an item at the player's feet", (ctx, argument) -> {
                    // As in give, a failed parse notes its problems.
                    Items.Parsed p = Items.parse(argument, ctx.core().messages());
                    if (!p.ok()) {
                        p.problems().forEach(pr -> ctx.core().errors().note("drop", pr));
                        return ActionResult.CONTINUE;
                    }
                    // Unlike give, an ok parse here drops the item without noting p.problems().
                    Player player = ctx.player();
                    // dropItemNaturally places the item at the player's location with the small
                    // random offset Bukkit applies to natural drops.
                    player.getWorld().dropItemNaturally(player.getLocation(), p.item());
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.player("equip",
                "equip: <helmet|chestplate|leggings|boots|hand|offhand> <material> [options]",
                "Puts an item on the player", (ctx, argument) -> {
                    // The first word names the slot and the rest is handed to Items.parse as an
                    // ordinary item line, so "equip: head diamond_helmet" fills HEAD; a slot word
                    // that does not match is noted as note.unknown-slot before any parsing.
                    String slotWord = Actions.word(argument);
                    String rest = Actions.tail(argument);
                    EquipmentSlot slot = slot(slotWord);
                    if (slot == null) {
                        ctx.core().errors().note("equip",
                                Msg.of("note.unknown-slot", "value", slotWord));
                        return ActionResult.CONTINUE;
                    }
                    Items.Parsed p = Items.parse(rest, ctx.core().messages());
                    if (!p.ok()) {
                        p.problems().forEach(pr -> ctx.core().errors().note("equip", pr));
                        return ActionResult.CONTINUE;
                    }
                    Player player = ctx.player();
                    // What was in the slot is not lost: it is given back.
                    ItemStack previous = player.getInventory().getItem(slot);
                    player.getInventory().setItem(slot, p.item());
                    // The old item is read before setItem and given back only after it, so it is
                    // neither duplicated nor overwritten; an empty slot can come back as null or
                    // as air, and both are skipped.
                    if (previous != null && !previous.getType().isAir()) {
                        Items.give(player, previous);
                    }
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.player("open-inventory",
                "open-inventory: <enderchest|crafting|anvil|workbench|grindstone>",
                "Opens a game window", (ctx, argument) -> {
                    Player player = ctx.player();
                    // Matching is trimmed and case-insensitive, and it accepts more windows than
                    // the usage line lists: cartography, loom, smithing and stonecutter, plus the
                    // aliases ender and banco. The true argument forces the window open even with
                    // no matching block at the player's location.
                    switch (argument.trim().toLowerCase(Locale.ROOT)) {
                        case "ender", "enderchest" -> player.openInventory(player.getEnderChest());
                        case "crafting", "workbench", "banco" -> player.openWorkbench(player.getLocation(), true);
                        case "anvil" -> player.openAnvil(player.getLocation(), true);
                        case "grindstone" -> player.openGrindstone(player.getLocation(), true);
                        case "cartography" -> player.openCartographyTable(player.getLocation(), true);
                        case "loom" -> player.openLoom(player.getLocation(), true);
                        case "smithing" -> player.openSmithingTable(player.getLocation(), true);
                        case "stonecutter" -> player.openStonecutter(player.getLocation(), true);
                        default -> ctx.core().errors().note("open-inventory",
                                Msg.of("note.unknown-window", "value", argument));
                    }
                    return ActionResult.CONTINUE;
                }));
    }

    /**
     * Case-insensitive map from a slot word or its short alias to an EquipmentSlot; any other word
     * yields null, which equip reports.
     */
    private static EquipmentSlot slot(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "helmet", "head" -> EquipmentSlot.HEAD;
            case "chestplate", "chest" -> EquipmentSlot.CHEST;
            case "leggings", "legs" -> EquipmentSlot.LEGS;
            case "boots", "feet" -> EquipmentSlot.FEET;
            case "hand", "mainhand" -> EquipmentSlot.HAND;
            case "offhand" -> EquipmentSlot.OFF_HAND;
            default -> null;
        };
    }
}
