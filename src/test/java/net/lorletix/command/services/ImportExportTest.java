/*
 * Imports a folder of another command plugin's YAML with /scmd import mycommand, then checks the
 * summary counts, the converted file on disk, that the converted commands work at once, and /scmd
 * export. before() builds the source tree under plugins/MyCommand: two command files and one
 * variables file. yes() confirms the question that each import asks. The three tests share that
 * tree. The first does a full import and export, the second tries dry runs, a missing folder and
 * repeated imports, and the third adds a command whose name clashes.
 */
package net.lorletix.command.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.command.PluginTest;

import org.junit.jupiter.api.Test;

/** Issue 9, job 6: /scmd import mycommand from a MyCommand folder, and /scmd export. */
class ImportExportTest extends PluginTest {

    @Override
    protected void before() throws Exception {
        // Files in the nested commands/more folder are read too. basic.yml holds greet, shop (with
        // iconmenu, a conditional runcmd and one unknown line) and empty, which has nothing to
        // convert.
        Path folder = this.dir.resolve("plugins/MyCommand");
        Files.createDirectories(folder.resolve("commands/more"));
        Files.writeString(folder.resolve("commands/more/basic.yml"), """
                greet:
                  command: /Greet now
                  type: TEXT
                  text:
                  - '&aHello $name, you have %coins% coins, %motd%'
                  runcmd:
                  - 'plain line'
                  aliases: [/gr]
                  cooldown: 5
                  permission-required: true
                  permission-error: '&cNope, $player'
                  description: Says hello
                shop:
                  command: /shop
                  runcmd:
                  - '$$if %coins% = 10 and $world = world'
                  - '$text rich'
                  - '$$else'
                  - '/say poor'
                  - '$$endif'
                  - '$frobnicate x'
                  tab-complete: [a, b]
                  iconmenu: true
                empty:
                  command: /empty
                """);
        // dup also uses /greet, so its name clashes with greet and it is renamed greet-imported;
        // its cost of 2.5 becomes money: 2.5.
        Files.writeString(folder.resolve("commands.yml"),
                "dup:\n  command: /greet\n  type: RUN_CONSOLE\n  runcmd:\n  - 'say dup $player'\n  cost: 2.5\n");
        // Only Steve is known to the server when the import runs, so Nobody is reported as an
        // unknown player; motd is a single value, read back later through {svar:motd}.
        Files.writeString(folder.resolve("variables.yml"), "coins:\n  Steve: 10\n  Nobody: 3\nmotd: welcome\n");
    }

    /** Answers yes to the last question the console was asked. */
    private String yes(String asked) {
        // The token is the run of word characters or hyphens after /scanswer in the yes button; if
        // there is none, the assertion fails with the whole question as its message.
        Matcher token = Pattern.compile("/scanswer ([\\w-]+) yes").matcher(asked);
        assertTrue(token.find(), asked);
        return run("scanswer " + token.group(1) + " yes");
    }

