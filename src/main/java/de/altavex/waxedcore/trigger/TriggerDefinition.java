/*
 * Describes a zone attached to an anchor transform, with its firing mode, limits, conditions and
 * action, and converts it to and from a YAML-style map. The compact constructor checks every
 * field, so each path that builds a definition, including `decode` and `with`, rejects
 * out-of-range data. A shared condition engine knows the five supported keys, and `condition`
 * turns command text into typed conditions that engine accepts.
 */
package de.altavex.waxedcore.trigger;

import de.altavex.waxedcore.api.ObjectId;
import de.altavex.waxedcore.condition.ConditionEngine;
import de.altavex.waxedcore.interaction.InteractionZone;
import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.Vec3;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record TriggerDefinition(RenderTransform anchor, String binding, Vec3 offset, InteractionZone.Shape shape,
                                Vec3 dimensions, SpatialTrigger.Mode mode, long cooldown, boolean once,
                                boolean enabled, List<ConditionEngine.Condition> conditions, Action action) {
  public record Action(String type, List<String> arguments) { public Action {
    arguments = List.copyOf(arguments);
    // The argument limit counts the characters of all arguments together; message and command
    // accept any number of arguments.
    if (arguments.isEmpty() || arguments.stream().mapToInt(String::length).sum() > 2048)
      throw new IllegalArgumentException("Action requires 1..2048 characters");
    switch (type) {
      case "message", "command" -> {}
      case "sound", "scene", "stopscene" -> { if (arguments.size() != 1)
        throw new IllegalArgumentException("Action requires one argument"); }
      case "state" -> { if (arguments.size() != 2 || !arguments.get(0).startsWith("npc:"))
        throw new IllegalArgumentException("Use state npc:<id> <state>"); ObjectId.parse(arguments.get(0)); }
      default -> throw new IllegalArgumentException("Unknown action: " + type);
    }
  }}

  public static final ConditionEngine ENGINE = new ConditionEngine();
  static {
    // Each lambda captures its own loop key, so each boolean key reads its own fact.
    for (String key : java.util.List.of("sneaking", "sprinting", "ground"))
      ENGINE.register(key, ConditionEngine.Type.BOOLEAN, context -> context.facts().get(key));
    ENGINE.register("distance", ConditionEngine.Type.NUMBER, context -> context.facts().get("distance"));
    ENGINE.register("gamemode", ConditionEngine.Type.STRING, context -> context.facts().get("gamemode"));
  }

  public TriggerDefinition {
    Objects.requireNonNull(anchor); Objects.requireNonNull(binding); Objects.requireNonNull(offset);
    Objects.requireNonNull(shape); Objects.requireNonNull(dimensions); Objects.requireNonNull(mode);
    conditions = List.copyOf(conditions);
    if (!binding.isEmpty()) ObjectId.parse(binding);
    // SpatialTrigger accepts a cooldown of 0, but a stored trigger needs at least one tick.
    if (cooldown < 1 || cooldown > 72_000) throw new IllegalArgumentException("Cooldown must be 1..72000 ticks");
    if (conditions.size() > 16) throw new IllegalArgumentException("Maximum 16 conditions");
    conditions.forEach(ENGINE::validate);
    for (double value : java.util.List.of(dimensions.x(), dimensions.y(), dimensions.z())) if (value <= 0 || value > 512)
      throw new IllegalArgumentException("Zone dimensions must be >0 and <=512");
    // Compares the squared length with 512 squared (262144), which avoids a square root.
    if (offset.lengthSquared() > 512 * 512) throw new IllegalArgumentException("Offset limit: 512 blocks");
    // Built only so its constructor runs against the anchor transform; any exception it throws
    // rejects the definition.
    new InteractionZone(shape, anchor.transform(), dimensions);
    // A disabled trigger may have no action.
    if (enabled && action == null) throw new IllegalArgumentException("Set an action before enabling the trigger");
  }

  /** Applies the object transform, then translates in that object's local axes. */
  public InteractionZone zone(RenderTransform current) {
    Transform t = current.transform();
    // The offset goes through the full transform, so it is scaled and rotated before translation:
    // position (10, 64, 10), identity rotation, scale 2 and offset (1, 0, 0) put the zone at (12,
    // 64, 10), keeping the object's rotation and scale.
    return new InteractionZone(shape, new Transform(t.apply(offset), t.rotation(), t.scale()), dimensions);
  }

  public TriggerDefinition with(String key, Object value) {
    // Round-trips through the codec so the new value passes every constructor check; the value
    // must have the decoded form, such as a Boolean for once or a Number for cooldown, and a key
    // that decode does not read has no effect.
    Map<String, Object> map = new LinkedHashMap<>(CODEC.encode(this));
    map.put(key, value); return CODEC.decode(map);
  }

  public static ConditionEngine.Condition condition(String key, String op, String text) {
    Object value;
    // Boolean keys accept true or false in any case, distance must parse as a double, and any
    // other key's value is upper-cased, so creative becomes CREATIVE.
    if (java.util.List.of("sneaking", "sprinting", "ground").contains(key)) {
      if (!java.util.List.of("true", "false").contains(text.toLowerCase(java.util.Locale.ROOT)))
        throw new IllegalArgumentException("Expected true or false");
      value = Boolean.parseBoolean(text);
    } else if (key.equals("distance")) value = Double.parseDouble(text); else value = text.toUpperCase(java.util.Locale.ROOT);
    ConditionEngine.Condition c = new ConditionEngine.Condition(key,
      ConditionEngine.Operator.valueOf(op.toUpperCase(java.util.Locale.ROOT)), value);
    ENGINE.validate(c); return c;
  }

  public static final AsyncYamlStore.Codec<TriggerDefinition> CODEC = new AsyncYamlStore.Codec<>() {
    @Override public Map<String, Object> encode(TriggerDefinition d) {
      Map<String, Object> out = new LinkedHashMap<>();
      // The anchor is stored as the ten editor strings, and Double.toString output parses back to
      // the same double.
      out.put("world", d.anchor.world().toString()); out.put("anchor", d.anchor.arguments());
      out.put("binding", d.binding); out.put("offset", java.util.List.of(d.offset.x(), d.offset.y(), d.offset.z()));
      out.put("shape", d.shape.name()); out.put("dimensions", java.util.List.of(d.dimensions.x(), d.dimensions.y(), d.dimensions.z()));
      out.put("mode", d.mode.name()); out.put("cooldown", d.cooldown); out.put("once", d.once); out.put("enabled", d.enabled);
      out.put("conditions", d.conditions.stream().map(c -> Map.of("key", c.key(), "operator", c.operator().name(), "value", c.value())).toList());
      // A missing action is written as an empty list, which decode reads back as null.
      out.put("action", d.action == null ? java.util.List.of() : java.util.List.of(d.action.type, d.action.arguments));
      return out;
    }
    @Override public TriggerDefinition decode(Map<String, Object> m) {
      java.util.List<?> action = (java.util.List<?>) m.getOrDefault("action", java.util.List.of());
      Action parsed = action.isEmpty() ? null : new Action(action.get(0).toString(),
        ((java.util.List<?>) action.get(1)).stream().map(Object::toString).toList());
      java.util.List<ConditionEngine.Condition> conditions = new java.util.ArrayList<>();
      for (Object raw : (java.util.List<?>) m.getOrDefault("conditions", java.util.List.of())) {
        Map<String, Object> c = AsyncYamlStore.map(raw);
        // Stored values are used as decoded, without the conversions that condition applies; the
        // constructor's ENGINE check still validates them.
        conditions.add(new ConditionEngine.Condition(c.get("key").toString(),
          ConditionEngine.Operator.valueOf(c.get("operator").toString()), c.get("value")));
      }
      // Anchor values go through RenderTransform.parse, so position bounds and scale limits apply
      // again on load; binding defaults to empty when absent.
      return new TriggerDefinition(new RenderTransform(UUID.fromString(m.get("world").toString()),
        RenderTransform.parse(((java.util.List<?>) m.get("anchor")).stream().map(Object::toString).toList())),
        m.getOrDefault("binding", "").toString(),
        vector(m.get("offset")), InteractionZone.Shape.valueOf(m.get("shape").toString()), vector(m.get("dimensions")),
        SpatialTrigger.Mode.valueOf(m.get("mode").toString()), ((Number) m.get("cooldown")).longValue(), bool(m.get("once")),
        bool(m.get("enabled")), conditions, parsed);
    }
  };
  /**
   * Only a real Boolean is accepted, so the string true is rejected.
   */
  private static boolean bool(Object value) { if (value instanceof Boolean b) return b; throw new IllegalArgumentException("Expected boolean"); }
  private static Vec3 vector(Object value) { java.util.List<?> v = (java.util.List<?>) value;
    if (v.size() != 3) throw new IllegalArgumentException("Expected xyz");
    // Each component must be a Number; a list such as [1, 2.5, 0] is widened to doubles.
    return new Vec3(((Number) v.get(0)).doubleValue(), ((Number) v.get(1)).doubleValue(), ((Number) v.get(2)).doubleValue());
  }
}
