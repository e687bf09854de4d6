package net.lorletix.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    @Test
    void helpListsClickableEntries() {
        String out = run("join Steve op", "as Steve /scmd help");
        assertTrue(out.contains("[run:/scmd reload]"), out);
        restart();
        assertTrue(run("scmd version").contains("1.0.0"));
    }
}
