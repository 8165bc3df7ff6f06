// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * The listeners registered for one event class. Every event class holds one in a static field and
 * answers it from getHandlers() and the static getHandlerList(); the plugin manager registers into
 * it and calls getRegisteredListeners() in priority order.
 */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    public void register(RegisteredListener listener) { listeners.add(listener); }

    /** A snapshot sorted by priority; listeners of equal priority keep their registration order. */
    public RegisteredListener[] getRegisteredListeners() {
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparingInt(l -> l.getPriority().getSlot()));
        return sorted.toArray(new RegisteredListener[0]);
    }

    public static List<HandlerList> getHandlerLists() { return List.copyOf(ALL); }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) list.listeners.removeIf(l -> l.getListener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) list.listeners.removeIf(l -> l.getPlugin() == plugin);
    }
}
