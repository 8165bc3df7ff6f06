/*
 * Renders holograms as packet-driven displays and keeps per-viewer visibility and interaction
 * lookups in step with the hologram models. Public spawn, update and despawn calls turn each
 * element into a PacketDisplay, stored in liveEntities by hologram id and element id. Each new
 * display is also registered in an owner map and two spatial indexes through index(). Positions
 * come from graphTransform, which resolves the hologram's base transform through GraphRuntime and
 * applies it to element offsets. Elements can be spawned at once or queued and drained in batches
 * by processQueue, and retire() is the single path that removes a display from every structure.
 */
package de.altavex.waxed3dholo.renderer;

import de.altavex.waxed3dholo.model.ElementType;
import de.altavex.waxed3dholo.model.ThreeDHologram;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;
import de.altavex.waxedcore.module.ModulePlugin;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Rotation;
import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.Vec3;
import de.altavex.waxedcore.viewer.SpatialIndex;
import de.altavex.waxedcore.viewer.ViewerRegistry;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;

/**
 * Most mutating and query methods synchronize on this renderer, so the spatial indexes, viewer
 * registry and queue change under one lock; sceneIds, sceneDisplays, isSpawned and entitiesOf read
 * the concurrent maps without it.
 */
public final class ThreeDHologramRenderer {
    private final ModulePlugin plugin;
    /**
     * Holds the last hologram passed to spawn or queueSpawn, even a disabled one, until despawn;
     * graphSnapshot and graphRefresh read it by id.
     */
    private final Map<String, ThreeDHologram> graphSources = new ConcurrentHashMap<>();

    /**
     * Throws for any id not present in graphSources, including after despawn has removed it.
     */
    synchronized RenderTransform graphSnapshot(String id) {
        ThreeDHologram source = graphSources.get(id);
        if (source == null) throw new IllegalArgumentException("Model not loaded: " + id);
        return graphTransform(source);
    }

    /**
     * Builds a transform at the hologram's block position with identity rotation and unit scale,
     * then lets GraphRuntime resolve the effective value under the key "model:" plus the id. The
     * world must be non-null here, because its UID is read.
     */
    private RenderTransform graphTransform(ThreeDHologram source) {
        Location p = source.getLocation();
        return de.altavex.waxedcore.transform.GraphRuntime.effective("model:" + source.getId(), new RenderTransform(p.getWorld().getUID(),
                new Transform(new Vec3(p.getX(), p.getY(), p.getZ()), Rotation.IDENTITY, Vec3.ONE)));
    }

    /**
     * Re-applies updateTransform to every element, so an element with no live display is spawned
     * rather than skipped.
     */
    synchronized void graphRefresh(String id) {
        ThreeDHologram source = graphSources.get(id);
        if (source != null) for (ThreeDHologramElement element : source.getElements().values()) updateTransform(source, element);
    }
    /**
     * Keyed by each display's own view range; updateVisibility queries it to decide what a player
     * is shown.
     */
    private final SpatialIndex<PacketDisplay> spatial = new SpatialIndex<>();
    /**
     * Tracks which displays each viewer has been shown, so updateVisibility can hide ones that
     * fall out of range.
     */
    private final ViewerRegistry<PacketDisplay> viewers = new ViewerRegistry<>();

    /**
     * Re-registers the display in both indexes and is called after every metadata change, so the
     * interaction radius follows the current vectors.
     */
    private void index(PacketDisplay display) {
        Location p = display.location();
        spatial.put(display, p.getWorld().getUID(), new Vec3(p.getX(), p.getY(), p.getZ()), display.viewRangeBlocks());
        // The interaction range grows with the length of the vector metadata
        // at indices 11 and 12.
        double extent = 4.0;
        // Only Vec3 values at the two named indexes count; other metadata types leave the extent
        // unchanged.
        for (de.altavex.waxedcore.network.Packets.Metadata<?> data : display.graphSource()) {
            if ((data.getIndex() == PacketDisplay.META_SCALE || data.getIndex() == PacketDisplay.META_TRANSLATION)
                    && data.getValue() instanceof Vec3 v) {
                // Each qualifying vector adds three times its length: with one vector of length 2
                // and no other, extent becomes 4 + 6 = 10.
                extent += 3 * Math.sqrt(v.x() * v.x() + v.y() * v.y() + v.z() * v.z());
            }
        }
        // The interaction radius is 6 more than the extent, so the example above gives 16, and a
        // display without such vectors still gets 10.
        interactionSpatial.put(display, p.getWorld().getUID(),
                new Vec3(p.getX(), p.getY(), p.getZ()), 6 + extent);
    }

