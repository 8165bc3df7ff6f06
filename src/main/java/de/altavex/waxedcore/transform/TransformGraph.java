/*
 * Keeps parent-linked local transforms for objects, an index of each parent's children, and a
 * cache of resolved world transforms. `put` checks the ancestor chain, the world and composition
 * for every descendant before changing any map, then links the node and clears cached results for
 * it and its whole subtree. `resolve` fills the cache lazily by recursing toward the root. All
 * public methods lock the instance, and `put` calls `resolve` while holding that same reentrant
 * lock.
 */
package de.altavex.waxedcore.transform;

import de.altavex.waxedcore.api.ObjectId;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Thread-safe acyclic local transform graph with cached world resolution. */
public final class TransformGraph {
  public record Node(ObjectId id, UUID world, Transform local, ObjectId parent, Transform.Inheritance inheritance) {
    public Node { Objects.requireNonNull(id); Objects.requireNonNull(world); Objects.requireNonNull(local); Objects.requireNonNull(inheritance); }
  }

  private final Map<ObjectId, Node> nodes = new HashMap<>();
  /**
   * Reverse of each node's parent link; put and remove keep it in step with nodes.
   */
  private final Map<ObjectId, Set<ObjectId>> children = new HashMap<>();
  /**
   * Entries are dropped whenever the node or any of its ancestors is replaced.
   */
  private final Map<ObjectId, Transform> resolved = new HashMap<>();

  /** Replaces the node, rejecting missing parents, cycles, excessive depth and cross-world links. */
  public synchronized void put(Node node) {
    // depth ends as the number of ancestors, and the chain may hold at most 256; every ancestor
    // must also be in the node's world.
    int depth = 0; ObjectId cursor = node.parent();
    while (cursor != null) {
      if (cursor.equals(node.id())) throw new IllegalArgumentException("Transform cycle: " + node.id());
      Node parent = nodes.get(cursor);
      if (parent == null) throw new IllegalArgumentException("Parent not found: " + cursor);
      if (!parent.world().equals(node.world())) throw new IllegalArgumentException("Parent and child must share a world");
      cursor = parent.parent();
      if (++depth > 256) throw new IllegalArgumentException("Transform depth exceeds 256");
    }
    Node old = nodes.get(node.id());
    // A node that already has children may not change world, or they would sit in a different
    // world from their parent.
    if (old != null && !old.world().equals(node.world()) && !children.getOrDefault(node.id(), Set.of()).isEmpty())
      throw new IllegalArgumentException("Move linked children to the new world in one transaction");
    Transform candidate = node.parent() == null ? node.local()
      : resolve(node.parent()).compose(node.local(), node.inheritance());
    // Composes the candidate down the existing subtree so that a compose error or a descendant
    // beyond depth 256 rejects the put before any state changes; the computed transforms are not
    // kept.
    ArrayDeque<Resolved> pending = new ArrayDeque<>(); pending.add(new Resolved(node.id(), candidate, depth));
    while (!pending.isEmpty()) { Resolved current = pending.remove();
      for (ObjectId child : children.getOrDefault(current.id(), Set.of())) {
        if (current.depth() >= 256) throw new IllegalArgumentException("Transform depth exceeds 256");
        Node descendant = nodes.get(child); pending.add(new Resolved(child,
          current.transform().compose(descendant.local(), descendant.inheritance()), current.depth() + 1));
      }
    }
    // The previous parent still lists this id, because the earlier put linked it there.
    if (old != null && old.parent() != null) children.get(old.parent()).remove(node.id());
    nodes.put(node.id(), node);
    if (node.parent() != null) children.computeIfAbsent(node.parent(), k -> new HashSet<>()).add(node.id());
    invalidate(node.id());
  }

  private void invalidate(ObjectId id) {
    ArrayDeque<ObjectId> queue = new ArrayDeque<>(); queue.add(id);
    // No visited set is needed because put keeps the graph acyclic.
    while (!queue.isEmpty()) { ObjectId current = queue.remove(); resolved.remove(current); queue.addAll(children.getOrDefault(current, Set.of())); }
  }

  public synchronized Transform resolve(ObjectId id) {
    Transform cached = resolved.get(id); if (cached != null) return cached;
    Node node = Objects.requireNonNull(nodes.get(id), "Unknown object: " + id);
    // Recursion depth is bounded by the 256-ancestor limit; an unknown id fails with
    // NullPointerException.
    Transform value = node.parent() == null ? node.local() : resolve(node.parent()).compose(node.local(), node.inheritance());
    resolved.put(id, value); return value;
  }

  /** Rejects deleting an object that still has children. */
  public synchronized void remove(ObjectId id) {
    if (!children.getOrDefault(id, Set.of()).isEmpty()) throw new IllegalArgumentException("Detach children before deleting " + id);
    // The node has no descendants at this point, so clearing only its own cache entry is enough.
    Node removed = nodes.remove(id); resolved.remove(id); children.remove(id);
    if (removed != null && removed.parent() != null) children.get(removed.parent()).remove(id);
  }

  public synchronized Node node(ObjectId id) {
    return nodes.get(id);
  }

  public synchronized Map<ObjectId, Node> snapshot() {
    // Returns an unmodifiable copy, so callers can read it without holding the lock.
    return Map.copyOf(nodes);
  }
}
