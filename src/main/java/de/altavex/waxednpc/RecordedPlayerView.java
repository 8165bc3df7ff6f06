/*
 * Draws one recorded player for one viewer using client-side packets, with no server entity behind
 * it. Each render call gets the recorded state as string keys and checks whether the viewer is
 * near enough. It spawns the fake player the first time it is needed, then sends only what differs
 * from the previous call: scale, position, equipment, metadata, and one-off hurt or swing events.
 * The fields spawned, previous and position hold that baseline. hide and abandon reset it, so the
 * next visible render counts as fresh and resends everything.
 */
package de.altavex.waxednpc;

import de.altavex.waxedcore.bukkit.CompatibleApi;
import de.altavex.waxedcore.interaction.PacketEntityIds;
import de.altavex.waxedcore.network.Packets;
import de.altavex.waxedcore.recording.Recording;
import de.altavex.waxedcore.transform.Vec3;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

final class RecordedPlayerView implements AutoCloseable {
    /**
     * Metadata index of the player skin layer bitmask, resolved from the server's player class.
     */
    private static final class SkinLayers {
        static final int INDEX = resolve();

        /**
         * Looks up the metadata accessor field on the newer class name first and falls back to the
         * older one, then reads the index through the accessor's id method. INDEX is set by a
         * static initializer, so a failure here surfaces as ExceptionInInitializerError on first
         * use of SkinLayers.INDEX, which only the three-argument constructor triggers.
         */
        private static int resolve() {
            try {
                Class<?> owner;
                try {
                    owner = Class.forName("net.minecraft.world.entity.Avatar");
                } catch (ClassNotFoundException legacy) {
                    owner = Class.forName("net.minecraft.world.entity.player.Player");
                }
                Object accessor = owner.getField("DATA_PLAYER_MODE_CUSTOMISATION").get(null);
                return (int) (Integer) accessor.getClass().getMethod("id").invoke(accessor);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot resolve the server player skin metadata layout", error);
            }
        }
    }

    private final Player viewer;
    private final Packets.Profile profile;
    private final PacketNpc base;
    private final int skinLayersIndex;
    /**
     * Taken once per view and reused for every packet this view sends.
     */
    private final int entity = PacketEntityIds.next();
    private Map<String, String> previous = Map.of();
    private Location position;
    private boolean spawned;

    RecordedPlayerView(Player viewer, Packets.Profile profile, PacketNpc base) {
        this(viewer, profile, base, SkinLayers.INDEX);
    }

    /**
     * Callers that already know the index can pass it and skip the reflective lookup.
     */
    RecordedPlayerView(Player viewer, Packets.Profile profile, PacketNpc base, int skinLayersIndex) {
        this.skinLayersIndex = skinLayersIndex;
        this.viewer = viewer;
        // The profile gets a fresh random UUID but keeps the name and a copy of the textures, so
        // the tab entry and the spawn refer to this view's own identity.
        this.profile = new Packets.Profile(UUID.randomUUID(), profile.getName(),
                List.copyOf(profile.getTextureProperties()));
        this.base = base;
    }

