// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit;

import org.bukkit.entity.Entity;

/** Implemented by the stand-in runtime in org.bukkit.craftbukkit. */
public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Entity[] getEntities();
}
