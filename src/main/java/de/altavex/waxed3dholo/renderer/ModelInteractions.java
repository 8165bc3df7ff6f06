/*
 * Attaches per-element interaction rules to 3D hologram models: hover tooltips, glow, hover
 * motion, spinning and click actions (message, command, sound). Rules are stored per model id
 * through an async YAML store and mirrored into the settings map when loading finishes and after
 * each successful save; every command edit goes through save and change. A repeating global task
 * advances the shared auto-rotation of displays, then queues one task per online player that picks
 * the nearest targeted part (target), places the tooltip label (update) and applies per-viewer
 * effects (animate(Player)). Arm-swing and left-click-block events feed click, which runs the
 * rule's actions after a rate gate, a deduplicator and a 150 ms cooldown. Quit, world change,
 * respawn and close clear per-player state.
 */
package de.altavex.waxed3dholo.renderer;

import de.altavex.waxed3dholo.ThreeDHologramManager;
import de.altavex.waxed3dholo.model.ElementType;
import de.altavex.waxed3dholo.model.ThreeDHologram;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;
import de.altavex.waxedcore.bukkit.PacketValidation;
import de.altavex.waxedcore.bukkit.WaxedScheduler;
import de.altavex.waxedcore.command.TabHints;
import de.altavex.waxedcore.interaction.ClickDeduplicator;
import de.altavex.waxedcore.interaction.InteractionZone;
import de.altavex.waxedcore.interaction.PacketWorkGate;
import de.altavex.waxedcore.module.ModulePlugin;
import de.altavex.waxedcore.network.Packets;
import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Rotation;
import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.Vec3;
import de.altavex.waxedholograms.interaction.InteractionEffects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Display;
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

/**
 * Acts as both a Bukkit listener and a closeable service; the constructor registers it and starts
 * the repeating task, and close undoes both.
 */
public final class ModelInteractions implements Listener, AutoCloseable {
    /**
     * Optional extras on a rule: an ordered action list that replaces the rule's single action
     * when non-empty, plus the hover and click visual settings.
     */
    public record Extras(List<InteractionEffects.Action> actions, InteractionEffects.Visual visual) {
        public Extras {
            // The list is copied before it is checked, so later changes to the caller's list
            // cannot get past the 16-entry limit or the type check.
            actions = List.copyOf(actions);
            if (actions.size() > 16) throw new IllegalArgumentException("Maximum 16 actions");
            for (var a : actions) {
                if (!List.of("none", "message", "command", "sound").contains(a.type()))
                    throw new IllegalArgumentException("Models support message, command and sound actions");
            }
        }
        static Extras defaults() { return new Extras(List.of(), InteractionEffects.Visual.defaults()); }
    }
    /**
     * One element's behaviour. It keeps a single action/value pair for simple rules, while extras
     * can carry a full action list. Rotation speeds are in degrees per second, and glowColor is a
     * packed 0xRRGGBB value.
     */
    public record Rule(String action, String value, String tooltip, boolean glow, int glowColor, boolean rotate, double rotationSpeed, boolean hoverRotate, double hoverRotationSpeed, Extras extras) {
        /**
         * The shorter constructors fill in the defaults step by step: no extras, then no rotation
         * at 30 and 90 deg/s, then glow on with 0xffff55.
         */
        public Rule(String action, String value, String tooltip, boolean glow, int color, boolean rotate, double speed, boolean hoverRotate, double hoverSpeed) {
            this(action, value, tooltip, glow, color, rotate, speed, hoverRotate, hoverSpeed, Extras.defaults());
        }
        public Rule(String action, String value, String tooltip, boolean glow, int color) { this(action, value, tooltip, glow, color, false, 30D, false, 90D); }
        public Rule(String action, String value, String tooltip) { this(action, value, tooltip, true, 0xffff55); }
        public Rule {
            // The action is normalised through InteractionEffects.Action before the type check, so
            // the stored type and value are whatever that class produces.
            var first = new InteractionEffects.Action(action, value); action = first.type(); value = first.value();
            if (!List.of("none", "message", "command", "sound").contains(action)) throw new IllegalArgumentException("Models support message, command and sound actions");
            // Both speeds are checked even when their rotation flag is off, so a stored speed is
            // always within the valid range.
            validSpeed(rotationSpeed); validSpeed(hoverRotationSpeed);
            if (glowColor < 0 || glowColor > 0xffffff) throw new IllegalArgumentException("Glow color must be #RRGGBB");
            if (tooltip.length() > 512) throw new IllegalArgumentException("Interaction text is too long");
        }
        Rule withExtras(Extras extras) { return new Rule(action, value, tooltip, glow, glowColor, rotate, rotationSpeed, hoverRotate, hoverRotationSpeed, extras); }
        /**
         * Falls back to the action list derived from the single action/value pair when extras has
         * no actions. Every action-running and filtering path calls this, not action() directly.
         */
        List<InteractionEffects.Action> actions() { return extras.actions().isEmpty() ? InteractionEffects.actions(null, action, value) : extras.actions(); }
        /**
         * Setting the single action to "none" leaves the explicit list as the only source of
         * actions. An empty list then means the rule does nothing on click.
         */
        Rule withActions(List<InteractionEffects.Action> actions) { return new Rule("none", "", tooltip, glow, glowColor, rotate, rotationSpeed, hoverRotate, hoverRotationSpeed, new Extras(actions, extras.visual())); }
        Rule withGlow(boolean on, int color) { return new Rule(action, value, tooltip, on, color, rotate, rotationSpeed, hoverRotate, hoverRotationSpeed, extras); }
        Rule withText(String text) { return new Rule(action, value, text, glow, glowColor, rotate, rotationSpeed, hoverRotate, hoverRotationSpeed, extras); }
        /**
         * The reverse of withActions: clearing the extras list lets the single action take effect
         * again, while the visual settings are kept.
         */
        Rule withAction(String type, String value) { return new Rule(type, value, tooltip, glow, glowColor, rotate, rotationSpeed, hoverRotate, hoverRotationSpeed, new Extras(List.of(), extras.visual())); }
        /**
         * The hover flag chooses which pair changes: true edits hoverRotate/hoverRotationSpeed,
         * false edits rotate/rotationSpeed. A null speed keeps the current speed of that pair.
         */
        Rule withRotation(boolean hover, boolean enabled, Double speed) {
            return new Rule(action, value, tooltip, glow, glowColor,
                    hover ? rotate : enabled, hover ? rotationSpeed : speed == null ? rotationSpeed : speed,
                    hover ? enabled : hoverRotate, hover ? (speed == null ? hoverRotationSpeed : speed) : hoverRotationSpeed, extras);
        }
    }

