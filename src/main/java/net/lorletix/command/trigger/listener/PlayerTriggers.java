/*
 * Turns player events from Bukkit and Paper into trigger runs. Each handler first asks
 * TriggerService.has, so an event with no loaded trigger of its type, or with triggers switched
 * off, costs one check and builds no map. Otherwise it calls fire with the player as sender, the
 * event itself, and a small map of string values for the scripts. Where the event can be
 * cancelled, fire's answer (true when a matching trigger has cancel: true) is written back with
 * setCancelled before the handler returns. Every handler runs at NORMAL and skips events that are
 * already cancelled.
 */
package net.lorletix.command.trigger.listener;

import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.trigger.TriggerService;
import net.lorletix.command.trigger.TriggerType;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The player-* triggers, one Bukkit event each. player-move-block has a listener of its own
 * ({@link MoveTriggers}).
 */
public final class PlayerTriggers implements Listener {

  /**
   * Shared by onChat to flatten the chat component into plain text before it becomes the message
   * value.
   */
  private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
  private final CommandCore core;

  public PlayerTriggers(CommandCore core) { this.core = core; }

  /**
   * Read from core on each call; this listener keeps no reference of its own to the service.
   */
  private TriggerService triggers() { return core.triggers(); }

  // ---- session -----------------------------------------------------------------------

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onJoin(PlayerJoinEvent e) {
    // One event feeds two types: PLAYER_JOIN fires first, then PLAYER_FIRST_JOIN only when
    // hasPlayedBefore is false, so a new player runs triggers of both types. Neither answer from
    // fire is used here.
    Player p = e.getPlayer();
    if (triggers().has(TriggerType.PLAYER_JOIN)) triggers().fire(TriggerType.PLAYER_JOIN, p, e, TriggerService.values());
    if (!p.hasPlayedBefore() && triggers().has(TriggerType.PLAYER_FIRST_JOIN))
      triggers().fire(TriggerType.PLAYER_FIRST_JOIN, p, e, TriggerService.values());
  }

  /** Runs before the quit clean-up at MONITOR, so a script that does not wait still finishes. */
  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onQuit(PlayerQuitEvent e) {
    // Passes no values; the scripts get only the player as sender.
    if (!triggers().has(TriggerType.PLAYER_QUIT)) return;
    triggers().fire(TriggerType.PLAYER_QUIT, e.getPlayer(), e, TriggerService.values());
  }

  // ---- life and death ----------------------------------------------------------------

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onDeath(PlayerDeathEvent e) {
    // getKiller is null when no player dealt the killing blow, and the killer value is then an
    // empty string.
    Player dead = e.getEntity();
    Player killer = dead.getKiller();
    if (triggers().has(TriggerType.PLAYER_DEATH))
      triggers().fire(TriggerType.PLAYER_DEATH, dead, e, TriggerService.values(
          "killer", killer == null ? "" : killer.getName()));
    // The kill is reported a second time from the killer's side, after the death trigger. Here the
    // killer is the sender and victim_type is fixed to PLAYER.
    if (killer != null && triggers().has(TriggerType.PLAYER_KILL))
      triggers().fire(TriggerType.PLAYER_KILL, killer, e, TriggerService.values(
          "victim", dead.getName(), "victim_type", "PLAYER"));
  }

