/*
 * Holds a versioned transform layout: the node map, a revision counter and up to 100 history
 * entries describing past changes. Every construction deep-copies the data and compiles the nodes
 * into a TransformGraph. A document therefore exists only if each parent chain ends at a root and
 * every resolved transform validates. commit derives the next document with a diff entry appended,
 * and CODEC converts documents to and from nested maps and lists.
 */
package de.altavex.waxedcore.transform;

import de.altavex.waxedcore.api.ObjectId;
import de.altavex.waxedcore.persistence.AsyncYamlStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record GraphDocument(
    long revision,
    Map<ObjectId, TransformGraph.Node> nodes,
    List<Map<String, Object>> history
) {
    public GraphDocument {
        nodes = Map.copyOf(nodes);
        // History entries are rebuilt recursively as unmodifiable maps and lists, so later changes
        // to the caller's maps do not reach stored revisions.
        history = history.stream().map(GraphDocument::immutableMap).toList();
        if (revision < 0 || history.size() > 100) {
            throw new IllegalArgumentException("Invalid revision history");
        }
        if (nodes.size() > 2048) {
            throw new IllegalArgumentException("Graph limit: 2048 objects");
        }
        // Compiling here rejects cycles, missing parents and invalid transforms. The result is
        // discarded and rebuilt by graph().
        compile(nodes);
    }

    private static Map<String, Object> immutableMap(Map<String, Object> value) {
        Map<String, Object> copy = new LinkedHashMap<>();
        value.forEach((k, v) -> copy.put(k, immutable(v)));
        return Collections.unmodifiableMap(copy);
    }

    private static Object immutable(Object v) {
        if (v instanceof Map<?, ?> m) {
            return immutableMap(AsyncYamlStore.map(m));
        }
        if (v instanceof List<?> l) {
            return l.stream().map(GraphDocument::immutable).toList();
        }
        return v;
    }

    public static GraphDocument empty() {
        return new GraphDocument(0, Map.of(), List.of());
    }

    public TransformGraph graph() {
        return compile(nodes);
    }

    public static TransformGraph compile(Map<ObjectId, TransformGraph.Node> nodes) {
        TransformGraph graph = new TransformGraph();
        // Each pass adds the nodes whose parent is already placed. A pass that places nothing
        // means the rest point at a cycle or an absent parent. Example: C under B under A, listed
        // C, B, A, takes three passes, while A under B with B under A fails on the first.
        Map<ObjectId, TransformGraph.Node> pending = new LinkedHashMap<>(nodes);
        while (!pending.isEmpty()) {
            int before = pending.size();
            for (TransformGraph.Node node : List.copyOf(pending.values())) {
                if (node.parent() != null && !graph.snapshot().containsKey(node.parent())) {
                    continue;
                }
                graph.put(node);
                // Each node is validated right after insertion, on its transform resolved through
                // the already placed parent.
                RenderTransform.validate(graph.resolve(node.id()));
                pending.remove(node.id());
            }
            if (pending.size() == before) {
                throw new IllegalArgumentException("Cycle or missing parent in graph");
            }
        }
        return graph;
    }

    public GraphDocument commit(Map<ObjectId, TransformGraph.Node> next) {
        List<Map<String, Object>> revisions = new ArrayList<>(history);
        Map<String, Object> changes = new LinkedHashMap<>();
        Set<ObjectId> ids = new HashSet<>(nodes.keySet());
        ids.addAll(next.keySet());
        for (ObjectId id : ids) {
            // Added and removed ids compare against null, and their absent side is written as an
            // empty map.
            if (!Objects.equals(nodes.get(id), next.get(id))) {
                changes.put(id.toString(), Map.of(
                    "before", nodes.containsKey(id) ? encodeNode(nodes.get(id)) : Map.of(),
                    "after", next.containsKey(id) ? encodeNode(next.get(id)) : Map.of()
                ));
            }
        }
        revisions.add(Map.of(
            "revision", revision + 1,
            "time", System.currentTimeMillis(),
            "changes", changes
        ));
        // Oldest entries drop first, so the new document stays within the constructor's 100-entry
        // limit.
        while (revisions.size() > 100) {
            revisions.removeFirst();
        }
        return new GraphDocument(revision + 1, next, revisions);
    }

    static Map<String, Object> encodeNode(TransformGraph.Node n) {
        Map<String, Object> out = new LinkedHashMap<>();
        // parent is written as an empty string for roots. inherit holds the position, rotation and
        // scale flags in that order, and decode reads the same layout.
        out.put("id", n.id().toString());
        out.put("world", n.world().toString());
        // The stored transform is the node's local one, not the resolved world transform.
        out.put("transform", new RenderTransform(n.world(), n.local()).arguments());
        out.put("parent", n.parent() == null ? "" : n.parent().toString());
        out.put("inherit", List.of(
            n.inheritance().position(), n.inheritance().rotation(), n.inheritance().scale()
        ));
        return out;
    }

    public static final AsyncYamlStore.Codec<GraphDocument> CODEC = new AsyncYamlStore.Codec<>() {
        @Override
        public Map<String, Object> encode(GraphDocument d) {
            return Map.of(
                "revision", d.revision,
                "nodes", d.nodes.values().stream().sorted(
                    Comparator.comparing(TransformGraph.Node::id))
                    .map(GraphDocument::encodeNode).toList(),
                "history", d.history
            );
        }

        @Override
        public GraphDocument decode(Map<String, Object> raw) {
            Map<ObjectId, TransformGraph.Node> nodes = new LinkedHashMap<>();
            // Missing nodes or history default to empty and a missing revision to 0. The Number
            // cast accepts whichever integer type the YAML reader produced.
            for (Object value : (List<?>) raw.getOrDefault("nodes", List.of())) {
                Map<String, Object> n = AsyncYamlStore.map(value);
                ObjectId id = ObjectId.parse(n.get("id").toString());
                List<?> inherit = (List<?>) n.get("inherit");
                // Exactly three Boolean flags are required; anything else fails before the node is
                // built.
                if (inherit.size() != 3 || inherit.stream().anyMatch(v -> !(v instanceof Boolean))) {
                    throw new IllegalArgumentException("Invalid inheritance flags");
                }
                String parent = n.get("parent").toString();
                TransformGraph.Node node = new TransformGraph.Node(
                    id,
                    UUID.fromString(n.get("world").toString()),
                    RenderTransform.parse(((List<?>) n.get("transform")).stream().map(Object::toString).toList()),
                    parent.isEmpty() ? null : ObjectId.parse(parent),
                    new Transform.Inheritance((Boolean) inherit.get(0), (Boolean) inherit.get(1), (Boolean) inherit.get(2))
                );
                // A repeated id fails rather than letting the later node replace the earlier one.
                if (nodes.put(id, node) != null) {
                    throw new IllegalArgumentException("Duplicate node");
                }
            }
            return new GraphDocument(
                ((Number) raw.getOrDefault("revision", 0)).longValue(),
                nodes,
                ((List<?>) raw.getOrDefault("history", List.of())).stream().map(AsyncYamlStore::map).toList()
            );
        }
    };

    /** Converts a world transform into one relative to the parent, honouring the inheritance flags. */
    public static Transform relative(Transform parent, Transform world, Transform.Inheritance flags) {
        // Undoes the parent in turn: translation, then rotation, then scale, each only when its
        // flag is set. Example with identity rotation: a parent at (10,0,0) with scale (2,2,2) and
        // a world at (14,0,0) with scale (4,4,4) give position (2,0,0) and scale (2,2,2).
        Vec3 position = world.position();
        // Without inherited position, the world position is returned unchanged whatever the other
        // flags are.
        if (flags.position()) {
            position = position.subtract(parent.position());
            if (flags.rotation()) {
                position = parent.rotation().inverse().apply(position);
            }
            if (flags.scale()) {
                position = new Vec3(
                    position.x() / parent.scale().x(),
                    position.y() / parent.scale().y(),
                    position.z() / parent.scale().z()
                );
            }
        }
        Rotation rotation = flags.rotation()
            ? parent.rotation().inverse().multiply(world.rotation())
            : world.rotation();
        Vec3 scale = flags.scale()
            ? new Vec3(
                world.scale().x() / parent.scale().x(),
                world.scale().y() / parent.scale().y(),
                world.scale().z() / parent.scale().z()
            ) : world.scale();
        return new Transform(position, rotation, scale);
    }

    public static Transform relative(Transform parent, Transform world) {
        RenderTransform.uniform(parent);
        // Treats all three components as inherited, using the parent's own inverse for the
        // position.
        return new Transform(
            parent.inverse(world.position()),
            parent.rotation().inverse().multiply(world.rotation()),
            new Vec3(
                world.scale().x() / parent.scale().x(),
                world.scale().y() / parent.scale().y(),
                world.scale().z() / parent.scale().z()
            )
        );
    }
}
