package net.lorletix.command.menu;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.command.CommandCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The command that opens one menu, named by its open command.
 *
 * <p>It looks the menu up by name when it is used instead of keeping
 * the definition it was made with, so a reloaded menu answers with its
 * new definition.</p>
 */
public final class MenuCommand implements BasicCommand {

    private final CommandCore core;
    private final MenuDefinition menu;

    public MenuCommand(CommandCore core, MenuDefinition menu) {
        this.core = core;
        this.menu = menu;
    }

    public String name() {
        // Taken from the definition this was made with, so a reloaded open command keeps the old
        // name.
        return menu.openCommand.toLowerCase(Locale.ROOT);
    }

    public String descriptionText() {
        return "Opens the GUI " + menu.name;
    }

    public String permission() {
        // Access is decided by canUse against the current definition.
        return null;
    }

    /** The menu now under this name, or the one it was made with. */
    private MenuDefinition current() {
        // Falls back to the first definition, unlike execute, which reports a missing menu.
        MenuDefinition now = core.menus().get(menu.name);
        return now == null ? menu : now;
    }

    @Override
    public boolean canUse(CommandSender sender) {
        MenuDefinition now = current();
        // A null or blank permission lets everyone use it.
        return now.openPermission == null || now.openPermission.isBlank()
                || sender.hasPermission(now.openPermission);
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();

        if (!(sender instanceof Player player)) {
            core.messages().send(sender, "command.player-only");
            return;
        }

        MenuDefinition now = core.menus().get(menu.name);
        if (now == null) {
            core.messages().send(sender, "command.menu-missing", "menu", menu.name);
            return;
        }

        try {
            core.menus().open(player, now, null, null);
        } catch (Exception e) {
            // Any failure to open is reported; the player only sees the returned id.
            String id = core.errors().report(e, "menu:" + menu.name);
            core.messages().send(sender, "command.internal-error", "id", id);
        }
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        // Takes no arguments, so nothing is suggested.
        return List.of();
    }
}
