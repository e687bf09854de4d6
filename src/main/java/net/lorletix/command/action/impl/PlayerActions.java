/*
 * Registers a set of script actions that act on one player: moving them, changing health, hunger,
 * experience and levels, game mode, flight and speed, setting timed effects such as fire,
 * invulnerability and glowing, and kicking. register adds each action to the given ActionRegistry
 * as a handler lambda, together with a usage string, a description and, for some, short aliases
 * such as "tp", "gm" and "push". Each handler reads its argument text, falls back to defaults when
 * a value cannot be read, and applies the change through the Bukkit player API. Some changes run
 * later or on a player's own entity scheduler. Every handler returns ActionResult.CONTINUE, so a
 * bad argument never stops the script; problems are at most recorded through errors().note.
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
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Script actions that change the state of a player: position, health, hunger,
 * experience, game mode, flight, speed, effects such as fire or glowing, and kicks.
 */
public final class PlayerActions {

    /**
     * Holds only static registration code, so it is never instantiated.
     */
    private PlayerActions() {
    }

    /**
     * Call once with the registry that should own these actions; each register call below adds one
     * action under its name plus any trailing aliases.
     */
    public static void register(ActionRegistry registry) {
        registry.register(Actions.player("teleport", "teleport: <x> <y> <z> [world] [yaw] [pitch]  or  teleport: <player>",
                "Teleports the player", (ctx, argument) -> {
                    Player player = ctx.player();
                    String[] parts = Actions.parts(argument, 6);
                    if (parts.length == 0) {
                        return ActionResult.CONTINUE;
                    }
                    // A single word is looked up in a fixed order: an online player by exact name
                    // first, then the keyword "spawn" for the current world's spawn, then a world
                    // name. So an online player called "spawn" wins over the keyword.
                    if (parts.length == 1) {
                        // teleport to another player, or to the spawn of a world
                        Player target = Bukkit.getPlayerExact(parts[0]);
                        if (target != null) {
                            player.teleportAsync(target.getLocation());
                            return ActionResult.CONTINUE;
                        }
                        if (parts[0].equalsIgnoreCase("spawn")) {
                            player.teleportAsync(player.getWorld().getSpawnLocation());
                            return ActionResult.CONTINUE;
                        }
                        World world = Bukkit.getWorld(parts[0]);
                        if (world != null) {
                            player.teleportAsync(world.getSpawnLocation());
                            return ActionResult.CONTINUE;
                        }
                        // Nothing matched, so the problem is only noted and the script goes on.
                        ctx.core().errors().note("teleport", Msg.of("note.unknown-destination", "value", parts[0]));
                        return ActionResult.CONTINUE;
                    }
                    // Two words cannot form a coordinate triple, so they are treated as an error
                    // rather than guessed at.
                    if (parts.length < 3) {
                        ctx.core().errors().note("teleport", Msg.of("note.teleport-needs"));
                        return ActionResult.CONTINUE;
                    }
                    // An unknown world name in the fourth word silently falls back to the player's
                    // current world instead of failing.
                    World world = parts.length > 3 ? Bukkit.getWorld(parts[3]) : player.getWorld();
                    if (world == null) {
                        world = player.getWorld();
                    }
                    // Each coordinate and angle passes the player's current value as the fallback.
                    // For example, "teleport: 100 ~ 50" keeps the current height if "~" cannot be
                    // read as a number.
                    Location to = new Location(world,
                            NumberUtil.toDouble(parts[0], player.getLocation().getX()),
                            NumberUtil.toDouble(parts[1], player.getLocation().getY()),
                            NumberUtil.toDouble(parts[2], player.getLocation().getZ()),
                            parts.length > 4 ? (float) NumberUtil.toDouble(parts[4], player.getLocation().getYaw()) : player.getLocation().getYaw(),
                            parts.length > 5 ? (float) NumberUtil.toDouble(parts[5], player.getLocation().getPitch()) : player.getLocation().getPitch());
                    player.teleportAsync(to);
                    return ActionResult.CONTINUE;
                }, "tp"));

        registry.register(Actions.player("teleport-player", "teleport-player: <player>",
                "Teleports whoever ran it to another player", (ctx, argument) -> {
                    Player target = Bukkit.getPlayerExact(argument.trim());
                    if (target == null) {
                        ctx.core().errors().note("teleport-player", Msg.of("note.player-offline", "player", argument));
                        return ActionResult.CONTINUE;
                    }
                    ctx.player().teleportAsync(target.getLocation());
                    return ActionResult.CONTINUE;
                }, "tp-player"));

        registry.register(Actions.player("heal", "heal: [amount]", "Heals the player", (ctx, argument) -> {
            Player player = ctx.player();
            // The cap comes from the MAX_HEALTH attribute, so it tracks any change to that
            // attribute rather than a fixed 20.
            double max = player.getAttribute(Attribute.MAX_HEALTH).getValue();
            double amount = argument.isBlank() ? max : NumberUtil.toDouble(argument, max);
            // The result is clamped to between 0.5 and max, so heal never kills. For example,
            // health 6 with max 20 and "heal: 4" gives 10, while a blank argument gives 6 + 20,
            // clamped to 20.
            player.setHealth(Math.max(0.5, Math.min(max, player.getHealth() + amount)));
            return ActionResult.CONTINUE;
        }));

        registry.register(Actions.player("feed", "feed: [amount]", "Feeds the player", (ctx, argument) -> {
            Player player = ctx.player();
            // Blank or unreadable input adds 20, the most the food bar holds.
            int amount = argument.isBlank() ? 20 : (int) NumberUtil.toLong(argument, 20);
            // Food is clamped to 0..20; for example, 15 + 20 becomes 20. Saturation gets the same
            // amount added but is only capped above, at 20.
            player.setFoodLevel(Math.max(0, Math.min(20, player.getFoodLevel() + amount)));
            player.setSaturation(Math.min(20f, player.getSaturation() + amount));
            return ActionResult.CONTINUE;
        }));

        registry.register(Actions.player("damage", "damage: <amount>", "Hurts the player", (ctx, argument) -> {
            double amount = NumberUtil.toDouble(argument, 1);
            // Zero or negative amounts are ignored, so this action can never heal.
            if (amount > 0) {
                ctx.player().damage(amount);
            }
            return ActionResult.CONTINUE;
        }));

        // Registered through Actions.of rather than Actions.player; a blank argument targets
        // whoever ran the script, otherwise an exact player name is used.
        registry.register(Actions.of("kill", "kill: [player]", "Kills the player", (ctx, argument) -> {
            // the health change runs on the target's own entity scheduler
            Player target = argument.isBlank() ? ctx.player() : Bukkit.getPlayerExact(argument.trim());
            // An offline or unknown name does nothing and records no note.
            if (target != null) {
                ctx.core().scheduler().onEntity(target, () -> target.setHealth(0));
            }
            return ActionResult.CONTINUE;
        }));

        registry.register(Actions.player("gamemode", "gamemode: <survival|creative|adventure|spectator>",
                "Changes the game mode", (ctx, argument) -> {
                    GameMode mode = gamemode(argument);
                    if (mode == null) {
                        ctx.core().errors().note("gamemode", Msg.of("note.unknown-gamemode", "value", argument));
                        return ActionResult.CONTINUE;
                    }
                    ctx.player().setGameMode(mode);
                    return ActionResult.CONTINUE;
                }, "gm"));

        registry.register(Actions.player("fly", "fly: <on|off|toggle>", "Turns flight on or off", (ctx, argument) -> {
            Player player = ctx.player();
            // Only the listed words force a state; anything else, including "toggle" or a blank
            // argument, flips the current allow-flight setting.
            boolean on = switch (argument.trim().toLowerCase(Locale.ROOT)) {
                case "on", "true", "yes" -> true;
                case "off", "false", "no" -> false;
                default -> !player.getAllowFlight();
            };
            player.setAllowFlight(on);
            // Flying is cleared as well when flight is turned off.
            if (!on) {
                player.setFlying(false);
            }
            return ActionResult.CONTINUE;
        }));

        registry.register(Actions.player("speed", "speed: <walk|fly> <0..10>", "Changes the speed", (ctx, argument) -> {
            String[] parts = Actions.parts(argument, 2);
            if (parts.length < 2) {
                return ActionResult.CONTINUE;
            }
            // The 0..10 scale is divided by 10 and clamped to -1..1, the range Bukkit accepts for
            // speeds. For example, "walk 2" gives 0.2, "fly 15" gives 1.0, and an unreadable
            // number gives 0.1.
            float value = (float) Math.max(-1, Math.min(1, NumberUtil.toDouble(parts[1], 1) / 10));
            // Any mode word other than "fly" sets the walk speed.
            if (parts[0].equalsIgnoreCase("fly")) {
                ctx.player().setFlySpeed(value);
            } else {
                ctx.player().setWalkSpeed(value);
            }
            return ActionResult.CONTINUE;
        }));

        registry.register(Actions.player("exp", "exp: <give|take|set> <amount>", "Changes the experience", (ctx, argument) -> {
            String[] parts = Actions.parts(argument, 2);
            if (parts.length < 2) {
                return ActionResult.CONTINUE;
            }
            int amount = (int) NumberUtil.toLong(parts[1], 0);
            Player player = ctx.player();
            switch (parts[0].toLowerCase(Locale.ROOT)) {
                case "give", "add" -> player.giveExp(amount);
                case "take", "remove" -> player.giveExp(-amount);
                // Set first zeroes total experience, level and progress bar, then gives the points
                // back, so level and bar are rebuilt from the point total; negative values become
                // 0.
                case "set" -> {
                    player.setTotalExperience(0);
                    player.setLevel(0);
                    player.setExp(0f);
                    player.giveExp(Math.max(0, amount));
                }
                // An unknown mode word leaves experience unchanged.
                default -> { /* ignores */ }
            }
            return ActionResult.CONTINUE;
        }));

        registry.register(Actions.player("level", "level: <give|take|set> <amount>", "Changes the levels", (ctx, argument) -> {
            String[] parts = Actions.parts(argument, 2);
            if (parts.length < 2) {
                return ActionResult.CONTINUE;
            }
            int amount = (int) NumberUtil.toLong(parts[1], 0);
            Player player = ctx.player();
            switch (parts[0].toLowerCase(Locale.ROOT)) {
                // Every branch floors the level at 0; for example, level 3 with "take 5" becomes
                // 0.
                case "give", "add" -> player.setLevel(Math.max(0, player.getLevel() + amount));
                case "take", "remove" -> player.setLevel(Math.max(0, player.getLevel() - amount));
                case "set" -> player.setLevel(Math.max(0, amount));
                default -> { /* ignores */ }
            }
            return ActionResult.CONTINUE;
        }));

        registry.register(Actions.player("health", "health: <set|add|take> <amount>", "Changes the health", (ctx, argument) -> {
            String[] parts = Actions.parts(argument, 2);
            if (parts.length < 2) {
                return ActionResult.CONTINUE;
            }
            Player player = ctx.player();
            double max = player.getAttribute(Attribute.MAX_HEALTH).getValue();
            double amount = NumberUtil.toDouble(parts[1], 0);
            // Any mode word other than add, give, take or remove falls through to set, so "health:
            // foo 8" sets health to 8.
            double value = switch (parts[0].toLowerCase(Locale.ROOT)) {
                case "add", "give" -> player.getHealth() + amount;
                case "take", "remove" -> player.getHealth() - amount;
                default -> amount;
            };
            // Clamped to 0..max; unlike heal, a result of 0 kills the player. For example, health
            // 18 with "add 5" and max 20 gives 20.
            player.setHealth(Math.max(0, Math.min(max, value)));
            return ActionResult.CONTINUE;
        }));

        registry.register(Actions.player("food", "food: <set|add|take> <amount>", "Changes the hunger", (ctx, argument) -> {
            String[] parts = Actions.parts(argument, 2);
            if (parts.length < 2) {
                return ActionResult.CONTINUE;
            }
            Player player = ctx.player();
            int amount = (int) NumberUtil.toLong(parts[1], 0);
            int value = switch (parts[0].toLowerCase(Locale.ROOT)) {
                case "add", "give" -> player.getFoodLevel() + amount;
                case "take", "remove" -> player.getFoodLevel() - amount;
                // As with health, an unrecognised mode word is treated as set.
                default -> amount;
            };
            // The food bar is kept within 0..20.
            player.setFoodLevel(Math.max(0, Math.min(20, value)));
            return ActionResult.CONTINUE;
        }));

        registry.register(Actions.player("fire", "fire: <seconds>", "Sets the player on fire", (ctx, argument) -> {
            // The duration is turned into milliseconds with a 3000 ms fallback, then divided by 50
            // because a server tick lasts 50 ms. For example, 3000 ms gives 60 fire ticks.
            long millis = TimeUtil.millis(argument, 3000);
            ctx.player().setFireTicks((int) Math.max(0, millis / 50));
            return ActionResult.CONTINUE;
        }));

        registry.register(Actions.player("velocity", "velocity: <x> <y> <z>", "Pushes the player", (ctx, argument) -> {
            String[] parts = Actions.parts(argument, 3);
            if (parts.length < 3) {
                return ActionResult.CONTINUE;
            }
            // An unreadable component becomes 0, so "velocity: 0 x 0" adds no push on that axis.
            ctx.player().setVelocity(new Vector(
                    NumberUtil.toDouble(parts[0], 0),
                    NumberUtil.toDouble(parts[1], 0),
                    NumberUtil.toDouble(parts[2], 0)));
            return ActionResult.CONTINUE;
        }, "push"));

        registry.register(Actions.player("invulnerable", "invulnerable: <on|off> [duration]",
                "Makes the player invulnerable", (ctx, argument) -> {
                    String[] parts = Actions.parts(argument, 2);
                    // The effect is off unless the first word is on, true, yes or 1, so a missing
                    // or unknown word turns it off.
                    boolean on = parts.length > 0 && switchOn(parts[0]);
                    Player player = ctx.player();
                    player.setInvulnerable(on);
                    // A duration only matters when turning on; it schedules a reset on the
                    // player's entity scheduler after millis / 50 ticks, at least 1 tick.
                    if (on && parts.length > 1) {
                        long millis = TimeUtil.millis(parts[1], 0);
                        if (millis > 0) {
                            ctx.core().scheduler().entityLater(player, () -> player.setInvulnerable(false),
                                    Math.max(1, millis / 50));
                        }
                    }
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.player("glow", "glow: <on|off> [duration]", "Makes the player glow", (ctx, argument) -> {
            String[] parts = Actions.parts(argument, 2);
            // Same on/off and timed-reset rules as invulnerable, applied to the glowing state.
            boolean on = parts.length > 0 && switchOn(parts[0]);
            Player player = ctx.player();
            player.setGlowing(on);
            if (on && parts.length > 1) {
                long millis = TimeUtil.millis(parts[1], 0);
                if (millis > 0) {
                    ctx.core().scheduler().entityLater(player, () -> player.setGlowing(false), Math.max(1, millis / 50));
                }
            }
            return ActionResult.CONTINUE;
        }));

        registry.register(Actions.of("kick", "kick: [player] | <reason>", "Kicks a player", (ctx, argument) -> {
            // The argument is split at a pipe. With nothing after the pipe, the whole text is the
            // reason and the runner is kicked; otherwise the text before the pipe names the target
            // and the text after it is the reason.
            String[] halves = Actions.pipe(argument);
            Player target = halves[1].isEmpty() ? ctx.player() : Bukkit.getPlayerExact(halves[0]);
            String reason = halves[1].isEmpty() ? halves[0] : halves[1];
            if (target == null) {
                return ActionResult.CONTINUE;
            }
            // The reason is parsed into a message before scheduling, and the kick itself then runs
            // on the target's entity scheduler.
            var message = ctx.core().messages().parse(reason);
            ctx.core().scheduler().onEntity(target, () -> target.kick(message));
            return ActionResult.CONTINUE;
        }));
    }

    /**
     * Reads an on/off word; "1" counts as on here, unlike the fly action, and every other word,
     * including blank, means off.
     */
    private static boolean switchOn(String value) {
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes", "1" -> true;
            default -> false;
        };
    }

    /**
     * Maps a game mode word to a GameMode, accepting a numeric id, a short letter, or the English
     * or Italian name; null input or an unknown word returns null so the caller can report it.
     */
    private static GameMode gamemode(String value) {
        if (value == null) {
            return null;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "0", "s", "survival", "sopravvivenza" -> GameMode.SURVIVAL;
            case "1", "c", "creative", "creativa" -> GameMode.CREATIVE;
            case "2", "a", "adventure", "avventura" -> GameMode.ADVENTURE;
            case "3", "sp", "spectator", "spettatore" -> GameMode.SPECTATOR;
            default -> null;
        };
    }
}
