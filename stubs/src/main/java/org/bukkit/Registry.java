// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.attribute.Attribute;

/** Keyed entries by key; each registry here lists the constants of its type. */
public interface Registry<T> extends Iterable<T> {
    Registry<Attribute> ATTRIBUTE = constantsOf(Attribute.class);
    Registry<Sound> SOUNDS = constantsOf(Sound.class);

    T get(NamespacedKey key);

    /**
     * Holds only the public static constants its type declares, found by reflection, whereas
     * Bukkit's registries come from the server.
     */
    private static <T extends Keyed> Registry<T> constantsOf(Class<T> type) {
        Map<NamespacedKey, T> entries = new LinkedHashMap<>();
        for (Field field : type.getFields()) {
            if (field.getType() != type || !Modifier.isStatic(field.getModifiers())) continue;
            try {
                T value = type.cast(field.get(null));
                entries.put(value.getKey(), value);
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        Map<NamespacedKey, T> view = Collections.unmodifiableMap(entries);
        return new Registry<>() {
            @Override public T get(NamespacedKey key) { return view.get(key); }
            @Override public Iterator<T> iterator() { return view.values().iterator(); }
        };
    }
}
