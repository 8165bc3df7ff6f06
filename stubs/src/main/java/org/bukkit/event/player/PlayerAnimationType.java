// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING, OFF_ARM_SWING
}
