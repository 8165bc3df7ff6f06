// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
