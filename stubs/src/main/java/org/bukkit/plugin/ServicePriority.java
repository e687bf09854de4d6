// Stand-in for Paper's API: service provider priorities (mixed case, as in Bukkit).
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
