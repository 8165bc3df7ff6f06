/*
 * Represents a scale-rotate-translate transform whose scale is strictly positive on every axis. It
 * maps points into and out of its space, and combines a parent's world transform with a child's
 * local one, letting the child opt out of inheriting position, rotation or scale separately.
 */
package de.altavex.waxedcore.transform;

import java.util.Objects;

/** World-space transform. Scale must be positive on each axis. */
public record Transform(Vec3 position, Rotation rotation, Vec3 scale) {
  public static final Transform IDENTITY = new Transform(Vec3.ZERO, Rotation.IDENTITY, Vec3.ONE);

  public Transform {
    Objects.requireNonNull(position); Objects.requireNonNull(rotation); Objects.requireNonNull(scale);
    if (scale.x() <= 0 || scale.y() <= 0 || scale.z() <= 0) throw new IllegalArgumentException("Scale must be positive");
  }

  public Vec3 apply(Vec3 point) {
    // Scales, then rotates, then translates: with position (10, 0, 0), identity rotation and scale
    // 2, the point (1, 1, 1) becomes (12, 2, 2).
    return position.add(rotation.apply(point.multiply(scale)));
  }

  public Vec3 inverse(Vec3 point) {
    // Undoes apply in reverse order; the division is always defined because the constructor keeps
    // every scale axis positive.
    Vec3 v = rotation.inverse().apply(point.subtract(position));
    return new Vec3(v.x() / scale.x(), v.y() / scale.y(), v.z() / scale.z());
  }

  /** Applies this world transform to a local child transform with explicit inheritance flags. */
  public Transform compose(Transform local, Inheritance inheritance) {
    // With inherited scale, a parent scale of (1, 2, 1) is refused under a child whose quaternion
    // has x, y and z parts summing above 1e-9 in absolute value.
    boolean uniform = Math.abs(scale.x() - scale.y()) < 1e-9 && Math.abs(scale.y() - scale.z()) < 1e-9;
    boolean childRotated = Math.abs(local.rotation.x()) + Math.abs(local.rotation.y())
        + Math.abs(local.rotation.z()) > 1e-9;
    if (inheritance.scale && !uniform && childRotated)
      throw new IllegalArgumentException("Rotated children under non-uniform inherited scale require affine shear; use uniform parent scale or disable scale inheritance");
    // The offset is scaled only when scale is inherited and rotated only when rotation is
    // inherited; without position inheritance it is discarded and the raw local position is kept.
    Vec3 translated = inheritance.scale ? local.position.multiply(scale) : local.position;
    if (inheritance.rotation) translated = rotation.apply(translated);
    return new Transform(inheritance.position ? position.add(translated) : local.position,
      inheritance.rotation ? rotation.multiply(local.rotation) : local.rotation,
      inheritance.scale ? scale.multiply(local.scale) : local.scale);
  }

  public record Inheritance(boolean position, boolean rotation, boolean scale) {
    public static final Inheritance ALL = new Inheritance(true, true, true);
  }
}
