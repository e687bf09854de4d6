// Stand-in for Vault's API: the chat-meta service, with only the members ShadowCommand calls.
package net.milkbowl.vault.chat;

import org.bukkit.entity.Player;

/** Prefixes and suffixes, as a permission plug-in offers them through Vault. */
public abstract class Chat {

    public abstract String getPlayerPrefix(Player player);

    public abstract String getPlayerSuffix(Player player);
}
