package de.altavex.waxedcore.transform;

/** Unit quaternion; w is the scalar part. */
public record Rotation(double x, double y, double z, double w) {
  public static final Rotation IDENTITY = new Rotation(0, 0, 0, 1);

  /**
   * Right-handed turn about +Y, so +Z turns toward +X for positive degrees. Minecraft yaw runs the
   * other way (90 faces -X), which is why RenderTransform.of passes the negated yaw.
   */
  public static Rotation yaw(double degrees) {
    double r = Math.toRadians(degrees) / 2;
    return new Rotation(0, Math.sin(r), 0, Math.cos(r));
  }

  /** Hamilton product this · other: other is applied first, then this. */
  public Rotation multiply(Rotation o) {
    return new Rotation(
      w * o.x + x * o.w + y * o.z - z * o.y,
      w * o.y - x * o.z + y * o.w + z * o.x,
      w * o.z + x * o.y - y * o.x + z * o.w,
      w * o.w - x * o.x - y * o.y - z * o.z);
  }

  /** Conjugate divided by the squared norm, so non-unit input still inverts. */
  public Rotation inverse() {
    double n = x * x + y * y + z * z + w * w;
    return new Rotation(-x / n, -y / n, -z / n, w / n);
  }

  /** Rotates v by this quaternion: v + 2w(q×v) + 2q×(q×v). */
  public Vec3 apply(Vec3 v) {
    double tx = 2 * (y * v.z() - z * v.y()), ty = 2 * (z * v.x() - x * v.z()), tz = 2 * (x * v.y() - y * v.x());
    return new Vec3(v.x() + w * tx + (y * tz - z * ty), v.y() + w * ty + (z * tx - x * tz), v.z() + w * tz + (x * ty - y * tx));
  }
}
