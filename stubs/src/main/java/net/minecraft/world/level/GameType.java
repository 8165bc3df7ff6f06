// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL
}
