/*
 * Checks that variables written by custom command scripts in the var, gvar and svar scopes survive
 * a plugin restart, that expired ones are gone, and that the /scmd vars and /scmd cooldown admin
 * commands read and change stored values. before() writes a commands/vars.yml whose four commands
 * set, change, add to and print those variables. Each test drives them through run, calls restart
 * between steps, and asserts on the printed text.
 */
package net.lorletix.command.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.lorletix.command.PluginTest;

class VariablesTest extends PluginTest {

    @Override
    protected void before() throws Exception {
        // The directory has to exist first, because Files.writeString does not create missing
        // parent directories.
        Files.createDirectories(data("commands"));
        // setv gives brief a 1s expiry and sv a 1h one; addv adds 2 to brief and gives pv a 1s
        // expiry; showv prints each placeholder, which the tests expect to read empty when the
        // variable is unset.
        Files.writeString(data("commands/vars.yml"), """
                setv:
                  permission-required: false
                  run:
                    - "var: set pv hello"
                    - "var: set brief soon 1s"
                    - "gvar: set gv 42"
                    - "svar: set sv on 1h"
                addv:
                  permission-required: false
                  run: ["var: add brief 2", "var: expire pv 1s"]
                coinv:
                  permission-required: false
                  run: ["var: set coins 5"]
                showv:
                  permission-required: false
                  run:
                    - "message: pv={var:pv} brief={var:brief} gv={gvar:gv} sv={svar:sv} coins={var:coins}"
                """);
    }

    @Test
    void everyScopeIsSavedAndReadBackAfterARestartWhileExpiredOnesGo() {
        // coins is not set by setv, so its placeholder prints nothing, which is why the expected
        // text ends at coins=.
        String out = run("join Steve", "as Steve /setv", "as Steve /showv");
        assertTrue(out.contains("pv=hello brief=soon gv=42 sv=on coins="), out);
        restart();
        // The wait outlasts brief's 1s expiry but not sv's 1h one, so only brief comes back empty
        // while pv and gv, which have no expiry, return unchanged.
        out = run("wait 25", "join Steve", "as Steve /showv");
        assertTrue(out.contains("pv=hello brief= gv=42 sv=on coins="), out);
    }

    @Test
    void anExpiredVariableAddsAfreshAndAnUnsavedExpiryIsKeptByThePurge() {
        run("join Steve", "as Steve /setv");
        restart();
        // setv runs again after the restart, so brief is "soon" with a fresh 1s expiry; after the
        // wait it has expired, so addv's add 2 starts from nothing and gives 2, while pv gets its
        // own 1s expiry and has gone by the second wait.
        String out = run("join Steve", "as Steve /setv", "wait 25", "as Steve /addv", "wait 25", "as Steve /showv");
        assertTrue(out.contains("pv= brief=2 "), out);
        // The variables service is fetched by name and purgeExpired is called by reflection on the
        // server thread; the check after the next restart shows the purge kept pv's unsaved expiry
        // instead of bringing the stored hello back.
        Object variables = service("variables");
        this.server.sync(() -> variables.getClass().getMethod("purgeExpired").invoke(variables));
        restart();
        out = run("join Steve", "as Steve /showv");
        assertTrue(out.contains("pv= brief=2 "), out);
    }

    @Test
    void anUnloadWithAnUnsavedWriteKeepsThePlayersOtherVariables() throws Exception {
        String config = Files.readString(data("config.yml"));
        // An offline cache time of 0 and a 2s flush make quitting players unload at once while
        // writes reach storage soon after; String.replace leaves the text unchanged if those exact
        // lines are not in the config.
        Files.writeString(data("config.yml"), config.replace("cache-offline-minutes: 10", "cache-offline-minutes: 0")
                .replace("flush-interval: 30s", "flush-interval: 2s"));
        run("join Steve", "join Alex", "as Steve /setv", "as Alex /setv");
        restart();
        // coinv writes coins while pv, set before the restart, is only in storage; quitting right
        // after unloads each player with that write possibly unsaved, and the checks below show pv
        // survived.
        run("join Steve", "join Alex", "as Steve /coinv", "as Alex /coinv", "wait 5", "quit Steve", "quit Alex");
        String out = run("scmd vars Steve");
        assertTrue(out.contains("pv = hello") && out.contains("coins = 5"), out);
        // Alex is checked only after a long wait, so a flush has run since the quit.
        out = run("wait 60", "scmd vars Alex");
        assertTrue(out.contains("pv = hello") && out.contains("coins = 5"), out);
    }

    @Test
    void varsSetsDeletesAndListsAPlayersVariables() {
        // The words after the key are joined into one value ("7 and more"), a set with no key
        // prints the usage, and an unknown player is named in the reply.
        String out = run("join Steve", "quit Steve", "scmd vars set Steve coins 7 and more", "scmd vars set Steve",
                "scmd vars set Nobody coins 1");
        assertTrue(out.contains("coins of Steve is now 7 and more."), out);
        assertTrue(out.contains("Usage: /scmd vars") && out.contains("Nobody"), out);
        restart();
        // After the restart the list comes from storage, so a count of 1 there and 0 after del
        // shows both the write and the delete persisted.
        out = run("scmd vars Steve", "scmd vars del Steve coins", "scmd vars Steve");
        assertTrue(out.contains("Variables of Steve: 1") && out.contains("coins = 7 and more")
                && out.contains("Deleted coins of Steve.") && out.contains("Variables of Steve: 0"), out);
    }

    @Test
    void cooldownsOutliveARestartAndClearOneOrAll() {
        // /hello is not defined in this class; the second call falls inside its cooldown and is
        // refused with 10s left.
        String out = run("join Alex", "as Alex /hello", "as Alex /hello");
        assertTrue(out.contains("You can say hello again in 10s."), out);
        restart();
        // The refusal after the restart proves the cooldown was stored; clearing by key, then
        // clearing all, lets /hello through, and the bare cooldown command and an unknown player
        // give usage and a name in the reply.
        out = run("join Alex", "as Alex /hello", "scmd cooldown clear Alex command:hello", "as Alex /hello",
                "scmd cooldown clear Alex", "scmd cooldown", "scmd cooldown clear Nobody");
        assertTrue(out.contains("You can say hello again in") && out.contains("Cleared the cooldown command:hello of Alex.")
                && out.contains("Hello, Alex!") && out.contains("Cleared 1 cooldowns of Alex."), out);
        assertTrue(out.contains("Usage: /scmd cooldown clear <player> [key]") && out.contains("Nobody"), out);
        // The cleared cooldown is gone from the database too.
        restart();
        assertTrue(run("join Alex", "as Alex /hello").contains("Hello, Alex!"));
    }
}
