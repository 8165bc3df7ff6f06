/*
 * Evaluates typed conditions against a player context. Callers register a reader per key with a
 * declared type, and validate checks each condition against that type. test then reads the current
 * value and compares it with the expected one. Registration and lookup share one concurrent map,
 * and each registration returns a handle that undoes it.
 */
package de.altavex.waxedcore.condition;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class ConditionEngine {
    public enum Type { STRING, NUMBER, BOOLEAN }
    public enum Operator { EQ, NE, GT, GE, LT, LE, CONTAINS }
    /**
     * Map.copyOf detaches the facts from the caller's map and rejects null keys or values.
     */
    public record Context(UUID player, Map<String, Object> facts) { public Context { facts = Map.copyOf(facts); } }
    public record Condition(String key, Operator operator, Object value) {}
    private record Provider(Type type, Function<Context, Object> reader) {}
    private final Map<String, Provider> providers = new ConcurrentHashMap<>();
    /**
     * A duplicate key throws rather than replacing the existing provider. The returned handle
     * removes the key only while it still maps to this provider, so closing it after a
     * re-registration leaves the newer provider in place.
     */
    public AutoCloseable register(String key, Type type, Function<Context, Object> reader) { Objects.requireNonNull(key); Objects.requireNonNull(type); Objects.requireNonNull(reader); Provider provider = new Provider(type, reader); if (providers.putIfAbsent(key, provider) != null) throw new IllegalArgumentException("Duplicate condition provider: " + key); return () -> providers.remove(key, provider); }
    /**
     * EQ and NE suit every type, CONTAINS only STRING, and the four ordered operators only NUMBER.
     * The expected value must also match the provider type.
     */
    public void validate(Condition condition) { Objects.requireNonNull(condition); Objects.requireNonNull(condition.operator()); Provider provider = providers.get(condition.key()); if (provider == null) throw new IllegalArgumentException("Unknown condition: " + condition.key()); requireType(provider.type(), condition.value()); if (condition.operator() == Operator.CONTAINS && provider.type() != Type.STRING) throw new IllegalArgumentException("CONTAINS requires a string"); if (List.of(Operator.GT, Operator.GE, Operator.LT, Operator.LE).contains(condition.operator()) && provider.type() != Type.NUMBER) throw new IllegalArgumentException("Ordered comparisons require a number"); }
    /**
     * Validation throws for unknown keys, so the null check only covers a provider closed between
     * the two lookups. Numbers compare as doubles: an actual Integer 3 against an expected 2.5
     * gives comparison 1, so GT and GE hold and EQ fails. A null reading makes every operator
     * false, NE included.
     */
    public boolean test(Condition condition, Context context) { validate(condition); Provider provider = providers.get(condition.key()); if (provider == null) return false; Object actual = provider.reader().apply(context); if (actual == null) return false; requireType(provider.type(), actual); Object expected = condition.value(); int comparison = provider.type() == Type.NUMBER ? Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue()) : 0; boolean equal = provider.type() == Type.NUMBER ? comparison == 0 : actual.equals(expected); return switch (condition.operator()) { case EQ -> equal; case NE -> !equal; case GT -> comparison > 0; case GE -> comparison >= 0; case LT -> comparison < 0; case LE -> comparison <= 0; case CONTAINS -> ((String) actual).contains((String) expected); }; }
    /**
     * Stops at the first false condition; an empty list yields true.
     */
    public boolean all(List<Condition> conditions, Context context) { return conditions.stream().allMatch(c -> test(c, context)); }
    private static void requireType(Type type, Object value) { boolean valid = switch (type) { case STRING -> value instanceof String; case NUMBER -> value instanceof Number n && Double.isFinite(n.doubleValue()); case BOOLEAN -> value instanceof Boolean; }; if (!valid) throw new IllegalArgumentException("Expected finite " + type + ", received " + value); }
}
