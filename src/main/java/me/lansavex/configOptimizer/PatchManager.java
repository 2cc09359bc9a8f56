/*
 * Holds a fixed table of target settings for server.properties and several YAML config files and
 * writes those values into the server's files. Each entry is tagged with the lowest server type it
 * applies to. The constructor finds the server root from the plugin's data folder, picks a
 * timestamped backup folder and filters the table down to the entries for the detected server
 * type. backup and apply both walk the same per-file grouping of that filtered list. backup copies
 * each existing target file as it is at call time, so it holds the unpatched content only when it
 * runs before apply. apply reads each file, compares every wanted value with the current one,
 * changes only the entries that differ, and rewrites a file only when at least one of its entries
 * changed.
 */
package me.lansavex.configOptimizer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Applies config patches to server properties and YAML files, with backups.
 */
public final class PatchManager {

    // @formatter:off
    private static final List<PatchDef> ALL_PATCHES = List.of(

        // server.properties
        new PatchDef("server.properties",     "network-compression-threshold",                        "256",               ServerType.BUKKIT),
        new PatchDef("server.properties",     "simulation-distance",                                  "4",                 ServerType.BUKKIT),
        new PatchDef("server.properties",     "view-distance",                                        "7",                 ServerType.BUKKIT),

        // bukkit.yml
        new PatchDef("bukkit.yml",            "spawn-limits.monsters",                                20,                  ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "spawn-limits.animals",                               5,                  ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "spawn-limits.water-animals",                           2,                   ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "spawn-limits.water-ambient",                           2,                   ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "spawn-limits.water-underground-creature",              3,                   ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "spawn-limits.axolotls",                                3,                   ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "spawn-limits.ambient",                                 1,                   ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "ticks-per.monster-spawns",                             10,                  ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "ticks-per.animal-spawns",                              400,                 ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "ticks-per.water-spawns",                               400,                 ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "ticks-per.water-ambient-spawns",                       400,                 ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "ticks-per.water-underground-creature-spawns",          400,                 ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "ticks-per.axolotl-spawns",                            400,                 ServerType.BUKKIT),
        new PatchDef("bukkit.yml",            "ticks-per.ambient-spawns",                             400,                 ServerType.BUKKIT),

        // spigot.yml
        new PatchDef("spigot.yml",            "world-settings.default.mob-spawn-range",               3,                   ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.entity-activation-range.animals",             16,                  ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.entity-activation-range.monsters",            24,                  ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.entity-activation-range.raiders",             48,                  ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.entity-activation-range.misc",                  8,                   ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.entity-activation-range.water",                 8,                   ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.entity-activation-range.villagers",             16,                  ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.entity-activation-range.flying-monsters",      48,                  ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.entity-tracking-range.players",                 48,                  ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.entity-tracking-range.animals",                 48,                  ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.entity-tracking-range.monsters",                48,                  ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.entity-tracking-range.misc",                    32,                   ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.entity-tracking-range.other",                   64,                   ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.tick-inactive-villagers",                    false,               ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.nerf-spawner-mobs",                           true,                ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.ticks-per.hopper-transfer",                             8,                   ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.ticks-per.hopper-check",                                8,                   ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.merge-radius.item",                                    3.5,                 ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.merge-radius.exp",                                     4.0,                 ServerType.SPIGOT),
        new PatchDef("spigot.yml",            "world-settings.default.view-distance",                 "default",           ServerType.SPIGOT),

        // paper-world-defaults.yml
        new PatchDef("config/paper-world-defaults.yml", "chunks.delay-chunk-unloads-by",                             "10s",               ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "chunks.prevent-moving-into-unloaded-chunks",                 true,                ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.ambient.hard",              72,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.ambient.soft",              30,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.creature.hard",             72,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.creature.soft",            30,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.monster.hard",             72,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.monster.soft",             30,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.axolotls.hard",            72,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.axolotls.soft",            30,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.misc.hard",                72,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.misc.soft",                30,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.underground_water_creature.hard", 72,       ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.underground_water_creature.soft", 30,       ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.water_ambient.hard",        72,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.water_ambient.soft",        30,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.water_creature.hard",       72,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.despawn-ranges.water_creature.soft",      30,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.per-player-mob-spawns",                    true,                ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.enabled",               true,               ServerType.PAPER),
        // 300 ticks = 15s
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.cobblestone",      300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.netherrack",       300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.sand",             300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.red_sand",         300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.gravel",           300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.dirt",             300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.short_grass",        300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.pumpkin",          300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.melon_slice",      300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.kelp",             300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.bamboo",            300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.sugar_cane",         300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.twisting_vines",     300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.weeping_vines",      300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.oak_leaves",       300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.spruce_leaves",       300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.birch_leaves",       300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.jungle_leaves",       300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.acacia_leaves",       300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.dark_oak_leaves",    300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.mangrove_leaves",     300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.cherry_leaves",      300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.cactus",            300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.diorite",            300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.granite",            300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.andesite",           300, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.alt-item-despawn-rate.items.scaffolding",        600, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.area_effect_cloud",          8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.arrow",                      16,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.breeze_wind_charge",         8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.dragon_fireball",             3,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.egg",                        8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.ender_pearl",                8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.experience_bottle",         3,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.experience_orb",              16,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.eye_of_ender",               8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.fireball",                   8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.firework_rocket",           8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.llama_spit",                 3,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.splash_potion",              8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.lingering_potion",           8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.shulker_bullet",             8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.small_fireball",             8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.snowball",                   8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.spectral_arrow",            16,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.trident",                   16,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.wind_charge",               8,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.entity-per-chunk-save-limit.wither_skull",              4,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "collisions.max-entity-collisions",                            2,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "blocks.update-pathfinding-on-block-update",                   false,               ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "blocks.fix-climbing-bypassing-cramming-rule",                 true,                ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "armor-stands.tick",                                          false,               ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "armor-stands.do-collision-entity-lookups",                   false,               ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.behaviors.tick-rates.behavior.villager.validatenearbypoi",     60,  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.behaviors.tick-rates.behavior.villager.acquirepoi",             120, ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.behaviors.tick-rates.sensor.villager.secondarypoisensor",       80,  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.behaviors.tick-rates.sensor.villager.nearestbedsensor",          80,  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.behaviors.tick-rates.sensor.villager.villagerbabiessensor",      40,  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.behaviors.tick-rates.sensor.villager.playersensor",              40,  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.behaviors.tick-rates.sensor.villager.nearestlivingentitysensor", 40,  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "misc.creative-arrow-despawn-rate",                           20,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "misc.non-player-arrow-despawn-rate",                         20,                  ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "redstone.redstone-implementation",                           "ALTERNATE_CURRENT", ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "misc.hopper.ignore-occluding-blocks",                         true,               ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "entities.spawning.tick-rates.mob-spawner",                    2,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "misc.optimize-explosions",                                    true,               ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "environment.treasure-maps.enabled",                          false,               ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "environment.treasure-maps.find-already-discovered.loot-tables", true,              ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "environment.treasure-maps.find-already-discovered.villager-trade", true,            ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "misc.tick-rates.grass-spread",                               4,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "misc.tick-rates.container-update",                          1,                   ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "environment.anti-xray.enabled",                              true,                ServerType.PAPER),
        new PatchDef("config/paper-world-defaults.yml", "environment.nether-ceiling-void-damage-height",              127,                 ServerType.PAPER),

        // purpur.yml
        new PatchDef("purpur.yml",           "settings.use-alternate-keepalive",                             true,               ServerType.PURPUR),
        new PatchDef("purpur.yml",           "settings.zombie.aggressive-towards-villager-when-lagging",   false,              ServerType.PURPUR),
        new PatchDef("purpur.yml",           "settings.entities-can-use-portals",                           false,               ServerType.PURPUR),
        new PatchDef("purpur.yml",           "settings.villager.lobotomize.enabled",                        true,                ServerType.PURPUR),
        new PatchDef("purpur.yml",           "settings.villager.search-radius.acquire-poi",                     16,                   ServerType.PURPUR),
        new PatchDef("purpur.yml",           "settings.villager.search-radius.nearest-bed-sensor",              16,                   ServerType.PURPUR),
        new PatchDef("purpur.yml",           "settings.dolphin.disable-treasure-searching",               true,                ServerType.PURPUR),
        new PatchDef("purpur.yml",           "settings.teleport-if-outside-border",                 true,                ServerType.PURPUR),
        new PatchDef("config/paper-global.yml", "proxies.velocity.enabled",                                false,              ServerType.PAPER)
    );
    // @formatter:on

