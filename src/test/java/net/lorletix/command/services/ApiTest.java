/*
 * Tests the plug-in's public API as another plug-in would see it. The service registered in the
 * services manager is found and its methods are called through reflection on the server thread,
 * and a listener for the variable change event is registered under another plug-in. before() adds
 * two commands, one of which needs a requirement type that the first test registers. The tests
 * cover running scripts and commands, registering a requirement, handing tasks to the scheduler
 * from another thread, and variables and cooldowns, including that they are still there after a
 * restart.
 */
package net.lorletix.command.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lorletix.command.PluginTest;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.junit.jupiter.api.Test;

/**
 * Issue 9, job 7: ShadowCommandAPI from the services manager, and ShadowVariableChangeEvent seen by another plug-in.
 * The plug-in has its own class loader, so its API types are reached by name.
 */
class ApiTest extends PluginTest {

    @Override
    protected void before() throws Exception {
        Files.createDirectories(data("commands"));
        // vip depends on a rich requirement that does not exist at load. It works only after
        // registerRequirement and a reload.
        Files.writeString(data("commands/api.yml"), "apicmd:\n  run: [\"message: CMD {arg1}\"]\n"
                + "vip:\n  requirements: ['rich: 100']\n  run: [\"message: VIP\"]\n");
    }

    /** Calls the API method of that name (none is overloaded) on the tick thread. */
    private Object api(String name, Object... args) {
        return this.server.sync(() -> {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("ShadowCommand");
            // The first service that ShadowCommand registered is taken as the API. Methods are
            // matched by name alone, so the arguments must fit that one signature.
            RegisteredServiceProvider<?> api = Bukkit.getServicesManager().getRegistrations(plugin).get(0);
            for (Method method : api.getService().getMethods()) {
                if (method.getName().equals(name)) return method.invoke(api.getProvider(), args);
            }
            throw new NoSuchMethodException(name);
        });
    }

