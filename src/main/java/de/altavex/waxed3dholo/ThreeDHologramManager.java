/*
 * Keeps the live set of 3D holograms in a map keyed by id, and mirrors it into a chunk index and
 * the renderer's spawned entities, with persistence through the hologram storage. Each mutating
 * call fires a Bukkit event first where one exists and stops on cancellation. It then changes the
 * map, chunk index and renderer together and marks membership as changed. A successful loadAll
 * must come before any save: the loaded flag blocks saving, and the autosave writes only when a
 * hologram reports itself dirty or membership changed.
 */
package de.altavex.waxed3dholo;

import de.altavex.waxed3dholo.chunk.ThreeDHologramChunkIndex;
import de.altavex.waxed3dholo.config.ThreeDConfig;
import de.altavex.waxed3dholo.importer.ModelTemplateManager;
import de.altavex.waxed3dholo.model.ModelTemplate;
import de.altavex.waxed3dholo.model.ThreeDHologram;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;
import de.altavex.waxed3dholo.renderer.ThreeDHologramRenderer;
import de.altavex.waxed3dholo.storage.HologramStorage;
import de.altavex.waxed3dholo.storage.StorageException;
import de.altavex.waxedcore.module.ModulePlugin;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;

public final class ThreeDHologramManager {

    private final ModulePlugin plugin;
    private final HologramStorage storage;
    private final ThreeDHologramRenderer renderer;
    private final ThreeDHologramChunkIndex chunkIndex;
    private final ModelTemplateManager templateManager;
    private final ThreeDConfig config;

    /**
     * Keyed by hologram id and treated as the source of truth that the chunk index and renderer
     * follow; the concurrent map lets the repeating scheduler tasks read it without a lock.
     */
    private final Map<String, ThreeDHologram> holograms = new ConcurrentHashMap<>();
    /**
     * Records changes that per-hologram dirty flags do not cover, such as additions, removals,
     * renames and visibility toggles; it is cleared only by a clean load or a successful save.
     */
    private volatile boolean membershipDirty;
    /**
     * Turns true on the first successful load and is never reset, because a later failed loadAll
     * throws before touching any state.
     */
    private boolean loaded;

    public ThreeDHologramManager(ModulePlugin plugin, HologramStorage storage,
                                 ThreeDHologramRenderer renderer, ThreeDHologramChunkIndex chunkIndex,
                                 ModelTemplateManager templateManager, ThreeDConfig config) {
        this.plugin = plugin;
        this.storage = storage;
        this.renderer = renderer;
        this.chunkIndex = chunkIndex;
        this.templateManager = templateManager;
        this.config = config;
    }

    /**
     * Storage is read before anything is despawned or cleared, so a failed read leaves the current
     * holograms spawned, indexed and unchanged.
     */
    public void loadAll() {
        final Map<String, ThreeDHologram> loaded;
        try {
            loaded = storage.load();
        } catch (StorageException error) {
            throw new IllegalStateException("Could not load 3dholograms.yml; live state preserved.", error);
        }
        // Despawn the previous generation and remove any hologram-tagged orphan
        // entities before the freshly loaded holograms are indexed and spawned.
        for (ThreeDHologram previous : holograms.values()) {
            renderer.despawn(previous);
        }
        // The removal tasks are only scheduled on their region threads here; they have not
        // necessarily run when this call returns.
        cleanupOrphanEntities();
        holograms.clear();
        chunkIndex.clear();
        holograms.putAll(loaded);
        // Set only after the new map contents are in place, so saveAll cannot persist a
        // half-replaced collection.
        this.loaded = true;
        holograms.values().forEach(chunkIndex::index);
        holograms.values().forEach(renderer::spawn);
        membershipDirty = false; // membership == disk after a clean load
        plugin.getLogger().info("Loaded " + holograms.size() + " Waxed3DHolo hologram(s).");
    }

