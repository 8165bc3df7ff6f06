// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.entity;

public interface ItemDisplay extends Display {
    /** In protocol order: the ordinal is the byte sent to clients. */
    enum ItemDisplayTransform {
        NONE,
        THIRDPERSON_LEFTHAND,
        THIRDPERSON_RIGHTHAND,
        FIRSTPERSON_LEFTHAND,
        FIRSTPERSON_RIGHTHAND,
        HEAD,
        GUI,
        GROUND,
        FIXED
    }
}
