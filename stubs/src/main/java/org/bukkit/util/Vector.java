// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.util;

/** A mutable 3D vector; the arithmetic methods change this vector and return it. */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector() {}

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector setY(double y) { this.y = y; return this; }

    public Vector add(Vector other) { x += other.x; y += other.y; z += other.z; return this; }

    public Vector subtract(Vector other) { x -= other.x; y -= other.y; z -= other.z; return this; }

    public Vector multiply(double factor) { x *= factor; y *= factor; z *= factor; return this; }

    public double lengthSquared() { return x * x + y * y + z * z; }

    public double length() { return Math.sqrt(lengthSquared()); }

    public double distance(Vector other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Scales to length 1 (a zero vector becomes NaN, as the division says). */
    public Vector normalize() { return multiply(1D / length()); }

    public Vector zero() { x = 0; y = 0; z = 0; return this; }

    @Override public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override public boolean equals(Object other) {
        return other instanceof Vector that && Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0
                && Double.compare(z, that.z) == 0;
    }

    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override public String toString() { return x + "," + y + "," + z; }
}
