// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.world.entity;

/** A native entity type, named as its Bukkit type. */
public record EntityType(String name) {
    @Override public String toString() {
        return name;
    }
}
