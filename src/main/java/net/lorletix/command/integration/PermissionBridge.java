/*
 * Routes permission, group, prefix and suffix work for players to the permission backend that
 * detect() found. LuckPerms is reached purely through reflection; otherwise Vault's Permission and
 * Chat services are used, and for plain permission nodes a Bukkit attachment owned by this plugin
 * is used when neither exists. Each public operation tries LuckPerms first and falls through to
 * Vault when the LuckPerms path returns nothing or fails, so detect() must run before the others
 * give useful answers. Reads return an empty string rather than null, and write failures are
 * swallowed or noted to the error log instead of thrown.
 */
package net.lorletix.command.integration;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;
import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Msg;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Talks to the server's permission plugin through its API. Reflects into
 * LuckPerms so it can offer {@code group.} and expiring permissions, and
 * falls back to Vault for everything else.
 */
public final class PermissionBridge {

    private final CommandCore core;

    /**
     * Held as a plain Object so the class loads without the LuckPerms API on the classpath; null
     * means LuckPerms is not hooked.
     */
    private Object luckPerms;
    private Permission vault;
    /**
     * Vault's chat service, used only for prefix and suffix; it is looked up next to the
     * permission provider and can be set even when that provider is not.
     */
    private Chat chat;
    /**
     * Starts as the absent message until detect() runs, then names the backend in use or says none
     * was found.
     */
    private Msg status = Msg.of("admin.suite.status.absent");
    /**
     * Keeps the Vault expiry warning to one log line per bridge instance.
     */
    private boolean warnedNoExpiry;

    public PermissionBridge(CommandCore core) {
        this.core = core;
    }

    /**
     * Can be called again when related plugins enable: each backend is hooked only while its field
     * is still null, and LuckPerms wins, so once it is hooked Vault is never looked up.
     */
    public void detect() {
        if (this.luckPerms == null && Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            try {
                Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
                // LuckPermsProvider.get() is static, hence the null target; any failure here
                // leaves luckPerms null and drops through to the Vault attempt.
                this.luckPerms = provider.getMethod("get").invoke(null);
                this.status = Msg.literal("LuckPerms");
                this.core.logger().info("Permissions: hooked into LuckPerms.");
                return;
            } catch (Throwable ignored) {
                this.luckPerms = null;
            }
        }
        if (this.luckPerms != null) {
            return;
        }
        // Vault is skipped when settings disable it, even if the plugin is installed.
        if (this.vault == null && this.core.settings().vaultEnabled()
                && Bukkit.getPluginManager().getPlugin("Vault") != null) {
            try {
                RegisteredServiceProvider<Permission> reg =
                        Bukkit.getServicesManager().getRegistration(Permission.class);
                if (reg != null) {
                    this.vault = reg.getProvider();
                    this.status = Msg.literal("Vault (" + this.vault.getName() + ")");
                }
                RegisteredServiceProvider<Chat> chatReg =
                        Bukkit.getServicesManager().getRegistration(Chat.class);
                if (chatReg != null) {
                    this.chat = chatReg.getProvider();
                }
            } catch (Throwable ignored) {
                this.vault = null;
            }
        }
        // Only this case replaces the status with the explicit no-permissions message; an
        // installed Vault with no registered permission provider also ends here.
        if (this.vault == null && this.luckPerms == null) {
            this.status = Msg.of("admin.suite.status.no-permissions");
        }
    }

    public boolean available() {
        return this.luckPerms != null || this.vault != null;
    }

    public String status() {
        return this.core.messages().textIn(this.core.messages().defaultLocale(), this.status);
    }

    /** Status rendered for one viewer, for the status command. */
    public String status(CommandSender viewer) {
        return this.core.messages().text(viewer, this.status);
    }

    /** The player's primary group, or an empty string when none can be read. */
    public String group(Player player) {
        if (player == null) {
            return "";
        }
        if (this.luckPerms != null) {
            try {
                // A user that LuckPerms has not loaded comes back null and falls through to Vault
                // instead of returning an empty group.
                Object user = user(player);
                if (user != null) {
                    return String.valueOf(user.getClass().getMethod("getPrimaryGroup").invoke(user));
                }
            } catch (Throwable ignored) {
            }
        }
        if (this.vault != null) {
            try {
                String group = this.vault.getPrimaryGroup(player);
                return group == null ? "" : group;
            } catch (Throwable ignored) {
                return "";
            }
        }
        return "";
    }

