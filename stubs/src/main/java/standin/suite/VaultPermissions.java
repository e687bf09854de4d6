// Stand-in for a permission plug-in behind Vault: nodes and groups in memory, applied through attachments.
package standin.suite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * Each node a player is given is a permission attachment on them, so hasPermission sees it.
 * Each player starts in group "default"; a group added gives the node "group.<name>" too.
 * The nodes are applied again when the player joins.
 */
final class VaultPermissions extends Permission implements Listener {

    private final Plugin plugin;
    private final Map<UUID, Map<String, PermissionAttachment>> nodes = new HashMap<>();
    private final Map<UUID, List<String>> groups = new HashMap<>();

    VaultPermissions(Plugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public synchronized void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Map<String, PermissionAttachment> held = this.nodes.get(player.getUniqueId());
        if (held != null) {
            held.replaceAll((node, old) -> player.addAttachment(this.plugin, node, true));
        }
    }

    @Override
    public String getName() {
        return "StandinPerms";
    }

    @Override
    public synchronized boolean playerAdd(Player player, String permission) {
        Map<String, PermissionAttachment> held = this.nodes.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>());
        if (!held.containsKey(permission)) {
            held.put(permission, player.addAttachment(this.plugin, permission, true));
        }
        return true;
    }

    @Override
    public synchronized boolean playerRemove(Player player, String permission) {
        Map<String, PermissionAttachment> held = this.nodes.get(player.getUniqueId());
        PermissionAttachment attachment = held == null ? null : held.remove(permission);
        if (attachment == null) {
            return false;
        }
        attachment.remove();
        return true;
    }

    @Override
    public synchronized boolean playerAddGroup(Player player, String group) {
        List<String> held = groupsOf(player);
        if (held.contains(group)) {
            return false;
        }
        held.add(group);
        return playerAdd(player, "group." + group);
    }

    @Override
    public synchronized boolean playerRemoveGroup(Player player, String group) {
        if (!groupsOf(player).remove(group)) {
            return false;
        }
        playerRemove(player, "group." + group);
        return true;
    }

    @Override
    public synchronized String[] getPlayerGroups(Player player) {
        return groupsOf(player).toArray(new String[0]);
    }

    /** The group added last, or "default" when the player has none. */
    @Override
    public synchronized String getPrimaryGroup(Player player) {
        List<String> held = groupsOf(player);
        return held.isEmpty() ? "default" : held.get(held.size() - 1);
    }

    private List<String> groupsOf(Player player) {
        return this.groups.computeIfAbsent(player.getUniqueId(), id -> new ArrayList<>(List.of("default")));
    }
}
