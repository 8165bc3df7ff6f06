// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.event;

public abstract class Event {
    /** Each event class answers its own static handler list. */
    public abstract HandlerList getHandlers();
    public String getEventName() { return getClass().getSimpleName(); }

    public enum Result { DENY, DEFAULT }
}
