/*
 * Runs a per-player, in-game editor for object transforms. `/waxededit <address>` opens a Session
 * that copies the runtime's graph snapshot into a private node map and shows edits only to that
 * player through preview actors, while `/waxedgraph` lists the saved graph. Edits come from the
 * inventory menu, from subcommands or from the live tool (hotbar scroll and clicks). Each edit
 * goes through `Session.change` or `history`, which keep undo snapshots, rebuild the preview and
 * roll back if it fails. A repeating task on the player's scheduler redraws axis and link
 * particles and ends the session if the player leaves, loses permission or changes world. Confirm
 * commits the map against the revision captured at open; cancel, quit, world change or `close()`
 * discard the session and its previews.
 */
package de.altavex.waxedcore.transform;

import de.altavex.waxedcore.api.ObjectId;
import de.altavex.waxedcore.command.TabHints;
import de.altavex.waxedcore.scene.SceneActors;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Creating an instance registers it as event listener and as executor and tab completer for both
 * commands, so both must be declared by the plugin or `getCommand` yields null and construction
 * throws.
 */
public final class TransformEditor implements CommandExecutor, TabCompleter, Listener, AutoCloseable {
    private final JavaPlugin plugin;
    private final SceneActors actors;
    private final GraphRuntime runtime;
    /**
     * Holds at most one session per player UUID, which `open` enforces. `Session.close` removes
     * its entry with `remove(key, value)`, so only a mapping that still points at that session is
     * dropped.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Set by `close()`. It is volatile because the commit completion callback reads it and may run
     * on another thread; once it is set, `open` does nothing and pending saves are not reported.
     */
    private volatile boolean closed;

    /**
     * Cap on how many ids `affected()` may return. A larger set makes `preview` throw, so the edit
     * that caused it is rolled back.
     */
    private static final int LIMIT = 128;

    public TransformEditor(JavaPlugin plugin, SceneActors actors, GraphRuntime runtime) {
        this.plugin = plugin;
        this.actors = actors;
        this.runtime = runtime;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        for (String command : List.of("waxededit", "waxedgraph")) {
            plugin.getCommand(command).setExecutor(this);
            plugin.getCommand(command).setTabCompleter(this);
        }
    }

    /**
     * Acts as a marker holder: the click and drag handlers recognise editor menus by this holder
     * type, and `owner` limits click handling to the player the menu was built for. 45 slots give
     * five rows.
     */
    private final class Menu implements InventoryHolder {
        final UUID owner;
        final Inventory inventory;