    /**
     * Removes every entity in every loaded chunk of every world whose persistent data holds the
     * renderer's hologram key as a string, whether or not it belongs to a current hologram.
     */
    private void cleanupOrphanEntities() {
        // Folia's entity iterator requires its region thread.
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Each loaded chunk's entities are checked on its owning region.
                Bukkit.getRegionScheduler().execute(plugin, world, chunk.getX(), chunk.getZ(), () -> {
                    for (Entity entity : chunk.getEntities()) {
                        if (entity.getPersistentDataContainer()
                                .has(renderer.hologramKey(), PersistentDataType.STRING)) {
                            entity.remove();
                        }
                    }
                });
            }
        }
    }

    public void saveAll() {
        // An empty but successfully loaded collection is valid deliberate state.
        // A failed load must never be persisted: doing so would replace a
        // damaged on-disk model file with a synthetic empty one.
        if (!loaded) {
            throw new IllegalStateException("Model data has not loaded successfully; saving is blocked");
        }
        try {
            // The live map is handed over, and the membership flag is cleared only after storage
            // reports success, so a failed save leaves it set and the next autosave tries again.
            storage.save(holograms);
            membershipDirty = false;
        } catch (StorageException error) {
            throw new IllegalStateException("Could not save 3dholograms.yml", error);
        }
    }

    /**
     * Queues a spawn for every hologram that is enabled, visible and in a loaded chunk. The module
     * calls this every 40 ticks.
     */
    public void ensureLoaded() {
        for (ThreeDHologram h : holograms.values()) {
            // Shifting a block coordinate right by 4 gives its chunk coordinate and floors
            // negative values, for example x = 37 gives chunk 2 and x = -17 gives chunk -2;
            // disabled or hidden holograms are never queued.
            if (h.isEnabled() && h.isVisible() && h.getLocation().getWorld()
                    .isChunkLoaded(h.getLocation().getBlockX() >> 4, h.getLocation().getBlockZ() >> 4)) {
                renderer.queueSpawn(h);
            }
        }
    }

    /** Periodic autosave: only writes when something actually changed. */
    public void saveIfDirty() {
        // Any single dirty hologram or a membership change is enough to write the whole
        // collection.
        boolean dirty = holograms.values().stream().anyMatch(ThreeDHologram::isDirty) || membershipDirty;
        if (dirty) {
            saveAll();
        }
    }

    public void shutdown() {
        // Every hologram is despawned first, and saving is then skipped when no load succeeded, so
        // shutdown never reaches the exception in saveAll.
        for (ThreeDHologram h : holograms.values()) {
            renderer.despawn(h);
        }
        if (loaded) {
            saveIfDirty();
        }
    }

    public Optional<ThreeDHologram> get(String id) {
        return Optional.ofNullable(holograms.get(id));
    }

    public boolean exists(String id) {
        return holograms.containsKey(id);
    }

    /**
     * Returns the map's live values view, so later additions and removals show through it.
     */
    public Collection<ThreeDHologram> getAll() {
        return holograms.values();
    }

    public ThreeDHologram create(String id, Location location) {
        // The location is cloned so that later changes to the caller's Location do not move the
        // hologram.
        ThreeDHologram hologram = new ThreeDHologram(id, location.clone());
        hologram.setViewRange(config.defaultViewRange());
        var createEvent = new de.altavex.waxed3dholo.event.ThreeDHologramCreateEvent(hologram);
        Bukkit.getPluginManager().callEvent(createEvent);
        // A cancelled create returns null before the map, index or renderer are touched.
        if (createEvent.isCancelled()) {
            return null;
        }
        // The event has already fired for a duplicate id, and then the duplicate throws without
        // replacing the stored hologram.
        if (holograms.putIfAbsent(id, hologram) != null) {
            throw new IllegalArgumentException("Model already exists: " + id);
        }
        membershipDirty = true;
        chunkIndex.index(hologram);
        spawnAndFire(hologram);
        return hologram;
    }

    /**
     * A missing template throws before anything is created; otherwise the template's elements are
     * copied in after create has already spawned the bare hologram.
     */
    public ThreeDHologram createFromTemplate(String id, Location location, String templateName) throws StorageException {
        ModelTemplate template = templateManager.get(templateName)
                .orElseThrow(() -> new StorageException("Model template '" + templateName + "' does not exist."));
        ThreeDHologram hologram = create(id, location);
        if (hologram == null) {
            // A cancelled creation must not fall through to member dereferences.
            return null;
        }
        hologram.setModelTemplate(templateName);
        int i = 0;
        for (ThreeDHologramElement element : template.getElements().values()) {
            // Only blank ids consume the counter: ids "", "arm", "" become element_0, arm,
            // element_1.
            String elementId = element.getId().isBlank() ? "element_" + (i++) : element.getId();
            hologram.addElement(element.copy(elementId));
        }
        // Spawned again because the spawn inside create happened before any element was added.
        renderer.spawn(hologram);
        return hologram;
    }

    public boolean delete(String id) {
        ThreeDHologram hologram = holograms.get(id);
        if (hologram == null) {
            return false;
        }
        var deleteEvent = new de.altavex.waxed3dholo.event.ThreeDHologramDeleteEvent(hologram);
        Bukkit.getPluginManager().callEvent(deleteEvent);
        if (deleteEvent.isCancelled()) {
            return false;
        }
        // The despawn event fires only after the renderer has removed the entities, and the
        // hologram leaves the index before the map.
        renderer.despawn(hologram);
        Bukkit.getPluginManager().callEvent(new de.altavex.waxed3dholo.event.ThreeDHologramDespawnEvent(hologram));
        chunkIndex.remove(hologram);
        holograms.remove(id);
        membershipDirty = true;
        return true;
    }

    public boolean move(String id, Location newLocation) {
        ThreeDHologram hologram = holograms.get(id);
        if (hologram == null) {
            return false;
        }
        // The event receives the current location and a clone of the target, so listeners cannot
        // alter the caller's Location.
        var moveEvent = new de.altavex.waxed3dholo.event.ThreeDHologramMoveEvent(hologram,
                hologram.getLocation(), newLocation.clone());
        Bukkit.getPluginManager().callEvent(moveEvent);
        if (moveEvent.isCancelled()) {
            return false;
        }
        renderer.despawn(hologram);
        // The hologram is unindexed while it still holds the old location and is indexed again
        // once it holds the new one.
        chunkIndex.remove(hologram);
        hologram.setLocation(newLocation.clone());
        chunkIndex.index(hologram);
        spawnAndFire(hologram);
        return true;
    }

    /**
     * Returns null without firing any event when the old id is unknown or the new id is taken;
     * otherwise a new hologram object replaces the old one.
     */
    public ThreeDHologram rename(String oldId, String newId) {
        ThreeDHologram hologram = holograms.get(oldId);
        if (hologram == null || holograms.containsKey(newId)) {
            return null;
        }
        renderer.despawn(hologram);
        chunkIndex.remove(hologram);
        holograms.remove(oldId);
        membershipDirty = true;

        // The old Location instance is passed over without cloning; settings are copied and each
        // element is copied under its existing id.
        ThreeDHologram renamed = new ThreeDHologram(newId, hologram.getLocation());
        renamed.setEnabled(hologram.isEnabled());
        renamed.setModelTemplate(hologram.getModelTemplate());
        renamed.setVisible(hologram.isVisible());
        renamed.setViewRange(hologram.getViewRange());
        renamed.setPersistent(hologram.isPersistent());
        hologram.getElements().values().forEach(element -> renamed.addElement(element.copy(element.getId())));
        holograms.put(newId, renamed);
        chunkIndex.index(renamed);
        spawnAndFire(renamed);
        return renamed;
    }

    public ThreeDHologram clone(String id, String newId) {
        ThreeDHologram original = holograms.get(id);
        // Returns null for an unknown source or a taken target id; the copy gets a cloned location
        // and element copies with the same ids.
        if (original == null || holograms.containsKey(newId)) {
            return null;
        }
        ThreeDHologram copy = new ThreeDHologram(newId, original.getLocation().clone());
        copy.setEnabled(original.isEnabled());
        copy.setModelTemplate(original.getModelTemplate());
        copy.setVisible(original.isVisible());
        copy.setViewRange(original.getViewRange());
        copy.setPersistent(original.isPersistent());
        original.getElements().values().forEach(element -> copy.addElement(element.copy(element.getId())));
        var createEvent = new de.altavex.waxed3dholo.event.ThreeDHologramCreateEvent(copy);
        Bukkit.getPluginManager().callEvent(createEvent);
        // A cancelled clone is discarded before it reaches the map or index.
        if (createEvent.isCancelled()) {
            return null;
        }
        holograms.put(newId, copy);
        membershipDirty = true;
        chunkIndex.index(copy);
        spawnAndFire(copy);
        return copy;
    }

    public void setVisible(String id, boolean visible) {
        // An unknown id is silently ignored.
        ThreeDHologram hologram = holograms.get(id);
        if (hologram == null) {
            return;
        }
        hologram.setVisible(visible);
        // Marked as changed even when the value already matched.
        membershipDirty = true;
        if (visible) {
            spawnAndFire(hologram);
        } else {
            renderer.despawn(hologram);
            Bukkit.getPluginManager().callEvent(new de.altavex.waxed3dholo.event.ThreeDHologramDespawnEvent(hologram));
        }
    }

    public ThreeDHologramRenderer renderer() {
        return renderer;
    }

    public ThreeDHologramChunkIndex chunkIndex() {
        return chunkIndex;
    }

    public ThreeDConfig config() {
        return config;
    }

    public ModelTemplateManager templateManager() {
        return templateManager;
    }

    /**
     * The spawn event fires after the renderer has been asked to spawn the hologram.
     */
    private void spawnAndFire(ThreeDHologram hologram) {
        renderer.spawn(hologram);
        Bukkit.getPluginManager().callEvent(new de.altavex.waxed3dholo.event.ThreeDHologramSpawnEvent(hologram));
    }
}
