// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Tasks for the region that owns a chunk or location. */
public interface RegionScheduler {
    void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run);
    void execute(Plugin plugin, Location location, Runnable run);
    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
}
