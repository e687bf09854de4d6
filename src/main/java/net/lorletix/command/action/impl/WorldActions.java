/*
 * Registers the time, weather, setblock and breakblock actions. Each splits its argument, stops
 * silently when there are too few parts, and resolves a world by name, falling back to the
 * player's world and then the first loaded world. The change itself is handed to the core
 * scheduler: the global task for time and weather, and the region task at the block's location for
 * blocks. The action therefore returns CONTINUE before the world has changed. Bad block or weather
 * names are noted; the other bad input falls back to defaults.
 */
package net.lorletix.command.action.impl;

import java.util.Locale;

import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.action.Actions;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.core.world.BlockEdit;
import net.lorletix.command.script.ExecContext;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** Time, weather and block actions. */
public final class WorldActions {

    private WorldActions() {
    }

    public static void register(ActionRegistry registry) {
        registry.register(Actions.of("time", "time: <set|add> <value> [world]",
                "Changes the time of the world", (ctx, argument) -> {
                    String[] parts = Actions.parts(argument, 3);
                    // Both a mode and a value are needed; the world is optional.
                    if (parts.length < 2) {
                        return ActionResult.CONTINUE;
                    }
                    World world = world(ctx, parts.length > 2 ? parts[2] : null);
                    if (world == null) {
                        return ActionResult.CONTINUE;
                    }
                    // For "time add 1000" the value is 1000; "time set noon" gives 6000.
                    long value = named(parts[1]);
                    // Only "add" adds; any other mode word sets the time.
                    boolean add = parts[0].equalsIgnoreCase("add");
                    ctx.core().scheduler().onGlobal(() -> {
                        if (add) {
                            // The current time is read when the task runs, not when the action
                            // ran, so a world at 5000 ends at 6000.
                            world.setTime(world.getTime() + value);
                        } else {
                            world.setTime(value);
                        }
                    });
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.of("weather", "weather: <clear|rain|thunder> [duration] [world]",
                "Changes the weather", (ctx, argument) -> {
                    String[] parts = Actions.parts(argument, 3);
                    if (parts.length == 0) {
                        return ActionResult.CONTINUE;
                    }
                    World world = world(ctx, parts.length > 2 ? parts[2] : null);
                    if (world == null) {
                        return ActionResult.CONTINUE;
                    }
                    // Milliseconds become ticks at 50 ms each, with a minimum of 1. The 300_000
                    // fallback gives 6000 ticks, the same as when no duration is written.
                    int ticks = parts.length > 1
                            ? (int) Math.max(1L, TimeUtil.millis(parts[1], 300_000) / 50) : 6000;
                    String kind = parts[0].toLowerCase(Locale.ROOT);
                    // The check happens before scheduling so an unknown kind is noted at once; the
                    // fourth accepted word falls into the thunder branch below.
                    if (!kind.equals("clear") && !kind.equals("rain") && !kind.equals("thunder")
                            && !kind.equals("tempesta")) {
                        ctx.core().errors().note("weather", Msg.of("note.unknown-weather", "value", parts[0]));
                        return ActionResult.CONTINUE;
                    }
                    ctx.core().scheduler().onGlobal(() -> {
                        switch (kind) {
                            case "clear" -> {
                                world.setStorm(false);
                                world.setThundering(false);
                                world.setWeatherDuration(ticks);
                            }
                            case "rain" -> {
                                world.setStorm(true);
                                world.setThundering(false);
                                world.setWeatherDuration(ticks);
                            }
                            // The thunder case sets the thunder duration, not the weather
                            // duration.
                            default -> {
                                world.setStorm(true);
                                world.setThundering(true);
                                world.setThunderDuration(ticks);
                            }
                        }
                    });
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.of("setblock", "setblock: <x> <y> <z> <block[state]> [world]",
                "Places a block", (ctx, argument) -> {
                    String[] parts = Actions.parts(argument, 5);
                    // Three coordinates and a block are required; the world is optional.
                    if (parts.length < 4) {
                        return ActionResult.CONTINUE;
                    }
                    World world = world(ctx, parts.length > 4 ? parts[4] : null);
                    if (world == null) {
                        return ActionResult.CONTINUE;
                    }
                    // The block is parsed before scheduling, so a bad block is noted immediately
                    // and nothing is queued.
                    BlockData data = BlockEdit.parse(parts[3]);
                    if (data == null) {
                        ctx.core().errors().note("setblock", Msg.of("note.not-a-block", "value", parts[3]));
                        return ActionResult.CONTINUE;
                    }
                    // Coordinates that are not numeric default to x 0, y 64, z 0.
                    Location at = new Location(world, NumberUtil.toDouble(parts[0], 0),
                            NumberUtil.toDouble(parts[1], 64), NumberUtil.toDouble(parts[2], 0));
                    // The physics setting is read when the action runs and captured by the task.
                    boolean physics = ctx.core().settings().blocksPhysics();
                    ctx.core().scheduler().onRegion(at, () -> at.getBlock().setBlockData(data, physics));
                    return ActionResult.CONTINUE;
                }));

        registry.register(Actions.of("breakblock", "breakblock: <x> <y> <z> [world] [drop]",
                "Breaks a block", (ctx, argument) -> {
                    String[] parts = Actions.parts(argument, 5);
                    if (parts.length < 3) {
                        return ActionResult.CONTINUE;
                    }
                    World world = world(ctx, parts.length > 3 ? parts[3] : null);
                    if (world == null) {
                        return ActionResult.CONTINUE;
                    }
                    Location at = new Location(world, NumberUtil.toDouble(parts[0], 0),
                            NumberUtil.toDouble(parts[1], 64), NumberUtil.toDouble(parts[2], 0));
                    // Dropping needs a fifth part of "true", so a world part must be written
                    // before it; an unknown world name still falls back.
                    boolean drop = parts.length > 4 && parts[4].equalsIgnoreCase("true");
                    ctx.core().scheduler().onRegion(at, () -> {
                        if (drop) {
                            // breakNaturally drops items, while the other branch just replaces the
                            // block with air.
                            at.getBlock().breakNaturally();
                        } else {
                            at.getBlock().setType(Material.AIR);
                        }
                    });
                    return ActionResult.CONTINUE;
                }));
    }

    private static World world(ExecContext ctx, String name) {
        // A blank or unknown name falls through silently to the fallbacks instead of failing.
        if (name != null && !name.isBlank()) {
            World found = Bukkit.getWorld(name.trim());
            if (found != null) {
                return found;
            }
        }
        if (ctx.hasPlayer()) {
            return ctx.player().getWorld();
        }
        // Returns null only when no worlds are loaded, and every caller then skips its action.
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
    }

    private static long named(String raw) {
        // Named times are tick values; any other text is parsed as a number, so unreadable text
        // becomes 0 and sets the time to 0, or adds nothing.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "day" -> 1000;
            case "noon" -> 6000;
            case "sunset" -> 12000;
            case "night" -> 13000;
            case "midnight" -> 18000;
            case "sunrise" -> 23000;
            default -> NumberUtil.toLong(raw, 0);
        };
    }
}
