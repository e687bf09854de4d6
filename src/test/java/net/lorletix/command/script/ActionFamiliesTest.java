/*
 * Runs each family of script actions from one functions file. The command t calls the function
 * named by its first argument, so each test runs /t with a family name as a player and searches
 * the output. Most functions mix working actions with bad input, such as an unknown world,
 * particle, effect, mob, trigger or menu, so both the effect and the error line are checked. has
 * and answer are the output helpers.
 */
package net.lorletix.command.script;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.command.PluginTest;

import org.junit.jupiter.api.Test;

/** Issue 9, job 2: each family of actions in action/impl, run from a command file. */
class ActionFamiliesTest extends PluginTest {

    @Override
    protected void before() throws Exception {
        Files.createDirectories(data("commands"));
        Files.createDirectories(data("functions"));
        // t forwards its first argument to call, so /t msgs runs the msgs function. inner echoes
        // two arguments for the script action in cmds.
        Files.writeString(data("commands/a.yml"), "t:\n  run: ['call {arg1}']\ninner:\n  run: ['message: inner {arg1} {arg2}']\n");
        // Lines are joined with two-space indents under functions:. Each function's run is a YAML
        // flow list in which a doubled single quote escapes a quote, as in the diamond's name.
        Files.writeString(data("functions/a.yml"), "functions:\n  " + String.join("\n  ",
                "msgs:", "  run: ['msg: m1', 'tell: Bob t1', 'tell: Nobody t2', 'bc: b1', 'broadcast-world: nope bw',",
                "    'broadcast-perm: some.node bp', 'broadcast-radius: 5 br', 'actionbar: ab', 'title-full: 1 2 1 | T | S',",
                "    'bossbar: b1 2s RED SEGMENTED_6 bar text', 'bossbar-remove', 'book: Bk | one<br>two | three',",
                "    'chat: hello all', 'log: logged', 'clear-chat: 1']",
                "cmds:", "  run: ['command: hello', 'console: stop', 'command: /op Alex', 'op: hello', 'bypass: x.y | hello',",
                "    'runas: Bob hello', 'script: inner p q', 'cancel', 'message: end']",
                "fx:", "  run: ['sound: entity.player.levelup 1 2', 'sound-at: block.note_block.pling 1 2 3 world',",
                "    'particle: flame 1 64 1 10', 'particle: nonsense 1 64 1', 'particle-at-player: heart 5',",
                "    'effect: speed 10s 2', 'effect: nope 10s', 'firework: red', 'lightning: 5 64 5 true',",
                "    'spawn-mob: zombie 2 10 64 10', 'spawn-mob: dragonx']",
                "pl:", "  run: ['damage: 5', 'heal: 2', 'message: h={health}', 'food: take 5', 'gm: 1', 'gamemode: sopravvivenza',",
                "    'exp: give 50', 'level: set 7', 'level: add 2', 'message: f={food} {gamemode} lv={level} exp={exp}',",
                "    'tp: 10 70 10', 'message: at {x} {y} {z}', 'tp: Bob', 'message: at {x} {z}', 'kill: Bob',",
                "    'kick: Bob | bye']",
                "inv:", "  run: ['give: diamond 5 name:''&bShiny'' glow', 'give: stone 10', 'take: stone 3', 'drop: apple 2',",
                "    'equip: hand gold_ingot', 'message: slots={empty_slots} hand={item}', 'clear: stone', 'open-inventory: anvil']",
                "eco:", "  run: ['money: give 100', 'money: take 30', 'message: m={money}', 'pay: Bob 50', 'message: m={money}',",
                "    'perm: add test.node', 'message: p={has_permission:test.node}', 'perm: remove test.node',",
                "    'message: p={has_permission:test.node}', 'group: set vip', 'message: g={group}', 'money: set 5O',",
                "    'message: s={money}']",
                "vars:", "  run: ['var: set c 10', 'var: add c 5', 'var: sub c 2', 'var: mul c 2', 'var: div c 4',",
                "    'var: append l a', 'var: append l b', 'var: remove l a', 'var: toggle f', 'var: set t x 1h',",
                "    'var: plain hi', 'gvar: set g 1', 'svar: set s 2', 'var-of: Bob set o 3', 'local: lo 4', 'var: del plain',",
                "    'message: c={var:c} l={var:l} f={var:f} t={var:t} p=[{var:plain}] {gvar:g}{svar:s}{var_of:Bob:o}{local:lo}']",
                "gui:", "  run: ['input: Name? | nick', 'message: got {local:nick} {var:input_nick}', 'confirm: Sure?',",
                "    'choose: Pick | red | blue', 'message: chose {choice}', 'menu: nosuch']",
                "world:", "  run: ['time: set noon', 'time: add 1000', 'weather: rain', 'message: t={world_time} w={world_weather}',",
                "    'setblock: 1 60 1 oak_stairs[facing=east]', 'message: b={block:1,60,1} {blockstate:1,60,1,facing}',",
                "    'breakblock: 1 60 1', 'message: b={block:1,60,1}']",
                "blk:", "  run: ['fill: 0 50 0 2 52 2 stone', 'sphere: 20 50 20 1 dirt', 'replace: 0 50 0 2 50 2 stone glass',",
                "    'message: {block:1,51,1} {block:1,50,1} {block:20,51,20}', 'undo', 'message: {block:1,50,1}',",
                "    'fill: ~ ~-1 ~ ~ ~-1 ~ gold_block', 'message: {block:0,63,0}']",
                "misc:", "  run: ['cooldown: set k 1m', 'message: cd={cooldown:k}', 'cooldown: clear k', 'message: cd={cooldown:k}',",
                "    'trigger: nosuch', 'noop', 'reload-menus', 'message: done']",
                "suite:", "  run: ['bp: xp 10', 'message: given={battlepass_given}', 'game: join nosuch', 'message: err={game_error}']",
                ""));
    }

