package net.lorletix.command.custom;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.command.CommandCore;

import org.bukkit.command.CommandSender;

/**
 * The Paper command of one root command from {@code commands/}.
 *
 * <p>It looks its root up by name each time it is used instead of keeping the definition it was
 * made with, because a reload swaps the whole command set while Paper keeps this object.</p>
 */
public final class DynamicCommand implements BasicCommand {

    private final CommandCore core;
    private final CustomCommand definition;

    public DynamicCommand(CommandCore core, CustomCommand definition) {
        this.core = core;
        this.definition = definition;
    }

    public String name() {
        return definition.name();
    }

    public String descriptionText() {
        return definition.description();
    }

    /** The declared aliases the registry gave this command; one another command claimed first is left out. */
    public Collection<String> aliases() {
        List<String> out = new ArrayList<>();
        for (String alias : definition.aliases()) {
            if (core.commands().find(alias) == definition) {
                out.add(alias);
            }
        }
        return out;
    }

    @Override
    public String permission() {
        // The registry checks permissions when the command runs, so it can send the command's
        // own permission message instead of Brigadier's "unknown command".
        return null;
    }

    @Override
    public boolean canUse(CommandSender sender) {
        return true;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        CustomCommand root = core.commands().root(name());
        // The command was deleted or renamed since Paper registered it.
        if (root == null) {
            core.messages().send(sender, "command.removed", "command", name());
            return;
        }
        try {
            core.commands().dispatch(root, sender, args, name(), 0);
        } catch (Exception e) {
            // The sender only sees the id of the logged report.
            String id = core.errors().report(e, "command:" + name());
            core.messages().send(sender, "command.internal-error", "id", id);
        }
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        CustomCommand root = core.commands().root(name());
        if (root == null) {
            return List.of();
        }
        CommandSender sender = source.getSender();
        // As in ShadowCommand: args ["buy","dia"] give index 1 and partial "dia".
        int index = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[args.length - 1];
        try {
            // Walks the subcommands the words before the cursor name, as dispatch does.
            CustomCommand target = root;
            int consumed = 0;
            while (consumed < index) {
                CustomCommand child = target.subcommand(args[consumed]);
                if (child == null) {
                    break;
                }
                target = child;
                consumed++;
            }
            List<String> raw = new ArrayList<>();
            if (consumed == index) {
                for (CustomCommand child : target.subcommands()) {
                    if (child.enabled() && !child.hidden() && core.commands().mayUse(child, sender)) {
                        raw.add(child.name());
                    }
                }
            }
            int position = index - consumed;
            if (position < target.arguments().size() && core.commands().mayUse(target, sender)) {
                raw.addAll(target.arguments().get(position).complete(core, partial));
            }
            String p = partial.toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>(raw.size());
            for (String s : raw) {
                if (s != null && s.toLowerCase(Locale.ROOT).startsWith(p)) {
                    out.add(s);
                }
            }
            return out;
        } catch (Exception e) {
            // A failing completion yields no suggestions and is not reported.
            return List.of();
        }
    }
}
