// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
    /** Prints whole numbers without a fraction, e.g. "0.5 65 0.5". */
    @Override public String toString() {
        return number(x) + " " + number(y) + " " + number(z);
    }

    public static String number(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
    }
}