    /**
     * Asserts each part in turn and reports the missing part above the whole output.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + "\n" + out);
    }

    @Test
    void messages() {
        // The second player is moved 500 blocks away so the 5-block radius broadcast reaches only
        // the caller.
        run("join Alex", "join Bob", "move Bob 500 64 500");
        String out = run("as Alex /t msgs");
        // The bossbar style SEGMENTED_6 is printed as NOTCHED_6, and the bar shows at full
        // progress.
        has(out, "[Bob] t1", "nobody is not online", "[console] b1", "Unknown world: nope", "[Alex] br", "actionbar: ab",
                "title: T | subtitle: S", "bossbar show: bar text (100%, RED, NOTCHED_6)", "bossbar hide", "book: Bk by Alex",
                "<Alex> hello all", "INFO logged");
        // The broadcast-perm text must not be printed, and the radius message must not reach the
        // far player.
        assertFalse(out.contains("bp") || out.contains("[Bob] br"), out);
    }

    @Test
    void commands() {
        run("join Alex", "join Bob");
        // console stop and command /op are refused as forbidden, op: runs hello with op, and runas
        // makes the second player run it. The script action passes p q into inner.
        has(run("as Alex /t cmds"), "[Alex] Hello, Alex!", "The command stop is forbidden", "The command op is forbidden",
                "[op] Alex -> /hello", "[Bob] Hello, Bob!", "inner p q", "[Alex] end");
    }

    @Test
    void effects() {
        run("join Alex");
        // effect speed 10s 2 prints as 200 ticks (10 × 20) with amplifier 1, since potion
        // amplifiers count from 0.
        has(run("as Alex /t fx"), "sound ENTITY_PLAYER_LEVELUP", "PLING at 1.0, 2.0, 3.0", "particle FLAME x10",
                "Unknown particle: nonsense", "particle HEART x5", "effect speed:200t-x1", "Unknown effect: nope",
                "spawned FIREWORK_ROCKET", "LIGHTNING_BOLT at 5.0, 64.0, 5.0", "ZOMBIE at 10.0", "Unknown mob: dragonx");
    }

    @Test
    void player() {
        run("join Alex", "join Bob", "move Bob 50 64 60");
        // Health 20 − 5 + 2 = 17 and food 20 − 5 = 15. sopravvivenza ends in survival, and levels
        // 7 + 2 = 9. The teleport to the other player gives x 50 and z 60.
        has(run("as Alex /t pl"), "h=17", "f=15 survival lv=9 exp=50", "at 10 70 10", "at 50 60", "Bob died", "kicked: bye");
    }

    @Test
    void inventory() {
        run("join Alex");
        String out = run("as Alex /t inv", "inv Alex");
        // Stone is given 10 and taken 3, then clear: stone removes the rest, so no STONE remains
        // in the listing.
        has(out, "spawned ITEM APPLE x2", "hand=GOLD_INGOT", "DIAMOND x5 \"Shiny\"", "menu: Repair & Name (ANVIL");
        assertFalse(out.contains("STONE"), out);
    }

    @Test
    void economy() {
        run("join Alex", "join Bob");
        // Money 100 − 30 = 70, then paying 50 leaves 20. The node reads true then false, and the
        // group becomes vip. money set 5O is not a number, so the balance stays 20.
        has(run("as Alex /t eco"), "m=70\n[Alex] m=20", "p=true\n[Alex] p=false", "g=vip", "s=20");
    }

    @Test
    void variables() {
        run("join Alex", "join Bob");
        // c goes 10 + 5 = 15, − 2 = 13, × 2 = 26, ÷ 4 = 6.5. Appending a and b then removing a
        // leaves b, and toggle makes f true. plain is deleted and prints empty, and 1234 joins the
        // global, server, other-player and local values.
        has(run("as Alex /t vars"), "c=6.5 l=b f=true t=x p=[] 1234");
    }

    @Test
    void guiInputConfirmAndChoose() {
        run("join Alex");
        // The input prompt waits for an anvil rename.
        has(run("as Alex /t gui"), "Name? (type in the anvil, click the result)");
        String out = run("rename Alex Bob");
        // The rename answers the prompt and fills both local nick and var input_nick, after which
        // the confirm question is printed.
        has(out, "got Bob Bob", "Sure?");
        // Clicking the ✔ button confirms, which brings up the choose prompt.
        out = run("as Alex /" + answer(out, "\u2714"));
        // Picking blue sets {choice}, and the final menu action reports that nosuch does not
        // exist.
        has(run("as Alex /" + answer(out, "blue")), "chose blue", "The menu nosuch does not exist.");
        out = run("as Alex /t gui", "rename Alex x");
        // A second run answers the confirm with ✘, so the Pick prompt never appears.
        assertFalse(run("as Alex /" + answer(out, "\u2718")).contains("Pick"));
    }

    /** The command behind the chat button with that label. */
    private static String answer(String out, String label) {
        // Finds the label followed by a run button for /scanswer with two tokens, and returns that
        // command without its slash.
        Matcher matcher = Pattern.compile(label + " \\]\\[run:/(scanswer \\S+ \\w+)\\]").matcher(out);
        assertTrue(matcher.find(), out);
        return matcher.group(1);
    }

    @Test
    void world() {
        run("join Alex");
        // time set noon is 6000 ticks, and adding 1000 gives 7000.
        has(run("as Alex /t world"), "t=7000 w=rain", "b=oak_stairs east", "b=air");
    }

    @Test
    void blocks() {
        run("join Alex");
        // The stone cube's y=50 layer is replaced with glass, and the radius-1 dirt sphere reaches
        // 20,51,20. undo turns the replaced layer back to stone. The ~ fill one block below the
        // player at 0,64,0 lands on 0,63,0.
        has(run("as Alex /t blk"), "stone glass dirt\n[Alex] stone\n[Alex] gold_block");
    }

    @Test
    void misc() {
        run("join Alex");
        // A 1m cooldown reads 1m and reads 0s once cleared. The unknown trigger prints an error,
        // and the script still reaches done.
        has(run("as Alex /t misc"), "cd=1m\n[Alex] cd=0s", "Unknown trigger: nosuch", "done");
    }

    @Test
    void suite() {
        run("join Alex");
        // bp xp 10 records 10 given, and the unknown game leaves its error in game_error.
        has(run("as Alex /t suite"), "given=10", "err=Unknown game: nosuch");
    }
}
