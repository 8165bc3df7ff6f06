/*
 * Typed object address written as kind:value, parsed from and printed in that form, and ordered by
 * the printed text.
 */
package de.altavex.waxedcore.api;

import java.util.Locale;
import java.util.Objects;

public record ObjectId(Kind kind, String value) implements Comparable<ObjectId> {
    public enum Kind { NPC, HOLOGRAM, MODEL }
    public ObjectId {
        Objects.requireNonNull(kind);
        // The value must be one or more segments of letters, digits, underscores or hyphens joined
        // by single slashes, at most 128 characters. For example, "guard/head" passes, while
        // "guard//head" and "/guard" fail.
        if (value == null || !value.matches("[a-zA-Z0-9_-]+(?:/[a-zA-Z0-9_-]+)*") || value.length() > 128) {
            throw new IllegalArgumentException("Object id must contain letters, numbers, underscores, hyphens and optional child paths (max 128)");
        }
    }
    public static ObjectId parse(String address) {
        int colon = address.indexOf(':');
        // A colon index below 1 covers both a missing colon (-1) and an empty kind (0).
        // Kind.valueOf throws for unknown kinds such as "entity:x". Only the first colon splits,
        // so a value containing another colon fails the pattern.
        if (colon < 1) throw new IllegalArgumentException("Use npc:<id>, hologram:<id> or model:<id>");
        return new ObjectId(Kind.valueOf(address.substring(0, colon).toUpperCase(java.util.Locale.ROOT)), address.substring(colon + 1));
    }
    @Override public String toString() { return kind.name().toLowerCase(java.util.Locale.ROOT) + ":" + value; }
    /**
     * Sorting compares the printed form, so objects order by lowercase kind name first and then by
     * value.
     */
    @Override public int compareTo(ObjectId other) { return toString().compareTo(other.toString()); }
}
