// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;

/** An entity in a world: a native handle (id, position) and the Bukkit state the code sets. */
public class CraftEntity implements Entity {
    protected final CraftServer server;
    protected final net.minecraft.world.entity.Entity handle;
    protected final EntityType type;
    protected final UUID id;
    protected CraftWorld world;
    protected double x, y, z;
    protected float yaw, pitch;
    protected boolean valid;
    private final java.util.function.BooleanSupplier alive = this::isValid;
    private final EntityScheduler scheduler;
    private final CraftPersistentData data = new CraftPersistentData();

    protected CraftEntity(CraftServer server, net.minecraft.world.entity.Entity handle, EntityType type, UUID id, Location at) {
        this.server = server;
        this.handle = handle;
        this.type = type;
        this.id = id;
        this.world = (CraftWorld) at.getWorld();
        this.scheduler = server.scheduler().entity(alive);
        handle.bukkitEntity = this;
        place(at);
    }

    /** The Bukkit view of a native entity made outside the runtime (e.g. a player template). */
    public static Entity view(net.minecraft.world.entity.Entity handle) {
        var server = (CraftServer) Bukkit.getServer();
        World world = server.getWorlds().get(0);
        if (handle instanceof ServerPlayer player)
            for (var candidate : server.getWorlds()) if (((CraftWorld) candidate).getHandle() == player.level) world = candidate;
        var at = new Location(world, handle.x, handle.y, handle.z, handle.yRot, handle.xRot);
        if (handle instanceof ServerPlayer player)
            return new CraftPlayer(server, player, at);
        var type = EntityType.valueOf(handle.type.name());
        return create(server, type, handle, at);
    }

    /** A new entity of the type (not yet in a world's entity list). */
    static CraftEntity create(CraftServer server, EntityType type, net.minecraft.world.entity.Entity handle, Location at) {
        var id = UUID.randomUUID();
        return switch (type) {
            case MANNEQUIN -> new CraftLivingEntity.Mannequin(server, handle, id, at);
            case COW -> new CraftLivingEntity.Cow(server, handle, id, at);
            case VILLAGER -> new CraftLivingEntity.Villager(server, handle, id, at);
            case ZOMBIE -> new CraftLivingEntity.Zombie(server, handle, id, at);
            case CAT -> new CraftLivingEntity.Cat(server, handle, id, at);
            case FOX -> new CraftLivingEntity.Fox(server, handle, id, at);
            case RABBIT -> new CraftLivingEntity.Rabbit(server, handle, id, at);
            case FROG -> new CraftLivingEntity.Frog(server, handle, id, at);
            case PHANTOM -> new CraftLivingEntity.Phantom(server, handle, id, at);
            case BEE -> new CraftLivingEntity.Bee(server, handle, id, at);
            case DOLPHIN -> new CraftLivingEntity.Dolphin(server, handle, id, at);
            case ALLAY -> new CraftLivingEntity.Allay(server, handle, id, at);
            case CHICKEN -> new CraftLivingEntity.Chicken(server, handle, id, at);
            case PIG -> new CraftLivingEntity.Pig(server, handle, id, at);
            case SPIDER -> new CraftLivingEntity.Spider(server, handle, id, at);
            case PARROT -> new CraftLivingEntity.Parrot(server, handle, id, at);
            case BAT -> new CraftLivingEntity.Bat(server, handle, id, at);
            case SHEEP -> new CraftLivingEntity.Sheep(server, handle, id, at);
            case GOAT -> new CraftLivingEntity.Goat(server, handle, id, at);
            case POLAR_BEAR -> new CraftLivingEntity.PolarBear(server, handle, id, at);
            case CREEPER -> new CraftLivingEntity.Creeper(server, handle, id, at);
            case CAMEL -> new CraftLivingEntity.Camel(server, handle, id, at);
            case ENDERMAN -> new CraftLivingEntity.Enderman(server, handle, id, at);
            case IRON_GOLEM -> new CraftLivingEntity.IronGolem(server, handle, id, at);
            case SKELETON -> new CraftLivingEntity.Skeleton(server, handle, id, at);
            case WITCH -> new CraftLivingEntity.Witch(server, handle, id, at);
            case PIGLIN -> new CraftLivingEntity.Piglin(server, handle, id, at);
            case END_CRYSTAL -> new EnderCrystal(server, handle, id, at);
            case TEXT_DISPLAY, BLOCK_DISPLAY -> new Display(server, handle, type, id, at);
            case ITEM_DISPLAY -> new ItemDisplay(server, handle, id, at);
            case INTERACTION -> new CraftEntity(server, handle, type, id, at);
            case PLAYER -> throw new IllegalArgumentException("Players join; they are not spawned");
        };
    }

    /** Spawns a new entity of the Bukkit class into the world (see CraftWorld.spawn). */
    public static CraftEntity create(CraftServer server, Class<?> bukkitClass, Location at) {
        EntityType type = null;
        for (var candidate : EntityType.values())
            if (candidate.isSpawnable() && candidate.getEntityClass() == bukkitClass) { type = candidate; break; }
        if (type == null) throw new IllegalArgumentException("Cannot spawn an entity for " + bukkitClass.getName());
        var handle = new net.minecraft.world.entity.Entity(CraftEntityType.bukkitToMinecraft(type));
        return create(server, type, handle, at);
    }

    protected void place(Location at) {
        x = at.getX(); y = at.getY(); z = at.getZ(); yaw = at.getYaw(); pitch = at.getPitch();
        handle.setPos(x, y, z);
        handle.setRot(yaw, pitch);
    }

