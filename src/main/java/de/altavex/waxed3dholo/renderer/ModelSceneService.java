/*
 * Exposes rendered 3D hologram models to a scene system as per-viewer actors, registering under
 * "model" with the SceneActors service, which must already be loaded or construction fails.
 * Opening an actor hides the viewer's real displays and drives private copies of them instead.
 * apply changes the copies' transform, visibility or motion, and advance repositions and shows or
 * hides them each tick. Open actors are kept in a shared set so that closing the service closes
 * each one before unregistering.
 */
package de.altavex.waxed3dholo.renderer;

import de.altavex.waxedcore.module.ModulePlugin;
import de.altavex.waxedcore.network.Packets;
import de.altavex.waxedcore.scene.SceneActors;
import de.altavex.waxedcore.scene.SceneMotion;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.Vec3;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class ModelSceneService implements SceneActors.Provider, AutoCloseable {
    private final ThreeDHologramRenderer renderer;
    private final AutoCloseable registration;
    /**
     * Concurrent because actors remove themselves here on close while the service may be closing
     * them.
     */
    private final Set<Actor> active = ConcurrentHashMap.newKeySet();

    public ModelSceneService(ModulePlugin plugin, ThreeDHologramRenderer renderer) {
        this.renderer = renderer;
        this.registration = Objects.requireNonNull(Bukkit.getServicesManager().load(SceneActors.class))
                .register("model", this);
    }

    @Override
    public RenderTransform snapshot(String id) {
        return renderer.graphSnapshot(id);
    }

    @Override
    public boolean visible(Player viewer, String id) {
        return renderer.sceneDisplays(id).stream().anyMatch(d -> d.hitboxVisible(viewer));
    }

    @Override
    public void motionChanged(Set<String> addresses) {
        // Only "model:" addresses are handled, and substring(6) strips that six-character prefix,
        // so "model:ship" refreshes "ship".
        addresses.stream().filter(a -> a.startsWith("model:"))
                .forEach(a -> refresh(a.substring(6)));
    }

    @Override
    public void refresh(String id) {
        renderer.graphRefresh(id);
    }

    @Override
    public Set<String> ids() {
        return renderer.sceneIds();
    }

    @Override
    public void validate(String id, String action, List<String> args) {
        // Unrendered models are rejected before the action is checked.
        if (renderer.sceneDisplays(id).isEmpty())
            throw new IllegalArgumentException("Model is not rendered: " + id);
        switch (action) {
            // Only parsing and the uniform check matter here; the result is discarded and any
            // error surfaces as an exception.
            case "transform" -> RenderTransform.uniform(RenderTransform.parse(args));
            case "show", "hide" -> {
                if (!args.isEmpty())
                    throw new IllegalArgumentException("show/hide takes no arguments");
            }
            case "move" -> SceneMotion.validate(args);
            default -> throw new IllegalArgumentException("Unsupported model action: " + action);
        }
    }

    @Override
    public SceneActors.Actor open(Player viewer, String id) {
        var a = new Actor(viewer, id);
        active.add(a);
        return a;
    }

    private final class Actor implements SceneActors.Actor {
        final Player viewer;
        final String id;
        final List<PacketDisplay> base;
        final List<PacketDisplay> copies;
        final List<Location> anchors;
        final SceneMotion motion = new SceneMotion();
        final RenderTransform source;
        final List<List<Packets.Metadata<?>>> originalMetadata;
        Transform editorTransform;
        boolean visible = true;
        boolean closed;

        Actor(Player viewer, String id) {
            this.viewer = viewer;
            this.id = id;
            // The source transform is captured once, so every later transform is applied relative
            // to the model as it was at open time.
            source = renderer.graphSnapshot(id);
            base = renderer.sceneDisplays(id);
            if (base.isEmpty())
                throw new IllegalArgumentException("Model not loaded");
            // Anchors are fixed at open, and each tick's motion offset is added to them rather
            // than to current positions, so offsets never accumulate.
            anchors = base.stream().map(PacketDisplay::location).toList();
            // Only the first anchor's world is compared.
            if (!viewer.getWorld().equals(anchors.getFirst().getWorld()))
                throw new IllegalArgumentException("Model must be in viewer's world");
            copies = base.stream().map(PacketDisplay::sceneCopy).toList();
            originalMetadata = base.stream().map(PacketDisplay::graphSource).toList();
            // Originals are suppressed for this viewer only after copies and metadata exist; close
            // undoes this.
            base.forEach(d -> d.sceneSuppress(viewer, true));
        }

        @Override
        public synchronized void apply(String action, List<String> args) {
            // Validation runs first, so an unsupported action throws before this switch, which
            // needs no default.
            ModelSceneService.this.validate(id, action, args);
            switch (action) {
                case "transform" -> {
                    var next = RenderTransform.parse(args);
                    // An unchanged transform skips resending metadata to every copy.
                    if (!next.equals(editorTransform)) {
                        editorTransform = next;
                        // Rotation and scale relative to the model's original transform
                        double scale = next.scale().x() / source.transform().scale().x();
                        var delta = new Transform(Vec3.ZERO,
                                next.rotation().multiply(source.transform().rotation().inverse()),
                                new Vec3(scale, scale, scale));
                        // copies, base and originalMetadata were all mapped from the same list, so
                        // index i refers to the same display in each.
                        for (int i = 0; i < copies.size(); i++)
                            copies.get(i).setMetadata(
                                    PacketDisplay.graphMetadata(originalMetadata.get(i), delta),
                                    base.get(i).viewRangeBlocks());
                    }
                }
                case "show" -> visible = true;
                case "hide" -> visible = false;
                case "move" -> motion.move(args);
            }
        }

        @Override
        public synchronized void advance(double ticks) {
            if (closed)
                return;
            // Comparing as sets ignores order but catches any re-render that added, removed or
            // replaced displays.
            if (!viewer.getWorld().equals(anchors.getFirst().getWorld())
                    || !new HashSet<>(renderer.sceneDisplays(id)).equals(new HashSet<>(base)))
                throw new IllegalStateException("Model changed or viewer left its world");
            Vector offset = motion.advance(ticks);
            for (int i = 0; i < copies.size(); i++) {
                var d = copies.get(i);
                var at = anchors.get(i).clone().add(offset);
                if (editorTransform != null) {
                    // The moved point is taken into the model's original local frame by the
                    // inverse source transform, then out through the editor transform.
                    var p = editorTransform.apply(source.transform().inverse(new Vec3(at.getX(), at.getY(), at.getZ())));
                    at.setX(p.x());
                    at.setY(p.y());
                    at.setZ(p.z());
                }
                // The location is only sent when it differs.
                if (!d.location().equals(at))
                    d.setLocation(at);
                // Range is rechecked every tick, so copies hide when the viewer walks away even
                // while visible.
                if (visible && d.inRangeOf(viewer.getLocation()))
                    d.showTo(viewer);
                else
                    d.hideFrom(viewer);
            }
        }

        @Override
        public synchronized void close() {
            if (closed)
                return;
            // Set before cleanup so a repeated or reentrant close returns at once.
            closed = true;
            active.remove(this);
            try {
                copies.forEach(d -> d.hideFrom(viewer));
            } finally {
                // In finally so the viewer gets the real displays back even if hiding a copy
                // throws.
                base.forEach(d -> d.sceneSuppress(viewer, false));
            }
        }
    }

    @Override
    public void close() {
        // Iterates a copy because each close removes its actor from active.
        for (var a : List.copyOf(active))
            a.close();
        try {
            registration.close();
        } catch (Exception e) {
            // registration.close declares a checked exception, so it is wrapped here.
            throw new IllegalStateException(e);
        }
    }
}
