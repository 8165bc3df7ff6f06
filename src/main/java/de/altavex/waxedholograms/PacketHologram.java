/*
 * Drives one client-side text display for a single viewer purely through packets: spawn creates
 * the entity, sceneMove teleports it, applyMetadata sends metadata deltas and destroy removes it.
 * The static helpers build the metadata list: metadata creates the full set, graphMetadata swaps
 * in a graph transform's scale and left rotation, and interpolatedMetadata rewrites the timing
 * entries. A per-instance cache of the last sent entries, indexed by slot, plus an opaque
 * signature lets repeated updates send nothing or only the changed entries. Both spawn and destroy
 * clear that cache, so the first update after either resends every entry.
 */
package de.altavex.waxedholograms;

import de.altavex.waxedcore.interaction.PacketEntityIds;
import de.altavex.waxedcore.network.Packets;
import de.altavex.waxedcore.transform.Rotation;
import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.Vec3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** A packet-only Display Entity; the server entity is never constructed. */
final class PacketHologram {
    /**
     * Metadata slot indexes for the entries this class builds; slots 18 and 19 carry shadow radius
     * and strength without named constants.
     */
    private static final int META_FLAGS = 0;
    private static final int META_TRANSLATION = 11;
    private static final int META_SCALE = 12;
    private static final int META_ROTATION_LEFT = 13;
    private static final int META_ROTATION_RIGHT = 14;
    private static final int META_BILLBOARD = 15;
    private static final int META_BRIGHTNESS = 16;
    private static final int META_VIEW_RANGE = 17;
    private static final int META_GLOW_COLOR = 22;
    static final int META_TEXT = 23;
    private static final int META_LINE_WIDTH = 24;
    static final int META_BACKGROUND_COLOR = 25;
    static final int META_TEXT_OPACITY = 26;
    private static final int META_STYLE_FLAGS = 27;

    /**
     * Set in the byte at slot 0 when glowing; the STYLE_ bits below are OR-combined into the byte
     * at slot 27.
     */
    private static final byte FLAG_GLOWING = 0x40;
    static final byte STYLE_SHADOW = 0x01;
    static final byte STYLE_SEE_THROUGH = 0x02;
    static final byte STYLE_DEFAULT_BACKGROUND = 0x04;
    static final byte STYLE_ALIGN_LEFT = 0x08;
    static final byte STYLE_ALIGN_RIGHT = 0x10;

    /**
     * Entity id and UUID are fixed per instance, so a spawn after destroy reuses the same
     * identity.
     */
    private final int entityId = PacketEntityIds.next();
    private final UUID uuid = UUID.randomUUID();
    /**
     * Own copy of the position; sceneMove mutates it and leaves the caller's Location untouched.
     */
    private final Location location;

    // Last metadata sent to the viewer, so updates only carry changed entries.
    private Object lastSignature;
    /**
     * Indexed directly by metadata slot, so every slot passed to applyMetadata must be 0..27; 27
     * is the highest slot built here.
     */
    private final Packets.Metadata<?>[] lastMetadata = new Packets.Metadata<?>[28];

    PacketHologram(Location location) {
        this.location = location.clone();
    }

    void sceneMove(Player viewer, Location to) {
        // Exact coordinate equality: an unchanged position sends nothing, while any change,
        // however small, sends a teleport.
        if (location.getX() == to.getX() && location.getY() == to.getY()
                && location.getZ() == to.getZ()) {
            return;
        }
        location.setX(to.getX());
        location.setY(to.getY());
        location.setZ(to.getZ());
        send(viewer, new Packets.Teleport(entityId,
                new Vec3(to.getX(), to.getY(), to.getZ()), 0.0f, 0.0f, false));
    }

    int entityId() {
        return entityId;
    }

    boolean isAt(Location candidate) {
        // The 1.0e-6 bound on the squared distance means positions within 0.001 blocks count as
        // equal; a candidate with no world is never at this hologram.
        return candidate.getWorld() != null && candidate.getWorld().equals(location.getWorld())
                && candidate.distanceSquared(location) <= 1.0e-6;
    }

    void spawn(Player viewer) {
        // Clearing the caches makes the first applyMetadata after a spawn send every entry.
        lastSignature = null;
        Arrays.fill(lastMetadata, null);
        send(viewer, new Packets.Spawn(entityId, Optional.of(uuid), EntityType.TEXT_DISPLAY,
                new Vec3(location.getX(), location.getY(), location.getZ()), 0, 0, 0, 0,
                Optional.of(Vec3.ZERO)));
    }

