package de.altavex.waxedcore.viewer;

import de.altavex.waxedcore.transform.Vec3;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Thread-safe octree-style spatial index for targets with their own radius.
 *
 * <p>Each entry lives in octree level {@code k}, where cells have edge size
 * {@code 16 * 2^k}. A 3x3x3 neighbourhood around the viewer's cell reaches at
 * least one full cell in every direction, which fully contains every target
 * whose radius is at most {@code 16 * 2^k}. {@link #put} chooses that smallest
 * sufficient level, so both querying and mutation never scan the complete
 * table. A position exactly on a child-cell boundary remains covered because
 * the viewer is in the center of its 3^3 neighbourhood.
 */
public final class SpatialIndex<K> {
    /**
     * Level 0 cells are 16 wide, so a radius up to 16 fits level 0; each further level doubles the
     * edge.
     */
    private static final double BASE_RADIUS = 8.0;
    private static final double BASE_CELL = BASE_RADIUS * 2.0;

    public record Query<K>(Set<K> ids, int candidatesExamined) {
        public Query { ids = Set.copyOf(ids); }
    }

    private record Cell(UUID world, int level, long x, long y, long z) {}
    private record Entry<K>(K id, UUID world, Vec3 position, double radius, Cell cell) {}

    private final Map<K, Entry<K>> entries = new HashMap<>();
    private final Map<Cell, Set<K>> cells = new HashMap<>();
    private final Map<Integer, Integer> levels = new HashMap<>();

    /**
     * Re-putting an existing id replaces its entry. All checks run before remove(id), so a
     * rejected put leaves the previous entry in place.
     */
    public synchronized void put(K id, UUID world, Vec3 position, double radius) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(world);
        Objects.requireNonNull(position);
        // The cap equals 16 * 2^16, so the chosen level never exceeds 16.
        if (!Double.isFinite(radius) || radius < 0.0 || radius > 1_048_576.0) {
            throw new IllegalArgumentException("Visibility radius must be 0..1048576");
        }
        // Picks the smallest level whose cell edge is at least the radius. For radius 40 the edges
        // go 16, 32, 64, giving level 2; radius 0 stays at level 0.
        int level = 0;
        double cellSize = BASE_CELL;
        while (cellSize < radius) {
            level++;
            cellSize *= 2.0;
        }
        Cell cell = cell(world, level, position, cellSize);
        remove(id);
        entries.put(id, new Entry<>(id, world, position, radius, cell));
        cells.computeIfAbsent(cell, ignored -> new HashSet<>()).add(id);
        levels.merge(level, 1, Integer::sum);
    }

    public synchronized void remove(K id) {
        Entry<K> old = entries.remove(id);
        if (old == null) return;
        Set<K> bucket = cells.get(old.cell());
        bucket.remove(id);
        if (bucket.isEmpty()) cells.remove(old.cell());
        // The last removal at a level drops its key, so query never visits empty levels.
        levels.compute(old.cell().level(), (level, count) -> count == 1 ? null : count - 1);
    }

    public synchronized Query<K> query(UUID world, Vec3 position) {
        Set<K> result = new HashSet<>();
        int checked = 0;
        // Only levels holding at least one entry are visited.
        for (Integer boxedLevel : levels.keySet()) {
            int level = boxedLevel;
            // scalb(1.0, level) is 2^level, matching the doubling in put, so cells computed here
            // equal the stored ones.
            double cellSize = BASE_CELL * Math.scalb(1.0, level);
            Cell center = cell(world, level, position, cellSize);
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        Set<K> bucket = cells.get(new Cell(
                                world, level, center.x() + x, center.y() + y, center.z() + z));
                        if (bucket == null) continue;
                        for (K id : bucket) {
                            // Counts every bucket member tested, whether or not it hits.
                            checked++;
                            Entry<K> entry = entries.get(id);
                            // A hit is a target whose own radius covers the viewer position;
                            // exactly on the boundary counts as inside.
                            if (entry.position().subtract(position).lengthSquared()
                                    <= entry.radius() * entry.radius()) {
                                result.add(id);
                            }
                        }
                    }
                }
            }
        }
        return new Query<>(result, checked);
    }

    private static Cell cell(UUID world, int level, Vec3 position, double cellSize) {
        return new Cell(world,
                level,
                (long) Math.floor(position.x() / cellSize),
                (long) Math.floor(position.y() / cellSize),
                (long) Math.floor(position.z() / cellSize));
    }

    public synchronized int size() { return entries.size(); }

    public synchronized void clear() {
        entries.clear();
        cells.clear();
        levels.clear();
    }
}