    public net.minecraft.world.entity.Entity getHandle() { return handle; }
    public int getEntityId() { return handle.getId(); }
    public void setValid(boolean valid) { this.valid = valid; }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }
    @Override public World getWorld() { return world; }
    @Override public boolean isValid() { return valid; }

    @Override public boolean teleport(Location location) {
        if (!valid) return false;
        var from = world;
        place(location);
        if (location.getWorld() != null && location.getWorld() != from) { from.removeEntity(this); world = (CraftWorld) location.getWorld(); world.addEntity(this); }
        return true;
    }

    /**
     * Completes at once with the result of the plain teleport, whereas Paper's future can finish
     * later, once the target chunks are loaded.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location location) { return CompletableFuture.completedFuture(teleport(location)); }

    @Override public void remove() {
        if (!valid) return;
        valid = false;
        world.removeEntity(this);
        retireTasks();
    }

    /** The entity has left: its waiting tasks run their retired callbacks instead. */
    protected void retireTasks() { server.scheduler().retire(alive); }

    @Override public EntityScheduler getScheduler() { return scheduler; }

    /** Width and height at scale 1, by type. */
    protected double baseWidth() {
        return switch (type) {
            case ALLAY -> 0.35; case RABBIT, CHICKEN -> 0.4; case FROG, PARROT, BAT -> 0.5; case BEE -> 0.7;
            case COW, PHANTOM, DOLPHIN, PIG, SHEEP, GOAT -> 0.9; case SPIDER, POLAR_BEAR, IRON_GOLEM -> 1.4; case CAMEL -> 1.7;
            case END_CRYSTAL -> 2.0; case INTERACTION -> 1.0; case TEXT_DISPLAY, BLOCK_DISPLAY, ITEM_DISPLAY -> 0.0; default -> 0.6; };
    }
    protected double baseHeight() {
        return switch (type) {
            case PLAYER, MANNEQUIN -> 1.8; case VILLAGER, ZOMBIE, WITCH, PIGLIN -> 1.95; case SKELETON -> 1.99; case COW, POLAR_BEAR -> 1.4;
            case RABBIT, FROG, PHANTOM -> 0.5; case BEE, DOLPHIN, ALLAY -> 0.6; case CAT, FOX, CHICKEN -> 0.7; case PIG, SPIDER, PARROT, BAT -> 0.9;
            case SHEEP, GOAT -> 1.3; case CREEPER -> 1.7; case CAMEL -> 2.375; case IRON_GOLEM -> 2.7; case ENDERMAN -> 2.9;
            case END_CRYSTAL -> 2.0; case INTERACTION -> 1.0; case TEXT_DISPLAY, BLOCK_DISPLAY, ITEM_DISPLAY -> 0.0; };
    }
    protected double scale() { return 1.0; }

    @Override public BoundingBox getBoundingBox() {
        double half = baseWidth() * scale() / 2;
        return new BoundingBox(x - half, y, z - half, x + half, y + getHeight(), z + half);
    }
    @Override public double getHeight() { return baseHeight() * scale(); }
    /**
     * This looks for a solid block just under the feet instead of reading the on-ground flag that
     * the server's physics keeps.
     */
    @Override public boolean isOnGround() { return world.isSolid(x, y - 0.001, z); }
    /**
     * Always 0 here, while the server reports how far the entity has fallen.
     */
    @Override public float getFallDistance() { return 0F; }
    /**
     * Ignored here, whereas the server sets the entity burning for that many ticks.
     */
    @Override public void setFireTicks(int ticks) { }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    /**
     * A null name is ignored here and the old name stays, whereas Paper clears the custom name on
     * null.
     */
    @Override public void customName(Component name) { if (name != null) data(2, net.minecraft.network.syncher.EntityDataSerializers.COMPONENT, new net.minecraft.network.chat.Component(name)); }
    @Override public void setCustomNameVisible(boolean visible) { data(3, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN, visible); }
    /**
     * This setter and the next three do nothing here, while the server changes gravity, saving,
     * default visibility and invulnerability.
     */
    @Override public void setGravity(boolean gravity) { }
    @Override public void setPersistent(boolean persistent) { }
    @Override public void setVisibleByDefault(boolean visible) { }
    @Override public void setInvulnerable(boolean invulnerable) { }
    /**
     * Writes the whole flags byte, so every flag other than glowing is set to 0, whereas the
     * server changes only the glowing bit.
     */
    @Override public void setGlowing(boolean glowing) { data(0, net.minecraft.network.syncher.EntityDataSerializers.BYTE, (byte) (glowing ? 0x40 : 0)); }

    /** Synced state the client sees: 0 = flags (0x40 glowing), 2 = custom name, 3 = name visible, 17 = a mannequin's profile. */
    protected <T> void data(int index, net.minecraft.network.syncher.EntityDataSerializer<T> serializer, T value) {
        handle.getEntityData().set(new net.minecraft.network.syncher.EntityDataAccessor<>(index, serializer), value);
    }

    @Override public String toString() { return getClass().getSimpleName() + "{id=" + getEntityId() + ",type=" + type + "}"; }

    static final class EnderCrystal extends CraftEntity implements org.bukkit.entity.EnderCrystal {
        EnderCrystal(CraftServer server, net.minecraft.world.entity.Entity handle, UUID id, Location at) { super(server, handle, EntityType.END_CRYSTAL, id, at); }
    }

    static class Display extends CraftEntity implements org.bukkit.entity.Display {
        Display(CraftServer server, net.minecraft.world.entity.Entity handle, EntityType type, UUID id, Location at) { super(server, handle, type, id, at); }
    }

    static final class ItemDisplay extends Display implements org.bukkit.entity.ItemDisplay {
        ItemDisplay(CraftServer server, net.minecraft.world.entity.Entity handle, UUID id, Location at) { super(server, handle, EntityType.ITEM_DISPLAY, id, at); }
    }
}
