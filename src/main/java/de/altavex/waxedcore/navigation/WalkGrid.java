/*
 * Finds walking routes over a fixed set of standable cells with an A*-style search, and turns a
 * yaw angle toward a target by a bounded step. Cells are grouped into columns by x and z, so each
 * search step looks only at cells in the four neighbouring columns and keeps those whose height
 * change is walkable. Horizontal and vertical units scale grid coordinates into move costs and
 * climb limits.
 */
package de.altavex.waxedcore.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public final class WalkGrid {
    public record Cell(int x, int y, int z) {
        public int distance(Cell b) { return Math.abs(x - b.x) + Math.abs(z - b.z) + Math.abs(y - b.y); }
    }
    private final Set<Cell> cells;
    private final Map<Column, List<Cell>> columns = new HashMap<>();
    private final double horizontalUnit;
    private final double verticalUnit;

    public WalkGrid(Set<Cell> cells) { this(cells, 1.0, 1.0); }

    public WalkGrid(Set<Cell> cells, double horizontalUnit, double verticalUnit) {
        // Units must be finite and positive; zero, negative, NaN or infinite values throw.
        if (!Double.isFinite(horizontalUnit) || !Double.isFinite(verticalUnit)
            || horizontalUnit <= 0.0 || verticalUnit <= 0.0)
            throw new IllegalArgumentException("Grid units must be positive");
        this.cells = Set.copyOf(cells);
        this.horizontalUnit = horizontalUnit;
        this.verticalUnit = verticalUnit;
        // Each column lists every cell sharing an x and z, ordered by y after the next step.
        for (var cell : cells) columns.computeIfAbsent(new Column(cell.x(), cell.z()), k -> new java.util.ArrayList<>()).add(cell);
        columns.values().forEach(list -> list.sort(Comparator.comparingInt(Cell::y)));
    }
    public Set<Cell> cells() { return cells; }
    /**
     * Search estimate: horizontal steps times horizontalUnit plus half the scaled height
     * difference, matching how a move is priced; from (0,64,0) to (3,66,0) with both units 1 it
     * gives 3 + 1 = 4.
     */
    private double distance(Cell a, Cell b) {
        return (Math.abs(a.x() - b.x()) + Math.abs(a.z() - b.z())) * horizontalUnit
            + Math.abs(a.y() - b.y()) * verticalUnit * 0.5;
    }

    /**
     * Returns the cells to walk after start, ending at target when it is reached within budget
     * expansions, otherwise at the expanded cell closest to target by the estimate. An empty list
     * means start was already the target, nothing closer was reached, or budget was zero or
     * negative. Start need not be one of the grid's cells.
     */
    public List<Cell> path(Cell start, Cell target, int budget) {
        PriorityQueue<Step> open = new PriorityQueue<>(Comparator.comparingDouble(Step::score));
        Map<Cell, Double> costs = new HashMap<>();
        Map<Cell, Cell> previous = new HashMap<>();
        open.add(new Step(start, 0.0, distance(start, target)));
        costs.put(start, 0.0);
        Cell best = start;
        // Every queue removal counts against the budget, stale entries included.
        for (int expanded = 0; !open.isEmpty() && expanded++ < budget;) {
            var step = open.remove();
            var at = step.cell();
            // Entries made obsolete by a cheaper cost found later are skipped.
            if (step.cost() > costs.getOrDefault(at, Double.POSITIVE_INFINITY)) continue;
            if (distance(at, target) < distance(best, target)) best = at;
            if (at.equals(target)) { best = at; break; }
            for (var direction : new int[][]{{1,0},{-1,0},{0,1},{0,-1}})
                for (var next : columns.getOrDefault(new Column(at.x() + direction[0], at.z() + direction[1]), List.of())) {
                    double rise = (next.y() - at.y()) * verticalUnit;
                    // A move may climb at most one scaled unit and drop at most three; the tiny
                    // margins absorb rounding. With verticalUnit 0.5, rising two cells gives
                    // exactly 1.0 and is allowed, three gives 1.5 and is not.
                    if (rise > 1.000001 || rise < -3.000001) continue;
                    // A move costs one horizontal unit plus half the absolute rise, so with both
                    // units 1 a one-cell climb or drop costs 1.5.
                    double cost = step.cost() + horizontalUnit + Math.abs(rise) * 0.5;
                    // Only a strictly cheaper route replaces the recorded cost, predecessor and
                    // queue entry.
                    if (cost >= costs.getOrDefault(next, Double.POSITIVE_INFINITY)) continue;
                    costs.put(next, cost);
                    previous.put(next, at);
                    open.add(new Step(next, cost, cost + distance(next, target)));
                }
        }
        if (best.equals(start)) return List.of();
        var result = new ArrayList<Cell>();
        // Walks predecessors back from best; start itself is left out, and the list is then
        // reversed into walking order.
        for (var cell = best; !cell.equals(start); cell = previous.get(cell)) {
            if (cell == null) return List.of();
            result.add(cell);
        }
        Collections.reverse(result);
        return List.copyOf(result);
    }
    /**
     * Moves from toward to by at most max degrees the shorter way round. The difference is wrapped
     * into -180..180 first: from 350 to 10 gives ((-340 % 360) + 540) % 360 - 180 = 20, so with
     * max 15 the result is 365, which is not wrapped back into 0..360.
     */
    public static float turn(float from, float to, float max) {
        float delta = (((to - from) % 360.0f) + 540.0f) % 360.0f - 180.0f;
        return from + Math.max(-max, Math.min(max, delta));
    }
    private record Column(int x, int z) {}
}
