/*
 * Checks how config files are extracted, kept and brought up to date across restarts. A first
 * start writes every default file, a .defaults copy of the shipped config and a porting report.
 * Later starts keep the user's edits, add new keys, drop retired ones and record each change in
 * the report. A file with a YAML syntax error is reported and left on disk while the defaults
 * serve in its place.
 */
package net.lorletix.command.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.lorletix.command.PluginTest;

class ConfigFilesTest extends PluginTest {

    @Test
    void firstStartExtractsEverythingAndASecondStartKeepsEdits() throws Exception {
        for (String file : new String[] {"config.yml", "panel.yml", "schedules.yml", "overrides.yml", "lang/en_US.yml",
                "lang/it_IT.yml", "commands/examples.yml", "triggers/examples.yml", "functions/examples.yml",
                "menus/example.yml", ".defaults/config.yml"}) {
            assertTrue(Files.isRegularFile(data(file)), file);
        }
        assertTrue(Files.readString(data("PORTING-1.0.0.txt")).contains("config.yml: written at version 1.0.0."));
        assertTrue(run("scmd errors").contains("No problems."));

        // Switching to it_IT makes /scmd version answer in Italian after the restart, and the
        // appended comment must still end the file.
        String config = Files.readString(data("config.yml")).replace("default-locale: en_US", "default-locale: it_IT");
        Files.writeString(data("config.yml"), config + "# mine\n");
        restart();
        assertTrue(run("scmd version").contains("Avviato in"));
        assertTrue(Files.readString(data("config.yml")).contains("default-locale: it_IT"));
        assertTrue(Files.readString(data("config.yml")).endsWith("# mine\n"));
    }

    @Test
    void anOlderEditedCopyGetsTheNewKeysKeepsValuesAndLosesRetiredOnes() throws Exception {
        // The older text is written both into .defaults and into config.yml, so the restart sees
        // config.yml as based on that older copy.
        String shipped = Files.readString(data(".defaults/config.yml"));
        // The copy of an older version: it lacked tab-complete-hidden and still had a retired key.
        String older = shipped.replace("  tab-complete-hidden: false\n", "")
                + "license:\n  public-ip-url: http://x\n";
        Files.writeString(data(".defaults/config.yml"), older);
        // The change of default-cooldown to 5s acts as the user's own edit, which must outlive the
        // upgrade.
        Files.writeString(data("config.yml"), older.replace("default-cooldown: 0", "default-cooldown: 5s"));
        restart();
        String config = Files.readString(data("config.yml"));
        assertTrue(config.contains("default-cooldown: 5s") && config.contains("tab-complete-hidden: false"), config);
        assertFalse(config.contains("public-ip-url"), config);
        String report = Files.readString(data("PORTING-1.0.0.txt"));
        assertTrue(report.contains("config.yml: moved to version 1.0.0, your values kept")
                && report.contains("license.public-ip-url was removed") && report.contains("new: commands.tab-complete-hidden"), report);
        // After the upgrade the .defaults copy holds the shipped text again.
        assertEquals(shipped, Files.readString(data(".defaults/config.yml")));
    }

    @Test
    void aYamlSyntaxErrorIsReportedAndTheDefaultsServe() throws Exception {
        // The unclosed bracket makes the whole file unreadable, so it_IT is ignored and messages
        // come back in English.
        Files.writeString(data("config.yml"), "messages:\n  default-locale: it_IT\n  bad: [unclosed\n");
        restart();
        String out = run("scmd errors", "scmd version", "join Steve", "as Steve /hello");
        assertTrue(out.contains("Problems: 1 in the files") && out.contains("config.yml: YAML syntax error"), out);
        assertTrue(out.contains("Started in") && out.contains("Hello, Steve!"), out);
        // The defaults do not overwrite the broken file.
        assertTrue(Files.readString(data("config.yml")).contains("bad: [unclosed"));
    }
}
