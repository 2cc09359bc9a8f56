// Stand-in for the server API: keeps the enabled plug-ins, enables and disables them.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final List<JavaPlugin> enabled = new ArrayList<>();

    public void enablePlugin(JavaPlugin plugin) {
        Bukkit.getLogger().info("Enabling " + plugin.getName());
        enabled.add(plugin);
        plugin.onEnable();
    }

    /** Calls onDisable and drops the plug-in's pending tasks; a plug-in already disabled is left alone. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        Bukkit.getLogger().info("Disabling " + plugin.getName());
        Bukkit.getScheduler().cancelTasks(plugin);
        plugin.onDisable();
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : List.copyOf(enabled)) {
            disablePlugin(plugin);
        }
    }
}