        Menu(UUID owner) {
            this.owner = owner;
            inventory = Bukkit.createInventory(this, 45, "Waxed Transform Editor");
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Holds one player's edit state. `nodes` is the working copy, `undo` and `redo` store
     * immutable snapshots of it, `previews` maps ids to that player's preview actors, and
     * `revision` is the graph revision that `confirm` commits against.
     */
    private final class Session implements AutoCloseable {
        final Player player;
        final ObjectId selected;
        final long revision;
        final UUID world;
        /**
         * Last compiled graph and affected id set, written by `preview()` and read by `draw`,
         * `axisDirection` and `pickAxis` between edits without recompiling.
         */
        TransformGraph previewGraph;
        Set<ObjectId> previewIds = Set.of();
        Map<ObjectId, TransformGraph.Node> nodes;
        final java.util.Deque<Map<ObjectId, TransformGraph.Node>> undo = new java.util.ArrayDeque<>();
        final java.util.Deque<Map<ObjectId, TransformGraph.Node>> redo = new java.util.ArrayDeque<>();
        final Map<ObjectId, SceneActors.Actor> previews = new LinkedHashMap<>();
        /**
         * Seeds `affected()` together with the selected id; the shown code only adds the selected
         * id here.
         */
        final Set<ObjectId> touched = new java.util.HashSet<>();
        /**
         * Step size for one nudge step in each mode. The snap subcommand can change them within
         * (0, 100].
         */
        double positionSnap = .25, rotationSnap = 15, scaleSnap = .1;
        /**
         * `mode` is "position", "rotation" or "scale"; `axis` is passed through `rotationAxis` by
         * `setAxis`, so it stays `'y'` for an NPC in rotation mode.
         */
        char axis = 'x';
        String mode = "position";
        /**
         * `tool` turns on the scroll and interact handlers, `saving` blocks edits while a commit
         * is pending, `ended` makes `close` run once and stops `tick`, and `grid` makes position
         * nudges move on the world grid.
         */
        boolean tool, saving, ended, grid;
        ScheduledTask task;

        /**
         * Throws before anything is registered if the selected object is in a different world from
         * the player. The snapshot's nodes go into a LinkedHashMap, and `ensure` adds the selected
         * object as a root node if the saved graph lacks it.
         */
        Session(Player player, ObjectId selected) {
            this.player = player;
            this.selected = selected;
            GraphDocument doc = runtime.snapshot();
            revision = doc.revision();
            nodes = new LinkedHashMap<>(doc.nodes());
            RenderTransform source = actors.snapshot(selected.toString());
            world = source.world();
            if (!player.getWorld().getUID().equals(world)) throw new IllegalArgumentException("Select an object in your world");
            ensure(selected);
            touched.add(selected);
        }

        /**
         * Adds a parentless node with `Inheritance.ALL`, built from the actor's current transform,
         * only for ids not yet in the map; existing nodes are left unchanged. It writes to the
         * `nodes` field, which during `change` is the very map the edit is working on, and it
         * rejects objects from another world so that a session spans one world.
         */
        void ensure(ObjectId id) {
            if (nodes.containsKey(id)) return;
            RenderTransform source = actors.snapshot(id.toString());
            if (!world.equals(source.world())) throw new IllegalArgumentException("Objects must share a world");
            nodes.put(id, new TransformGraph.Node(id, source.world(), source.transform(), null, Transform.Inheritance.ALL));
        }

        /**
         * Collects the seeds plus all their descendants by repeating passes until one adds
         * nothing. Example with order C (parent B), then B (parent A), selected A: pass 1 skips C
         * and adds B, pass 2 adds C, pass 3 adds nothing and ends. A parent cycle still ends,
         * because adding an id already present returns false.
         */
        Set<ObjectId> affected(Map<ObjectId, TransformGraph.Node> map) {
            Set<ObjectId> ids = new LinkedHashSet<>(touched);
            ids.add(selected);
            boolean change;
            do {
                change = false;
                for (TransformGraph.Node node : map.values())
                    if (node.parent() != null && ids.contains(node.parent())) change |= ids.add(node.id());
            } while (change);
            if (ids.size() > LIMIT) throw new IllegalArgumentException("Preview limit: 128 linked objects");
            return ids;
        }

        /**
         * Validates every affected object's resolved transform before opening or updating any
         * actor, so a validation error leaves the actors as they were. Actors are opened only for
         * newly affected ids. The apply loop then updates every open preview, including previews
         * that are no longer affected.
         */
        synchronized void preview() {
            TransformGraph graph = GraphDocument.compile(nodes);
            Set<ObjectId> ids = affected(nodes);
            // These two are assigned before validation, so after a failure they describe the
            // rejected state until the caller's restoring `preview()` overwrites them.
            previewGraph = graph;
            previewIds = Set.copyOf(ids);
            for (ObjectId id : ids) {
                TransformGraph.Node n = nodes.get(id);
                if (n != null) actors.validate(id.toString(), "transform", new RenderTransform(n.world(), graph.resolve(id)).arguments());
            }
            for (ObjectId id : ids)
                if (nodes.containsKey(id) && !previews.containsKey(id)) previews.put(id, actors.open(player, id.toString()));
            for (Map.Entry<ObjectId, SceneActors.Actor> entry : previews.entrySet()) {
                TransformGraph.Node n = nodes.get(entry.getKey());
                if (n == null) continue;
                entry.getValue().apply("transform", new RenderTransform(n.world(), graph.resolve(entry.getKey())).arguments());
                entry.getValue().advance(0);
            }
        }

        /**
         * The edit mutates a fresh mutable copy installed as `nodes`. The old state is pushed to
         * `undo` only after `preview()` succeeds, and `redo` is cleared only then. On failure the
         * old map is restored, previews opened only for the failed state are closed and the old
         * state is previewed again; if that also fails, the session is closed. The original
         * exception is always rethrown for the caller to report.
         */
        synchronized void change(java.util.function.Consumer<Map<ObjectId, TransformGraph.Node>> edit) {
            if (saving) throw new IllegalStateException("Save in progress");
            // `Map.copyOf` gives an immutable snapshot, so the undo entries cannot be changed by
            // later edits to `nodes`.
            Map<ObjectId, TransformGraph.Node> before = Map.copyOf(nodes);
            nodes = new LinkedHashMap<>(nodes);
            try {
                edit.accept(nodes);
                preview();
                // Undo history keeps the newest 100 states; the oldest is dropped first.
                undo.addLast(before);
                while (undo.size() > 100) undo.removeFirst();
                redo.clear();
            } catch (RuntimeException failure) {
                nodes = new LinkedHashMap<>(before);
                // Iterates over a copy because entries are removed from `previews` inside the
                // loop.
                for (ObjectId extra : List.copyOf(previews.keySet()))
                    if (!affected(before).contains(extra)) previews.remove(extra).close();
                // If restoring the old preview fails too, that error is attached as suppressed to
                // the original and the session is closed, which closes every preview.
                try { preview(); } catch (RuntimeException restore) { failure.addSuppressed(restore); close(); }
                throw failure;
            }
        }

        /**
         * Reapplies the current axis so that switching an NPC into rotation mode forces the axis
         * to y.
         */
        void setMode(String next) { mode = next; setAxis(axis); }

        /**
         * Example: an NPC in rotation mode calling `setAxis('x')` ends with axis `'y'`; any other
         * case keeps the requested axis.
         */
        void setAxis(char next) { axis = TransformEditor.rotationAxis(selected, mode, next); }

        /**
         * Moves the selected object so that its resolved world position becomes `point`, keeping
         * its resolved rotation and scale. A parented node gets its local transform back through
         * `GraphDocument.relative` with its own inheritance, and keeps its parent and flags.
         */
        void worldPosition(Map<ObjectId, TransformGraph.Node> map, Vec3 point) {
            TransformGraph g = GraphDocument.compile(map); TransformGraph.Node n = map.get(selected); Transform t = g.resolve(selected);
            Transform target = new Transform(point, t.rotation(), t.scale());
            // A root node's local transform is its world transform, so the target is stored
            // unchanged.
            Transform local = n.parent() == null ? target : GraphDocument.relative(g.resolve(n.parent()), target, n.inheritance());
            map.put(selected, new TransformGraph.Node(selected, n.world(), local, n.parent(), n.inheritance()));
        }

        /**
         * "on" and "off" set the flag, while "now" leaves it as it is. "on" and "now" also align
         * the current world position to the `positionSnap` grid as one undoable change; "off"
         * records no change.
         */
        void grid(String value) {
            if (!List.of("on", "off", "now").contains(value)) throw new IllegalArgumentException("Use grid on, off or now");
            if (!value.equals("now")) grid = value.equals("on");
            if (!value.equals("off")) change(map -> worldPosition(map, GridSnap.align(GraphDocument.compile(map).resolve(selected).position(), positionSnap)));
        }

        /**
         * Reapplies the axis rule first so a stale axis never rotates an NPC off y. With grid on
         * in position mode the move is done in world space through `GridSnap`; otherwise the
         * node's local transform is edited and rebuilt with the session world.
         */
        synchronized void nudge(double amount) {
            setAxis(axis);
            if (grid && mode.equals("position")) {
                change(map -> worldPosition(map, GridSnap.move(GraphDocument.compile(map).resolve(selected).position(), axis, amount, positionSnap)));
                return;
            }
            change(map -> {
                TransformGraph.Node n = map.get(selected); Transform t = n.local();
                Vec3 p = t.position(), scale = t.scale(); Rotation r = t.rotation();
                // Only the chosen component changes. Example: amount -1 with `positionSnap` .25 on
                // axis y adds (0, -0.25, 0) to the local position.
                if (mode.equals("position")) p = p.add(new Vec3(axis == 'x' ? amount * positionSnap : 0, axis == 'y' ? amount * positionSnap : 0, axis == 'z' ? amount * positionSnap : 0));
                else if (mode.equals("rotation")) r = r.multiply(RenderTransform.axis(axis, amount * rotationSnap));
                else {
                    // Scale changes evenly on all three axes. Example: amount 1 with `scaleSnap`
                    // .1 adds 0.1 to x, y and z.
                    double d = amount * scaleSnap;
                    scale = scale.add(new Vec3(d, d, d));
                }
                map.put(selected, new TransformGraph.Node(selected, world, new Transform(p, r, scale), n.parent(), n.inheritance()));
            });
        }

        /**
         * Refused while a save is pending. Calling it with `back` true undoes and with false
         * redoes.
         */
        synchronized void history(boolean back) {
            if (saving) throw new IllegalStateException("Save in progress");
            // Undo and redo move the current state onto the opposite stack. If previewing the
            // restored state fails, the popped entry is pushed back and the current map is kept and
            // previewed again, as change() does.
            java.util.Deque<Map<ObjectId, TransformGraph.Node>> source = back ? undo : redo, dest = back ? redo : undo;
            // An empty stack throws; the callers catch the exception and show its message to the
            // player.
            if (source.isEmpty()) throw new IllegalArgumentException(back ? "Nothing to undo" : "Nothing to redo");
            Map<ObjectId, TransformGraph.Node> before = Map.copyOf(nodes);
            nodes = new LinkedHashMap<>(source.removeLast());
            // The previous state goes onto the opposite stack only once the restored state
            // previews without error, so a failed step leaves both stacks as they were.
            try { preview(); dest.addLast(before); } catch (RuntimeException error) {
                source.addLast(Map.copyOf(nodes)); nodes = new LinkedHashMap<>(before);
                for (ObjectId extra : List.copyOf(previews.keySet()))
                    if (!affected(before).contains(extra)) previews.remove(extra).close();
                try { preview(); } catch (RuntimeException restore) { error.addSuppressed(restore); close(); }
                throw error;
            }
        }

        /**
         * Runs as one undoable change and keeps the object where it is in the world. The current
         * world transform is taken first and then stored relative to the new parent's world
         * transform, or stored as is when `parent` is null for unlinking. Inheritance is reset to
         * ALL either way. A parent from another world makes `ensure` throw, so the change rolls
         * back.
         */
        synchronized void link(ObjectId parent) {
            change(map -> {
                Transform before = GraphDocument.compile(map).resolve(selected);
                if (parent != null) {
                    ensure(parent); TransformGraph.Node n = map.get(parent);
                    if (n == null) { map.putAll(nodes); n = map.get(parent); }
                    Transform parentWorld = GraphDocument.compile(map).resolve(parent);
                    map.put(selected, new TransformGraph.Node(selected, world, GraphDocument.relative(parentWorld, before), parent, Transform.Inheritance.ALL));
                } else map.put(selected, new TransformGraph.Node(selected, world, before, null, Transform.Inheritance.ALL));
            });
        }

        /**
         * Needs an existing parent. The local transform is recomputed from the currently resolved
         * parent and selected transforms under the new flags, and the node keeps its parent.
         */
        synchronized void inheritance(Transform.Inheritance flags) {
            change(map -> {
                TransformGraph.Node node = map.get(selected);
                if (node.parent() == null) throw new IllegalArgumentException("Link a parent first");
                TransformGraph graph = GraphDocument.compile(map);
                map.put(selected, new TransformGraph.Node(selected, world, GraphDocument.relative(graph.resolve(node.parent()), graph.resolve(selected), flags), node.parent(), flags));
            });
        }

        /**
         * Runs every 5 ticks. It is skipped after close and while saving, and it ends the session
         * when the player is offline, lacks the edit permission or has moved to another world. Any
         * runtime error stops the editor and is reported in chat.
         */
        synchronized void tick() {
            if (ended || saving) return;
            try {
                if (!player.isOnline() || !player.hasPermission("waxed.admin.edit") || !player.getWorld().getUID().equals(world)) { close(); return; }
                for (SceneActors.Actor actor : previews.values()) actor.advance(0); draw();
            } catch (RuntimeException e) {
                player.sendMessage("Editor stopped: " + e.getMessage()); close();
            }
        }

        /**
         * Gives the unit direction shown for an axis, matching where a nudge would move. A
         * parented node inheriting position in non-grid position mode uses the parent's rotation
         * if it also inherits rotation; rotation mode uses the object's own resolved rotation;
         * grid moves and scale use world axes.
         */
        Vec3 axisDirection(char a) {
            Vec3 direction = new Vec3(a == 'x' ? 1 : 0, a == 'y' ? 1 : 0, a == 'z' ? 1 : 0);
            TransformGraph.Node node = nodes.get(selected);
            if (!grid && mode.equals("position") && node.parent() != null && node.inheritance().position()) {
                Transform p = previewGraph.resolve(node.parent());
                if (node.inheritance().rotation()) direction = p.rotation().apply(direction);
            } else if (mode.equals("rotation")) direction = previewGraph.resolve(selected).rotation().apply(direction);
            return direction;
        }

        /**
         * Samples 19 points per axis, 0.2 to 2.0 blocks along its drawn direction, against the eye
         * ray. `dot` is the distance along the unit look vector and `|v|² - dot²` is the squared
         * distance from the ray. The closest point within 0 to 8 blocks in front wins if it is
         * under 0.06.
         */
        char pickAxis() {
            Location eye = player.getEyeLocation();
            Vector direction = eye.getDirection();
            Vec3 origin = previewGraph.resolve(selected).position();
            // If no sample is close enough, the axis cycles: x to y, y to z, z to x.
            double best = .06; char picked = axis == 'x' ? 'y' : axis == 'y' ? 'z' : 'x';
            for (char a : new char[]{'x', 'y', 'z'}) {
                for (int i = 2; i <= 20; i++) {
                    Vec3 v = origin.add(axisDirection(a).multiply(i / 10.0)).subtract(new Vec3(eye.getX(), eye.getY(), eye.getZ()));
                    double dot = v.x() * direction.getX() + v.y() * direction.getY() + v.z() * direction.getZ();
                    double distance = v.lengthSquared() - dot * dot;
                    if (dot >= 0 && dot <= 8 && distance < best) { best = distance; picked = a; }
                }
            }
            return picked;
        }

        /**
         * Spawns dust only for this player from the last compiled graph. It draws nine points per
         * axis, 0.25 apart up to 2 blocks, in red, lime and blue, with the selected axis drawn
         * larger. It then draws a 13-point yellow line from each affected child's parent to the
         * child.
         */
        void draw() {
            TransformGraph graph = previewGraph;
            Vec3 p = graph.resolve(selected).position();
            Location at = new Location(player.getWorld(), p.x(), p.y(), p.z());
            // Example: 3072 * 3 = 9216, so nothing is drawn when the player is more than 96 blocks
            // from the object.
            if (player.getLocation().distanceSquared(at) > 3072 * 3) return;
            for (char a : new char[]{'x', 'y', 'z'}) for (int i = 0; i <= 8; i++) {
                double d = i / 4.0;
                Vec3 axisVector = axisDirection(a).multiply(d);
                Location point = at.clone().add(axisVector.x(), axisVector.y(), axisVector.z());
                player.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0,
                        new Particle.DustOptions(a == 'x' ? Color.RED : a == 'y' ? Color.LIME : Color.BLUE, a == axis ? 1.3f : .8f));
            }
            for (ObjectId id : previewIds) {
                TransformGraph.Node n = nodes.get(id);
                if (n == null || n.parent() == null) continue;
                Vec3 from = graph.resolve(n.parent()).position(), to = graph.resolve(n.id()).position();
                for (int i = 0; i <= 12; i++) {
                    double f = i / 12.0; Vec3 v = from.multiply(1 - f).add(to.multiply(f));
                    player.spawnParticle(Particle.DUST, new Location(player.getWorld(), v.x(), v.y(), v.z()), 1,
                            0, 0, 0, 0, new Particle.DustOptions(Color.YELLOW, .8f));
                }
            }
        }

        /**
         * Runs once because of `ended`. Each preview is closed on its own and failures are only
         * logged, so one bad actor does not leave the others open.
         */
        @Override public synchronized void close() {
            if (ended) return; ended = true; sessions.remove(player.getUniqueId(), this);
            if (task != null) task.cancel();
            for (SceneActors.Actor actor : List.copyOf(previews.values()))
                try { actor.close(); } catch (RuntimeException e) { plugin.getLogger().warning("Preview cleanup: " + e.getMessage()); }
            previews.clear();
            // Closes the player's inventory only if an editor menu is on top. This happens at once
            // when the current thread owns the player's region, and otherwise through the player's
            // scheduler while the plugin is enabled.
            if (player.isOnline() && player.getOpenInventory().getTopInventory().getHolder() instanceof Menu) {
                if (Bukkit.isOwnedByCurrentRegion(player)) player.closeInventory();
                else if (plugin.isEnabled()) player.getScheduler().run(plugin, t -> player.closeInventory(), null);
            }
        }
    }