    /**
     * The display leaves the indexes and registries before it is hidden, so no later query can
     * return a display that has already been hidden.
     */
    private void retire(PacketDisplay display) {
        spatial.remove(display);
        viewers.remove(display);
        interactionOwners.remove(display);
        interactionSpatial.remove(display);
        display.hideFromAll();
    }

    /** A live display, resolved back to the hologram element it belongs to. */
    record InteractionPart(String model, String element, ElementType type, PacketDisplay display) {}

    /**
     * Filled only in spawnElement and cleared in retire, giving a reverse lookup from a display to
     * its model, element and type.
     */
    private final Map<PacketDisplay, InteractionPart> interactionOwners
            = new ConcurrentHashMap<>();
    /** Interaction parts of all live displays of the given holograms. */
    synchronized List<InteractionPart> configuredParts(Set<String> configured) {
        var result = new java.util.ArrayList<InteractionPart>();
        for (String id : configured) {
            Map<String, PacketDisplay> displays = liveEntities.get(id);
            if (displays == null) continue;
            for (PacketDisplay d : displays.values()) {
                var part = interactionOwners.get(d);
                if (part != null) result.add(part);
            }
        }
        return List.copyOf(result);
    }

    /** Configured parts near the viewer whose hitbox is visible to them. */
    synchronized List<InteractionPart> interactionParts(Player viewer, Set<String> configured) {
        Location p = viewer.getLocation();
        var result = new java.util.ArrayList<InteractionPart>();
        // Searches the interaction index, not the view index, so a part can be found at a distance
        // where it is not shown.
        for (PacketDisplay display : interactionSpatial.query(
                p.getWorld().getUID(), new Vec3(p.getX(), p.getY(), p.getZ())).ids()) {
            var part = interactionOwners.get(display);
            // A part must belong to one of the configured models and report its hitbox as visible
            // to this viewer.
            if (part != null && configured.contains(part.model())
                    && display.hitboxVisible(viewer))
                result.add(part);
        }
        return List.copyOf(result);
    }

    /**
     * Shares keys with spatial but uses the larger radius that index() computes.
     */
    private final SpatialIndex<PacketDisplay> interactionSpatial = new SpatialIndex<>();
    private final NamespacedKey hologramKey;
    private final NamespacedKey elementKey;
    /**
     * Outer key is the hologram id, inner key the element id; despawnElement drops an inner map
     * once it is empty, so isSpawned is false again.
     */
    private final Map<String, Map<String, PacketDisplay>> liveEntities = new ConcurrentHashMap<>();
    /**
     * Queued entries are not deduplicated; spawnElement's hasEntity check keeps a repeated entry
     * from spawning twice.
     */
    private final Deque<PendingSpawn> spawnQueue = new ConcurrentLinkedDeque<>();
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ThreeDHologramRenderer(ModulePlugin plugin) {
        this.plugin = plugin;
        this.hologramKey = new NamespacedKey(plugin, "3dholo-hologram");
        this.elementKey = new NamespacedKey(plugin, "3dholo-element");
    }

    Set<String> sceneIds() {
        return java.util.Set.copyOf(liveEntities.keySet());
    }

    List<PacketDisplay> sceneDisplays(String id) {
        Map<String, PacketDisplay> displays = liveEntities.get(id);
        return displays == null ? List.of() : List.copyOf(displays.values());
    }

    public NamespacedKey hologramKey() {
        return hologramKey;
    }

    public NamespacedKey elementKey() {
        return elementKey;
    }

    public boolean isSpawned(String hologramId) {
        Map<String, PacketDisplay> elements = liveEntities.get(hologramId);
        return elements != null && !elements.isEmpty();
    }

    /**
     * The model is recorded before the checks, so a hidden or disabled hologram still has a
     * snapshot available.
     */
    public synchronized void spawn(ThreeDHologram hologram) {
        graphSources.put(hologram.getId(), hologram);
        // A hologram whose world is not loaded is kept as a source but gets no displays.
        if (!hologram.isEnabled() || !hologram.isVisible() || hologram.getLocation().getWorld() == null) {
            return;
        }
        for (ThreeDHologramElement element : hologram.getElements().values()) {
            spawnElement(hologram, element);
        }
    }

