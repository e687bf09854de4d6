// Stand-in for Vault's API: the permission service, with only the members ShadowCommand calls.
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

/** Permissions and groups, as a permission plug-in offers them through Vault. */
public abstract class Permission {

    public abstract String getName();

    public abstract boolean playerAdd(Player player, String permission);

    public abstract boolean playerRemove(Player player, String permission);

    public abstract boolean playerAddGroup(Player player, String group);

    public abstract boolean playerRemoveGroup(Player player, String group);

    public abstract String[] getPlayerGroups(Player player);

    public abstract String getPrimaryGroup(Player player);
}
