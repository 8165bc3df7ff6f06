// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
