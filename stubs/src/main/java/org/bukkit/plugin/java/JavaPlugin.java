// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

/**
 * A plug-in's main class. The server creates it with the no-argument constructor, then calls
 * {@link #init} once, then onLoad, then setEnabled(true) (which runs onEnable) and, at stop,
 * setEnabled(false) (which runs onDisable).
 */
public abstract class JavaPlugin implements Plugin {
    private final LifecycleEventManager<Plugin> lifecycle = new LifecycleEventManager<>() {};
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private boolean naggable = true;

    /** Called once by the server before onLoad: the server, the plugin.yml values and plugins/<name>. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        if (this.server != null) throw new IllegalStateException("Plugin already initialized");
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(description.getName());
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    /** Flips the state and runs onEnable or onDisable; setting the current state does nothing. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return description.getName(); }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    public final Server getServer() { return server; }
    public final PluginDescriptionFile getDescription() { return description; }
    public final PluginMeta getPluginMeta() { return description; }
    /** The stand-in server has no loader objects. */
    public final PluginLoader getPluginLoader() { return null; }
    public final LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }
    public final boolean isNaggable() { return naggable; }
    public final void setNaggable(boolean naggable) { this.naggable = naggable; }

    /** The command (or alias) this plug-in declares in plugin.yml, or null; another plug-in's is not answered. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        if (command == null || command.getPlugin() != this) command = server.getPluginCommand(getName() + ":" + name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** A file bundled with the plug-in, read through its class loader, or null. */
    public InputStream getResource(String path) {
        URL url = getClass().getClassLoader().getResource(path);
        if (url == null) return null;
        try {
            var connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException error) {
            return null;
        }
    }

    /** config.yml in the data folder, with the bundled config.yml as defaults; loaded on first use. */
    @Override public FileConfiguration getConfig() {
        if (config == null) config = loadConfig();
        return config;
    }

    private FileConfiguration loadConfig() {
        var next = new YamlConfiguration();
        var file = new File(dataFolder, "config.yml");
        try {
            if (file.exists()) next.load(file);
            try (var stream = getResource("config.yml")) {
                if (stream != null) {
                    var defaults = new YamlConfiguration();
                    defaults.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
                    next.setDefaults(defaults);
                }
            }
        } catch (Exception error) {
            logger.severe("Cannot load " + file + ": " + error);
        }
        return next;
    }

    @Override public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException error) {
            logger.severe("Could not save config to " + new File(dataFolder, "config.yml") + ": " + error);
        }
    }
}
