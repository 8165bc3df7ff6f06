/*
 * Shows YAML-defined hologram panels to players as packet holograms, animates them, and runs
 * element actions when a player clicks. A global pulse every UPDATE_TICKS ticks resolves each
 * stored panel's anchor into a placeholder View in frames and the spatial index. It then queues
 * one update per online player on that player's own scheduler. The update builds a personal View
 * from the player's State for each nearby panel, turns it toward the viewer, spawns, moves or
 * removes that player's Displays, and records the nearest visible element as a Look, which the
 * next frame uses for hover. Arm swings and left-clicks pick the nearest actionable node from the
 * last rendered Displays and run its actions; a page change takes a fresh generation, so older
 * Displays are rebuilt. Reload, save and drafts are serialised on this instance's monitor through
 * the closed, reloading and pendingSaves flags.
 */
package de.altavex.waxedholograms;

import de.altavex.waxedcore.bukkit.PacketValidation;
import de.altavex.waxedcore.bukkit.WaxedScheduler;
import de.altavex.waxedcore.interaction.ClickDeduplicator;
import de.altavex.waxedcore.interaction.InteractionZone;
import de.altavex.waxedcore.interaction.PacketWorkGate;
import de.altavex.waxedcore.network.Packets;
import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Rotation;
import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.Vec3;
import de.altavex.waxedcore.viewer.SpatialIndex;
import de.altavex.waxedholograms.interaction.InteractionEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;

final class HologramPanels implements Listener, AutoCloseable {
    /**
     * Pulse period and tick increment; hover ramps, Look freshness and metadata interpolation are
     * all measured in it.
     */
    private static final int UPDATE_TICKS = 2;
    /**
     * Shared by every State; each new State and each page change takes the next value, so a
     * generation is not reused within the process and Displays or Looks from an older page can be
     * told apart.
     */
    private static final AtomicLong GENERATIONS = new AtomicLong();

    final WaxedHologramsPlugin plugin;
    final WaxedScheduler tasks;
    /**
     * Swapped by reload while pulses and saves may read it, hence volatile.
     */
    volatile AsyncYamlStore<PanelDefinition> store;

    /**
     * One element's computed placement, hit box, opacity and blended colour for one frame; hovered
     * means the hover level is above .01.
     */
    record Node(String key, PanelDefinition.Element element, RenderTransform transform,
    InteractionZone zone, double opacity, int color, boolean hovered) {}

    /**
     * pulse stores placeholders with generation 0 and no nodes; frame() builds the per-player
     * version carrying the State's generation.
     */
    record View(String id, String page, long generation, PanelDefinition definition,
                List<Node> nodes, RenderTransform origin) {}

    /**
     * The element nearest the player's sight at a tick; frame() honours it for at most 3 *
     * UPDATE_TICKS = 6 ticks, and pulse drops it after 8.
     */
    record Look(String panel, String element, long generation, long tick) {}

    /**
     * Per-player, per-panel page and animation state; frame, clickTarget and page change it while
     * holding its monitor.
     */
    static final class State {
        final PanelDefinition definition;
        String page;
        String previewElement = "";
        long generation = GENERATIONS.incrementAndGet();
        long start;
        /**
         * Starts far in the past so the first click passes the six-tick cooldown in clickTarget.
         */
        long lastClick = -100;
        /**
         * Element id to a hover level in 0..1, stepped once per frame.
         */
        final Map<String, Double> hover = new HashMap<>();
        /**
         * Element id to the tick of its last click, fed to the click animation as elapsed ticks.
         */
        final Map<String, Long> clicked = new HashMap<>();

        State(PanelDefinition d, long now) {
            definition = d;
            page = d.initial;
            start = now;
        }
    }

    /**
     * The main and tooltip packet holograms one player sees for one element, keyed "panel:element"
     * in viewers.
     */
    static final class Display {
        final String panel, key;
        final long generation;
        final UUID owner;
        final PacketHologram text, tooltip;
        boolean wasHovered, tooltipVisible;
        Component cachedText;
        long textTick = -100;
        /**
         * Last node drawn; target() hit-tests against it instead of recomputing the frame.
         */
        Node rendered;

        Display(Player p, View view, Node node) {
            panel = view.id(); key = node.key(); generation = view.generation();
            owner = p.getUniqueId();
            text = new PacketHologram(node.transform().location());
            tooltip = new PacketHologram(node.transform().location());
        }
    }

