/*
 * Wraps the optional Mannequin entity type. is and templateType detect it by name, with
 * templateType returning null when it is absent. configure and profile reach the Mannequin and
 * ResolvableProfile APIs by reflection and turn any reflective failure into IllegalStateException.
 */
package de.altavex.waxednpc;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** Accesses the Mannequin API reflectively so the plugin loads on servers without it. */
final class OptionalMannequin {
    private OptionalMannequin() {}
    /**
     * Compares by enum name, so the check compiles and runs without a MANNEQUIN constant.
     */
    static boolean is(EntityType type) { return type != null && type.name().equals("MANNEQUIN"); }
    static Class<? extends Entity> templateType() {
        // Null when the server's EntityType has no MANNEQUIN constant.
        try { return EntityType.valueOf("MANNEQUIN").getEntityClass(); }
        catch (IllegalArgumentException unavailable) { return null; }
    }
    static void configure(Entity entity) {
        try {
            Class<?> api = Class.forName("org.bukkit.entity.Mannequin");
            // Makes the mannequin immovable and clears its description; the null is cast to Object
            // so invoke receives one null argument, not a null varargs array.
            api.getMethod("setImmovable", boolean.class).invoke(entity, true);
            api.getMethod("setDescription", Component.class)
                    .invoke(entity, (Object) null);
        } catch (ReflectiveOperationException failure) {
            // Also covers exceptions thrown by the invoked methods, since
            // InvocationTargetException is a ReflectiveOperationException.
            throw new IllegalStateException("Mannequin API unavailable", failure);
        }
    }
    static void profile(Entity entity, UUID uuid, String name,
                        ProfileProperty property) {
        try {
            Class<?> api = Class.forName("io.papermc.paper.datacomponent.item.ResolvableProfile");
            Class<?> builderApi = Class.forName("io.papermc.paper.datacomponent.item."
                    + "ResolvableProfile$Builder");
            // Builds a profile carrying the uuid, name and one property through the static
            // builder, then sets it on the mannequin.
            Object builder = api.getMethod("resolvableProfile").invoke(null);
            builderApi.getMethod("uuid", UUID.class).invoke(builder, uuid);
            builderApi.getMethod("name", String.class).invoke(builder, name);
            builderApi.getMethod("addProperty", ProfileProperty.class).invoke(builder, property);
            Object profile = builderApi.getMethod("build").invoke(builder);
            Class.forName("org.bukkit.entity.Mannequin").getMethod("setProfile", api)
                    .invoke(entity, profile);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Mannequin profile API unavailable", failure);
        }
    }
}