    /**
     * Maps a model's rules to and from YAML as elements → element name (or "all") → fields.
     * Colours are written as "#rrggbb" text and read back through color().
     */
    static final AsyncYamlStore.Codec<Map<String, Rule>> CODEC = new AsyncYamlStore.Codec<>() {
        public Map<String, Object> encode(Map<String, Rule> input) {
            var raw = new LinkedHashMap<String, Object>();
            input.forEach((name, r) -> { var m = new LinkedHashMap<String, Object>();
                m.put("action", r.action()); m.put("value", r.value()); m.put("tooltip", r.tooltip()); m.put("glow", r.glow());
                // %06x zero-pads, so 0x00ff00 is written as "#00ff00", which still matches the
                // six-digit pattern in color().
                m.put("glow-color", String.format("#%06x", r.glowColor())); m.put("rotate", r.rotate()); m.put("rotation-speed", r.rotationSpeed());
                m.put("hover-rotate", r.hoverRotate()); m.put("hover-rotation-speed", r.hoverRotationSpeed());
                // The list is also written when it is empty but the action is "none". On reload,
                // the presence of the key then forces action "none" and value "", so an explicit
                // empty list survives the round trip.
                if (!r.extras().actions().isEmpty() || r.action().equals("none"))
                    m.put("actions", r.extras().actions().stream().map(InteractionEffects.Action::encode).toList());
                m.put("hover", r.extras().visual().hoverMap()); m.put("click-animation", r.extras().visual().clickMap());
                raw.put(name, m);
            });
            return Map.of("elements", raw);
        }

        public Map<String, Rule> decode(Map<String, Object> map) {
            var out = new LinkedHashMap<String, Rule>();
            AsyncYamlStore.map(map.get("elements")).forEach((name, value) -> {
                var m = AsyncYamlStore.map(value);
                // If "actions" is present it wins: the single action and value are ignored and set
                // to none and "".
                var extras = new Extras(m.containsKey("actions") ? InteractionEffects.actions(m.get("actions"), "none", "") : List.of(),
                        InteractionEffects.Visual.parse(AsyncYamlStore.map(m.getOrDefault("hover", Map.of())), AsyncYamlStore.map(m.getOrDefault("click-animation", Map.of()))));
                // The defaults for missing keys match the short Rule constructors: glow on with
                // #ffff55, rotation off at 30 and 90 deg/s. Any invalid value throws out of decode
                // from inside the Rule or Extras constructor.
                out.put(name, new Rule(m.containsKey("actions") ? "none" : m.getOrDefault("action", "none").toString(),
                        m.containsKey("actions") ? "" : m.getOrDefault("value", "").toString(), m.getOrDefault("tooltip", "").toString(),
                        Boolean.parseBoolean(m.getOrDefault("glow", true).toString()), color(m.getOrDefault("glow-color", "#ffff55").toString()),
                        Boolean.parseBoolean(m.getOrDefault("rotate", false).toString()),
                        Double.parseDouble(m.getOrDefault("rotation-speed", 30).toString()),
                        Boolean.parseBoolean(m.getOrDefault("hover-rotate", false).toString()),
                        Double.parseDouble(m.getOrDefault("hover-rotation-speed", 90).toString()), extras));
            });
            // Returns an immutable map, so later edits always go through change, which copies it
            // first.
            return Map.copyOf(out);
        }
    };

