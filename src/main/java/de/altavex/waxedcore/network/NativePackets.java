/*
 * Turns the plugin's outbound packet commands into server-internal packet objects, and reads
 * entity metadata and player connections through NativeAccess by class name. encode dispatches
 * each command either to a constructor or to primitivePacket, which writes the wire bytes and lets
 * the packet's buffer constructor read them back. Branches on the reported Minecraft version, or
 * on whether a class or enum constant exists, pick the layout for that release. validate should
 * run before use: it rejects unlisted versions and encodes one probe of each command.
 */
package de.altavex.waxedcore.network;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import de.altavex.waxedcore.transform.Rotation;
import de.altavex.waxedcore.transform.Vec3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NativePackets {
  private static final String GAME = "net.minecraft.network.protocol.game.";
  private static final String DATA = "net.minecraft.network.syncher.";
  private static final String VECTOR = "net.minecraft.world.phys.Vec3";
  private static final String POSITION = "net.minecraft.world.entity.PositionMoveRotation";
  private static final String FRIENDLY = "net.minecraft.network.FriendlyByteBuf";

  private NativePackets() {
  }

  /**
   * Packet class names are given relative to the game protocol package, so
   * "ClientboundRotateHeadPacket" resolves under GAME.
   */
  private static Object construct(String name, Class<?>[] signature, Object... args) {
    return NativeAccess.create(GAME + name, signature, args);
  }

  private static Object vector(Vec3 value) {
    return NativeAccess.create(VECTOR, new Class[]{double.class, double.class, double.class}, value.x(), value.y(), value.z());
  }

  /**
   * A null component stays null rather than failing, which lets tab entries carry no display name.
   */
  private static Object component(Component value) {
    if (value == null) return null;
    var api = NativeAccess.type("io.papermc.paper.adventure.PaperAdventure");
    return NativeAccess.call(null, api, "asVanilla", new Class[]{Component.class}, value);
  }

  /**
   * Maps degrees to 1/256 turns, and the byte cast wraps: 90 gives 64, 180 gives 128 which becomes
   * -128, -90 gives -64. NaN and infinities throw instead of producing a silent zero.
   */
  static byte angle(float value) {
    if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite angle");
    return (byte) Math.floor(value * 256D / 360D);
  }

  /**
   * Encodes a block offset in 1/4096 units, rounded to nearest; 1.5 becomes 6144. Only offsets
   * within about ±8 blocks fit in a short; anything larger or non-finite throws.
   */
  static short delta(double value) {
    var scaled = Math.rint(value * 4096D);
    if (!Double.isFinite(value) || scaled < Short.MIN_VALUE || scaled > Short.MAX_VALUE)
      throw new IllegalArgumentException("Relative movement exceeds packet range");
    return (short) scaled;
  }

  /**
   * The switch is exhaustive over the outbound command types, so a new command type fails to
   * compile until it gets a case here.
   */
  static Object encode(Packets.Outbound command) {
    return switch (command) {
      // The UUID must be present (orElseThrow throws if it is empty), a missing velocity becomes
      // zero, and head yaw is widened to double for the constructor.
      case Packets.Spawn value ->
          construct("ClientboundAddEntityPacket", new Class[]{int.class, UUID.class, double.class, double.class, double.class, float.class, float.class, NativeAccess.type("net.minecraft.world.entity.EntityType"), int.class, NativeAccess.type(VECTOR), double.class}, value.id(), value.uuid().orElseThrow(), value.position().x(), value.position().y(), value.position().z(), value.pitch(), value.yaw(), NativeAccess.call(null, NativeAccess.type("org.bukkit.craftbukkit.entity.CraftEntityType"), "bukkitToMinecraft", new Class[]{EntityType.class}, value.type()), value.data(), vector(value.velocity().orElse(Vec3.ZERO)), (double) value.headYaw());
      case Packets.Remove value -> construct("ClientboundRemoveEntitiesPacket", new Class[]{int[].class}, new Object[]{value.ids()});
      case Packets.Teleport value -> teleport(value);
      case Packets.RelativeMove value -> relativeMove(value);
      case Packets.BodyRotation value -> construct("ClientboundMoveEntityPacket$Rot", new Class[]{int.class, byte.class, byte.class, boolean.class}, value.id(), angle(value.yaw()), angle(value.pitch()), value.ground());
      case Packets.HeadRotation value -> primitivePacket("ClientboundRotateHeadPacket", buffer -> {
        varInt(buffer, value.id());
        buffer.writeByte(angle(value.yaw()));
      });
      case Packets.Hurt value -> construct("ClientboundHurtAnimationPacket", new Class[]{int.class, float.class}, value.id(), value.yaw());
      case Packets.Animate value -> animation(value);
      // Layout is entity id, passenger count, then each passenger id, all as VarInts; an empty
      // array writes a count of 0.
      case Packets.Passengers value -> primitivePacket("ClientboundSetPassengersPacket", buffer -> {
        varInt(buffer, value.id());
        var passengers = value.passengers();
        varInt(buffer, passengers.length);
        for (var passenger : passengers) varInt(buffer, passenger);
      });
      case Packets.MetadataUpdate value -> construct("ClientboundSetEntityDataPacket", new Class[]{int.class, List.class}, value.id(),
          value.values().stream().map(NativePackets::dataValue).toList());
      // Bukkit slot names differ from the internal ones only for the two hands; every other slot
      // name is passed through unchanged.
      case Packets.EquipmentUpdate value -> construct("ClientboundSetEquipmentPacket", new Class[]{int.class, List.class}, value.id(),
          value.values().stream().map(entry -> {
            var pair = NativeAccess.type("com.mojang.datafixers.util.Pair");
            var slot = NativeAccess.enumeration("net.minecraft.world.entity.EquipmentSlot", switch (entry.slot()) {
              case HAND -> "MAINHAND";
              case OFF_HAND -> "OFFHAND";
              default -> entry.slot().name();
            });
            return NativeAccess.call(null, pair, "of", new Class[]{Object.class, Object.class}, slot, item(entry.item()));
          }).toList());
      // Only the base value is sent, with an empty modifier collection, so the client sees no
      // modifiers for these attributes.
      case Packets.AttributesUpdate value -> construct("ClientboundUpdateAttributesPacket", new Class[]{int.class, List.class}, value.id(),
          value.values().stream().map(snapshot -> construct("ClientboundUpdateAttributesPacket$AttributeSnapshot", new Class[]{NativeAccess.type("net.minecraft.core.Holder"), double.class, Collection.class}, NativeAccess.call(null, NativeAccess.type("org.bukkit.craftbukkit.attribute.CraftAttribute"), "bukkitToMinecraftHolder", new Class[]{Attribute.class}, snapshot.attribute()), snapshot.base(), List.of())).toList());
      case Packets.TabUpdate value -> tab(value.entry());
      case Packets.TabRemove value -> construct("ClientboundPlayerInfoRemovePacket", new Class[]{List.class}, List.of(value.id()));
    };
  }

  /**
   * Both paths send an absolute position: the raw layout writes doubles, and the newer one uses
   * zero velocity and an empty relative-flag set.
   */
  private static Object teleport(Packets.Teleport value) {
    // Older versions have no PositionMoveRotation, so the packet is read from raw bytes
    if (!NativeAccess.exists(POSITION)) {
      return primitivePacket("ClientboundTeleportEntityPacket", buffer -> {
        varInt(buffer, value.id());
        buffer.writeDouble(value.position().x());
        buffer.writeDouble(value.position().y());
        buffer.writeDouble(value.position().z());
        buffer.writeByte(angle(value.yaw()));
        buffer.writeByte(angle(value.pitch()));
        buffer.writeBoolean(value.ground());
      });
    }
    var change = NativeAccess.create(POSITION, new Class[]{NativeAccess.type(VECTOR), NativeAccess.type(VECTOR), float.class, float.class}, vector(value.position()), vector(Vec3.ZERO), value.yaw(), value.pitch());
    return construct("ClientboundTeleportEntityPacket", new Class[]{int.class, NativeAccess.type(POSITION), Set.class, boolean.class}, value.id(), change, Set.of(), value.ground());
  }

  /**
   * The 26.3 constructor takes the three shorts wrapped in a VecDelta$Linear instead of as
   * separate arguments; both layouts use delta, so oversized moves throw either way.
   */
  private static Object relativeMove(Packets.RelativeMove value) {
    if ("26.3".equals(Bukkit.getMinecraftVersion())) {
      var movement = NativeAccess.create(GAME + "VecDelta$Linear", new Class[]{short.class, short.class, short.class}, delta(value.x()), delta(value.y()), delta(value.z()));
      return construct("ClientboundMoveEntityPacket$PosRot", new Class[]{int.class, NativeAccess.type(GAME + "VecDelta"), byte.class, byte.class, boolean.class}, value.id(), movement, angle(value.yaw()), angle(value.pitch()), value.ground());
    }
    return construct("ClientboundMoveEntityPacket$PosRot", new Class[]{int.class, short.class, short.class, short.class, byte.class, byte.class, boolean.class}, value.id(), delta(value.x()), delta(value.y()), delta(value.z()), angle(value.yaw()), angle(value.pitch()), value.ground());
  }

  /**
   * On 26.3 arm swings use their own packet with a hand and the DEFAULT swing style; any other
   * animation maps to action 1 for CRITICAL_HIT and 2 otherwise. Other versions write the
   * animation's own id byte.
   */
  private static Object animation(Packets.Animate value) {
    if ("26.3".equals(Bukkit.getMinecraftVersion())) {
      if (value.animation() == Packets.Animation.SWING_MAIN_ARM || value.animation() == Packets.Animation.SWING_OFF_HAND) {
        var animationType = "net.minecraft.world.item.component.SwingAnimation";
        return construct("ClientboundSwingAnimationPacket", new Class[]{int.class, NativeAccess.type("net.minecraft.world.InteractionHand"), NativeAccess.type(animationType)}, value.id(), NativeAccess.enumeration("net.minecraft.world.InteractionHand", value.animation() == Packets.Animation.SWING_MAIN_ARM ? "MAIN_HAND" : "OFF_HAND"), NativeAccess.constant(animationType, "DEFAULT"));
      }
      var action = value.animation() == Packets.Animation.CRITICAL_HIT ? 1 : 2;
      return primitivePacket("ClientboundAnimatePacket", buffer -> {
        varInt(buffer, value.id());
        buffer.writeByte(action);
      });
    }
    return primitivePacket("ClientboundAnimatePacket", buffer -> {
      varInt(buffer, value.id());
      buffer.writeByte(value.animation().id);
    });
  }

  private static Object item(ItemStack value) {
    var craft = NativeAccess.type("org.bukkit.craftbukkit.inventory.CraftItemStack");
    return NativeAccess.call(null, craft, "asNMSCopy", new Class[]{ItemStack.class}, value);
  }

  /**
   * Builds a server player handle for the given profile with default client settings, places it at
   * the location's coordinates and rotation, and returns its Bukkit view.
   */
  public static Player playerTemplate(Location location, Packets.Profile profile) {
    var level = NativeAccess.call(location.getWorld(), "getHandle");
    var server = NativeAccess.call(level, "getServer");
    var bukkit = Bukkit.createProfile(profile.id(), profile.name());
    var authProfile = NativeAccess.call(bukkit, "getGameProfile");
    var information = "net.minecraft.server.level.ClientInformation";
    var handle = NativeAccess.create("net.minecraft.server.level.ServerPlayer", new Class[]{NativeAccess.type("net.minecraft.server.MinecraftServer"), NativeAccess.type("net.minecraft.server.level.ServerLevel"), NativeAccess.type("com.mojang.authlib.GameProfile"), NativeAccess.type(information)}, server, level, authProfile, NativeAccess.call(null, NativeAccess.type(information), "createDefault", new Class[0]));
    NativeAccess.call(handle, handle.getClass(), "setPos", new Class[]{double.class, double.class, double.class}, location.getX(), location.getY(), location.getZ());
    NativeAccess.call(handle, handle.getClass(), "setRot", new Class[]{float.class, float.class}, location.getYaw(), location.getPitch());
    return (Player) NativeAccess.call(handle, "getBukkitEntity");
  }

  /**
   * NATIVE values already carry a serializer and an internal value (as produced by metadata) and
   * pass straight through. Other types look up the serializer constant by name and convert the
   * argument to the internal type; a null serializer fails in requireNonNull before construction.
   */
  private static Object dataValue(Packets.Metadata<?> value) {
    Object argument = value.value();
    Object serializer = value.serializer();
    if (value.type() != Packets.ValueType.NATIVE) {
      var serializerName = switch (value.type()) {
        case VECTOR3F -> "VECTOR3";
        case ADV_COMPONENT -> "COMPONENT";
        case ITEMSTACK -> "ITEM_STACK";
        case ENTITY_POSE -> "POSE";
        default -> value.type().name();
      };
      serializer = NativeAccess.constant(DATA + "EntityDataSerializers", serializerName);
      argument = switch (value.type()) {
        case VECTOR3F -> {
          var vector = (Vec3) argument;
          yield new Vector3f((float) vector.x(), (float) vector.y(), (float) vector.z());
        }
        case ADV_COMPONENT -> component((Component) argument);
        case ITEMSTACK -> item((ItemStack) argument);
        // Bukkit's SNEAKING pose is named CROUCHING internally; other pose names are the same on
        // both sides.
        case ENTITY_POSE -> NativeAccess.enumeration("net.minecraft.world.entity.Pose", ((Enum<?>) argument).name().equals("SNEAKING") ? "CROUCHING" : ((Enum<?>) argument).name());
        case QUATERNION -> {
          var rotation = (Rotation) argument;
          yield new Quaternionf((float) rotation.x(), (float) rotation.y(), (float) rotation.z(), (float) rotation.w());
        }
        case BLOCK_STATE -> NativeAccess.call(argument, "getState");
        default -> argument;
      };
    }
    return NativeAccess.create(DATA + "SynchedEntityData$DataValue", new Class[]{int.class, NativeAccess.type(DATA + "EntityDataSerializer"), Object.class}, value.index(), Objects.requireNonNull(serializer), argument);
  }

  /**
   * Captures every current data value of the entity as NATIVE metadata, passing each value through
   * its serializer's copy. A null result from packAll yields an empty list, and the returned list
   * is unmodifiable.
   */
  public static List<Packets.Metadata<?>> metadata(Entity entity) {
    var handle = NativeAccess.call(entity, "getHandle");
    var data = NativeAccess.call(handle, "getEntityData");
    var values = (List<?>) NativeAccess.call(data, "packAll");
    if (values == null) return List.of();
    var result = new ArrayList<Packets.Metadata<?>>(values.size());
    for (var value : values) {
      var serializer = NativeAccess.call(value, "serializer");
      var argument = NativeAccess.call(value, "value");
      argument = NativeAccess.call(serializer, NativeAccess.type(DATA + "EntityDataSerializer"), "copy", new Class[]{Object.class}, argument);
      result.add(new Packets.Metadata<>((Integer) NativeAccess.call(value, "id"), Packets.ValueType.NATIVE, argument, serializer));
    }
    return List.copyOf(result);
  }

  /**
   * Builds an add-player tab update with latency 0, SURVIVAL mode and no chat session. The entry
   * constructor's parameter list grows with the release, so the Action enum's constants decide
   * which extra arguments to append.
   */
  private static Object tab(Packets.TabEntry value) {
    var profile = value.profile();
    PlayerProfile bukkit = Bukkit.createProfile(profile.id(), profile.name());
    for (var texture : profile.textures())
      bukkit.setProperty(new ProfileProperty(texture.name(), texture.value(), texture.signature()));
    var authProfile = NativeAccess.call(bukkit, "getGameProfile");
    var base = GAME + "ClientboundPlayerInfoUpdatePacket";
    var types = new ArrayList<Class<?>>(List.of(UUID.class, NativeAccess.type("com.mojang.authlib.GameProfile"), boolean.class, int.class, NativeAccess.type("net.minecraft.world.level.GameType"), NativeAccess.type("net.minecraft.network.chat.Component")));
    var values = new ArrayList<Object>(Arrays.asList(profile.id(), authProfile, value.listed(), 0, NativeAccess.enumeration("net.minecraft.world.level.GameType", "SURVIVAL"), component(value.name())));
    var actionType = NativeAccess.type(base + "$Action");
    var supported = new HashSet<String>();
    for (var action : actionType.getEnumConstants()) supported.add(((Enum<?>) action).name());
    // The entry constructor gains parameters for actions that newer versions add
    if (supported.contains("UPDATE_HAT")) {
      types.add(boolean.class);
      values.add(true);
    }
    if (supported.contains("UPDATE_LIST_ORDER")) {
      types.add(int.class);
      values.add(0);
    }
    types.add(NativeAccess.type("net.minecraft.network.chat.RemoteChatSession$Data"));
    values.add(null);
    var entry = NativeAccess.create(base + "$Entry", types.toArray(Class[]::new), values.toArray());
    var actions = EnumSet.noneOf((Class) actionType);
    // Only actions this release defines are requested, so UPDATE_HAT is left out where the enum
    // lacks it.
    for (var action : List.of("ADD_PLAYER", "UPDATE_LISTED", "UPDATE_DISPLAY_NAME", "UPDATE_HAT"))
      if (supported.contains(action)) actions.add(NativeAccess.enumeration(base + "$Action", action));
    return NativeAccess.create(base, new Class[]{EnumSet.class, List.class}, actions, List.of(entry));
  }

  /**
   * The encoder writes the raw layout, and the packet's buffer constructor reads it back. Leftover
   * bytes mean the layout does not match this release, so that throws. The finally block releases
   * the buffer whether encoding, construction or the check fails.
   */
  private static Object primitivePacket(String name, Consumer<ByteBuf> encoder) {
    var buffer = Unpooled.buffer(32);
    try {
      encoder.accept(buffer);
      var friendly = NativeAccess.create(FRIENDLY, new Class[]{ByteBuf.class}, buffer);
      var packet = construct(name, new Class[]{NativeAccess.type(FRIENDLY)}, friendly);
      if (buffer.isReadable()) throw new IllegalStateException("Native packet left unread bytes: " + name);
      return packet;
    } finally {
      buffer.release();
    }
  }

  /**
   * Writes 7 bits per byte, low bits first, setting 0x80 on every byte except the last. For
   * example, 300 becomes 0xAC then 0x02. The unsigned shift makes negative ids end after five
   * bytes.
   */
  private static void varInt(ByteBuf buffer, int value) {
    do {
      var next = value & 0x7F;
      value >>>= 7;
      buffer.writeByte(value == 0 ? next : next | 0x80);
    } while (value != 0);
  }

  /**
   * Follows the player handle's connection listener to the network connection it holds; both hops
   * read a field named connection.
   */
  static Object connection(Player player) {
    var handle = NativeAccess.call(player, "getHandle");
    var listener = NativeAccess.field(handle, handle.getClass(), "connection");
    return NativeAccess.field(listener, listener.getClass(), "connection");
  }

  static void send(Object connection, Object packet) {
    NativeAccess.call(connection, NativeAccess.type("net.minecraft.network.Connection"), "send", new Class[]{NativeAccess.type("net.minecraft.network.protocol.Packet")}, packet);
  }

  /**
   * Encoding one probe of each command, plus every animation, surfaces a missing class,
   * constructor or enum constant here rather than on first use.
   */
  static void validate() {
    if (!supportedVersion(Bukkit.getMinecraftVersion()))
      throw new IllegalStateException("Waxed native packets require a release of Minecraft 1.21 through 26.3; found " + Bukkit.getMinecraftVersion());
    encode(new Packets.Spawn(1, Optional.of(UUID.randomUUID()), EntityType.TEXT_DISPLAY, Vec3.ZERO, 0F, 0F, 0F, 0, Optional.empty()));
    for (var value : List.of(
        new Packets.Remove(1),
        new Packets.Teleport(1, Vec3.ZERO, 0F, 0F, false),
        new Packets.RelativeMove(1, 0D, 0D, 0D, 0F, 0F, false),
        new Packets.BodyRotation(1, 0F, 0F, false),
        new Packets.HeadRotation(1, 0F),
        new Packets.Hurt(1, 0F),
        new Packets.Animate(1, Packets.Animation.SWING_MAIN_ARM),
        new Packets.Passengers(1, new int[0]),
        new Packets.MetadataUpdate(1, List.of(new Packets.Metadata<>(0, Packets.ValueType.BYTE, (byte) 0))),
        new Packets.EquipmentUpdate(1, List.of()),
        new Packets.AttributesUpdate(1, List.of()),
        new Packets.TabUpdate(new Packets.TabEntry(new Packets.Profile(UUID.randomUUID(), "WaxedProbe"), false, null)),
        new Packets.TabRemove(UUID.randomUUID())
    )) encode(value);
    // Releases with a ServerboundAttackPacket must be able to build one from an entity id;
    // otherwise the interact packet's handler type must exist.
    if (NativeAccess.exists(GAME + "ServerboundAttackPacket")) {
      NativeAccess.type(GAME + "ServerboundAttackPacket").cast(
          NativeAccess.create(GAME + "ServerboundAttackPacket", new Class[]{int.class}, 1));
    } else {
      NativeAccess.type(GAME + "ServerboundInteractPacket$Handler");
    }
    NativeAccess.type(GAME + "ServerboundInteractPacket");
    NativeAccess.type(GAME + ("26.3".equals(Bukkit.getMinecraftVersion()) ? "ServerboundPunchPacket" : "ServerboundSwingPacket"));
    for (var animation : Packets.Animation.values()) encode(new Packets.Animate(1, animation));
  }

  /**
   * Matching is exact, so any version string not listed, such as 1.21.12, is rejected.
   */
  static boolean supportedVersion(String version) {
    return Set.of("1.21", "1.21.1", "1.21.2", "1.21.3", "1.21.4", "1.21.5", "1.21.6", "1.21.7", "1.21.8", "1.21.9", "1.21.10", "1.21.11", "26.1", "26.1.1", "26.1.2", "26.2", "26.3").contains(version);
  }
}
