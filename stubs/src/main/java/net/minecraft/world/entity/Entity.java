// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import net.minecraft.network.syncher.SynchedEntityData;

/** The native side of an entity: id, type, position and synced data. */
public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    /** Set by the runtime: makes the Bukkit view of a native entity that has none yet. */
    public static volatile Function<Entity, org.bukkit.entity.Entity> bukkitViews;

    private final int id = IDS.incrementAndGet();
    public final EntityType type;
    protected final SynchedEntityData entityData = new SynchedEntityData();
    public double x, y, z;
    public float yRot, xRot;
    public org.bukkit.entity.Entity bukkitEntity;

    public Entity(EntityType type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    /** The runtime overrides this where an entity's size depends on its state. */
    public void refreshDimensions() {
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public org.bukkit.entity.Entity getBukkitEntity() {
        if (bukkitEntity == null) bukkitEntity = bukkitViews.apply(this);
        return bukkitEntity;
    }
}
