/*
 * Answers which named regions a player stands in by routing to one region backend chosen in
 * detect(). That backend is the suite region plugin's registered service when there is one,
 * otherwise WorldGuard, otherwise nothing. Both backends are reached only by reflection, so the
 * class loads without either of them. The mode field records the choice and every lookup branches
 * on it, and detect() can be run again when a region plugin enables, replacing the earlier choice.
 * Lookups that fail give an empty list instead of throwing.
 */
package net.lorletix.command.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Msg;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Region awareness. Talks to ShadowRegions when that is present and has
 * registered its API, to WorldGuard when it is not, and to nothing
 * otherwise.
 */
public final class RegionBridge {

    /** What this bridge is talking to. */
    public enum Mode {
        SHADOWREGIONS,
        WORLDGUARD,
        NONE
    }

    private final CommandCore core;
    /**
     * NONE until detect() finds a backend; each lookup reads it to decide which handles below to
     * use.
     */
    private Mode mode = Mode.NONE;

    // ShadowRegions
    private Object srProvider;
    /**
     * regionsAt(Location) resolved on the service's API type and invoked on srProvider.
     */
    private Method srRegionsAt;

    // WorldGuard
    private Object wgQuery;
    private Object wgPlatform;

    public RegionBridge(CommandCore core) {
        this.core = core;
    }

    public void detect() {
        // When regions are turned off the old handles stay set, but mode NONE keeps lookups from
        // using them.
        if (!this.core.settings().regionsEnabled()) {
            this.mode = Mode.NONE;
            return;
        }
        // Clearing first means a failed re-detect leaves mode NONE rather than an earlier backend.
        this.srProvider = null;
        this.wgQuery = null;
        this.mode = Mode.NONE;
        if (attachShadowRegions()) {
            this.mode = Mode.SHADOWREGIONS;
            return;
        }
        if (attachWorldGuard()) {
            this.mode = Mode.WORLDGUARD;
        }
    }

    private boolean attachShadowRegions() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ShadowRegions");
        if (plugin == null || !plugin.isEnabled()) {
            return false;
        }
        try {
            // The API type is loaded through the region plugin's own class loader without
            // initializing it, and the service registered under that type is the object that calls
            // go to.
            Class<?> contract = Class.forName(
                    "net.lorletix.regions.api.RegionProvider", false, plugin.getClass().getClassLoader());
            RegisteredServiceProvider<?> reg =
                    Bukkit.getServicesManager().getRegistration(contract);
            if (reg == null || reg.getProvider() == null) {
                return false;
            }
            this.srProvider = reg.getProvider();
            this.srRegionsAt = contract.getMethod("regionsAt", Location.class);
            return true;
        } catch (Throwable t) {
            this.srProvider = null;
            return false;
        }
    }

    private boolean attachWorldGuard() {
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") == null) {
            return false;
        }
        try {
            // Walks WorldGuard.getInstance(), getPlatform(), getRegionContainer() and
            // createQuery(); the one query made here is reused for every lookup.
            Class<?> worldGuardClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object worldGuard = worldGuardClass.getMethod("getInstance").invoke(null);
            this.wgPlatform = worldGuardClass.getMethod("getPlatform").invoke(worldGuard);
            Object container = this.wgPlatform.getClass().getMethod("getRegionContainer")
                    .invoke(this.wgPlatform);
            this.wgQuery = container.getClass().getMethod("createQuery").invoke(container);
            return true;
        } catch (Throwable t) {
            this.wgQuery = null;
            return false;
        }
    }

    public boolean available() {
        return this.mode != Mode.NONE;
    }

    public Mode mode() {
        return this.mode;
    }

    /** The plugin the region work was routed to, named plainly. */
    public String status() {
        return this.core.messages().textIn(this.core.messages().defaultLocale(), statusMessage());
    }

    /** Renders the routing status for one viewer, for the status command. */
    public String status(CommandSender viewer) {
        return this.core.messages().text(viewer, statusMessage());
    }

    private Msg statusMessage() {
        return switch (this.mode) {
            case SHADOWREGIONS -> Msg.literal("ShadowRegions");
            case WORLDGUARD -> Msg.literal("WorldGuard");
            case NONE -> Msg.of("admin.suite.status.no-regions");
        };
    }

    /** The regions the player is standing in, by name. */
    public List<String> regionsAt(Player player) {
        List<String> result = new ArrayList<>();
        if (player == null) {
            return result;
        }
        if (this.mode == Mode.SHADOWREGIONS) {
            try {
                // Only a List result is read, so any other return type gives an empty list; a
                // failure partway keeps the names already added.
                Object regions = this.srRegionsAt.invoke(this.srProvider, player.getLocation());
                if (regions instanceof List<?> list) {
                    for (Object region : list) {
                        result.add(nameOf(region));
                    }
                }
            } catch (Throwable ignored) {
            }
            return result;
        }
        if (this.mode == Mode.WORLDGUARD) {
            try {
                Class<?> bukkitAdapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
                // WorldGuard queries take WorldEdit locations, so the Bukkit location is adapted
                // first, and each region's id serves as its name.
                Object wgLocation = bukkitAdapter.getMethod("adapt", Location.class).invoke(null, player.getLocation());
                Object set = this.wgQuery.getClass()
                        .getMethod("getApplicableRegions", Class.forName("com.sk89q.worldedit.util.Location"))
                        .invoke(this.wgQuery, wgLocation);
                Object regions = set.getClass().getMethod("getRegions").invoke(set);
                if (regions instanceof Iterable<?> iterable) {
                    for (Object region : iterable) {
                        result.add(String.valueOf(region.getClass().getMethod("getId").invoke(region)));
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    /** The last region listed for the player, or an empty string. */
    public String regionNameAt(Player player) {
        List<String> regions = regionsAt(player);
        // Order is whatever the backend returned, so a list of spawn then shop gives 'shop'.
        return regions.isEmpty() ? "" : regions.get(regions.size() - 1);
    }

    /**
     * Whether the player is in a named region, compared without case.
     * False when no region plugin is available or the player is not in it.
     */
    public boolean isInside(Player player, String region) {
        if (player == null || region == null || region.isBlank()) {
            return false;
        }
        if (!available()) {
            return false;
        }
        // Only the wanted name is trimmed, and both sides are lowercased in the root locale, so '
        // Spawn ' matches a region named 'spawn'.
        String wanted = region.trim().toLowerCase(Locale.ROOT);
        for (String name : regionsAt(player)) {
            if (name.toLowerCase(Locale.ROOT).equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries a name() accessor, then getName(), then the object's toString, so region types with
     * either accessor style still give a name.
     */
    private static String nameOf(Object region) {
        if (region == null) {
            return "";
        }
        try {
            return String.valueOf(region.getClass().getMethod("name").invoke(region));
        } catch (Throwable ignored) {
            try {
                return String.valueOf(region.getClass().getMethod("getName").invoke(region));
            } catch (Throwable ignored2) {
                return String.valueOf(region);
            }
        }
    }
}