    void render(Location at, Map<String, String> state, List<Recording.Event> events, boolean visible, double range) {
        // Squared distances are compared, so no square root is taken; with range 48 the viewer
        // must be within 2304 squared blocks of at.
        boolean near = visible && viewer.getWorld().equals(at.getWorld())
                && viewer.getLocation().distanceSquared(at) <= range * range;
        if (!near) {
            hide();
            return;
        }
        boolean fresh = !spawned;
        if (fresh) {
            // The tab entry goes out before the spawn packet, which references the same profile
            // UUID.
            PacketNpc.send(viewer, new Packets.TabUpdate(new Packets.TabEntry(profile, false, null)));
            PacketNpc.send(viewer, new Packets.Spawn(entity, Optional.of(profile.getUUID()), EntityType.PLAYER,
                    new Vec3(at.getX(), at.getY(), at.getZ()), at.getPitch(), at.getYaw(), at.getYaw(), 0,
                    Optional.of(Vec3.ZERO)));
            spawned = true;
            PacketNpc.send(viewer, new Packets.AttributesUpdate(entity, base.playbackAttributes()));
        }

        // Scale is only sent while the key exists; dropping it from the state sends no reset.
        if (state.containsKey("scale") && (fresh || changed(state, "scale"))) {
            PacketNpc.send(viewer, new Packets.AttributesUpdate(entity,
                    List.of(new Packets.AttributeValue(CompatibleApi.SCALE, Double.parseDouble(state.get("scale"))))));
        }
        // Without a body-yaw key the body faces the location's yaw.
        float body = Float.parseFloat(state.getOrDefault("body-yaw", Float.toString(at.getYaw())));
        // A null position covers the state after hide or abandon, forcing a teleport.
        if (fresh || position == null || !position.equals(at) || !Objects.equals(previous.get("body-yaw"), state.get("body-yaw"))) {
            PacketNpc.send(viewer, new Packets.Teleport(entity, new Vec3(at.getX(), at.getY(), at.getZ()), body,
                    at.getPitch(), Boolean.parseBoolean(state.getOrDefault("ground", "false"))));
            PacketNpc.send(viewer, new Packets.HeadRotation(entity, at.getYaw()));
            // A clone is kept so later changes to the caller's Location cannot alter the baseline.
            position = at.clone();
        }

        ArrayList<Packets.Equipped> equipment = new ArrayList<>();
        for (Map.Entry<String, EquipmentSlot> e : PacketNpc.EQUIPMENT_SLOTS.entrySet()) {
            String key = "equipment-" + e.getKey();
            // A slot is skipped when its key is absent both now and before, or when the view is
            // not fresh and the value is unchanged. For example, a key present last call but
            // removed now counts as changed, and getOrDefault yields an empty item that clears the
            // slot.
            if (!state.containsKey(key) && !previous.containsKey(key) || !fresh && !changed(state, key)) continue;
            equipment.add(state.getOrDefault(key, "").isEmpty()
                    ? new Packets.Equipped(e.getValue(), ItemStack.empty())
                    : PacketNpc.equipment(e.getValue(),
                    ItemStack.deserializeBytes(Base64.getDecoder().decode(state.get(key)))));
        }
        // A fresh spawn with no recorded equipment shows the base NPC's playback equipment
        // instead.
        if (fresh && equipment.isEmpty()) equipment.addAll(base.playbackEquipment());
        if (!equipment.isEmpty()) PacketNpc.send(viewer, new Packets.EquipmentUpdate(entity, equipment));

        List<Packets.Metadata<?>> metadata = new ArrayList<>();
        // Byte.parseByte accepts only -128 to 127, so a meta value outside that range throws
        // NumberFormatException.
        if (fresh || changed(state, "meta-0")) metadata.add(new Packets.Metadata(0, Packets.ValueType.BYTE,
                Byte.parseByte(state.getOrDefault("meta-0", "0"))));
        if (fresh || changed(state, "meta-6")) {
            // CROUCHING is rewritten to SNEAKING before Pose.valueOf; a name matching no Pose
            // constant throws IllegalArgumentException.
            metadata.add(new Packets.Metadata(6, Packets.ValueType.ENTITY_POSE, Pose.valueOf(
                    state.getOrDefault("meta-6", "STANDING").replace("CROUCHING", "SNEAKING"))));
        }
        if (fresh || changed(state, "meta-8")) metadata.add(new Packets.Metadata(8, Packets.ValueType.BYTE,
                Byte.parseByte(state.getOrDefault("meta-8", "0"))));
        // Skin layers are sent once at spawn, with all seven low bits set (127).
        if (fresh) metadata.add(new Packets.Metadata(skinLayersIndex, Packets.ValueType.BYTE, (byte) 127));
        if (!metadata.isEmpty()) PacketNpc.send(viewer, new Packets.MetadataUpdate(entity, metadata));

        // Only hurt and swing events are played and other types are ignored; a swing uses the main
        // arm unless its hand is off.
        for (Recording.Event event : events) {
            if (event.type().equals("hurt")) {
                PacketNpc.send(viewer, new Packets.Hurt(entity, at.getYaw()));
            } else if (event.type().equals("swing")) {
                PacketNpc.send(viewer, new Packets.Animate(entity,
                        event.data().getOrDefault("hand", "main").equals("off")
                                ? Packets.Animation.SWING_OFF_HAND : Packets.Animation.SWING_MAIN_ARM));
            }
        }
        // The current state becomes the baseline for the next call's changed checks.
        previous = state;
    }

    private boolean changed(Map<String, String> next, String key) {
        // Null equals null, so a key missing from both maps counts as unchanged.
        return !Objects.equals(previous.get(key), next.get(key));
    }

    private void hide() {
        // Nothing is sent when not spawned, so a repeated hide sends no duplicate removes.
        if (!spawned) return;
        spawned = false;
        PacketNpc.send(viewer, new Packets.Remove(entity));
        PacketNpc.send(viewer, new Packets.TabRemove(profile.getUUID()));
        previous = Map.of();
        position = null;
    }

    /**
     * Forget this view's state without sending removes, so a later {@link #hide()} does nothing.
     */
    void abandon() {
        spawned = false;
        previous = Map.of();
        position = null;
    }

    @Override public void close() {
        hide();
    }

}
