/*
 * Serves resolved transforms for scene objects from the saved layout plus temporary overrides. The
 * layout loads asynchronously from the store. publish then swaps in each new document and its
 * compiled graph, drops overrides on nodes whose resolved transform changed and asks the actors to
 * refresh them. An override replaces the saved transform for its object and also moves its
 * descendants. commit writes a new layout only if the stored revision still matches the caller's.
 */
package de.altavex.waxedcore.transform;

import de.altavex.waxedcore.api.ObjectId;
import de.altavex.waxedcore.module.ModuleRegistry;
import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.scene.SceneActors;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the saved transform graph plus temporary per-object overrides;
 * saved data changes only through {@link #commit}.
 */
public final class GraphRuntime implements AutoCloseable {
    private final JavaPlugin plugin;
    private final SceneActors actors;
    private final AsyncYamlStore<GraphDocument> store;
    /**
     * Overrides are keyed by object id and never saved. publish clears them for changed ids, and
     * close clears them all.
     */
    private final Map<ObjectId, RenderTransform> temporary = new ConcurrentHashMap<>();
    private volatile GraphDocument document = GraphDocument.empty();
    private volatile TransformGraph graph = document.graph();
    /**
     * Stays false when loading fails, so snapshot, and with it commit, refuse to work until the
     * file is repaired.
     */
    private volatile boolean ready;
    private volatile boolean closed;

    public GraphRuntime(JavaPlugin plugin, SceneActors actors) {
        this.plugin = plugin;
        this.actors = actors;
        this.store = new AsyncYamlStore<>(
            ModuleRegistry.coreData(plugin).resolve("transforms"), GraphDocument.CODEC);
        store.ready().whenComplete((v, error) -> {
            if (error != null || !store.errors().isEmpty()) {
                plugin.getLogger().severe(
                    "Transform graph could not load; repair transforms/layout.yml before editing");
                return;
            }
            try {
                publish(store.get("layout"));
            } catch (IllegalArgumentException missing) {
                ready = true;
            }
        });
    }

    private synchronized void publish(GraphDocument next) {
        TransformGraph before = graph;
        TransformGraph after = next.graph();
        Set<ObjectId> ids = new HashSet<>(document.nodes().keySet());
        ids.addAll(next.nodes().keySet());
        Set<String> changed = new HashSet<>();
        for (ObjectId id : ids) {
            // An id counts as changed when it was added, removed or resolves differently.
            // Unchanged objects keep their overrides.
            if (before.node(id) == null || after.node(id) == null
                || !before.resolve(id).equals(after.resolve(id))) {
                changed.add(id.toString());
            }
        }
        changed.forEach(changedId -> temporary.remove(ObjectId.parse(changedId)));
        graph = after;
        document = next;
        ready = true;
        // The state is updated even after close, but no refresh is scheduled then or when nothing
        // changed.
        if (closed || changed.isEmpty()) {
            return;
        }
        // Actors are refreshed on the server's global region scheduler, and their failures are
        // only logged.
        Bukkit.getGlobalRegionScheduler().run(plugin, t -> {
            try {
                actors.graphChanged(Set.copyOf(changed));
            } catch (RuntimeException unavailable) {
                plugin.getLogger().warning("Transform refresh: " + unavailable.getMessage());
            }
        });
    }

    public GraphDocument snapshot() {
        if (!ready) {
            throw new IllegalStateException("Transform graph is loading or needs repair");
        }
        return document;
    }

    public boolean has(String address) {
        return graph.node(ObjectId.parse(address)) != null;
    }

    private Transform live(TransformGraph current, ObjectId id) {
        RenderTransform override = temporary.get(id);
        // An override on the id or any ancestor ends the recursion there. Example: with parent P
        // overridden, child C resolves to P's override composed with C's local transform and
        // inheritance.
        if (override != null) {
            return override.transform();
        }
        TransformGraph.Node node = current.node(id);
        return node.parent() == null
            ? node.local()
            : live(current, node.parent()).compose(node.local(), node.inheritance());
    }

    public RenderTransform resolve(String address, RenderTransform base) {
        // The graph is read once, so a concurrent publish cannot mix two graphs in one lookup.
        TransformGraph current = graph;
        ObjectId id = ObjectId.parse(address);
        RenderTransform override = temporary.get(id);
        // An override wins even for ids absent from the saved graph.
        if (override != null) {
            if (!override.world().equals(base.world())) {
                throw new IllegalArgumentException("Temporary transform belongs to another world");
            }
            return override;
        }
        TransformGraph.Node node = current.node(id);
        if (node == null) {
            // Objects not in the graph keep the caller's base transform.
            return base;
        }
        if (!node.world().equals(base.world())) {
            throw new IllegalArgumentException("Saved transform belongs to another world: " + address);
        }
        return new RenderTransform(node.world(), live(current, id));
    }

    public void moveTransient(String address, RenderTransform value) {
        ObjectId id = ObjectId.parse(address);
        TransformGraph.Node node = graph.node(id);
        // Only saved nodes get a world check, so an id outside the graph takes any world.
        if (node != null && !node.world().equals(value.world())) {
            throw new IllegalArgumentException("Movement cannot cross graph worlds");
        }
        temporary.put(id, value);
        Set<String> affected = new HashSet<>();
        affected.add(address);
        boolean more;
        // Passes repeat until none adds an id, so descendants at any depth are collected whatever
        // the map's iteration order.
        do {
            more = false;
            for (TransformGraph.Node n : graph.snapshot().values()) {
                if (n.parent() != null && affected.contains(n.parent().toString())) {
                    more |= affected.add(n.id().toString());
                }
            }
        } while (more);
        // Actors are notified on the calling thread, unlike the scheduled refresh in publish.
        actors.motionChanged(Set.copyOf(affected));
    }

    public void clearTransient(String address) {
        if (temporary.remove(ObjectId.parse(address)) == null) {
            return;
        }
        // As in moveTransient, the id and all its descendants are notified.
        Set<String> affected = new HashSet<>();
        affected.add(address);
        boolean more;
        do {
            more = false;
            for (TransformGraph.Node n : graph.snapshot().values()) {
                if (n.parent() != null && affected.contains(n.parent().toString())) {
                    more |= affected.add(n.id().toString());
                }
            }
        } while (more);
        actors.motionChanged(Set.copyOf(affected));
    }

    public static RenderTransform effective(String address, RenderTransform base) {
        GraphRuntime service = Bukkit.getServicesManager().load(GraphRuntime.class);
        // Falls back to base when no GraphRuntime is registered with the services manager.
        return service == null ? base : service.resolve(address, base);
    }

    public CompletionStage<GraphDocument> commit(long expected, Map<ObjectId, TransformGraph.Node> nodes) {
        GraphDocument current = snapshot();
        TransformGraph before = current.graph();
        Map<ObjectId, TransformGraph.Node> copy = Map.copyOf(nodes);
        TransformGraph candidate = GraphDocument.compile(copy);
        // Only nodes that are new, have changed world or resolve differently are checked against
        // their actor. Removed nodes are not checked.
        for (TransformGraph.Node n : copy.values()) {
            if (before.node(n.id()) != null && before.node(n.id()).world().equals(n.world())
                && before.resolve(n.id()).equals(candidate.resolve(n.id()))) {
                continue;
            }
            RenderTransform source = actors.snapshot(n.id().toString());
            if (!source.world().equals(n.world())) {
                throw new IllegalArgumentException("World changed: " + n.id());
            }
            actors.validate(n.id().toString(), "transform",
                new RenderTransform(n.world(), candidate.resolve(n.id())).arguments());
        }
        return store.update("layout", old -> {
            GraphDocument prior = old == null ? GraphDocument.empty() : old;
            // Optimistic check: an editor that read revision 5 fails if another commit already
            // stored revision 6.
            if (prior.revision() != expected) {
                throw new IllegalStateException("Graph changed by another editor; reopen and retry");
            }
            return prior.commit(copy);
        }).thenApply(next -> {
            // Publishing runs only after the store update completes, so a rejected update leaves
            // the served layout unchanged.
            publish(next);
            return next;
        });
    }

    @Override
    public void close() {
        // closed is set first, so a publish still in flight schedules no refresh.
        closed = true;
        temporary.clear();
        store.close();
    }
}
