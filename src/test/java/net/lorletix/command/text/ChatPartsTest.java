/*
 * Checks that chat lines carry click actions, shown as [text][run:command], and that message
 * colours and placeholders render while typed text and script-only placeholders stay literal.
 * before() writes commands/say.yml, which the second test runs.
 */
package net.lorletix.command.text;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.lorletix.command.PluginTest;

class ChatPartsTest extends PluginTest {

    @Override
    protected void before() throws Exception {
        Files.createDirectories(data("commands"));
        // In the text block, \\\\ becomes \\ in the file, and YAML's double-quoted string turns
        // that into one backslash, so the message ends in \&c and prints a plain &c.
        Files.writeString(data("commands/say.yml"), """
                say:
                  permission-required: false
                  run:
                    - "message: &aHi &#ff8800{player} <count> {nope|none} \\\\&c"
                """);
    }

    @Test
    void helpLinesAndPromptButtonsCarryTheirClick() {
        String out = run("join Steve op", "as Steve /scmd help");
        assertTrue(out.contains("/scmd reload[run:/scmd reload] - Reads every file again")
                && out.contains("[Open the panel][run:/scmd]"), out);
        out = run("as Steve /scmd new fresh");
        // Captures the cancel button's /scanswer command so it can be sent twice: the first answer
        // cancels, the second finds the question gone.
        Matcher no = Pattern.compile("\\[ ✘ \\]\\[run:(/scanswer \\S+ no)]").matcher(out);
        assertTrue(out.contains("Create the command /fresh") && out.contains(" yes]") && no.find(), out);
        out = run("as Steve " + no.group(1), "as Steve " + no.group(1));
        assertTrue(out.contains("Cancelled.") && out.contains("This question has expired or was already answered."), out);
    }

    @Test
    void coloursRenderAndScriptPlaceholdersAreNotMessagePlaceholders() {
        String out = run("join Steve", "as Steve /say", "as Steve /poke Steve &cred <b>x</b> {player}");
        // <count> is left as written, and {nope|none} falls back to none.
        assertTrue(out.contains("[Steve] Hi Steve <count> none &c"), out);
        // What a player types is shown as typed.
        assertTrue(out.contains("pokes you: &cred <b>x</b> {player}"), out);
        assertFalse(out.contains("&a") || out.contains("#ff8800"), out);
    }
}
