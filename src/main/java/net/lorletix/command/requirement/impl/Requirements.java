/*
 * Registers the built-in requirement checks with the registry passed in. Each check has a name, a
 * usage line, a description, a lambda taking the execution context and the raw argument text, and
 * optional aliases. Many checks read state from the context's player and fail when there is none,
 * then hand the value and the argument to Compare for a numeric, list or boolean test. The private
 * helpers split the variable check at its operator and turn clock text into LocalTime for the
 * real-time range.
 */
package net.lorletix.command.requirement.impl;

import java.time.LocalTime;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.util.Items;
import net.lorletix.command.requirement.Compare;
import net.lorletix.command.requirement.RequirementRegistry;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.script.expr.Expression;
import net.lorletix.command.variable.Scope;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/** Built-in requirements using the Bukkit API. */
public final class Requirements {

    private Requirements() { }

    /**
     * The lambdas capture core and call its services each time a check runs, not when it is
     * registered.
     */
    public static void registerAll(CommandCore core, RequirementRegistry reg) {
        reg.register("permission", "permission: <node>  or  permission: !<node>",
                "The player must have (or not have) the permission", (ctx, arg) -> {
            // With no actor the check fails. A leading ! inverts the test, so "!admin.x" passes
            // only when the actor lacks admin.x, and the node after ! is trimmed again so "! node"
            // also works.
            if (ctx.actor() == null) return false;
            arg = arg.trim();
            if (arg.startsWith("!")) return !ctx.actor().hasPermission(arg.substring(1).trim());
            return ctx.actor().hasPermission(arg);
        }, "perm");

        // The balance comes from the core economy service for playerOf(ctx) and is compared with
        // the argument, such as ">= 500".
        reg.register("money", "money: >= 500", "Must have enough money",
                (ctx, arg) -> Compare.number(core.economy().balance(playerOf(ctx)), arg));
        // The && short-circuits, so without a player the getter is never called and the
        // requirement fails.
        reg.register("level", "level: >= 10", "Experience level",
                (ctx, arg) -> ctx.hasPlayer() && Compare.number(ctx.player().getLevel(), arg));
        reg.register("exp", "exp: >= 1000", "Total experience",
                (ctx, arg) -> ctx.hasPlayer() && Compare.number(ctx.player().getTotalExperience(), arg));
        reg.register("health", "health: > 10", "Current health",
                (ctx, arg) -> ctx.hasPlayer() && Compare.number(ctx.player().getHealth(), arg));
        reg.register("food", "food: >= 6", "Hunger level",
                (ctx, arg) -> ctx.hasPlayer() && Compare.number(ctx.player().getFoodLevel(), arg));
        reg.register("world", "world: world,world_nether", "World the player is in",
                (ctx, arg) -> ctx.hasPlayer() && Compare.list(ctx.player().getWorld().getName(), arg));
        reg.register("gamemode", "gamemode: SURVIVAL,ADVENTURE", "Game mode",
                (ctx, arg) -> ctx.hasPlayer() && Compare.list(ctx.player().getGameMode().name(), arg), "gm");
        reg.register("item", "item: DIAMOND 5", "Must have those items", (ctx, arg) -> {
            if (!ctx.hasPlayer()) return false;
            // The argument is a material and an optional count. "DIAMOND 5" needs at least five
            // diamonds counted by Items.count, while "DIAMOND" needs one. An unknown material
            // fails, and 1 is the fallback given to NumberUtil.toLong for the count.
            String[] p = arg.trim().split("\\s+");
            Material m = Items.material(p[0]);
            if (m == null) return false;
            int amount = p.length > 1 ? (int) NumberUtil.toLong(p[1], 1) : 1;
            return Items.count(ctx.player(), m) >= amount;
        }, "has-item");
        reg.register("item-in-hand", "item-in-hand: DIAMOND_PICKAXE", "Item held in hand", (ctx, arg) -> {
            if (!ctx.hasPlayer()) return false;
            ItemStack hand = ctx.player().getInventory().getItemInMainHand();
            // An empty hand, either null or an air type, matches only the literal argument AIR,
            // ignoring case. Otherwise the held type name goes to Compare.list.
            if (hand == null || hand.getType().isAir()) return arg.trim().equalsIgnoreCase("AIR");
            return Compare.list(hand.getType().name(), arg);
        }, "hand");
        reg.register("empty-slots", "empty-slots: >= 3", "Free inventory slots",
                (ctx, arg) -> ctx.hasPlayer() && Compare.number(Items.emptySlots(ctx.player()), arg));
        reg.register("y", "y: > 60", "Height of the player",
                (ctx, arg) -> ctx.hasPlayer() && Compare.number(ctx.player().getLocation().getY(), arg));
        // The biome key path is upper-cased with Locale.ROOT, so the result does not depend on the
        // server locale and lines up with names such as PLAINS.
        reg.register("biome", "biome: PLAINS,FOREST", "Biome the player is in",
                (ctx, arg) -> ctx.hasPlayer() && Compare.list(ctx.player().getLocation().getBlock().getBiome()
                        .getKey().getKey().toUpperCase(Locale.ROOT), arg));
        reg.register("block", "block: <x> <y> <z> <material>", "Which block is there", (ctx, arg) -> {
            // Coordinates are parsed as doubles and truncated by the int cast, so "10.7 64 -3.9
            // STONE" reads the block at (10, 64, -3). The fourth token is matched against the
            // block type's upper-cased key, and fewer than four tokens fails.
            String[] p = arg.trim().split(" +");
            if (p.length < 4 || !ctx.hasPlayer()) return false;
            Block b = ctx.player().getWorld().getBlockAt((int) NumberUtil.toDouble(p[0], 0),
                    (int) NumberUtil.toDouble(p[1], 0), (int) NumberUtil.toDouble(p[2], 0));
            return Compare.list(b.getType().getKey().getKey().toUpperCase(Locale.ROOT), p[3]);
        });
        reg.register("region", "region: spawn", "Region the player is in",
                (ctx, arg) -> core.regions().isInside(ctx.player(), arg.trim()));
        reg.register("distance", "distance: <= 100 0 64 0 world", "Distance from a point", (ctx, arg) -> {
            if (!ctx.hasPlayer()) return false;
            // The operator may stand apart from its number, "<= 100" as "<=100".
            String[] p = arg.trim().replaceFirst("^([<>=!]+)\\s+", "$1").split("\\s+");
            // After the operator is joined to its number, the tokens are the comparison, x, y, z
            // and an optional world. A named world that is missing or is not the player's own
            // world fails.
            if (p.length < 4) return false;
            World w = p.length > 4 ? Bukkit.getWorld(p[4]) : ctx.player().getWorld();
            if (w == null || !w.equals(ctx.player().getWorld())) return false;
            double dx = ctx.player().getLocation().getX() - NumberUtil.toDouble(p[1], 0);
            double dy = ctx.player().getLocation().getY() - NumberUtil.toDouble(p[2], 0);
            double dz = ctx.player().getLocation().getZ() - NumberUtil.toDouble(p[3], 0);
            return Compare.number(Math.sqrt(dx * dx + dy * dy + dz * dz), p[0]);
        });
        // The world's tick time and the range text such as "0-12000" go unchanged to
        // Compare.number.
        reg.register("time", "time: 0-12000", "Time of the world, in ticks",
                (ctx, arg) -> ctx.hasPlayer() && Compare.number(ctx.player().getWorld().getTime(), arg));
        reg.register("real-time", "real-time: 20:00-23:59", "Real time of the server", (ctx, arg) -> {
            // Text with no dash has fewer than two parts and passes. A bound that cannot be parsed
            // falls back to MIN or MAX, so "20:00-x" runs from 20:00 to the end of the day.
            String[] p = arg.trim().split("-");
            if (p.length < 2) return true;
            LocalTime now = LocalTime.now();
            LocalTime low = parseTime(p[0], LocalTime.MIN);
            LocalTime high = parseTime(p[1], LocalTime.MAX);
            // For "22:00-02:00", 23:30 passes through the first clause and 01:00 through the
            // second, while 12:00 fails both.
            if (low.isAfter(high)) return !now.isBefore(low) || !now.isAfter(high); // wraps midnight
            return !now.isBefore(low) && !now.isAfter(high);
        });
        reg.register("weather", "weather: clear|rain|thunder", "Weather of the world", (ctx, arg) -> {
            if (!ctx.hasPlayer()) return false;
            World w = ctx.player().getWorld();
            // Thunder is checked before storm, so thunder wins when both are set. Any | in the
            // argument becomes a comma, so "rain|thunder" is read as a list.
            String cur = w.isThundering() ? "thunder" : w.hasStorm() ? "rain" : "clear";
            return Compare.list(cur, arg.replace('|', ','));
        });
        reg.register("sneaking", "sneaking: true", "Must be sneaking",
                (ctx, arg) -> ctx.hasPlayer() && ctx.player().isSneaking() == Compare.bool(arg, true));
        reg.register("flying", "flying: false", "Must (not) be flying",
                (ctx, arg) -> ctx.hasPlayer() && ctx.player().isFlying() == Compare.bool(arg, true));
        reg.register("riding", "riding: false", "Must (not) be riding",
                (ctx, arg) -> ctx.hasPlayer() && (ctx.player().getVehicle() != null) == Compare.bool(arg, true));
        reg.register("online", "online: >= 5", "How many players are online",
                (ctx, arg) -> Compare.number(Bukkit.getOnlinePlayers().size(), arg));
        reg.register("player-online", "player-online: {arg1}", "The target must be online",
                (ctx, arg) -> Bukkit.getPlayerExact(arg.trim()) != null);
        reg.register("sender", "sender: player|console|any", "Who may run it", (ctx, arg) -> {
            // The value is lower-cased with Locale.ROOT. "player" and "giocatore" need a player,
            // "console" needs none, and any other value, including "any" or an empty one, passes.
            String s = arg.trim().toLowerCase(Locale.ROOT);
            return switch (s) {
                case "player", "giocatore" -> ctx.hasPlayer();
                case "console" -> !ctx.hasPlayer();
                default -> true;
            };
        });
        reg.register("cooldown", "cooldown: <key>", "That cooldown must have run out",
                (ctx, arg) -> core.cooldowns().ready(ctx.owner(), arg.trim()));
        reg.register("variable", "variable: quest == completed", "Comparison on a variable", (ctx, arg) -> {
            String a = arg.trim();
            // Without an operator, the check passes when the player-scope variable named by the
            // whole argument is non-blank. "quest == completed" splits at index 6, reads the
            // variable quest and gives Compare.text the value with "x == completed".
            int idx = firstOperator(a);
            if (idx < 0) return !core.variables().get(Scope.PLAYER, ctx.owner(), a).isBlank();
            String key = a.substring(0, idx).trim();
            String expr = a.substring(idx).trim();
            String value = core.variables().get(Scope.PLAYER, ctx.owner(), key);
            return Compare.text(value, "x " + expr);
        }, "var");
        reg.register("condition", "condition: {player_level} >= 10", "Free expression",
                (ctx, arg) -> {
                    // Errors from both compiling and testing land here. The failure is noted under
                    // requirement:condition together with the expression text, and the requirement
                    // fails.
                    try {
                        return Expression.compile(arg).test(ctx);
                    } catch (Exception e) {
                        core.errors().note("requirement:condition", Msg.of("note.invalid-expression", "expression", arg));
                        return false;
                    }
                }, "expression", "if");
        reg.register("placeholder", "placeholder: %vault_group% == vip", "Comparison on PlaceholderAPI",
                (ctx, arg) -> { try { return Expression.compile(arg).test(ctx); } catch (Exception e) { return false; } });
        reg.register("chance", "chance: 50", "Passes once out of N",
                (ctx, arg) -> ThreadLocalRandom.current().nextDouble(100) < NumberUtil.toDouble(arg.replace("%", ""), 100));
        // modern characteristics of the player
        reg.register("max-health", "max-health: >= 20", "Maximum health",
                (ctx, arg) -> ctx.hasPlayer()
                        && Compare.number(ctx.player().getAttribute(Attribute.MAX_HEALTH).getValue(), arg));
        reg.register("potion-effect", "potion-effect: SPEED", "Must have that effect", (ctx, arg) -> {
            if (!ctx.hasPlayer()) return false;
            // This compares only the effect key's path, ignoring case, so "speed" matches, while
            // "minecraft:speed" does not.
            for (PotionEffect e : ctx.player().getActivePotionEffects())
                if (e.getType().getKey().getKey().equalsIgnoreCase(arg.trim())) return true;
            return false;
        });
        reg.register("first-join", "first-join: true", "Only on the first join",
                (ctx, arg) -> ctx.hasPlayer() && !ctx.player().hasPlayedBefore() == Compare.bool(arg, true));
        reg.register("uses", "uses: < 5", "How many times this command was used",
                (ctx, arg) -> Compare.number(core.stats().usesByPlayer(ctx.owner(), ctx.sourceId()), arg));
    }

    /**
     * Each operator is tried in a fixed order, and the first one found at an index above zero is
     * returned, so the key is never empty. Two-character forms come before their one-character
     * prefixes, so "a>=5" splits at ">=" and not at ">".
     */
    private static int firstOperator(String s) {
        for (String op : new String[]{"!=", "==", ">=", "<=", ">", "<", "="}) {
            int i = s.indexOf(op);
            if (i > 0) return i;
        }
        return -1;
    }

    /**
     * Accepts "H" or "H:M" and clamps hours to 0..23 and minutes to 0..59, so "25:70" becomes
     * 23:59. Any parse failure returns the fallback.
     */
    private static LocalTime parseTime(String s, LocalTime fallback) {
        try {
            String[] p = s.trim().split(":");
            int h = Integer.parseInt(p[0].trim());
            int m = p.length > 1 ? Integer.parseInt(p[1].trim()) : 0;
            return LocalTime.of(Math.max(0, Math.min(23, h)), Math.max(0, Math.min(59, m)));
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Player playerOf(ExecContext ctx) {
        return ctx.player();
    }
}