  /** Kills of anything but a player, which {@link #onDeath} reports. */
  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onEntityDeath(EntityDeathEvent e) {
    // PlayerDeathEvent is a subclass of EntityDeathEvent, so player deaths reach this handler as
    // well. The instanceof check keeps PLAYER_KILL from firing twice for them.
    if (e.getEntity() instanceof Player || !triggers().has(TriggerType.PLAYER_KILL)) return;
    Player killer = e.getEntity().getKiller();
    // Deaths without a player killer, such as a mob falling into lava, fire nothing.
    if (killer == null) return;
    // victim_type is the entity type constant, for example ZOMBIE, and victim is the entity's
    // name.
    triggers().fire(TriggerType.PLAYER_KILL, killer, e, TriggerService.values(
        "victim", e.getEntity().getName(), "victim_type", e.getEntity().getType().name()));
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onRespawn(PlayerRespawnEvent e) {
    if (!triggers().has(TriggerType.PLAYER_RESPAWN)) return;
    triggers().fire(TriggerType.PLAYER_RESPAWN, e.getPlayer(), e, TriggerService.values());
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onDamage(EntityDamageEvent e) {
    // The event is raised for every entity; only damage to players goes further.
    if (!(e.getEntity() instanceof Player p) || !triggers().has(TriggerType.PLAYER_DAMAGE)) return;
    // damage is the raw damage number, formatted by NumberUtil.plain.
    boolean stop = triggers().fire(TriggerType.PLAYER_DAMAGE, p, e, TriggerService.values(
        "cause", e.getCause().name(), "damage", NumberUtil.plain(e.getDamage())));
    if (stop) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onLevel(PlayerLevelChangeEvent e) {
    // Only a rise counts as a level-up.
    if (e.getNewLevel() <= e.getOldLevel() || !triggers().has(TriggerType.PLAYER_LEVEL_UP)) return;
    // Levels are passed as decimal strings; going from 4 to 5 gives old_level "4" and new_level
    // "5".
    triggers().fire(TriggerType.PLAYER_LEVEL_UP, e.getPlayer(), e, TriggerService.values(
        "old_level", e.getOldLevel() + "", "new_level", e.getNewLevel() + ""));
  }

  // ---- moving between places ---------------------------------------------------------

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onWorldChange(PlayerChangedWorldEvent e) {
    if (!triggers().has(TriggerType.PLAYER_WORLD_CHANGE)) return;
    // The event supplies only the old world. The player's own world is already the new one when
    // this event is raised, so to_world is read from the player.
    triggers().fire(TriggerType.PLAYER_WORLD_CHANGE, e.getPlayer(), e, TriggerService.values(
        "from_world", e.getFrom().getName(), "to_world", e.getPlayer().getWorld().getName()));
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onTeleport(PlayerTeleportEvent e) {
    if (!triggers().has(TriggerType.PLAYER_TELEPORT)) return;
    // The values use block coordinates, which round down: a target at x = -5.2 gives to_x "-6".
    Location to = e.getTo();
    boolean stop = triggers().fire(TriggerType.PLAYER_TELEPORT, e.getPlayer(), e, TriggerService.values(
        "cause", e.getCause().name(), "to_world", to.getWorld().getName(),
        "to_x", to.getBlockX() + "", "to_y", to.getBlockY() + "", "to_z", to.getBlockZ() + ""));
    // A cancelling trigger stops the teleport itself.
    if (stop) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onPortal(PlayerPortalEvent e) {
    if (!triggers().has(TriggerType.PLAYER_PORTAL)) return;
    // Only the cause is passed; no destination is given.
    boolean stop = triggers().fire(TriggerType.PLAYER_PORTAL, e.getPlayer(), e, TriggerService.values(
        "cause", e.getCause().name()));
    if (stop) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onBed(PlayerBedEnterEvent e) {
    if (!triggers().has(TriggerType.PLAYER_BED_ENTER)) return;
    // The bed entry is refused when a matching trigger cancels.
    if (triggers().fire(TriggerType.PLAYER_BED_ENTER, e.getPlayer(), e, TriggerService.values())) e.setCancelled(true);
  }

  // ---- talking -----------------------------------------------------------------------

  /** Arrives off the main thread; fire starts the scripts on the player's scheduler. */
  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onChat(AsyncChatEvent e) {
    // The message goes through the plain serializer and then core.safe before it becomes a value.
    // Cancelling keeps the chat message from being sent.
    if (!triggers().has(TriggerType.PLAYER_CHAT)) return;
    boolean stop = triggers().fire(TriggerType.PLAYER_CHAT, e.getPlayer(), e, TriggerService.values(
        "message", core.safe(PLAIN.serialize(e.message()))));
    if (stop) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onCommand(PlayerCommandPreprocessEvent e) {
    if (!triggers().has(TriggerType.PLAYER_COMMAND)) return;
    // The line without its slash: "/spawn here" gives "spawn here".
    String line = e.getMessage().startsWith("/") ? e.getMessage().substring(1) : e.getMessage();
    // The command text also passes through core.safe. Cancelling stops the command before it runs.
    boolean stop = triggers().fire(TriggerType.PLAYER_COMMAND, e.getPlayer(), e, TriggerService.values(
        "command", core.safe(line)));
    if (stop) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onSneak(PlayerToggleSneakEvent e) {
    if (!triggers().has(TriggerType.PLAYER_SNEAK)) return;
    // sneaking is the new state, "true" or "false", not the old one.
    boolean stop = triggers().fire(TriggerType.PLAYER_SNEAK, e.getPlayer(), e, TriggerService.values(
        "sneaking", String.valueOf(e.isSneaking())));
    if (stop) e.setCancelled(true);
  }

  // ---- items -------------------------------------------------------------------------

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onItemHeld(PlayerItemHeldEvent e) {
    if (!triggers().has(TriggerType.PLAYER_ITEM_HELD)) return;
    // Both hotbar slots are passed as numbers; cancelling keeps the previous slot selected.
    boolean stop = triggers().fire(TriggerType.PLAYER_ITEM_HELD, e.getPlayer(), e, TriggerService.values(
        "slot", e.getNewSlot() + "", "previous_slot", e.getPreviousSlot() + ""));
    if (stop) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onConsume(PlayerItemConsumeEvent e) {
    if (!triggers().has(TriggerType.PLAYER_CONSUME)) return;
    // Passes the consumed item's material and amount.
    boolean stop = triggers().fire(TriggerType.PLAYER_CONSUME, e.getPlayer(), e, item(e.getItem()));
    if (stop) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onFish(PlayerFishEvent e) {
    if (!triggers().has(TriggerType.PLAYER_FISH)) return;
    // getCaught is null in states where nothing was hooked, and the caught value is then an empty
    // string.
    Entity caught = e.getCaught();
    boolean stop = triggers().fire(TriggerType.PLAYER_FISH, e.getPlayer(), e, TriggerService.values(
        "state", e.getState().name(), "caught", caught == null ? "" : caught.getType().name()));
    if (stop) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onCraft(CraftItemEvent e) {
    // The clicker is a HumanEntity, so only players go on. The values come from the recipe's
    // result, so a shift-click that crafts several times still reports one recipe's amount.
    if (!(e.getWhoClicked() instanceof Player p) || !triggers().has(TriggerType.PLAYER_CRAFT)) return;
    if (triggers().fire(TriggerType.PLAYER_CRAFT, p, e, item(e.getRecipe().getResult()))) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onDrop(PlayerDropItemEvent e) {
    if (!triggers().has(TriggerType.PLAYER_DROP)) return;
    // getItemDrop is the dropped item entity; its stack supplies the values.
    boolean stop = triggers().fire(TriggerType.PLAYER_DROP, e.getPlayer(), e, item(e.getItemDrop().getItemStack()));
    if (stop) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onPickup(EntityPickupItemEvent e) {
    // Any entity can pick up items; only players fire the trigger.
    if (!(e.getEntity() instanceof Player p) || !triggers().has(TriggerType.PLAYER_PICKUP)) return;
    if (triggers().fire(TriggerType.PLAYER_PICKUP, p, e, item(e.getItem().getItemStack()))) e.setCancelled(true);
  }

  /** The item's material and amount. */
  private static Map<String, String> item(ItemStack stack) {
    // A stack of 16 oak logs, for example, gives item OAK_LOG and amount 16.
    return TriggerService.values("item", stack.getType().name(), "amount", stack.getAmount() + "");
  }
}
