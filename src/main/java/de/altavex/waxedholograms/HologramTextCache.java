package de.altavex.waxedholograms;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * A bounded cache of parsed MiniMessage text. The key is the final text (lines joined with
 * newlines, placeholders already filled), so the same text is parsed only once. The oldest
 * used entry is dropped when the cache is full. All methods are thread-safe.
 */
final class HologramTextCache {

    private static final int MAX_ENTRIES = 2048;

    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final Map<String, Component> entries = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Component> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    Component render(String text) {
        String key = text == null ? "" : text;
        synchronized (entries) {
            Component cached = entries.get(key);
            if (cached != null) return cached;
        }
        // Parsing runs outside the lock; two threads may parse the same text once each.
        Component parsed = miniMessage.deserialize(key);
        synchronized (entries) {
            entries.put(key, parsed);
        }
        return parsed;
    }

    int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }
}
