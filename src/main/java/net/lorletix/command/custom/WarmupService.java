package net.lorletix.command.custom;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.lorletix.command.CommandCore;
import net.lorletix.command.script.ExecContext;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Makes a player wait before a command with a {@code warmup} runs.
 *
 * <p>Moving to another block or taking damage cancels the wait when the command says so, and so
 * does leaving the server. A player has one warm-up at a time: a new one cancels the old.</p>
 */
public final class WarmupService implements Listener {

    /** The id of the warm-up boss bar in {@link net.lorletix.command.action.BossBarService}. */
    private static final String BAR = "warmup";

    /** One wait in progress. Its identity tells a stale countdown step from the current one. */
    private static final class Pending {
        private final CustomCommand command;
        private final Runnable then;
        private final Location origin;
        private final long totalTicks;
        private long leftTicks;

        private Pending(CustomCommand command, Runnable then, Location origin, long ticks) {
            this.command = command;
            this.then = then;
            this.origin = origin;
            this.totalTicks = ticks;
            this.leftTicks = ticks;
        }
    }

    private final CommandCore core;
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public WarmupService(CommandCore core) {
        this.core = core;
    }

    /** Waits {@code millis}, then runs {@code then} on the player's thread unless the wait is cancelled first. */
    public void start(Player player, CustomCommand command, long millis, Runnable then) {
        cancel(player, true);
        // Rounded up to whole ticks, at least one.
        long ticks = Math.max(1L, (millis + 49L) / 50L);
        Pending wait = new Pending(command, then, player.getLocation(), ticks);
        pending.put(player.getUniqueId(), wait);

        String time = core.messages().duration(player, millis);
        if (command.warmupMessage() != null) {
            // The command's own text, with {warmup} for the waiting time.
            ExecContext ctx = new ExecContext(core, player, command.id()).extra("warmup", time);
            core.messages().sendRaw(player, ctx.resolve(command.warmupMessage()));
        } else {
            core.messages().send(player, "command.warmup", "command", command.fullName(), "time", time);
        }
        if (command.warmupBossbar()) {
            core.bossBars().show(player, BAR,
                    core.messages().render(player, "command.warmup-bar", "command", command.fullName()),
                    1f, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS, 0L);
        }
        step(player, wait);
    }

    /** Counts down at most a second at a time, so the bar shrinks, and runs the command at zero. */
    private void step(Player player, Pending wait) {
        long delay = Math.min(20L, wait.leftTicks);
        core.scheduler().entityLater(player, () -> {
            // Cancelled or replaced since this step was scheduled.
            if (pending.get(player.getUniqueId()) != wait) {
                return;
            }
            wait.leftTicks -= delay;
            if (wait.leftTicks > 0L) {
                if (wait.command.warmupBossbar()) {
                    core.bossBars().progress(player, BAR, (float) wait.leftTicks / wait.totalTicks);
                }
                step(player, wait);
                return;
            }
            pending.remove(player.getUniqueId(), wait);
            if (wait.command.warmupBossbar()) {
                core.bossBars().remove(player, BAR);
            }
            wait.then.run();
        }, delay);
    }

    /** Drops the player's warm-up, if any; {@code notify} tells the player it was cancelled. */
    public void cancel(Player player, boolean notify) {
        Pending wait = pending.remove(player.getUniqueId());
        if (wait == null) {
            return;
        }
        if (wait.command.warmupBossbar()) {
            core.bossBars().remove(player, BAR);
        }
        if (!notify) {
            return;
        }
        String text = wait.command.warmupCancelledMessage();
        if (text != null) {
            core.messages().sendRaw(player, new ExecContext(core, player, wait.command.id()).resolve(text));
        } else {
            core.messages().send(player, "command.warmup-cancelled", "command", wait.command.fullName());
        }
    }

    /** Leaving the block the warm-up started in cancels it. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Pending wait = pending.get(event.getPlayer().getUniqueId());
        if (wait == null || !wait.command.warmupCancelOnMove()) {
            return;
        }
        Location to = event.getTo();
        Location from = wait.origin;
        if (!Objects.equals(to.getWorld(), from.getWorld()) || to.getBlockX() != from.getBlockX()
                || to.getBlockY() != from.getBlockY() || to.getBlockZ() != from.getBlockZ()) {
            cancel(event.getPlayer(), true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Pending wait = pending.get(player.getUniqueId());
        if (wait != null && wait.command.warmupCancelOnDamage()) {
            cancel(player, true);
        }
    }
}