    /**
     * Does nothing after `close()`. Permission and the one-session rule are checked before the
     * Session constructor can throw.
     */
    public void open(Player player, String address) {
        if (closed) return;
        if (!player.hasPermission("waxed.admin.edit")) throw new IllegalArgumentException("No permission: waxed.admin.edit");
        if (sessions.containsKey(player.getUniqueId())) throw new IllegalArgumentException("Confirm or cancel your current edit first");
        Session session = new Session(player, ObjectId.parse(address));
        try {
            // The first preview must succeed before the session is stored in the map, so a
            // rejected object never becomes an active session.
            session.preview(); sessions.put(player.getUniqueId(), session);
            // First run after 1 tick, then every 5 ticks. The retired callback closes the session
            // if the player entity is removed, and a null task means the entity was already
            // retired.
            session.task = player.getScheduler().runAtFixedRate(plugin, t -> session.tick(), session::close, 1, 5);
            if (session.task == null) { session.close(); return; }
            // Any failure from here on closes the partly built session, which removes it from the
            // map and closes its previews, and then rethrows.
            menu(session);
        } catch (RuntimeException e) { session.close(); throw e; }
    }

    /**
     * The usage hint in the exception reaches the player through the callers' catch blocks.
     */
    private Session session(Player p) {
        Session s = sessions.get(p.getUniqueId());
        if (s == null) throw new IllegalArgumentException("Use /wedit <npc:id|hologram:id|model:id>");
        return s;
    }

