/*
 * Checks the bridges from command scripts to economy, permissions, regions, battle pass, minigame
 * and placeholder plug-ins. Most tests write a YAML command or trigger file from the constants
 * below, reload, run the commands as a joined player and match the printed replies in order.
 * ECONOMY is reused as a prefix by the placeholder test. The last two tests restart the server
 * through LicenseTest.startOutput to read the start banner, and the final one first switches
 * integrations off in config.yml.
 */
package net.lorletix.command.integ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.lorletix.command.PluginTest;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import me.clip.placeholderapi.PlaceholderAPI;

/** Issue 8: the bridges to Vault, PlaceholderAPI, ShadowRegions, ShadowBattlePass, ShadowGames and ShadowEssentials. */
class IntegrationsTest extends PluginTest {

    /** Commands for the non-op player Alex (ops pass costs and requirements); the examples already hold 9 of 15. */
    private static final String ECONOMY = """
            wallet:
              permission-required: false
              arguments: [{name: op, type: word}, {name: n, type: number}]
              run: ["money: {arg:op} {arg:n}", "message: WALLET {money} {money_formatted}"]
            give:
              permission-required: false
              arguments: [{name: who, type: word}, {name: n, type: number}]
              run: ["pay: {arg:who} {arg:n}", "message: LEFT {money_formatted}"]
            buy:
              permission-required: false
              cost: 50
              run: ["message: BOUGHT {money_formatted}"]
            rich:
              permission-required: false
              requirements: ["money: >=100"]
              run: ["message: RICH"]
            """;

    /**
     * Commands that add or remove a permission node or group and then echo the result. inspawn
     * carries a region requirement instead.
     */
    private static final String PERMISSIONS = """
            perm:
              permission-required: false
              arguments: [{name: op, type: word}, {name: what, type: word}]
              run: ["permission: {arg:op} {arg:what}", "message: HAS {has_permission:kit.vip}"]
            grp:
              permission-required: false
              arguments: [{name: op, type: word}, {name: what, type: word}]
              run: ["group: {arg:op} {arg:what}", "message: GROUP {group} P[{prefix}] S[{suffix}]"]
            inspawn:
              permission-required: false
              requirements: ["region: spawn"]
              run: ["message: IN [{region}]"]
            """;

    /**
     * bp and gm only test requirements, while bpup and play change battle pass or match state and
     * print the placeholders it leaves behind.
     */
    private static final String SUITE = """
            bp:
              permission-required: false
              requirements: ["battlepass-tier: >=2", "battlepass-premium: true", "battlepass-quest: miner", "battlepass-coins: >=20"]
              run: ["message: BP OK"]
            bpup:
              permission-required: false
              run:
                - "battlepass: xp 2500"
                - "battlepass: coins add 40"
                - "battlepass: coins take 15"
                - "battlepass: unlock premium"
                - "battlepass: event mine 10"
                - "message: GIVEN {battlepass_given} PAID {battlepass_paid} T{battlepass_tier} C{battlepass_coins} Q{battlepass_quest:miner}"
            gm:
              permission-required: false
              requirements: ["in-game: true", "game: bedwars", "game-state: RUNNING", "game-arena: arena1", "game-coins: >=20"]
              run: ["message: GAME OK"]
            play:
              permission-required: false
              arguments: [{name: op, type: word}, {name: what, type: word, default: ""}]
              run:
                - "game: coins add 30"
                - "game: {arg:op} {arg:what}"
                - "message: E[{game_error}] G[{game}] S[{game_state}] P{game_players}/{game_max} R{games_running} IN{in_game}"
            """;

    /**
     * Triggers for region entry and exit that echo the region's name, so the tick output shows
     * which region fired.
     */
    private static final String TRIGGERS = """
            enter:
              event: region-enter
              run: ["message: ENTER {region_name}"]
            exit:
              event: region-exit
              run: ["message: EXIT {region_name}"]
            """;

