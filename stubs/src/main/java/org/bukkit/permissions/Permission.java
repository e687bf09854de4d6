// Stand-in for Paper's API: a registered permission.
package org.bukkit.permissions;

/**
 * This stub keeps no child permissions, unlike Bukkit's Permission, which also maps child names to
 * values.
 */
public class Permission {

    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final String description;
    private PermissionDefault defaultValue;

    public Permission(String name) {
        this(name, null, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public PermissionDefault getDefault() {
        return this.defaultValue;
    }
}