    /**
     * The player's prefix, through whichever plugin can give one,
     * LuckPerms before Vault's chat service.
     */
    public String prefix(Player player) {
        return meta(player, true);
    }

    /** The player's suffix, same resolution order as the prefix. */
    public String suffix(Player player) {
        return meta(player, false);
    }

    /**
     * Walks LuckPerms' cached data to its metadata and then getPrefix or getSuffix; if the user is
     * not loaded or a step throws, Vault's chat service answers instead, and a null value from
     * either becomes an empty string.
     */
    private String meta(Player player, boolean forPrefix) {
        if (player == null) {
            return "";
        }
        if (this.luckPerms != null) {
            try {
                Object user = user(player);
                if (user != null) {
                    Object cache = user.getClass().getMethod("getCachedData").invoke(user);
                    Object metaData = cache.getClass().getMethod("getMetaData").invoke(cache);
                    Object value = metaData.getClass()
                            .getMethod(forPrefix ? "getPrefix" : "getSuffix").invoke(metaData);
                    return value == null ? "" : String.valueOf(value);
                }
            } catch (Throwable ignored) {
            }
        }
        if (this.chat != null) {
            try {
                String value = forPrefix ? this.chat.getPlayerPrefix(player)
                        : this.chat.getPlayerSuffix(player);
                return value == null ? "" : value;
            } catch (Throwable ignored) {
                return "";
            }
        }
        return "";
    }

    /** Grants a permission, optionally timed. With Vault alone a duration is ignored. */
    public void addPermission(Player player, String permission, long durationMillis) {
        if (player == null || permission == null || permission.isBlank()) {
            return;
        }
        // applyLuckPerms returns false when the user is not loaded or the call fails, so in that
        // case the grant still goes through Vault or an attachment.
        if (this.luckPerms != null && applyLuckPerms(player, permission, durationMillis, true)) {
            return;
        }
        if (this.vault != null) {
            // Vault has no expiry, so the node is added permanently and a single warning is
            // logged.
            if (durationMillis > 0) {
                complainAboutExpiry();
            }
            try {
                this.vault.playerAdd(player, permission);
            } catch (Throwable ignored) {
            }
            return;
        }
        // No permission plugin at all: grant it directly through a Bukkit attachment, dropped
        // again when a duration is given and runs out.
        PermissionAttachment attachment = player.addAttachment(this.core.plugin(), permission, true);
        if (durationMillis > 0) {
            // The delay is converted to server ticks at 50 ms each, so 60000 ms becomes 1200
            // ticks; durations under 50 ms give a delay of zero.
            this.core.scheduler().entityLater(player, attachment::remove, durationMillis / 50L);
        }
    }

