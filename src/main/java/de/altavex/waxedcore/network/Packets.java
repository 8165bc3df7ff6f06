/*
 * Collects the packet records modules send to players and forwards each one to a single sender
 * that is bound at runtime. bind installs or clears that sender, ready reports whether one is
 * installed, and send hands a packet to it or throws when none is bound. Outbound is sealed over
 * the packet records, so a sender can handle the full set exhaustively. The smaller records
 * describe the pieces those packets carry.
 */
package de.altavex.waxedcore.network;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import de.altavex.waxedcore.transform.Vec3;
import net.kyori.adventure.text.Component;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Version-neutral clientbound packets. Modules build these records and send them here; the
 * active InternalPackets instance binds the sender that encodes them natively.
 */
public final class Packets {
    /**
     * Volatile so a bind on one thread is seen by send calls on other threads.
     */
    private static volatile BiConsumer<Player, Outbound> sender;

    private Packets() {
    }

    /** Installs the sender; null unbinds it. */
    public static void bind(BiConsumer<Player, Outbound> sender) {
        Packets.sender = sender;
    }

    public static boolean ready() {
        return sender != null;
    }

    /** Throws while no sender is bound. */
    public static void send(Player player, Outbound packet) {
        // Reading the field once means a concurrent bind(null) cannot clear it between the null
        // check and the call.
        var current = sender;
        if (current == null) throw new IllegalStateException("WaxedStudio internal packet runtime is unavailable");
        // Null players or packets are rejected here, before they reach the bound sender.
        current.accept(Objects.requireNonNull(player), Objects.requireNonNull(packet));
    }

    /**
     * The permits list names exactly fourteen records, which are all the Outbound types a sender
     * can receive.
     */
    public sealed interface Outbound permits Spawn, Remove, Teleport, RelativeMove, BodyRotation, HeadRotation, Hurt,
            Animate, Passengers, MetadataUpdate, EquipmentUpdate, AttributesUpdate, TabUpdate, TabRemove {
    }

    /**
     * The uuid and velocity are optional. data is an extra integer passed through unchanged.
     */
    public record Spawn(int id, Optional<UUID> uuid, EntityType type, Vec3 position, float pitch, float yaw, float headYaw,
                        int data, Optional<Vec3> velocity) implements Outbound {
    }

    /**
     * Varargs, so one packet can carry several ids, as in new Remove(1, 2, 3).
     */
    public record Remove(int... ids) implements Outbound {
    }

    public record Teleport(int id, Vec3 position, float yaw, float pitch, boolean ground) implements Outbound {
    }

    /** Deltas in blocks. */
    public record RelativeMove(int id, double x, double y, double z, float yaw, float pitch, boolean ground) implements Outbound {
    }

    public record BodyRotation(int id, float yaw, float pitch, boolean ground) implements Outbound {
    }

    public record HeadRotation(int id, float yaw) implements Outbound {
    }

    public record Hurt(int id, float yaw) implements Outbound {
    }

    public record Animate(int id, Animation animation) implements Outbound {
    }

    /**
     * Carries the entity id and the ids of its passenger entities.
     */
    public record Passengers(int id, int[] passengers) implements Outbound {
    }

    public record MetadataUpdate(int id, List<Metadata<?>> values) implements Outbound {
    }

    public record EquipmentUpdate(int id, List<Equipped> values) implements Outbound {
    }

    public record AttributesUpdate(int id, List<AttributeValue> values) implements Outbound {
    }

    public record TabUpdate(TabEntry entry) implements Outbound {
    }

    public record TabRemove(UUID id) implements Outbound {
    }

    /** id is the animation byte older releases send. */
    public enum Animation {
        /**
         * Each constant keeps the byte given in its constructor, so CRITICAL_HIT carries 4.
         */
        SWING_MAIN_ARM(0), SWING_OFF_HAND(3), CRITICAL_HIT(4), MAGIC_CRITICAL_HIT(5);

        public final int id;

        Animation(int id) {
            this.id = id;
        }
    }

    /** NATIVE values carry their own native serializer. */
    public enum ValueType {
        BYTE, INT, FLOAT, BOOLEAN, VECTOR3F, QUATERNION, ADV_COMPONENT, ITEMSTACK, ENTITY_POSE, BLOCK_STATE, NATIVE
    }

    /**
     * index is the metadata slot and type says how value is encoded. serializer is only needed for
     * NATIVE values, and the three-argument constructor leaves it null.
     */
    public record Metadata<T>(int index, ValueType type, T value, Object serializer) {
        public Metadata(int index, ValueType type, T value) {
            this(index, type, value, null);
        }

        public int getIndex() { return index; }

        public T getValue() { return value; }
    }

    public record Equipped(EquipmentSlot slot, ItemStack item) {
    }

    public record AttributeValue(Attribute attribute, double base) {
    }

    public record TabEntry(Profile profile, boolean listed, Component name) {
    }

    /**
     * The two-argument constructor gives a profile with an empty texture list.
     */
    public record Profile(UUID id, String name, List<Texture> textures) {
        public Profile(UUID id, String name) {
            this(id, name, List.of());
        }

        public UUID getUUID() { return id; }

        public String getName() { return name; }

        public List<Texture> getTextureProperties() { return textures; }
    }

    /**
     * One texture property made of a name, a value and a signature. The get methods repeat the
     * record accessors under bean-style names.
     */
    public record Texture(String name, String value, String signature) {
        public String getValue() { return value; }

        public String getSignature() { return signature; }
    }
}
