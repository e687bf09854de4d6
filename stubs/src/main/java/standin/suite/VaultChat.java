// Stand-in for the chat-meta side of a permission plug-in behind Vault: prefix and suffix by primary group.
package standin.suite;

import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.entity.Player;

/** A player's prefix and suffix are those of their primary group, from plugins/Vault/groups.yml. */
final class VaultChat extends Chat {

    private final VaultPermissions permissions;
    private final Map<String, String> prefixes;
    private final Map<String, String> suffixes;

    VaultChat(VaultPermissions permissions, Map<String, String> prefixes, Map<String, String> suffixes) {
        this.permissions = permissions;
        this.prefixes = prefixes;
        this.suffixes = suffixes;
    }

    @Override
    public String getPlayerPrefix(Player player) {
        return this.prefixes.getOrDefault(this.permissions.getPrimaryGroup(player).toLowerCase(Locale.ROOT), "");
    }

    @Override
    public String getPlayerSuffix(Player player) {
        return this.suffixes.getOrDefault(this.permissions.getPrimaryGroup(player).toLowerCase(Locale.ROOT), "");
    }
}
