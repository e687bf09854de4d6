/*
 * Turns Bukkit block, sign, held-item and entity-click events into trigger fires. Each handler
 * first asks the TriggerService whether a trigger of its type exists, so no placeholders are built
 * when none does. It then passes name-value pairs describing the block, item or entity to fire,
 * and cancels the event when fire returns true. One main-hand click can fire sign-click,
 * block-interact and item-click, in that order. Sign writing fires sign-create and also rewrites
 * the first line of signs matching a sign-click line1 filter.
 */
package net.lorletix.command.trigger.listener;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Text;
import net.lorletix.command.core.util.Items;
import net.lorletix.command.trigger.TriggerDefinition;
import net.lorletix.command.trigger.TriggerService;
import net.lorletix.command.trigger.TriggerType;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Block-, sign-, item-, and entity-interaction triggers.
 *
 * <p>A {@link TriggerType#SIGN_CLICK} trigger with a {@code line1} filter also arms
 * newly written signs whose first line matches it, provided the writer holds the
 * trigger's create permission.</p>
 */
public final class BlockTriggers implements Listener {

  private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
  private final CommandCore core;

  public BlockTriggers(CommandCore core) { this.core = core; }

  private TriggerService triggers() { return core.triggers(); }

  // ---- blocks ------------------------------------------------------------------------

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent e) {
    if (!triggers().has(TriggerType.BLOCK_BREAK)) return;
    var b = e.getBlock();
    // Arguments to TriggerService.values alternate name and value; coordinates become strings by
    // concatenation with an empty string.
    boolean stop = triggers().fire(TriggerType.BLOCK_BREAK, e.getPlayer(), e, TriggerService.values(
        "block", b.getType().name(), "block_x", b.getX() + "", "block_y", b.getY() + "",
        "block_z", b.getZ() + "", "world", b.getWorld().getName()));
    // A true result from fire means a trigger asked to stop the event, so the break is cancelled.
    if (stop) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent e) {
    if (!triggers().has(TriggerType.BLOCK_PLACE)) return;
    var b = e.getBlock();
    boolean stop = triggers().fire(TriggerType.BLOCK_PLACE, e.getPlayer(), e, TriggerService.values(
        "block", b.getType().name(), "block_x", b.getX() + "", "block_y", b.getY() + "",
        "block_z", b.getZ() + "", "world", b.getWorld().getName()));
    if (stop) e.setCancelled(true);
  }

  // ---- interaction -------------------------------------------------------------------

  @EventHandler(priority = EventPriority.NORMAL)
  public void onInteract(PlayerInteractEvent e) {
    if (e.getHand() != null && e.getHand() != EquipmentSlot.HAND) return; // ignore the off-hand echo
    Action action = e.getAction();
    Block b = e.getClickedBlock();
    // A click on the air arrives already cancelled (no block to use), so only block clicks are
    // skipped when cancelled.
    if (b != null && e.isCancelled()) return;

    if (b != null && b.getState() instanceof Sign sign && triggers().has(TriggerType.SIGN_CLICK)) {
      Map<String, String> placeholders = TriggerService.values(
          "action", action.name(), "block", b.getType().name(),
          "block_x", b.getX() + "", "block_y", b.getY() + "", "block_z", b.getZ() + "",
          "world", b.getWorld().getName());
      // Only the front side is read, and at most four lines become line1 to line4, each flattened
      // to plain text and passed through core.safe.
      var lines = sign.getSide(Side.FRONT).lines();
      for (int i = 0; i < lines.size() && i < 4; i++)
        placeholders.put("line" + (i + 1), core.safe(PLAIN.serialize(lines.get(i))));

      // Cancelling here does not stop the block-interact and item-click checks below from running
      // for the same click.
      if (triggers().fire(TriggerType.SIGN_CLICK, e.getPlayer(), e, placeholders)) e.setCancelled(true);
    }

    if (b != null && triggers().has(TriggerType.BLOCK_INTERACT)) {
      // The hand placeholder falls back to HAND when Bukkit reports no hand.
      boolean stop = triggers().fire(TriggerType.BLOCK_INTERACT, e.getPlayer(), e, TriggerService.values(
          "block", b.getType().name(), "action", action.name(),
          "hand", e.getHand() == null ? "HAND" : e.getHand().name(),
          "block_x", b.getX() + "", "block_y", b.getY() + "", "block_z", b.getZ() + "",
          "world", b.getWorld().getName()));
      if (stop) e.setCancelled(true);
    }

    if (triggers().has(TriggerType.ITEM_CLICK)) {
      ItemStack held = e.getItem();
      // This return ends the whole handler, so any check added after this block would be skipped
      // for empty-handed clicks.
      if (held == null || held.getType().isAir()) return;
      boolean stop = triggers().fire(TriggerType.ITEM_CLICK, e.getPlayer(), e, TriggerService.values(
          "item", held.getType().name(),
          "item_name", core.safe(Items.nameOf(held)),
          "action", action.name()));
      if (stop) e.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onEntityClick(PlayerInteractEntityEvent e) {
    if (!triggers().has(TriggerType.ENTITY_CLICK)) return;
    // Only the main-hand version of the click fires the trigger.
    if (e.getHand() != EquipmentSlot.HAND) return;
    boolean stop = triggers().fire(TriggerType.ENTITY_CLICK, e.getPlayer(), e, TriggerService.values(
        "entity", e.getRightClicked().getType().name(),
        "entity_name", core.safe(e.getRightClicked().getName())));
    if (stop) e.setCancelled(true);
  }

  // ---- signs -------------------------------------------------------------------------

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onSignCreate(SignChangeEvent e) {
    // Also runs when only sign-click triggers exist, because arming needs their definitions even
    // without a sign-create trigger.
    if (!triggers().has(TriggerType.SIGN_CREATE) && !triggers().has(TriggerType.SIGN_CLICK)) return;

    Map<String, String> placeholders = TriggerService.values();
    List<Component> written = e.lines();
    for (int i = 0; i < written.size() && i < 4; i++)
      placeholders.put("line" + (i + 1), core.safe(PLAIN.serialize(written.get(i))));
    // The first line is kept without core.safe, for comparing against filters; an empty line list
    // leaves it null and skips arming.
    String written1 = written.isEmpty() ? null : PLAIN.serialize(written.get(0));

    // Arm the sign: a first line matching a sign-click trigger is rewritten to its formatted text.
    for (TriggerDefinition d : triggers().of(TriggerType.SIGN_CLICK)) {
      String line1 = d.filter("line1");
      if (line1 == null || written1 == null) continue;
      if (!Text.strip(line1).equalsIgnoreCase(Text.strip(written1))) continue;

      String perm = d.createPermission();
      // A writer lacking a non-blank create permission loses the whole sign edit and gets the
      // no-permission message, and the return means sign-create never fires.
      if (perm != null && !perm.isBlank() && !e.getPlayer().hasPermission(perm)) {
        e.setCancelled(true);
        core.messages().send(e.getPlayer(), "command.no-permission", "perm", perm);
        return;
      }
      e.line(0, core.messages().parse(line1));
    }

    // Placeholders hold the lines as the player wrote them, not the rewritten first line.
    if (triggers().has(TriggerType.SIGN_CREATE)
        && triggers().fire(TriggerType.SIGN_CREATE, e.getPlayer(), e, placeholders))
      e.setCancelled(true);
  }
}
