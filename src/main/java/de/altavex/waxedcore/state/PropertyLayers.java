/*
 * Stores string properties per viewer, layer and name, each entry tagged with the owner that wrote
 * it. set refuses to overwrite another owner's entry unless replace is true, and get reads the
 * highest layer holding a value.
 */
package de.altavex.waxedcore.state;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Fixed layer stack; later layers win. Player and Editor entries need a viewer. */
public final class PropertyLayers {
    /**
     * Precedence follows declaration order: get scans from EDITOR down to BASE, so reordering
     * constants changes which value wins.
     */
    public enum Layer {
        BASE,
        STATE,
        PLAYER,
        SCENE,
        EDITOR
    }

    private record Key(UUID viewer, Layer layer, String property) {
    }

    private record Entry(String owner, String value) {
    }

    private final Map<Key, Entry> values = new HashMap<>();

    public synchronized void set(
        UUID viewer,
        Layer layer,
        String owner,
        String property,
        String value,
        boolean replace
    ) {
        Objects.requireNonNull(layer);
        Objects.requireNonNull(owner);
        Objects.requireNonNull(property);
        Objects.requireNonNull(value);
        if (layer == Layer.EDITOR || layer == Layer.PLAYER) {
            if (viewer == null) {
                throw new IllegalArgumentException("Viewer required for " + layer);
            }
        }
        Key key = new Key(viewer, layer, property);
        Entry current = values.get(key);
        // The same owner may always overwrite its own entry.
        if (current != null && !current.owner().equals(owner) && !replace) {
            throw new IllegalStateException("Property owned by " + current.owner());
        }
        values.put(key, new Entry(owner, value));
    }

    public synchronized Optional<String> get(UUID viewer, String property) {
        // In each layer the viewer's own entry beats the global one with a null viewer. Example: a
        // global STATE value a and a PLAYER value b for viewer V give b for V and a for any other
        // viewer.
        for (int i = Layer.values().length - 1; i >= 0; i--) {
            Layer layer = Layer.values()[i];
            Entry entry = values.get(new Key(viewer, layer, property));
            if (entry == null) {
                entry = values.get(new Key(null, layer, property));
            }
            if (entry != null) {
                return Optional.of(entry.value());
            }
        }
        return Optional.empty();
    }

    public synchronized void removeOwner(String owner) {
        values.entrySet().removeIf(e -> e.getValue().owner().equals(owner));
    }

    public synchronized void forgetViewer(UUID viewer) {
        // viewer must be non-null, and global entries stay.
        values.keySet().removeIf(k -> viewer.equals(k.viewer()));
    }

    public synchronized int size() {
        return values.size();
    }
}
