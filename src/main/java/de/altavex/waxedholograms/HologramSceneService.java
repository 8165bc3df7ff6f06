/*
 * Supplies per-player scene actors for holograms: construction registers this as the "hologram"
 * provider with the SceneActors service, and open creates an Actor that takes over one hologram
 * for one player. While an actor is recorded in the active map, visible reports the regular
 * display as hidden, and the actor draws its own packet hologram on each advance tick from motion,
 * an editor transform, text and show/hide actions. Graph and motion changes are mapped back to
 * affected hologram ids and refreshed through the plugin. Closing an actor removes it and hands
 * the hologram back to the regular display.
 */
package de.altavex.waxedholograms;

import de.altavex.waxedcore.scene.SceneActors;
import de.altavex.waxedcore.scene.SceneMotion;
import de.altavex.waxedcore.transform.GraphRuntime;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Transform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Scene actor provider for holograms: graph snapshots, motion and dependency invalidation. */
final class HologramSceneService implements SceneActors.Provider, AutoCloseable {
    private final WaxedHologramsPlugin plugin;
    /**
     * Handle returned by the SceneActors registration; closing it in close unregisters this
     * provider.
     */
    private final AutoCloseable registration;
    /**
     * One entry per player and hologram, keyed by key(player, id); a later open for the same pair
     * replaces the earlier actor.
     */
    private final Map<String, Actor> active = new ConcurrentHashMap<>();

    HologramSceneService(WaxedHologramsPlugin plugin) {
        this.plugin = plugin;
        // Throws NullPointerException when no SceneActors service is registered, so this service
        // cannot be built without it.
        this.registration = Objects.requireNonNull(Bukkit.getServicesManager().load(SceneActors.class))
                .register("hologram", this);
    }

    private static String key(Player player, String id) {
        // Joins the player's UUID and the hologram id with a slash, giving one key per player and
        // hologram pair.
        return player.getUniqueId() + "/" + id;
    }

    boolean controls(Player player, String id) {
        return active.containsKey(key(player, id));
    }

    @Override
    public RenderTransform snapshot(String id) {
        return plugin.graphSnapshot(id);
    }

    @Override
    public void graphChanged(String graphId, Set<String> changed) {
        // A hologram matches when its own node "hologram:<id>" changed, or when its section names
        // a linked NPC whose "npc:<name>" node changed; without a linked-npc key the looked-up
        // node is "npc:".
        Set<String> ids = new HashSet<>();
        for (String hologram : ids()) {
            ConfigurationSection section = plugin.section(hologram);
            if (changed.contains("hologram:" + hologram) || section != null
                    && changed.contains("npc:" + section.getString("linked-npc", ""))) {
                ids.add(hologram);
            }
        }
        ids.forEach(this::refresh);
    }

    @Override
    public boolean visible(Player viewer, String id) {
        if (!plugin.hitboxVisible(viewer, id)) return false;
        // While a scene actor controls this hologram for the viewer, the
        // regular display stays hidden.
        return !controls(viewer, id);
    }

    @Override
    public void motionChanged(Set<String> gateIds) {
        // Motion gate ids go through the same matching as graph node ids.
        graphChanged("hologram", gateIds);
    }
    @Override public void refresh(String id) { plugin.graphRefresh(id); }
    @Override public Set<String> ids() { return Set.copyOf(plugin.holoIds()); }

    @Override
    public void validate(String id, String action, List<String> args) {
        // Both the config section and a resolved location must exist, checked before any
        // action-specific rule.
        if (plugin.section(id) == null || plugin.location(id) == null) {
            throw new IllegalArgumentException("Hologram unavailable: " + id);
        }
        switch (action) {
            // Move and transform arguments are checked by parsing them and discarding the result,
            // so a bad argument surfaces as that parser's exception.
            case "move" -> SceneMotion.validate(args);
            case "transform" -> RenderTransform.parse(args);
            case "text" -> { if (args.isEmpty()) {
                throw new IllegalArgumentException("text requires text; use | for new lines"); } }
            case "show", "hide" -> { if (!args.isEmpty()) {
                throw new IllegalArgumentException("show/hide takes no arguments"); } }
            default -> throw new IllegalArgumentException("Unsupported hologram action: " + action);
        }
    }

    @Override
    public SceneActors.Actor open(Player player, String id) {
        // The constructor can throw on a world mismatch before anything is recorded, so a failed
        // open leaves active and the regular display untouched.
        Actor actor = new Actor(player, id);
        active.put(key(player, id), actor);
        // Called after the actor is recorded, so visible already reports the regular display as
        // hidden for this player.
        plugin.sceneDrop(player, id);
        return actor;
    }

