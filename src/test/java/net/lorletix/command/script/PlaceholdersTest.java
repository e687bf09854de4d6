/*
 * Checks that the built-in placeholders resolve to the expected text, one group of them per
 * message line. before() writes a single command, ph, whose run list first builds state: an item
 * in hand, variables of each scope, a local, a list and a cooldown. It then prints each
 * placeholder group behind a letter tag. The test joins Alex, runs /ph with three arguments and
 * looks for each expected line, then reads the command's usage stats through a separate test
 * script.
 */
package net.lorletix.command.script;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.lorletix.command.PluginTest;

import org.junit.jupiter.api.Test;

/** Issue 9, job 2: the built-in placeholders of placeholder/builtin, group by group. */
class PlaceholdersTest extends PluginTest {

    @Override
    protected void before() throws Exception {
        // The commands folder must exist first, since Files.writeString does not create parent
        // directories.
        Files.createDirectories(data("commands"));
        // Each string is one YAML line, joined with newlines. Inside single-quoted YAML, '' stands
        // for one quote, so the equip line names the item Gem and gives it the lore a|b.
        Files.writeString(data("commands/p.yml"), String.join("\n",
                "ph:", "  arguments:", "    - name: who", "  run:",
                "    - 'equip: hand diamond 3 name:''Gem'' lore:''a|b'''",
                "    - 'var: set k v'", "    - 'gvar: set g 1'", "    - 'svar: set s 2'", "    - 'var: append li x'",
                "    - 'local: lo 3'", "    - 'cooldown: set cd 1m'",
                "    - 'message: P {player} {displayname} {health}/{maxhealth} {food} {level} {gamemode} {flying} {money}"
                        + " {money_formatted} {group} {has_permission:x} {item} {item_name} {item_amount} {item_lore} {empty_slots}'",
                "    - 'message: W {world} {x} {y} {z} {x_exact} {biome} {region} {world_time} {world_weather:world}"
                        + " {world_players}'",
                "    - 'message: S {server_online} {server_max} {server_online_names} {server_version} {server_tps}'",
                "    - 'message: A {arg1} {arg2} [{arg3}] {arg:who} {arg:2} {args} {args:2-3} {argslength} {label}'",
                "    - 'message: V {var:k} {gvar:g} {svar:s} {var_of:Alex:k} {local:lo} {list_size:li}'",
                "    - 'message: X {math:2*3} {block:0,64,0} {rand:4-4} {upper:a} {lower:B} {cap:ab cd} [{trim: t }] {len:abc}"
                        + " {rev:abc} {sub:hello,1,3} {rep:aXa,X,b} {strip:&ahi} {number:1234567} {compact:1500000}'",
                "    - 'message: T {time:yyyy} {date:yyyy} {duration:90000}'",
                "    - 'message: C {cooldown:cd} {cooldown_raw:cd} {uses_player:ph} {commands} {plugin_version}'",
                "    - 'message: B {battlepass_tier}/{battlepass_maxtier} {battlepass_premium} {battlepass_season}"
                        + " {battlepass_available} G {in_game} {spectating} {games_list} {games_available}'", ""));
    }

    @Test
    void builtinsByGroup() {
        // Alex must be online before a command can run as him.
        run("join Alex");
        // Bob, two and three become arg1 to arg3, and the arguments list also names the first one
        // who.
        String out = run("as Alex /ph Bob two three");
        // The T line depends on the clock, so its expected year is read at run time.
        String year = String.valueOf(java.time.Year.now().getValue());
        // Each expected line matches one message action in order. In the A line, for example,
        // [{arg3}] gives [three], {args:2-3} gives "two three", {argslength} gives 3 and {label}
        // gives ph.
        for (String line : new String[] {"P Alex Alex 20/20 20 0 survival false 0 $0.00 default false DIAMOND Gem 3 a b 34",
                "W world 0 64 0 0.5 PLAINS spawn 1000 clear 1", "S 1 20 Alex 1.21.4 20.00",
                "A Bob two [three] Bob two Bob two three two three 3 ph", "V v 1 2 v 3 1",
                "X 6 air 4 A b Ab cd [t] 3 cba el aba hi 1,234,567 1.5M", "T " + year + " " + year + " 1m 30s",
                "C 1m 59 1", "B 0/100 false season1 true G false false bedwars,skywars true"}) {
            // The check uses contains because the output holds other lines too, and a failure
            // prints the whole output.
            assertTrue(out.contains(line), line + "\n" + out);
        }
        // Command stats are kept under command:<name>, and read so by the bare name too.
        out = run("scmd test message: U {uses:ph} {last_used:ph}");
        // (?s) lets .* cross newlines. Uses must be 1 after the single /ph run, and the last-used
        // value must end the output as a count of seconds.
        assertTrue(out.matches("(?s).*U 1 \\d+s"), out);
    }
}
