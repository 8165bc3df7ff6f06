/*
 * Defines an object behavior a host calls at lifecycle points: attach, subscribed events, periodic
 * ticks, detach and destroy. Every hook has a no-op default.
 */
package de.altavex.waxedcore.component;

import de.altavex.waxedcore.api.ObjectId;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Stateful object behavior with explicit tick interval and event subscriptions. */
public interface Component {
    enum Event { SPAWN, VIEWER_ADDED, VIEWER_REMOVED, INTERACT, STATE_CHANGE }

    record Context(ObjectId object, long tick, UUID viewer, Map<String, String> snapshot) {
        /**
         * Map.copyOf takes a copy that rejects null keys or values, so callbacks get an
         * unmodifiable view.
         */
        public Context { snapshot = Map.copyOf(snapshot); }
    }

    default Set<Event> events() { return Set.of(); }
    /**
     * Zero means the component is never ticked.
     */
    default long intervalTicks() { return 0; }
    default void onAttach(Context context) {}
    default void onEvent(Event event, Context context) {}
    default void onTick(Context context) {}
    default void onDetach(Context context) {}
    default void onDestroy(Context context) {}
}