    /**
     * Rule used by `setAxis` and by the menu: in rotation mode an NPC can only rotate around y,
     * and every other case keeps the requested axis.
     */
    public static char rotationAxis(ObjectId id, String mode, char requested) {
        return id.kind() == ObjectId.Kind.NPC && mode.equals("rotation") ? 'y' : requested;
    }

    /**
     * Builds a new menu from the session's current state each time, so labels, selection glow and
     * undo/redo counts stay current. Slot numbers here must match the switch in `click(Player,
     * int)`.
     */
    private void menu(Session s) {
        Menu menu = new Menu(s.player.getUniqueId()); Inventory inv = menu.inventory;
        item(inv, 4, Material.COMPASS, "Editing: " + s.selected, false, "Private preview - only you see changes.",
            "Mode: " + s.mode + " | Axis: " + Character.toUpperCase(s.axis), "Confirm saves. Cancel discards your edits.");
        item(inv, 8, Material.REPEATER, "Your snap settings", false, "Position: " + s.positionSnap + " blocks",
            "Rotation: " + s.rotationSnap + " degrees", "Scale: " + s.scaleSnap, "Change with: /wedit snap 0.25 15 0.1");

        for (int i = 0; i < 3; i++) {
            char axis = "xyz".charAt(i);
            // True only for X and Z on an NPC in rotation mode; those buttons show gray dye.
            boolean unavailable = rotationAxis(s.selected, s.mode, axis) != axis;
            item(inv, 10 + i, unavailable ? Material.GRAY_DYE : new Material[]{Material.RED_WOOL, Material.LIME_WOOL, Material.BLUE_WOOL}[i],
                    Character.toUpperCase(axis) + " axis", s.axis == axis,
                    axis == 'x' ? "X: sideways movement / X rotation" : axis == 'y' ? "Y: height / Y rotation" : "Z: forward-back movement / Z rotation",
                    unavailable ? "NPC rotation uses Y only." : "Click to select this axis.",
                    unavailable ? "Choose Position to move along this axis." : "Then use Minus or Plus.", "Scale changes all axes equally.");
        }

        item(inv, 14, Material.ARROW, "Position", s.mode.equals("position"), "Move the object along the selected axis.",
                "Step: " + s.positionSnap + " blocks", "Click to select movement mode.");
        item(inv, 15, Material.CLOCK, "Rotation", s.mode.equals("rotation"), "Rotate around the selected local axis.",
                "Step: " + s.rotationSnap + " degrees", "NPC bodies support Y rotation only.", "Holograms and models support X, Y and Z.");
        item(inv, 16, Material.SLIME_BALL, "Scale", s.mode.equals("scale"), "Resize the whole object evenly.",
                "Step: " + s.scaleSnap + " | Allowed scale: 0.1 - 16", "Click to select scaling mode.");

        // The step shown on Minus and Plus is the snap value that `nudge` multiplies by for the
        // current mode.
        double step = s.mode.equals("position") ? s.positionSnap : s.mode.equals("rotation") ? s.rotationSnap : s.scaleSnap;
        item(inv, 19, Material.REDSTONE, "Minus", false, "Decrease " + s.mode + " by " + step + ".",
                "Selected axis: " + Character.toUpperCase(s.axis), "You can undo this change.");
        item(inv, 20, Material.GLOWSTONE_DUST, "Plus", false, "Increase " + s.mode + " by " + step + ".",
                "Selected axis: " + Character.toUpperCase(s.axis), "You can undo this change.");
        item(inv, 21, Material.FEATHER, "Live tool", s.tool, "Status: " + (s.tool ? "ON" : "OFF"), "Click to toggle and return to the world.",
                "Right click: pick / cycle an axis", "Left click: cycle editing mode", "Mouse wheel: adjust by one snap step",
                "Reopen this menu: /wedit menu");
        item(inv, 22, Material.HONEYCOMB, "Snap to grid", s.grid, "World grid: " + s.positionSnap + " blocks",
                "Click to toggle and align the position.", "GUI and /wedit grid share this preview.", "Undo restores the previous position.");
        item(inv, 23, Material.PAPER, "Undo", false, "Undo your last preview change.", "Available steps: " + s.undo.size(), "Nothing is written to disk.");
        item(inv, 24, Material.BOOK, "Redo", false, "Restore your last undone change.", "Available steps: " + s.redo.size(), "A new edit clears the redo history.");
        item(inv, 30, Material.EMERALD_BLOCK, "Confirm and save", false, "Save the current preview and linked children.",
                "Creates one persistent graph revision.", "Changes become visible to other players.");
        item(inv, 32, Material.BARRIER, "Cancel", false, "Discard all changes from this edit session.",
                "Restore the normal object appearance.", "Your saved data stays as it was.");
        item(inv, 40, Material.WRITABLE_BOOK, "Getting started", false, "1. Choose an axis: X, Y or Z.",
                "2. Choose Position, Rotation or Scale.", "3. Click Minus / Plus to adjust.", "4. Use Undo if you make a mistake.",
                "5. Confirm to save, or Cancel to discard.", "Optional: use the feather for live controls.", "Click to print this guide in chat.");
        s.player.openInventory(inv);
    }

