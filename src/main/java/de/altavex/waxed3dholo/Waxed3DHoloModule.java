/*
 * Wires up and tears down the integrated 3D hologram module. enable prepares data folders and
 * bundled example models, reads the config, and stops there if the module is disabled. Otherwise
 * it builds storage, the template and palette managers, the renderer and the hologram manager, and
 * loads them. It then registers diagnostics, listeners, the command, the public API service and
 * the repeating global-region tasks for spawning, visibility, reloading, autosave and import
 * scanning. disable closes whatever enable managed to create, null-checking each piece because
 * enable may have returned early.
 */
package de.altavex.waxed3dholo;

import de.altavex.waxed3dholo.api.ThreeDHologramApi;
import de.altavex.waxed3dholo.api.ThreeDHologramApiImpl;
import de.altavex.waxed3dholo.chunk.ThreeDHologramChunkIndex;
import de.altavex.waxed3dholo.command.ThreeDHoloCommand;
import de.altavex.waxed3dholo.config.ThreeDConfig;
import de.altavex.waxed3dholo.editor.ChatInputManager;
import de.altavex.waxed3dholo.editor.EditorChatListener;
import de.altavex.waxed3dholo.editor.ThreeDHologramEditorGui;
import de.altavex.waxed3dholo.importer.ImportWatcher;
import de.altavex.waxed3dholo.importer.ModelImporter;
import de.altavex.waxed3dholo.importer.ModelTemplateManager;
import de.altavex.waxed3dholo.listener.ChunkLifecycleListener;
import de.altavex.waxed3dholo.listener.ViewerListener;
import de.altavex.waxed3dholo.model.ThreeDHologram;
import de.altavex.waxed3dholo.palette.PaletteManager;
import de.altavex.waxed3dholo.renderer.ModelInteractions;
import de.altavex.waxed3dholo.renderer.ModelSceneService;
import de.altavex.waxed3dholo.renderer.ThreeDHologramRenderer;
import de.altavex.waxed3dholo.storage.HologramStorage;
import de.altavex.waxed3dholo.storage.ModelTemplateStorage;
import de.altavex.waxedcore.module.ModulePlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Integrated Waxed3DHolo module.
 */
public final class Waxed3DHoloModule {

    private final ModulePlugin plugin;
    /**
     * These stay null until enable gets past the config check, which is why disable checks each
     * one.
     */
    private ThreeDHologramManager manager;
    private ModelImporter importer;
    private ModelInteractions interactions;
    private ChatInputManager chatInputManager;
    /**
     * Handle from the diagnostics registration; closing it in disable withdraws the model source.
     */
    private AutoCloseable diagnosticRegistration;
    private ModelSceneService sceneService;

    public Waxed3DHoloModule(ModulePlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        // Runs before the config check, so folders and example files are created even when the
        // module is disabled.
        createDataFolders();
        copyExampleModels();

        ThreeDConfig config = new ThreeDConfig(plugin);
        // Returning here leaves every field null and registers no listener, command, service or
        // task.
        if (!config.isEnabled()) {
            plugin.getLogger().info("Integrated Waxed3DHolo is disabled in the config.");
            return;
        }

        HologramStorage hologramStorage = new HologramStorage(plugin.getDataFolder(), plugin.getLogger());
        ModelTemplateStorage templateStorage = new ModelTemplateStorage(plugin.getDataFolder(), plugin.getLogger());
        ModelTemplateManager templateManager = new ModelTemplateManager(templateStorage, plugin.getLogger());
        // Templates and palettes are loaded before the manager and importer that depend on them
        // are built.
        templateManager.loadAll();
        PaletteManager paletteManager = new PaletteManager(plugin.getDataFolder(), plugin.getLogger());
        paletteManager.loadAll();

        ThreeDHologramRenderer renderer = new ThreeDHologramRenderer(plugin);
        sceneService = new ModelSceneService(plugin, renderer);
        manager = new ThreeDHologramManager(plugin, hologramStorage, renderer,
                new ThreeDHologramChunkIndex(), templateManager, config);
        // A load failure throws IllegalStateException out of enable, so nothing after this line is
        // registered.
        manager.loadAll();
        interactions = new ModelInteractions(plugin, manager);
        // The diagnostics service is optional; when it is absent no registration is made and the
        // handle stays null.
        var diagnostics = plugin.getServer().getServicesManager().load(
                de.altavex.waxedcore.diagnostic.Diagnostics.class);
        if (diagnostics != null) {
            diagnosticRegistration = diagnostics.register("model", new de.altavex.waxedcore.diagnostic.Diagnostics.Source() {
                        @Override public Map<String, String> summary() {
                            // Element counts are summed over all models, for example two models
                            // with 3 and 5 elements give models=2 and elements=8.
                            return Map.of("models", String.valueOf(manager.getAll().size()),
                                    "elements", String.valueOf(manager.getAll().stream()
                                            .mapToInt(model -> model.getElements().size()).sum()));
                        }
                        @Override public Set<String> ids() {
                            return manager.getAll().stream().map(ThreeDHologram::getId)
                                    .collect(Collectors.toUnmodifiableSet());
                        }
                        // Unknown ids throw; rendered-elements counts the renderer's entities for
                        // the id, which can differ from the stored element count.
                        @Override public Map<String, String> inspect(String id) {
                            ThreeDHologram model = manager.get(id)
                                    .orElseThrow(() -> new IllegalArgumentException("Model not found: " + id));
                            return Map.of("elements", String.valueOf(model.getElements().size()),
                                    "rendered-elements", String.valueOf(renderer.entitiesOf(id).size()),
                                    "visible", String.valueOf(model.isVisible()));
                        }
                    });
        }

        importer = new ModelImporter(plugin, config, paletteManager, templateManager);
        ImportWatcher importWatcher = new ImportWatcher(plugin, config, importer);
        chatInputManager = new ChatInputManager();
        ThreeDHologramEditorGui editorGui = new ThreeDHologramEditorGui(plugin, manager, chatInputManager);
        plugin.getServer().getPluginManager().registerEvents(editorGui, plugin);
        plugin.getServer().getPluginManager().registerEvents(new EditorChatListener(plugin, chatInputManager), plugin);
        plugin.getServer().getPluginManager().registerEvents(new ChunkLifecycleListener(manager), plugin);

        ThreeDHoloCommand command = new ThreeDHoloCommand(manager, editorGui, importer, interactions);
        // Bukkit returns null for a command not declared in the plugin description, in which case
        // no executor is set.
        var pluginCommand = plugin.getCommand("3dholo");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        }

