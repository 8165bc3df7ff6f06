/*
 * Lets a module run inside a host JavaPlugin while presenting itself to Bukkit as a separate
 * Plugin, so listeners, services and tasks can be registered and later removed under the module's
 * own identity. Server, logger, description, metadata, commands and lifecycle manager are
 * delegated to the host, while the name, data folder, bundled resources and configuration belong
 * to the module. The host drives the lifecycle through enableModule and disableModule, which run
 * the onEnable and onDisable hooks that subclasses override. Configuration is loaded lazily from
 * the module folder, with the bundled config.yml as defaults.
 */
package de.altavex.waxedcore.module;

import de.altavex.waxedcore.persistence.AtomicYaml;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.HandlerList;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class ModulePlugin implements Plugin {
    private final JavaPlugin owner;
    private final String name;
    /**
     * Prefix joined to every resource path by plain concatenation, so it carries any separator
     * itself, e.g. "chat/" plus "config.yml" reads "chat/config.yml" from the host jar.
     */
    private final String resources;
    private final File folder;
    private FileConfiguration config;
    private boolean enabled;
    protected ModulePlugin(JavaPlugin owner, String name, String resources) {
        this.owner = Objects.requireNonNull(owner);
        this.name = name;
        this.resources = resources;
        // The module folder sits beside the host's data folder and is named after the module: with
        // host folder plugins/Host and name Chat it is plugins/Chat.
        folder = new File(owner.getDataFolder().getParentFile(), name);
    }

    public final JavaPlugin owner() {
        return owner;
    }

    public final void enableModule() {
        // Enabling twice throws. The flag is set before onEnable, so a hook that throws part way
        // still counts as enabled and disableModule will still run its cleanup.
        if (enabled) throw new IllegalStateException(name + " already enabled");
        enabled = true;
        onEnable();
    }

    public final void disableModule() {
        if (!enabled) return;
        // Cleanup is in finally so listeners, services, and global-region and async tasks
        // registered under this module are removed even when onDisable throws; that exception
        // still propagates afterwards.
        try { onDisable(); } finally {
            enabled = false;
            HandlerList.unregisterAll(this);
            getServer().getServicesManager().unregisterAll(this);
            getServer().getGlobalRegionScheduler().cancelTasks(this);
            getServer().getAsyncScheduler().cancelTasks(this);
        }
    }

    @Override public final File getDataFolder() { return folder; }
    @Override public final String getName() { return name; }
    /**
     * Locale.ROOT keeps the lowercase form independent of the server's default locale.
     */
    public final String namespace() { return name.toLowerCase(Locale.ROOT); }
    /**
     * A module reports itself disabled as soon as its host is disabled, even while its own flag is
     * still set.
     */
    @Override public final boolean isEnabled() { return enabled && owner.isEnabled(); }
    public final Server getServer() { return owner.getServer(); }
    public final PluginDescriptionFile getDescription() { return owner.getDescription(); }
    public final PluginMeta getPluginMeta() { return owner.getPluginMeta(); }
    public final PluginLoader getPluginLoader() { return owner.getPluginLoader(); }
    @Override public final Logger getLogger() { return owner.getLogger(); }
    public final boolean isNaggable() { return owner.isNaggable(); }
    public final void setNaggable(boolean value) { owner.setNaggable(value); }
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return owner.getLifecycleManager();
    }
    public final ChunkGenerator getDefaultWorldGenerator(String w, String id) { return null; }
    public final BiomeProvider getDefaultBiomeProvider(String w, String id) { return null; }
    /**
     * Commands are looked up on the host, so only commands the host declares are found.
     */
    public final PluginCommand getCommand(String name) { return owner.getCommand(name); }

    public InputStream getResource(String path) { return owner.getResource(resources + path); }

    /**
     * The first call loads from disk; later calls return the cached object until reloadConfig runs
     * again.
     */
    @Override public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }

    /**
     * Builds a fresh configuration from the file in the module folder if it exists, with the
     * bundled config.yml attached as defaults so absent keys fall back to bundled values. Any read
     * or parse failure is rethrown as IllegalStateException, and since the field is assigned only
     * at the end, the previously loaded configuration stays in place.
     */
    public void reloadConfig() {
        var next = new YamlConfiguration();
        var file = new File(folder, "config.yml");
        try {
            if (file.exists()) next.load(file);
            try (var stream = getResource("config.yml")) {
                if (stream != null) { var defaults = new YamlConfiguration();
                    defaults.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
                    next.setDefaults(defaults); }
            }
        } catch (Exception error) { throw new IllegalStateException("Cannot load " + file, error); }
        config = next;
    }

    @Override public void saveConfig() {
        AtomicYaml.save(folder.toPath().resolve("config.yml"), getConfig());
    }

    /**
     * Copies the bundled config.yml only when no file exists yet, so edits are not overwritten.
     */
    public void saveDefaultConfig() { if (!new File(folder, "config.yml").exists()) saveResource("config.yml", false); }

    public void saveResource(String path, boolean replace) {
        // Both paths are absolute and normalized, so ".." segments are resolved before the
        // containment check: "../Other/x.yml" ends outside the root and is rejected, as is "."
        // which resolves to the root itself.
        var root = folder.toPath().toAbsolutePath().normalize();
        var target = root.resolve(path).normalize();
        if (!target.startsWith(root) || target.equals(root)) throw new IllegalArgumentException("Invalid resource path");
        // When not replacing, an existing file returns early, before the resource is opened, so a
        // missing bundled resource goes unreported in that case.
        if (!replace && Files.exists(target)) return;
        try (var stream = getResource(path)) {
            if (stream == null) throw new IllegalArgumentException("Missing module resource: " + path);
            Files.createDirectories(target.getParent());
            // Without REPLACE_EXISTING the copy fails if the file appeared after the existence
            // check; that IOException is wrapped like any other write failure.
            if (replace) Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING); else Files.copy(stream, target);
        } catch (IOException error) { throw new IllegalStateException("Cannot save " + path, error); }
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return List.of(); }
}