    /**
     * Sends only the metadata entries that changed since the last update;
     * nothing is built or sent while the signature is unchanged.
     */
    void applyMetadata(Player viewer, Object signature,
            Supplier<List<Packets.Metadata<?>>> factory) {
        // Checking the signature here avoids calling the factory at all when the state is
        // unchanged.
        if (signature.equals(lastSignature)) return;
        applyMetadata(viewer, signature, factory.get());
    }

    void applyMetadata(Player viewer, Object signature, List<Packets.Metadata<?>> all) {
        // Checked again because this overload can be called directly with a prebuilt list.
        if (signature.equals(lastSignature)) return;
        List<Packets.Metadata<?>> changed = new ArrayList<>();
        Packets.Metadata<?> interpolationDelay = null;
        for (Packets.Metadata<?> metadata : all) {
            // Index 8 (interpolation start) is resent with every delta.
            if (metadata.index() == 8) interpolationDelay = metadata;
            int slot = metadata.index();
            // An entry is resent when it differs from what was last sent in its slot, e.g. new
            // text at slot 23 is sent while an unchanged scale at slot 12 stays cached.
            if (!metadata.equals(lastMetadata[slot])) changed.add(metadata);
        }
        if (!changed.isEmpty()) {
            // Slot 8 is only appended to non-empty deltas; an update where nothing else changed
            // sends no packet.
            if (interpolationDelay != null && !changed.contains(interpolationDelay)) {
                changed.add(interpolationDelay);
            }
            send(viewer, new Packets.MetadataUpdate(entityId, changed));
            // The whole list is cached, not only the changed part; a slot absent from all keeps
            // its older cached value.
            for (Packets.Metadata<?> metadata : all) lastMetadata[metadata.index()] = metadata;
        }
        // Recorded even when nothing was sent, so the same signature is skipped next time.
        lastSignature = signature;
    }

    void destroy(Player viewer) {
        // Clears caches so the updates following a later spawn start from a full set.
        Arrays.fill(lastMetadata, null);
        lastSignature = null;
        send(viewer, new Packets.Remove(entityId));
    }

    private static void send(Player viewer, Packets.Outbound packet) {
        Packets.send(viewer, packet);
    }

    /**
     * Keeps all Display metadata fields except their old interpolation timing
     * (indexes 8-10), then adds a zero start delay with the requested duration.
     */
    static List<Packets.Metadata<?>> interpolatedMetadata(
            List<Packets.Metadata<?>> base, int ticks) {
        // Accepts 0..59; for example -1 or 60 throws before any list is built.
        if (ticks < 0 || ticks > 59) {
            throw new IllegalArgumentException("Interpolation ticks must be 0..59");
        }
        List<Packets.Metadata<?>> copy = new ArrayList<>();
        for (Packets.Metadata<?> old : base) {
            // Drops the existing slots 8-10 so the three appended below are the only timing
            // entries; other entries keep their order.
            if (old.getIndex() >= 8 && old.getIndex() <= 10) continue;
            copy.add(old);
        }
        copy.add(new Packets.Metadata(8, Packets.ValueType.INT, 0));
        copy.add(new Packets.Metadata(9, Packets.ValueType.INT, ticks));
        // For ticks 5 the list ends with slot 8 = 0, slot 9 = 5 and slot 10 = 5.
        copy.add(new Packets.Metadata(10, Packets.ValueType.INT, ticks));
        return copy;
    }

    /** Replace only graph-owned transform fields (scale and left rotation). */
    static List<Packets.Metadata<?>> graphMetadata(List<Packets.Metadata<?>> base,
            Transform transform) {
        // A null transform returns the same list instance, not a copy.
        if (transform == null) return base;
        List<Packets.Metadata<?>> copy = new ArrayList<>();
        // Only entries already present in base are replaced; if base lacks slot 12 or 13 none is
        // added. Doubles are narrowed to float for the vector and quaternion values.
        for (Packets.Metadata<?> old : base) {
            if (old.getIndex() == META_SCALE) {
                copy.add(new Packets.Metadata(META_SCALE, Packets.ValueType.VECTOR3F,
                        new Vec3((float) transform.scale().x(),
                                (float) transform.scale().y(),
                                (float) transform.scale().z())));
            } else if (old.getIndex() == META_ROTATION_LEFT) {
                copy.add(new Packets.Metadata(META_ROTATION_LEFT, Packets.ValueType.QUATERNION,
                        new Rotation((float) transform.rotation().x(), (float) transform.rotation().y(),
                                (float) transform.rotation().z(), (float) transform.rotation().w())));
            } else copy.add(old);
        }
        return copy;
    }