    private final File serverDir;
    /**
     * Folder for this instance's backups. Its timestamp is fixed at construction, so every backup
     * call on the same instance writes into the same folder and replaces the copies it made
     * earlier.
     */
    private final File backupDir;
    private final ServerType serverType;
    /**
     * Subset of ALL_PATCHES for the detected server type, kept in table order. groupByFile reads
     * only this list, so backup and apply never see the filtered-out entries.
     */
    private final List<PatchDef> applicable;

    /**
     * @param dataFolder       this plugin's data folder (plugins/ConfigOptimizer/)
     * @param serverType       detected server type
     */
    public PatchManager(File dataFolder, ServerType serverType) {
        // Two levels up from the data folder. For plugins/ConfigOptimizer this is the server root,
        // and every relative fileName in the table, such as config/paper-world-defaults.yml, is
        // resolved against it.
        this.serverDir = dataFolder.getParentFile().getParentFile();
        // The folder name changes only once per second, so two managers built within the same
        // second share one backup folder.
        this.backupDir  = new File(dataFolder, "backups" + File.separator
                + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()));
        this.serverType = serverType;
        // A patch is kept when its minimum type's ordinal is no greater than the detected type's
        // ordinal. The declaration order of ServerType therefore decides which tiers also receive
        // the patches of which other tiers.
        this.applicable = ALL_PATCHES.stream()
                .filter(p -> p.minServerType.ordinal() <= serverType.ordinal())
                .toList();
    }

    /**
     * Backs up all files that will be modified into {@code backupDir}.
     */
    public void backup() {
        // Creates the timestamped folder and any missing parents. The boolean result is ignored,
        // and if creation fails, the problem shows up later as an IOException from the copy.
        backupDir.mkdirs();
        // Iterates over file names only, so a file targeted by dozens of patches, like
        // paper-world-defaults.yml, is copied once.
        for (String fileName : groupByFile().keySet()) {
            File source = new File(serverDir, fileName);
            // Files that do not exist yet are skipped, so no backup is made for a file that apply
            // will create from scratch.
            if (source.exists()) {
                try {
                    File target = new File(backupDir, fileName);
                    // Needed for names with a directory part such as config/paper-global.yml,
                    // whose config subfolder does not yet exist inside the new backup folder.
                    target.getParentFile().mkdirs();
                    // REPLACE_EXISTING lets a repeated backup call on the same instance overwrite
                    // its earlier copy instead of failing with FileAlreadyExistsException.
                    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // A failed copy is logged and the loop moves on to the next file; nothing here
                    // prevents apply from running afterwards.
                    Bukkit.getLogger().warning("[ConfigOptimizer] Failed to backup " + fileName + ": " + e.getMessage());
                }
            }
        }
        // Logged once after the loop, including when some individual copies failed.
        Bukkit.getLogger().info("[ConfigOptimizer] Backups saved to " + backupDir);
    }

    /**
     * Applies all applicable patches to their target files.
     *
     * @return {@code true} if any file was actually changed
     */
    public boolean apply() {
        // Uses the same grouping as backup, so apply touches exactly the set of files that backup
        // considered.
        Map<String, List<PatchDef>> grouped = groupByFile();
        // Set whenever a value differs, independently of the outcome of the later write for that
        // file.
        boolean anyChanged = false;

        for (Map.Entry<String, List<PatchDef>> entry : grouped.entrySet()) {
            String fileName = entry.getKey();
            File file = new File(serverDir, fileName);
            // The extension alone chooses the format: names ending in .properties go through
            // java.util.Properties, and every other name is treated as YAML.
            boolean isProperties = fileName.endsWith(".properties");

            if (isProperties) {
                // java.util.Properties
                Properties props = new Properties();
                // A missing file leaves props empty, so every patch counts as a change and the
                // file is created holding only the patched keys.
                if (file.exists()) {
                    // Loading through a UTF-8 Reader avoids the ISO-8859-1 decoding that
                    // Properties.load(InputStream) would apply.
                    try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                        props.load(in);
                    } catch (IOException e) {
                        Bukkit.getLogger().warning("[ConfigOptimizer] Could not read " + fileName);
                        // On a read failure the file is left untouched and none of its patches are
                        // applied, because writing a partially loaded set would drop the existing
                        // keys.
                        continue;
                    }
                }

                boolean changed = false;
                for (PatchDef patch : entry.getValue()) {
                    String key    = patch.path;
                    String current = props.getProperty(key);
                    // Properties holds only strings, so the patch value is compared in its
                    // String.valueOf form. For example, the table's "256" for
                    // network-compression-threshold matches a file value of 256 exactly.
                    String target  = String.valueOf(patch.value);
                    // Plain string equality. An absent key gives a null current, which never
                    // equals the target, so absent keys are always added.
                    if (!target.equals(current)) {
                        props.setProperty(key, target);
                        changed = true;
                        anyChanged = true;
                        Bukkit.getLogger().info("[ConfigOptimizer] " + fileName + ": "
                                + key + " -> " + target);
                    }
                }

                // The file is rewritten only when at least one key differed, so an already-patched
                // file keeps its bytes and modification time.
                if (changed) {
                    // A UTF-8 Writer is used to match how the file was read, so non-ASCII values
                    // survive unchanged.
                    try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                        // store writes a header comment and a timestamp comment, then every key.
                        // Comments and key order from the original file are not carried over,
                        // because Properties keeps neither.
                        props.store(out, "Modified by ConfigOptimizer");
                    } catch (IOException e) {
                        Bukkit.getLogger().warning("[ConfigOptimizer] Could not write " + fileName);
                    }
                }

            } else {
                // YAML — load, modify and dump with SnakeYAML
                Map<String, Object> config = new LinkedHashMap<>();
                // Starting from an empty LinkedHashMap means that a missing file ends up written
                // with only the patched keys. The same happens with a file whose top level is not
                // a mapping, such as an empty document that loads as null.
                if (file.exists()) {
                    try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                        // SnakeYAML builds LinkedHashMaps for mappings, so lookups and the final
                        // dump keep the file's key order. Comments are not part of the loaded tree
                        // and are not written back.
                        Object loaded = new Yaml().load(reader);
                        if (loaded instanceof Map) {
                            config = (Map<String, Object>) loaded;
                        }
                    } catch (IOException e) {
                        Bukkit.getLogger().warning("[ConfigOptimizer] Could not read " + fileName);
                        // As with properties files, an unreadable YAML file is skipped entirely
                        // rather than overwritten.
                        continue;
                    }
                }

                boolean changed = false;
                for (PatchDef patch : entry.getValue()) {
                    // resolve returns null both for an absent path and for a key whose YAML value
                    // is null, and the check on the next line writes the patch value in either
                    // case.
                    Object current = resolve(config, patch.path);
                    // normalize makes type differences harmless. An Integer 4 in the file equals
                    // the table's 4.0, and a quoted string "true" equals Boolean true, so neither
                    // triggers a rewrite. Only a differing string form causes set to run, for
                    // example 10 against 8 for hopper-transfer.
                    if (current == null || !normalize(current).equals(normalize(patch.value))) {
                        set(config, patch.path, patch.value);
                        changed = true;
                        anyChanged = true;
                        Bukkit.getLogger().info("[ConfigOptimizer] " + fileName + ": "
                                + patch.path + " -> " + patch.value);
                    }
                }

                // The file is dumped only when something changed, which avoids reformatting files
                // that already hold every wanted value.
                if (changed) {
                    // Block flow style with a two-space indent writes nested maps as indented
                    // blocks with one key per line, rather than inline braces.
                    DumperOptions opts = new DumperOptions();
                    opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
                    opts.setPrettyFlow(true);
                    opts.setIndent(2);
                    Representer representer = new Representer(opts);
                    representer.getPropertyUtils().setSkipMissingProperties(true);
                    Yaml yaml = new Yaml(representer, opts);
                    try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                        // The whole in-memory tree is dumped over the original file, so keys that
                        // no patch touched are written back with the values they had when loaded.
                        yaml.dump(config, writer);
                    } catch (IOException e) {
                        Bukkit.getLogger().warning("[ConfigOptimizer] Could not write " + fileName);
                    }
                }
            }
        }

        // True if any file had at least one differing value.
        return anyChanged;
    }

    private Map<String, List<PatchDef>> groupByFile() {
        // LinkedHashMap keeps files in the order they first appear in the table, so logs, backups
        // and writes go server.properties, bukkit.yml, spigot.yml and onward. Only files that have
        // at least one applicable patch get an entry.
        Map<String, List<PatchDef>> grouped = new LinkedHashMap<>();
        for (PatchDef patch : applicable) {
            // Within each list, patches keep their table order. Because the last table entry names
            // config/paper-global.yml, that file gets its own entry after all the other files.
            grouped.computeIfAbsent(patch.fileName, k -> new ArrayList<>()).add(patch);
        }
        return grouped;
    }

    /**
     * Navigates a nested map using dot-separated keys.
     * @return the leaf value, or {@code null} if any part of the path is absent
     */
    private static Object resolve(Map<String, Object> map, String dotPath) {
        // The backslash escape is needed because split takes a regular expression, where a bare
        // dot matches any character. For example, "misc.hopper.ignore-occluding-blocks" splits
        // into misc, hopper and ignore-occluding-blocks. A key that itself contains a dot cannot
        // be addressed with this scheme.
        String[] parts = dotPath.split("\\.");
        Object current = map;
        for (String part : parts) {
            // Walking stops with null when a segment is missing or holds a scalar or list. For
            // example, resolving chunks.delay-chunk-unloads-by when chunks holds a plain string
            // returns null.
            if (!(current instanceof Map<?, ?> m)) return null;
            current = m.get(part);
        }
        // After the last segment this is the leaf. It can itself be a map when the path stops
        // above a scalar, and normalize then compares that map's toString.
        return current;
    }

    /**
     * Sets a value in a nested map, creating intermediate maps as necessary.
     */
    @SuppressWarnings("unchecked")
    private static void set(Map<String, Object> map, String dotPath, Object value) {
        String[] parts = dotPath.split("\\.");
        Map<String, Object> current = map;
        // Every segment except the last names a container. On an empty map, the path
        // armor-stands.tick produces armor-stands mapped to a new map that holds tick.
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (next instanceof Map) {
                current = (Map<String, Object>) next;
            } else {
                Map<String, Object> nested = new LinkedHashMap<>();
                // The new map is stored before descending into it, so it becomes part of the tree
                // that apply later dumps.
                current.put(parts[i], nested);
                current = nested;
            }
        }
        // The leaf is overwritten whatever it held before, including a whole sub-map.
        current.put(parts[parts.length - 1], value);
    }

    /**
     * Normalises a value to a comparable string. Whole numbers are written without a
     * fraction so that e.g. {@code 256} == {@code 256.0}.
     */
    private static String normalize(Object o) {
        if (o == null) return "";
        // numbers are normalised to a plain string
        if (o instanceof Number n) {
            // A number counts as whole when its double and long readings agree. For 4.0, 4.0 == 4
            // holds and the result is "4". For 3.5, 3.5 != 3, so it falls through to "3.5".
            if (n.doubleValue() == n.longValue()) {
                return String.valueOf(n.longValue());   // 256 not 256.0
            }
            // Non-whole numbers are printed through their double value, so a Float or Double of
            // 3.5 from the file and the table's 3.5 both become "3.5".
            return String.valueOf(n.doubleValue());
        }
        // Everything else, Booleans and Strings included, is compared by its trimmed toString. A
        // Boolean false and the string "false" therefore match, and surrounding spaces in a string
        // value are ignored.
        return o.toString().trim();
    }

    // internal patch def
    private record PatchDef(String fileName, String path, Object value, ServerType minServerType) {}
}
