// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.entity;

/**
 * The entity types the plug-in names in code, plus the mobs that NPCs can be made of
 * ("/npc type villager", and those WaxedHologramLinks.height names). Types are parsed by name
 * with valueOf; each has its own class, which World.spawn finds it by.
 */
public enum EntityType {
    PLAYER(Player.class, true, false),
    MANNEQUIN(Mannequin.class, true, true),
    COW(Cow.class, true, true),
    VILLAGER(Villager.class, true, true),
    ZOMBIE(Zombie.class, true, true),
    CAT(Cat.class, true, true),
    FOX(Fox.class, true, true),
    RABBIT(Rabbit.class, true, true),
    FROG(Frog.class, true, true),
    PHANTOM(Phantom.class, true, true),
    BEE(Bee.class, true, true),
    DOLPHIN(Dolphin.class, true, true),
    ALLAY(Allay.class, true, true),
    CHICKEN(Chicken.class, true, true),
    PIG(Pig.class, true, true),
    SPIDER(Spider.class, true, true),
    PARROT(Parrot.class, true, true),
    BAT(Bat.class, true, true),
    SHEEP(Sheep.class, true, true),
    GOAT(Goat.class, true, true),
    POLAR_BEAR(PolarBear.class, true, true),
    CREEPER(Creeper.class, true, true),
    CAMEL(Camel.class, true, true),
    ENDERMAN(Enderman.class, true, true),
    IRON_GOLEM(IronGolem.class, true, true),
    SKELETON(Skeleton.class, true, true),
    WITCH(Witch.class, true, true),
    PIGLIN(Piglin.class, true, true),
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