    /**
     * Creates the parent folder first so files in the commands and triggers sub-folders can be
     * written.
     */
    private void write(String name, String text) throws Exception {
        Files.createDirectories(data(name).getParent());
        Files.writeString(data(name), text);
    }

    @Test
    void moneyActionsCostAndRequirementUseTheBalance() throws Exception {
        write("commands/integ.yml", ECONOMY);
        run("scmd reload");
        // Balance trace for the second player. It starts at 0, so rich fails. give 120 lets rich
        // pass. Three buys at 50 leave 70, then 20, then refuse. take 1000 leaves 20, set makes
        // 500, paying 200 leaves 300, and both later payments leave 300.
        String out = run("join Steve", "join Alex", "as Alex /rich", "as Alex /wallet give 120", "as Alex /rich",
                "as Alex /buy", "as Alex /buy", "as Alex /buy", "as Alex /rich", "as Alex /wallet take 1000",
                "as Alex /wallet set 500", "as Alex /give Steve 200", "as Alex /give Steve 900",
                "as Alex /give Nobody 5", "as Steve /wallet take 0");
        // The refusal quotes the rule from the file, >=100.
        assertTrue(out.contains("[Alex] You do not have enough money (>=100)."), out);
        assertTrue(out.contains("[Alex] WALLET 120 $120.00") && out.contains("[Alex] RICH"), out);
        assertTrue(out.contains("[Alex] BOUGHT $70.00") && out.contains("[Alex] BOUGHT $20.00"), out);
        // The third buy finds only 20 against the cost of 50.
        assertTrue(out.contains("[Alex] You need 50."), out);
        // Taking 1000 from a balance of 20 leaves it at 20.
        assertTrue(out.contains("[Alex] WALLET 20 $20.00"), out);
        assertTrue(out.contains("[Alex] WALLET 500 $500.00"), out);
        // The payment that is too large and the one to an unknown player still run the next
        // message, so LEFT $300.00 is printed three times.
        assertTrue(out.matches("(?s).*LEFT \\$300.00.*LEFT \\$300.00.*LEFT \\$300.00.*"), out);
        // The payee takes 0, which only prints the 200 it received.
        assertTrue(out.contains("[Steve] WALLET 200 $200.00"), out);
    }

    @Test
    void permissionAndGroupActionsChangeWhatThePlayerHas() throws Exception {
        write("commands/integ.yml", PERMISSIONS);
        run("scmd reload");
        String out = run("join Alex", "as Alex /perm add kit.vip", "as Alex /perm remove kit.vip",
                "as Alex /grp add vip", "as Alex /grp set admin", "as Alex /grp remove admin");
        // The pattern enforces order: the add shows true before the remove shows false.
        assertTrue(out.matches("(?s).*HAS true.*HAS false.*"), out);
        // The vip group carries both a prefix and a suffix, while admin has a prefix and an empty
        // suffix.
        assertTrue(out.contains("[Alex] GROUP vip P[[VIP] ] S[ *]"), out);
        assertTrue(out.contains("[Alex] GROUP admin P[[Admin] ] S[]"), out);
        // set dropped vip, so removing admin leaves the default group.
        assertTrue(out.matches("(?s).*GROUP admin.*\\[Alex\\] GROUP default P\\[\\] S\\[\\].*"), out);
    }

