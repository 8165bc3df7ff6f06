// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/** Implemented by JavaPlugin and by the project's ModulePlugin. */
public interface Plugin {
    String getName();
    File getDataFolder();
    boolean isEnabled();
    Logger getLogger();
    FileConfiguration getConfig();
    void saveConfig();
}