    /**
     * Placeholder View per panel id whose anchor resolved on the last pulse; also serves as the
     * list of live panels.
     */
    private final Map<String, View> frames = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, State>> states = new ConcurrentHashMap<>();
    /**
     * Per-player Views from the latest update, without editor previews; target() reads them so
     * only the views last drawn can be clicked.
     */
    private final Map<UUID, Map<String, View>> viewerFrames = new ConcurrentHashMap<>();
    /**
     * Panel ids by world, origin and range, queried with each player's position to find nearby
     * panels.
     */
    private final SpatialIndex<String> index = new SpatialIndex<>();
    private final Map<UUID, Map<String, Display>> viewers = new ConcurrentHashMap<>();
    private final Map<UUID, Look> looks = new ConcurrentHashMap<>();
    /**
     * Players with an update already scheduled, so slow updates do not pile up across pulses.
     */
    private final Set<UUID> queued = ConcurrentHashMap.newKeySet();
    private final PacketWorkGate budget = new PacketWorkGate();
    private final ClickDeduplicator duplicate = new ClickDeduplicator();
    final PanelEditor editor;

    volatile long tick;
    private volatile boolean closed, reloading;
    /**
     * Guarded by this instance's monitor; reload refuses to start while it is above zero.
     */
    private int pendingSaves;

