// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.entity;

/** A display entity; only its billboard modes are used (3D hologram elements). */
public interface Display extends Entity {
    /** In protocol order: FIXED is 0, VERTICAL 1, HORIZONTAL 2, CENTER 3. */
    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }
}
