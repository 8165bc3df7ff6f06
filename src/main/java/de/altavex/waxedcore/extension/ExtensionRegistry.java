/*
 * Holds extensions of one type under namespaced keys. Each registration returns a handle that
 * undoes it.
 */
package de.altavex.waxedcore.extension;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ExtensionRegistry<T> {
    private final Map<String, T> values = new ConcurrentHashMap<>();
    /**
     * Keys need a lowercase namespace, a colon and a path: waxed:npc/skin passes, while Waxed:npc
     * fails. Closing the handle removes the key only while it still maps to this extension.
     */
    public AutoCloseable register(String key, T extension) { if (key == null || !key.matches("[a-z0-9_-]+:[a-z0-9_/-]+")) throw new IllegalArgumentException("Use a namespaced extension key"); Objects.requireNonNull(extension); if (values.putIfAbsent(key, extension) != null) throw new IllegalArgumentException("Extension already registered: " + key); return () -> values.remove(key, extension); }
    public T require(String key) { T value = values.get(key); if (value == null) throw new IllegalArgumentException("Unavailable extension: " + key); return value; }
    public Set<String> keys() { return Set.copyOf(values.keySet()); }
}
