package de.altavex.waxedcore.transform;

/** Immutable 3D vector; all operations return a new value. */
public record Vec3(double x, double y, double z) {
  public static final Vec3 ZERO = new Vec3(0, 0, 0);
  public static final Vec3 ONE = new Vec3(1, 1, 1);

  public Vec3 add(Vec3 other) {
    return new Vec3(x + other.x, y + other.y, z + other.z);
  }

  public Vec3 subtract(Vec3 other) {
    return new Vec3(x - other.x, y - other.y, z - other.z);
  }

  /** Per-axis product. */
  public Vec3 multiply(Vec3 other) {
    return new Vec3(x * other.x, y * other.y, z * other.z);
  }

  public Vec3 multiply(double factor) {
    return new Vec3(x * factor, y * factor, z * factor);
  }

  public double lengthSquared() {
    return x * x + y * y + z * z;
  }
}
