package net.lorletix.command.core.gui;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.NumberUtil;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.view.AnvilView;

/**
 * Textual response requests through a bukkit anvil made to look like an input
 * box: the player sees the question in the lore of the item inside the anvil, types his
 * answer in the rename field, confirms through the result slot. If the virtual
 * anvil will not open, the request falls back into chat. The answer is handed
 * to the callback one tick later, after the container has been closed.
 */
public final class TextInput implements Listener {

    /**
     * Turns a chat message into plain text without its formatting, so the answer and the cancel
     * words are compared as plain text.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final CommandCore core;

    /**
     * One pending prompt. The answered flag makes sure that a click and a chat line arriving close
     * together deliver only one answer.
     */
    private static final class Pending {
        private final String question;
        private final Consumer<String> onInput;
        private final Runnable onCancel;
        private final long expiresAt;
        private boolean viaAnvil;
        private boolean answered;

        Pending(String question, Consumer<String> onInput, Runnable onCancel) {
            this.question = question;
            this.onInput = onInput;
            this.onCancel = onCancel;
            // after two minutes the prompt no longer counts as waiting.
            this.expiresAt = System.currentTimeMillis() + 120_000L;
        }
    }

    /**
     * At most one prompt per player. A new request replaces the old one, and the delayed tasks
     * compare identity, so a replaced entry does nothing.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /** Anvils open by the plugin, keyed by player: needed to recognise its own views. */
    private final Map<UUID, InventoryView> anvils = new ConcurrentHashMap<>();

    public TextInput(CommandCore core) {
        this.core = core;
    }

    /** Asks the player a piece of text. */
    public void request(Player player, String question, Consumer<String> onInput) {
        request(player, question, "", onInput, null);
    }

    public void request(Player player, String question, Consumer<String> onInput, Runnable onCancel) {
        request(player, question, "", onInput, onCancel);
    }

    /**
     * Asks the player a piece of text, with initial already in the field. A blank initial shows as " ".
     */
    public void request(Player player, String question, String initial,
                        Consumer<String> onInput, Runnable onCancel) {
        Pending entry = new Pending(question, onInput, onCancel);
        pending.put(player.getUniqueId(), entry);
        // The anvil opens one tick later. If the prompt is cancelled or replaced in that tick,
        // openAnvil returns without opening.
        core.scheduler().entityLater(player, () -> openAnvil(player, entry, initial), 1);
    }

    /** Asks for a number, refusing with a message until one is typed. */
    public void requestNumber(Player player, String question, Consumer<Double> onNumber, Runnable onCancel) {
        request(player, question, "", raw -> {
            Double value = NumberUtil.number(raw);
            if (value == null) {
                core.messages().send(player, "common.invalid-number", "value", raw);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
                // Asks again with a fresh request. finish has already removed the old entry, so
                // the new one simply takes its place.
                requestNumber(player, question, onNumber, onCancel);
                return;
            }
            onNumber.accept(value);
        }, onCancel);
    }

    private void openAnvil(Player player, Pending entry, String initial) {
        // Stale task: the player has left, or the prompt was cancelled or replaced since it was
        // scheduled.
        if (!player.isOnline() || pending.get(player.getUniqueId()) != entry) return;
        try {
            InventoryView view = player.openAnvil(player.getLocation(), true);
            if (!(view instanceof AnvilView anvil)) { askInChat(player, entry); return; }
            anvil.setRepairCost(0);
            anvil.setMaximumRepairCost(0); // never Too Expensive.
            // This registration is what ours() checks. Without it, clicks and drags in this anvil
            // would not be cancelled.
            anvils.put(player.getUniqueId(), view);
            // the current value sits in the field and can be erased: only what
            // is in the field at the moment of the click counts as the answer.
            String start = (initial == null || initial.isBlank()) ? " " : initial;
            anvil.getTopInventory().setFirstItem(ItemBuilder.of(Material.NAME_TAG)
                    .name(core.messages().parse("&f" + start))
                    .lore(List.of(core.messages().parse("&7<q>", "q", entry.question),
                            Component.empty(),
                            core.messages().render(player, "input.anvil-hint-1"),
                            core.messages().render(player, "input.anvil-hint-2")))
                    .hideAll()
                    .build());
            // Set only once the item is placed. Until then viaAnvil is false, so a chat line sent
            // before the anvil opens is taken as the answer.
            entry.viaAnvil = true;
            core.messages().send(player, "input.anvil", "question", entry.question);
        } catch (Throwable failure) {
            // the virtual anvil could not be opened: fall back to chat.
            askInChat(player, entry);
        }
    }

    private void askInChat(Player player, Pending entry) {
        entry.viaAnvil = false;
        core.messages().send(player, "input.prompt", "question", entry.question);
    }

    public boolean isWaiting(Player player) {
        Pending entry = pending.get(player.getUniqueId());
        // Expiry is consulted here and by the chat answer. The entry stays in the map until it is
        // answered, cancelled, or the player quits.
        return entry != null && entry.expiresAt > System.currentTimeMillis();
    }