    /** What the API call printed, then its result. */
    private String printed(String name, Object... args) {
        // System.out is swapped for a buffer while the call runs, so the lines it prints are
        // caught. The finally block puts the old stream back even when the call throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            Object result = api(name, args);
            // The result is appended after the printed text, so a true return shows as a trailing
            // true.
            return buffer.toString(StandardCharsets.UTF_8) + result;
        } finally {
            System.setOut(old);
        }
    }

    /** A class of the plug-in, from its own class loader. */
    private Class<?> type(String name) {
        return this.server.sync(() -> Class.forName("net.lorletix.command.api." + name, true,
                Bukkit.getPluginManager().getPlugin("ShadowCommand").getClass().getClassLoader()));
    }

    private Player steve() {
        return this.server.sync(() -> Bukkit.getPlayerExact("Steve"));
    }

    @Test
    void apiRunsScriptsCommandsMenusAndRequirements() {
        run("join Steve op");
        Player steve = steve();
        assertTrue(printed("run", steve, List.of("message: ran {player}")).contains("[Steve] ran Steve\ntrue"));
        // An empty script list is refused with false.
        assertEquals(false, api("run", steve, List.of()));
        // Arrays.asList allows the null entry that List.of would reject. The null line is skipped
        // and both messages still run.
        assertTrue(printed("run", steve, Arrays.asList("message: one", null, "message: two"))
                .contains("[Steve] one\n[Steve] two\ntrue"));
        // A null player is refused.
        assertEquals(false, api("run", null, List.of("message: x")));
        assertTrue(printed("execute", steve, "apicmd", new String[] {"x"}).contains("[Steve] CMD x\ntrue"));
        // An unknown command gives false, even with a null argument array.
        assertEquals(false, api("execute", steve, "nope", null));
        assertEquals("Steve 4", api("resolve", steve, "{player} {math:2+2}"));
        assertEquals(true, api("test", steve, "2 > 1 && {player} == Steve"));
        // An expression that does not parse tests false instead of throwing.
        assertEquals(false, api("test", steve, "(("));
        assertEquals(true, api("openMenu", steve, "example"));
        assertEquals(false, api("openMenu", steve, "nope"));

        Class<?> type = type("ShadowCommandAPI$RequirementHandler");
        // The proxy answers test with true only when its second argument is "100", the value in
        // vip's rich: 100. Its other methods return null.
        Object rich = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> method.getName().equals("test") ? "100".equals(args[1]) : null);
        assertEquals(true, api("registerRequirement", "Rich", "Has money", rich));
        // Names are compared without regard to case, so RICH clashes with Rich.
        assertEquals(false, api("registerRequirement", "RICH", "Again", rich));
        // A built-in name such as world cannot be taken.
        assertEquals(false, api("registerRequirement", "world", "Taken", rich));
        // The reload lets vip compile with the new requirement.
        assertTrue(run("scmd reload", "as Steve /vip").contains("[Steve] VIP"));
        // Rich was registered in mixed case and is listed as rich.
        assertTrue(((List<?>) api("requirementNames")).contains("rich"));
        assertTrue(((List<?>) api("commandNames")).contains("apicmd"));
        assertTrue(((List<?>) api("menuNames")).contains("example"));
        assertEquals(1, api("apiVersion"));
    }

    @Test
    void workHandedOverFromAnotherThreadRunsOnTheMainThread() throws Exception {
        run("join Steve");
        Player steve = steve();
        Object scheduler = service("scheduler");
        List<Boolean> onMain = new CopyOnWriteArrayList<>();
        Runnable task = () -> onMain.add(Bukkit.isPrimaryThread());
        // This test's thread is not the server's, so each call hands the task over.
        scheduler.getClass().getMethod("onEntity", Entity.class, Runnable.class).invoke(scheduler, steve, task);
        scheduler.getClass().getMethod("onRegion", Location.class, Runnable.class)
                .invoke(scheduler, steve.getLocation(), task);
        scheduler.getClass().getMethod("onGlobal", Runnable.class).invoke(scheduler, task);
        // Two ticks let the handed-over tasks run, and each records whether it ran on the primary
        // thread.
        run("wait 2");
        assertEquals(List.of(true, true, true), onMain);
    }

    @Test
    void variablesAndCooldownsAndTheirChangeEvent() {
        run("join Steve op");
        UUID id = steve().getUniqueId();
        List<String> seen = new ArrayList<>();
        // The event class comes from the plug-in's loader, so its getters are called through
        // reflection.
        Class<?> event = type("event.ShadowVariableChangeEvent");
        this.server.sync(() -> {
            // The listener is registered under Vault, so the event is seen from outside
            // ShadowCommand.
            Plugin other = Bukkit.getPluginManager().getPlugin("Vault");
            // Each event is written as "scope owner name before after". An empty before shows as a
            // double space in the expected list.
            Bukkit.getPluginManager().registerEvent(event, new Listener() { }, EventPriority.MONITOR, (l, e) -> {
                StringBuilder change = new StringBuilder();
                for (String part : new String[] {"scope", "owner", "name", "before", "after"}) {
                    try {
                        change.append(e.getClass().getMethod(part).invoke(e)).append(' ');
                    } catch (ReflectiveOperationException failure) {
                        throw new IllegalStateException(failure);
                    }
                }
                seen.add(change.toString().trim());
            }, other, false);
            return null;
        });
        api("setVariable", id, "coins", "5");
        api("addVariable", id, "coins", 2.5);
        api("setServerVariable", "motd", "hi");
        run("as Steve /scmd test var: set pet cat");
        api("deleteVariable", id, "pet");
        // Four changes are seen, in order: the set from nothing to 5, the add to 7.5, the server
        // variable with owner *, and the script's var: set. deleteVariable of pet adds no entry.
        assertEquals(List.of("PLAYER " + id + " coins  5", "PLAYER " + id + " coins 5 7.5", "SERVER * motd  hi",
                "PLAYER " + id + " pet  cat"), seen);
        assertEquals("7.5", api("getVariable", id, "coins"));
        assertEquals(Map.of("coins", "7.5"), api("variablesOf", id));
        assertEquals("hi", api("getServerVariable", "motd"));

        // Cooldown names ignore case: this one is set as Kit and read as kit and KIT. A null owner
        // makes a server-wide cooldown.
        api("setCooldown", id, "Kit", 60_000L);
        api("setCooldown", null, "daily", 60_000L);
        // cooldown_raw shows seconds left, between 50 and 60 just after a 60,000 ms set.
        assertTrue(run("as Steve /scmd test message: left {cooldown_raw:kit}").matches("(?s).*left (5\\d|60)\\b.*"));
        // After the restart the cooldowns and variables are read back, so they must have been
        // stored.
        restart();
        assertTrue((Long) api("cooldownLeft", id, "KIT") > 50_000);
        assertTrue((Long) api("cooldownLeft", null, "daily") > 50_000);
        assertEquals("7.5", api("getVariable", id, "coins"));
        api("clearCooldown", id, "kit");
        // A cleared cooldown reports 0 ms left.
        assertEquals(0L, api("cooldownLeft", id, "kit"));
    }
}
