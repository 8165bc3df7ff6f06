// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit;

/** An ARGB color with 8 bits per channel. */
public final class Color {
    /**
     * This stub names only four colors, while Bukkit's Color also defines others such as WHITE and
     * BLACK and offers getters like getRed.
     */
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color YELLOW = fromRGB(0xFFFF00);

    private final int alpha, red, green, blue;

    private Color(int alpha, int red, int green, int blue) {
        check("alpha", alpha); check("red", red); check("green", green); check("blue", blue);
        this.alpha = alpha; this.red = red; this.green = green; this.blue = blue;
    }

    private static void check(String name, int value) {
        if (value < 0 || value > 255) throw new IllegalArgumentException(name + " is not between 0-255: " + value);
    }

    /** The rgb value must fit in 24 bits; alpha is 255. */
    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(255, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public static Color fromARGB(int argb) {
        return new Color(argb >>> 24, argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    public int asRGB() { return red << 16 | green << 8 | blue; }

    public int asARGB() { return alpha << 24 | asRGB(); }

    @Override public boolean equals(Object other) { return other instanceof Color that && that.asARGB() == asARGB(); }

    @Override public int hashCode() { return asARGB(); }

    @Override public String toString() { return String.format("Color:[argb0x%08X]", asARGB()); }
}
