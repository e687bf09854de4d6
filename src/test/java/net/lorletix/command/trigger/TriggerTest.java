package net.lorletix.command.trigger;

import java.nio.file.Files;

import net.lorletix.command.PluginTest;

/** The plug-in started, with the shipped trigger files replaced as an owner edits them. */
abstract class TriggerTest extends PluginTest {

    /** Writes the owner's triggers (the suite examples emptied), reloads and returns what the reload printed. */
    protected String triggers(String yaml) throws Exception {
        Files.writeString(data("triggers/examples.yml"), yaml);
        Files.writeString(data("triggers/suite.yml"), "config-version: 1\n");
        return run("scmd reload", "wait 1");
    }
}
