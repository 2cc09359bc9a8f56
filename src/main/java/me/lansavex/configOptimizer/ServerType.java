/*
 * Server types reported by ServerDetector, with BUKKIT as the fallback.
 */
package me.lansavex.configOptimizer;

public enum ServerType {
    BUKKIT,
    SPIGOT,
    PAPER,
    PURPUR
}
