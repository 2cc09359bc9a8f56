/*
 * Runs a one-time optimization pass when the server enables the plugin, unless an
 * OPTIMIZATIONSAPPLIED marker file already exists in the plugin's data folder. It detects the
 * server type, then has PatchManager call backup before apply. Next it writes the marker and
 * schedules a server shutdown. The marker is the only state that stops later startups from
 * repeating the work.
 */
package me.lansavex.configOptimizer;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigOptimizer extends JavaPlugin {

    @Override
    public void onEnable() {
        File markerFile = new File(getDataFolder(), "OPTIMIZATIONSAPPLIED");
        if (markerFile.exists()) {
            getLogger().info("OPTIMIZATIONSAPPLIED marker found — optimizations already applied. Disabling.");
            // The return is needed because disabling the plugin does not end this method, so the
            // backup and apply steps would still run.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        ServerType type = ServerDetector.detect();
        getLogger().info("Detected server type: " + type);

        PatchManager mgr = new PatchManager(getDataFolder(), type);
        getLogger().info("Creating backups...");
        mgr.backup();

        getLogger().info("Applying optimizations...");
        mgr.apply();

        // Create marker file so we don't re-run next startup
        try {
            markerFile.createNewFile();
            getLogger().info("Created OPTIMIZATIONSAPPLIED marker.");
        } catch (IOException e) {
            getLogger().warning("Failed to create marker file: " + e.getMessage());
        }

        // Schedule a shutdown so changes take effect
        getLogger().info("Scheduling restart for changes to take effect...");
        // A delay of 40 ticks is about two seconds at the normal 20 ticks per second, and the task
        // runs on the main server thread.
        Bukkit.getScheduler().scheduleSyncDelayedTask(this, () -> {
            getLogger().info("Restarting server...");
            Bukkit.shutdown();
        }, 40L);
    }

    @Override
    public void onDisable() {
    }
}
