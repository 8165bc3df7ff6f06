// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Entity attributes by their current names; Registry.ATTRIBUTE lists them by key. */
public interface Attribute extends Keyed {
    Attribute MAX_HEALTH = () -> NamespacedKey.minecraft("max_health");
    Attribute MOVEMENT_SPEED = () -> NamespacedKey.minecraft("movement_speed");
    Attribute SCALE = () -> NamespacedKey.minecraft("scale");
    Attribute ENTITY_INTERACTION_RANGE = () -> NamespacedKey.minecraft("entity_interaction_range");
}
