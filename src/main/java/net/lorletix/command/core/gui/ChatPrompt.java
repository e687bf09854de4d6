package net.lorletix.command.core.gui;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Buttons;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A small clickable yes/no question, shown in chat.
 *
 * <p>Each button carries a random token registered here, so clicking it cannot be
 * forged by retyping a command: the token only exists in the button that was
 * actually shown, for that player, and it dies after {@link #LIFETIME_MILLIS}.
 */
public final class ChatPrompt {

    /** How long a question waits for an answer before it is dropped. */
    private static final long LIFETIME_MILLIS = 60_000L;

    private final CommandCore core;

    public ChatPrompt(CommandCore core) {
        this.core = core;
    }

    /**
     * group ties together the answers offered for one question. For ask it is the token itself, so
     * answering withdraws only that entry.
     */
    private record Pending(String owner, Runnable onYes, Runnable onNo, long expiresAt, String group) {}

    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    /** Ask a question in chat, followed by a row of buttons to answer with. */
    public void ask(CommandSender to, String question, Runnable onYes, Runnable onNo) {
        ask(to, question, null, onYes, onNo);
    }

    /** Ask a question with an optional detail line sent on its own below it. */
    public void ask(CommandSender to, String question, String detail, Runnable onYes, Runnable onNo) {
        if (to == null) {
            return;
        }
        String token = newToken();
        // Every non-player sender maps to "CONSOLE", so all of them share one owner.
        String owner = to instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";
        pending.put(token, new Pending(owner, onYes, onNo, System.currentTimeMillis() + LIFETIME_MILLIS, token));
        // Cleanup runs a second after expiry. answer() checks expiresAt itself, so a late click
        // fails even before this removal runs.
        core.scheduler().asyncLater(() -> pending.remove(token), LIFETIME_MILLIS + 1000L);

        core.messages().sendRaw(to, question);
        if (detail != null && !detail.isBlank()) {
            core.messages().sendRaw(to, detail);
        }

        // A missing or blank label falls back to the built-in buttons through orElse.
        String yes = core.messages().textOr(to, "common.button.confirm", null);
        String no = core.messages().textOr(to, "common.button.cancel", null);
        String yesTip = core.messages().textOr(to, "common.button.confirm-tip", null);
        String noTip = core.messages().textOr(to, "common.button.cancel-tip", null);
        String line = "  "
                + Buttons.run(orElse(yes, "&a[ ✔ ]"), "/scanswer " + token + " yes", yesTip)
                + "   "
                + Buttons.run(orElse(no, "&c[ ✘ ]"), "/scanswer " + token + " no", noTip);
        core.messages().sendRaw(to, line);
    }

    /**
     * Offer one button per option, on a single line, plus a Cancel button.
     * The answer is whichever option was clicked; {@code onCancel} runs for Cancel.
     */
    public void choose(CommandSender to, String question, String[] options,
                       Consumer<String> onChoice, Runnable onCancel) {
        if (to == null || options == null || options.length == 0) {
            return;
        }
        String owner = to instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";
        core.messages().sendRaw(to, question);

        // Every answer and Cancel share one group, so the first click withdraws
        // the rest instead of leaving them live for a second answer.
        String group = newToken();
        StringBuilder line = new StringBuilder("  ");
        for (String option : options) {
            String token = newToken();
            // Each option has its own token. Its yes action passes that option's own text to
            // onChoice.
            pending.put(token, new Pending(owner, () -> onChoice.accept(option), onCancel,
                    System.currentTimeMillis() + LIFETIME_MILLIS, group));
            core.scheduler().asyncLater(() -> pending.remove(token), LIFETIME_MILLIS + 1000L);
            String label = core.messages().textOr(to, "common.button.option", null);
            // "<opzione>" in the label is replaced by the option text.
            String rendered = (label == null ? "&f[ <opzione> ]" : label).replace("<opzione>", option);
            line.append(Buttons.run(rendered, "/scanswer " + token + " yes", option)).append("  ");
        }
        String cancelToken = newToken();
        // Cancel runs onCancel whichever way it is answered.
        pending.put(cancelToken, new Pending(owner, onCancel, onCancel,
                System.currentTimeMillis() + LIFETIME_MILLIS, group));
        core.scheduler().asyncLater(() -> pending.remove(cancelToken), LIFETIME_MILLIS + 1000L);
        String no = core.messages().textOr(to, "common.button.cancel", null);
        line.append(Buttons.run(no == null ? "&c[ ✘ ]" : no, "/scanswer " + cancelToken + " no",
                core.messages().textOr(to, "common.button.cancel-tip", null)));
        core.messages().sendRaw(to, line.toString());
    }

    /**
     * Handle a click. This is the ONLY way an answer becomes real, so the token
     * and its owner are checked before anything runs.
     */
    public boolean answer(CommandSender who, String token, boolean yes) {
        // Removing first makes the token single-use: of two concurrent clicks, only one gets the
        // entry.
        Pending entry = pending.remove(token);
        if (entry == null) {
            return false; // already used, expired, or never existed
        }
        String owner = who instanceof Player p ? p.getUniqueId().toString() : "CONSOLE";
        if (!entry.owner().equals(owner)) {
            // A wrong owner gets nothing. The entry goes back unchanged, so the owner can still
            // answer before it expires.
            pending.put(token, entry); // not yours -- leave it for rightful owner
            return false;
        }
        // An expired entry stays removed, and nothing runs.
        if (entry.expiresAt() < System.currentTimeMillis()) {
            return false;
        }
        // Answering settles the whole question, so the other options and Cancel
        // are withdrawn now instead of being left in place to be answered later.
        withdrawGroup(entry.group());
        Runnable action = yes ? entry.onYes() : entry.onNo();
        // A missing action still counts as a settled answer.
        if (action == null) {
            return true;
        }
        try {
            action.run();
        } catch (Exception e) {
            // The action's failure must not escape into the caller.
            String id = core.errors().report(e, "chat-prompt");
            core.messages().send(who, "command.internal-error", "id", id);
        }
        return true;
    }

    /** Drop every answer that was offered beside the one just given. */
    private void withdrawGroup(String group) {
        if (group == null) {
            return;
        }
        pending.entrySet().removeIf(e -> group.equals(e.getValue().group()));
    }

    /** Discard everything a player was offered. */
    public void forget(UUID player) {
        String owner = player.toString();
        // Removing the owner's entries also withdraws every group they were part of.
        pending.entrySet().removeIf(e -> e.getValue().owner().equals(owner));
    }

    /**
     * The token is the only thing that turns a click into an answer, so it must
     * not be guessable: 12 bytes from a {@link SecureRandom}.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String newToken() {
        // 12 bytes are 96 random bits, which become 16 URL-safe Base64 characters with no padding.
        byte[] raw = new byte[12];
        RANDOM.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    private static String orElse(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
