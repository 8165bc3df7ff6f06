/*
 * Keeps spawned holograms in step with chunk and world loading. Each handler asks the manager's
 * chunk index for the hologram ids stored under a world name and chunk coordinates. It looks up
 * each id through the manager and passes the hologram to the renderer. Ids that resolve to nothing
 * are skipped.
 */
package de.altavex.waxed3dholo.listener;

import de.altavex.waxed3dholo.ThreeDHologramManager;
import de.altavex.waxed3dholo.model.ThreeDHologram;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public final class ChunkLifecycleListener implements Listener {
    private final ThreeDHologramManager manager;

    public ChunkLifecycleListener(ThreeDHologramManager manager) { this.manager = manager; }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        // Loading a chunk only queues a spawn, and only for holograms that are both enabled and
        // visible.
        for (String id : manager.chunkIndex().get(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())) {
            manager.get(id).ifPresent(hologram -> {
                if (hologram.isEnabled() && hologram.isVisible()) manager.renderer().queueSpawn(hologram);
            });
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // With the config flag off, unloading a chunk leaves its displays in place. With it on,
        // every indexed hologram in the chunk is despawned, whatever its flags.
        if (!manager.config().despawnOnChunkUnload()) return;
        Chunk chunk = event.getChunk();
        for (String id : manager.chunkIndex().get(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())) {
            manager.get(id).ifPresent(hologram -> manager.renderer().despawn(hologram));
        }
    }

    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        String worldName = event.getWorld().getName();
        // Unloading a world despawns every hologram indexed in that world and, unlike chunk
        // unload, ignores the config flag.
        for (String id : manager.chunkIndex().getWorld(worldName)) manager.get(id).ifPresent(this::despawnSafely);
    }

    private void despawnSafely(ThreeDHologram hologram) { manager.renderer().despawn(hologram); }
}
