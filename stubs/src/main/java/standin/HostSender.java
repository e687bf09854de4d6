// Stand-in server: what players and the console share: permissions with attachments, and printed output.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/** A command sender whose output is printed headed by its name. */
abstract class HostSender implements CommandSender {

    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private final Map<BossBar, BossBar.Listener> bars = new ConcurrentHashMap<>();
    private volatile boolean op;

    /** Prints one line (or several, split at new lines) to this receiver. */
    void show(String text) {
        Out.line(getName(), text);
    }

    @Override
    public Server getServer() {
        return Host.current();
    }

    @Override
    public boolean isOp() {
        return this.op;
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
    }

    @Override
    public boolean isPermissionSet(String name) {
        String key = name.toLowerCase(Locale.ENGLISH);
        // Only attachments count here. Bukkit's calculated map also holds the permissions granted
        // by default, so it reports those as set too.
        for (PermissionAttachment attachment : this.attachments) {
            if (attachment.getPermissions().containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPermission(String name) {
        String key = name.toLowerCase(Locale.ENGLISH);
        // Only the exact names an attachment sets are found. Bukkit also applies the child
        // permissions of those names and of the defaults.
        for (int i = this.attachments.size() - 1; i >= 0; i--) {
            Boolean value = this.attachments.get(i).getPermissions().get(key);
            if (value != null) {
                return value;
            }
        }
        Permission registered = Host.current().getPluginManager().getPermission(key);
        return (registered != null ? registered.getDefault() : Permission.DEFAULT_PERMISSION).getValue(isOp());
    }

    @Override
    public boolean hasPermission(Permission perm) {
        return hasPermission(perm.getName());
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment attachment = addAttachment(plugin);
        attachment.setPermission(name, value);
        return attachment;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        // Any plug-in is accepted. Bukkit throws IllegalArgumentException when the plug-in is
        // disabled.
        PermissionAttachment attachment = new PermissionAttachment(plugin, this);
        this.attachments.add(attachment);
        return attachment;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        // No removal callback of the attachment is run, unlike Bukkit, which calls it before
        // recalculating.
        if (!this.attachments.remove(attachment)) {
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + this);
        }
    }

    /**
     * Empty: hasPermission reads the attachments on each call, so there is nothing to rebuild.
     * Bukkit recomputes its cached permission map here.
     */
    @Override
    public void recalculatePermissions() {
    }

    /** The permissions set by attachments, the latest attachment first (defaults are not listed). */
    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Map<String, PermissionAttachmentInfo> effective = new LinkedHashMap<>();
        for (int i = this.attachments.size() - 1; i >= 0; i--) {
            PermissionAttachment attachment = this.attachments.get(i);
            for (String name : attachment.getPermissions().keySet()) {
                effective.putIfAbsent(name, new PermissionAttachmentInfo(name, attachment));
            }
        }
        return new LinkedHashSet<>(effective.values());
    }

    /** Drops the attachments of a plug-in being disabled. */
    void dropAttachments(Plugin plugin) {
        this.attachments.removeIf(a -> a.getPlugin() == plugin);
    }

    @Override
    public void sendMessage(Component message) {
        show(Out.plain(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, net.kyori.adventure.audience.MessageType type) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        sendMessage(message);
    }

    @Override
    public void sendActionBar(Component message) {
        show("actionbar: " + Out.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        show("title: " + Out.plain(title.title()) + " | subtitle: " + Out.plain(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (this.bars.containsKey(bar)) {
            return;
        }
        show("bossbar show: " + describe(bar));
        BossBar.Listener listener = new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
                show("bossbar name: " + describe(bar));
            }

            @Override
            public void bossBarProgressChanged(BossBar bar, float oldProgress, float newProgress) {
                show("bossbar progress: " + describe(bar));
            }

            @Override
            public void bossBarColorChanged(BossBar bar, BossBar.Color oldColor, BossBar.Color newColor) {
                show("bossbar color: " + describe(bar));
            }

            @Override
            public void bossBarOverlayChanged(BossBar bar, BossBar.Overlay oldOverlay, BossBar.Overlay newOverlay) {
                show("bossbar overlay: " + describe(bar));
            }
        };
        this.bars.put(bar, listener);
        bar.addListener(listener);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = this.bars.remove(bar);
        if (listener != null) {
            bar.removeListener(listener);
            show("bossbar hide: " + Out.plain(bar.name()));
        }
    }

    /** Hides every boss bar shown (on quit). */
    void hideAllBars() {
        for (BossBar bar : new ArrayList<>(this.bars.keySet())) {
            bar.removeListener(this.bars.remove(bar));
        }
    }

    private static String describe(BossBar bar) {
        return Out.plain(bar.name()) + " (" + Math.round(bar.progress() * 100) + "%, " + bar.color() + ", "
                + bar.overlay() + ")";
    }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound) {
        show("sound " + sound.name().asString());
    }

    @Override
    public void openBook(Book book) {
        show("book: " + Out.plain(book.title()) + " by " + Out.plain(book.author()));
        int page = 1;
        for (Component text : book.pages()) {
            show("  page " + page++ + ": " + Out.plain(text));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getName() + "}";
    }
}
