/*
 * Keeps an in-memory index from world name and chunk position to the ids of the holograms in that
 * chunk. index and remove derive the chunk from the hologram's current location, so remove must
 * run before a hologram's location changes, or unindex must be called with the old coordinates.
 */
package de.altavex.waxed3dholo.chunk;

import de.altavex.waxed3dholo.model.ThreeDHologram;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ThreeDHologramChunkIndex {
    private final Map<String, Map<Long, Set<String>>> byWorld = new HashMap<>();

    /**
     * Packs x into the upper 32 bits and z into the lower 32; masking z stops a negative value
     * from sign-extending over x, e.g. x=1, z=-1 gives 0x00000001FFFFFFFF.
     */
    public static long chunkKey(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    public void index(ThreeDHologram h) {
        // Shifting right by 4 floors, so block -1 maps to chunk -1 where dividing by 16 would give
        // 0.
        int cx = h.getLocation().getBlockX() >> 4;
        int cz = h.getLocation().getBlockZ() >> 4;
        String w = h.getLocation().getWorld().getName();
        byWorld.computeIfAbsent(w, k -> new HashMap<>())
               .computeIfAbsent(chunkKey(cx, cz), k -> new HashSet<>())
               .add(h.getId());
    }
    public void unindex(String id, String world, int cx, int cz) {
        Map<Long, Set<String>> m = byWorld.get(world); if (m == null) return;
        Set<String> s = m.get(chunkKey(cx, cz)); if (s == null) return;
        // An emptied chunk set is dropped, but the emptied world map stays.
        s.remove(id); if (s.isEmpty()) m.remove(chunkKey(cx, cz));
    }
    public void remove(ThreeDHologram h) {
        int cx = h.getLocation().getBlockX() >> 4; int cz = h.getLocation().getBlockZ() >> 4;
        unindex(h.getId(), h.getLocation().getWorld().getName(), cx, cz);
    }
    public Set<String> get(String world, int cx, int cz) {
        Map<Long, Set<String>> m = byWorld.get(world); if (m == null) return Set.of();
        // Returns the stored set itself when present, not a copy.
        return m.getOrDefault(chunkKey(cx, cz), Set.of());
    }
    public Set<String> getWorld(String world) {
        Map<Long, Set<String>> m = byWorld.get(world); if (m == null) return Set.of();
        Set<String> all = new HashSet<>(); m.values().forEach(all::addAll); return all;
    }
    public void clear() { byWorld.clear(); }
}
