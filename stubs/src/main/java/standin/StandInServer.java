// Stand-in server: does the host's part for the plug-ins in plugins/ and no more. It loads and
// enables them, then ticks 20 times a second, running scheduled tasks, until Bukkit.shutdown()
// is called or, unlike a real server, no task is pending.
package standin;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer {
    private static final long MILLIS_PER_TICK = 50;

    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private boolean running = true;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        run(new File("plugins"));
    }

    /**
     * Loads and enables each jar in {@code pluginsFolder}, ticks until the server stops, then
     * disables the plug-ins still enabled.
     *
     * @return the tick on which the server stopped
     */
    public static long run(File pluginsFolder) throws Exception {
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        Logger logger = Bukkit.getLogger();
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                server.pluginManager.enablePlugin(
                        JavaPluginLoader.load(jar, pluginsFolder, StandInServer.class.getClassLoader()));
            }
        }
        while (server.running && server.scheduler.hasPending()) {
            Thread.sleep(MILLIS_PER_TICK);
            server.scheduler.tick();
        }
        logger.info("Stopping the server at tick " + server.scheduler.getCurrentTick());
        server.pluginManager.disablePlugins();
        return server.scheduler.getCurrentTick();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public void shutdown() {
        running = false;
    }
}
