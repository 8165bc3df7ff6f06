/*
 * Gives stable access to Bukkit attributes and sounds whose constant names differ between API
 * versions. It reads a public static field reflectively, trying the current name and then the
 * legacy one. The constants are resolved during class initialisation, so if both names are missing
 * the class fails to initialise. attribute(NamespacedKey) falls back through prefixed variants of
 * vanilla attribute keys.
 */
package de.altavex.waxedcore.bukkit;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;

public final class CompatibleApi {
    private CompatibleApi() {}

    /**
     * Resolved once when the class loads; if neither name exists, the IllegalStateException
     * surfaces as an initialisation error on first use of this class.
     */
    public static final Attribute MAX_HEALTH = attribute("MAX_HEALTH", "GENERIC_MAX_HEALTH");
    public static final Attribute SCALE = attribute("SCALE", "GENERIC_SCALE");
    public static final Attribute ENTITY_INTERACTION_RANGE = attribute(
            "ENTITY_INTERACTION_RANGE",
            "PLAYER_ENTITY_INTERACTION_RANGE");

    private static Attribute attribute(String current, String legacy) {
        return (Attribute) field(Attribute.class, current, legacy);
    }

    @SuppressWarnings("unchecked")
    public static Registry<org.bukkit.Sound> sounds() {
        // Reads SOUND_EVENT if present, otherwise SOUNDS; the cast is unchecked because the field
        // is typed by reflection.
        return (Registry<org.bukkit.Sound>) field(Registry.class, "SOUND_EVENT", "SOUNDS");
    }

    /** Uses Sound.valueOf reflectively. */
    public static Sound legacySound(String name) {
        try {
            return (Sound) Sound.class.getMethod("valueOf", String.class).invoke(null, name);
        } catch (InvocationTargetException failure) {
            // An unknown sound name rethrows the IllegalArgumentException from valueOf itself, so
            // callers see the same exception as a direct valueOf call; other failures are wrapped.
            if (failure.getCause() instanceof IllegalArgumentException invalid) throw invalid;
            throw new IllegalStateException("Cannot resolve sound", failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Sound lookup unavailable", failure);
        }
    }

    /**
     * Resolves old aliases and every current variant of one vanilla
     * Generic/Player/Zombie attribute. This is the only supported fallback family;
     * unknown non-vanilla namespaces remain unresolved rather than being guessed.
     */
    public static Attribute attribute(NamespacedKey key) {
        Attribute exact = Registry.ATTRIBUTE.get(key);
        // Non-minecraft keys return the exact lookup, possibly null, without any fallback.
        if (exact != null || !key.getNamespace().equals("minecraft")) return exact;
        // Example: minecraft:generic.max_health is not found, so the bare name "max_health" is
        // tried as max_health, generic.max_health, player.max_health and zombie.max_health, and
        // the first registered one is returned.
        String bare = key.getKey().replaceFirst("^(generic|player|zombie)\\.", "");
        for (String prefix : new String[] {"", "generic.", "player.", "zombie."}) {
            Attribute current = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(prefix + bare));
            if (current != null) return current;
        }
        return null;
    }

    private static Object field(Class<?> owner, String current, String legacy) {
        try {
            try {
                // The legacy name is tried only on NoSuchFieldException; the error message names
                // only the current field.
                return owner.getField(current).get(null);
            } catch (NoSuchFieldException renamed) {
                return owner.getField(legacy).get(null);
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(
                    "Unsupported Bukkit API field: " + owner.getName() + "." + current, failure);
        }
    }
}
