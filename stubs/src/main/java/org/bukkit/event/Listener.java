// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods the plugin manager registers. */
public interface Listener {
}
