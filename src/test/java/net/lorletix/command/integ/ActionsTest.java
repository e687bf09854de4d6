package net.lorletix.command.integ;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.function.BiPredicate;

import net.kyori.adventure.text.Component;
import net.lorletix.command.PluginTest;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

/** Issue 7, job 3: the action catalogue, unknown actions, and actions added through the API. */
class ActionsTest extends PluginTest {

    @Override
    protected void before() throws Exception {
        Files.createDirectories(data("commands"));
        Files.writeString(data("commands/typo.yml"), "typo:\n  run:\n    - \"broadcas: hi\"\n"
                + "halt:\n  run:\n    - \"SHOUT: halt\"\n    - \"message: after\"\n");
    }

    /**
     * ShadowCommandAPI.registerAction on the service the plug-in registered. The plug-in has its own class loader, so
     * its API types are reached by name and the handler is a proxy of its ActionHandler.
     */
    private boolean register(String name, BiPredicate<CommandSender, String> handler) {
        return this.server.sync(() -> {
            ClassLoader loader = Bukkit.getPluginManager().getPlugin("ShadowCommand").getClass().getClassLoader();
            Class<?> api = Class.forName("net.lorletix.command.api.ShadowCommandAPI", true, loader);
            Class<?> type = Class.forName("net.lorletix.command.api.ShadowCommandAPI$ActionHandler", true, loader);
            Object proxy = Proxy.newProxyInstance(loader, new Class<?>[] {type}, (self, method, args) ->
                    method.getName().equals("run") ? handler.test((CommandSender) args[0], (String) args[1]) : null);
            return (Boolean) api.getMethod("registerAction", String.class, String.class, type)
                    .invoke(Bukkit.getServicesManager().load(api), name, "Shouts", proxy);
        });
    }

    @Test
    void catalogueListsEveryActionAndUnknownOnesAreProblems() {
        String out = run("scmd actions");
        assertTrue(out.contains("Actions: 96"), out);
        assertTrue(out.contains("message[suggest:message: <text>] - Sends a message to whoever ran it"), out);
        assertTrue(out.contains("game[suggest:game: <join|leave|spectate|start|stop|xp|coins|stat> [value] [extra]]"), out);
        out = run("scmd errors");
        assertTrue(out.contains("commands/typo.yml -> typo.run:1") && out.contains("Unknown action: broadcas"), out);
        assertTrue(out.contains("Hint: broadcast"), out);
    }

    @Test
    void actionRegisteredThroughTheApiRuns() {
        assertTrue(register("Shout", (actor, text) -> {
            actor.sendMessage(Component.text("SHOUTED " + text));
            return !text.equals("halt");
        }));
        String out = run("scmd test shout: hello", "scmd actions shout");
        assertTrue(out.contains("[console] SHOUTED hello"), out);
        assertTrue(out.contains("Actions: 97") && out.contains("shout[suggest:Shout: <args>] - Shouts"), out);

        // A file compiled again now knows it; a handler that answers false stops the script.
        out = run("scmd reload", "scmd run halt");
        assertTrue(out.contains("[console] SHOUTED halt"), out);
        assertFalse(out.contains("after"), out);
    }

    @Test
    void registryRules() {
        // Taken names are refused, whatever their case; so are aliases.
        assertFalse(register("MESSAGE", (a, t) -> true));
        assertFalse(register("msg", (a, t) -> true));
        assertFalse(register(null, (a, t) -> true));
        // "pass" is an alias of both nothing and battlepass: the later registration (battlepass) wins.
        String out = run("join Steve op", "as Steve /scmd test pass: coins add 7",
                "as Steve /scmd test message: C{battlepass_coins}", "as Steve /scmd test MESSAGE: upper");
        assertTrue(out.contains("[Steve] C7"), out);
        assertTrue(out.contains("[Steve] upper"), out);
    }
}
