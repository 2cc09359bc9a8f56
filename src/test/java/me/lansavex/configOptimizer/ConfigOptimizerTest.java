/*
 * End-to-end tests that build a plug-in jar from the compiled main classes, put it in a temporary
 * server folder beside server.properties and bukkit.yml, and run StandInServer.run over plugins/.
 * The first test checks a first start: patched values, untouched lines kept, a backup of the
 * originals and an OPTIMIZATIONSAPPLIED marker. The second creates that marker beforehand and
 * checks that the plug-in disables itself and nothing on disk changes. Both call writeServerFolder
 * first, since run finds plug-ins only as jars already in plugins/.
 */
package me.lansavex.configOptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Both jobs of the plug-in, loaded from a jar in plugins/ by the stand-in server. */
class ConfigOptimizerTest {
    /**
     * The non-ASCII character in motd lets the first test check that rewriting server.properties
     * keeps it intact.
     */
    private static final String PROPERTIES = "motd=Caf\u00e9\nview-distance=10\n";
    /**
     * allow-end is expected to stay as it is, while monsters: 70 is expected to become 20.
     */
    private static final String BUKKIT_YML = "settings:\n  allow-end: true\nspawn-limits:\n  monsters: 70\n";

    @TempDir
    Path server;

    @Test
    void firstStartBacksUpPatchesMarksAndStopsAfter40Ticks() throws Exception {
        writeServerFolder();

        // run returns the tick on which its loop stopped, so 40 means 40 ticks of 50 ms, about two
        // seconds, passed before the stop.
        assertEquals(40, StandInServer.run(server.resolve("plugins").toFile()));

        String properties = Files.readString(server.resolve("server.properties"));
        assertTrue(properties.contains("view-distance=7"));
        assertTrue(properties.contains("motd=Caf\u00e9"));
        String bukkit = Files.readString(server.resolve("bukkit.yml"));
        assertTrue(bukkit.contains("  monsters: 20\n"));
        assertTrue(bukkit.contains("  allow-end: true\n"));
        // The test expects no spigot.yml to be created here.
        assertFalse(Files.exists(server.resolve("spigot.yml")));
        Path dataFolder = server.resolve("plugins/ConfigOptimizer");
        assertTrue(Files.exists(dataFolder.resolve("OPTIMIZATIONSAPPLIED")));
        // The backups folder holds a subfolder per backup; findFirst takes the first one listed,
        // and its copies must equal the original text exactly.
        try (Stream<Path> backups = Files.list(dataFolder.resolve("backups"))) {
            Path backup = backups.findFirst().orElseThrow();
            assertEquals(PROPERTIES, Files.readString(backup.resolve("server.properties")));
            assertEquals(BUKKIT_YML, Files.readString(backup.resolve("bukkit.yml")));
        }
    }

    @Test
    void markerDisablesThePluginAndChangesNothing() throws Exception {
        writeServerFolder();
        Path dataFolder = Files.createDirectories(server.resolve("plugins/ConfigOptimizer"));
        // With the marker already present, the plug-in is expected to skip both the backup and the
        // patching.
        Files.createFile(dataFolder.resolve("OPTIMIZATIONSAPPLIED"));
        List<String> log = new ArrayList<>();
        // Collects every message reaching the root logger; the "Server" logger and the plug-in's
        // logger pass their records up to it by default.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger root = Logger.getLogger("");
        root.addHandler(handler);
        try {
            assertEquals(0, StandInServer.run(server.resolve("plugins").toFile()));
        } finally {
            // The root logger is global, so the handler is removed even if run throws, keeping it
            // out of other tests.
            root.removeHandler(handler);
        }

        // disablePlugin logs "Disabling" only while the plug-in is still enabled, so this order
        // shows the plug-in disabled itself during startup, before run logged the stop at tick 0;
        // the later disablePlugins call then finds it gone and logs nothing.
        assertEquals(List.of("Disabling ConfigOptimizer", "Stopping the server at tick 0"), log.subList(log.size() - 2, log.size()));
        assertEquals(PROPERTIES, Files.readString(server.resolve("server.properties")));
        assertEquals(BUKKIT_YML, Files.readString(server.resolve("bukkit.yml")));
        try (Stream<Path> files = Files.list(dataFolder)) {
            // The data folder must hold only the marker, so no backups folder was made.
            assertEquals(List.of(dataFolder.resolve("OPTIMIZATIONSAPPLIED")), files.toList());
        }
    }

    /** Writes the two config files and plugins/ConfigOptimizer.jar, built from the compiled classes. */
    private void writeServerFolder() throws Exception {
        Files.writeString(server.resolve("server.properties"), PROPERTIES);
        Files.writeString(server.resolve("bukkit.yml"), BUKKIT_YML);
        // The code source of ConfigOptimizer is the directory of compiled main classes;
        // JavaPluginLoader needs plugin.yml in the jar, so this directory must hold it too.
        Path classes = Path.of(ConfigOptimizer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path plugins = Files.createDirectories(server.resolve("plugins"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("ConfigOptimizer.jar")));
                Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Jar entry names always use '/' separators, so a path relativized on Windows has
                // its backslashes replaced.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jar);
                // Each entry is closed before the next one is put, so the copied bytes land in the
                // right entry.
                jar.closeEntry();
            }
        }
    }
}
