// Stand-in for the server API: the base class of a plug-in, given its name, data folder and
// logger by the loader when it is loaded.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

public abstract class JavaPlugin {
    private String name;
    private File dataFolder;
    private Logger logger;

    final void init(String pluginName, File pluginDataFolder) {
        name = pluginName;
        dataFolder = pluginDataFolder;
        logger = Logger.getLogger(pluginName);
    }

    public final String getName() {
        return name;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
