// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.block;

/** Implemented by the stand-in runtime in org.bukkit.craftbukkit. */
public interface Block {
    boolean isPassable();
}
