/*
 * Keeps the model templates, keyed by name, in an in-memory map in front of ModelTemplateStorage.
 * loadAll refills the map from storage, and get, getAll and exists read only from the map. save
 * and delete change storage first and update the map only after storage succeeded. The map is
 * concurrent, so callers on other threads, such as ModelImporter's exists check, need no extra
 * locking.
 */
package de.altavex.waxed3dholo.importer;

import de.altavex.waxed3dholo.model.ModelTemplate;
import de.altavex.waxed3dholo.storage.ModelTemplateStorage;
import de.altavex.waxed3dholo.storage.StorageException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Verwaltet geladene Modell-Templates im Speicher (Delegation an den Storage).
 */
public final class ModelTemplateManager {

    private final ModelTemplateStorage storage;
    private final Logger logger;
    private final Map<String, ModelTemplate> cache = new ConcurrentHashMap<>();

    public ModelTemplateManager(ModelTemplateStorage storage, Logger logger) {
        this.storage = storage;
        this.logger = logger;
    }

    public void loadAll() {
        // Cleared first so that templates removed from storage since the last load do not stay
        // cached.
        cache.clear();
        for (ModelTemplate template : storage.loadAll()) {
            // A later template with the same name replaces an earlier one, so the logged count is
            // the number of distinct names.
            cache.put(template.getName(), template);
        }
        logger.info("Loaded " + cache.size() + " model template(s).");
    }

    public Optional<ModelTemplate> get(String name) {
        return Optional.ofNullable(cache.get(name));
    }

    public Collection<ModelTemplate> getAll() {
        // Returns an unmodifiable snapshot, so later saves or deletes do not change a collection
        // already handed out.
        return List.copyOf(cache.values());
    }

    public boolean exists(String name) {
        return cache.containsKey(name);
    }

    public void save(ModelTemplate template, boolean backupBeforeOverwrite) throws StorageException {
        // If storage.save throws, the cache keeps the template it held before.
        storage.save(template, backupBeforeOverwrite);
        cache.put(template.getName(), template);
    }

    public boolean delete(String name) {
        // When storage reports that nothing was deleted, the cache entry is left in place and
        // false is returned.
        if (!storage.delete(name)) {
            return false;
        }
        cache.remove(name);
        return true;
    }
}
