/*
 * Shows a fake entity to each player separately by sending packets only, and keeps per-viewer
 * state in concurrent maps keyed by player UUID. spawnFor adds a viewer and sends the full spawn
 * sequence. despawnFor and forgetViewer drop that viewer's state, and despawnForAll retires the
 * NPC so every later spawn, move, pose or hit call does nothing. moveTo stores a navigation
 * position and queues at most one pending task per viewer on that player's scheduler; the task
 * sends a relative move or a teleport. Mutating methods lock the instance, and the scheduled task
 * locks the same object.
 */
package de.altavex.waxednpc;

import de.altavex.waxedcore.interaction.PacketEntityIds;
import de.altavex.waxedcore.network.Packets;
import de.altavex.waxedcore.transform.Vec3;
import de.altavex.waxedcore.viewer.SpatialIndex;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class PacketNpc {
    /**
     * Maps slot keys to equipment slots; PlayerRecordingCapture iterates this map to sample every
     * slot, and Map.of gives no fixed iteration order.
     */
    static final Map<String, EquipmentSlot> EQUIPMENT_SLOTS = Map.of(
            "mainhand", EquipmentSlot.HAND,
            "offhand", EquipmentSlot.OFF_HAND,
            "head", EquipmentSlot.HEAD,
            "chest", EquipmentSlot.CHEST,
            "legs", EquipmentSlot.LEGS,
            "feet", EquipmentSlot.FEET);
    /**
     * Stays null until the first moveTo, so location(), bounds() and yaw() fall back to the spawn
     * location; volatile lets unlocked readers see the latest value.
     */
    private volatile Location navigationPosition;

    /**
     * True once retired, while any viewer is in playback, while any combat pose is stored, or
     * while any viewer has a non-idle pose.
     */
    boolean movementBlocked() {
        return retired || !playbackViewers.isEmpty() || !combatPoses.isEmpty() || poseStates.values().stream()
                .anyMatch(state -> state != NpcPoseState.IDLE);
    }

    /**
     * One token per viewer marks a queued move task; removing with remove(id, token) only clears
     * the token that this task put there.
     */
    private final Map<UUID, Object> movementQueued = new ConcurrentHashMap<>();
    /**
     * Last location sent to each viewer, used as the base for relative deltas; with no entry the
     * next move is a full teleport.
     */
    private final Map<UUID, Location> movementSent = new ConcurrentHashMap<>();
    private volatile boolean navigationGround;
    /**
     * Set only by despawnForAll and never reset; read under the instance lock.
     */
    private boolean retired;

    synchronized void moveTo(Location at, boolean ground, WaxedNpcPlugin plugin) {
        if (retired) return;
        navigationPosition = at.clone();
        navigationGround = ground;
        for (UUID id : List.copyOf(viewers)) {
            Player viewer = Bukkit.getPlayer(id);
            if (viewer == null) continue;
            Object token = new Object();
            // If a task is already queued for this viewer, skip it; that task reads location()
            // when it runs, so it still sends the newest position.
            if (movementQueued.putIfAbsent(id, token) != null) continue;
            try {
                // The second callback runs if the task is retired before running, and it releases
                // the token so the viewer is not stuck.
                ScheduledTask task = viewer.getScheduler().run(plugin, running -> {
                    try {
                        synchronized (this) {
                            // Checked again at run time because the viewer may have left, been
                            // despawned or entered playback since the task was queued.
                            if (retired || !viewer.isOnline() || !isViewer(viewer) || playbackViewers.contains(id)) return;
                            var current = location();
                            var previous = movementSent.get(id);
                            // Deltas are taken on a 1/4096-block grid: previous x 10.0 and current
                            // x 10.5 give (43008 - 40960) / 4096 = 0.5. With no previous location
                            // the delta is 8, which forces a teleport.
                            double deltaX = previous == null ? 8D
                                    : (Math.floor(current.getX() * 4096D) - Math.floor(previous.getX() * 4096D)) / 4096D;
                            double deltaY = previous == null ? 8D
                                    : (Math.floor(current.getY() * 4096D) - Math.floor(previous.getY() * 4096D)) / 4096D;
                            double deltaZ = previous == null ? 8D
                                    : (Math.floor(current.getZ() * 4096D) - Math.floor(previous.getZ() * 4096D)) / 4096D;
                            // A relative move is used only in the same world with every axis delta
                            // under 7.9 blocks; otherwise the full position is sent.
                            boolean relative = previous != null && previous.getWorld().equals(current.getWorld())
                                    && Math.max(Math.abs(deltaX), Math.max(Math.abs(deltaY), Math.abs(deltaZ))) < 7.9D;
                            if (relative) {
                                send(viewer, new Packets.RelativeMove(
                                        entityId,
                                        deltaX,
                                        deltaY,
                                        deltaZ,
                                        current.getYaw(),
                                        current.getPitch(),
                                        navigationGround));
                            } else {
                                send(viewer, new Packets.Teleport(
                                        entityId,
                                        new Vec3(current.getX(), current.getY(), current.getZ()),
                                        current.getYaw(),
                                        current.getPitch(),
                                        navigationGround));
                            }
                            movementSent.put(id, current);
                            var rotation = sentRotations.get(id);
                            // Head rotation is only resent when yaw moved by at least one degree
                            // since the last rotation sent, so turns below one degree per move add up.
                            if (rotation == null || Math.abs(rotation[0] - current.getYaw()) >= 1F) {
                                send(viewer, new Packets.HeadRotation(entityId, current.getYaw()));
                                sentRotations.put(id, new float[]{current.getYaw(), current.getPitch()});
                            }
                        }
                    } finally {
                        // Releases the token even when the body returns early or throws, so the
                        // next moveTo can queue again.
                        movementQueued.remove(id, token);
                    }
                }, () -> movementQueued.remove(id, token));
                // A null task means the scheduler did not accept it, so the token is released
                // here.
                if (task == null) movementQueued.remove(id, token);
            } catch (RuntimeException unavailable) {
                // Scheduling failed; release the token so later moves can queue again.
                movementQueued.remove(id, token);
            }
        }
    }

    /**
     * Location of this viewer's copy, including any combat offset, facing the last yaw sent to
     * that viewer, with pitch forced to 0.
     */
    Location interactionLocation(Player viewer) {
        var at = location(viewer);
        var rotation = sentRotations.get(viewer.getUniqueId());
        if (rotation != null) at.setYaw(rotation[0]);
        at.setPitch(0F);
        return at;
    }

    /**
     * A viewer with no entry counts as IDLE everywhere in this class.
     */
    private final Map<UUID, NpcPoseState> poseStates = new ConcurrentHashMap<>();
    /**
     * Entity id of the seat spawned for each sitting viewer.
     */
    private final Map<UUID, Integer> seats = new ConcurrentHashMap<>();

    synchronized boolean stateChanged(Player viewer, NpcPoseState next) {
        return poseStates.getOrDefault(viewer.getUniqueId(), NpcPoseState.IDLE) != next;
    }

    /**
     * DISABLED despawns for the viewer. Any other state first spawns if needed, then leaves the
     * seat before sending the new flags and pose. Flag 0x02 is added for sneaking and 0x01 while
     * the combat pose is burning.
     */
    synchronized void renderState(Player viewer, NpcPoseState state) {
        if (retired || playbackViewers.contains(viewer.getUniqueId())) return;
        if (state == NpcPoseState.DISABLED) { despawnFor(viewer); return; }
        spawnFor(viewer);
        NpcPoseState old = poseStates.get(viewer.getUniqueId());
        if (old == state) return;
        clearSeat(viewer);
        poseStates.put(viewer.getUniqueId(), state);
        byte flags = baseFlags();
        if (state == NpcPoseState.SNEAKING) flags |= 0x02;
        Pose combat = combatPoses.get(viewer.getUniqueId());
        if (combat != null && combat.burning()) flags |= 0x01;
        send(viewer, new Packets.MetadataUpdate(entityId, List.of(
                new Packets.Metadata<>(0, Packets.ValueType.BYTE, flags),
                new Packets.Metadata<>(6, Packets.ValueType.ENTITY_POSE, state.pose))));
        // A fresh seat id is made for each sit, spawned at the current location, and the NPC is
        // set as its passenger.
        if (state == NpcPoseState.SITTING) {
            int seat = PacketEntityIds.next();
            seats.put(viewer.getUniqueId(), seat);
            // Seat entity the NPC rides while sitting.
            send(viewer, new Packets.Spawn(
                    seat,
                    Optional.of(UUID.randomUUID()),
                    EntityType.ITEM_DISPLAY,
                    new Vec3(location().getX(), location().getY(), location().getZ()),
                    0F,
                    yaw,
                    yaw,
                    0,
                    Optional.of(Vec3.ZERO)));
            send(viewer, new Packets.Passengers(seat, new int[]{entityId}));
        }
        // After leaving the seat, the entity is put back at its current location with its current
        // yaw.
        if (old == NpcPoseState.SITTING && state != NpcPoseState.SITTING)
            send(viewer, new Packets.Teleport(entityId, new Vec3(location().getX(), location().getY(), location().getZ()), yaw(), pitch, false));
    }

    /**
     * Takes the last Byte value at index 0 in the spawn metadata, or 0 if there is none.
     */
    private byte baseFlags() {
        byte flags = 0;
        for (Packets.Metadata<?> entry : metadata)
            if (entry.getIndex() == 0 && entry.getValue() instanceof Byte value) flags = value;
        return flags;
    }

    /**
     * Empties the seat's passengers and then removes the seat; does nothing if the viewer has no
     * seat.
     */
    private void clearSeat(Player viewer) {
        Integer seat = seats.remove(viewer.getUniqueId());
        if (seat == null) return;
        send(viewer, new Packets.Passengers(seat, new int[0]));
        send(viewer, new Packets.Remove(seat));
    }

    /**
     * Viewers for whom the NPC is hidden during playback; spawn, state, move and movement-block
     * checks all honor this set.
     */
    private final Set<UUID> playbackViewers = ConcurrentHashMap.newKeySet();

    private final String id;
    /**
     * Each instance draws its own id from the shared counter.
     */
    private final int entityId = PacketEntityIds.next();
    private final UUID uuid;
    private boolean tabListed = true;
    private final EntityType type;
    private final String hurtSound;
    private final Location location;
    private final BoundingBox bounds;
    private final Packets.Profile tabProfile;
    private final Component tabName;
    private final List<Packets.Metadata<?>> metadata;
    private final List<Packets.AttributeValue> attributes;
    private final List<Packets.Equipped> equipment;

    /**
     * Affects only tab entries built after the call; returns this for chaining.
     */
    PacketNpc tabListed(boolean value) {
        tabListed = value;
        return this;
    }

    /**
     * Players the NPC is currently spawned for.
     */
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    /**
     * Last {yaw, pitch} sent to each viewer, used to skip rotations that changed by less than one
     * degree.
     */
    private final Map<UUID, float[]> sentRotations = new ConcurrentHashMap<>();
    /**
     * Per-viewer offset from the NPC's location plus its burning flag.
     */
    private record Pose(double x, double y, double z, boolean burning) {}

    private final Map<UUID, Pose> combatPoses = new ConcurrentHashMap<>();
    /**
     * Taken from the spawn location; yaw() replaces yaw with the navigation yaw once the NPC has
     * moved.
     */
    private final float yaw;
    private final float pitch;
    private double eyeHeight;

    /**
     * Rejects NaN, infinite and negative values.
     */
    PacketNpc eyeHeight(double value) {
        if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException("Invalid eye height");
        eyeHeight = value;
        return this;
    }

    /**
     * Player-shaped NPCs in a non-idle pose use fixed pose heights scaled by box height / 1.8. For
     * a 0.9-tall box the scale is 0.5, so sneaking gives 0.635; other NPCs and idle poses use the
     * stored eye height.
     */
    double eyeHeight(Player viewer) {
        NpcPoseState pose = poseStates.getOrDefault(viewer.getUniqueId(), NpcPoseState.IDLE);
        if (!playerShaped() || pose == NpcPoseState.IDLE) return eyeHeight;
        double scale = bounds.getHeight() / 1.8D;
        return switch (pose) {
            case SNEAKING -> 1.27D * scale;
            case SITTING -> 1.02D * scale;
            case SWIMMING, CRAWLING -> 0.4D * scale;
            case LYING, SLEEPING -> 0.2D * scale;
            default -> eyeHeight;
        };
    }

    /**
     * Gives the player hurt sound to player and mannequin types and no hurt sound to all other
     * types.
     */
    PacketNpc(
            String id,
            EntityType type,
            Location location,
            List<Packets.Metadata<?>> metadata,
            List<Packets.AttributeValue> attributes,
            List<Packets.Equipped> equipment,
            BoundingBox bounds,
            Packets.Profile tabProfile,
            Component tabName
    ) {
        this(id, type, location, metadata, attributes, equipment, bounds, tabProfile, tabName,
                type == EntityType.PLAYER || OptionalMannequin.is(type) ? "minecraft:entity.player.hurt" : null);
    }

    /**
     * Null lists become empty lists and the others are copied.
     */
    PacketNpc(
            String id,
            EntityType type,
            Location location,
            List<Packets.Metadata<?>> metadata,
            List<Packets.AttributeValue> attributes,
            List<Packets.Equipped> equipment,
            BoundingBox bounds,
            Packets.Profile tabProfile,
            Component tabName,
            String hurtSound
    ) {
        this.hurtSound = hurtSound;
        this.id = id;
        this.type = type;
        // Clone before retaining so a caller cannot mutate the stored location and bounds later.
        this.location = location.clone();
        this.bounds = bounds.clone();
        // Defaults to 90% of box height, so a 1.8-tall box gives 1.62.
        this.eyeHeight = bounds.getHeight() * 0.9D;
        this.tabProfile = tabProfile;
        // Only a PLAYER with a tab profile reuses the profile id; every other NPC gets a random
        // UUID.
        this.uuid = type == EntityType.PLAYER && tabProfile != null ? tabProfile.id() : UUID.randomUUID();
        this.tabName = tabName;
        this.metadata = metadata == null ? List.of() : List.copyOf(metadata);
        this.attributes = attributes == null ? List.of() : List.copyOf(attributes);
        this.equipment = equipment == null ? List.of() : List.copyOf(equipment);
        this.yaw = location.getYaw();
        this.pitch = location.getPitch();
    }

    /**
     * Pairs the slot with the stack; a null stack stays null.
     */
    static Packets.Equipped equipment(EquipmentSlot slot, ItemStack stack) {
        return new Packets.Equipped(slot, stack == null ? null : stack);
    }

    List<Packets.Equipped> playbackEquipment() { return equipment; }
    boolean playerShaped() { return type == EntityType.PLAYER || OptionalMannequin.is(type); }

    List<Packets.AttributeValue> playbackAttributes() { return attributes; }

    /**
     * Turning playback on hides the NPC for the viewer; turning it off only removes the mark and
     * does not respawn.
     */
    synchronized void suppressPlayback(Player viewer, boolean value) {
        if (value) {
            playbackViewers.add(viewer.getUniqueId());
            despawnFor(viewer);
        } else playbackViewers.remove(viewer.getUniqueId());
    }

    public String id() { return id; }

    public int entityId() { return entityId; }

    /**
     * Always returns a copy, so callers may change the result.
     */
    public Location location() {
        Location current = navigationPosition;
        return current == null ? location.clone() : current.clone();
    }

    /**
     * Shifts the spawn box by how far the NPC has moved: spawn x 0 and navigation x 3 move the box
     * 3 blocks along x.
     */
    public BoundingBox bounds() {
        Location at = navigationPosition;
        return at == null ? bounds.clone() : bounds.clone().shift(
                at.getX() - location.getX(), at.getY() - location.getY(), at.getZ() - location.getZ());
    }

    /**
     * Adds this viewer's combat offset to the current location, if one is stored.
     */
    Location location(Player viewer) {
        Pose pose = combatPoses.get(viewer.getUniqueId());
        return pose == null ? location() : location().add(pose.x(), pose.y(), pose.z());
    }

    BoundingBox bounds(Player viewer) {
        Pose pose = combatPoses.get(viewer.getUniqueId());
        BoundingBox box = bounds();
        // Non-idle poses of player-shaped NPCs shrink the box to the pose's height, scaled to the NPC's size.
        NpcPoseState state = poseStates.get(viewer.getUniqueId());
        // For a state height h, the top becomes minY + h * boxHeight / 1.8; the combat offset is
        // applied after this.
        if (state != null && state != NpcPoseState.IDLE && playerShaped()) {
            box = new BoundingBox(box.getMinX(), box.getMinY(), box.getMinZ(),
                    box.getMaxX(), box.getMinY() + state.height * box.getHeight() / 1.8D, box.getMaxZ());
        }
        return pose == null ? box : box.shift(pose.x(), pose.y(), pose.z());
    }

    /**
     * Drops the stored pose without sending any packet.
     */
    void forgetCombatPose(UUID viewer) { combatPoses.remove(viewer); }

    /**
     * While sitting the offset is forced to zero. A teleport is sent only when the offset changes,
     * using the last rotation sent or else the spawn yaw and pitch.
     */
    synchronized void combatPose(Player viewer, Vector offset, boolean burning) {
        UUID uuid = viewer.getUniqueId();
        if (poseStates.get(uuid) == NpcPoseState.SITTING) offset = new Vector();
        if (retired || !viewers.contains(uuid)) return;
        Pose next = new Pose(offset.getX(), offset.getY(), offset.getZ(), burning);
        Pose old = combatPoses.put(uuid, next);
        if (old == null || old.x() != next.x() || old.y() != next.y() || old.z() != next.z()) {
            float[] rotation = sentRotations.get(uuid);
            send(viewer, new Packets.Teleport(entityId, new Vec3(
                    location().getX() + next.x(), location().getY() + next.y(), location().getZ() + next.z()),
                    rotation == null ? yaw : rotation[0], rotation == null ? pitch : rotation[1], false));
        }
        // With no earlier pose, flags are sent only if burning; otherwise they are sent when the
        // burning flag changes.
        if (old == null ? burning : old.burning() != burning) {
            byte flags = 0;
            for (Packets.Metadata<?> entry : metadata) {
                if (entry.getIndex() == 0 && entry.getValue() instanceof Byte value) flags = value;
            }
            if (poseStates.get(uuid) == NpcPoseState.SNEAKING) flags |= 0x02;
            if (burning) flags |= 0x01;
            send(viewer, new Packets.MetadataUpdate(entityId, List.of(new Packets.Metadata<>(
                    0, Packets.ValueType.BYTE, flags))));
        }
        // A pose with no offset and no fire is no longer needed.
        if (!burning && offset.lengthSquared() == 0D) combatPoses.remove(uuid, next);
    }

    public boolean isViewer(Player viewer) { return viewers.contains(viewer.getUniqueId()); }

    /**
     * viewers.add returns false for a current viewer, which makes a repeat call do nothing; the
     * tab entry goes out before the spawn packet.
     */
    public synchronized void spawnFor(Player viewer) {
        if (retired || playbackViewers.contains(viewer.getUniqueId()) || !viewers.add(viewer.getUniqueId())) return;
        try {
            if (tabProfile != null) {
                send(viewer, new Packets.TabUpdate(tabEntry()));
            }
            send(viewer, new Packets.Spawn(
                    entityId,
                    Optional.of(uuid),
                    type,
                    new Vec3(location().getX(), location().getY(), location().getZ()),
                    pitch,
                    yaw,
                    yaw,
                    0,
                    Optional.of(Vec3.ZERO)));
            if (!metadata.isEmpty()) send(viewer, new Packets.MetadataUpdate(entityId, metadata));
            send(viewer, new Packets.HeadRotation(entityId, yaw));
            if (!attributes.isEmpty()) send(viewer, new Packets.AttributesUpdate(entityId, attributes));
            if (!equipment.isEmpty()) send(viewer, new Packets.EquipmentUpdate(entityId, equipment));
        } catch (RuntimeException failure) {
            viewers.remove(viewer.getUniqueId());
            movementSent.remove(viewer.getUniqueId());
            movementQueued.remove(viewer.getUniqueId());
            // Roll back the partial spawn so a later attempt can start over.
            try {
                if (tabProfile != null) send(viewer, new Packets.TabRemove(tabProfile.getUUID()));
                send(viewer, new Packets.Remove(entityId));
            } catch (RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    /**
     * Movement state is cleared even for non-viewers; removal packets are sent only if the player
     * was a viewer.
     */
    public synchronized void despawnFor(Player viewer) {
        movementSent.remove(viewer.getUniqueId());
        movementQueued.remove(viewer.getUniqueId());
        if (!viewers.remove(viewer.getUniqueId())) return;
        clearSeat(viewer);
        poseStates.remove(viewer.getUniqueId());
        sentRotations.remove(viewer.getUniqueId());
        combatPoses.remove(viewer.getUniqueId());
        if (tabProfile != null) send(viewer, new Packets.TabRemove(tabProfile.getUUID()));
        send(viewer, new Packets.Remove(entityId));
    }

    /**
     * Sets retired first so queued move tasks and later calls stop; offline viewers get no packets
     * and are only cleared from the maps.
     */
    public synchronized void despawnForAll() {
        retired = true;
        // Removing every viewer must consume the same tab/entity cleanup as a single disconnect.
        for (UUID viewerId : Set.copyOf(viewers)) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.isOnline()) despawnFor(viewer);
        }
        viewers.clear();
        movementSent.clear();
        movementQueued.clear();
        poseStates.clear();
        seats.clear();
        combatPoses.clear();
    }

    /**
     * Drops this viewer's state without sending packets.
     */
    public synchronized void forgetViewer(UUID viewerId) {
        poseStates.remove(viewerId);
        seats.remove(viewerId);
        viewers.remove(viewerId);
        movementSent.remove(viewerId);
        movementQueued.remove(viewerId);
        sentRotations.remove(viewerId);
        combatPoses.remove(viewerId);
    }

    /**
     * Skipped for lying or sleeping viewers, and when both yaw and pitch are within one degree of
     * the last values sent.
     */
    public synchronized void sendRotation(Player viewer, float newYaw, float newPitch) {
        if (retired || !viewers.contains(viewer.getUniqueId())) return;
        NpcPoseState state = poseStates.get(viewer.getUniqueId());
        if (state == NpcPoseState.LYING || state == NpcPoseState.SLEEPING) return;
        float[] previous = sentRotations.get(viewer.getUniqueId());
        if (previous != null && Math.abs(previous[0] - newYaw) < 1F && Math.abs(previous[1] - newPitch) < 1F) return;
        send(viewer, new Packets.BodyRotation(entityId, newYaw, newPitch, false));
        send(viewer, new Packets.HeadRotation(entityId, newYaw));
        sentRotations.put(viewer.getUniqueId(), new float[]{newYaw, newPitch});
    }

    Packets.TabEntry tabEntry() {
        return new Packets.TabEntry(tabProfile, tabListed, tabName);
    }

    /**
     * The world comes from the spawn location and the position from the current location; the
     * distance is capped at 1,048,576.
     */
    void indexVisibility(SpatialIndex<PacketNpc> index, double distance) {
        index.put(this, location.getWorld().getUID(), new Vec3(location().getX(), location().getY(), location().getZ()),
                Math.min(1_048_576D, distance));
    }

    synchronized void hurtFor(Player viewer) {
        if (retired || !viewers.contains(viewer.getUniqueId())) return;
        send(viewer, new Packets.Hurt(entityId, yaw));
    }

    boolean isLiving() { return type != null && type.isAlive(); }

    /**
     * Plays the hurt effect, a crit animation for CRITICAL, the attack sound for the feedback
     * kind, the hurt sound if set, and resets the viewer's attack cooldown.
     */
    synchronized void attackFor(Player viewer, AttackFeedback feedback) {
        if (retired || !viewers.contains(viewer.getUniqueId())) return;
        hurtFor(viewer);
        if (feedback == AttackFeedback.CRITICAL)
            send(viewer, new Packets.Animate(entityId, Packets.Animation.CRITICAL_HIT));
        String sound = switch (feedback) {
            case CRITICAL -> "minecraft:entity.player.attack.crit";
            case SPRINT -> "minecraft:entity.player.attack.knockback";
            case STRONG -> "minecraft:entity.player.attack.strong";
            case WEAK -> "minecraft:entity.player.attack.weak";
        };
        soundFor(viewer, sound);
        if (hurtSound != null) soundFor(viewer, hurtSound);
        viewer.resetCooldown();
    }

    /**
     * Unlike attackFor, plays no attack sound and leaves the cooldown alone; crit and magic-crit
     * animations can both be sent.
     */
    synchronized void nativeHitFor(Player viewer, boolean critical, boolean enchanted) {
        if (retired || !viewers.contains(viewer.getUniqueId())) return;
        hurtFor(viewer);
        if (critical) send(viewer, new Packets.Animate(entityId, Packets.Animation.CRITICAL_HIT));
        if (enchanted) send(viewer, new Packets.Animate(entityId, Packets.Animation.MAGIC_CRITICAL_HIT));
        if (hurtSound != null) soundFor(viewer, hurtSound);
    }

    /**
     * Plays at this viewer's location, so the sound follows the combat offset.
     */
    private void soundFor(Player viewer, String sound) {
        viewer.playSound(location(viewer), sound, SoundCategory.PLAYERS, 1F, 1F);
    }

    public float yaw() {
        Location current = navigationPosition;
        return current == null ? yaw : current.getYaw();
    }

    /**
     * Always the spawn pitch; navigation does not change it.
     */
    public float pitch() { return pitch; }

    static void send(Player viewer, Packets.Outbound packet) { Packets.send(viewer, packet); }

}
