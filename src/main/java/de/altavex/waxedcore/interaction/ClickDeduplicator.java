/*
 * Flags repeated clicks by one viewer on the same object and action within one tick.
 */
package de.altavex.waxedcore.interaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ClickDeduplicator {
    private record Key(String object, String action) {}
    private static final class Clicks { long tick; final Set<Key> keys = new HashSet<>(); }
    private final Map<UUID, Clicks> ticks = new HashMap<>();
    /**
     * Only the latest tick per viewer is kept. At tick 10 the first (a, use) click returns false
     * and a second returns true; a click with any other tick number clears the set first.
     */
    public synchronized boolean duplicate(UUID viewer, String object, String action, long tick) { Clicks clicks = ticks.computeIfAbsent(viewer, k -> new Clicks()); if (clicks.tick != tick) { clicks.keys.clear(); clicks.tick = tick; } return !clicks.keys.add(new Key(object, action)); }
    public synchronized void forget(UUID viewer) { ticks.remove(viewer); }
    public synchronized void remove(String object) { ticks.values().forEach(clicks -> clicks.keys.removeIf(k -> k.object().equals(object))); }
    public synchronized void clear() { ticks.clear(); }
}
