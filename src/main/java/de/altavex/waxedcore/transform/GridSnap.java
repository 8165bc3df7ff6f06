/*
 * Snaps positions to a cubic grid whose step lies in (0, 100].
 */
package de.altavex.waxedcore.transform;

public final class GridSnap {
    private GridSnap() {
    }

    public static Vec3 align(Vec3 position, double step) {
        if (!Double.isFinite(step) || step <= 0 || step > 100) {
            throw new IllegalArgumentException("Grid size must be >0 and <=100");
        }
        return new Vec3(round(position.x(), step), round(position.y(), step), round(position.z(), step));
    }

    private static double round(double value, double step) {
        // Halves round upward: with step 0.5, 0.75 becomes 1.0 and -0.25 becomes 0.0.
        return Math.floor(value / step + 0.5) * step;
    }

    /** Aligns, steps along the axis, then aligns again so floating drift does not compound. */
    public static Vec3 move(Vec3 p, char axis, double steps, double grid) {
        Vec3 aligned = align(p, grid);
        // An axis other than x, y or z adds nothing, so the result is just the aligned position.
        return align(aligned.add(new Vec3(
            axis == 'x' ? steps * grid : 0,
            axis == 'y' ? steps * grid : 0,
            axis == 'z' ? steps * grid : 0
        )), grid);
    }
}
