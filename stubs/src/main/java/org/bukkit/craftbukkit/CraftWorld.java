// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * A flat world: solid below y=64, air above. Chunks within {@link #VIEW} chunks of a player are
 * loaded; a player crossing a chunk border loads and unloads chunks with their events.
 */
public final class CraftWorld implements World {
    /**
     * Ground is a flat plane at a fixed height, unlike a Paper world, whose terrain comes from its
     * generator and saved chunks.
     */
    public static final int GROUND = 64;
    /**
     * Chunks stay loaded within this fixed radius around players, unlike Paper, where the view
     * distance comes from server and world settings.
     */
    public static final int VIEW = 2;

    private final CraftServer server;
    private final String name;
    private final UUID id;
    private final ServerLevel handle;
    private final Map<Integer, CraftEntity> entities = new java.util.concurrent.ConcurrentSkipListMap<>();
    private final Map<Long, CraftChunk> loaded = new java.util.concurrent.ConcurrentSkipListMap<>();

    CraftWorld(CraftServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.handle = new ServerLevel(server.handle());
    }

    public ServerLevel getHandle() { return handle; }
    @Override public String getName() { return name; }
    @Override public UUID getUID() { return id; }
    /**
     * Always this fixed point, unlike Paper, where setSpawnLocation can move a world's spawn.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, GROUND, 0.5); }

    /** True inside the ground. */
    public boolean isSolid(double x, double y, double z) { return y < GROUND; }

    /** A block is passable when it is not inside the ground. */
    @Override public org.bukkit.block.Block getBlockAt(int x, int y, int z) { return () -> !isSolid(x, y, z); }

    // ---- entities -----------------------------------------------------------------------------

    public void addEntity(CraftEntity entity) { entity.setValid(true); entities.put(entity.getEntityId(), entity); }
    public void removeEntity(CraftEntity entity) { entities.remove(entity.getEntityId(), entity); }
    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    @Override public <T extends Entity> T spawn(Location location, Class<T> type, boolean randomizeData, Consumer<? super T> function) {
        var at = location.clone();
        if (at.getWorld() == null) at = new Location(this, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
        CraftEntity entity = CraftEntity.create(server, type, at);
        T typed = type.cast(entity);
        if (function != null) function.accept(typed);
        if (entity instanceof LivingEntity) {
            var event = new CreatureSpawnEvent();
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) return typed;
        }
        addEntity(entity);
        return typed;
    }

    // ---- chunks -------------------------------------------------------------------------------

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    @Override public Chunk[] getLoadedChunks() { return loaded.values().toArray(new Chunk[0]); }
    @Override public boolean isChunkLoaded(int x, int z) { return loaded.containsKey(key(x, z)); }

    /** Loads the chunks around this world's players and unloads the rest, with their events. */
    public void updateChunks() {
        Map<Long, int[]> wanted = new TreeMap<>();
        for (var player : server.getOnlinePlayers()) {
            if (player.getWorld() != this) continue;
            int cx = player.getLocation().getBlockX() >> 4, cz = player.getLocation().getBlockZ() >> 4;
            for (int x = cx - VIEW; x <= cx + VIEW; x++)
                for (int z = cz - VIEW; z <= cz + VIEW; z++) wanted.put(key(x, z), new int[]{x, z});
        }
        for (var chunk : new ArrayList<>(loaded.values())) {
            if (wanted.containsKey(key(chunk.getX(), chunk.getZ()))) continue;
            server.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
            loaded.remove(key(chunk.getX(), chunk.getZ()));
        }
        for (var entry : wanted.entrySet()) {
            if (loaded.containsKey(entry.getKey())) continue;
            var chunk = new CraftChunk(this, entry.getValue()[0], entry.getValue()[1]);
            loaded.put(entry.getKey(), chunk);
            server.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
    }

    // ---- blocks -------------------------------------------------------------------------------

    /** The ground is the only block: a ray going down from the air hits its top at y=64. */
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                                  FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        // Only the ground plane is tested, and the fluid mode and passable flag are ignored; Paper
        // traces real blocks and also reports the hit block and face.
        double length = direction.length();
        if (length == 0 || !Double.isFinite(length) || maxDistance < 0) return null;
        if (start.getY() < GROUND) return new RayTraceResult(start.toVector());
        double dy = direction.getY() / length;
        if (dy >= 0) return null;
        double distance = (start.getY() - GROUND) / -dy;
        if (distance > maxDistance) return null;
        return new RayTraceResult(start.toVector().add(direction.clone().multiply(distance / length)));
    }

    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }
}