    /**
     * Unlike spawn, this does not check the world here; spawnElement checks it when the queue is
     * drained.
     */
    public synchronized void queueSpawn(ThreeDHologram hologram) {
        graphSources.put(hologram.getId(), hologram);
        if (!hologram.isEnabled() || !hologram.isVisible()) {
            return;
        }
        for (ThreeDHologramElement element : hologram.getElements().values()) {
            // Skips elements already live, but not ones already queued.
            if (hasEntity(hologram.getId(), element.getId())) {
                continue;
            }
            spawnQueue.add(new PendingSpawn(hologram, element));
        }
    }

    /**
     * Spawns at most limit elements per call and stops early when the queue is empty: with limit 5
     * and three entries, three are spawned and the loop returns on the fourth poll.
     */
    public synchronized void processQueue(int limit) {
        for (int i = 0; i < limit; i++) {
            PendingSpawn pending = spawnQueue.poll();
            if (pending == null) {
                return;
            }
            spawnElement(pending.hologram, pending.element);
        }
    }

    /**
     * Removes the source, the live displays and any pending spawns, so a later processQueue cannot
     * bring the hologram back.
     */
    public synchronized void despawn(ThreeDHologram hologram) {
        graphSources.remove(hologram.getId());
        Map<String, PacketDisplay> entities = liveEntities.remove(hologram.getId());
        // Runs before the null check so queued spawns are cleared even when nothing was live yet.
        spawnQueue.removeIf(pending -> pending.hologram.getId().equals(hologram.getId()));
        if (entities == null) {
            return;
        }
        entities.values().forEach(this::retire);
    }

    /**
     * Cancels a pending spawn of this element as well as retiring its live display.
     */
    public synchronized void despawnElement(String hologramId, String elementId) {
        spawnQueue.removeIf(pending -> pending.hologram.getId().equals(hologramId) && pending.element.getId().equals(elementId));
        Map<String, PacketDisplay> entities = liveEntities.get(hologramId);
        if (entities == null) {
            return;
        }
        PacketDisplay display = entities.remove(elementId);
        if (display != null) {
            retire(display);
        }
        // The two-argument remove only drops the mapping if it still points to this same inner
        // map.
        if (entities.isEmpty()) {
            liveEntities.remove(hologramId, entities);
        }
    }

    /**
     * A missing display is spawned instead of updated, so this also serves as a lazy spawn.
     */
    public synchronized void updateTransform(ThreeDHologram hologram, ThreeDHologramElement element) {
        PacketDisplay display = get(hologram.getId(), element.getId());
        if (display == null) {
            spawnElement(hologram, element);
            return;
        }
        Location target = elementLocation(hologram, element);
        // Compares with Location.equals, so unchanged positions cause no setLocation call.
        if (!display.location().equals(target)) display.setLocation(target);
        display.setMetadata(PacketDisplay.graphMetadata(metadataOf(element), graphTransform(hologram).transform()), de.altavex.waxed3dholo.model.DisplayDistance.effective(hologram, element));
        index(display);
    }

    /**
     * Same flow as updateTransform, but leaves the position alone and replaces the display when
     * the element type no longer matches.
     */
    public synchronized void updateAppearance(ThreeDHologram hologram, ThreeDHologramElement element) {
        PacketDisplay display = get(hologram.getId(), element.getId());
        if (display == null) {
            spawnElement(hologram, element);
            return;
        }
        // A display cannot switch type in place, so it is retired and spawned again with the new
        // type.
        if (!display.matchesType(element.getType())) {
            despawnElement(hologram.getId(), element.getId());
            spawnElement(hologram, element);
            return;
        }
        display.setMetadata(PacketDisplay.graphMetadata(metadataOf(element), graphTransform(hologram).transform()), de.altavex.waxed3dholo.model.DisplayDistance.effective(hologram, element));
        index(display);
    }

