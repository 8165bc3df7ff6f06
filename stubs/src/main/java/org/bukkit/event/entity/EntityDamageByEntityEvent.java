// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Damage dealt by another entity, such as a player's melee hit. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity entity, double damage) {
        super(entity, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
