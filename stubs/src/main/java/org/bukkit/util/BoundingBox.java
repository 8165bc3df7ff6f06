// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.util;

/** An axis-aligned box; min and max are sorted on construction. */
public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxZ() { return maxZ; }
    public double getWidthX() { return maxX - minX; }
    public double getWidthZ() { return maxZ - minZ; }
    public double getHeight() { return maxY - minY; }
    public double getCenterX() { return minX + getWidthX() * 0.5; }
    public double getCenterY() { return minY + getHeight() * 0.5; }
    public double getCenterZ() { return minZ + getWidthZ() * 0.5; }

    public BoundingBox shift(double dx, double dy, double dz) {
        minX += dx; minY += dy; minZ += dz; maxX += dx; maxY += dy; maxZ += dz;
        return this;
    }

    /** Min inclusive, max exclusive. */
    public boolean contains(Vector point) {
        double x = point.getX(), y = point.getY(), z = point.getZ();
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    /**
     * Slab test along the normalized direction. A ray from outside hits where it enters; a ray
     * from inside hits where it leaves. Null when there is no hit within maxDistance.
     */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        if (maxDistance < 0) return null;
        double length = direction.length();
        // A zero-length or non-finite direction gives null in this stub, where Bukkit's
        // BoundingBox throws an IllegalArgumentException.
        if (length == 0 || !Double.isFinite(length)) return null;
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] dir = {direction.getX() / length, direction.getY() / length, direction.getZ() / length};
        double[] min = {minX, minY, minZ}, max = {maxX, maxY, maxZ};
        double near = Double.NEGATIVE_INFINITY, far = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            if (dir[axis] == 0) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) return null;
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / dir[axis], t2 = (max[axis] - origin[axis]) / dir[axis];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
        }
        if (near > far || far < 0) return null;
        double t = near >= 0 ? near : far;
        if (t > maxDistance) return null;
        // The result carries only the hit position; Bukkit's result also reports the block face
        // that was hit, which this stub leaves out.
        return new RayTraceResult(new Vector(origin[0] + dir[0] * t, origin[1] + dir[1] * t, origin[2] + dir[2] * t));
    }

    @Override public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override public boolean equals(Object other) {
        return other instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ
                && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }

    @Override public String toString() {
        return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]";
    }
}
