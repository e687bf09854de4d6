/*
 * Checks the server-level trigger events and the manual trigger through the plug-in harness. Each
 * test writes its triggers with triggers(), which reloads, then raises events by harness commands
 * or straight through the plugin manager and reads the printed log. The manual trigger is reached
 * three ways: a trigger action from chat, the API service called by reflection, and a click in the
 * /scmd menu. Its per-player cooldown is checked across these ways.
 */
package net.lorletix.command.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.junit.jupiter.api.Test;

class ServerTriggersTest extends TriggerTest {

    @Test
    void serverTriggersRun() throws Exception {
        String out = triggers("""
                t-start: { event: server-start, run: ["log: START"] }
                t-stop: { event: server-stop, run: ["log: STOP"] }
                t-reload: { event: plugin-reload, run: ["log: RELOAD"] }
                t-ping: { event: server-ping, run: ["log: PING {online} {address}"] }
                """);
        // The reload itself fires plugin-reload, while server-start has not come yet.
        assertTrue(out.contains("INFO RELOAD") && !out.contains("START"), out);
        // server-start comes 40 ticks after the start.
        assertTrue(String.join("\n", server.tick(40)).contains("INFO START"));
        run("join Steve");
        // A ping arrives off the main thread.
        Bukkit.getPluginManager().callEvent(new ServerListPingEvent("localhost", InetAddress.getLoopbackAddress(),
                Component.text("motd"), 1, 20));
        assertTrue(run("wait 1").contains("INFO PING 1 127.0.0.1"));
        // Stopping the server fires server-stop.
        assertTrue(run("stop").contains("INFO STOP"));
    }

    @Test
    void manualTriggerRunsByActionApiAndListWithItsCooldown() throws Exception {
        triggers("""
                bonus: { event: manual, cooldown: 1h, run: ["message: BONUS {player}"] }
                ask: { event: player-chat, filter: { message: bonus }, run: ["trigger: bonus"] }
                """);
        String out = run("join Steve", "as Steve bonus", "as Steve bonus");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of BONUS Steve lines. One match gives 2 pieces, so 1. The second chat is held
        // back by the one-hour cooldown.
        assertEquals(1, out.split("BONUS Steve", -1).length - 1, out);

        run("join Alex op");
        // The API call fires bonus for Alex and answers true. A name with no trigger answers
        // false.
        assertEquals(true, fireTrigger("bonus", Bukkit.getPlayerExact("Alex")));
        assertEquals(false, fireTrigger("nothing-such", null));
        assertTrue(run("wait 1").contains("[Alex] BONUS Alex"));

        // Lea opens the menu; the clicks at 14 and then a right click at 0 reach the manual
        // trigger.
        run("join Lea op", "as Lea /scmd", "click Lea 14");
        out = run("click Lea 0 right", "wait 3");
        assertTrue(out.contains("[Lea] BONUS Lea"), out);
        // Each player has their own cooldown, and it holds from the list as well.
        assertFalse(run("as Lea /scmd", "click Lea 14", "click Lea 0 right", "wait 3").contains("BONUS"));
        // Three fires in all, one each for Steve, Alex and Lea. The attempts refused by the
        // cooldown are not counted.
        assertTrue(run("scmd triggers").contains("bonus (manual) (fired 3 times)"));
    }

    /** ShadowCommandAPI.fireTrigger through the services manager; the plug-in has its own class loader. */
    private Object fireTrigger(String name, Player player) throws Exception {
        RegisteredServiceProvider<?> api = Bukkit.getServicesManager()
                .getRegistrations(Bukkit.getPluginManager().getPlugin("ShadowCommand")).get(0);
        // getService is the registered interface class. The method is looked up on it by name and
        // parameter types and invoked on the provider, so the answer arrives boxed as an Object
        // (here a Boolean).
        return api.getService().getMethod("fireTrigger", String.class, Player.class)
                .invoke(api.getProvider(), name, player);
    }
}
