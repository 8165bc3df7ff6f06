/*
 * Keeps a display entity that exists only as packets sent to chosen players, spawning, updating,
 * teleporting and removing it per viewer. metadataOf builds a base metadata list.
 * effectiveMetadata layers the shared animation state (spin, scale, lift, forward, shake, hover
 * glow) and any per-viewer effect over that list, and rewrites translation so the changes pivot
 * around a type-specific point. Viewer sets are concurrent, while effects and animation values
 * change only under the instance lock. hideFromAll retires the display for good, after which show,
 * hover and animation calls do nothing. The static graphMetadata applies a parent transform to a
 * metadata list.
 */
package de.altavex.waxed3dholo.renderer;

import de.altavex.waxed3dholo.model.DisplayDistance;
import de.altavex.waxed3dholo.model.ElementType;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;
import de.altavex.waxedcore.interaction.PacketEntityIds;
import de.altavex.waxedcore.network.Packets;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Rotation;
import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.Vec3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PacketDisplay {
    /**
     * Entity metadata indices for display entities. Block state, item and text all use index 23
     * because a display carries only one of them, and metadataOf picks which by element type.
     */
    private static final int META_FLAGS = 0;
    private static final int META_INTERPOLATION_DELAY = 8;
    private static final int META_INTERPOLATION_DURATION = 9;
    private static final int META_TELEPORT_DURATION = 10;
    static final int META_TRANSLATION = 11;
    static final int META_SCALE = 12;
    static final int META_ROTATION_LEFT = 13;
    private static final int META_ROTATION_RIGHT = 14;
    static final int META_BILLBOARD = 15;
    private static final int META_VIEW_RANGE = 17;
    private static final int META_SHADOW_RADIUS = 18;
    private static final int META_SHADOW_STRENGTH = 19;
    private static final int META_WIDTH = 20;
    private static final int META_HEIGHT = 21;
    private static final int META_GLOW_COLOR = 22;
    private static final int META_BLOCK_STATE = 23;
    private static final int META_ITEM = 23;
    private static final int META_ITEM_TRANSFORM = 24;
    private static final int META_TEXT = 23;
    /**
     * ORed into the flags byte whenever the display should glow.
     */
    private static final byte FLAG_GLOWING = 0x40;

    /**
     * The id comes from the shared packet entity id allocator and is used in every packet this
     * display sends. The random UUID is sent only in the Spawn packet.
     */
    private final int entityId = PacketEntityIds.next();
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    /**
     * Players that were sent a Spawn and no Remove. It is concurrent so hasViewers, hitboxVisible
     * and forEachViewer can read it without the lock.
     */
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    private volatile Location location;
    /**
     * The base list is replaced whole by setMetadata and never edited here. effectiveMetadata may
     * return this exact list, so the public readers copy it.
     */
    private volatile List<Packets.Metadata<?>> metadata;
    private volatile double viewRangeBlocks;
    /**
     * Set only by hideFromAll and never cleared, so a retired display cannot be shown again.
     */
    private boolean retired;
    private boolean hoverHighlighted;
    /**
     * Per-viewer offsets on top of the shared animation: angle, lift, forward and shake are added,
     * scale is multiplied, and glow forces the highlight with its own color.
     */
    record ViewerEffect(boolean glow, int color, double angle, double scale,
                        double lift, double forward, double shake) {}
    /**
     * A plain HashMap, read and written only from synchronized methods or from private helpers
     * they call.
     */
    private final Map<UUID, ViewerEffect> viewerEffects = new HashMap<>();
    private double spinAngle;
    private double visualScale = 1;
    private double visualLift;
    private double visualForward;
    private double visualShake;
    private int hoverColor = 0xFFFF55;
    /**
     * Players for whom this display is suppressed: showTo skips them and hitboxVisible reports
     * false for them.
     */
    private final Set<UUID> sceneViewers = ConcurrentHashMap.newKeySet();

    /**
     * Any element type other than BLOCK or ITEM becomes a text display.
     */
    private static EntityType entityTypeOf(ElementType elementType) {
        return switch (elementType) {
            case BLOCK -> EntityType.BLOCK_DISPLAY;
            case ITEM -> EntityType.ITEM_DISPLAY;
            default -> EntityType.TEXT_DISPLAY;
        };
    }

    /**
     * The location is cloned so later changes to the caller's object do not move the display. The
     * metadata list is stored as given.
     */
    PacketDisplay(ElementType elementType, Location location, List<Packets.Metadata<?>> metadata, double viewRangeBlocks) {
        this.type = entityTypeOf(elementType);
        this.location = location.clone();
        this.metadata = metadata;
        this.viewRangeBlocks = viewRangeBlocks;
    }

    synchronized void hoverHighlight(boolean value, int color) {
        // Skips unchanged requests so every viewer is not sent the same metadata again.
        if (retired || (hoverHighlighted == value && hoverColor == color)) {
            return;
        }
        hoverHighlighted = value;
        hoverColor = color;
        broadcastMetadata();
    }

    boolean hasViewers() {
        return !retired && !viewers.isEmpty();
    }

    /**
     * Uses no viewer key, so the result holds the shared animation and hover state but no
     * per-viewer effect.
     */
    synchronized List<Packets.Metadata<?>> renderSource() {
        return List.copyOf(effectiveMetadata());
    }

    synchronized List<Packets.Metadata<?>> renderSource(Player viewer) {
        return List.copyOf(effectiveMetadata(viewer.getUniqueId()));
    }

    /**
     * Effects apply only to players who currently see the display, and a record-equal effect is
     * not resent. If sending fails, the previous map entry is restored so the stored effect
     * matches what the client last got, then the error is rethrown.
     */
    synchronized void effect(Player viewer, ViewerEffect effect) {
        UUID id = viewer.getUniqueId();
        if (!hitboxVisible(viewer) || effect.equals(viewerEffects.get(id))) {
            return;
        }
        var old = viewerEffects.put(id, effect);
        try {
            send(viewer, new Packets.MetadataUpdate(entityId, effectiveMetadata(id)));
        } catch (RuntimeException error) {
            if (old == null) viewerEffects.remove(id);
            else viewerEffects.put(id, old);
            throw error;
        }
    }

    /**
     * The entry is removed first, so a player who no longer sees the display still loses the
     * effect, just without a packet. A failed send puts the old effect back.
     */
    synchronized void clearEffect(Player viewer) {
        UUID id = viewer.getUniqueId();
        var old = viewerEffects.remove(id);
        if (old == null || !hitboxVisible(viewer)) return;
        try {
            send(viewer, new Packets.MetadataUpdate(entityId, effectiveMetadata(id)));
        } catch (RuntimeException error) {
            viewerEffects.put(id, old);
            throw error;
        }
    }

    /**
     * Drops the effect without sending anything, for cases where no update should go out.
     */
    synchronized void forgetEffect(UUID viewer) {
        viewerEffects.remove(viewer);
    }

    /**
     * Keeps the current spin angle and changes only the other visual values.
     */
    synchronized void visual(double scale, double lift, double forward, double shake) {
        animate(spinAngle, scale, lift, forward, shake);
    }

    /**
     * Keeps the current visual values and changes only the spin angle.
     */
    synchronized void spin(double angle) {
        animate(angle, visualScale, visualLift, visualForward, visualShake);
    }

    synchronized void animate(double angle, double scale, double lift, double forward, double shake) {
        // Changes whose absolute differences sum to less than 1e-9 are ignored. For example,
        // repeating the same angle sends nothing.
        if (retired || Math.abs(spinAngle - angle) + Math.abs(visualScale - scale)
                + Math.abs(visualLift - lift) + Math.abs(visualForward - forward)
                + Math.abs(visualShake - shake) < 1.0E-9) return;
        spinAngle = angle;
        visualScale = scale;
        visualLift = lift;
        visualForward = forward;
        visualShake = shake;
        broadcastMetadata();
    }

    /**
     * Each viewer gets its own list because per-viewer effects differ.
     */
    private void broadcastMetadata() {
        forEachViewer(viewer -> send(viewer,
                new Packets.MetadataUpdate(entityId, effectiveMetadata(viewer.getUniqueId()))));
    }

    private List<Packets.Metadata<?>> effectiveMetadata() {
        return effectiveMetadata(null);
    }

    /**
     * Merges shared state with the viewer's effect. For example, spinAngle 0.5 plus effect angle
     * 0.25 gives 0.75, and visualScale 2 times effect scale 1.5 gives 3. The glow color comes from
     * the effect only when the effect glows; otherwise hoverColor is used.
     */
    private List<Packets.Metadata<?>> effectiveMetadata(UUID viewer) {
        ViewerEffect viewerEffect = viewerEffects.get(viewer);
        boolean highlight = hoverHighlighted || viewerEffect != null && viewerEffect.glow;
        int color = viewerEffect != null && viewerEffect.glow ? viewerEffect.color : hoverColor;
        double angle = spinAngle + (viewerEffect == null ? 0 : viewerEffect.angle);
        double scale = visualScale * (viewerEffect == null ? 1 : viewerEffect.scale);
        double lift = visualLift + (viewerEffect == null ? 0 : viewerEffect.lift);
        double forward = visualForward + (viewerEffect == null ? 0 : viewerEffect.forward);
        double shake = visualShake + (viewerEffect == null ? 0 : viewerEffect.shake);
        // With no highlight and an identity animation, the base list itself is returned, so the
        // element's own interpolation and transform values stay in force.
        if (!highlight && Math.abs(angle) + Math.abs(scale - 1) + Math.abs(lift)
                + Math.abs(forward) + Math.abs(shake) < 1.0E-9) return metadata;

        Rotation original = Rotation.IDENTITY;
        Vec3 elementScale = Vec3.ONE;
        Vec3 translation = Vec3.ZERO;
        // Reads the base rotation, scale and translation. If an entry is missing, identity, one
        // and zero are used.
        for (Packets.Metadata<?> item : metadata) {
            if (item.getIndex() == META_ROTATION_LEFT && item.getValue() instanceof Rotation rotation) {
                original = new Rotation(rotation.x(), rotation.y(), rotation.z(), rotation.w());
            } else if (item.getIndex() == META_SCALE && item.getValue() instanceof Vec3 value) {
                elementScale = new Vec3(value.x(), value.y(), value.z());
            } else if (item.getIndex() == META_TRANSLATION && item.getValue() instanceof Vec3 value) {
                translation = new Vec3(value.x(), value.y(), value.z());
            }
        }

        // Shake is added to the yaw angle, so it acts as extra yaw wobble. The spin is multiplied
        // on the right of the base rotation.
        Rotation spin = Rotation.yaw(angle + shake);
        Rotation rotation = original.multiply(spin);
        // Block displays pivot at the centre of their unit cube, text displays slightly above the
        // origin, and item displays at the origin.
        Vec3 pivot = type == EntityType.BLOCK_DISPLAY ? new Vec3(0.5, 0.5, 0.5)
                : type == EntityType.TEXT_DISPLAY ? new Vec3(0, 0.125, 0)
                : Vec3.ZERO;
        // Shift the translation so the spin and scale happen around the pivot instead of the display origin
        Vec3 compensation = translation.add(original.apply(elementScale.multiply(pivot)))
                .subtract(rotation.apply(elementScale.multiply(scale).multiply(pivot)))
                .add(original.apply(new Vec3(0, lift, forward)));
        // For a block with no base rotation, element scale 1, animation scale 2 and angle 0,
        // compensation is t + (0.5,0.5,0.5) − (1,1,1) = t − (0.5,0.5,0.5), which keeps the centre
        // fixed while the size doubles. Lift and forward use the base rotation's frame, not the
        // spun one.
        Vec3 finalScale = elementScale.multiply(scale);
        // The rebuilt list keeps the base order and copies every entry it does not override.
        List<Packets.Metadata<?>> result = new ArrayList<>();
        for (Packets.Metadata<?> item : metadata) {
            // The glowing bit is ORed into the existing flags byte, so other flags survive.
            if (item.getIndex() == META_FLAGS && highlight) {
                result.add(new Packets.Metadata<>(META_FLAGS, Packets.ValueType.BYTE,
                        (byte) (((Number) item.getValue()).byteValue() | FLAG_GLOWING)));
            } else if (item.getIndex() == META_GLOW_COLOR && highlight) {
                result.add(new Packets.Metadata<>(META_GLOW_COLOR, Packets.ValueType.INT, color));
            } else if (item.getIndex() == META_TRANSLATION) {
                result.add(new Packets.Metadata<>(META_TRANSLATION, Packets.ValueType.VECTOR3F,
                        new Vec3((float) compensation.x(), (float) compensation.y(), (float) compensation.z())));
            } else if (item.getIndex() == META_SCALE) {
                result.add(new Packets.Metadata<>(META_SCALE, Packets.ValueType.VECTOR3F,
                        new Vec3((float) finalScale.x(), (float) finalScale.y(), (float) finalScale.z())));
            } else if (item.getIndex() == META_ROTATION_LEFT) {
                result.add(new Packets.Metadata<>(META_ROTATION_LEFT, Packets.ValueType.QUATERNION,
                        new Rotation((float) rotation.x(), (float) rotation.y(), (float) rotation.z(), (float) rotation.w())));
            } else if (item.getIndex() == META_INTERPOLATION_DELAY) {
                result.add(new Packets.Metadata<>(META_INTERPOLATION_DELAY, Packets.ValueType.INT, 0));
            } else if (item.getIndex() == META_INTERPOLATION_DURATION) {
                result.add(new Packets.Metadata<>(META_INTERPOLATION_DURATION, Packets.ValueType.INT, 2));
            } else {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns the base metadata without any animation or effect.
     */
    List<Packets.Metadata<?>> graphSource() {
        return List.copyOf(metadata);
    }

    /**
     * Translation is scaled then rotated by t, scale is multiplied per axis, and rotation is
     * premultiplied by t's rotation. For example, with identity rotation and scale (2,2,2),
     * translation (1,0,0) becomes (2,0,0) and scale (0.5,0.5,0.5) becomes (1,1,1). Entries whose
     * value has an unexpected type pass through unchanged.
     */
    static List<Packets.Metadata<?>> graphMetadata(List<Packets.Metadata<?>> source, Transform t) {
        RenderTransform.uniform(t);
        List<Packets.Metadata<?>> result = new ArrayList<>();
        for (Packets.Metadata<?> item : source) {
            if (item.getIndex() == META_TRANSLATION
                    && item.getValue() instanceof Vec3 value) {
                Vec3 rotated = t.rotation().apply(new Vec3(value.x(), value.y(), value.z())
                        .multiply(t.scale()));
                result.add(new Packets.Metadata<>(META_TRANSLATION, Packets.ValueType.VECTOR3F,
                        new Vec3((float) rotated.x(), (float) rotated.y(), (float) rotated.z())));
            } else if (item.getIndex() == META_SCALE && item.getValue() instanceof Vec3 value) {
                result.add(new Packets.Metadata<>(META_SCALE, Packets.ValueType.VECTOR3F,
                        new Vec3((float) (value.x() * t.scale().x()), (float) (value.y() * t.scale().y()),
                                (float) (value.z() * t.scale().z()))));
            } else if (item.getIndex() == META_ROTATION_LEFT
                    && item.getValue() instanceof Rotation value) {
                Rotation rotated = t.rotation().multiply(new Rotation(value.x(), value.y(), value.z(), value.w()));
                result.add(new Packets.Metadata<>(META_ROTATION_LEFT, Packets.ValueType.QUATERNION,
                        new Rotation((float) rotated.x(), (float) rotated.y(), (float) rotated.z(), (float) rotated.w())));
            } else {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The copy gets a fresh entity id and UUID and the same type, location, copied metadata and
     * range. Viewers, effects, suppression and animation state are not carried over.
     */
    PacketDisplay sceneCopy() {
        return new PacketDisplay(type == EntityType.BLOCK_DISPLAY ? ElementType.BLOCK : type == EntityType.ITEM_DISPLAY ? ElementType.ITEM : ElementType.TEXT, location, List.copyOf(metadata), viewRangeBlocks);
    }

    /**
     * Suppressing also hides the display, which drops the player's effect and sends Remove if they
     * were a viewer. Lifting suppression does not respawn the display; showTo must be called
     * again.
     */
    synchronized void sceneSuppress(Player player, boolean value) {
        if (value) {
            sceneViewers.add(player.getUniqueId());
            hideFrom(player);
        } else sceneViewers.remove(player.getUniqueId());
    }

    boolean matchesType(ElementType elementType) {
        return type == entityTypeOf(elementType);
    }

    /**
     * True only for unretired displays that the player was spawned for and that are not suppressed
     * for them.
     */
    boolean hitboxVisible(Player viewer) {
        return !retired && viewers.contains(viewer.getUniqueId())
                && !sceneViewers.contains(viewer.getUniqueId());
    }

    int entityId() {
        return entityId;
    }

    double viewRangeBlocks() {
        return viewRangeBlocks;
    }

    /**
     * Returns a copy so callers cannot move the display by editing it.
     */
    Location location() {
        return location.clone();
    }

    /**
     * Compares squared distances: a range of 48 blocks allows a squared distance up to 2304. A
     * display without a world is never in range.
     */
    boolean inRangeOf(Location viewer) {
        Location own = location;
        return own.getWorld() != null && own.getWorld().equals(viewer.getWorld())
                && own.distanceSquared(viewer) <= viewRangeBlocks * viewRangeBlocks;
    }

    /**
     * Replaces the base list and pushes the merged result to every online viewer.
     */
    synchronized void setMetadata(List<Packets.Metadata<?>> metadata, double viewRangeBlocks) {
        this.metadata = metadata;
        this.viewRangeBlocks = viewRangeBlocks;
        broadcastMetadata();
    }

    /**
     * The stored location is a clone. The Teleport packet sends only the position, with zero yaw
     * and pitch and onGround false.
     */
    synchronized void setLocation(Location location) {
        this.location = location.clone();
        forEachViewer(viewer -> send(viewer, new Packets.Teleport(entityId,
                new Vec3(location.getX(), location.getY(), location.getZ()), 0, 0, false)));
    }

    /**
     * The check returns early when the display is retired, the player is suppressed, or the player
     * is already a viewer; viewers.add returning false covers the last case. Spawn goes before
     * metadata because the client must know the entity first. On failure, the player is dropped
     * from viewers and sent a Remove to undo a partial spawn, with any cleanup error attached as
     * suppressed.
     */
    synchronized void showTo(Player viewer) {
        if (retired || sceneViewers.contains(viewer.getUniqueId())
                || !viewers.add(viewer.getUniqueId())) {
            return;
        }
        try {
            Location own = location;
            send(viewer, new Packets.Spawn(entityId, Optional.of(uuid), type,
                    new Vec3(own.getX(), own.getY(), own.getZ()),
                    0, 0, 0, 0, Optional.of(Vec3.ZERO)));
            send(viewer, new Packets.MetadataUpdate(entityId, effectiveMetadata(viewer.getUniqueId())));
        } catch (RuntimeException failure) {
            viewers.remove(viewer.getUniqueId());
            try {
                send(viewer, new Packets.Remove(entityId));
            } catch (RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    /**
     * The effect is dropped even for non-viewers. Remove is sent only to players who were viewers.
     */
    synchronized void hideFrom(Player viewer) {
        viewerEffects.remove(viewer.getUniqueId());
        if (!viewers.remove(viewer.getUniqueId())) {
            return;
        }
        send(viewer, new Packets.Remove(entityId));
    }

    /**
     * Remove reaches only online viewers, but the sets are cleared for all, including offline
     * ones.
     */
    synchronized void hideFromAll() {
        retired = true;
        forEachViewer(viewer -> send(viewer, new Packets.Remove(entityId)));
        viewers.clear();
        viewerEffects.clear();
    }

    /**
     * Forgets the player without sending anything.
     */
    synchronized void forgetViewer(UUID viewerId) {
        viewers.remove(viewerId);
        viewerEffects.remove(viewerId);
    }

    /**
     * Unknown or offline players are skipped but stay in the viewer set.
     */
    private void forEachViewer(Consumer<Player> action) {
        for (UUID viewerId : viewers) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.isOnline()) {
                action.accept(viewer);
            }
        }
    }

    /**
     * Builds the base list in a fixed order. Interpolation below 0 becomes 0, and teleport
     * duration is clamped to 0..59: 80 becomes 59 and −3 becomes 0. Yaw, pitch and roll are
     * converted from degrees to radians, the right rotation is identity, and a null glow color is
     * sent as −1.
     */
    static List<Packets.Metadata<?>> metadataOf(ThreeDHologramElement element, Component text) {
        List<Packets.Metadata<?>> data = new ArrayList<>();
        data.add(new Packets.Metadata<>(META_FLAGS, Packets.ValueType.BYTE,
                element.isGlow() ? FLAG_GLOWING : (byte) 0));
        int interpolation = Math.max(0, element.getInterpolationDuration());
        int teleportDuration = Math.max(0, Math.min(59, element.getTeleportDuration()));
        data.add(new Packets.Metadata<>(META_INTERPOLATION_DELAY, Packets.ValueType.INT, 0));
        data.add(new Packets.Metadata<>(META_INTERPOLATION_DURATION, Packets.ValueType.INT,
                interpolation));
        data.add(new Packets.Metadata<>(META_TELEPORT_DURATION, Packets.ValueType.INT,
                teleportDuration));
        data.add(new Packets.Metadata<>(META_TRANSLATION, Packets.ValueType.VECTOR3F,
                new Vec3(0, 0, 0)));
        data.add(new Packets.Metadata<>(META_SCALE, Packets.ValueType.VECTOR3F,
                new Vec3((float) element.getScaleX(), (float) element.getScaleY(), (float) element.getScaleZ())));
        data.add(new Packets.Metadata<>(META_ROTATION_LEFT, Packets.ValueType.QUATERNION,
                rotation((float) Math.toRadians(element.getYaw()), (float) Math.toRadians(element.getPitch()), (float) Math.toRadians(element.getRoll()))));
        data.add(new Packets.Metadata<>(META_ROTATION_RIGHT, Packets.ValueType.QUATERNION,
                new Rotation(0, 0, 0, 1)));
        data.add(new Packets.Metadata<>(META_BILLBOARD, Packets.ValueType.BYTE, billboardId(element.getBillboard())));
        data.add(new Packets.Metadata<>(META_VIEW_RANGE, Packets.ValueType.FLOAT, element.getViewRange()));
        data.add(new Packets.Metadata<>(META_SHADOW_RADIUS, Packets.ValueType.FLOAT, element.getShadowRadius()));
        data.add(new Packets.Metadata<>(META_SHADOW_STRENGTH, Packets.ValueType.FLOAT, element.getShadowStrength()));
        data.add(new Packets.Metadata<>(META_WIDTH, Packets.ValueType.FLOAT, element.getDisplayWidth()));
        data.add(new Packets.Metadata<>(META_HEIGHT, Packets.ValueType.FLOAT, element.getDisplayHeight()));
        Color glowColor = element.getGlowColor();
        data.add(new Packets.Metadata<>(META_GLOW_COLOR, Packets.ValueType.INT, glowColor == null ? -1 : glowColor.asARGB()));
        switch (element.getType()) {
            case BLOCK -> data.add(new Packets.Metadata<>(META_BLOCK_STATE, Packets.ValueType.BLOCK_STATE, element.getMaterial().createBlockData()));
            case ITEM -> {
                data.add(new Packets.Metadata<>(META_ITEM, Packets.ValueType.ITEMSTACK, new ItemStack(element.getMaterial())));
                data.add(new Packets.Metadata<>(META_ITEM_TRANSFORM, Packets.ValueType.BYTE, itemTransformId(element.getItemTransform())));
            }
            default -> data.add(new Packets.Metadata<>(META_TEXT, Packets.ValueType.ADV_COMPONENT, text));
        }
        return data;
    }

    /**
     * Converts the element's view range to blocks through DisplayDistance.
     */
    static double viewRangeBlocks(ThreeDHologramElement element) {
        return DisplayDistance.blocks(element.getViewRange());
    }

    /**
     * Null and every billboard mode not listed map to 0.
     */
    private static byte billboardId(Display.Billboard billboard) {
        if (billboard == null) return 0;
        return switch (billboard) {
            case VERTICAL -> 1;
            case HORIZONTAL -> 2;
            case CENTER -> 3;
            default -> 0;
        };
    }

    /**
     * Sends the enum ordinal, so the id follows the declaration order of ItemDisplayTransform;
     * null becomes 0.
     */
    private static byte itemTransformId(ItemDisplay.ItemDisplayTransform transform) {
        return transform == null ? 0 : (byte) transform.ordinal();
    }

    // Builds a quaternion from yaw, pitch and roll angles given in radians
    private static Rotation rotation(float yaw, float pitch, float roll) {
        // Quaternion components use the sine and cosine of half of each angle.
        float sy = (float) Math.sin(yaw * 0.5f), cy = (float) Math.cos(yaw * 0.5f);
        float sx = (float) Math.sin(pitch * 0.5f), cx = (float) Math.cos(pitch * 0.5f);
        float sz = (float) Math.sin(roll * 0.5f), cz = (float) Math.cos(roll * 0.5f);
        // yx through yw hold the yaw-about-Y times pitch-about-X product, with yz storing the
        // negated z part. The return multiplies that product by the roll-about-Z quaternion.
        float yx = cy * sx, yy = sy * cx, yz = sy * sx, yw = cy * cx;
        return new Rotation(yx * cz + yy * sz, yy * cz - yx * sz, yw * sz - yz * cz, yw * cz + yz * sz);
    }

    /**
     * Exceptions from Packets.send propagate, which lets effect, clearEffect and showTo roll back
     * their state.
     */
    private static void send(Player viewer, Packets.Outbound packet) {
        Packets.send(viewer, packet);
    }
}
