package net.lorletix.command;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Loads and unloads the variables a player's scripts read from. */
public final class PlayerListener implements Listener {

    private final CommandCore core;

    public PlayerListener(CommandCore core) {
        this.core = core;
    }

    // Warms the variable cache for an allowed login and schedules an unload in case the
    // player never finishes joining.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // At MONITOR the result is the final one after other plugins have had their say. Refused
        // logins load nothing.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        // Variables are null until a database has been set, so this pre-login step skips.
        if (core.variables() == null) {
            return;
        }
        try {
            // This runs on the async pre-login thread, so a slow load delays only this login.
            core.variables().load(event.getUniqueId());
            // The unload delay never goes below one minute. A cacheOfflineMillis of 0 becomes
            // 60_000.
            core.variables().scheduleUnload(event.getUniqueId(), Math.max(60_000L, core.settings().cacheOfflineMillis()));
        } catch (Exception ex) {
            core.errors().report(ex, "load-variables:" + event.getName());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Reload the player's variables off the main thread, then touch them.
        core.scheduler().async(() -> {
            try {
                core.variables().load(player.getUniqueId());
                core.variables().touch(player);
            } catch (Exception ex) {
                core.errors().report(ex, "load-variables:" + player.getName());
            }
        });
    }

    // Drops the player's per-session state, schedules their variables for unloading and
    // touches them off the main thread.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Per-session state is dropped before the variables are scheduled for unloading.
        core.engine().cancelFor(player.getUniqueId());
        core.warmups().cancel(player, false);
        core.bossBars().removeAll(player);
        core.input().cancel(player);
        core.prompts().forget(player.getUniqueId());
        core.menus().forget(player);
        core.messages().forget(player.getUniqueId());
        core.regionWatcher().forget(player.getUniqueId());
        // Unlike pre-login, there is no one-minute floor here. The configured delay is used as is.
        core.variables().scheduleUnload(player.getUniqueId(), core.settings().cacheOfflineMillis());
        core.scheduler().async(() -> core.variables().touch(player));
    }
}
