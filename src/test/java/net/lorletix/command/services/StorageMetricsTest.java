/*
 * Restarts the server around a damaged local database file and checks that the file is renamed
 * aside and a fresh database takes its place. It also reads private fields by reflection to
 * inspect the bStats metrics object. The first test edits config and files and then relies on
 * restart() to reload them. The second compares a chart's request JSON, then checks that switching
 * metrics off leaves no bStats object after a restart.
 */
package net.lorletix.command.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;
import java.util.function.BiConsumer;

import net.lorletix.command.PluginTest;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Issue 9, jobs 8 and 9: the local database with an unreadable file set aside, and the bStats handle. */
class StorageMetricsTest extends PluginTest {

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so the field
     * must be declared exactly there.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void unreadableDatabaseIsSetAsideAndTheFreshOneKeepsData() throws Exception {
        // The pool waits for the unreadable file as long as for a connection.
        String config = Files.readString(data("config.yml"));
        // Cutting the timeout from 10000 to 300 ms keeps the restart with the bad file short.
        Files.writeString(data("config.yml"),
                config.replace("connection-timeout-ms: 10000", "connection-timeout-ms: 300"));
        // Stopping first means the garbage is in place when the plugin next opens its database.
        this.server.stop();
        Files.writeString(data("data/commands.mv.db"), "not a database");
        restart();
        // The bad file keeps its bytes under the .unreadable name, and a value set afterwards
        // survives a normal restart in the fresh file.
        assertEquals("not a database", Files.readString(data("data/commands.unreadable.mv.db")));
        run("scmd test svar: set motd hi");
        restart();
        assertTrue(run("scmd test message: M{svar:motd}.").contains("Mhi."));

        this.server.stop();
        Files.writeString(data("data/commands.mv.db"), "broken again");
        restart();
        // A second bad file goes to unreadable-2, leaving the first one untouched; the new fresh
        // database starts empty, so motd renders as nothing.
        assertEquals("broken again", Files.readString(data("data/commands.unreadable-2.mv.db")));
        assertTrue(run("scmd test message: M{svar:motd}.").contains("M."));
    }

    @Test
    void metricsStartWithTheEditionChartUnlessSwitchedOff() throws Exception {
        // sync reads the plugin's fields on the server thread, following the path plugin, metrics,
        // official, then metricsBase.
        Object bStats = this.server.sync(() -> field(field(Bukkit.getPluginManager().getPlugin("ShadowCommand"),
                "metrics"), "official"));
        Object base = field(bStats, "metricsBase");
        // bStats' own opt-out file, written by the stand-in, keeps it from sending anything.
        assertEquals(false, field(base, "enabled"));
        // The test takes the first custom chart and asks it for its request JSON, passing a no-op
        // error callback.
        Object chart = ((Set<?>) field(base, "customCharts")).iterator().next();
        Object json = chart.getClass().getMethod("getRequestJsonObject", BiConsumer.class, boolean.class)
                .invoke(chart, (BiConsumer<String, Throwable>) (a, b) -> { }, false);
        assertEquals("{\"chartId\":\"edition\",\"data\":{\"value\":\"free\"}}", json.toString());

        String config = Files.readString(data("config.yml"));
        assertTrue(config.contains("metrics:\n  enabled: true"));
        // Once metrics are off, the official field stays null after the restart.
        String off = config.replace("metrics:\n  enabled: true", "metrics:\n  enabled: false");
        Files.writeString(data("config.yml"), off);
        restart();
        assertNull(this.server.sync(() -> field(field(Bukkit.getPluginManager().getPlugin("ShadowCommand"),
                "metrics"), "official")));
    }
}