    /**
     * The store opens before the editor and the listeners are registered, and the repeating pulse
     * is scheduled last.
     */
    HologramPanels(WaxedHologramsPlugin plugin) {
        this.plugin = plugin;
        tasks = new WaxedScheduler(plugin);
        store = open();
        // Bundled example and help files are copied off the main thread, only when absent, so user
        // edits are kept.
        tasks.async(() -> {
            for (String file : List.of("panel-example.yml", "HOLOGRAM-PANELS.md",
                    "HOLOGRAM-PANELS-DE.md", "PANEL-COMMANDS.md"))
                if (!plugin.getDataFolder().toPath().resolve(file).toFile().exists())
                    plugin.saveResource(file, false);
        });
        editor = new PanelEditor(this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        tasks.global(this::pulse, UPDATE_TICKS, UPDATE_TICKS);
    }

    private AsyncYamlStore<PanelDefinition> open() {
        return new AsyncYamlStore<>(plugin.getDataFolder().toPath().resolve("panels"), PanelDefinition.CODEC);
    }

    /**
     * Rejects the call while closed, reloading, saving or with editor drafts open. A second store
     * loads beside the live one and is swapped in only if it reports no errors. On any failure the
     * new store is closed; either way the reloading flag is cleared at the end.
     */
    CompletionStage<Void> reload() {
        synchronized (this) {
            if (closed) throw new IllegalStateException("Disabled");
            if (reloading || pendingSaves > 0) throw new IllegalStateException("Reload or save already running");
            if (!editor.sessions.isEmpty()) throw new IllegalStateException("Confirm or cancel open panel drafts before reloading");
            reloading = true;
        }
        var next = open();
        // A load error raises IllegalArgumentException with the error list, which fails the
        // returned stage.
        return next.ready().thenRun(() -> {
            if (!next.errors().isEmpty()) throw new IllegalArgumentException(next.errors().toString());
            synchronized (HologramPanels.this) {
                if (closed) throw new IllegalStateException("Disabled");
                var old = store; store = next; old.close();
                // Dropping all States resets every player's page; the next pulse rebuilds frames
                // and the index from the new store.
                states.clear(); viewerFrames.clear(); frames.clear(); index.clear();
            }
        }).whenComplete((v, ex) -> {
            if (ex != null) next.close();
            synchronized (HologramPanels.this) { reloading = false; }
        });
    }

    /**
     * Optimistic write: the stored revision, 0 when the panel does not exist yet, must equal
     * expected, and the result is written with expected + 1; expected 3 succeeds only against
     * revision 3 and writes 4.
     */
    synchronized CompletionStage<PanelDefinition> save(String id, PanelDefinition next, long expected) {
        if (closed || reloading) throw new IllegalStateException("Panel runtime disabled or reloading");
        // The new anchor is resolved before the save is counted, so an exception here leaves
        // pendingSaves unchanged.
        plugin.graphSnapshot(next.anchor);
        pendingSaves++;
        try {
            return store.update(id, old -> {
                if ((old == null ? 0 : old.revision) != expected) throw new IllegalStateException("Panel changed; reopen editor");
                Map<String, Object> raw = PanelDefinition.mutable(next.raw);
                raw.put("revision", expected + 1);
                return new PanelDefinition(raw);
            }).whenComplete((v, ex) -> { synchronized (this) { pendingSaves--; } });
        } catch (RuntimeException error) { pendingSaves--; throw error; }
    }

    /**
     * Runs open under the same monitor reload uses, so a reload cannot pass its open-drafts check
     * between this check and the draft being registered.
     */
    synchronized void beginDraft(Runnable open) {
        if (closed || reloading) throw new IllegalStateException("Panel runtime disabled or reloading");
        open.run();
    }

    /**
     * Runs on the global scheduler; it only refreshes panel-level data and delegates the
     * per-player work.
     */
    private synchronized void pulse() {
        if (closed) return;
        tick += UPDATE_TICKS;
        Set<String> names;
        // While the store is still loading, names throws and the whole pulse is skipped, although
        // tick has already advanced.
        try { names = store.names(); } catch (IllegalStateException loading) { return; }
        for (String id : names) {
            PanelDefinition d = store.get(id);
            try {
                RenderTransform anchor = plugin.graphSnapshot(d.anchor);
                RenderTransform origin = new RenderTransform(anchor.world(),
                        anchor.transform().compose(d.transform, Transform.Inheritance.ALL));
                // Placeholder only: it carries the definition, the initial page and the resolved
                // origin for range checks.
                frames.put(id, new View(id, d.initial, 0, d, List.of(), origin));
                index.put(id, origin.world(), origin.transform().position(), d.range);
            } catch (RuntimeException absent) { frames.remove(id); index.remove(id); }
        }
        // Drops panels that were removed from the store since the last pulse.
        for (String id : List.copyOf(frames.keySet()))
            if (!names.contains(id)) { frames.remove(id); index.remove(id); }
        looks.entrySet().removeIf(e -> tick - e.getValue().tick() > 8);
        // add returns false while an update is pending, which keeps at most one queued per player.
        for (Player p : Bukkit.getOnlinePlayers())
            if (queued.add(p.getUniqueId()))
                try {
                    // The retired callback and a null task both clear the mark, so a player whose
                    // scheduler will not run the task is retried next pulse.
                    var task = p.getScheduler().run(plugin, t -> {
                        try { update(p); } finally { queued.remove(p.getUniqueId()); }
                    }, () -> queued.remove(p.getUniqueId()));
                    if (task == null) queued.remove(p.getUniqueId());
                } catch (RuntimeException unavailable) { queued.remove(p.getUniqueId()); }
    }

    /**
     * A State is replaced when the stored definition object differs by identity, so a save or
     * reload resets page, hover and animation start.
     */
    private State state(Player player, String id, PanelDefinition definition) {
        return states.computeIfAbsent(player.getUniqueId(), u -> new ConcurrentHashMap<>())
                .compute(id, (key, old) -> old == null || old.definition != definition ? new State(definition, tick) : old);
    }

    View frame(String id, State s) {
        return frame(id, s, null);
    }

    /**
     * Builds every node of the current page under the State's monitor. The hover level moves by
     * UPDATE_TICKS / hover ticks per frame; with hover ticks 10 it rises 0.2 per frame and reaches
     * 1 after 5 frames, clamped to 0..1.
     */
    View frame(String id, State s, Look look) {
        synchronized (s) {
        RenderTransform anchor = plugin.graphSnapshot(s.definition.anchor);
        RenderTransform source = new RenderTransform(anchor.world(), anchor.transform().compose(
            s.definition.transform, Transform.Inheritance.ALL));
        ArrayList<Node> nodes = new ArrayList<>();
        for (PanelDefinition.Element element : s.definition.pages.get(s.page)) {
            // Since && binds tighter than ||, the editor's preview element counts as hovered
            // whatever the Look says.
            boolean hovered = element.id().equals(s.previewElement) || look != null
                && look.panel().equals(id)
                && look.element().equals(element.id())
                && look.generation() == s.generation
                && tick - look.tick() <= 3 * UPDATE_TICKS;
            double hoverLevel = s.hover.getOrDefault(element.id(), 0.0);
            hoverLevel = Math.max(0, Math.min(1, hoverLevel
                + (hovered ? UPDATE_TICKS : -UPDATE_TICKS)
                / (double) element.hover().ticks()));
            s.hover.put(element.id(), hoverLevel);
            // Animations are sampled by ticks since the page started, so a page change restarts
            // them.
            PanelDefinition.Frame frameSample = element.animation().isEmpty()
                ? PanelDefinition.identity()
                : s.definition.animations.get(element.animation()).sample(tick - s.start);
            // -1 marks an element that has not been clicked on this page.
            InteractionEffects.Motion motion = element.visual().sample(hoverLevel,
                s.clicked.containsKey(element.id()) ? tick - s.clicked.get(element.id()) : -1);
            double scale = element.scale() * frameSample.scale() * motion.scale();
            Vec3 offset = element.position().add(frameSample.offset())
                .add(new Vec3(0, motion.lift(), motion.forward()));
            Transform local = new Transform(offset,
                element.rotation().multiply(RenderTransform.axis('z',
                    frameSample.rotation() + motion.shake())),
                new Vec3(scale, scale, scale));
            var tr = source.transform().compose(local, Transform.Inheritance.ALL);
            var render = new RenderTransform(source.world(), tr);
            // The hit box is centred half the element height above the element origin, width by
            // height, and .12 deep.
            InteractionZone zone = new InteractionZone(InteractionZone.Shape.BOX,
                tr.compose(new Transform(new Vec3(0, element.height() / 2, 0),
                    Rotation.IDENTITY, new Vec3(1, 1, 1)), Transform.Inheritance.ALL),
                new Vec3(element.width(), element.height(), .12));
            // Without a hover colour the animation colour is used as is; otherwise it is blended
            // toward the hover colour by the hover level.
            int color = element.hover().color().isEmpty() ? frameSample.color()
                : PanelDefinition.color(frameSample.color(),
                    PanelDefinition.rgb(element.hover().color()), hoverLevel);
            nodes.add(new Node(element.id(), element, render, zone,
                frameSample.opacity(), color, hoverLevel > .01));
        }
        return new View(id, s.page, s.generation, s.definition, List.copyOf(nodes), source);
        }
    }

    /**
     * Runs on the player's scheduler. It rebuilds the personal Views, syncs Displays to them and
     * picks the Look for the next frame.
     */
    void update(Player p) {
        if (closed || !p.isOnline()) return;
        Map<String, Display> map = viewers.computeIfAbsent(p.getUniqueId(), u -> new ConcurrentHashMap<>());
        Map<String, View> personalFrames = viewerFrames.computeIfAbsent(
            p.getUniqueId(), u -> new ConcurrentHashMap<>());
        // Cleared first so target() never sees a panel that left range since the last update.
        personalFrames.clear();
        Map<String, State> personalStates = states.get(p.getUniqueId());
        // Drops this player's States for panels no longer live.
        if (personalStates != null) personalStates.keySet().removeIf(id -> !frames.containsKey(id));
        Set<String> keep = new HashSet<>();
        Location at = p.getLocation();
        Set<String> candidates = new HashSet<>(index.query(at.getWorld().getUID(),
            new Vec3(at.getX(), at.getY(), at.getZ())).ids());
        var draft = editor.sessions.get(p.getUniqueId());
        // An open draft with preview on is shown even when the index would not return it.
        if (draft != null && draft.preview) candidates.add(draft.id);
        Look look = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (String id : candidates) {
            View view = frames.get(id);
            View preview = editor.preview(p, id);
            if (preview != null) view = preview;
            if (view == null || !visible(p, view)) continue;
            // Editor previews are drawn as given; live panels get a fresh frame from the player's
            // State and last Look.
            if (preview == null) view = frame(id, state(p, id, view.definition()),
                    looks.get(p.getUniqueId()));
            view = forViewer(view, p);
            // Previews stay out of viewerFrames and out of the Look below, so they can be seen but
            // not clicked or hovered.
            if (preview == null) personalFrames.put(id, view);
            for (Node n : view.nodes()) {
                // Nodes resolved into another world are skipped, and their Displays get removed
                // below.
                if (!n.transform().world().equals(p.getWorld().getUID())) continue;
                String key = id + ":" + n.key(); keep.add(key);
                Display display = map.get(key);
                // A generation change, e.g. after a page switch, destroys and respawns the
                // holograms.
                if (display != null && display.generation != view.generation()) {
                    remove(p, map, key, display); display = null;
                }
                if (display == null) {
                    map.put(key, display = new Display(p, view, n));
                    display.text.spawn(p); display.tooltip.spawn(p);
                }
                render(p, display, view, n); display.rendered = n;
                // Fully transparent nodes get an infinite distance, so they never become the Look.
                double distance = n.opacity() * n.element().appearance().opacity() <= 0
                    ? Double.POSITIVE_INFINITY
                    : PacketValidation.hitDistance(p, n.transform().world(), n.zone(), true);
                if (preview == null && distance < nearest) {
                    nearest = distance;
                    look = new Look(id, n.key(), view.generation(), tick);
                }
            }
        }
        // Copied first, since remove changes the map during the loop.
        for (Map.Entry<String, Display> entry : List.copyOf(map.entrySet()))
            if (!keep.contains(entry.getKey()))
                remove(p, map, entry.getKey(), entry.getValue());
        if (look == null) looks.remove(p.getUniqueId());
        else looks.put(p.getUniqueId(), look);
    }

    /**
     * Moves and restyles one element's main hologram, then shows, moves or hides its tooltip.
     */
    private void render(Player p, Display d, View view, Node n) {
        d.text.sceneMove(p, n.transform().location());
        PanelAppearance style = n.element().appearance();
        // Text is re-rendered only every style.updateTicks ticks; between those, the cached
        // component is restyled.
        if (d.cachedText == null || tick - d.textTick >= style.updateTicks()) {
            d.cachedText = plugin.render(p, List.of(n.element().text()));
            d.textTick = tick;
        }
        Component styled = style.text(d.cachedText, tick).color(TextColor.color(n.color()));
        // White keeps the colours of child components; any other colour is forced onto every child
        // by forceColor.
        Component text = n.color() == 0xFFFFFF ? styled : forceColor(styled, TextColor.color(n.color()));
        // The hover sound plays only on the frame the element becomes hovered.
        if (n.hovered() && !d.wasHovered && !n.element().hover().sound().isEmpty())
            InteractionEffects.play(p, n.transform().location(), n.element().hover().sound());
        d.wasHovered = n.hovered();
        Transform transform = n.transform().transform();
        // Collects the values the metadata supplier below is built from and passes them to
        // applyMetadata with it.
        List<Object> signature = List.of(text, transform.rotation(), transform.scale(),
            n.opacity(), n.hovered(), style, view.definition().range);
        d.text.applyMetadata(p, signature, () -> {
            ArrayList<Packets.Metadata<?>> data = new ArrayList<>(PacketHologram.graphMetadata(
                PacketHologram.metadata(text, style.glow() || n.hovered(),
                    style.glow() ? style.glowColor() : n.color(), (byte) 0,
                    PacketHologram.packBrightness(style.brightness()),
                    (float) (view.definition().range / 64), 1, 0, 0,
                    style.lineWidth(), style.background(), style.flags(),
                    style.shadowRadius(), style.shadowStrength()), transform));
            // The opacity entry from metadata() is replaced by node opacity times style opacity
            // scaled to 0..255; 0.5 and 0.8 give round(102.0) = 102.
            data.removeIf(de -> de.getIndex() == PacketHologram.META_TEXT_OPACITY);
            data.add(new Packets.Metadata<>(PacketHologram.META_TEXT_OPACITY, Packets.ValueType.BYTE,
                (byte) Math.max(0, Math.min(255, Math.round(n.opacity() * style.opacity() * 255)))));
            return PacketHologram.interpolatedMetadata(data, UPDATE_TICKS);
        });
        boolean showTooltip = n.hovered() && !n.element().hover().tooltip().isBlank();
        if (!showTooltip) {
            if (d.tooltipVisible) {
                // Hides by sending empty text and a transparent background, once per hover end, as
                // tooltipVisible records.
                d.tooltip.applyMetadata(p, "hidden", () -> List.of(
                    new Packets.Metadata<>(PacketHologram.META_TEXT, Packets.ValueType.ADV_COMPONENT, Component.empty()),
                    new Packets.Metadata<>(PacketHologram.META_BACKGROUND_COLOR, Packets.ValueType.INT, 0)));
                d.tooltipVisible = false;
            }
            return;
        }
        Location eye = p.getEyeLocation();
        // Uses the panel origin's scale rather than the element's, so tooltip size ignores element
        // scaling.
        Transform tip = tooltipTransform(transform, view.origin().transform(),
            n.element().height(), new Vec3(eye.getX(), eye.getY(), eye.getZ()));
        d.tooltip.sceneMove(p, new RenderTransform(n.transform().world(), tip).location());
        Component tooltip = plugin.render(p, List.of(n.element().hover().tooltip()))
            .colorIfAbsent(TextColor.color(0xFFFFFF)).decoration(TextDecoration.BOLD, true)
            .decoration(TextDecoration.ITALIC, false);
        d.tooltip.applyMetadata(p, List.of(tooltip, tip.rotation(), tip.scale(),
            view.definition().range), () -> PacketHologram.interpolatedMetadata(
                PacketHologram.graphMetadata(PacketHologram.metadata(tooltip, false, -1,
                    (byte) 3, PacketHologram.packBrightness(15),
                    (float) (view.definition().range / 64), 1, 0, 0, 1 << 12,
                    0xE610141B, PacketHologram.STYLE_SHADOW, 0, 0), tip), UPDATE_TICKS));
        d.tooltipVisible = true;
    }

    /** Places tooltips above the element and nudges them toward the eye by an
     * offset scaled with the panel scale. */
    static Transform tooltipTransform(Transform element, Transform panel,
            double height, Vec3 eye) {
        // The anchor point is at least .2 above the element plus .025. The offset toward the eye
        // is .12 times the largest panel scale axis; scale (2, 1, 1) gives .24. Its scale is 0.7
        // of the panel's, here (1.4, .7, .7); an eye at the anchor point gives no nudge.
        Vec3 above = element.apply(new Vec3(0, Math.max(.2, height) + .025, 0));
        Vec3 facing = eye.subtract(above);
        double length = Math.sqrt(facing.lengthSquared());
        double offset = .12 * Math.max(panel.scale().x(), Math.max(panel.scale().y(),
            panel.scale().z()));
        if (length > 1e-8) above = above.add(facing.multiply(
            new Vec3(offset / length, offset / length, offset / length)));
        return new Transform(above, Rotation.IDENTITY,
            panel.scale().multiply(new Vec3(.7, .7, .7)));
    }

    /**
     * Visible means the anchor is visible to the player, both are in the same world, and the
     * squared distance is within range squared; range 16 allows up to 256.
     */
    private boolean visible(Player player, View view) {
        if (!plugin.panelAnchorVisible(player, view.definition().anchor)
                || !player.getWorld().getUID().equals(view.origin().world())) return false;
        Location at = player.getLocation();
        Vec3 delta = view.origin().transform().position()
            .subtract(new Vec3(at.getX(), at.getY(), at.getZ()));
        return delta.lengthSquared() <= view.definition().range * view.definition().range;
    }

    /**
     * Rotates every node and hit box about the panel origin by the difference between the design
     * rotation and the billboard rotation, so the panel turns as one rigid piece.
     */
    private View forViewer(View view, Player player) {
        String mode = view.definition().billboard;
        if (mode.equals("FIXED")) return view;
        Location eye = player.getEyeLocation();
        var origin = view.origin().transform();
        Rotation facing = billboardRotation(mode, origin,
            new Vec3(eye.getX(), eye.getY(), eye.getZ()));
        Rotation delta = facing.multiply(origin.rotation().inverse());
        var nodes = view.nodes().stream().map(node -> {
            var transform = rotateAround(node.transform().transform(), origin.position(), delta);
            var zone = new InteractionZone(node.zone().shape(),
                rotateAround(node.zone().transform(), origin.position(), delta),
                node.zone().dimensions());
            return new Node(node.key(), node.element(), new RenderTransform(
                node.transform().world(), transform), zone, node.opacity(),
                node.color(), node.hovered());
        }).toList();
        return new View(view.id(), view.page(), view.generation(), view.definition(),
            nodes, new RenderTransform(view.origin().world(), new Transform(
                origin.position(), facing, origin.scale())));
    }

    /** Turns the panel toward the eye; HORIZONTAL keeps the design yaw, VERTICAL keeps the design pitch. */
    static Rotation billboardRotation(String mode, Transform origin, Vec3 eye) {
        // An eye on the origin gives no direction, so the design rotation is kept.
        if (mode.equals("FIXED")) return origin.rotation();
        Vec3 direction = eye.subtract(origin.position());
        if (direction.lengthSquared() < 1e-12) return origin.rotation();
        Vec3 forward = origin.rotation().apply(new Vec3(0, 0, 1));
        // Yaw is atan2(x, z); an eye straight along +x of the origin gives 90 degrees.
        double yaw = Math.toDegrees(Math.atan2(
            mode.equals("HORIZONTAL") ? forward.x() : direction.x(),
            mode.equals("HORIZONTAL") ? forward.z() : direction.z()));
        // Pitch is the negated elevation; an eye 1 up and 1 away horizontally gives -45 degrees.
        double pitch = mode.equals("VERTICAL")
            ? -Math.toDegrees(Math.atan2(forward.y(), Math.hypot(forward.x(), forward.z())))
            : -Math.toDegrees(Math.atan2(direction.y(), Math.hypot(direction.x(), direction.z())));
        return Rotation.yaw(yaw).multiply(RenderTransform.axis('x', pitch));
    }

    private static Transform rotateAround(Transform transform, Vec3 pivot,
            Rotation delta) {
        // Rotates the position about the pivot and prepends delta to the rotation; scale is kept.
        return new Transform(pivot.add(delta.apply(transform.position().subtract(pivot))),
            delta.multiply(transform.rotation()), transform.scale());
    }

    private static Component forceColor(Component c, TextColor color) {
        // Recurses into every child, since a colour set on the parent does not override colours
        // children set themselves.
        return c.color(color).children(c.children().stream().map(child -> forceColor(child, color)).toList());
    }

    private record Target(View view, Node node) {}

    /**
     * Picks the nearest clickable node among this player's Displays. A Display is skipped when its
     * panel was replaced, its generation is stale or the panel is out of range. So is a node that
     * is transparent, or one with no actions and click visual "none".
     */
    private Target target(Player player) {
        Map<String, Display> visible = viewers.get(player.getUniqueId());
        if (closed || visible == null || !player.isOnline()) return null;
        Target selected = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (Display display : visible.values()) {
            View view = viewerFrames.getOrDefault(player.getUniqueId(), Map.of()).get(display.panel);
            View current = frames.get(display.panel);
            if (view == null || current == null || current.definition() != view.definition()
                    || view.generation() != display.generation || !visible(player, view))
                continue;
            Node node = display.rendered;
            if (node == null || node.opacity() * node.element().appearance().opacity() <= 0
                    || node.element().actions().isEmpty() && node.element().visual().click().equals("none"))
                continue;
            double distance = PacketValidation.hitDistance(
                player, node.transform().world(), node.zone(), true);
            if (distance < nearest) { nearest = distance; selected = new Target(view, node); }
        }
        return selected;
    }

    /** Arm swings are handled as panel clicks. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void swing(PlayerAnimationEvent event) {
        // Cancelled events are ignored here, unlike interact.
        if (event.getAnimationType() == PlayerAnimationType.ARM_SWING) click(event.getPlayer());
    }

    /**
     * Runs even for cancelled events; it acts only on main-hand left-clicks on a block with a
     * panel target.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void interact(PlayerInteractEvent event) {
        Target hit;
        if (event.getHand() != EquipmentSlot.HAND
                || event.getAction() != Action.LEFT_CLICK_BLOCK
                || (hit = target(event.getPlayer())) == null) return;
        // Denies block and item use so the click lands on the panel instead of the block behind
        // it; a matching arm swing within six ticks is turned away by the cooldown in clickTarget.
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        click(event.getPlayer());
    }

    /**
     * Rate-limits clicks per player through the work gate; false when the gate refuses or no click
     * is handled. The permit is released even if the click throws.
     */
    boolean click(Player p) {
        PacketWorkGate.Permit permit = budget.admit(p.getUniqueId(), System.nanoTime());
        if (permit == null) return false;
        try {
            return clickTarget(p, target(p));
        } finally { permit.close(); }
    }

    /**
     * The State must exist and still hold the generation the player clicked; the deduplicator and
     * a six-tick cooldown reject repeats. After recording the click, actions run in definition
     * order, and a page action changes State before the ones after it run.
     */
    private boolean clickTarget(Player p, Target target) {
        if (target == null) return false;
        View view = target.view(); Node node = target.node();
        State state = states.getOrDefault(p.getUniqueId(), Map.of()).get(view.id());
        if (state == null) return false;
        if (duplicate.duplicate(p.getUniqueId(), view.id() + ":" + node.key(),
                "CLICK", Bukkit.getCurrentTick()))
            return false;
        PanelDefinition.Element element = node.element();
        synchronized (state) {
            if (state.generation != view.generation()
                    || tick - state.lastClick < 6) return false;
            state.lastClick = tick;
            state.clicked.put(node.key(), tick);
        }
        for (InteractionEffects.Action action : element.actions()) {
            // Stops mid-list if the runtime closed or the player left, e.g. after a command
            // action.
            if (closed || !p.isOnline()) break;
            switch (action.type()) {
                case "page" -> { synchronized (state) { changePage(state, action.value()); } }
                case "next", "previous" -> { synchronized (state) {
                    ArrayList<String> pages = new ArrayList<>(state.definition.pages.keySet());
                    // Pages wrap: with pages a, b, c, next from c gives (2 + 1) mod 3 = 0, i.e. a,
                    // and previous from a gives floorMod(-1, 3) = 2, i.e. c.
                    changePage(state, pages.get(Math.floorMod(
                    pages.indexOf(state.page) + (action.type().equals("next") ? 1 : -1), pages.size()))); } }
                case "command" -> p.performCommand(action.value());
                case "message" -> p.sendMessage(plugin.render(p, List.of(action.value())));
                case "sound" -> InteractionEffects.play(p, node.transform().location(), action.value());
            }
        }
        return true;
    }

    /**
     * Callers hold the State's monitor; the fresh generation makes every Display of the old page
     * stale.
     */
    private void changePage(State s, String page) {
        s.page = page; s.generation = GENERATIONS.incrementAndGet();
        s.start = tick; s.hover.clear(); s.clicked.clear();
    }

    /**
     * Page switch from outside clicks; the page must exist in the live definition, otherwise
     * IllegalArgumentException.
     */
    void page(Player player, String id, String page) {
        View view = frames.get(id);
        if (view == null || !view.definition().pages.containsKey(page)) throw new IllegalArgumentException("Unknown panel/page");
        State s = state(player, id, view.definition());
        synchronized (s) { changePage(s, page); }
    }

    private void remove(Player p, Map<String, Display> map, String key, Display d) {
        // Two-argument remove leaves the entry alone if the key now maps to a different Display.
        map.remove(key, d); d.text.destroy(p); d.tooltip.destroy(p);
    }

    /**
     * World changes and respawns reset the player like a quit, so everything is respawned on the
     * next update.
     */
    @EventHandler public void quit(PlayerQuitEvent e) { forget(e.getPlayer()); }
    @EventHandler public void world(PlayerChangedWorldEvent e) { forget(e.getPlayer()); }
    @EventHandler public void respawn(PlayerRespawnEvent e) { forget(e.getPlayer()); }
    /**
     * Destroys this player's holograms and drops all their per-player state, including rate-limit
     * and dedup records.
     */
    private void forget(Player p) {
        Map<String, Display> displays = viewers.remove(p.getUniqueId());
        if (displays != null) for (var entry : List.copyOf(displays.entrySet()))
            remove(p, displays, entry.getKey(), entry.getValue());
        states.remove(p.getUniqueId()); viewerFrames.remove(p.getUniqueId());
        looks.remove(p.getUniqueId()); budget.forget(p.getUniqueId());
        duplicate.forget(p.getUniqueId()); queued.remove(p.getUniqueId());
    }

    /**
     * closed is set first so pulses and queued updates return early. Holograms are destroyed only
     * for players still online, and the store is closed last.
     */
    @Override public synchronized void close() {
        closed = true; editor.close(); tasks.close(); HandlerList.unregisterAll(this);
        for (Player p : Bukkit.getOnlinePlayers()) {
            Map<String, Display> m = viewers.get(p.getUniqueId());
            if (m != null) for (var e : List.copyOf(m.entrySet())) remove(p, m, e.getKey(), e.getValue());
        }
        viewers.clear(); states.clear(); viewerFrames.clear(); frames.clear();
        looks.clear(); queued.clear(); index.clear(); budget.clear();
        duplicate.clear(); store.close();
    }
}
