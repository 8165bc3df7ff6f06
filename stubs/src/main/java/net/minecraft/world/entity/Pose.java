// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, SLEEPING, SWIMMING, CROUCHING
}
