/*
 * Tracks which objects each viewer sees and which viewers see each object, keeping two maps as
 * mirror images under one lock so every show or hide updates both sides together.
 */
package de.altavex.waxedcore.viewer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Bidirectional per-player visibility ledger. */
public final class ViewerRegistry<K> {
    /**
     * Empty sets are dropped from both maps by hide, so a key present here always maps to at least
     * one entry.
     */
    private final Map<UUID, Set<K>> objects = new HashMap<>();
    private final Map<K, Set<UUID>> viewers = new HashMap<>();

    public synchronized void show(UUID viewer, K id) {
        objects.computeIfAbsent(viewer, ignored -> new HashSet<>()).add(id);
        viewers.computeIfAbsent(id, ignored -> new HashSet<>()).add(viewer);
    }

    public synchronized void hide(UUID viewer, K id) {
        Set<K> ids = objects.get(viewer);
        if (ids != null) {
            ids.remove(id);
            if (ids.isEmpty()) objects.remove(viewer);
        }
        Set<UUID> audience = viewers.get(id);
        if (audience != null) {
            audience.remove(viewer);
            if (audience.isEmpty()) viewers.remove(id);
        }
    }

    /**
     * Returns an immutable copy, so callers can iterate while the registry keeps changing.
     */
    public synchronized Set<K> objects(UUID viewer) {
        return Set.copyOf(objects.getOrDefault(viewer, Set.of()));
    }

    public synchronized Set<UUID> viewers(K id) {
        return Set.copyOf(viewers.getOrDefault(id, Set.of()));
    }

    /**
     * Iterates a copy, so hide can shrink the live set mid-loop without a
     * ConcurrentModificationException.
     */
    public synchronized void forget(UUID viewer) {
        for (K id : objects(viewer)) hide(viewer, id);
    }

    /**
     * Mirror of forget: removes the object from every viewer that currently sees it.
     */
    public synchronized void remove(K id) {
        for (UUID viewer : viewers(id)) hide(viewer, id);
    }

    public synchronized void clear() {
        objects.clear();
        viewers.clear();
    }
}
