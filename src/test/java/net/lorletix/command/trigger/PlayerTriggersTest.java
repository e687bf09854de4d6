/*
 * Fires player triggers through simulated commands and direct Bukkit events, then checks the logs,
 * the messages and the fire counts from /scmd triggers. The first test follows one session from
 * join to quit. The second calls player methods and events on the server thread and checks that
 * cancel, filters and enabled: false behave as configured.
 */
package net.lorletix.command.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class PlayerTriggersTest extends TriggerTest {

    @Test
    void sessionAndLifeTriggersRunTheirScripts() throws Exception {
        // The event name player_world_change, written with underscores, is accepted as well; its
        // WC line is checked below.
        triggers("""
                t-join: { event: join, run: ["message: J {player}"] }
                t-first: { event: player-first-join, run: ["message: F {player}"] }
                t-quit: { event: quit, run: ["log: Q {player}"] }
                t-die: { event: player-chat, filter: { message: die }, run: ["kill"] }
                t-death: { event: player-death, run: ["log: D {player}"] }
                t-respawn: { event: player-respawn, run: ["log: R {player}"] }
                t-command: { event: player-command, run: ["log: CMD {command}"] }
                t-teleport: { event: player-teleport, run: ["log: TP {to_world} {cause}"] }
                t-world: { event: player_world_change, run: ["log: WC {from_world} {to_world}"] }
                """);
        // Saying die matches the chat filter, and the kill gives exactly one death and a respawn;
        // /spawn teleports within world with cause PLUGIN, and the move into world_nether logs
        // both a teleport and a world change.
        String out = run("join Steve op", "as Steve hello", "as Steve die", "as Steve /spawn",
                "move Steve 1 64 1 world_nether", "quit Steve");
        assertTrue(out.contains("[Steve] J Steve") && out.contains("[Steve] F Steve"), out);
        assertEquals(1, out.split("INFO D Steve", -1).length - 1, out);
        assertTrue(out.contains("INFO R Steve") && out.contains("INFO CMD spawn"), out);
        assertTrue(out.contains("INFO TP world PLUGIN") && out.contains("INFO TP world_nether"), out);
        assertTrue(out.contains("INFO WC world world_nether") && out.contains("INFO Q Steve"), out);
        // The second join is not a first join.
        out = run("join Steve");
        assertTrue(out.contains("J Steve") && !out.contains("F Steve"), out);
    }

    @Test
    void otherPlayerTriggersFireAndCancel() throws Exception {
        triggers("""
                t-level: { event: player-level-up, run: ["log: LV {old_level} {new_level}"] }
                t-damage: { event: player-damage, cancel: true, run: ["log: DMG {cause} {damage}"] }
                t-sneak: { event: player-sneak, filter: { sneaking: true }, run: ["log: SNEAK"] }
                t-eat: { event: player-consume, run: ["log: EAT {item} {amount}"] }
                quiet: { event: player-sneak, enabled: false, run: ["log: OFF"] }
                """);
        run("join Steve");
        // The player is fetched and driven inside server.sync so the calls run on the server
        // thread; the block returns null only because sync hands back a result.
        Player steve = server.sync(() -> Bukkit.getPlayerExact("Steve"));
        server.sync(() -> {
            // Raising the level to 3 and then lowering it to 1 gives a single level-up, which the
            // fire count of 1 below confirms.
            steve.setLevel(3);
            steve.setLevel(1);
            // t-damage cancels this damage, so health stays at the full 20.0 checked below.
            steve.damage(4);
            // Only the event with sneaking set to true passes t-sneak's filter; quiet is disabled,
            // so it fires on neither event.
            Bukkit.getPluginManager().callEvent(new PlayerToggleSneakEvent(steve, true));
            Bukkit.getPluginManager().callEvent(new PlayerToggleSneakEvent(steve, false));
            Bukkit.getPluginManager().callEvent(
                    new PlayerItemConsumeEvent(steve, new ItemStack(Material.BREAD, 2), EquipmentSlot.HAND));
            return null;
        });
        assertEquals(20.0, server.sync(steve::getHealth));
        String out = run("scmd triggers");
        assertTrue(out.contains("t-level (player-level-up) (fired 1 times)"), out);
        assertTrue(out.contains("t-damage (player-damage) (fired 1 times)"), out);
        assertTrue(out.contains("t-sneak (player-sneak) (fired 1 times)"), out);
        assertTrue(out.contains("t-eat (player-consume) (fired 1 times)"), out);
        assertTrue(out.contains("quiet (player-sneak) (fired 0 times)"), out);
    }
}