        // Public API
        ThreeDHologramApiImpl api = new ThreeDHologramApiImpl(manager);
        plugin.getServer().getServicesManager().register(ThreeDHologramApi.class, api, plugin,
                org.bukkit.plugin.ServicePriority.Normal);

        // Schedulers
        int spawnLimit = config.spawnPerTickLimit();
        // Drains up to spawnLimit queued spawns every tick.
        plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> renderer.processQueue(spawnLimit), 1L, 1L);
        // Per-viewer visibility is refreshed every 10 ticks on each player's own scheduler.
        plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task ->
                plugin.getServer().getOnlinePlayers().forEach(player ->
                        player.getScheduler().run(plugin, viewerTask ->
                                renderer.updateVisibility(player), null)), 10L, 10L);
        plugin.getServer().getPluginManager().registerEvents(new ViewerListener(plugin, renderer), plugin);
        // Re-queues spawns for visible holograms in loaded chunks every 40 ticks.
        plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> manager.ensureLoaded(), 40L, 40L);
        // Seconds become ticks at 20 per second with a floor of 20, for example 300 seconds gives
        // 6000 ticks and 0 seconds gives 20.
        long autosaveTicks = Math.max(20L, config.autosaveIntervalSeconds() * 20L);
        plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> manager.saveIfDirty(),
                autosaveTicks, autosaveTicks);
        // The import folder is scanned every 40 ticks only when watching is enabled.
        if (config.watchImportFolder()) {
            plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, task -> importWatcher.scan(), 40L, 40L);
        }

        plugin.getLogger().info("Integrated Waxed3DHolo enabled: " + manager.getAll().size()
                + " 3D hologram(s), " + templateManager.getAll().size() + " model template(s).");
    }

    /**
     * Interaction and scene services, diagnostics, importer and chat input are closed before the
     * manager, which despawns all holograms and saves last.
     */
    public void disable() {
        if (interactions != null) {
            interactions.close();
        }
        if (sceneService != null) {
            sceneService.close();
        }
        try {
            // A failing diagnostics close is logged so that the remaining teardown still runs.
            if (diagnosticRegistration != null) diagnosticRegistration.close();
        } catch (Exception diagnosticError) {
            plugin.getLogger().warning("Model diagnostic cleanup failed: "
                    + diagnosticError.getMessage());
        }
        if (importer != null) {
            importer.close();
        }
        if (chatInputManager != null) {
            chatInputManager.clear();
        }
        if (manager != null) {
            manager.shutdown();
        }
        // Removes every service this plugin registered, including the public API.
        plugin.getServer().getServicesManager().unregisterAll(plugin);
    }

    /**
     * Existing folders are left alone; a folder that cannot be created is logged, not thrown.
     */
    private void createDataFolders() {
        for (String folder : new String[]{"models/imports", "models/converted", "models/failed",
                "models/backups", "models/examples", "palettes", "cache", "logs"}) {
            File dir = new File(plugin.getDataFolder(), folder);
            if (!dir.exists() && !dir.mkdirs()) {
                plugin.getLogger().warning("Could not create directory: " + dir);
            }
        }
    }

    private void copyExampleModels() {
        // Bundled examples go to models/examples; the model files are also placed in models/converted.
        String[] names = {"cube.yml", "sword.yml", "crystal.yml", "crate.yml", "README.txt"};
        File examplesDir = new File(plugin.getDataFolder(), "models/examples");
        File convertedDir = new File(plugin.getDataFolder(), "models/converted");
        for (String name : names) {
            copyResourceIfMissing("models/examples/" + name, new File(examplesDir, name));
            // The README is placed only in the examples folder; the model files also go to the
            // converted folder.
            if (!name.endsWith(".txt")) {
                copyResourceIfMissing("models/examples/" + name, new File(convertedDir, name));
            }
        }
    }

    /**
     * An existing target is never overwritten, so edited copies survive restarts; a missing
     * bundled resource or an IO error is logged, not thrown.
     */
    private void copyResourceIfMissing(String resourcePath, File target) {
        if (target.exists()) {
            return;
        }
        // A null stream is allowed in try-with-resources and is simply not closed.
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                plugin.getLogger().warning("Missing bundled resource: " + resourcePath);
                return;
            }
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            plugin.getLogger().warning("Could not copy bundled resource " + resourcePath + ": " + error.getMessage());
        }
    }
}
