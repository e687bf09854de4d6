// Stand-in for Paper's API: one permission a Permissible holds, and the attachment that set it.
package org.bukkit.permissions;

public class PermissionAttachmentInfo {

    private final String permission;
    private final PermissionAttachment attachment;

    public PermissionAttachmentInfo(String permission, PermissionAttachment attachment) {
        this.permission = permission;
        this.attachment = attachment;
    }

    public String getPermission() {
        return this.permission;
    }

    /** The attachment that set it, or null for a default. */
    public PermissionAttachment getAttachment() {
        return this.attachment;
    }
}
