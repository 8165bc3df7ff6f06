/*
 * Describes a clickable box attached to an object address and validates it on construction. CODEC
 * maps it to and from the plain maps used by AsyncYamlStore. Every change, through revision or
 * with, builds a new record and so repeats all checks. zone places the box from the owner's render
 * transform.
 */
package de.altavex.waxedcore.interaction;

import de.altavex.waxedcore.api.ObjectId;
import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Rotation;
import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.Vec3;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record HitboxDefinition(String address, InteractionZone.Shape shape, Vec3 size, Vec3 offset, Rotation rotation, boolean enabled, long cooldown, String action, List<String> arguments, long revision) {
    /**
     * Cooldown must be 0 to 1200 and revision not negative. Each size axis must be 0.1 to 16, and
     * offset length at most 16, because 256 is 16 squared. Arguments may total 1024 characters,
     * and scene needs exactly one. The zone built at the end is thrown away; building it lets any
     * check in InteractionZone's constructor fail here.
     */
    public HitboxDefinition { ObjectId.parse(address); Objects.requireNonNull(shape); Objects.requireNonNull(size); Objects.requireNonNull(offset); Objects.requireNonNull(rotation); arguments = List.copyOf(arguments); if (cooldown < 0 || cooldown > 1_200 || revision < 0) throw new IllegalArgumentException("Invalid cooldown/revision"); for (double n : List.of(size.x(), size.y(), size.z())) if (n < 0.1 || n > 16) throw new IllegalArgumentException("Hitbox dimensions must be 0.1..16"); if (offset.lengthSquared() > 256) throw new IllegalArgumentException("Offset limit: 16 blocks"); if (!List.of("none", "message", "command", "scene").contains(action)) throw new IllegalArgumentException("Use none, message, command or scene"); if (!action.equals("none") && arguments.isEmpty()) throw new IllegalArgumentException("Action arguments required"); if (arguments.stream().mapToInt(String::length).sum() > 1_024) throw new IllegalArgumentException("Action too long"); if (action.equals("scene") && arguments.size() != 1) throw new IllegalArgumentException("Specify one scene"); new InteractionZone(shape, new Transform(Vec3.ZERO, Rotation.IDENTITY, Vec3.ONE), size); }
    /**
     * The local offset and rotation, at unit scale, are composed onto the source transform with
     * full inheritance. Size is passed through unchanged.
     */
    public InteractionZone zone(RenderTransform source) { return new InteractionZone(shape, source.transform().compose(new Transform(offset, rotation, Vec3.ONE), Transform.Inheritance.ALL), size); }
    public HitboxDefinition revision(long next) { return new HitboxDefinition(address, shape, size, offset, rotation, enabled, cooldown, action, arguments, next); }
    /**
     * Goes through encode and decode, so the edit passes the same checks as loaded data.
     * with("cooldown", 40) gives cooldown 40, while a key that decode does not read is dropped.
     */
    public HitboxDefinition with(String key, Object value) { LinkedHashMap<String, Object> m = new LinkedHashMap<>(CODEC.encode(this)); m.put(key, value); return CODEC.decode(m); }
    /**
     * Returns the hex of the SHA-256 hash of the UTF-8 address, always 64 lowercase characters.
     * Every Java platform must provide SHA-256, so the catch cannot trigger.
     */
    public static String key(String address) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(address.getBytes(StandardCharsets.UTF_8))); } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); } }
    public static final AsyncYamlStore.Codec<HitboxDefinition> CODEC = new AsyncYamlStore.Codec<>() {
        @Override public Map<String, Object> encode(HitboxDefinition d) { LinkedHashMap<String, Object> m = new LinkedHashMap<>(); m.put("address", d.address); m.put("shape", d.shape.name()); m.put("size", List.of(d.size.x(), d.size.y(), d.size.z())); m.put("offset", List.of(d.offset.x(), d.offset.y(), d.offset.z())); m.put("rotation", List.of(d.rotation.x(), d.rotation.y(), d.rotation.z(), d.rotation.w())); m.put("enabled", d.enabled); m.put("cooldown", d.cooldown); m.put("action", d.action); m.put("arguments", d.arguments); m.put("revision", d.revision); return m; }
        // enabled is true only for Boolean.TRUE. Numbers are read through Number, so both integer
        // and decimal YAML values load, and a cooldown of 2.9 truncates to 2. A missing key throws
        // NullPointerException.
        @Override public HitboxDefinition decode(Map<String, Object> m) { List<?> r = (List<?>) m.get("rotation"); return new HitboxDefinition(m.get("address").toString(), InteractionZone.Shape.valueOf(m.get("shape").toString()), vec(m.get("size")), vec(m.get("offset")), new Rotation(num(r, 0), num(r, 1), num(r, 2), num(r, 3)), Boolean.TRUE.equals(m.get("enabled")), ((Number) m.get("cooldown")).longValue(), m.get("action").toString(), ((List<?>) m.get("arguments")).stream().map(Object::toString).toList(), ((Number) m.get("revision")).longValue()); }
    };
    private static double num(List<?> l, int i) { return ((Number) l.get(i)).doubleValue(); }
    private static Vec3 vec(Object o) { List<?> l = (List<?>) o; return new Vec3(num(l, 0), num(l, 1), num(l, 2)); }
}
