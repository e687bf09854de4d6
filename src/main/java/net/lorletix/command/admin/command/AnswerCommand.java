/*
 * Handles the reply to a pending yes/no question: it reads an id and an answer from the arguments
 * and passes them to core.prompts().answer. A refused or missing answer gets the expired message,
 * and an exception is reported and shown to the sender by its error id.
 */
package net.lorletix.command.admin.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.List;

import net.lorletix.command.CommandCore;

import org.bukkit.command.CommandSender;

/** Answers a pending question: /scanswer <id> <yes|no>. */
public final class AnswerCommand implements BasicCommand {

    public static final String NAME = "scanswer";

    private final CommandCore core;

    public AnswerCommand(CommandCore core) {
        this.core = core;
    }

    public String name() {
        return NAME;
    }

    public String descriptionText() {
        return "Answers a ShadowCommand question";
    }

    @Override
    public String permission() {
        // No permission node and canUse always true, so any sender can answer; which questions
        // exist is left to core.prompts().
        return null;
    }

    @Override
    public boolean canUse(CommandSender sender) {
        return true;
    }

    @Override
    public void execute(CommandSourceStack sourceStack, String[] args) {
        // With fewer than two arguments there is no id and answer pair, so this is treated like an
        // expired question.
        if (args.length < 2) {
            core.messages().send(sourceStack.getSender(), "admin.answer-expired");
            return;
        }
        // Only "yes", in any case, counts as yes; "no" and any other word are taken as no.
        boolean answer = args[1].equalsIgnoreCase("yes");
        try {
            if (!core.prompts().answer(sourceStack.getSender(), args[0], answer)) {
                core.messages().send(sourceStack.getSender(), "admin.answer-expired");
            }
        } catch (Exception e) {
            // The report returns an id, which is passed to the message so the sender can quote it.
            String id = core.errors().report(e, "answer");
            core.messages().send(sourceStack.getSender(), "command.internal-error", "id", id);
        }
    }

    @Override
    public Collection<String> suggest(CommandSourceStack sourceStack, String[] args) {
        return List.of();
    }
}
