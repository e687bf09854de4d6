/*
 * Exercises command requirements: the default all mode, the any and none modes, what a denial
 * sends, an unknown requirement type, and a long list of player, world and game requirement types.
 * before() writes commands whose requirement values come from the arguments, so one command can
 * pass or fail from call to call. The tests run them as Alex, or as an op, and look for the run
 * message or the denial text.
 */
package net.lorletix.command.script;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.lorletix.command.PluginTest;

import org.junit.jupiter.api.Test;

/** Issue 9, job 2: the requirement types, the all/any/none modes and what a denial sends. */
class RequirementsTest extends PluginTest {

    @Override
    protected void before() throws Exception {
        Files.createDirectories(data("commands"));
        // Requirements are written in three forms: a "type: value" string, a map with type and
        // value, and a map with requirement and value plus its own message and sound. The empty
        // sound means that denial sends no sound line.
        Files.writeString(data("commands/r.yml"), String.join("\n",
                "all:", "  requirements:", "    - 'level: >=0'", "    - type: permission", "      value: '{arg1}'",
                "    - requirement: level", "      value: '{arg2}'", "      message: '&cNeed level {arg2}'", "      sound: ''",
                "  run: ['message: all ran']",
                "any:", "  requirements-mode: any", "  requirements: ['level: {arg1}', 'world: {arg2}']",
                "  run: ['message: any ran']",
                "none:", "  requirements-mode: none", "  requirements: ['gamemode: {arg1}', 'flying: true']",
                "  run: ['message: none ran']",
                "bad:", "  requirements: ['levels: 1']", "  run: ['message: bad ran']",
                "prep:", "  run: ['equip: hand diamond 2', 'var: set coins 9', 'effect: speed 10s']",
                "many:", "  requirements: [\"condition: {arg1} > 3 and '{player}' == 'alex'\", 'variable: coins >= 5',",
                "    'sender: player', 'item: DIAMOND 2', 'empty-slots: >= 30', 'biome: plains,!desert', 'y: 60-70',",
                "    'time: >=0', 'real-time: 00:00-23:59', 'weather: clear', 'sneaking: false', 'riding: no',",
                "    'online: 1', 'player-online: Alex', 'cooldown: nokey', 'chance: 100', 'max-health: 20',",
                "    'uses: <5', 'distance: < 10 0 64 0 world', 'exp: >=0', 'food: =20', 'money: <=0', 'health: 20',",
                "    \"placeholder: '%player_name%' == 'Alex'\", 'region: spawn', 'gm: survival', 'perm: !x.y',",
                "    'hand: DIAMOND', 'block: 0 64 0 air,!stone', 'potion-effect: speed', 'first-join: true']",
                "  run: ['message: many ran']",
                "suite:", "  requirements: ['bp-tier: >=0', 'battlepass-season: season1', 'bp-premium: false',",
                "    'in-game: false', 'spectating: false', 'game-level: 1']",
                "  run: ['message: suite ran']", ""));
    }

    @Test
    void modesAndDenyMessages() {
        run("join Alex");
        // Alex lacks some.node, so the permission check denies him with its default message and a
        // default sound.
        String out = run("as Alex /all some.node 0");
        assertTrue(out.contains("You need the permission some.node.\n[Alex] sound BLOCK_NOTE_BLOCK_BASS"), out);
        // With the permission negated, the level check on 5 fails instead. It sends its own
        // message and, since its sound is empty, no sound.
        out = run("as Alex /all !some.node 5");
        assertTrue(out.contains("Need level 5") && !out.contains("sound"), out);
        // The negated permission and level 0 both hold, so the command runs.
        assertTrue(run("as Alex /all !some.node 0").contains("all ran"));
        assertTrue(run("as Alex /any 10 world").contains("any ran"));
        // In any mode one passing requirement is enough. Here both fail, and the reply names the
        // level requirement with its value.
        assertTrue(run("as Alex /any 10 world_nether").contains("Your level is not right (10)."));
        assertTrue(run("as Alex /none creative").contains("none ran"));
        // In none mode a requirement that holds denies the command, and Alex is in survival.
        out = run("as Alex /none survival");
        assertTrue(out.contains("You do not meet the requirement gamemode (survival).") && !out.contains("none ran"), out);
        out = run("scmd errors");
        // The misspelt type levels is reported by scmd errors, together with a hint to the close
        // name level.
        assertTrue(out.contains("Unknown requirement: levels") && out.contains("Hint: level"), out);
        // As an op, Steve gets through the same level 5 check that stopped Alex.
        assertTrue(run("join Steve op", "as Steve /all some.node 5").contains("all ran"));
    }

    @Test
    void everyPlayerAndWorldType() {
        run("join Alex");
        // Before /prep Alex has no coins variable, so the variable requirement is the one that
        // denies.
        assertTrue(run("as Alex /many 5").contains("You do not meet the requirement variable (coins >= 5)."));
        // prep supplies the diamonds, coins and speed effect that the item, hand, variable and
        // potion-effect checks need.
        run("as Alex /prep");
        // With arg1 set to 2 the condition fails, and the message shows the expression with its
        // placeholders filled in.
        assertTrue(run("as Alex /many 2").contains("requirement condition (2 > 3 and 'Alex' == 'alex')"));
        String out = run("as Alex /many 5");
        assertTrue(out.contains("many ran"), out);
        // suite covers the battle pass and game requirement types.
        assertTrue(run("as Alex /suite").contains("suite ran"));
    }
}
