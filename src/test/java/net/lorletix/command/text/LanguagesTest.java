/*
 * Checks per-player message language: the client locale given at join, a session choice made with
 * /scmd lang that lasts until the player quits, and the fallback for keys missing from a language
 * file on disk. The second test shrinks the files on disk and still expects full messages for each
 * key.
 */
package net.lorletix.command.text;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.lorletix.command.PluginTest;

class LanguagesTest extends PluginTest {

    @Test
    void eachPlayerSeesTheLanguageOfTheClientOrTheOneChosenForTheSession() {
        String out = run("join Marco op it_IT", "join Steve op en_US", "as Marco /scmd version", "as Steve /scmd version");
        assertTrue(out.contains("[Marco] Avviato in") && out.contains("[Steve] Started in"), out);
        out = run("as Steve /scmd lang");
        assertTrue(out.contains("Your language: en_US") && out.contains("[it_IT][run:/scmd lang it_IT] Italiano")
                && out.contains("[en_US][run:/scmd lang en_US] English"), out);
        // xx_YY is refused; it_IT then holds for Steve until the quit below, when joining with
        // en_US brings English back.
        out = run("as Steve /scmd lang xx_YY", "as Steve /scmd lang it_IT", "as Steve /scmd version");
        assertTrue(out.contains("No language xx_YY.") && out.contains("Lingua: it_IT, fino all'uscita.")
                && out.contains("[Steve] Avviato in"), out);
        out = run("quit Steve", "join Steve op en_US", "as Steve /scmd version", "scmd lang");
        assertTrue(out.contains("[Steve] Started in"), out);
        // The last line comes from the console and is refused, since only players can choose a
        // language.
        assertTrue(out.contains("Only players can do this."), out);
    }

    @Test
    void aKeyMissingFromTheFileOnDiskComesFromTheJar() throws Exception {
        // Only admin.version.memory is left in en_US.yml; <variables> is filled with 0, while
        // {player} is not a placeholder of this message and stays as written.
        Files.writeString(data("lang/en_US.yml"), "admin:\n  version:\n    memory: \"Held: <variables> {player}\"\n");
        // fr_FR.yml defines only admin.lang.changed, yet Pierre's version line still reads Started
        // in, and no raw key such as admin.version appears.
        Files.writeString(data("lang/fr_FR.yml"), "admin:\n  lang:\n    changed: \"Langue: <lang>\"\n");
        String out = run("scmd reload", "scmd version", "join Pierre op fr_FR", "as Pierre /scmd lang fr_FR",
                "as Pierre /scmd version");
        assertTrue(out.contains("Held: 0 {player}") && out.contains("Started in"), out);
        assertTrue(out.contains("[Pierre] Langue: fr_FR") && out.contains("[Pierre] Started in"), out);
        assertFalse(out.contains("admin.version"), out);
    }
}
