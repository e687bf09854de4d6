/*
 * Writes a commented license.yml with setup instructions and an empty key into the data folder on
 * first run, and does nothing when the file already exists. If the folder is missing and cannot be
 * created, it returns quietly; I/O and runtime errors become a warning when a logger is given and
 * are never thrown.
 */
package net.lorletix.command;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Writes a documented {@code license.yml} the first time the plugin runs, so the key has an
 * obvious place to go. Never overwrites: an existing file is left untouched.
 */
public final class LicenseFile {

    /**
     * Only the static method is used, so the class cannot be instantiated.
     */
    private LicenseFile() {
    }

    /**
     * The product name sets the heading, the lowercase slug and the uppercase environment variable
     * name. The command is used only in the in-game activation line. A null product throws at the
     * slug step, and that error is caught and logged like the others.
     */
    public static void ensure(File dataFolder, String product, String command, Logger log) {
        try {
            if (dataFolder == null) {
                return;
            }
            File file = new File(dataFolder, "license.yml");
            if (file.exists()) {
                return;
            }
            // mkdirs also creates missing parent folders. If it fails, the method returns without
            // writing or warning.
            if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                return;
            }
            // Locale.ROOT keeps the case changes independent of the server's default locale. For
            // example, "Demo" gives the slug "demo", DEMO_LICENSE and -Ddemo.license.
            String slug = product.toLowerCase(Locale.ROOT);
            // The lines are joined with "\n", and the final empty element makes the file end with
            // a newline after the empty key entry.
            String text = String.join("\n",
                    "# =====================================================================",
                    "#  " + product + " - license.yml",
                    "#",
                    "#  This is where the licence key goes. One line, between the quotes:",
                    "#",
                    "#      key: \"XXXX.XXXXXXXX...\"",
                    "#",
                    "#  Or activate it in game, and the plugin writes this file by itself:",
                    "#      /" + command + " license activate <key>",
                    "#",
                    "#  Running the whole Shadow suite? Put every key in ONE file instead,",
                    "#  one line per product, and leave this one empty:",
                    "#      plugins/ShadowControl/licenses.yml   ->   " + slug + ": \"<key>\"",
                    "#",
                    "#  Where the key is looked for, in order: the environment variable",
                    "#  " + product.toUpperCase(Locale.ROOT) + "_LICENSE, the JVM property -D" + slug + ".license,",
                    "#  this file, then plugins/ShadowControl/licenses.yml.",
                    "#",
                    "#  Without a key the plugin runs as the Free edition. Nothing is ever",
                    "#  deleted: what the Free edition does not load stays on disk and comes",
                    "#  back the moment a key arrives.",
                    "#",
                    "#  Keep this file private: it is worth exactly what the licence is worth.",
                    "# =====================================================================",
                    "key: \"\"",
                    "");
            // Writes the whole text as UTF-8 in a single call.
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ex) {
            // With a null logger the failure is swallowed silently.
            if (log != null) {
                log.warning("Could not write license.yml: " + ex.getMessage());
            }
        }
    }
}
