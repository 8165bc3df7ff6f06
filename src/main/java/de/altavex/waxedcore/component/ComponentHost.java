/*
 * Owns the components attached to one object and delivers lifecycle calls to them under the
 * instance monitor. attach records each component's subscriptions and interval and schedules its
 * first tick; event and tick walk a copy of the attachments so callbacks may attach or detach
 * others during delivery. Failures inside callbacks go to the errors consumer rather than stopping
 * the loop, except onAttach, whose failure undoes the attach and is rethrown. destroy is final:
 * later event and tick calls do nothing and attach throws.
 */
package de.altavex.waxedcore.component;

import de.altavex.waxedcore.api.ObjectId;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/** Lifecycle owner for components with independent due ticks. */
public final class ComponentHost {
    private final ObjectId id;
    /**
     * Subscriptions and interval are captured at attach time; later changes to what the component
     * returns are not seen.
     */
    private record Attached(Component component, Set<Component.Event> events, long interval) {}
    /**
     * Insertion order fixes the order in which components receive callbacks.
     */
    private final Map<String, Attached> components = new LinkedHashMap<>();
    /**
     * Holds entries only for components with a positive interval.
     */
    private final Map<String, Long> nextTick = new HashMap<>();
    private final Consumer<RuntimeException> errors;
    private boolean destroyed;

    public ComponentHost(ObjectId id, Consumer<RuntimeException> errors) {
        this.id = id;
        this.errors = errors;
    }

    public synchronized void attach(String name, Component component, long tick,
                                    Map<String, String> snapshot) {
        if (destroyed) throw new IllegalStateException("Object destroyed");
        if (components.containsKey(name))
            throw new IllegalArgumentException("Duplicate component: " + name);
        long interval = component.intervalTicks();
        if (interval < 0) throw new IllegalArgumentException("Negative interval");
        Attached attached = new Attached(component, Set.copyOf(component.events()), interval);
        components.put(name, attached);
        // Attached at tick 100 with interval 20, the first onTick is due at 120.
        if (interval > 0) nextTick.put(name, tick + interval);
        try {
            component.onAttach(new Component.Context(id, tick, null, snapshot));
        } catch (RuntimeException error) {
            // Removes the entry only if onAttach did not already replace or detach it.
            if (components.remove(name, attached)) nextTick.remove(name);
            throw error;
        }
    }

    public synchronized void event(Component.Event event, long tick, UUID viewer,
                                   Map<String, String> snapshot) {
        if (destroyed) return;
        // The copy lets callbacks attach or detach components without breaking iteration.
        for (Map.Entry<String, Attached> entry : List.copyOf(components.entrySet())) {
            if (destroyed) break;
            Attached attached = entry.getValue();
            // Skips components detached or replaced by an earlier callback in this same pass.
            if (components.get(entry.getKey()) == attached && attached.events().contains(event))
                invoke(() -> attached.component().onEvent(event,
                        new Component.Context(id, tick, viewer, snapshot)));
        }
    }

    public synchronized void tick(long tick, Map<String, String> snapshot) {
        if (destroyed) return;
        for (Map.Entry<String, Attached> entry : List.copyOf(components.entrySet())) {
            if (destroyed) break;
            if (components.get(entry.getKey()) != entry.getValue()) continue;
            Long due = nextTick.get(entry.getKey());
            if (due == null || tick < due) continue;
            // The next due tick counts from the current tick, not the missed one: due at 120 but
            // run at 125 makes the next due 145.
            nextTick.put(entry.getKey(), tick + entry.getValue().interval());
            invoke(() -> entry.getValue().component()
                    .onTick(new Component.Context(id, tick, null, snapshot)));
        }
    }

    public synchronized void detach(String name, long tick, Map<String, String> snapshot) {
        // Removed before onDetach runs, so the callback cannot be reached again; an unknown name
        // does nothing.
        Attached entry = components.remove(name);
        nextTick.remove(name);
        if (entry != null)
            invoke(() -> entry.component().onDetach(
                    new Component.Context(id, tick, null, snapshot)));
    }

    public synchronized void destroy(long tick, Map<String, String> snapshot) {
        if (destroyed) return;
        destroyed = true;
        // Clearing before the callbacks means hooks that call back into this host find it empty
        // and destroyed.
        List<Attached> pending = List.copyOf(components.values());
        components.clear();
        nextTick.clear();
        Component.Context context = new Component.Context(id, tick, null, snapshot);
        for (Attached entry : pending) {
            // Each component gets onDetach then onDestroy with one shared context; a failure in
            // one call does not skip the rest.
            invoke(() -> entry.component().onDetach(context));
            invoke(() -> entry.component().onDestroy(context));
        }
    }

    public synchronized Set<String> names() { return Set.copyOf(components.keySet()); }

    private void invoke(Runnable action) {
        // Only RuntimeException is routed to the consumer; errors propagate.
        try { action.run(); } catch (RuntimeException error) { errors.accept(error); }
    }
}
