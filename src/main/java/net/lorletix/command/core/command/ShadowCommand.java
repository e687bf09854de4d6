package net.lorletix.command.core.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.command.CommandCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Base for every shadow command.
 *
 * Each command is a self-sufficient object: it owns its name, aliases,
 * permission and description, and declares its own logic.
 *
 * {@link #execute(CommandSourceStack, String[])} is {@code final} and wraps every
 * command in one place: sender-type gate, permission gate, exception isolation
 * and the {@link CommandFailure} convention. A command body only implements
 * {@link #run(CommandCtx)} and throws {@link CommandCtx#fail(String, Object...)}
 * for expected problems, so it never repeats that plumbing.
 *
 * Aliases, permission and description are declared by calling
 * {@link #aliases} / {@link #permission} / {@link #description} from the
 * subclass constructor.
 */
public abstract class ShadowCommand implements BasicCommand {

    /** Thrown to abort a command with a localized, player-facing message. */
    public static final class CommandFailure extends RuntimeException {
        private final String messageKey;
        private final Object[] placeholders;

        public CommandFailure(String messageKey, Object... placeholders) {
            // No cause, suppression or stack trace is recorded, so throwing this for routine
            // aborts stays cheap.
            super(messageKey, null, false, false);
            this.messageKey = messageKey;
            this.placeholders = placeholders;
        }

        public String messageKey() { return messageKey; }
        public Object[] placeholders() { return placeholders; }
    }

    protected final CommandCore core;
    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private String permission;
    private String description = "";
    private boolean playerOnly;

    protected ShadowCommand(CommandCore core, String name) {
        this.core = core;
        this.name = name;
    }

    // ----- declarative builder (chainable, called from the subclass ctor) -----

    protected ShadowCommand aliases(String... values) {
        for (String alias : values) {
            if (alias != null && !alias.isBlank()) {
                // Null and blank aliases are skipped. The rest are lowercased with Locale.ROOT,
                // but duplicates are kept.
                aliases.add(alias.toLowerCase(Locale.ROOT));
            }
        }
        return this;
    }

    /** Requires this node to execute the command. */
    protected ShadowCommand permission(String node) {
        this.permission = node;
        return this;
    }

    protected ShadowCommand description(String text) {
        // A null description becomes "", so descriptionText() never returns null.
        this.description = text == null ? "" : text;
        return this;
    }

    /** Restricts execution to players (console is rejected with a message). */
    protected ShadowCommand playerOnly() {
        this.playerOnly = true;
        return this;
    }

    // ----- identity ----------------------------------------------------------

    public String name() { return name; }

    public List<String> aliases() { return aliases; }

    public String descriptionText() { return description; }

    public String permission() { return permission; }

    /** Whether the sender may run this command. */
    public boolean canUse(CommandSender sender) {
        // A null permission means every sender may use the command.
        return permission == null || sender.hasPermission(permission);
    }

    // ----- body --------------------------------------------------------------

    /** Implement the command logic here. Throw {@link CommandCtx#fail} on expected errors. */
    protected abstract void run(CommandCtx ctx);

    /**
     * Override for custom completion of the last token. {@code index} is the
     * argument position being completed (0 = first arg, after the command name),
     * {@code partial} its current text. The framework already filters the result
     * by {@code partial}; returning an empty list gives no suggestions.
     */
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of();
    }

    // ----- framework: BasicCommand ------------------------------------------

    @Override
    public final void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();

        // The sender-type gate runs before the permission gate. Console therefore gets the
        // player-only message even without the node, and run() is never reached.
        if (playerOnly && !(sender instanceof Player)) {
            core.messages().send(sender, "command.player-only");
            return;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            core.messages().send(sender, "command.no-permission", "perm", permission);
            return;
        }

        CommandCtx ctx = new CommandCtx(core, source, args);
        try {
            run(ctx);
        } catch (CommandFailure cf) {
            // A failure with a null key aborts the command without sending anything.
            if (cf.messageKey() != null) {
                core.messages().send(sender, cf.messageKey(), cf.placeholders());
            }
        } catch (Exception ex) {
            // Any other Exception is reported and the sender only sees a reference id. Errors are
            // not caught here.
            String refId = core.errors().report(ex, "command:" + name);
            core.messages().send(sender, "command.internal-error", "id", refId);
        }
    }

    @Override
    public final Collection<String> suggest(CommandSourceStack source, String[] args) {
        // Hide suggestions the sender could not run anyway.
        if (permission != null && !source.getSender().hasPermission(permission)) {
            return List.of();
        }
        // Example: args ["give","dia"] give index 1 and partial "dia". Empty args give index 0 and
        // partial "".
        int index = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[args.length - 1];
        try {
            List<String> raw = complete(new CommandCtx(core, source, args), index, partial);
            // An empty result is returned as is, with no filtering.
            if (raw.isEmpty()) return raw;
            // Filter here once, instead of in every subclass.
            String p = partial.toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>(raw.size());
            for (String s : raw) {
                if (s != null && s.toLowerCase(Locale.ROOT).startsWith(p)) out.add(s);
            }
            return out;
        } catch (Exception ex) {
            // A failing completion yields no suggestions instead of an error, and it is not
            // reported.
            return List.of();
        }
    }
}
