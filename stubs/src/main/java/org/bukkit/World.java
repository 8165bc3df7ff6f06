// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit;

import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.generator.WorldInfo;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Implemented by the stand-in runtime in org.bukkit.craftbukkit. */
public interface World extends WorldInfo {
    Chunk[] getLoadedChunks();
    boolean isChunkLoaded(int x, int z);
    Block getBlockAt(int x, int y, int z);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);
    <T extends Entity> T spawn(Location location, Class<T> type, boolean randomizeData, Consumer<? super T> function);
}