    private static Component plain(String text, NamedTextColor color) {
        // Item names and lore are shown in italics by the client unless it is turned off, so it is
        // turned off here.
        return Component.text(text, color).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Name color goes in this order: selected is green, barrier is red, emerald block is green,
     * anything else is gold. Selection also shows an enchantment glint with the enchantment list
     * hidden, and any item already in the slot is replaced.
     */
    private static void item(Inventory inv, int slot, Material material, String name, boolean selected, String... lore) {
        ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta();
        NamedTextColor color = selected ? NamedTextColor.GREEN : material == Material.BARRIER ? NamedTextColor.RED :
                material == Material.EMERALD_BLOCK ? NamedTextColor.GREEN : NamedTextColor.GOLD;
        meta.displayName(plain((selected ? "Selected: " : "") + name, color));
        meta.lore(Arrays.stream(lore).map(line -> plain(line, NamedTextColor.GRAY)).toList());
        meta.setEnchantmentGlintOverride(selected);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta); inv.setItem(slot, item);
    }

    private void tutorial(Player p) {
        p.sendMessage(plain("Waxed Editor - Quick tutorial", NamedTextColor.GOLD));
        for (String line : List.of("1. Select X, Y or Z, then Position, Rotation or Scale.",
                "2. Use Minus / Plus. Undo and Redo help correct mistakes.",
                "3. Feather: mouse wheel adjusts, right click picks an axis, left click changes mode.",
                "4. /wedit menu returns to the menu. Closing the menu keeps the preview active.",
                "5. Confirm saves for everyone. Cancel discards the preview.",
                "Link: /wedit link npc:atack | Overview: /wgraph")) p.sendMessage(plain(line, NamedTextColor.GRAY));
    }

