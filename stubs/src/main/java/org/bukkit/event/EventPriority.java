// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR; MONITOR only observes the outcome. */
public enum EventPriority {
    LOWEST(0), NORMAL(2), HIGHEST(4), MONITOR(5);

    private final int slot;

    EventPriority(int slot) { this.slot = slot; }

    public int getSlot() { return slot; }
}
