/*
 * Covers the Free edition and licence key handling. One test starts the server with no key and
 * checks the printed limits and the refused Premium features. Another sends malformed, unsupported
 * and forged keys plus claims to a local HTTP licence service. The third places forged keys in
 * each key source to show their precedence and that none ever counts. The static helpers forged,
 * startOutput and edit are also used by IntegrationsTest.
 */
package net.lorletix.command.integ;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;

import net.lorletix.command.PluginTest;

import org.junit.jupiter.api.Test;

import standin.license.LicenseServer;

/** Issue 7, jobs 1 and 2: the Free edition without a key, and keys that never count. */
class LicenseTest extends PluginTest {

    /** A key in the SC1 format whose signature is random bytes: it can never verify. */
    static String forged() {
        SecureRandom random = new SecureRandom();
        byte[] payload = new byte[40];
        byte[] signature = new byte[64];
        random.nextBytes(payload);
        random.nextBytes(signature);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        // Three dot-separated parts, each URL-safe base64 without padding: 40 payload bytes encode
        // to 54 characters and 64 signature bytes to 86.
        return "SC1." + enc.encodeToString(payload) + "." + enc.encodeToString(signature);
    }

    /** Restarts the server and returns what the start printed (the banner and the log). */
    static String startOutput(Runnable restart) {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on and UTF-8 is used so the banner's symbols come through intact in the
        // buffer.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            restart.run();
        } finally {
            // Restored in finally so console output comes back even if the restart throws.
            System.setOut(old);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * Replaces every occurrence of from with to. It asserts presence first, so a changed default
     * file makes the test fail instead of editing nothing.
     */
    static void edit(Path file, String from, String to) throws Exception {
        String text = Files.readString(file);
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
    }

    @Test
    void freeEditionShowsItsLimitsAndRefusesPremiumFeatures() throws Exception {
        // MySQL and an override are switched on so the Free edition can be seen refusing both.
        edit(data("config.yml"), "  mysql:\n    enabled: false", "  mysql:\n    enabled: true");
        edit(data("overrides.yml"), "overrides: {}", "overrides:\n  plugins:\n    run:\n      - \"message: private\"");
        StringBuilder commands = new StringBuilder();
        // Adds ten root commands, c1 to c10, on top of the examples.
        for (int i = 1; i <= 10; i++) {
            commands.append("c").append(i).append(":\n  run: [\"message: C").append(i).append("\"]\n");
        }
        Files.writeString(data("commands/more.yml"), commands);
        String start = startOutput(this::restart);
        assertTrue(start.contains("Licence    FREE - max 15 commands, 3 GUIs, 10 triggers, 5 schedules"), start);
        assertTrue(start.contains("MySQL is part of the Premium edition"), start);
        assertTrue(start.contains("Storage    local H2 file"), start);
        assertTrue(start.contains("The command override (overrides.yml) is not in this edition (FREE)"), start);
        // The examples hold 6 root commands (9 with subcommands): 16 roots, one too many.
        assertTrue(start.contains("Free edition: 15 commands out of 16."), start);

        String out = run("join Steve op", "as Steve /plugins", "as Steve /c9", "as Steve /c10", "as Steve /scmd license");
        // c9 runs and c10 is the command left out.
        assertTrue(out.contains("[Steve] C9") && !out.contains("[Steve] C10"), out);
        assertFalse(out.contains("private"), out);
        assertTrue(out.contains("Edition: FREE (NONE)"), out);
        assertTrue(out.contains("No licence key was found"), out);
        // The back-reference makes the id in the copy button match the printed server id.
        assertTrue(out.matches("(?s).*Server id: (\\w+)  \\[copy\\]\\[copy:\\1\\].*"), out);
        // 15 of 15 loaded with one dropped, and one menu of the three allowed.
        assertTrue(out.contains("Commands: 15 of 15 (1 not loaded)") && out.contains("Menus: 1 of 3"), out);
        assertTrue(out.contains("MySQL ✘, overrides ✘, outside events ✘"), out);
        assertTrue(out.contains("[suggest:/scmd license claim ]"), out);
    }

    @Test
    void badKeysAreRefusedAndClaimsReachTheService() throws Exception {
        String key = forged();
        // Each bad key gets its own refusal: hello is MALFORMED, the SC2 prefix is UNSUPPORTED and
        // the random signature is FORGED.
        String out = run("scmd license activate hello", "scmd license activate SC2.abc.def",
                "scmd license activate " + key, "scmd license");
        assertTrue(out.contains("The key was not accepted: MALFORMED"), out);
        assertTrue(out.contains("The key was not accepted: UNSUPPORTED"), out);
        assertTrue(out.contains("The key was not accepted: FORGED"), out);
        assertTrue(out.contains("Edition: FREE (NONE)"), out);
        // The forged key must not be stored in license.yml.
        assertFalse(Files.readString(data("license.yml")).contains(key));

        assertTrue(run("scmd license claim ABCD").contains("No licence service is set"));
        // Port 0 lets the operating system pick a free port, which is read back to build the URL.
        HttpServer service = LicenseServer.start(0);
        try {
            edit(data("config.yml"), "service-url: \"\"",
                    "service-url: \"http://127.0.0.1:" + service.getAddress().getPort() + "/claim\"");
            out = run("scmd reload", "scmd license claim ABCD", "scmd license");
            assertTrue(out.contains("The licence service refused the code (403): Refused"), out);
            assertTrue(out.contains("Edition: FREE (NONE)"), out);
        } finally {
            // Stopped in finally so the port is released even if an assertion fails.
            service.stop(0);
        }
        // The URL is still set but the service is stopped, so claim reports that it cannot be
        // reached.
        assertTrue(run("scmd license claim ABCD").contains("The licence service could not be reached"));
    }

    @Test
    void keysAreReadFromEachSourceAndNeverCount() throws Exception {
        // A wrapped key, a lower-case prefix and extra dots or another prefix shape.
        String key = forged();
        // The key split by a space and the key with a lower-case sc1 prefix still parse and are
        // FORGED. Four parts or the SCX prefix are MALFORMED.
        String out = run("scmd license activate " + key.substring(0, 20) + " " + key.substring(20),
                "scmd license activate sc1" + key.substring(3), "scmd license activate SC1.a.b.c",
                "scmd license activate SCX.a.b");
        assertTrue(out.matches("(?s).*: FORGED\\n.*: FORGED\\n.*: MALFORMED\\n.*: MALFORMED.*"), out);

        // A shared licence file under another plug-in's folder, keyed by shadowcommand, is one of
        // the sources read.
        Path control = this.dir.resolve("plugins/ShadowControl/licenses.yml");
        Files.createDirectories(control.getParent());
        Files.writeString(control, "shadowcommand: \"" + key + "\"\n");
        out = run("scmd license refresh", "scmd license");
        assertTrue(out.contains("Licence read again: FREE"), out);
        // The forged key is read but marked INVALID, and the edition stays FREE.
        assertTrue(out.contains("Edition: FREE (INVALID)") && out.contains("not signed by the issuer"), out);
        // Only the first 8 characters of the key are shown, followed by an ellipsis.
        assertTrue(out.contains("Licence key " + key.substring(0, 8) + "\u2026"), out);

        // license.yml comes before the ShadowControl file.
        edit(data("license.yml"), "key: \"\"", "key: \"SC2.x.y\"");
        // license.yml now holds an SC2 key, and after the restart its unread format is reported,
        // so it was read ahead of the shared file.
        out = startOutput(this::restart) + run("scmd license");
        assertTrue(out.contains("Edition: FREE (INVALID)") && out.contains("format this version does not read"), out);

        // The JVM property comes before license.yml.
        System.setProperty("shadowcommand.license", "garbage");
        // The property is cleared in finally so it cannot reach later tests in the same JVM.
        try {
            out = run("scmd license refresh", "scmd license");
        } finally {
            System.clearProperty("shadowcommand.license");
        }
        assertTrue(out.contains("The licence key is malformed"), out);
    }
}