    private final class Actor implements SceneActors.Actor {
        final Player player;
        final String id;
        final String cacheId;
        final Location anchor;
        /**
         * Private copy of the hologram's section; actions edit this copy, never the stored
         * configuration.
         */
        final YamlConfiguration config = new YamlConfiguration();
        final SceneMotion motion = new SceneMotion();
        Transform editorTransform;
        PacketHologram display;
        boolean visible = true, closed;
        final double range;

        Actor(Player player, String id) {
            this.player = player;
            this.id = id;
            this.cacheId = "scene-" + UUID.randomUUID();
            this.anchor = plugin.location(id);
            if (!player.getWorld().equals(this.anchor.getWorld())) {
                throw new IllegalArgumentException("Hologram must be in viewer's world");
            }
            // getValues(true) yields every nested path, so each leaf key is copied into the
            // private config.
            plugin.section(id).getValues(true).forEach(config::set);
            // Clamped to 1..1024 blocks: view-distance 2000 gives 1024, 0 gives 1, and an absent
            // key gives 64.
            this.range = Math.max(1, Math.min(1024, config.getDouble("view-distance", 64.0)));
            GraphRuntime graph = Bukkit.getServicesManager().load(GraphRuntime.class);
            if (graph != null && graph.has("hologram:" + id)) {
                // Start from the graph's current transform.
                config.set("waxed-editor-transform", snapshot(id).arguments());
            }
        }

        @Override public synchronized void apply(String action, List<String> args) {
            // Validation runs before any field changes, so an invalid action leaves the actor as
            // it was.
            validate(id, action, args);
            switch (action) {
                case "move" -> motion.move(args);
                case "transform" -> {
                    editorTransform = RenderTransform.parse(args);
                    config.set("waxed-editor-transform", args);
                    config.set("billboard", "FIXED");
                }
                case "text" -> {
                    // Args are joined with spaces, then split on "|" with limit -1 so trailing
                    // empty lines survive: ["a|b", "c"] gives lines "a" and "b c", and "x|" gives
                    // "x" and an empty line.
                    config.set("lines", Arrays.asList(String.join(" ", args).split("\\|", -1)));
                    plugin.sceneClearText(player, cacheId);
                }
                case "show" -> visible = true;
                case "hide" -> visible = false;
            }
        }

        @Override public synchronized void advance(double dt) {
            if (closed) return;
            // The scene must end once the hologram is gone or the viewer left its world.
            if (!plugin.isEnabled() || plugin.section(id) == null
                    || !player.getWorld().equals(anchor.getWorld())) {
                throw new IllegalStateException("Hologram removed or viewer changed world");
            }
            // clone keeps anchor fixed, so motion offsets are measured from the original location
            // each tick; once an editor transform is set it replaces motion entirely.
            Location at = editorTransform == null
                    ? anchor.clone().add(motion.advance(dt))
                    : new RenderTransform(anchor.getWorld().getUID(), editorTransform).location();
            // Compares squared distances; with range 64 the display is dropped once the player is
            // more than 64 blocks away, i.e. beyond 4096 squared.
            if (!visible || player.getLocation().distanceSquared(at) > range * range) {
                // Setting display to null makes the next visible tick spawn a fresh entity instead
                // of moving a removed one.
                if (display != null) { display.destroy(player); display = null; }
                return;
            }
            if (display == null) { display = new PacketHologram(at); display.spawn(player); }
            else display.sceneMove(player, at);
            // Runs on every visible tick, after either the spawn or the move.
            plugin.applyHologram(player, display, cacheId, config, range);
        }

        @Override public synchronized void close() {
            if (closed) return;
            closed = true;
            // The two-argument remove deletes the entry only if it still maps to this actor, so
            // closing an older actor does not evict a newer one for the same player and hologram.
            active.remove(key(player, id), this);
            if (display != null) display.destroy(player);
            plugin.sceneClearText(player, cacheId);
            // The regular display is restored only when the plugin is still enabled and the player
            // can still receive it.
            if (plugin.isEnabled() && player.isOnline()) plugin.sceneRefresh(player, id);
        }
    }

    @Override public void close() {
        // Iterates a copy because each actor.close removes itself from active.
        for (Actor actor : List.copyOf(active.values())) actor.close();
        // An unregister failure is logged rather than thrown, so close returns normally after all
        // actors are closed.
        try { registration.close(); } catch (Exception e) { plugin.getLogger().warning(e.getMessage()); }
    }
}
