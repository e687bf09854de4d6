package net.lorletix.command.custom;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.lorletix.command.CommandCore;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;

/**
 * Decides which commands a player gets to see in the client's command list.
 *
 * <p>Commands that are hidden, or that the player may not use, are taken out of the list sent to
 * the client.
 */
public final class CommandVisibility implements Listener {

    private final CommandCore core;

    public CommandVisibility(CommandCore core) {
        this.core = core;
    }

    /**
     * Strips every command this player must not see from the list about to be sent.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSend(PlayerCommandSendEvent event) {
        Player player = event.getPlayer();
        Set<String> invisible = invisibleTo(player);
        if (invisible.isEmpty()) {
            return;
        }
        strip(event.getCommands(), invisible, core.plugin().getName().toLowerCase(Locale.ROOT) + ":");
    }

    /**
     * Every name this player must not see: the root and all its aliases.
     */
    private Set<String> invisibleTo(Player player) {
        Set<String> names = new HashSet<>();
        // An admin also sees hidden commands, but still loses ones the permission check refuses.
        boolean admin = player.hasPermission("shadowcommand.admin");
        boolean showHidden = core.settings().tabCompleteHidden();
        for (CustomCommand command : core.commands().roots()) {
            // Only enabled, registered commands are considered.
            if (!command.enabled() || !command.registered()) {
                continue;
            }
            boolean hide = command.hidden() && !showHidden && !admin;
            if (!hide && !core.commands().mayUse(command, player)) {
                hide = true;
            }
            if (!hide) {
                continue;
            }
            // Names are stored as declared while labels are compared lowercased, so only lowercase
            // names and aliases are removed.
            names.add(command.name());
            names.addAll(command.aliases());
        }
        return names;
    }

    /**
     * Removes every entry that names a hidden command, with or without the plugin's namespace
     * prefix.
     */
    static void strip(Collection<String> commands, Set<String> names, String namespace) {
        commands.removeIf(label -> {
            String lower = label.toLowerCase(Locale.ROOT);
            if (names.contains(lower)) {
                return true;
            }
            // Covers the namespaced form, such as "plugin:home" for the name "home".
            return lower.startsWith(namespace) && names.contains(lower.substring(namespace.length()));
        });
    }
}
