// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    AttributeInstance getAttribute(Attribute attribute);

    EntityEquipment getEquipment();

    double getEyeHeight();

    Location getEyeLocation();

    float getBodyYaw();

    boolean isJumping();

    /** The sound this entity makes when hurt, or null. */
    Sound getHurtSound();

    void attack(Entity target);

    void setAI(boolean ai);

    void setCollidable(boolean collidable);

    void setRemoveWhenFarAway(boolean remove);

    void setSilent(boolean silent);
}
