// Stand-in for the server API: the static entry point, with only the members the plug-in calls.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {
    private static final Logger LOGGER = Logger.getLogger("Server");
    private static StandInServer server;

    private Bukkit() {}

    /** Called by the stand-in server when it starts. */
    public static void setServer(StandInServer running) {
        server = running;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static void shutdown() {
        server.shutdown();
    }
}
