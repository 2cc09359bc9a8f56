/*
 * Detects the server type by trying to load a configuration class from each fork. The first class
 * that loads decides the result, and BUKKIT is returned when none load.
 */
package me.lansavex.configOptimizer;

public final class ServerDetector {
    private ServerDetector() {}

    public static ServerType detect() {
        // Checks run from the most derived fork down, because Purpur builds on Paper and Paper on
        // Spigot, so the later classes would also be found.
        try {
            Class.forName("org.purpurmc.purpur.PurpurConfig");
            return ServerType.PURPUR;
        } catch (ClassNotFoundException ignored) {
        }

        try {
            // Paper marker class
            Class.forName("io.papermc.paper.configuration.GlobalConfiguration");
            return ServerType.PAPER;
        } catch (ClassNotFoundException ignored) {
        }

        try {
            Class.forName("org.spigotmc.SpigotConfig");
            return ServerType.SPIGOT;
        } catch (ClassNotFoundException ignored) {
        }

        return ServerType.BUKKIT;
    }
}
