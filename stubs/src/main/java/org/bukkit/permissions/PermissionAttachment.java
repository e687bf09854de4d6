// Stand-in for Paper's API: permissions a plug-in grants to a Permissible.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class PermissionAttachment {

    private final Plugin plugin;
    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    /**
     * No checks here; Bukkit's constructor throws when the plug-in is null or not enabled.
     */
    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Plugin getPlugin() {
        return this.plugin;
    }

    /** Name to value, lower-cased names as in Bukkit. */
    public Map<String, Boolean> getPermissions() {
        return new LinkedHashMap<>(this.permissions);
    }

    public void setPermission(String name, boolean value) {
        this.permissions.put(name.toLowerCase(java.util.Locale.ENGLISH), value);
        this.permissible.recalculatePermissions();
    }

    public void unsetPermission(String name) {
        this.permissions.remove(name.toLowerCase(java.util.Locale.ENGLISH));
        this.permissible.recalculatePermissions();
    }

    public boolean remove() {
        try {
            this.permissible.removeAttachment(this);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
