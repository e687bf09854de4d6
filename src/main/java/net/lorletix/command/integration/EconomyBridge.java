/*
 * Gives commands one money interface over two backends: an economy API found reflectively through
 * the Bukkit services manager when the suite is enabled, and Vault as the fallback. detect() must
 * run first. It stores either the reflective provider with its four method handles and default
 * currency, or the Vault provider, and sets the status message shown to admins. Each money method
 * uses the reflective backend if it is hooked, else Vault, and answers 0, false or a plain number
 * when a call throws. When neither backend is present, the first money call logs a single warning.
 */
package net.lorletix.command.integration;

import java.lang.reflect.Method;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Economy access: ShadowEconomy when present, otherwise Vault.
 * ShadowEconomy is reached reflectively through the service manager.
 */
public final class EconomyBridge {

  private final CommandCore core;

  /**
   * Provider instance from the services manager. It is non-null only when every lookup in detect()
   * succeeded, and the Method fields below are invoked on it.
   */
  private Object shadow;
  private Method balanceMethod;
  private Method withdrawMethod;
  private Method depositMethod;
  private Method formatMethod;
  /**
   * Used whenever a caller passes a null currency.
   */
  private String defaultCurrency = "";
  private Economy vault;
  private Msg status = Msg.of("admin.suite.status.absent");
  /**
   * Set by the first complainOnce() call so the warning is logged only once per bridge.
   */
  private boolean warned;

  public EconomyBridge(CommandCore core) {
    this.core = core;
  }

  public void detect() {
    if (!core.settings().vaultEnabled() && !core.settings().suiteEnabled()) {
      status = Msg.of("admin.suite.status.disabled");
      shadow = null;
      vault = null;
      return;
    }

    // Skipped when already hooked, so repeated detect() calls keep the existing provider.
    if (shadow == null && core.settings().suiteEnabled()) {
      try {
        Class<?> api = Class.forName("net.lorletix.economy.api.ShadowEconomyAPI");
        RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(api);
        if (reg != null) {
          shadow = reg.getProvider();
          balanceMethod = api.getMethod("balance", UUID.class, String.class);
          withdrawMethod =
              api.getMethod("withdraw", UUID.class, double.class, String.class, String.class);
          depositMethod =
              api.getMethod("deposit", UUID.class, double.class, String.class, String.class);
          formatMethod = api.getMethod("format", double.class, String.class);
          defaultCurrency = String.valueOf(api.getMethod("defaultCurrency").invoke(shadow));
          status = Msg.literal("ShadowEconomy");
          core.logger().info("Economy: hooked into ShadowEconomy.");
          return;
        }
      } catch (Throwable ignored) {
        // Any failure, including a missing class, a missing method or a throwing defaultCurrency
        // call, drops the partly built hook and falls through to Vault.
        shadow = null;
      }
    }

    if (shadow != null) {
      return;
    }

    // Vault is used only if its plugin is loaded and an Economy provider is registered.
    if (vault == null && core.settings().vaultEnabled()
        && Bukkit.getPluginManager().getPlugin("Vault") != null) {
      try {
        RegisteredServiceProvider<Economy> reg =
            Bukkit.getServicesManager().getRegistration(Economy.class);
        if (reg != null) {
          vault = reg.getProvider();
          status = Msg.literal("Vault (" + vault.getName() + ")");
          core.logger().info("Economy: hooked into Vault (" + vault.getName() + ").");
          return;
        }
      } catch (Throwable ignored) {
        vault = null;
      }
    }

    if (vault == null && shadow == null) {
      status = Msg.of("admin.suite.status.no-economy");
    }
  }

  public boolean available() {
    return shadow != null || vault != null;
  }

  public String status() {
    return core.messages().textIn(core.messages().defaultLocale(), status);
  }

  public String status(CommandSender viewer) {
    return core.messages().text(viewer, status);
  }

  public double balance(OfflinePlayer player) {
    return balance(player, null);
  }

  /** The balance in a currency; null means the default one. Vault has a single balance. */
  public double balance(OfflinePlayer player, String currency) {
    if (player == null) {
      return 0.0;
    }

    // The reflective result is cast to Double; any invocation or cast exception reads as a balance
    // of 0.0.
    if (shadow != null) {
      try {
        return (Double) balanceMethod.invoke(shadow, player.getUniqueId(),
            currency == null ? defaultCurrency : currency);
      } catch (Exception ignored) {
        return 0.0;
      }
    }

    if (vault != null) {
      try {
        return vault.getBalance(player);
      } catch (Exception ignored) {
        return 0.0;
      }
    }

    complainOnce();
    return 0.0;
  }

  public boolean withdraw(Player player, double amount, String currency) {
    // Zero and negative amounts are refused before any backend is touched, so set() passes the
    // difference as a positive amount.
    if (player == null || amount <= 0.0) {
      return false;
    }

    if (shadow != null) {
      try {
        return (Boolean) withdrawMethod.invoke(shadow, player.getUniqueId(), amount,
            currency == null ? defaultCurrency : currency, "ShadowCommand");
      } catch (Exception ignored) {
        return false;
      }
    }

    if (vault != null) {
      try {
        return vault.withdrawPlayer(player, amount).transactionSuccess();
      } catch (Exception ignored) {
        return false;
      }
    }

    complainOnce();
    return false;
  }

  public boolean deposit(Player player, double amount, String currency) {
    if (player == null || amount <= 0.0) {
      return false;
    }

    if (shadow != null) {
      try {
        return (Boolean) depositMethod.invoke(shadow, player.getUniqueId(), amount,
            currency == null ? defaultCurrency : currency, "ShadowCommand");
      } catch (Exception ignored) {
        return false;
      }
    }

    if (vault != null) {
      try {
        return vault.depositPlayer(player, amount).transactionSuccess();
      } catch (Exception ignored) {
        return false;
      }
    }

    complainOnce();
    return false;
  }

  /** Sets an exact balance by moving the difference. */
  public boolean set(Player player, double amount, String currency) {
    // Example: balance 10 and target 25 give diff 15 and a deposit of 15; target 4 gives diff -6
    // and a withdrawal of 6. A difference under 1e-9 counts as already equal and succeeds with no
    // transaction.
    double current = balance(player, currency);
    double diff = amount - current;
    if (Math.abs(diff) < 1.0E-9) {
      return true;
    }
    return diff > 0 ? deposit(player, diff, currency) : withdraw(player, -diff, currency);
  }

  public String format(double amount) {
    if (shadow != null) {
      try {
        return String.valueOf(formatMethod.invoke(shadow, amount, defaultCurrency));
      } catch (Exception ignored) { /* falls through */ }
    }
    if (vault != null) {
      try {
        return vault.format(amount);
      } catch (Exception ignored) { /* falls through */ }
    }
    // Reached when no backend is hooked or every formatting call threw.
    return NumberUtil.plain(amount);
  }

  private void complainOnce() {
    if (warned) {
      return;
    }
    warned = true;
    core.logger()
        .warning("A command uses money but no economy plugin is installed: money "
            + "actions and money costs do nothing.");
  }
}