    public void removePermission(Player player, String permission) {
        if (player == null || permission == null || permission.isBlank()) {
            return;
        }
        // A zero duration means the node is built without an expiry before it is removed.
        if (this.luckPerms != null && applyLuckPerms(player, permission, 0L, false)) {
            return;
        }
        if (this.vault != null) {
            try {
                this.vault.playerRemove(player, permission);
            } catch (Throwable ignored) {
            }
            return;
        }
        // No permission plugin at all: drop the attachment that granted it; an earlier grant of the
        // same node shows once this one is gone, so it is looked for again.
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            PermissionAttachment attachment = info.getAttachment();
            // Only attachments this plugin owns are touched, matched on the node name without
            // case, and only when the attachment itself sets that key rather than granting it as a
            // child.
            if (attachment != null && attachment.getPlugin() == this.core.plugin()
                    && info.getPermission().equalsIgnoreCase(permission)
                    && attachment.getPermissions().containsKey(info.getPermission())) {
                attachment.remove();
                // Recursing after each removal re-reads the effective permissions; two grants of
                // the same node take two removals and then a final pass that finds nothing.
                removePermission(player, permission);
                return;
            }
        }
    }

    public void addGroup(Player player, String group, long durationMillis) {
        if (player == null || group == null || group.isBlank()) {
            return;
        }
        // Groups go to LuckPerms as a node named group.<name>, so 'vip' becomes 'group.vip' and an
        // expiry works for groups too.
        if (this.luckPerms != null && applyLuckPerms(player, "group." + group, durationMillis, true)) {
            return;
        }
        // With neither LuckPerms nor Vault the call does nothing; groups have no attachment
        // fallback.
        if (this.vault != null) {
            if (durationMillis > 0) {
                complainAboutExpiry();
            }
            try {
                this.vault.playerAddGroup(player, group);
            } catch (Throwable ignored) {
            }
        }
    }

    public void removeGroup(Player player, String group) {
        if (player == null || group == null || group.isBlank()) {
            return;
        }
        if (this.luckPerms != null && applyLuckPerms(player, "group." + group, 0L, false)) {
            return;
        }
        if (this.vault != null) {
            try {
                this.vault.playerRemoveGroup(player, group);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Replaces the player's groups with a single one, through Vault when present. */
    public void setGroup(Player player, String group) {
        if (player == null || group == null || group.isBlank()) {
            return;
        }
        // Each Vault group other than the target, compared without case, is removed first; without
        // Vault nothing is removed and only the add below happens.
        if (this.vault != null) {
            try {
                for (String current : this.vault.getPlayerGroups(player)) {
                    if (!current.equalsIgnoreCase(group)) {
                        this.vault.playerRemoveGroup(player, current);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Added with no expiry, through the usual LuckPerms-then-Vault order.
        addGroup(player, group, 0L);
    }

    /**
     * Adds or removes a node in the player's LuckPerms data. Reflective so the
     * plugin loads without LuckPerms present.
     */
    private boolean applyLuckPerms(Player player, String node, long durationMillis, boolean add) {
        try {
            Object user = user(player);
            if (user == null) {
                return false;
            }
            Class<?> nodeClass = Class.forName("net.luckperms.api.node.Node");
            Class<?> builderClass = Class.forName("net.luckperms.api.node.NodeBuilder");
            // Node.builder(String) is static; the builder methods are looked up on the public
            // NodeBuilder type rather than on the runtime builder class.
            Object builder = nodeClass.getMethod("builder", String.class).invoke(null, node);
            if (durationMillis > 0) {
                builder = builderClass.getMethod("expiry", long.class, TimeUnit.class)
                        .invoke(builder, durationMillis, TimeUnit.MILLISECONDS);
            }
            Object built = builderClass.getMethod("build").invoke(builder);

            Object data = user.getClass().getMethod("data").invoke(user);
            Method change = data.getClass().getMethod(add ? "add" : "remove", nodeClass);
            // The method is found on the runtime class of the data object, which may not be
            // public, so access is opened before invoking it.
            change.setAccessible(true);
            change.invoke(data, built);

            // The change is saved through the user manager before success is reported.
            Object userManager = this.luckPerms.getClass().getMethod("getUserManager").invoke(this.luckPerms);
            userManager.getClass().getMethod("saveUser", Class.forName("net.luckperms.api.model.user.User"))
                    .invoke(userManager, user);
            return true;
        } catch (Throwable t) {
            this.core.errors().note("luckperms", Msg.of("note.luckperms-failed", "error", String.valueOf(t)));
            return false;
        }
    }

    /**
     * Looks up the loaded user by UUID and may return null; it throws when luckPerms is null, so
     * callers check that field first.
     */
    private Object user(Player player) throws Exception {
        Object userManager = this.luckPerms.getClass().getMethod("getUserManager").invoke(this.luckPerms);
        return userManager.getClass().getMethod("getUser", UUID.class)
                .invoke(userManager, player.getUniqueId());
    }

    private void complainAboutExpiry() {
        if (this.warnedNoExpiry) {
            return;
        }
        this.warnedNoExpiry = true;
        this.core.logger().warning("A timed permission needs LuckPerms: with Vault alone the duration is ignored"
                + " and the permission stays until you remove it.");
    }
}
