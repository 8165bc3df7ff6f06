// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit;

/** The particles the plug-ins and their scenes name. */
public enum Particle {
    DUST(DustOptions.class),
    END_ROD(Void.class),
    FLAME(Void.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) { this.dataType = dataType; }

    /** Void for particles that take no extra data. */
    public Class<?> getDataType() { return dataType; }

    /** Color and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) { this.color = color; this.size = size; }

        @Override public String toString() { return "DustOptions{color=" + color + ",size=" + size + "}"; }
    }
}
