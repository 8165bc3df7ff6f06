// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/** A loaded 16x16 column of a world. */
public final class CraftChunk implements Chunk {
    private final CraftWorld world;
    private final int x, z;

    CraftChunk(CraftWorld world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }

    @Override public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    @Override public boolean equals(Object other) { return other instanceof CraftChunk c && c.world == world && c.x == x && c.z == z; }
    @Override public int hashCode() { return world.hashCode() * 31 * 31 + x * 31 + z; }
    @Override public String toString() { return "CraftChunk{" + world.getName() + "," + x + "," + z + "}"; }
}
