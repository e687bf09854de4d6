// Stand-in server: Paper's COMMANDS lifecycle event, its registrar, and dispatch of typed lines to BasicCommands.
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.plugin.Plugin;

final class HostCommands {

    /** A registered command. */
    private record Entry(String label, Plugin plugin, BasicCommand command) {
    }

    /** A lifecycle handler and the plug-in that registered it. */
    private record Handler(Plugin plugin, String type, LifecycleEventHandler<LifecycleEvent> handler) {
    }

    private final Host host;
    private final Map<String, Entry> names = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    HostCommands(Host host) {
        this.host = host;
    }

    /** The lifecycle manager handed to a plug-in at init; {@code plugin} is read when a handler registers. */
    LifecycleEventManager<Plugin> lifecycle(Plugin[] plugin) {
        return new LifecycleEventManager<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <E extends LifecycleEvent> void registerEventHandler(
                    LifecycleEventType<? super Plugin, ? extends E, ?> eventType, LifecycleEventHandler<? super E> handler) {
                // A handler of any event type is stored, but only those named "commands" are ever
                // run (in fireCommands), whereas Paper fires its other lifecycle events too.
                HostCommands.this.handlers.add(new Handler(plugin[0], eventType.name(),
                        (LifecycleEventHandler<LifecycleEvent>) handler));
            }
        };
    }

    /** As Paper's data reload: drops every registered command, fires COMMANDS again (RELOAD), resends the lists. */
    void reload() {
        synchronized (this) {
            this.names.clear();
        }
        for (Plugin plugin : this.host.getPluginManager().getPlugins()) {
            fireCommands(plugin, ReloadableRegistrarEvent.Cause.RELOAD);
        }
        this.host.players().forEach(this::sendList);
    }

    /** Fires COMMANDS to the handlers of {@code plugin}, collecting what they register. */
    void fireCommands(Plugin plugin, ReloadableRegistrarEvent.Cause cause) {
        for (Handler handler : this.handlers) {
            if (handler.plugin != plugin || !handler.type.equals("commands") || !plugin.isEnabled()) {
                continue;
            }
            // The description is dropped, so nothing registered here shows it in help as a Paper
            // registration can.
            Commands registrar = (label, description, aliases, command) -> register(plugin, label, aliases, command);
            ReloadableRegistrarEvent<Commands> event = new ReloadableRegistrarEvent<>() {
                @Override
                public Commands registrar() {
                    return registrar;
                }

                @Override
                public Cause cause() {
                    return cause;
                }
            };
            try {
                handler.handler.run(event);
            } catch (Throwable failure) {
                plugin.getLogger().log(Level.SEVERE, "Error in the COMMANDS lifecycle handler", failure);
            }
        }
    }

    private synchronized Set<String> register(Plugin plugin, String label, Collection<String> aliases, BasicCommand command) {
        String namespace = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        Entry entry = new Entry(label.toLowerCase(Locale.ROOT), plugin, command);
        Set<String> registered = new LinkedHashSet<>();
        List<String> all = new ArrayList<>();
        all.add(entry.label);
        aliases.forEach(a -> all.add(a.toLowerCase(Locale.ROOT)));
        for (String name : all) {
            if (this.names.putIfAbsent(name, entry) == null) {
                registered.add(name);
            }
            // Namespaced forms always overwrite an earlier entry and never go into the returned
            // set; only a plain name that was still free counts as registered.
            this.names.put(namespace + name, entry);
        }
        return registered;
    }

    private synchronized Entry find(String label) {
        return this.names.get(label.toLowerCase(Locale.ROOT));
    }

    private static CommandSourceStack source(CommandSender sender) {
        return new CommandSourceStack() {
            @Override
            public Location getLocation() {
                return sender instanceof Entity entity ? entity.getLocation()
                        : Host.current().getWorlds().get(0).getSpawnLocation();
            }

            @Override
            public CommandSender getSender() {
                return sender;
            }

            @Override
            public Entity getExecutor() {
                return sender instanceof Entity entity ? entity : null;
            }
        };
    }

    /** Runs a command line (leading / optional); an unknown or refused one gets the "Unknown command" line. */
    boolean dispatch(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        String label = space < 0 ? text : text.substring(0, space);
        Entry entry = find(label);
        if (entry == null || !entry.plugin.isEnabled() || !entry.command.canUse(sender)) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        String rest = space < 0 ? "" : text.substring(space + 1);
        String[] args = rest.isBlank() ? new String[0] : rest.trim().split(" +");
        try {
            entry.command.execute(source(sender), args);
        } catch (Throwable failure) {
            entry.plugin.getLogger().log(Level.SEVERE, "Command exception: /" + text, failure);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command"));
        }
        return true;
    }

    /**
     * Suggestions for a partial line: labels while the label is typed (for a player, from the list last sent to it, as
     * a client does), then the command's own.
     */
    List<String> complete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            String typed = text.toLowerCase(Locale.ROOT);
            for (String name : sender instanceof HostPlayer player ? player.commands() : visible(sender)) {
                if ((typed.contains(":") || !name.contains(":")) && name.startsWith(typed)) {
                    labels.add(name);
                }
            }
            return labels;
        }
        Entry entry = find(text.substring(0, space));
        if (entry == null || !entry.plugin.isEnabled() || !entry.command.canUse(sender)) {
            return List.of();
        }
        String[] args = text.substring(space + 1).split(" ", -1);
        try {
            return new ArrayList<>(entry.command.suggest(source(sender), args));
        } catch (Throwable failure) {
            entry.plugin.getLogger().log(Level.SEVERE, "Suggestion exception: /" + text, failure);
            return List.of();
        }
    }

    /** Every name (labels, aliases, namespaced forms) the sender may use, sorted. */
    private synchronized Set<String> visible(CommandSender sender) {
        Set<String> out = new TreeSet<>();
        this.names.forEach((name, entry) -> {
            if (entry.plugin.isEnabled() && entry.command.canUse(sender)) {
                out.add(name);
            }
        });
        return out;
    }

    /** Sends a player the command list: fires PlayerCommandSendEvent, then prints what is left. */
    void sendList(Player player) {
        Set<String> commands = new TreeSet<>(visible(player));
        PlayerCommandSendEvent event = new PlayerCommandSendEvent(player, commands);
        this.host.getPluginManager().callEvent(event);
        if (player instanceof HostPlayer own) {
            own.commands(event.getCommands());
        }
        // The list goes to the host's output rather than to a client, and the player keeps the
        // filtered names for later label completion.
        Out.line(player.getName(), "commands: " + String.join(", ", event.getCommands()));
    }
}
