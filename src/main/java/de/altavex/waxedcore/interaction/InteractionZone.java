/*
 * An immutable interaction zone made of a shape, a local-to-world transform and full extents.
 * contains and hit map world points and rays into local space with transform.inverse and test them
 * against a shape centred on the origin.
 */
package de.altavex.waxedcore.interaction;

import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.Vec3;

import java.util.Objects;

/** Pure local-space interaction primitives. */
public record InteractionZone(Shape shape, Transform transform, Vec3 dimensions) {
    public enum Shape { BOX, SPHERE, CYLINDER }
    /**
     * Sphere dimensions are one diameter on all axes, and a cylinder uses X = Z as its diameter
     * and Y as its height.
     */
    public InteractionZone { Objects.requireNonNull(shape); Objects.requireNonNull(transform); Objects.requireNonNull(dimensions);
        if (dimensions.x() <= 0 || dimensions.y() <= 0 || dimensions.z() <= 0) throw new IllegalArgumentException("Zone dimensions must be positive");
        if (shape == Shape.SPHERE && (dimensions.x() != dimensions.y() || dimensions.x() != dimensions.z())) throw new IllegalArgumentException("Sphere requires equal dimensions");
        if (shape == Shape.CYLINDER && dimensions.x() != dimensions.z()) throw new IllegalArgumentException("Cylinder requires equal X/Z diameter");
    }
    public boolean contains(Vec3 world) { Vec3 p = transform.inverse(world), h = dimensions.multiply(0.5);
        return switch (shape) {
            case BOX -> Math.abs(p.x()) <= h.x() && Math.abs(p.y()) <= h.y() && Math.abs(p.z()) <= h.z();
            // Compares the squared local distance with the squared radius, which avoids a square
            // root.
            case SPHERE -> p.lengthSquared() <= h.x() * h.x();
            case CYLINDER -> p.x() * p.x() + p.z() * p.z() <= h.x() * h.x() && Math.abs(p.y()) <= h.y();
        }; }
    /** Nearest distance in [0,maxDistance], or +inf. */
    public double hit(Vec3 origin, Vec3 direction, double maxDistance) {
        // The direction must be unit length within 1e-6; an origin inside the zone hits at
        // distance 0.
        if (!Double.isFinite(maxDistance) || maxDistance < 0 || Math.abs(direction.lengthSquared() - 1) > 1e-6) throw new IllegalArgumentException("Invalid ray");
        if (contains(origin)) return 0;
        // d is not normalised, so for an affine transform the t solved in local space is the same
        // distance along the world ray, even when the transform scales.
        Vec3 p = transform.inverse(origin), d = transform.inverse(origin.add(direction)).subtract(p), h = dimensions.multiply(0.5);
        // Slab method: each axis narrows [near, far], which starts as [0, maxDistance]. For
        // example, p.x = -3, d.x = 1 and half 1 give t in [2, 4]. A ray parallel to an axis misses
        // if its start is outside that slab.
        if (shape == Shape.BOX) { double near = 0, far = maxDistance; double[] pos = { p.x(), p.y(), p.z() }, ray = { d.x(), d.y(), d.z() }, half = { h.x(), h.y(), h.z() };
            for (int i = 0; i < 3; i++) { if (Math.abs(ray[i]) < 1e-12) { if (Math.abs(pos[i]) > half[i]) return Double.POSITIVE_INFINITY; }
                else { double a = (-half[i] - pos[i]) / ray[i], b = (half[i] - pos[i]) / ray[i]; near = Math.max(near, Math.min(a, b)); far = Math.min(far, Math.max(a, b)); if (near > far) return Double.POSITIVE_INFINITY; } }
            return near; }
        // Quadratic for the circle in XZ; the sphere adds the Y terms. For a cylinder, a ≈ 0 means
        // the ray runs along the axis and cannot hit the side.
        double a = d.x() * d.x() + d.z() * d.z(), b = 2 * (p.x() * d.x() + p.z() * d.z()), c = p.x() * p.x() + p.z() * p.z() - h.x() * h.x();
        if (shape == Shape.SPHERE) { a += d.y() * d.y(); b += 2 * p.y() * d.y(); c += p.y() * p.y(); }
        double result = Double.POSITIVE_INFINITY, disc = b * b - 4 * a * c;
        if (a > 1e-12 && disc >= 0) for (double t : new double[] { (-b - Math.sqrt(disc)) / (2 * a), (-b + Math.sqrt(disc)) / (2 * a) })
            if (t >= 0 && t <= maxDistance && (shape == Shape.SPHERE || Math.abs(p.y() + t * d.y()) <= h.y())) result = Math.min(result, t);
        // End caps: the ray is intersected with the planes y = ±h.y, and a point counts if it lies
        // inside the radius.
        if (shape == Shape.CYLINDER && Math.abs(d.y()) > 1e-12) for (double y : new double[] { -h.y(), h.y() }) {
            double t = (y - p.y()) / d.y(), x = p.x() + t * d.x(), z = p.z() + t * d.z();
            if (t >= 0 && t <= maxDistance && x * x + z * z <= h.x() * h.x()) result = Math.min(result, t); }
        return result;
    }
}
