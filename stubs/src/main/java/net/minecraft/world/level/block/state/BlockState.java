// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.world.level.block.state;

/** A native block state, e.g. "minecraft:stone". */
public record BlockState(String name) {
    @Override public String toString() {
        return name;
    }
}
