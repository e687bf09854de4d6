/*
 * Registers script actions for sounds, particles, potion effects, fireworks, lightning and mob
 * spawning, plus three private lookups that turn a word into a world, a particle or a potion type.
 * Actions built with Actions.player act on the running player, while those built with Actions.of
 * may run without one, which is why spawn-mob checks hasPlayer and worldOf falls back to the first
 * loaded world. Effects placed at a computed location (sound-at, particle, lightning, spawn-mob)
 * run through the core scheduler's onRegion for that spot, while effects on the player call Bukkit
 * directly. Every handler returns CONTINUE, noting or dropping unknown names.
 */
package net.lorletix.command.action.impl;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.action.Actions;
import net.lorletix.command.core.text.MessageService;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.NumberUtil;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.core.util.Items;
import net.lorletix.command.script.ExecContext;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Sounds, particles, potions, fireworks, lightning and mobs. */
public final class EffectActions {
  private EffectActions() {
  }

  public static void register(ActionRegistry actions) {
    actions.register(Actions.player("sound",
        "sound: <sound> [volume] [pitch]", "Plays a sound for whoever ran it",
        (ctx, payload) -> {
          String[] parts = Actions.parts(payload, 3);
          if (parts.length == 0) {
            return ActionResult.CONTINUE;
          }
          // soundOf gives null for a name it does not know, which is noted here.
          Sound sound = MessageService.soundOf(parts[0]);
          if (sound == null) {
            ctx.core().errors().note("sound", Msg.of("note.unknown-sound", "value", parts[0]));
            return ActionResult.CONTINUE;
          }
          // Volume and pitch default to 1.0 when missing or unparseable; "sound: X 0.5" plays at
          // volume 0.5 and pitch 1.0.
          float volume = parts.length > 1 ? (float) NumberUtil.toDouble(parts[1], 1D) : 1F;
          float pitch = parts.length > 2 ? (float) NumberUtil.toDouble(parts[2], 1D) : 1F;
          Player player = ctx.player();
          // Played at the player's own location and heard only by that player.
          player.playSound(player.getLocation(), sound, volume, pitch);
          return ActionResult.CONTINUE;
        }, "playsound"));

    actions.register(Actions.of("sound-all",
        "sound-all: <sound> [volume] [pitch]", "Plays a sound for everyone",
        (ctx, payload) -> {
          String[] parts = Actions.parts(payload, 3);
          if (parts.length == 0) {
            return ActionResult.CONTINUE;
          }
          Sound sound = MessageService.soundOf(parts[0]);
          // Unlike sound, an unknown name is dropped here without a note.
          if (sound == null) {
            return ActionResult.CONTINUE;
          }
          float volume = parts.length > 1 ? (float) NumberUtil.toDouble(parts[1], 1D) : 1F;
          float pitch = parts.length > 2 ? (float) NumberUtil.toDouble(parts[2], 1D) : 1F;
          // Each online player hears the sound at their own location, so distance between players
          // plays no part.
          for (Player online : Bukkit.getOnlinePlayers()) {
            online.playSound(online.getLocation(), sound, volume, pitch);
          }
          return ActionResult.CONTINUE;
        }));

    actions.register(Actions.of("sound-at",
        "sound-at: <sound> <x> <y> <z> [world] [volume] [pitch]",
        "Plays a sound at an exact spot", (ctx, payload) -> {
          String[] parts = Actions.parts(payload, 7);
          // The sound and all three coordinates are required; world, volume and pitch are
          // optional.
          if (parts.length < 4) {
            return ActionResult.CONTINUE;
          }
          Sound sound = MessageService.soundOf(parts[0]);
          if (sound == null) {
            return ActionResult.CONTINUE;
          }
          // A fifth word picks a world by name and an unknown name gives null, which stops the
          // action; without it worldOf decides.
          World world = parts.length > 4 ? Bukkit.getWorld(parts[4]) : worldOf(ctx);
          if (world == null) {
            return ActionResult.CONTINUE;
          }
          // Unparseable coordinates fall back to x 0, y 64 and z 0, so "sound-at: X a b c" plays
          // at 0, 64, 0.
          Location at = new Location(world,
              NumberUtil.toDouble(parts[1], 0D),
              NumberUtil.toDouble(parts[2], 64D),
              NumberUtil.toDouble(parts[3], 0D));
          float volume = parts.length > 5 ? (float) NumberUtil.toDouble(parts[5], 1D) : 1F;
          float pitch = parts.length > 6 ? (float) NumberUtil.toDouble(parts[6], 1D) : 1F;
          // Every value the task uses is effectively final, so the lambda can capture it for the
          // region scheduler.
          ctx.core().scheduler().onRegion(at, () -> world.playSound(at, sound, volume, pitch));
          return ActionResult.CONTINUE;
        }));

    actions.register(Actions.player("stop-sound",
        "stop-sound: [sound]", "Stops a sound", (ctx, payload) -> {
          // A blank payload stops every sound; otherwise the whole trimmed payload is taken as one
          // sound name and an unknown name does nothing.
          if (payload.isBlank()) {
            ctx.player().stopAllSounds();
            return ActionResult.CONTINUE;
          }
          Sound sound = MessageService.soundOf(payload.trim());
          if (sound != null) {
            ctx.player().stopSound(sound);
          }
          return ActionResult.CONTINUE;
        }));

    actions.register(Actions.of("particle",
        "particle: <type> <x> <y> <z> [amount] [dx] [dy] [dz] [speed]",
        "Draws particles", (ctx, payload) -> {
          String[] parts = Actions.parts(payload, 9);
          if (parts.length < 4) {
            return ActionResult.CONTINUE;
          }
          Particle type = particle(parts[0]);
          if (type == null) {
            ctx.core().errors().note("particle", Msg.of("note.unknown-particle", "value", parts[0]));
            return ActionResult.CONTINUE;
          }
          // There is no world word here, so particles always go to the player's world or the first
          // loaded world.
          World world = worldOf(ctx);
          if (world == null) {
            return ActionResult.CONTINUE;
          }
          Location at = new Location(world,
              NumberUtil.toDouble(parts[1], 0D),
              NumberUtil.toDouble(parts[2], 64D),
              NumberUtil.toDouble(parts[3], 0D));
          // The count defaults to 10 when missing or unparseable.
          int count = parts.length > 4 ? (int) NumberUtil.toLong(parts[4], 10L) : 10;
          double dx = parts.length > 5 ? NumberUtil.toDouble(parts[5], 0D) : 0D;
          double dy = parts.length > 6 ? NumberUtil.toDouble(parts[6], 0D) : 0D;
          double dz = parts.length > 7 ? NumberUtil.toDouble(parts[7], 0D) : 0D;
          // The offsets and speed default to 0, which puts every particle on the exact point.
          double speed = parts.length > 8 ? NumberUtil.toDouble(parts[8], 0D) : 0D;
          // The count is clamped to 1..2000: 0 and -3 become 1 and 5000 becomes 2000.
          int amount = Math.max(1, Math.min(2000, count));
          ctx.core().scheduler().onRegion(at, () -> world
              .spawnParticle(type, at, amount, dx, dy, dz, speed));
          return ActionResult.CONTINUE;
        }));

    actions.register(Actions.player("particle-at-player",
        "particle-at-player: <type> [amount]", "Draws particles on the player",
        (ctx, payload) -> {
          String[] parts = Actions.parts(payload, 2);
          if (parts.length == 0) {
            return ActionResult.CONTINUE;
          }
          Particle type = particle(parts[0]);
          if (type == null) {
            return ActionResult.CONTINUE;
          }
          // Defaults to 20 particles, clamped below to the same 1..2000 range.
          int count = parts.length > 1 ? (int) NumberUtil.toLong(parts[1], 20L) : 20;
          Player player = ctx.player();
          // Drawn one block above the player's feet with a spread of 0.5 on each axis and speed
          // 0.05, in the player's world without going through the scheduler.
          player.getWorld().spawnParticle(type, player.getLocation().add(0D, 1D, 0D),
              Math.max(1, Math.min(2000, count)), 0.5D, 0.5D, 0.5D, 0.05D);
          return ActionResult.CONTINUE;
        }));

    actions.register(Actions.player("effect",
        "effect: <effect> <duration> [level] [hide]", "Applies a potion effect",
        (ctx, payload) -> {
          String[] parts = Actions.parts(payload, 4);
          if (parts.length < 2) {
            return ActionResult.CONTINUE;
          }
          PotionEffectType effect = potion(parts[0]);
          if (effect == null) {
            ctx.core().errors().note("effect", Msg.of("note.unknown-effect", "value", parts[0]));
            return ActionResult.CONTINUE;
          }
          // The duration is read in milliseconds and falls back to 10000 when it does not parse.
          long duration = TimeUtil.millis(parts[1], 10_000L);
          int level = parts.length > 2 ? (int) NumberUtil.toLong(parts[2], 1L) : 1;
          // Only the word "true", in any case, hides the effect.
          boolean hidden = parts.length > 3 && parts[3].equalsIgnoreCase("true");
          // Milliseconds become ticks by dividing by 50, at least 1 (10000 ms gives 200 ticks, 30
          // ms gives 1), and the amplifier is level minus one floored at 0 (level 3 gives 2); a
          // hidden effect turns off both particles and icon.
          ctx.player().addPotionEffect(new PotionEffect(effect,
              (int) Math.max(1L, duration / 50L), Math.max(0, level - 1), false, !hidden, !hidden));
          return ActionResult.CONTINUE;
        }, "potion"));

    actions.register(Actions.player("effect-clear",
        "effect-clear: [effect]", "Removes potion effects", (ctx, payload) -> {
          Player player = ctx.player();
          if (payload.isBlank()) {
            // A blank payload removes every active effect by its type.
            for (PotionEffect active : player.getActivePotionEffects()) {
              player.removePotionEffect(active.getType());
            }
            return ActionResult.CONTINUE;
          }
          // A named effect is resolved through potion() and an unknown name does nothing.
          PotionEffectType effect = potion(payload.trim());
          if (effect != null) {
            player.removePotionEffect(effect);
          }
          return ActionResult.CONTINUE;
        }));

    actions.register(Actions.player("firework",
        "firework: <colour> [type] [power]", "Launches a firework",
        (ctx, payload) -> {
          String[] parts = Actions.parts(payload, 3);
          // No words or an unknown colour both end up as aqua.
          Color colour = parts.length > 0 ? Items.colour(parts[0]) : Color.AQUA;
          if (colour == null) {
            colour = Color.AQUA;
          }
          FireworkEffect.Type type = FireworkEffect.Type.BALL_LARGE;
          if (parts.length > 1) {
            try {
              // The type word is upper-cased to match the enum constant, and an unknown one keeps
              // the large ball.
              type = FireworkEffect.Type.valueOf(parts[1].toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
              /* keeps the default */
            }
          }
          int power = parts.length > 2 ? (int) NumberUtil.toLong(parts[2], 1L) : 1;
          Player player = ctx.player();
          // The firework is spawned directly at the player's location in the player's world.
          Firework firework = player.getWorld().spawn(player.getLocation(), Firework.class);
          FireworkMeta meta = firework.getFireworkMeta();
          // Flicker and trail are always on, whatever the payload says.
          meta.addEffect(FireworkEffect.builder().withColor(colour).with(type).withFlicker().trail(true).build());
          // Power is clamped to 0..3, so 5 becomes 3 and -1 becomes 0.
          meta.setPower(Math.max(0, Math.min(3, power)));
          firework.setFireworkMeta(meta);
          return ActionResult.CONTINUE;
        }));

    actions.register(Actions.player("lightning",
        "lightning: [x y z] [damage]", "Strikes lightning", (ctx, payload) -> {
          Player player = ctx.player();
          String[] parts = Actions.parts(payload, 4);
          Location at = player.getLocation();
          // Coordinates are used only when at least three words are given; each one that fails to
          // parse keeps the player's own value on that axis.
          if (parts.length >= 3) {
            at = new Location(player.getWorld(),
                NumberUtil.toDouble(parts[0], at.getX()),
                NumberUtil.toDouble(parts[1], at.getY()),
                NumberUtil.toDouble(parts[2], at.getZ()));
          }
          // The strike is harmful when the last word is "true", so "lightning: true" alone strikes
          // the player's spot with damage.
          boolean harmful = parts.length > 0
              && parts[parts.length - 1].equalsIgnoreCase("true");
          World world = player.getWorld();
          // The copy exists because at may be reassigned above, and the lambda needs an
          // effectively final value.
          Location strike = at;
          ctx.core().scheduler().onRegion(strike, () -> {
            // strikeLightning can do damage and set fires, whereas strikeLightningEffect is only
            // the visual and sound.
            if (harmful) {
              world.strikeLightning(strike);
            } else {
              world.strikeLightningEffect(strike);
            }
          });
          return ActionResult.CONTINUE;
        }));

    actions.register(Actions.of("spawn-mob",
        "spawn-mob: <type> [amount] [x y z] [name]", "Spawns creatures",
        (ctx, payload) -> {
          String[] parts = Actions.parts(payload, 6);
          if (parts.length == 0) {
            return ActionResult.CONTINUE;
          }
          EntityType type;
          try {
            // The mob name must match an EntityType constant once upper-cased, as in "zombie" to
            // ZOMBIE.
            type = EntityType.valueOf(parts[0].toUpperCase(Locale.ROOT));
          } catch (IllegalArgumentException missing) {
            ctx.core().errors().note("spawn-mob", Msg.of("note.unknown-mob", "value", parts[0]));
            return ActionResult.CONTINUE;
          }
          int amount = parts.length > 1 ? (int) NumberUtil.toLong(parts[1], 1L) : 1;
          World world = worldOf(ctx);
          if (world == null) {
            return ActionResult.CONTINUE;
          }
          // Without a player the base location is the world's spawn point.
          Location at = ctx.hasPlayer() ? ctx.player().getLocation() : world.getSpawnLocation();
          // Coordinates need five words (type, amount, x, y, z), so the amount must be written out
          // to place mobs; an axis that fails to parse keeps the base value.
          if (parts.length >= 5) {
            at = new Location(world,
                NumberUtil.toDouble(parts[2], at.getX()),
                NumberUtil.toDouble(parts[3], at.getY()),
                NumberUtil.toDouble(parts[4], at.getZ()));
          }
          String name = parts.length > 5 ? parts[5] : null;
          // The name is parsed into a Component once and the same Component is given to each mob.
          Component customName = name == null ? null : ctx.core().messages().parse(name);
          // Between 1 and 50 mobs are spawned, so 0 becomes 1 and 200 becomes 50.
          int count = Math.max(1, Math.min(50, amount));
          Location where = at;
          ctx.core().scheduler().onRegion(where, () -> {
            for (int i = 0; i < count; i++) {
              Entity spawned = world.spawnEntity(where, type);
              if (customName != null) {
                spawned.customName(customName);
                spawned.setCustomNameVisible(true);
              }
            }
          });
          return ActionResult.CONTINUE;
        }));
  }

  /**
   * Picks the player's world when there is a player, otherwise the first world Bukkit lists, or
   * null when none is loaded.
   */
  private static World worldOf(ExecContext ctx) {
    if (ctx.hasPlayer()) {
      return ctx.player().getWorld();
    }
    return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
  }

  /**
   * Turns a trimmed, upper-cased word into a Particle constant and returns null instead of
   * throwing for a blank or unknown word.
   */
  private static Particle particle(String input) {
    if (input == null || input.isBlank()) {
      return null;
    }
    try {
      return Particle.valueOf(input.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  /**
   * Lower-cases the word, turns spaces into underscores and adds the minecraft namespace when none
   * is given, so "Night Vision" is looked up as minecraft:night_vision; an invalid key or a failed
   * registry lookup gives null.
   */
  private static PotionEffectType potion(String input) {
    if (input == null || input.isBlank()) {
      return null;
    }
    String name = input.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    NamespacedKey key = NamespacedKey.fromString(
        name.contains(":") ? name : "minecraft:" + name);
    if (key == null) {
      return null;
    }
    try {
      return Registry.EFFECT.get(key);
    } catch (Exception ignored) {
      return null;
    }
  }
}
