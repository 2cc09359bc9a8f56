// Stand-in for the server API: loads a plug-in jar the way a server does, from its plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.jar.JarFile;

import org.yaml.snakeyaml.Yaml;

public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    /**
     * Reads plugin.yml from the jar, loads its main class through a class loader over the jar
     * whose parent is {@code parent}, and gives the plug-in the data folder pluginsFolder/name.
     */
    public static JavaPlugin load(File jar, File pluginsFolder, ClassLoader parent) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (JarFile jarFile = new JarFile(jar)) {
            var entry = jarFile.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new IOException(jar + " holds no plugin.yml");
            }
            try (InputStream in = jarFile.getInputStream(entry)) {
                description = new Yaml().load(in);
            }
        }
        String name = String.valueOf(description.get("name"));
        String main = String.valueOf(description.get("main"));
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, parent);
        JavaPlugin plugin = loader.loadClass(main).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
        return plugin;
    }
}