    /**
     * Sets `saving` first, which blocks edits, history, cancel and ticks until the result is
     * known. It commits an immutable copy of the working map against the revision read at open.
     */
    private void confirm(Session s) {
        if (s.saving) throw new IllegalStateException("Save in progress"); s.saving = true;
        try {
            runtime.commit(s.revision, Map.copyOf(s.nodes)).whenComplete((saved, error) -> {
                if (closed) return;
                // The result is handled on the player's scheduler. A failure keeps the session and
                // its preview so the player can retry, while success closes the session. If the
                // player is retired first, `s::close` ends the session.
                s.player.getScheduler().run(plugin, t -> {
                    // Cleared on both outcomes; on failure this is what allows editing again.
                    s.saving = false;
                    if (error != null) s.player.sendMessage("Save failed; preview retained: " + error.getMessage());
                    else { s.close(); s.player.closeInventory(); s.player.sendMessage("Transform revision " + saved.revision() + " saved."); }
                }, s::close);
            });
        } catch (RuntimeException error) { s.saving = false; throw error; }
    }

    @EventHandler public void click(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        // Every click while an editor menu is on top is cancelled, including clicks in the
        // player's own inventory, so no item can be moved.
        e.setCancelled(true);
        if (e.getWhoClicked() instanceof Player p && p.getUniqueId().equals(menu.owner)) {
            // Only the menu's owner is handled. The raw slot is passed on, so clicks in the lower
            // inventory give slots of 45 or more and hit the default case; the work runs in a task
            // on the player's scheduler, not inside the event.
            int slot = e.getRawSlot(); p.getScheduler().run(plugin, t -> click(p, slot), null);
        }
    }

