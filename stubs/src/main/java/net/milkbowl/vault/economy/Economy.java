// Stand-in for Vault's API: the economy service, with only the members ShadowCommand calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy registered by a plug-in in the services manager. */
public interface Economy {

    String getName();

    double getBalance(OfflinePlayer player);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    String format(double amount);
}