    static List<Packets.Metadata<?>> metadata(Component text, boolean glowing, int glowColorOverride,
            byte billboard, int brightness, float viewRange, float scale, float rotationYaw,
            float rotationPitch, int lineWidth, int backgroundColor, byte styleFlags,
            float shadowRadius, float shadowStrength) {
        // Builds 16 entries in ascending slot order; translation is zero, scale is uniform on all
        // three axes and the right rotation is the identity quaternion (0, 0, 0, 1).
        List<Packets.Metadata<?>> data = new ArrayList<>();
        data.add(new Packets.Metadata(META_FLAGS, Packets.ValueType.BYTE,
                glowing ? FLAG_GLOWING : (byte) 0));
        data.add(new Packets.Metadata(META_TRANSLATION, Packets.ValueType.VECTOR3F, new Vec3(0, 0, 0)));
        data.add(new Packets.Metadata(META_SCALE, Packets.ValueType.VECTOR3F, new Vec3(scale, scale, scale)));
        data.add(new Packets.Metadata(META_ROTATION_LEFT, Packets.ValueType.QUATERNION, rotation(rotationYaw, rotationPitch)));
        data.add(new Packets.Metadata(META_ROTATION_RIGHT, Packets.ValueType.QUATERNION, new Rotation(0, 0, 0, 1)));
        data.add(new Packets.Metadata(META_BILLBOARD, Packets.ValueType.BYTE, billboard));
        data.add(new Packets.Metadata(META_BRIGHTNESS, Packets.ValueType.INT, brightness));
        data.add(new Packets.Metadata(META_VIEW_RANGE, Packets.ValueType.FLOAT, viewRange));
        data.add(new Packets.Metadata(18, Packets.ValueType.FLOAT, shadowRadius));
        data.add(new Packets.Metadata(19, Packets.ValueType.FLOAT, shadowStrength));
        data.add(new Packets.Metadata(META_GLOW_COLOR, Packets.ValueType.INT, glowColorOverride));
        data.add(new Packets.Metadata(META_TEXT, Packets.ValueType.ADV_COMPONENT, text));
        data.add(new Packets.Metadata(META_LINE_WIDTH, Packets.ValueType.INT, lineWidth));
        data.add(new Packets.Metadata(META_BACKGROUND_COLOR, Packets.ValueType.INT, backgroundColor));
        // Text opacity -1 (255): fully opaque text.
        data.add(new Packets.Metadata(META_TEXT_OPACITY, Packets.ValueType.BYTE, (byte) -1));
        data.add(new Packets.Metadata(META_STYLE_FLAGS, Packets.ValueType.BYTE, styleFlags));
        return data;
    }

    /** Pack one 0..15 light level into both 4-bit light channels; -1 when out of range. */
    static int packBrightness(int level) {
        if (level < 0 || level > 15) return -1;
        // Level 15 gives 15 << 4 = 240 plus 15 << 20 = 15728640, total 15728880; level 0 gives 0,
        // distinct from the -1 error value.
        return (level << 4) | (level << 20);
    }

    private static Rotation rotation(float yaw, float pitch) {
        // Angles are in radians, halved because a rotation quaternion for angle a uses sin(a/2)
        // and cos(a/2).
        float yawHalf = yaw * 0.5f;
        float pitchHalf = pitch * 0.5f;
        float yawSin = (float) Math.sin(yawHalf);
        float yawCos = (float) Math.cos(yawHalf);
        float pitchSin = (float) Math.sin(pitchHalf);
        float pitchCos = (float) Math.cos(pitchHalf);
        // Equals the product of a yaw rotation about the Y axis and a pitch rotation about the X
        // axis, yaw first, as (x, y, z, w); yaw 0 and pitch 0 give the identity (0, 0, 0, 1).
        return new Rotation(yawCos * pitchSin, yawSin * pitchCos, -yawSin * pitchSin, yawCos * pitchCos);
    }
}
