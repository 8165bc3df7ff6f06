// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;

/** A player-shaped entity. */
public abstract class Avatar extends Entity {
    /** Skin layer bitmask. */
    public static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = new EntityDataAccessor<>(16, EntityDataSerializers.BYTE);

    protected Avatar(EntityType type) {
        super(type);
    }
}
