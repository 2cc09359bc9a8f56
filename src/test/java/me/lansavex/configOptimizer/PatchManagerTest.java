/*
 * Tests PatchManager on its own against a temporary server folder, giving it only its data folder
 * plugins/ConfigOptimizer. They check that Paper patches files under config/ and also Spigot-level
 * files but not purpur.yml, that backup() before apply() keeps the pre-patch text, that an empty
 * folder gets files holding just the patched paths, and that a second apply reports no change and
 * leaves files untouched when values are equal in another form. YAML that does not parse must make
 * apply throw.
 */
package me.lansavex.configOptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

class PatchManagerTest {
    @TempDir
    Path server;

    private PatchManager manager(ServerType type) {
        // Only the data folder is passed, yet the tests read and write config files two levels up,
        // at the server root.
        return new PatchManager(server.resolve("plugins/ConfigOptimizer").toFile(), type);
    }

    @Test
    void paperGetsPatchesUpToPaperWithBackupsUnderConfig() throws Exception {
        // Only delay-chunk-unloads-by is expected to change, from 5s to 10s; auto-save-interval
        // and the line order must stay.
        String worldDefaults = "chunks:\n  delay-chunk-unloads-by: 5s\n  auto-save-interval: default\n";
        // velocity enabled is expected to turn false while the secret beside it is kept.
        String global = "proxies:\n  velocity:\n    enabled: true\n    secret: abc\n";
        Files.createDirectories(server.resolve("config"));
        Files.writeString(server.resolve("config/paper-world-defaults.yml"), worldDefaults);
        Files.writeString(server.resolve("config/paper-global.yml"), global);

        PatchManager manager = manager(ServerType.PAPER);
        // backup() runs before apply(), so the backed-up copies hold the unpatched text.
        manager.backup();
        assertTrue(manager.apply());

        String patchedDefaults = Files.readString(server.resolve("config/paper-world-defaults.yml"));
        assertTrue(patchedDefaults.contains("delay-chunk-unloads-by: 10s\n  auto-save-interval: default\n"));
        assertTrue(Files.readString(server.resolve("config/paper-global.yml")).contains("enabled: false\n    secret: abc\n"));
        // A PAPER apply also creates spigot.yml, but not purpur.yml.
        assertTrue(Files.exists(server.resolve("spigot.yml")));
        assertFalse(Files.exists(server.resolve("purpur.yml")));
        try (Stream<Path> backups = Files.list(server.resolve("plugins/ConfigOptimizer/backups"))) {
            // The backup keeps each file's path relative to the server root, so Paper files sit
            // under config/ inside it.
            Path backup = backups.findFirst().orElseThrow().resolve("config");
            assertEquals(worldDefaults, Files.readString(backup.resolve("paper-world-defaults.yml")));
            assertEquals(global, Files.readString(backup.resolve("paper-global.yml")));
        }
    }

    @Test
    void missingFilesGetJustThePatchedPathsAndEqualValuesInOtherFormsAreLeftAlone() throws Exception {
        // No file exists yet, so apply creates them and reports a change.
        assertTrue(manager(ServerType.SPIGOT).apply());
        Map<String, Object> spigot = new Yaml().load(Files.readString(server.resolve("spigot.yml")));
        // SnakeYAML loads mappings in file order, so comparing toString output checks keys, order
        // and value types together, such as item=3.5 and exp=4.0 as doubles.
        assertEquals("{default={mob-spawn-range=3, entity-activation-range={animals=16, monsters=24, raiders=48, misc=8, "
                + "water=8, villagers=16, flying-monsters=48}, entity-tracking-range={players=48, animals=48, monsters=48, "
                + "misc=32, other=64}, tick-inactive-villagers=false, nerf-spawner-mobs=true, ticks-per={hopper-transfer=8, "
                + "hopper-check=8}, merge-radius={item=3.5, exp=4.0}, view-distance=default}}", spigot.get("world-settings").toString());
        // Only world-settings appears at the top level, so missing files receive nothing beyond
        // the patched paths.
        assertEquals("[world-settings]", spigot.keySet().toString());
        Map<String, Object> bukkit = new Yaml().load(Files.readString(server.resolve("bukkit.yml")));
        assertEquals("[spawn-limits, ticks-per]", bukkit.keySet().toString());

        // An int against a double, a quoted number and a boolean against its text.
        String bukkitBefore = Files.readString(server.resolve("bukkit.yml"))
                .replace("monsters: 20\n", "monsters: 20.0\n").replace("animals: 5\n", "animals: '5'\n");
        // These replacements rely on the file just written holding exactly this text.
        String spigotBefore = Files.readString(server.resolve("spigot.yml"))
                .replace("tick-inactive-villagers: false", "tick-inactive-villagers: 'false'")
                .replace("exp: 4.0", "exp: 4");
        Files.writeString(server.resolve("bukkit.yml"), bukkitBefore);
        Files.writeString(server.resolve("spigot.yml"), spigotBefore);
        String propertiesBefore = Files.readString(server.resolve("server.properties"));

        // false means nothing was rewritten: 20.0 against 20, '5' against 5, 'false' against false
        // and 4 against 4.0 all count as already equal.
        assertFalse(manager(ServerType.SPIGOT).apply());
        assertEquals(bukkitBefore, Files.readString(server.resolve("bukkit.yml")));
        assertEquals(spigotBefore, Files.readString(server.resolve("spigot.yml")));
        // server.properties, written by the first apply, must also stay byte for byte the same.
        assertEquals(propertiesBefore, Files.readString(server.resolve("server.properties")));
    }

    @Test
    void yamlThatDoesNotParseMakesApplyThrow() throws Exception {
        // The flow sequence is never closed, so the YAML cannot be parsed.
        Files.writeString(server.resolve("bukkit.yml"), "spawn-limits: [monsters\n");

        assertThrows(YAMLException.class, manager(ServerType.BUKKIT)::apply);
    }
}