    private void click(Player p, int slot) {
        try {
            // Permission is checked again on each click, and losing it ends the session.
            Session s = session(p); if (!p.hasPermission("waxed.admin.edit")) { s.close(); return; }
            if (s.saving) return;
            switch (slot) {
                case 10 -> s.setAxis('x'); case 11 -> s.setAxis('y'); case 12 -> s.setAxis('z');
                case 14 -> s.setMode("position"); case 15 -> s.setMode("rotation"); case 16 -> s.setMode("scale");
                // The live tool toggles, closes the menu and returns, so no refreshed menu is
                // opened over the world.
                case 19 -> s.nudge(-1); case 20 -> s.nudge(1); case 21 -> { s.tool = !s.tool; p.closeInventory(); p.sendMessage("Live tool: scroll to adjust; right click changes axis; left click changes mode. /wedit menu"); return; }
                case 22 -> s.grid(s.grid ? "off" : "on"); case 23 -> s.history(true); case 24 -> s.history(false);
                // Confirm, cancel and the guide return without refreshing: confirm's callback
                // decides what happens next, and cancel has already closed everything.
                case 30 -> { confirm(s); return; } case 32 -> { s.close(); p.closeInventory(); return; }
                case 40 -> { tutorial(p); return; }
                default -> { return; }
            }
            // The refreshed menu is opened in a later task and skipped if the session ended in the
            // meantime.
            p.getScheduler().run(plugin, t -> { if (!s.ended) menu(s); }, null);
        } catch (RuntimeException error) { p.sendMessage(error.getMessage()); }
    }

    /**
     * Drags into or across an editor menu are cancelled, like clicks.
     */
    @EventHandler public void drag(InventoryDragEvent e) { if (e.getView().getTopInventory().getHolder() instanceof Menu) e.setCancelled(true); }
    /**
     * While the live tool is on, the held-slot change is cancelled and turned into one nudge step.
     */
    @EventHandler public void scroll(PlayerItemHeldEvent e) {
        Session s = sessions.get(e.getPlayer().getUniqueId()); if (s == null || !s.tool) return;
        e.setCancelled(true);
        try {
            // Forward distance between slots modulo 9: 1 to 4 means +1 and 5 to 8 means -1.
            // Example: slot 0 to 8 gives (8 - 0 + 9) % 9 = 8, so -1; slot 8 to 0 gives 1, so +1.
            int delta = (e.getNewSlot() - e.getPreviousSlot() + 9) % 9;
            s.nudge(delta <= 4 ? 1 : -1);
        } catch (RuntimeException error) { e.getPlayer().sendMessage(error.getMessage()); }
    }

    @EventHandler public void interact(PlayerInteractEvent e) {
        // Only main-hand events are handled, so one click is not processed twice.
        Session s = sessions.get(e.getPlayer().getUniqueId()); if (s == null || !s.tool || e.getHand() != EquipmentSlot.HAND) return;
        // Cancelled so the tool does not use or break anything in the world.
        e.setCancelled(true);
        // The picked axis still passes through `setAxis`, so the NPC rotation rule applies. Left
        // click cycles the mode position, rotation, scale, position.
        if (e.getAction().isRightClick()) s.setAxis(s.pickAxis());
        else if (e.getAction().isLeftClick()) s.setMode(s.mode.equals("position") ? "rotation" : s.mode.equals("rotation") ? "scale" : "position");
        e.getPlayer().sendActionBar(Component.text("Editor: " + s.mode + " / " + s.axis));
    }

    /**
     * Quitting or changing world ends the session at once, without waiting for the next tick
     * check.
     */
    @EventHandler public void quit(PlayerQuitEvent e) { Session s = sessions.get(e.getPlayer().getUniqueId()); if (s != null) s.close(); }
    @EventHandler public void world(PlayerChangedWorldEvent e) { Session s = sessions.get(e.getPlayer().getUniqueId()); if (s != null) s.close(); }

