// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.entity;

/**
 * The entity types the plug-in names in code, plus a few mobs that NPCs can be made of
 * ("/npc type villager"). Types are parsed by name with valueOf.
 */
public enum EntityType {
    PLAYER(Player.class, true, false),
    MANNEQUIN(Mannequin.class, true, true),
    COW(Cow.class, true, true),
    VILLAGER(Villager.class, true, true),
    ZOMBIE(Zombie.class, true, true),
    END_CRYSTAL(EnderCrystal.class, false, true),
    INTERACTION(Entity.class, false, true),
    TEXT_DISPLAY(Display.class, false, true),
    BLOCK_DISPLAY(Display.class, false, true),
    ITEM_DISPLAY(ItemDisplay.class, false, true);

    private final Class<? extends Entity> entityClass;
    private final boolean alive;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> entityClass, boolean alive, boolean spawnable) {
        this.entityClass = entityClass;
        this.alive = alive;
        this.spawnable = spawnable;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }

    /** True for living entities (mobs and players). */
    public boolean isAlive() { return alive; }

    /** True when a plug-in may spawn it into a world; players join instead. */
    public boolean isSpawnable() { return spawnable; }
}
