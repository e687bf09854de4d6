package net.lorletix.command;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

/**
 * Base of the tests: the plug-in as built in target/classes, started in the stand-in server on a fresh folder, driven
 * by the console lines of the README.
 */
public abstract class PluginTest {

    @TempDir
    protected Path dir;
    protected StandIn server;

    @BeforeEach
    void startServer() throws Exception {
        before();
        this.server = StandIn.start(this.dir, Path.of("target/classes"));
    }

    @AfterEach
    void stopServer() {
        if (this.server != null) this.server.stop();
    }

    /** Runs before the first start: a test may write files into the data folder here. */
    protected void before() throws Exception {
    }

    /** Runs console lines in order and returns everything they printed, one line each. */
    protected String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(this.server.run(line));
        return String.join("\n", out);
    }

    /** Stops the server and starts it again on the same folder; returns what the start printed. */
    protected void restart() {
        this.server.stop();
        this.server = StandIn.start(this.dir, Path.of("target/classes"));
    }

    /** One of the plug-in's services, as its core's method of that name gives it, read on the tick thread. */
    protected Object service(String name) {
        return this.server.sync(() -> {
            Object plugin = Bukkit.getPluginManager().getPlugin("ShadowCommand");
            Object core = plugin.getClass().getMethod("core").invoke(plugin);
            return core.getClass().getMethod(name).invoke(core);
        });
    }

    /** A file in the plug-in's data folder. */
    protected Path data(String name) {
        return this.dir.resolve("plugins/ShadowCommand").resolve(name);
    }
}
