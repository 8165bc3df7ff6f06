/*
 * Starts the bundled plugin as one JAR, refusing to start while any of the separate older plugins
 * is loaded. It builds a module registry, publishes it as a Bukkit service, runs the core's own
 * enable, then creates and enables the NPC and hologram modules. A failure during enable is logged
 * and disables the plugin. Shutdown stops holograms, then NPCs, then the core, and each step runs
 * even if an earlier one throws.
 */
package de.altavex.waxedstudio;

import de.altavex.waxedcore.WaxedCorePlugin;
import de.altavex.waxedcore.module.ModulePlugin;
import de.altavex.waxedcore.module.ModuleRegistry;
import de.altavex.waxedholograms.WaxedHologramsPlugin;
import de.altavex.waxednpc.WaxedNpcPluginV116;

import java.util.Set;
import java.util.logging.Level;

import org.bukkit.plugin.ServicePriority;

public final class WaxedStudioPlugin extends WaxedCorePlugin {
    private ModulePlugin npcs;
    private ModulePlugin holograms;

    @Override public void onEnable() {
        for (var plugin : getServer().getPluginManager().getPlugins()) {
            if (Set.of("WaxedCore", "WaxedNPC", "WaxedHolograms", "WaxedKeyHolo").contains(plugin.getName())) {
                getLogger().severe("Remove the old Waxed plugin JARs before installing WaxedStudio. Keep their data folders.");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        }
        try {
            var registry = new ModuleRegistry();
            // The core registers itself, and the registry is published before super.onEnable runs.
            registry.add("WaxedCore", this);
            getServer().getServicesManager().register(ModuleRegistry.class, registry, this, ServicePriority.Normal);
            super.onEnable();
            npcs = new WaxedNpcPluginV116(this);
            holograms = new WaxedHologramsPlugin(this);
            registry.add("WaxedNPC", npcs);
            registry.add("WaxedHolograms", holograms);
            // The holograms module is also registered under the WaxedKeyHolo name.
            registry.add("WaxedKeyHolo", holograms);
            npcs.enableModule();
            holograms.enableModule();
            getLogger().info("WaxedStudio enabled: NPCs, holograms, 3D models, scenes and internal packets.");
        } catch (RuntimeException | Error failure) {
            getLogger().log(Level.SEVERE, "WaxedStudio startup failed", failure);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override public void onDisable() {
        try {
            stop(holograms);
        } finally {
            try {
                stop(npcs);
            } finally {
                super.onDisable();
            }
        }
    }

    private void stop(ModulePlugin module) {
        // A module is null when onEnable returned or failed before creating it.
        if (module == null) return;
        try {
            module.disableModule();
        } catch (RuntimeException | Error failure) {
            getLogger().log(Level.SEVERE, "Module cleanup failed: " + module.getName(), failure);
        }
    }

}