    @Test
    void regionRequirementPlaceholderAndTriggersFollowThePlayer() throws Exception {
        write("commands/integ.yml", PERMISSIONS);
        write("triggers/regions.yml", TRIGGERS);
        run("scmd reload", "join Alex", "move Alex 0 64 0");
        // Twelve ticks after each move are appended between the command outputs, so enter and exit
        // messages raised while ticking keep their order.
        String out = String.join("\n", this.server.tick(12)) + run("as Alex /inspawn", "move Alex 100 64 100")
                + String.join("\n", this.server.tick(12)) + run("as Alex /inspawn", "move Alex 16 64 -16")
                + String.join("\n", this.server.tick(12));
        // Expected sequence: at 0,64,0 the player enters spawn and inspawn passes. At 100,64,100
        // they leave and the region requirement fails. At 16,64,-16 they are inside spawn again.
        assertTrue(out.matches("(?s).*ENTER spawn.*IN \\[spawn\\].*EXIT spawn.*requirement region \\(spawn\\).*ENTER spawn.*"),
                out);
        // No trigger may print an empty region name.
        assertFalse(out.contains("EXIT \n") || out.contains("ENTER \n"), out);
    }

    @Test
    void battlePassAndGameActionsActOnTheirPlugins() throws Exception {
        write("commands/integ.yml", SUITE);
        run("scmd reload");
        String out = run("join Alex", "as Alex /bp", "as Alex /bpup", "as Alex /bp", "as Alex /gm",
                "as Alex /play join bedwars", "as Alex /play start", "as Alex /gm", "as Alex /play join nope",
                "as Alex /play leave", "as Alex /gm");
        assertTrue(out.contains("[Alex] You do not meet the requirement battlepass-tier (>=2)."), out);
        // xp 2500 reaches tier 2, coins 40 − 15 leave 25, premium is paid, and the miner quest
        // reads 100.0 after the mine event.
        assertTrue(out.contains("[Alex] GIVEN 2500 PAID true T2 C25 Q100.0"), out);
        assertTrue(out.contains("[Alex] BP OK"), out);
        // Joining bedwars shows it WAITING with one of eight players; after start the same line
        // shows RUNNING.
        assertTrue(out.contains("[Alex] E[] G[bedwars] S[WAITING] P1/8 R1 INtrue"), out);
        assertTrue(out.contains("[Alex] E[] G[bedwars] S[RUNNING] P1/8 R1 INtrue"), out);
        assertTrue(out.contains("[Alex] GAME OK"), out);
        // Joining another game while already in a match fills game_error and keeps the current
        // game.
        assertTrue(out.contains("[Alex] E[You are already in a match.] G[bedwars]"), out);
        // After leave every game placeholder is empty and no game is counted as running.
        assertTrue(out.contains("[Alex] E[] G[] S[] P/ R0 INfalse"), out);
        // gm passes while the match runs and then fails on in-game once the player has left.
        assertTrue(out.matches("(?s).*GAME OK.*INfalse.*requirement in-game \\(true\\).*"), out);
    }

    @Test
    void placeholderApiResolvesOurExpansionAndOurTextUsesIt() throws Exception {
        // ECONOMY is prepended so can_rich and can_buy have real commands to check.
        write("commands/integ.yml", ECONOMY + """
                papi:
                  permission-required: false
                  cooldown: 1h
                  cooldown-key: daily
                  run:
                    - "var: set coins 42"
                    - "message: V%shadowcommand_var_coins% C[%shadowcommand_cooldown_daily%] N%player_name% X%nope_x%"
                """);
        run("scmd reload");
        String out = run("join Alex", "as Alex /papi", "as Alex /papi");
        // Inside command text, % placeholders resolve too: the variable 42, the 1h cooldown that
        // just started and the player name. An unknown placeholder stays literal.
        assertTrue(out.contains("[Alex] V42 C[1h] NAlex X%nope_x%"), out);
        // The second run falls inside the cooldown.
        assertTrue(out.contains("[Alex] Wait 1h before using it again."), out);
        String resolved = this.server.sync(() -> PlaceholderAPI.setPlaceholders(Bukkit.getPlayerExact("Alex"),
                "%shadowcommand_var_coins% %shadowcommand_uses_papi% %shadowcommand_can_papi% %shadowcommand_can_rich% "
                        + "%shadowcommand_can_buy% %shadowcommand_can_nope% %shadowcommand_cooldown_raw_daily%"));
        // Expected fields in order: variable 42, one use of papi, can_papi false while cooling
        // down, rich false, buy true, an unknown command false, and the raw daily cooldown as a
        // number from 3500 to 3699.
        assertTrue(resolved.matches("42 1 false false true false 3[56]\\d\\d"), resolved);
    }