    /**
     * Re-applies each element's metadata and view distance, then re-indexes it, before visibility
     * is recalculated.
     */
    public synchronized void updateViewDistance(ThreeDHologram hologram) {
        for (ThreeDHologramElement element : hologram.getElements().values()) updateAppearance(hologram, element);
        // Re-evaluate visibility for every online player on that player's scheduler.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // The task runs later on the player's scheduler, where updateVisibility takes this
            // renderer's lock again.
            viewer.getScheduler().run(plugin, task -> updateVisibility(viewer), null);
        }
    }

    /**
     * Recreates every display from scratch; despawn also clears graphSources, and spawn puts the
     * model back.
     */
    public synchronized void refresh(ThreeDHologram hologram) {
        despawn(hologram);
        spawn(hologram);
    }

    /**
     * Hiding runs before showing, so a display that left the viewer's range is hidden while one in
     * range is sent again.
     */
    public synchronized void updateVisibility(Player viewer) {
        Location p = viewer.getLocation();
        Set<PacketDisplay> visible = spatial.query(p.getWorld().getUID(), new Vec3(p.getX(), p.getY(), p.getZ())).ids();
        // Diffs the previously shown set against the current query result.
        for (PacketDisplay old : viewers.objects(viewer.getUniqueId())) {
            if (!visible.contains(old)) {
                old.hideFrom(viewer);
                viewers.hide(viewer.getUniqueId(), old);
            }
        }
        // Every display in range gets showTo and is registered again, not just the newly visible
        // ones.
        for (PacketDisplay display : visible) {
            display.showTo(viewer);
            viewers.show(viewer.getUniqueId(), display);
        }
    }

    /**
     * Each display is told first, while the registry still lists them, then the viewer's entries
     * are dropped.
     */
    public synchronized void forgetViewer(UUID viewerId) {
        for (PacketDisplay display : viewers.objects(viewerId)) display.forgetViewer(viewerId);
        viewers.forget(viewerId);
    }

    /**
     * Repeats the enabled, visible and world checks because queued entries are spawned later, when
     * the hologram's state may have changed.
     */
    private void spawnElement(ThreeDHologram hologram, ThreeDHologramElement element) {
        if (!hologram.isEnabled() || !hologram.isVisible() || hologram.getLocation().getWorld() == null) {
            return;
        }
        Location location = elementLocation(hologram, element);
        // Makes spawning idempotent per element id.
        if (hasEntity(hologram.getId(), element.getId())) {
            return;
        }
        try {
            PacketDisplay display = new PacketDisplay(element.getType(), location,
                    PacketDisplay.graphMetadata(metadataOf(element), graphTransform(hologram).transform()),
                    de.altavex.waxed3dholo.model.DisplayDistance.effective(hologram, element));
            // The display is stored, given an owner part and indexed only after construction
            // succeeds; a failing constructor is logged and leaves no partial entry.
            liveEntities.computeIfAbsent(hologram.getId(), ignored -> new ConcurrentHashMap<>())
                    .put(element.getId(), display);
            interactionOwners.put(display,
                    new InteractionPart(hologram.getId(), element.getId(), element.getType(), display));
            index(display);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "Could not spawn element '" + element.getId() + "' of hologram '" + hologram.getId() + "'", exception);
        }
    }

    private List<de.altavex.waxedcore.network.Packets.Metadata<?>> metadataOf(ThreeDHologramElement element) {
        // Null or blank text is deserialized as an empty string rather than passed to MiniMessage
        // as is.
        Component text = miniMessage.deserialize(element.getText() == null || element.getText().isBlank() ? "" : element.getText());
        return PacketDisplay.metadataOf(element, text);
    }

    /**
     * Turns the element's offset into a world position through the hologram's effective transform.
     * With identity rotation and unit scale, an offset of (0, 1, 0) on a hologram at (10, 64, 10)
     * gives (10, 65, 10).
     */
    private Location elementLocation(ThreeDHologram hologram, ThreeDHologramElement element) {
        RenderTransform transform = graphTransform(hologram);
        Vec3 p = transform.transform().apply(new Vec3(element.getOffsetX(), element.getOffsetY(), element.getOffsetZ()));
        Location location = new Location(hologram.getLocation().getWorld(), p.x(), p.y(), p.z());
        // Orientation is fixed at zero; rotation, if any, is carried in the metadata built by
        // graphMetadata.
        location.setYaw(0.0F);
        location.setPitch(0.0F);
        return location;
    }

    /**
     * Reads only liveEntities, so a queued but unspawned element counts as absent.
     */
    private boolean hasEntity(String hologramId, String elementId) {
        Map<String, PacketDisplay> entities = liveEntities.get(hologramId);
        return entities != null && entities.containsKey(elementId);
    }

    private PacketDisplay get(String hologramId, String elementId) {
        Map<String, PacketDisplay> entities = liveEntities.get(hologramId);
        return entities == null ? null : entities.get(elementId);
    }

    /**
     * Returns a fresh, mutable copy; an unknown id yields an empty list.
     */
    public List<PacketDisplay> entitiesOf(String hologramId) {
        return new ArrayList<>(liveEntities.getOrDefault(hologramId, Map.of()).values());
    }

    /**
     * Holds the model and element objects themselves, so a drained entry spawns from their state
     * at the time processQueue runs.
     */
    private record PendingSpawn(ThreeDHologram hologram, ThreeDHologramElement element) {
    }
}
