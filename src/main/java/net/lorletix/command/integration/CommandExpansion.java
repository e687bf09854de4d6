/*
 * Answers PlaceholderAPI requests under the shadowcommand identifier by matching the lower-cased
 * parameter against fixed prefixes in order, then against a set of exact keys. Values come from
 * the core's variable store, cooldown tracker, usage stats and command registry. A null player is
 * looked up under the CONSOLE id and counts as offline.
 */
package net.lorletix.command.integration;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.lorletix.command.CommandCore;
import net.lorletix.command.custom.CustomCommand;
import net.lorletix.command.script.ExecContext;
import net.lorletix.command.variable.Scope;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Placeholder expansion under the shadowcommand identifier:
 * var / gvar / svar, cooldown values, use counters, can, plus a few numeric keys.
 */
public final class CommandExpansion extends PlaceholderExpansion {

  private final CommandCore core;

  public CommandExpansion(CommandCore core) {
    this.core = core;
  }

  @Override
  public String getIdentifier() {
    return "shadowcommand";
  }

  @Override
  public String getAuthor() {
    return "Example Dev";
  }

  @Override
  public String getVersion() {
    return core.version();
  }

  @Override
  public boolean persist() {
    // Returning true keeps the expansion registered across PlaceholderAPI reloads.
    return true;
  }

  @Override
  public String onRequest(OfflinePlayer offline, String params) {
    if (params == null || params.isEmpty()) {
      return "";
    }

    // Only prefix matching uses the lower-cased copy; names are cut from params so they keep their
    // case, e.g. Var_Coins looks up the variable Coins.
    String key = params.toLowerCase(Locale.ROOT);
    Player online = offline == null ? null : offline.getPlayer();
    String id = offline == null ? "CONSOLE" : offline.getUniqueId().toString();

    if (key.startsWith("var_")) {
      return core.variables().get(Scope.PLAYER, id, params.substring(4));
    }
    if (key.startsWith("gvar_")) {
      return core.variables().get(Scope.GLOBAL, id, params.substring(5));
    }
    if (key.startsWith("svar_")) {
      return core.variables().get(Scope.SERVER, "*", params.substring(5));
    }
    // Must be tested before cooldown_, which is also its prefix. Gives whole seconds rounded down:
    // 2500 ms becomes 2.
    if (key.startsWith("cooldown_raw_")) {
      long ms = core.cooldowns().remaining(id, params.substring(13));
      return String.valueOf(Math.max(0L, ms / 1000L));
    }
    if (key.startsWith("cooldown_")) {
      long ms = core.cooldowns().remaining(id, params.substring(9));
      return ms <= 0L ? "0s" : core.messages().duration(online, ms);
    }
    if (key.startsWith("uses_")) {
      return String.valueOf(core.stats().uses("command:" + params.substring(5)));
    }
    // Answers false at the first failed check: unknown command or offline player, disabled
    // command, missing permission, then an active cooldown; otherwise the requirements decide,
    // evaluated in a context marked silent.
    if (key.startsWith("can_")) {
      CustomCommand command = core.commands().find(params.substring(4));
      if (command == null || online == null) {
        return "false";
      }
      if (!command.enabled()) return "false";
      String perm = command.permission();
      if (perm != null && !perm.isBlank() && !online.hasPermission(perm)) return "false";
      if (core.cooldowns().remaining(id, command.cooldownId()) > 0L) return "false";
      ExecContext ctx = new ExecContext(core, online, command.id()).silent(true);
      return String.valueOf(command.requirements().passes(ctx));
    }

    return switch (key) {
      case "commands" -> String.valueOf(core.commands().size());
      case "menus" -> String.valueOf(core.menus().size());
      case "triggers" -> String.valueOf(core.triggers().size());
      case "schedules" -> String.valueOf(core.schedules().size());
      case "running" -> String.valueOf(core.engine().runningCount());
      case "version" -> core.version();
      // Null tells PlaceholderAPI the key is unknown, unlike the empty string returned for empty
      // params.
      default -> null;
    };
  }
}