    public void cancel(Player player) {
        // Does not run onCancel. If an anvil is open, onClose then finds no entry and reports no
        // cancel either.
        pending.remove(player.getUniqueId());
    }

    /** Live preview: whatever is typed shows up as the result in real time. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // HIGHEST runs after other listeners, so this result is the one that stays.
        if (!(event.getView() instanceof AnvilView anvil)) return;
        if (!(event.getView().getPlayer() instanceof Player player)) return;
        Pending entry = pending.get(player.getUniqueId());
        // Keyed on the pending entry, not on the view.
        if (entry == null || !entry.viaAnvil) return;
        String typed = anvil.getRenameText();
        String shown = (typed == null || typed.isBlank()) ? " " : typed;
        event.setResult(ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(core.messages().parse("&a" + shown))
                .lore(List.of(core.messages().render(player, "input.anvil-confirm")))
                .hideAll()
                .build());
        // Reset on every prepare, because the server recomputes the cost each time the rename text
        // changes.
        anvil.setRepairCost(0);
    }

    /** Only the plugin's own anvils: every click is cancelled, a click on the result confirms the answer. */
    @EventHandler(priority = EventPriority.LOW)
    public void onAnvilClick(InventoryClickEvent event) {
        if (!(event.getView() instanceof AnvilView anvil)) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!ours(player, event.getView())) return;
        // Cancelled before the entry checks, so items can never be moved in this anvil, even after
        // the answer.
        event.setCancelled(true);

        Pending entry = pending.get(player.getUniqueId());
        if (entry == null || !entry.viaAnvil) return;

        // Raw slots 0 and 1 are the anvil inputs.
        if (event.getRawSlot() != 2) return; // 2 is the result slot.
        String typed = anvil.getRenameText();
        // A blank rename field is refused with a sound, and the anvil stays open.
        if (typed == null || typed.isBlank()) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
            return;
        }
        finish(player, entry, typed.trim());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Pending entry = pending.get(player.getUniqueId());
        // LOWEST so the answer is cancelled before other chat listeners see it. This handler runs
        // off the main thread, hence the concurrent maps.
        // No prompt, the answer comes from the anvil, or the prompt has expired.
        if (entry == null || entry.viaAnvil || entry.expiresAt <= System.currentTimeMillis()) return;
        event.setCancelled(true);
        String typed = PLAIN.serialize(event.message()).trim();
        // The cancel words are matched after trimming and ignoring case.
        if (typed.equalsIgnoreCase("annulla") || typed.equalsIgnoreCase("cancel")) {
            pending.remove(player.getUniqueId());
            // onCancel runs on the player's scheduler, not on the chat thread.
            core.scheduler().entity(player, () -> { if (entry.onCancel != null) entry.onCancel.run(); });
            return;
        }
        finish(player, entry, typed);
    }

    private void finish(Player player, Pending entry, String value) {
        if (entry.answered) return;
        // Marked answered and removed before the callback, so the callback may start a new request
        // (as requestNumber does).
        entry.answered = true;
        pending.remove(player.getUniqueId());
        core.scheduler().entityLater(player, () -> {
            // This close fires onClose, which finds the entry answered and does not report a
            // cancel.
            player.closeInventory();
            try {
                entry.onInput.accept(value);
            } catch (Exception failure) {
                // A failing callback is reported with its question. It does not escape the
                // scheduled task.
                core.errors().report(failure, "input:" + entry.question);
            }
        }, 1);
    }

    /**
     * Drags on the plugin's own anvils are cancelled as soon as they touch a slot of the top inventory.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onAnvilDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!ours(player, event.getView())) return;
        int top = event.getView().getTopInventory().getSize();
        // Raw slots below the top size belong to the anvil. Drags entirely inside the player's own
        // inventory are allowed.
        for (int raw : event.getRawSlots()) if (raw < top) { event.setCancelled(true); return; }
    }

    private boolean ours(Player player, InventoryView view) {
        InventoryView open = anvils.get(player.getUniqueId());
        // Compared by top inventory rather than by view object.
        return open != null && open.getTopInventory().equals(view.getTopInventory());
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (ours(player, event.getView())) {
            anvils.remove(player.getUniqueId());
            // the name tag is not handed back to the player.
            if (event.getView().getTopInventory() instanceof AnvilInventory top) {
                // Emptied before the close finishes, so the anvil has no input left to give back.
                top.setFirstItem(null);
            }
        }
        Pending entry = pending.get(player.getUniqueId());
        if (entry == null || !entry.viaAnvil || entry.answered) return;
        // closed without confirming: it was a cancel. Two ticks of grace.
        core.scheduler().entityLater(player, () -> {
            Pending still = pending.get(player.getUniqueId());
            if (still == entry && !entry.answered) {
                pending.remove(player.getUniqueId());
                if (entry.onCancel != null) entry.onCancel.run();
            }
        }, 2);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quitting drops the prompt without running onCancel.
        pending.remove(event.getPlayer().getUniqueId());
        anvils.remove(event.getPlayer().getUniqueId());
    }
}