    private final ModulePlugin plugin; private final ThreeDHologramManager manager; private final ThreeDHologramRenderer renderer;
    private final WaxedScheduler tasks; private final AsyncYamlStore<Map<String, Rule>> store;
    /**
     * Accepts magnitudes from 1 to 360 with either sign; negative values spin the other way.
     * Example: -90 passes, while 0.5, 400 and NaN throw.
     */
    static void validSpeed(double speed) { if (!Double.isFinite(speed) || Math.abs(speed) < 1 || Math.abs(speed) > 360) throw new IllegalArgumentException("Rotation speed: -360..-1 or 1..360 degrees/second"); }
    /**
     * Requires exactly "#" plus six hex digits in either case; "#FF8800" parses to 0xff8800, while
     * "ff8800" or "#f80" throw.
     */
    static int color(String value) { if (!value.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Glow color must be #RRGGBB"); return Integer.parseInt(value.substring(1), 16); }
    /**
     * Result of target: the part hit, the rule that applies to it, and the zone that was tested.
     * update reuses the zone to place the tooltip.
     */
    private record Hit(ThreeDHologramRenderer.InteractionPart part, Rule rule, InteractionZone zone) {}
    /**
     * Per-player hover state. hit is volatile because the per-player task writes it and other
     * calls read it. signature holds the text and location last sent, so an unchanged label is not
     * rebuilt.
     */
    private static final class Hover { volatile Hit hit; PacketDisplay label; Object signature; }
    /**
     * Model id → element name or "all" → rule. It is filled from the store on load and replaced
     * per model after each successful save.
     */
    private final Map<String, Map<String, Rule>> settings = new ConcurrentHashMap<>();
    private final Map<UUID, Hover> hovers = new ConcurrentHashMap<>();
    /**
     * clicks holds the nanoTime of each player's last accepted click, used for the 150 ms
     * cooldown; budget hands out one permit per click attempt.
     */
    private final Map<UUID, Long> clicks = new ConcurrentHashMap<>(); private final PacketWorkGate budget = new PacketWorkGate();
    private final ClickDeduplicator duplicate = new ClickDeduplicator();
    /**
     * base is the shared auto-rotation angle; hover is one viewer's hover spin angle; amount is
     * the hover blend from 0 to 1; clicked is the nanoTime of the last click, or null when no
     * click animation is running.
     */
    private static final class Spin { double base, hover, amount; Long clicked; }
    /**
     * Per-viewer Spin state for each display, kept apart from the shared spins map so that hover
     * effects stay private to each player.
     */
    private final Map<UUID, Map<PacketDisplay, Spin>> viewerSpins = new ConcurrentHashMap<>();
    /**
     * Players with a per-player task already pending. This stops the repeating task from stacking
     * a second task for a player whose task has not run yet.
     */
    private final Set<UUID> queued = ConcurrentHashMap.newKeySet();
    /**
     * spins is a plain HashMap, so it is only touched inside the synchronized animate() and
     * close().
     */
    private final Map<PacketDisplay, Spin> spins = new HashMap<>(); private volatile boolean closed;

    public ModelInteractions(ModulePlugin plugin, ThreeDHologramManager manager) {
        this.plugin = plugin; this.manager = manager; renderer = manager.renderer(); tasks = new WaxedScheduler(plugin);
        // The store loads asynchronously, so settings stays empty and every hover or click finds
        // nothing until ready() completes.
        store = new AsyncYamlStore<>(plugin.getDataFolder().toPath().resolve("model-interactions"), CODEC);
        // On failure settings stays empty; on success each stored model is copied in, and
        // per-entry problems are logged as warnings.
        store.ready().whenComplete((ignored, error) -> { if (error != null) plugin.getLogger().severe("Model interactions failed to load: " + error); else {
            for (var id : store.names()) settings.put(id, store.get(id));
            store.errors().forEach((id, problem) -> plugin.getLogger().warning("Model interaction " + id + ": " + problem)); } });
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The delay and period are both 2 ticks. At 20 ticks per second that is 10 runs per
        // second, which is why the animation code divides degrees per second by 10.
        tasks.global(() -> {
            animate();
            // queued.add returns false when a task is still pending, so that player is skipped
            // this round. The second callback retires the player's state when the task is not run
            // and frees the queued slot.
            for (var player : Bukkit.getOnlinePlayers()) if (queued.add(player.getUniqueId())) tasks.entity(player, () -> {
                // The finally block frees the queued slot even if update or animate throws, so the
                // player is scheduled again on the next run.
                try { update(player); animate(player); } finally { queued.remove(player.getUniqueId()); }
            }, () -> { retire(player.getUniqueId()); queued.remove(player.getUniqueId()); });
        }, 2, 2);
    }

    /**
     * Advances the auto-rotation shared by all viewers of each configured display, then stops and
     * forgets displays that no longer have a rule.
     */
    private synchronized void animate() {
        if (closed) return; var keep = new HashSet<PacketDisplay>();
        // Each part's rule is its element's own rule, or the model's "all" rule when there is
        // none; parts with neither are ignored here and in animate(Player) and target.
        for (var part : renderer.configuredParts(settings.keySet())) {
            var rules = settings.get(part.model()); if (rules == null) continue;
            var rule = rules.getOrDefault(part.element(), rules.get("all")); if (rule == null) continue;
            // The display joins keep before the viewer check, so a display that briefly has no
            // viewers keeps its angle rather than being reset.
            var display = part.display(); keep.add(display); if (!display.hasViewers()) continue;
            var spin = spins.computeIfAbsent(display, ignored -> new Spin());
            // Adds speed/10 degrees each 2-tick run, giving the set degrees per second; 30 deg/s
            // adds 3 per run, and % 360 keeps the angle bounded. With rotation off the angle is
            // held at 0.
            spin.base = rule.rotate() ? (spin.base + rule.rotationSpeed() / 10) % 360 : 0; display.spin(spin.base);
        }
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (var display : List.copyOf(spins.keySet())) if (!keep.contains(display)) {
            display.spin(0); spins.remove(display); }
    }

    /**
     * Updates one viewer's effects on each interactive part: the glow on the hovered part, the
     * hover spin, the hover motion blend and any running click animation.
     */
    private void animate(Player player) {
        if (closed || !player.isOnline()) return; var personal = viewerSpins.computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>());
        var hover = hovers.get(player.getUniqueId()); var hit = hover == null ? null : hover.hit; var keep = new HashSet<PacketDisplay>();
        for (var part : renderer.interactionParts(player, settings.keySet())) {
            var rules = settings.get(part.model()); if (rules == null) continue;
            var rule = rules.getOrDefault(part.element(), rules.get("all")); if (rule == null) continue;
            var display = part.display(); keep.add(display); boolean selected = hit != null && hit.part().display() == display;
            var spin = personal.computeIfAbsent(display, ignored -> new Spin());
            // Hover spin only advances on the currently hovered display; it snaps back to 0 as
            // soon as the player looks away.
            spin.hover = rule.hoverRotate() && selected ? (spin.hover + rule.hoverRotationSpeed() / 10) % 360 : 0;
            // Each run moves the blend 2 ticks' worth toward 1 while hovered, or toward 0 when
            // not. With visual.ticks() = 6 it changes by 1/3 per run and is fully in or out after
            // 3 runs.
            var visual = rule.extras().visual(); spin.amount = Math.max(0, Math.min(1, spin.amount + (selected ? 2.0 : -2.0) / visual.ticks()));
            // nanoTime difference / 50,000,000 converts to ticks (50 ms each). -1 tells sample
            // that no click animation is running; 100 ms after a click, elapsed is 2.
            double elapsed = spin.clicked == null ? -1 : (System.nanoTime() - spin.clicked) / 50_000_000D; var motion = visual.sample(spin.amount, elapsed);
            // The click timestamp is cleared once the animation has run for clickTicks, so later
            // samples go back to the no-click state.
            display.effect(player, new PacketDisplay.ViewerEffect(selected && rule.glow(), rule.glowColor(), spin.hover,
                    motion.scale(), motion.lift(), motion.forward(), motion.shake())); if (spin.clicked != null && elapsed >= visual.clickTicks()) spin.clicked = null;
        }
        // Displays that stopped being interaction parts for this player have their private effect
        // cleared and their state dropped.
        for (var display : List.copyOf(personal.keySet())) if (!keep.contains(display)) { personal.remove(display); display.clearEffect(player); }
    }

    /**
     * Returns the nearest part the player is aiming at that has a rule with some effect, or null.
     * Parts whose distance is infinite can never win, because best starts at infinity.
     */
    private Hit target(Player player) {
        if (settings.isEmpty()) return null; Hit result = null; double best = Double.POSITIVE_INFINITY;
        for (var part : renderer.interactionParts(player, settings.keySet())) {
            var rules = settings.get(part.model()); if (rules == null) continue;
            var rule = rules.getOrDefault(part.element(), rules.get("all")); if (rule == null) continue;
            // Skips rules that would do nothing: no actions, no tooltip, no glow, no hover
            // rotation and default visuals.
            if (rule.actions().isEmpty() && rule.tooltip().isBlank() && !rule.glow() && !rule.hoverRotate()
                    && rule.extras().visual().equals(InteractionEffects.Visual.defaults())) continue;
            var display = part.display(); if (!display.hitboxVisible(player) || !display.inRangeOf(player.getLocation())) continue;
            // A part whose zone cannot be built is skipped rather than failing the whole search.
            InteractionZone zone; try { zone = zone(display, part.type(), player); } catch (IllegalArgumentException ignored) { continue; }
            double hit = PacketValidation.hitDistance(player, display.location().getWorld().getUID(), zone, true);
            if (hit < best) { best = hit; result = new Hit(part, rule, zone); }
        }
        return result;
    }

    /**
     * Builds the hit box in model space. Blocks get a unit cube shifted by 0.5 so it is centred on
     * the block. Text gets a 1 × 0.25 × 0.1 box raised 0.125, which is half its height.
     */
    static InteractionZone geometry(ElementType type, Transform complete) {
        var offset = type == ElementType.BLOCK ? new Vec3(0.5, 0.5, 0.5) : type == ElementType.TEXT ? new Vec3(0, 0.125, 0) : Vec3.ZERO;
        var box = type == ElementType.TEXT ? new Vec3(1, 0.25, 0.1) : Vec3.ONE;
        return new InteractionZone(InteractionZone.Shape.BOX, complete.compose(new Transform(offset, Rotation.IDENTITY, Vec3.ONE), Transform.Inheritance.ALL), box);
    }

    /**
     * Rebuilds, for one viewer, the transform the client renders: translation, scale, left
     * rotation and billboard from the display's metadata. The values start at identity, so missing
     * entries change nothing.
     */
    private static InteractionZone zone(PacketDisplay display, ElementType type, Player viewer) {
        Vec3 scale = Vec3.ONE, translation = Vec3.ZERO; Rotation rotation = Rotation.IDENTITY; int billboard = 0;
        for (var metadata : display.renderSource(viewer)) switch (metadata.getIndex()) {
            // The values are copied into new Vec3/Rotation instances rather than keeping the
            // metadata objects themselves.
            case PacketDisplay.META_TRANSLATION -> { var value = (Vec3) metadata.getValue(); translation = new Vec3(value.x(), value.y(), value.z()); }
            case PacketDisplay.META_SCALE -> { var value = (Vec3) metadata.getValue(); scale = new Vec3(value.x(), value.y(), value.z()); }
            case PacketDisplay.META_ROTATION_LEFT -> { var value = (Rotation) metadata.getValue(); rotation = new Rotation(value.x(), value.y(), value.z(), value.w()); }
            case PacketDisplay.META_BILLBOARD -> billboard = ((Number) metadata.getValue()).intValue();
            default -> {}
        }
        var base = display.location(); var position = new Vec3(base.getX(), base.getY(), base.getZ()).add(translation);
        // Billboarded displays face the viewer, so a rotation toward the eye is put in front of
        // the stored rotation. Value 1 keeps pitch at 0 and value 2 keeps yaw at 0.
        if (billboard != 0) { var eye = viewer.getEyeLocation(); var toward = new Vec3(eye.getX(), eye.getY(), eye.getZ()).subtract(position);
            // atan2(x, z) gives yaw around the vertical axis; a viewer straight along +X from the
            // display gives 90°.
            double yaw = billboard == 2 ? 0 : Math.toDegrees(Math.atan2(toward.x(), toward.z()));
            double pitch = billboard == 1 ? 0 : -Math.toDegrees(Math.atan2(toward.y(), Math.hypot(toward.x(), toward.z())));
            rotation = Rotation.yaw(yaw).multiply(RenderTransform.axis('x', pitch)).multiply(rotation);
        }
        return geometry(type, new Transform(position, rotation, scale));
    }

    /**
     * Runs in the per-player task: refreshes the hovered target, plays the hover sound when the
     * target changes, and shows, moves or hides that player's tooltip label.
     */
    private void update(Player player) {
        if (closed || !player.isOnline()) return; var next = target(player); var hover = hovers.computeIfAbsent(player.getUniqueId(), ignored -> new Hover());
        // previous is read before overwriting, so the sound below fires only when the hovered
        // display changes, not on every run.
        var previous = hover.hit; hover.hit = next; if (next == null) { hide(hover, player); return; }
        if ((previous == null || previous.part().display() != next.part().display()) && !next.rule().extras().visual().sound().isEmpty())
            InteractionEffects.play(player, next.part().display().location(), next.rule().extras().visual().sound());
        // A target with a blank tooltip still counts as hovered for glow and motion; only the
        // label is hidden.
        if (next.rule().tooltip().isBlank()) { hide(hover, player); return; }
        // Places the label 0.08 above the top of the zone box; for a unit box that is 0.58 above
        // its centre along the zone's own up axis.
        var zone = next.zone(); var verticalOffset = new Vec3(0, zone.dimensions().y() / 2 + 0.08, 0);
        var anchor = zone.transform().apply(verticalOffset); var eye = player.getEyeLocation(); var toward = new Vec3(eye.getX(), eye.getY(), eye.getZ()).subtract(anchor);
        double length = Math.sqrt(toward.lengthSquared());
        // Pulls the anchor 0.12 blocks toward the eye, leaving it in place when the eye is at the
        // anchor and the direction is undefined.
        if (length > 1e-8) anchor = anchor.add(toward.multiply(0.12 / length));
        var label = new Location(player.getWorld(), anchor.x(), anchor.y(), anchor.z());
        // Unstyled tooltip text is white and bold, with italic forced off.
        var text = MiniMessage.miniMessage().deserialize(next.rule().tooltip()).colorIfAbsent(NamedTextColor.WHITE).decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false);
        var element = new ThreeDHologramElement("tooltip", ElementType.TEXT, Material.AIR); element.setScale(0.7, 0.7, 0.7);
        element.setBillboard(Display.Billboard.CENTER); element.setInterpolationDuration(2); element.setTeleportDuration(2);
        // The extra metadata entries come after those from metadataOf, so they follow that list.
        var metadata = new ArrayList<>(PacketDisplay.metadataOf(element, text)); metadata.add(new Packets.Metadata<>(16, Packets.ValueType.INT, 0xf000f0)); metadata.add(new Packets.Metadata<>(24, Packets.ValueType.INT, 4096)); metadata.add(new Packets.Metadata<>(25, Packets.ValueType.INT, -435153893)); metadata.add(new Packets.Metadata<>(26, Packets.ValueType.BYTE, (byte) -1)); metadata.add(new Packets.Metadata<>(27, Packets.ValueType.BYTE, (byte) 1));
        var key = List.of(text, label);
        // The label is created once per hover. After that it is only moved and given new metadata
        // when the text or location differs from the last one sent.
        if (hover.label == null) hover.label = new PacketDisplay(ElementType.TEXT, label, metadata, 32); else if (!key.equals(hover.signature)) { hover.label.setLocation(label); hover.label.setMetadata(metadata, 32); }
        // showTo is called on every run, even when nothing changed.
        hover.signature = key; hover.label.showTo(player);
    }
    /**
     * Clears signature too, so the next label is always built and sent fresh.
     */
    private void hide(Hover hover, Player player) { if (hover.label != null) { hover.label.hideFrom(player); hover.label = null; hover.signature = null; } }

