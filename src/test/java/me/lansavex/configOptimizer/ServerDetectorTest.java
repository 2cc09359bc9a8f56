/*
 * Tests ServerDetector.detect by compiling empty classes named like each fork's marker class into
 * a fresh folder, then loading ServerDetector anew in a class loader over the main classes and
 * that folder only. The returned enum comes from that loader, so it is compared by its string
 * form.
 */
package me.lansavex.configOptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerDetectorTest {
    /**
     * BUKKIT has no marker; it is what detect returns when none of these classes can be loaded.
     */
    private static final Map<String, String> MARKERS = Map.of(
            "SPIGOT", "org.spigotmc.SpigotConfig",
            "PAPER", "io.papermc.paper.configuration.GlobalConfiguration",
            "PURPUR", "org.purpurmc.purpur.PurpurConfig");

    @TempDir
    Path temp;

    /** Each fork holds the markers of the types below it too, so the most specific must win. */
    @Test
    void detectsTheMostSpecificLoadableMarker() throws Exception {
        assertEquals("BUKKIT", detectWith(List.of()));
        assertEquals("SPIGOT", detectWith(List.of("SPIGOT")));
        assertEquals("PAPER", detectWith(List.of("SPIGOT", "PAPER")));
        assertEquals("PURPUR", detectWith(List.of("SPIGOT", "PAPER", "PURPUR")));
    }

    /** Runs detect() in a class loader over the plug-in's classes and the given types' marker classes. */
    private String detectWith(List<String> types) throws Exception {
        // A fresh folder per call keeps markers compiled for an earlier case out of later ones.
        Path markers = Files.createTempDirectory(temp, "markers");
        List<String> arguments = new ArrayList<>(List.of("-d", markers.toString()));
        for (String type : types) {
            String className = MARKERS.get(type);
            int dot = className.lastIndexOf('.');
            String simpleName = className.substring(dot + 1);
            Path source = markers.resolve(simpleName + ".java");
            // For example, "package org.spigotmc; public class SpigotConfig {}"; with -d, javac
            // writes it to org/spigotmc/SpigotConfig.class under the folder.
            Files.writeString(source, "package " + className.substring(0, dot) + "; public class " + simpleName + " {}");
            arguments.add(source.toString());
        }
        // javac fails when given no source files, so with no types the compiler is skipped and the
        // folder stays empty.
        if (!types.isEmpty()) {
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(String[]::new)));
        }
        URL classes = ServerDetector.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes, markers.toUri().toURL()},
                ClassLoader.getPlatformClassLoader())) {
            // detect is static, so it is invoked with a null target; String.valueOf gives the enum
            // constant's name, for example "PAPER".
            return String.valueOf(loader.loadClass(ServerDetector.class.getName()).getMethod("detect").invoke(null));
        }
    }
}