    @Test
    void importConvertsCommandsAndVariablesAndExportWritesThemBack() throws Exception {
        // Steve joins and quits first so that his name is known when the per-player coins map is
        // converted.
        run("join Steve op", "quit Steve");
        String out = yes(run("scmd import mycommand"));
        // Worked counts: 2 files (basic.yml and commands.yml), 4 commands (greet, shop, empty,
        // dup), 3 converted and 1 skipped (empty), 1 menu from shop's iconmenu, and 2 variables
        // (coins and motd).
        assertTrue(out.contains("Files:            2") && out.contains("Commands found:   4")
                && out.contains("Converted:        3") && out.contains("Skipped:          1")
                && out.contains("Menus:            1") && out.contains("Variables:        2"), out);
        assertTrue(out.contains("shop - Line not understood: $frobnicate x")
                && out.contains("empty - Nothing to convert")
                && out.contains("dup - Renamed to greet-imported") && out.contains("Unknown player: Nobody"), out);
        String yaml = Files.readString(data("commands/imported/mycommand.yml"));
        // permission-required gives the node mycommand.greet, cooldown 5 becomes 5s, the alias /gr
        // loses its slash and $player becomes {player}.
        assertTrue(yaml.contains("permission: mycommand.greet") && yaml.contains("cooldown: 5s")
                && yaml.contains("- gr\n") && yaml.contains("permission-message: '&cNope, {player}'") && yaml.contains("money: 2.5"), yaml);
        // In the condition, %coins% becomes {var:coins}, $world becomes {world}, = becomes == and
        // "and" becomes &&; the unknown line is kept as a YAML comment, and RUN_CONSOLE lines get
        // a console: prefix.
        assertTrue(yaml.contains("'if: {var:coins} == 10 && {world} == world'") && yaml.contains("'command: say poor'")
                && yaml.contains("'# $frobnicate x'") && yaml.contains("'console: say dup {player}'"), yaml);
        assertTrue(Files.readString(data("commands/imported/RAPPORTO.md")).contains("| Converted | 3 |"));

        // The commands are live at once, with the imported variables.
        out = run("join Steve op", "as Steve /greet", "as Steve /shop", "scmd test message: MOTD {svar:motd}");
        // Steve has 10 coins from the imported variables, so /shop takes the if branch and prints
        // rich.
        assertTrue(out.contains("[Steve] Hello Steve, you have 10 coins, welcome") && out.contains("[Steve] plain line"), out);
        assertTrue(out.contains("[Steve] rich") && out.contains("MOTD welcome"), out);
        // permission-required: a player without the node is refused with the imported text.
        out = run("join Alex", "as Alex /greet");
        // Alex lacks mycommand.greet, so he gets the imported permission-error text with Alex in
        // place of $player, not the default refusal.
        assertTrue(out.contains("[Alex] Nope, Alex") && !out.contains("You need the permission"), out);
        out = run("scmd list imported");
        assertTrue(out.contains("/greet (") && out.contains("/greet-imported (") && out.contains("/shop ("), out);

        out = run("scmd export greet");
        assertTrue(out.contains("Saved to plugins/ShadowCommand/export/greet.yml."), out);
        String exported = Files.readString(data("export/greet.yml"));
        // The runcmd line of the TEXT-type command is written back as a message: action.
        assertTrue(exported.startsWith("greet:\n") && exported.contains("  - 'message: plain line'"), exported);
        assertTrue(run("scmd export nothing").contains("No command nothing."));
    }

    @Test
    void dryRunsWriteNothingAndLaterImportsGoBeside() throws Exception {
        // With --dry the report still counts the conversions, but no folder is created and the
        // variables are not stored, so {svar:motd} renders empty.
        String out = yes(run("scmd import mycommand --dry"));
        assertTrue(out.contains("(trial, nothing is written)") && out.contains("Converted:        3"), out);
        assertFalse(Files.exists(data("commands/imported")));
        assertTrue(run("scmd test message: MOTD {svar:motd}.").contains("MOTD ."));

        // A folder that does not exist is reported, and the summary shows zero files.
        out = yes(run("scmd import mycommand " + this.dir.resolve("nowhere")));
        assertTrue(out.contains("No MyCommand folder at " + this.dir.resolve("nowhere"))
                && out.contains("Files:            0"), out);
        // A folder named last, flags anywhere; the second import does not overwrite the first.
        yes(run("scmd import mycommand --disabled " + this.dir.resolve("plugins/MyCommand")));
        // Without a path the import reads plugins/MyCommand, the same tree the --disabled import
        // used.
        yes(run("scmd import mycommand"));
        assertTrue(Files.readString(data("commands/imported/mycommand.yml")).contains("enabled: false"));
        assertTrue(Files.readString(data("commands/imported/mycommand-2.yml")).contains("enabled: true"));
    }

    @Test
    void aThirdCommandOfOneNameIsKeptBesideTheOthers() throws Exception {
        // again also uses /greet, so it becomes the third holder of that name and gets the suffix
        // -2; the converted count rises from 3 to 4.
        Files.writeString(this.dir.resolve("plugins/MyCommand/commands/third.yml"),
                "again:\n  command: /greet\n  runcmd:\n  - 'say again'\n");
        assertTrue(yes(run("scmd import mycommand")).contains("Converted:        4"));
        String yaml = Files.readString(data("commands/imported/mycommand.yml"));
        assertTrue(yaml.contains("\ngreet:") && yaml.contains("\ngreet-imported:") && yaml.contains("\ngreet-imported-2:"), yaml);
    }
}