    @Test
    void suiteAndBannerNameEachIntegration() {
        // scmd suite lists each integration and marks each suite plug-in as found or absent.
        String out = run("scmd suite");
        for (String line : new String[] {"Economy: Vault (StandinEconomy)", "Permissions: Vault (StandinPerms)",
                "Regions: ShadowRegions", "Battle pass: ShadowBattlePass 1.0", "Minigames: ShadowGames",
                "PlaceholderAPI: expansion registered", "Suite: announced to ShadowEssentials", "✔ ShadowGames",
                "✔ ShadowBattlePass", "✔ ShadowRegions", "✔ ShadowEssentials", "✖ ShadowEconomy"}) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
        // The restart banner repeats the same integrations in its column layout.
        String start = LicenseTest.startOutput(this::restart);
        assertTrue(start.contains("Economy    Vault (StandinEconomy)") && start.contains("Permissions Vault (StandinPerms)")
                && start.contains("Regions    ShadowRegions") && start.contains("BattlePass ShadowBattlePass 1.0")
                && start.contains("Minigames  ShadowGames") && start.contains("Papi       expansion registered")
                && start.contains("Suite      announced to ShadowEssentials"), start);
        // The suite plug-in logs that it received the announcement with api 1.
        assertTrue(start.contains("[ShadowEssentials] INFO Suite: ShadowCommand 1.0.0 announced (api 1)."), start);
    }

    @Test
    void switchedOffIntegrationsAreLeftAlone() throws Exception {
        // edit asserts the old text is present, so a changed default config fails here rather than
        // silently editing nothing.
        LicenseTest.edit(data("config.yml"), "  vault: true\n  placeholderapi: true\n  regions: true",
                "  vault: false\n  placeholderapi: false\n  regions: false");
        LicenseTest.edit(data("config.yml"), "  suite: true", "  suite: false");
        write("commands/integ.yml", PERMISSIONS);
        // A grant that lasts 1s, used later to check expiry.
        write("commands/timed.yml", "tvip:\n  permission-required: false\n  run: ['permission: add kit.vip 1s']\n");
        String start = LicenseTest.startOutput(this::restart);
        assertTrue(start.contains("Economy    turned off in config.yml") && start.contains("Papi       turned off"), start);
        String out = run("join Steve op", "as Steve /scmd test money: give 5",
                "as Steve /scmd test message: M{money} R[{region}] B{battlepass_tier} %player_name%");
        assertTrue(out.contains("uses money but no economy plugin is installed"), out);
        // With the integrations off, the money, region and battle pass placeholders fall back to 0
        // or empty, and %player_name% is left unresolved.
        assertTrue(out.contains("[Steve] M0 R[] B0 %player_name%"), out);
        // Without a permissions plug-in a node is granted and taken back through an attachment.
        out = run("join Alex", "as Alex /perm add kit.vip", "as Alex /perm remove kit.vip");
        assertTrue(out.matches("(?s).*HAS true.*HAS false.*"), out);
        // A timed grant runs out.
        out = run("as Alex /tvip", "as Alex /perm remove other", "wait 25", "as Alex /perm remove other");
        // The first remove of an unrelated node still reads true; after 25 waits the timed grant
        // has run out and it reads false.
        assertTrue(out.matches("(?s).*HAS true.*HAS false.*"), out);
        // With the placeholder integration off, the plug-in's placeholder comes back unchanged.
        assertEquals("%shadowcommand_version%",
                this.server.sync(() -> PlaceholderAPI.setPlaceholders(null, "%shadowcommand_version%")));
    }
}
