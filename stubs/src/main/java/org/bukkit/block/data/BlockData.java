// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.block.data;

/** A block state; the runtime's implementation carries the native state (getState()). */
public interface BlockData {
}
