// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.entity;

/** Entity poses; recorded poses are read back by name (the server's CROUCHING is SNEAKING here). */
public enum Pose {
    STANDING,
    SLEEPING,
    SWIMMING,
    SNEAKING
}
