// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;

/** An entity in a world; the server runtime implements it. */
public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean isValid();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    void remove();

    EntityScheduler getScheduler();

    BoundingBox getBoundingBox();

    double getHeight();

    boolean isOnGround();

    float getFallDistance();

    void setFireTicks(int ticks);

    PersistentDataContainer getPersistentDataContainer();

    void customName(Component name);

    void setCustomNameVisible(boolean visible);

    void setGravity(boolean gravity);

    void setPersistent(boolean persistent);

    void setVisibleByDefault(boolean visible);

    void setInvulnerable(boolean invulnerable);

    void setGlowing(boolean glowing);
}
