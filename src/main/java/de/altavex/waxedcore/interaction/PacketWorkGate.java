/*
 * Per-player token bucket with a cap on work in flight, guarded by the gate's monitor. admit
 * refills 60 tokens per second up to 40, fails when under one token or four permits are open, and
 * otherwise spends one token and takes a pending slot.
 */
package de.altavex.waxedcore.interaction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Bounded, per-player admission before packet-originated work is queued. */
public final class PacketWorkGate {
    private static final class Bucket { double tokens = 40D; long time; int pending; Bucket(long now) { this.time = now; } }
    private final Map<UUID, Bucket> buckets = new HashMap<>();
    private long rejected;
    public final class Permit implements AutoCloseable {
        private Bucket bucket; private Permit(Bucket bucket) { this.bucket = bucket; }
        /**
         * Nulling the bucket makes a second close do nothing; a permit from a forgotten bucket
         * only decrements the detached object.
         */
        @Override public void close() { synchronized (PacketWorkGate.this) { if (bucket != null) { bucket.pending--; bucket = null; } } }
    }
    public synchronized Permit admit(UUID player, long now) {
        Bucket b = buckets.computeIfAbsent(player, id -> new Bucket(now));
        // Example: an empty bucket gets 0.5 seconds × 60 = 30 tokens. time never moves backwards,
        // so an earlier now adds nothing.
        double elapsed = Math.max(0L, now - b.time) / 1_000_000_000D; b.tokens = Math.min(40D, b.tokens + elapsed * 60D); b.time = Math.max(now, b.time);
        if (b.pending >= 4 || b.tokens < 1D) { rejected++; return null; }
        b.tokens -= 1D; b.pending++; return new Permit(b);
    }
    public synchronized void forget(UUID player) { buckets.remove(player); }
    public synchronized void clear() { buckets.clear(); }
    public synchronized long rejected() { return rejected; }
    public synchronized int pending(UUID player) { Bucket b = buckets.get(player); return b == null ? 0 : b.pending; }
}
