// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() { this(false); }
    public Event(boolean async) { this.async = async; }

    /** Each event class answers its own static handler list. */
    public abstract HandlerList getHandlers();
    public String getEventName() { return getClass().getSimpleName(); }
    public final boolean isAsynchronous() { return async; }

    public enum Result { DENY, DEFAULT }
}
