/*
 * Converts between Bukkit locations and world-bound transforms, and turns transforms into and out
 * of the ten-value editor argument list. `of` builds a quaternion from yaw and pitch, and
 * `location` reads yaw and pitch back from the rotated forward axis. `arguments` and `parse` share
 * one value order, so output from one is valid input to the other. `parse` checks the count and
 * finiteness, then `validate` applies the editor's position and scale limits; `uniform` and
 * `humanoid` are stricter checks for particular renderers.
 */
package de.altavex.waxedcore.transform;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/** Editor arguments are contiguous values: x y z qx qy qz qw sx sy sz. */
public record RenderTransform(UUID world, Transform transform) {
  public static RenderTransform of(Location location, double scale) {
    // Yaw is negated, and pitch is then applied as a rotation about the x axis; the one scale
    // value is copied to all three axes, so the result is always uniform.
    return new RenderTransform(location.getWorld().getUID(), new Transform(
      new Vec3(location.getX(), location.getY(), location.getZ()),
      Rotation.yaw(-location.getYaw()).multiply(axis('x', location.getPitch())),
      new Vec3(scale, scale, scale)));
  }

  public static Rotation axis(char axis, double degrees) {
    // Puts the sine of half the angle on the chosen axis and its cosine in w: axis 'y' at 180
    // degrees gives r = pi/2 and (0, 1, 0, cos(pi/2)), which is about (0, 1, 0, 0).
    double r = Math.toRadians(degrees) / 2, s = Math.sin(r);
    return new Rotation(axis == 'x' ? s : 0, axis == 'y' ? s : 0, axis == 'z' ? s : 0, Math.cos(r));
  }

  public Location location() {
    // Rotates +z to get the facing direction; yaw comes from its horizontal parts and pitch from
    // its y part, clamped to -1..1 because rounding can push it just past the asin domain and
    // yield NaN.
    Vec3 f = transform.rotation().apply(new Vec3(0, 0, 1));
    return new Location(Bukkit.getWorld(world), transform.position().x(), transform.position().y(), transform.position().z(),
      (float) Math.toDegrees(Math.atan2(-f.x(), f.z())), (float) Math.toDegrees(Math.asin(-Math.max(-1, Math.min(1, f.y())))));
  }

  public java.util.List<String> arguments() {
    Transform t = transform;
    return java.util.List.of(t.position().x(), t.position().y(), t.position().z(), t.rotation().x(), t.rotation().y(),
      t.rotation().z(), t.rotation().w(), t.scale().x(), t.scale().y(), t.scale().z()).stream().map(Object::toString).toList();
  }

  public static Transform parse(java.util.List<String> values) {
    if (values.size() != 10) throw new IllegalArgumentException("Transform requires position xyz, quaternion xyzw and scale xyz");
    double[] n = values.stream().mapToDouble(Double::parseDouble).toArray();
    // Double.parseDouble accepts NaN and Infinity, so finiteness needs its own check; non-numeric
    // text has already failed with NumberFormatException.
    for (double x : n) if (!Double.isFinite(x)) throw new IllegalArgumentException("Finite transform values required");
    Transform t = new Transform(new Vec3(n[0], n[1], n[2]), new Rotation(n[3], n[4], n[5], n[6]), new Vec3(n[7], n[8], n[9]));
    validate(t); return t;
  }

  public static void validate(Transform t) {
    // Both bounds and the scale range 0.1..16 are inclusive, and each scale axis is checked on its
    // own.
    if (Math.max(Math.abs(t.position().x()), Math.abs(t.position().z())) > 29_999_984
        || Math.abs(t.position().y()) > 20_000) throw new IllegalArgumentException("Position exceeds editor bounds");
    for (double v : java.util.List.of(t.scale().x(), t.scale().y(), t.scale().z())) if (v < .1 || v > 16) throw new IllegalArgumentException("Scale must be 0.1..16");
  }

  /** Rejects non-uniform scale. */
  public static void uniform(Transform t) {
    if (Math.abs(t.scale().x() - t.scale().y()) > 1.0E-7 || Math.abs(t.scale().x() - t.scale().z()) > 1.0E-7)
      throw new IllegalArgumentException("This renderer requires uniform scale");
  }

  /** Accepts only uniform scale and a rotation that keeps the up axis upright (yaw only). */
  public static void humanoid(Transform t) {
    // Only a rotation that leaves the rotated up vector within 1e-6 of (0, 1, 0) on every
    // component passes.
    uniform(t); Vec3 up = t.rotation().apply(new Vec3(0, 1, 0));
    if (Math.abs(up.x()) > 1.0E-6 || Math.abs(up.y() - 1) > 1.0E-6 || Math.abs(up.z()) > 1.0E-6)
      throw new IllegalArgumentException("NPC body rotation supports yaw only; use NPC states for lying poses");
  }
}
