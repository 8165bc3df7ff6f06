/*
 * Hands out unique proxy entity ids from a shared atomic counter, counting down from
 * Integer.MAX_VALUE - 1 and throwing on every call once the value falls below 1,500,000,000.
 */
package de.altavex.waxedcore.interaction;

import java.util.concurrent.atomic.AtomicInteger;

/** Proxy entity IDs counting downward from just below Integer.MAX_VALUE. */
public final class PacketEntityIds {
    private static final AtomicInteger NEXT = new AtomicInteger(Integer.MAX_VALUE - 1);
    private PacketEntityIds() {}
    public static int next() { int id = NEXT.getAndDecrement(); if (id < 1_500_000_000) throw new IllegalStateException("Waxed packet entity ID range exhausted; restart required"); return id; }
}
