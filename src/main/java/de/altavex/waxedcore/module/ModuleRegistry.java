/*
 * Keeps module Plugin objects by name. find uses the ModuleRegistry published through the services
 * manager and falls back to the plugin manager when none is published.
 */
package de.altavex.waxedcore.module;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class ModuleRegistry {
    private final Map<String, Plugin> modules = new ConcurrentHashMap<>();
    /**
     * putIfAbsent makes check and insert one atomic step; the first registration wins and a second
     * add with that name throws.
     */
    public void add(String name, Plugin module) { if (modules.putIfAbsent(name, module) != null) throw new IllegalStateException("Duplicate module: " + name); }
    public static Plugin find(String name) {
        var registry = Bukkit.getServicesManager().load(ModuleRegistry.class);
        return registry == null ? Bukkit.getPluginManager().getPlugin(name) : registry.modules.get(name);
    }
    public static boolean enabled(String name) { var module = find(name); return module != null && module.isEnabled(); }
    /**
     * Folder named WaxedCore beside the plugin's data folder, e.g. plugins/Chat becomes
     * plugins/WaxedCore.
     */
    public static Path coreData(Plugin plugin) { return plugin.getDataFolder().toPath().resolveSibling("WaxedCore"); }
}
