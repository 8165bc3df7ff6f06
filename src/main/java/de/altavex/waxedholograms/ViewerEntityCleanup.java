/*
 * Destroys every viewer entity in all the nested maps. It empties the map first and passes each
 * per-entity RuntimeException to the error handler, so one failure does not stop the rest.
 */
package de.altavex.waxedholograms;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class ViewerEntityCleanup {
    private ViewerEntityCleanup() {
    }

    static <K, V, E> void clear(Map<K, Map<V, E>> entities, BiConsumer<V, E> destroy,
            Consumer<RuntimeException> errors) {
        var pending = new ArrayList<Map.Entry<V, E>>();
        entities.values().forEach(viewers -> viewers.forEach((id, entity) -> pending.add(Map.entry(id, entity))));
        // Clearing before the callbacks leaves the map empty even if a destroy call throws or
        // reads the map.
        entities.clear();
        for (var entry : pending) {
            try {
                destroy.accept(entry.getKey(), entry.getValue());
            } catch (RuntimeException error) {
                errors.accept(error);
            }
        }
    }
}
