// Stand-in for Vault with an economy and a permission plug-in behind it: keeps balances, nodes and groups in memory.
package standin.suite;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers Vault's Economy, Permission and Chat services. */
public final class VaultPlugin extends JavaPlugin {

    private static final String DEFAULT_GROUPS = """
            # Stand-in Vault: the prefix and suffix of each group, shown through Vault's chat service.
            # A player's prefix and suffix are those of their primary group (the one added last).
            groups:
              default:
                prefix: "&7"
                suffix: ""
              vip:
                prefix: "&6[VIP] "
                suffix: " &e*"
              admin:
                prefix: "&c[Admin] "
                suffix: ""
            """;

    @Override
    public void onEnable() {
        Map<String, String> prefixes = new HashMap<>();
        Map<String, String> suffixes = new HashMap<>();
        File file = SuitePlugins.defaultFile(this, "groups.yml", DEFAULT_GROUPS);
        ConfigurationSection groups = YamlConfiguration.loadConfiguration(file).getConfigurationSection("groups");
        if (groups != null) {
            for (String group : groups.getKeys(false)) {
                prefixes.put(group.toLowerCase(Locale.ROOT), groups.getString(group + ".prefix", ""));
                suffixes.put(group.toLowerCase(Locale.ROOT), groups.getString(group + ".suffix", ""));
            }
        }
        VaultPermissions permissions = new VaultPermissions(this);
        Bukkit.getPluginManager().registerEvents(permissions, this);
        // Unlike Vault, which registers these services only for economy, permission and chat
        // plug-ins it finds installed, this stub always registers its own implementations.
        Bukkit.getServicesManager().register(Economy.class, new VaultEconomy(), this, ServicePriority.Normal);
        Bukkit.getServicesManager().register(Permission.class, permissions, this, ServicePriority.Normal);
        Bukkit.getServicesManager().register(Chat.class, new VaultChat(permissions, prefixes, suffixes), this,
                ServicePriority.Normal);
    }
}