    /**
     * Ignores cancelled swings; at HIGHEST priority it sees the final cancel state set by earlier
     * listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void swing(PlayerAnimationEvent event) { if (event.getAnimationType() == PlayerAnimationType.ARM_SWING) click(event.getPlayer()); }
    /**
     * Not ignoreCancelled, so left-clicks on blocks that others cancelled still reach hologram
     * parts.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void block(PlayerInteractEvent event) {
        // Only main-hand left-clicks on blocks. When the target has actions or a click animation,
        // block use and item use are denied so the click does not affect the block behind the
        // hologram.
        if (event.getHand() == EquipmentSlot.HAND && event.getAction() == Action.LEFT_CLICK_BLOCK) { var hit = target(event.getPlayer()); if (hit != null && (!hit.rule().actions().isEmpty() || !hit.rule().extras().visual().click().equals("none"))) { event.setUseInteractedBlock(Event.Result.DENY); event.setUseItemInHand(Event.Result.DENY); click(event.getPlayer()); } }
    }
    /**
     * Returns true only when the click was accepted; every rejection returns false. The permit
     * from budget is always closed in finally.
     */
    boolean click(Player player) {
        if (closed) return false; var permit = budget.admit(player.getUniqueId(), System.nanoTime()); if (permit == null) return false;
        try { var hit = target(player); if (hit == null || (hit.rule().actions().isEmpty() && hit.rule().extras().visual().click().equals("none"))) return false;
            // A click can arrive from both the swing and the block event; the deduplicator gets
            // the player, "model:element", the event kind and the current server tick, and a true
            // result drops the click.
            if (duplicate.duplicate(player.getUniqueId(), hit.part().model() + ":" + hit.part().element(), "MODEL_CLICK", Bukkit.getCurrentTick())) return false;
            // Per-player cooldown of 150,000,000 ns (150 ms); a second click 100 ms after the
            // first is rejected and does not refresh the timestamp.
            long now = System.nanoTime(); var last = clicks.get(player.getUniqueId()); if (last != null && now - last < 150_000_000) return false; clicks.put(player.getUniqueId(), now);
            // Setting clicked starts the click animation, which animate(Player) samples from this
            // timestamp.
            viewerSpins.computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>()).computeIfAbsent(hit.part().display(), ignored -> new Spin()).clicked = now;
            // Actions run in list order. The loop stops early if the module closes or the player
            // goes offline during a command, but still reports the click as handled.
            for (var action : hit.rule().actions()) { if (closed || !player.isOnline()) return true; switch (action.type()) {
                case "command" -> player.performCommand(action.value());
                case "message" -> player.sendMessage(MiniMessage.miniMessage().deserialize(action.value()));
                case "sound" -> InteractionEffects.play(player, hit.part().display().location(), action.value()); } }
            return true; } finally { permit.close(); }
    }
    /**
     * Quit, world change and respawn all drop the player's hover, effects and click state, so
     * targets are worked out again from scratch.
     */
    @EventHandler public void quit(PlayerQuitEvent event) { forget(event.getPlayer()); }
    @EventHandler public void world(PlayerChangedWorldEvent event) { forget(event.getPlayer()); }
    @EventHandler public void respawn(PlayerRespawnEvent event) { forget(event.getPlayer()); }
    /**
     * Sends hide and clear packets to the player before forgetting the state. It also frees the
     * queued slot so a new task can be scheduled.
     */
    private void forget(Player player) {
        var id = player.getUniqueId(); var hover = hovers.remove(id); if (hover != null) hide(hover, player);
        var personal = viewerSpins.remove(id); if (personal != null) personal.keySet().forEach(display -> display.clearEffect(player));
        clicks.remove(id); duplicate.forget(id); budget.forget(id); queued.remove(id);
    }
    /**
     * Drops a player's state by UUID only: the display objects forget the viewer without sending
     * anything to the player. queued is left to the caller.
     */
    private void retire(UUID id) {
        var hover = hovers.remove(id); if (hover != null && hover.label != null) hover.label.forgetViewer(id);
        var personal = viewerSpins.remove(id); if (personal != null) personal.keySet().forEach(display -> display.forgetEffect(id));
        clicks.remove(id); duplicate.forget(id); budget.forget(id);
    }

    /**
     * Handles the interaction subcommands. Every path returns true, and any runtime failure,
     * including a bad number or a missing argument, is sent to the sender as a message.
     */
    public boolean command(CommandSender sender, String[] args) {
        try {
            if (args[0].equalsIgnoreCase("demo")) { demo(sender, args); return true; }
            // Every subcommand except demo needs a model, an element or "all", and a fourth
            // argument.
            if (args.length < 4) throw new IllegalArgumentException("/3dholo hover <model> <element|all> <text|off> or interaction <model> <element|all> <none|message|command> [value]");
            // The model id is lowercased and passed through AsyncYamlStore.name; that result is
            // the key used in the store and in settings.
            String id = AsyncYamlStore.name(args[1].toLowerCase(Locale.ROOT)); String element = args[2];
            var model = manager.get(id).orElseThrow(() -> new IllegalArgumentException("Model not found: " + id));
            if (!element.equals("all") && !model.getElements().containsKey(element)) throw new IllegalArgumentException("Element not found; use all or " + String.join(", ", model.getElements().keySet()));
            // The element names are taken at command time, so "all" edits only the elements the
            // model has now.
            var names = Set.copyOf(model.getElements().keySet());
            if (args[0].equalsIgnoreCase("actions")) {
                if (args[3].equals("list")) {
                    var rules = settings.getOrDefault(id, Map.of());
                    for (var name : element.equals("all") ? names : Set.of(element)) {
                        // Shows each element's own rule, or the "all" rule, or an empty rule when
                        // neither exists, matching the lookup used for hover and click.
                        var rule = rules.getOrDefault(name, rules.getOrDefault("all", new Rule("none", "", "")));
                        var actions = rule.actions(); sender.sendMessage(name + ": " + actions.size() + " action(s)");
                        for (int i = 0; i < actions.size(); i++) sender.sendMessage((i + 1) + ". " + actions.get(i).type() + " " + actions.get(i).value());
                    }
                    return true;
                }
                // Arguments after the sub-action are handed as-is to InteractionEffects.edit,
                // which gets the rule's current effective action list.
                var tail = Arrays.copyOfRange(args, 4, args.length); save(sender, id, old -> change(old, element, names, rule -> rule.withActions(InteractionEffects.edit(rule.actions(), args[3], tail)))); return true;
            }
            if (args[0].equalsIgnoreCase("hovermove")) { if (args.length < 5) throw new IllegalArgumentException("hovermove <model> <element|all> <scale|lift|forward|ticks|sound> <value>");
                String value = String.join(" ", Arrays.copyOfRange(args, 4, args.length)); save(sender, id, old -> change(old, element, names, rule -> rule.withExtras(new Extras(rule.extras().actions(), rule.extras().visual().withHover(args[3], value))))); return true; }
            // Strength defaults to 0.15 and ticks to 8; range checks are left to withClick.
            if (args[0].equalsIgnoreCase("clickanimation")) { if (args.length > 6) throw new IllegalArgumentException("clickanimation <model> <element|all> <none|press|pop|shake> [strength 0..0.5] [ticks 2..60]");
                double strength = args.length > 4 ? Double.parseDouble(args[4]) : 0.15; int ticks = args.length > 5 ? Integer.parseInt(args[5]) : 8;
                save(sender, id, old -> change(old, element, names, rule -> rule.withExtras(new Extras(rule.extras().actions(), rule.extras().visual().withClick(args[3], strength, ticks))))); return true; }
            if (args[0].equalsIgnoreCase("autorotate") || args[0].equalsIgnoreCase("hoverrotate")) {
                if (args.length > 5 || !List.of("on", "off").contains(args[3].toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("/3dholo " + args[0] + " <model> <element|all> <on|off> [degrees/second]");
                // Speed is only given with five arguments; otherwise null keeps the current speed
                // for whichever rotation is edited.
                boolean hover = args[0].equalsIgnoreCase("hoverrotate"), enabled = args[3].equalsIgnoreCase("on"); Double speed = args.length == 5 ? Double.parseDouble(args[4]) : null;
                if (speed != null) validSpeed(speed);
                save(sender, id, old -> change(old, element, names, rule -> rule.withRotation(hover, enabled, speed))); return true;
            }
            if (args[0].equalsIgnoreCase("hoverglow")) {
                if (args.length > 5 || !List.of("on", "off").contains(args[3].toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("/3dholo hoverglow <model> <element|all> <on|off> [#RRGGBB]");
                // With no colour argument the rule keeps its current glow colour.
                boolean glow = args[3].equalsIgnoreCase("on"); Integer color = args.length == 5 ? color(args[4]) : null;
                save(sender, id, old -> change(old, element, names, rule -> rule.withGlow(glow, color == null ? rule.glowColor() : color))); return true;
            }
            // Any first word not handled above that is not "hover" is treated as an interaction
            // edit.
            boolean hover = args[0].equalsIgnoreCase("hover");
            // Hover text starts at the fourth argument; an interaction value starts after the
            // action type, so "message hello there" gives the value "hello there".
            String value = String.join(" ", Arrays.copyOfRange(args, hover ? 3 : 4, args.length));
            if (!hover) new Rule(args[3], value, ""); // validation
            // Hover "off" in any case stores an empty tooltip, which update treats as no label.
            save(sender, id, old -> change(old, element, names, rule -> hover ? rule.withText(value.equalsIgnoreCase("off") ? "" : value) : rule.withAction(args[3], value)));
        } catch (RuntimeException exception) { sender.sendMessage("Model interaction: " + exception.getMessage()); }
        return true;
    }
    /**
     * Returns a new immutable map with the editor applied to the chosen element, or to every
     * current element plus "all". Elements without their own rule start from the "all" rule, or
     * from an empty rule. Example: old {all: A, x: X}, names {x, y}, "all" → x from X, y from A,
     * all from A.
     */
    static Map<String, Rule> change(Map<String, Rule> old, String element, Set<String> names, UnaryOperator<Rule> editor) {
        HashMap<String, Rule> edited = new HashMap<>(old == null ? Map.of() : old); var fallback = edited.getOrDefault("all", new Rule("none", "", ""));
        var targets = element.equals("all") ? new HashSet<>(names) : new HashSet<>(Set.of(element)); if (element.equals("all")) targets.add("all");
        for (var target : targets) edited.put(target, editor.apply(edited.getOrDefault(target, fallback))); return Map.copyOf(edited);
    }

    private void save(CommandSender sender, String id, java.util.function.UnaryOperator<Map<String, Rule>> editor) {
        // The update completes asynchronously; settings changes only on success, and nothing is
        // done after close. The reply goes through the player's scheduler, or the global one for
        // other senders.
        store.update(id, editor).whenComplete((saved, error) -> { if (closed) return; if (error == null) settings.put(id, saved);
            Runnable done = () -> sender.sendMessage(error == null ? "Model interaction saved: " + id : "Model interaction save failed: " + error.getMessage());
            if (sender instanceof Player player) tasks.entity(player, done); else tasks.global(done); });
    }
    private void demo(CommandSender sender, String[] args) {
        // Only players can place the demo, and at most one name argument is accepted.
        if (!(sender instanceof Player player)) throw new IllegalArgumentException("Run in game to place the demo"); if (args.length > 2) throw new IllegalArgumentException("/3dholo demo [name]");
        String id = args.length == 2 ? AsyncYamlStore.name(args[1].toLowerCase(Locale.ROOT)) : "waxed-3d-demo"; if (manager.get(id).isPresent()) throw new IllegalArgumentException("Model already exists: " + id);
        // Puts the model 2 blocks ahead of the player; Minecraft's facing vector is (-sin yaw, cos
        // yaw), so yaw 0 places it 2 blocks toward +Z. Rotation is reset so the model is
        // axis-aligned.
        double yaw = Math.toRadians(player.getLocation().getYaw()); var origin = player.getLocation().add(-Math.sin(yaw) * 2, 0, Math.cos(yaw) * 2); origin.setYaw(0); origin.setPitch(0);
        var model = manager.create(id, origin); var message = new ThreeDHologramElement("message", ElementType.BLOCK, Material.EMERALD_BLOCK); message.setOffset(-0.8, 1, 0); message.setScale(0.6, 0.6, 0.6); model.addElement(message);
        var command = new ThreeDHologramElement("command", ElementType.BLOCK, Material.GOLD_BLOCK); command.setOffset(0.3, 1, 0); command.setScale(0.6, 0.6, 0.6); model.addElement(command);
        var heading = new ThreeDHologramElement("title", ElementType.TEXT, Material.AIR); heading.setText("<gold><bold>Waxed 3D interaction demo</bold></gold>\n<white>Look at a block and left-click</white>"); heading.setOffset(0, 2, 0); heading.setScale(0.7, 0.7, 0.7); heading.setBillboard(Display.Billboard.CENTER); model.addElement(heading);
        // The model is spawned and saved before its rules, so the rules refer to a model that
        // already exists.
        renderer.spawn(model); manager.saveAll();
        // Sets two block rules: the emerald block gets hover rotation at 90 deg/s, a bell sound
        // plus a message and a pop click animation; the gold block auto-rotates at 30 deg/s and
        // runs /help.
        save(sender, id, ignored -> Map.of("message", new Rule("message", "<green>You clicked the emerald block!</green>", "<green>Click for a test message</green>").withRotation(true, true, 90D)
            .withExtras(new Extras(List.of(new InteractionEffects.Action("sound", "minecraft:block.note_block.bell 0.7 1.2"), new InteractionEffects.Action("message", "<green>You clicked the emerald block!</green>")), new InteractionEffects.Visual(1.15, .08, .08, 6, "", "pop", .15, 8))), "command",
            new Rule("command", "help", "<yellow>Click to run /help</yellow>").withRotation(false, true, 30D)));
    }

    /**
     * Tab completion by argument position; checks for specific subcommands come before the generic
     * model and element suggestions at positions 2 and 3.
     */
    public List<String> complete(String[] args) {
        if (args.length == 0) return List.of();
        // sound is the index of the sound name for the three forms that take one; "actions m e add
        // sound <name>" puts it at 5, the others at 4. -1 means no sound argument.
        args = args.clone(); args[0] = args[0].toLowerCase(Locale.ROOT); int sound = args.length >= 4 && args[0].equals("interaction") && args[3].equals("sound") ? 5 : args.length >= 5 && args[0].equals("actions") && args[3].equals("add") && args[4].equals("sound") ? 6 : args.length >= 4 && args[0].equals("hovermove") && args[3].equals("sound") ? 5 : -1;
        // Suggests values for the first and second numbers after the sound name.
        if (sound > 0 && args.length == sound + 1) return List.of("0.5", "1", "2"); if (sound > 0 && args.length == sound + 2) return List.of("0.5", "1", "1.5", "2");
        if (args[0].equals("hovermove") && args.length == 5 && !args[3].equals("sound")) return TabHints.effect(args[3]); if (args[0].equals("clickanimation") && args.length >= 5 && args.length <= 6 && !args[3].equals("none")) return TabHints.effect(args.length == 5 ? "strength" : "ticks");
        // For removal, suggests positions 1..n from the element's own rule or the "all" rule.
        if (args[0].equals("actions") && args.length == 5 && args[3].equals("remove")) { var rules = settings.getOrDefault(args[1], Map.of()); var rule = rules.getOrDefault(args[2], rules.get("all")); return rule == null ? List.of() : TabHints.numbers(rule.actions().size()); }
        if (args[0].equals("actions")) {
            if (args.length == 4) return List.of("add", "remove", "clear", "list"); if (args.length == 5 && args[3].equals("add")) return List.of("command", "message", "sound");
            if (args.length == 6 && args[3].equals("add") && args[4].equals("sound")) return InteractionEffects.sounds(); }
        if (args[0].equals("hovermove")) {
            if (args.length == 4) return List.of("scale", "lift", "forward", "ticks", "sound");
            if (args.length == 5 && args[3].equals("sound")) { var names = new ArrayList<>(InteractionEffects.sounds()); names.add("none"); return names; } }
        if (args[0].equals("clickanimation") && args.length == 4) return List.of("none", "press", "pop", "shake");
        if (args[0].equals("interaction") && args.length == 5 && args[3].equals("sound")) return InteractionEffects.sounds();
        // The first word is already lowercased above, so the extra lowercasing here and the
        // equalsIgnoreCase checks below change nothing.
        if (List.of("autorotate", "hoverrotate").contains(args[0].toLowerCase(Locale.ROOT))) {
            if (args.length == 4) return List.of("on", "off"); if (args.length == 5) return List.of("30", "90", "180", "-90"); }
        if (args.length == 2) return manager.getAll().stream().map(ThreeDHologram::getId).toList();
        if (args.length == 3) return manager.get(args[1]).map(model -> { List<String> names = new ArrayList<>(model.getElements().keySet()); names.add("all"); return names; }).orElse(List.of());
        if (args.length == 5 && args[0].equalsIgnoreCase("hoverglow")) return List.of("#55ffff", "#ffff55", "#ff55ff");
        if (args.length == 4 && args[0].equalsIgnoreCase("hoverglow")) return List.of("on", "off");
        // Any other fourth argument: action types for interaction, otherwise hover text examples.
        if (args.length == 4) return args[0].equalsIgnoreCase("interaction") ? List.of("none", "message", "command", "sound") : List.of("off", "<yellow>Click me</yellow>");
        return List.of();
    }

    /**
     * Sets closed first so running and queued tasks stop, then stops the scheduler, resets shared
     * spins and each online player's packets before clearing all state, closing the store and
     * unregistering the listener.
     */
    @Override public synchronized void close() {
        closed = true; tasks.close(); spins.keySet().forEach(display -> display.animate(0, 1, 0, 0, 0)); spins.clear(); for (var player : Bukkit.getOnlinePlayers()) forget(player);
        hovers.clear(); viewerSpins.clear(); queued.clear(); clicks.clear(); budget.clear(); duplicate.clear(); settings.clear();
        store.close(); HandlerList.unregisterAll(this);
    }
}