    /**
     * Always returns true, so Bukkit never prints a usage line. Every runtime error, including the
     * NumberFormatException from `parseDouble`, is shown with the "Editor: " prefix.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage("Editor requires an in-game player"); return true; }
        if (!p.hasPermission("waxed.admin.edit")) { p.sendMessage("No permission"); return true; }
        try {
            if (command.getName().equals("waxedgraph")) {
                GraphDocument doc = runtime.snapshot();
                p.sendMessage("Transform graph | revision " + doc.revision());
                // Lists the saved snapshot, not a session's preview, sorted by id. Root nodes show
                // WORLD, and each line runs `/wedit <id>` when clicked.
                for (TransformGraph.Node n : doc.nodes().values().stream().sorted(Comparator.comparing(TransformGraph.Node::id)).toList())
                    p.sendMessage(Component.text(n.id() + " <- " + (n.parent() == null ? "WORLD" : n.parent())).clickEvent(ClickEvent.runCommand("/wedit " + n.id())));
                p.sendMessage("Click an object to edit. /wedit <address>");
                return true;
            }
            if (args.length == 0 || args[0].equals("help")) {
                p.sendMessage("/wedit <npc:id|hologram:id|model:id> | menu | undo | redo | confirm | cancel");
                p.sendMessage("/wedit mode <position|rotation|scale> | axis <x|y|z> | nudge <steps>");
                p.sendMessage("/wedit grid <on|off|now> | snap <position> <degrees> <scale> | link <parent> | unlink | inherit <position> <rotation> <scale> | tool");
                return true;
            }
            // Any first argument containing ':' is taken as an object address and checked before
            // the session lookup, so it can open a new session.
            if (args[0].contains(":")) { if (args.length != 1) throw new IllegalArgumentException("Use one object address"); open(p, args[0]); return true; }
            Session s = session(p);
            switch (args[0]) {
                case "menu" -> menu(s); case "undo" -> s.history(true); case "redo" -> s.history(false);
                // Cancel is refused while saving so the commit callback still finds the session
                // open.
                case "cancel" -> { if (s.saving) throw new IllegalStateException("Save in progress"); s.close(); p.closeInventory(); p.sendMessage("Preview discarded"); }
                case "confirm" -> confirm(s); case "tool" -> { s.tool = !s.tool; p.closeInventory(); }
                case "mode" -> { if (args.length != 2 || !List.of("position", "rotation", "scale").contains(args[1])) throw new IllegalArgumentException("Use position, rotation or scale"); s.setMode(args[1]); }
                case "axis" -> { if (args.length != 2 || !List.of("x", "y", "z").contains(args[1])) throw new IllegalArgumentException("Use x, y or z"); s.setAxis(args[1].charAt(0)); }
                // Steps may be fractional or negative. Example: "nudge 2.5" in position mode with
                // snap .25 moves 0.625 blocks.
                case "nudge" -> { if (args.length != 2) throw new IllegalArgumentException("Specify steps"); double steps = Double.parseDouble(args[1]);
                    if (!Double.isFinite(steps) || Math.abs(steps) > 1_000) throw new IllegalArgumentException("Steps must be finite and bounded"); s.nudge(steps); }
                case "grid" -> { if (args.length != 2) throw new IllegalArgumentException("Use grid on, off or now"); s.grid(args[1]); }
                case "snap" -> { if (args.length != 4) throw new IllegalArgumentException("Specify position, rotation and scale step sizes");
                    double a = Double.parseDouble(args[1]), b = Double.parseDouble(args[2]), c = Double.parseDouble(args[3]);
                    // All three values are checked before any is assigned, so one bad value
                    // changes no step size.
                    for (double v : List.of(a, b, c)) if (!Double.isFinite(v) || v <= 0 || v > 100) throw new IllegalArgumentException("Snap steps must be >0 and <=100");
                    s.positionSnap = a; s.rotationSnap = b; s.scaleSnap = c; }
                case "link" -> { if (args.length != 2) throw new IllegalArgumentException("Specify parent address"); s.link(ObjectId.parse(args[1])); }
                case "inherit" -> { if (args.length != 4) throw new IllegalArgumentException("Use inherit <position> <rotation> <scale>");
                    // Only the literal words are accepted, because `Boolean.parseBoolean` would
                    // turn any other text into false.
                    for (int i = 1; i < 4; i++) if (!List.of("true", "false").contains(args[i])) throw new IllegalArgumentException("Inheritance requires true or false");
                    s.inheritance(new Transform.Inheritance(Boolean.parseBoolean(args[1]), Boolean.parseBoolean(args[2]), Boolean.parseBoolean(args[3]))); }
                // Unlinking keeps the object's world placement, because `link(null)` stores its
                // resolved world transform.
                case "unlink" -> s.link(null);
                default -> throw new IllegalArgumentException("Unknown editor command");
            }
        } catch (RuntimeException error) { p.sendMessage("Editor: " + error.getMessage()); }
        return true;
    }

    /**
     * Offers nothing without permission or for `waxedgraph`. The first argument offers object
     * addresses plus subcommands, and later arguments depend on the subcommand. Results are
     * filtered by the last argument's prefix, ignoring case, and sorted.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command c, String label, String[] a) {
        if (!sender.hasPermission("waxed.admin.edit") || a.length == 0 || c.getName().equals("waxedgraph")) return List.of();
        // This list is mutable only in the first-argument case, which is the one case that adds to
        // it.
        List<String> choices = a.length == 1 ? new ArrayList<>(actors.addresses()) : List.of();
        if (a.length == 1) choices.addAll(List.of("help", "menu", "undo", "redo", "confirm", "cancel", "mode", "axis", "nudge", "snap", "grid", "link", "unlink", "inherit", "tool"));
        else if (a.length == 2) choices = switch (a[0]) {
            case "mode" -> List.of("position", "rotation", "scale"); case "axis" -> List.of("x", "y", "z");
            case "grid" -> List.of("on", "off", "now"); case "link" -> actors.addresses();
            case "nudge" -> List.of("-1", "1", "5"); default -> List.of();
        };
        if (a.length >= 2 && a.length <= 4 && a[0].equals("inherit")) choices = TabHints.BOOLEAN;
        // For snap, the third argument is the rotation step and gets angle hints; the second and
        // fourth get position and scale steps.
        if (a.length >= 2 && a.length <= 4 && a[0].equals("snap")) choices = a.length == 3 ? List.of("1", "15", "45", "90") : List.of("0.1", "0.25", "0.5", "1");
        String prefix = a[a.length - 1].toLowerCase(Locale.ROOT);
        return choices.stream().filter(x -> x.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList();
    }

    /**
     * Setting `closed` first makes `open` and pending commit callbacks stop. Sessions are closed
     * from a copy because each close removes its own map entry, and listeners are unregistered
     * afterwards.
     */
    @Override public void close() {
        closed = true;
        for (Session s : List.copyOf(sessions.values())) s.close(); HandlerList.unregisterAll(this);
    }
}
