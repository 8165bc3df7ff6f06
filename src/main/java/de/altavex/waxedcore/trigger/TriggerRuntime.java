/*
 * Runs player-facing spatial triggers: definitions come from an asynchronous YAML store, each gets
 * a runtime entry with a resolved zone, and the zones are held in a spatial index so a player's
 * position only checks nearby triggers. A repeating global task refreshes entries from the store
 * every ten ticks and queues every online player for sampling every five ticks; move and teleport
 * events queue players as well. Each sample runs on the player's entity scheduler, feeds
 * membership and a condition context into the trigger's memory, raises a cancellable event when it
 * fires, then runs the configured action. The waxedtrigger subcommands change definitions through
 * the store, and each successful save schedules an early refresh. Once close sets the closed flag,
 * refresh, sample, queue and replies stop doing work.
 */
package de.altavex.waxedcore.trigger;

import de.altavex.waxedcore.api.OperationResult;
import de.altavex.waxedcore.api.WaxedSceneApi;
import de.altavex.waxedcore.bukkit.WaxedScheduler;
import de.altavex.waxedcore.command.CommandModel;
import de.altavex.waxedcore.command.TabHints;
import de.altavex.waxedcore.condition.ConditionEngine;
import de.altavex.waxedcore.event.SpatialTriggerEvent;
import de.altavex.waxedcore.interaction.InteractionZone;
import de.altavex.waxedcore.module.ModuleRegistry;
import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.scene.SceneActors;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Vec3;
import de.altavex.waxedcore.viewer.SpatialIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class TriggerRuntime implements Listener, AutoCloseable {
    /**
     * Pairs the world with the zone built from the anchor current at refresh time; record equality
     * lets refresh skip re-indexing when neither changed.
     */
    private record Resolved(UUID world, InteractionZone zone) {}

    /**
     * Runtime state for one trigger name, kept only while the stored definition stays equal, so
     * editing a trigger builds a new entry and resets its memory.
     */
    private static final class Entry {
        final TriggerDefinition definition;
        final SpatialTrigger memory;
        /**
         * Written by refresh and read by sample, which run from different scheduler tasks; null
         * means the trigger is disabled or failed to resolve.
         */
        volatile Resolved resolved;
        /**
         * Last logged failure message, used by failure to log each distinct message once; reset to
         * empty after a successful action.
         */
        volatile String error = "";
        /**
         * Incremented under the entry's lock in sample and only read for the info command.
         */
        long fired;

        Entry(TriggerDefinition definition) {
            this.definition = definition;
            // The memory is built from the zone at the stored anchor, while sample tests hits
            // against the resolved zone, so a moving bound actor never rebuilds the memory or
            // loses its cooldown state.
            memory = new SpatialTrigger(definition.zone(definition.anchor()), definition.mode(), definition.cooldown(),
                    definition.once(), TriggerDefinition.ENGINE, definition.conditions());
        }
    }

    /**
     * Trigger name to outline and the tick after which the outline stops.
     */
    private record Preview(String name, long until) {}

    private final JavaPlugin plugin;
    private final SceneActors actors;
    private final WaxedScheduler scheduler;
    private final AsyncYamlStore<TriggerDefinition> store;
    /**
     * Keyed by normalized trigger name, the same keys used in the store and the index.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final SpatialIndex<String> index = new SpatialIndex<>();
    /**
     * Per player, the trigger names they were inside at their last completed sample.
     */
    private final Map<UUID, Set<String>> inside = new ConcurrentHashMap<>();
    /**
     * Per player, every trigger whose memory was sampled for them, so quit can clear exactly those
     * memories.
     */
    private final Map<UUID, Set<String>> touched = new ConcurrentHashMap<>();
    private final Map<UUID, Preview> previews = new ConcurrentHashMap<>();
    /**
     * Players currently inside sample, so a sample cannot start again for a player while one is
     * still running.
     */
    private final Set<UUID> sampling = ConcurrentHashMap.newKeySet();
    /**
     * Players with an entity task pending, so the five-tick sweep and movement events collapse
     * into one sample.
     */
    private final Set<UUID> queued = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> previewTicks = new ConcurrentHashMap<>();
    /**
     * Count of global task runs since construction; cooldowns, preview expiry and draw throttling
     * are all measured in it.
     */
    private volatile long tick;
    private volatile boolean closed;

    public TriggerRuntime(JavaPlugin plugin, SceneActors actors) {
        this.plugin = plugin;
        this.actors = actors;
        scheduler = new WaxedScheduler(plugin);
        // Definitions live under the core data folder in a triggers directory, encoded by the
        // definition's codec.
        store = new AsyncYamlStore<>(ModuleRegistry.coreData(plugin).resolve("triggers"), TriggerDefinition.CODEC);
        // A failed load is logged once; a successful load still logs each definition the store
        // could not decode.
        store.ready().whenComplete((ignored, error) -> {
            if (error != null) {
                plugin.getLogger().severe("Triggers failed to load: " + error);
            } else {
                store.errors().forEach((name, failure) -> plugin.getLogger().severe("Trigger " + name + ": " + failure));
            }
        });
        // Listeners are registered before the repeating task starts, so movement can queue samples
        // even before the first refresh has filled the index.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        commands();
        // Runs every tick after a one-tick delay; the two modulo checks are offset so refresh runs
        // on ticks 1, 11, 21 and player sweeps on 5, 10, 15, and the index is filled before the
        // first sweep.
        scheduler.global(() -> {
            tick++;
            if (tick % 10L == 1L) {
                refresh();
            }
            if (tick % 5L == 0L) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    queue(player);
                }
            }
        }, 1L, 1L);
    }

    /**
     * Reconciles runtime entries with the store: drops removed names, reuses entries whose
     * definition is unchanged, and re-resolves each enabled trigger's zone against its current
     * anchor.
     */
    private void refresh() {
        if (closed) {
            return;
        }
        Set<String> names;
        try {
            // The store throws this while still loading; the pass is skipped and the next one ten
            // ticks later tries again.
            names = store.names();
        } catch (IllegalStateException loading) {
            return;
        }
        // Iterates a copy because entries are removed from the live map during the loop.
        for (String name : List.copyOf(entries.keySet())) {
            if (!names.contains(name)) {
                entries.remove(name);
                index.remove(name);
            }
        }
        // Caches one actor snapshot per binding for this pass, so several triggers bound to the
        // same actor see the same position.
        Map<String, RenderTransform> anchors = new HashMap<>();
        for (String name : names) {
            TriggerDefinition definition = store.get(name);
            // Keeping the old entry when the definition is equal preserves its memory, fire count
            // and last error across refreshes.
            Entry entry = entries.compute(name, (ignored, old) -> old != null
                    && old.definition.equals(definition) ? old : new Entry(definition));
            try {
                // A disabled trigger leaves the index and becomes unresolved; sample then keeps
                // existing membership unchanged for it.
                if (!definition.enabled()) {
                    entry.resolved = null;
                    index.remove(name);
                    continue;
                }
                // An empty binding means a fixed trigger at its stored anchor; otherwise the bound
                // actor is snapshotted, which can throw if it is missing.
                RenderTransform anchor = definition.binding().isEmpty() ? definition.anchor()
                        : anchors.computeIfAbsent(definition.binding(), actors::snapshot);
                Resolved next = new Resolved(anchor.world(), definition.zone(anchor));
                // The index is only rewritten when the world or zone actually changed.
                if (!next.equals(entry.resolved)) {
                    entry.resolved = next;
                    // Index radius is half the diagonal of the scaled dimensions; a 2 by 4 by 4
                    // box at scale 1 gives half extents 1, 2, 2 and radius 3.
                    double radius = Math.sqrt(definition.dimensions().multiply(anchor.transform().scale())
                            .multiply(0.5).lengthSquared());
                    index.put(name, next.world(), next.zone().transform().position(), radius);
                }
            } catch (RuntimeException error) {
                entry.resolved = null;
                index.remove(name);
                failure(name, entry, error);
            }
        }
    }

    /**
     * Tests the player's position against nearby triggers, lets each trigger's memory decide
     * whether to fire, runs the action for uncancelled fires, and stores the new inside set.
     */
    public void sample(Player player) {
        UUID id = player.getUniqueId();
        // A false from add means a sample for this player is already running; the finally block
        // always releases the slot.
        if (closed || !player.isOnline() || !sampling.add(id)) {
            return;
        }
        try {
            Location location = player.getLocation();
            Vec3 point = new Vec3(location.getX(), location.getY(), location.getZ());
            // Index hits only cover zones near the current point, so triggers the player was
            // inside last time are added below to let the memory see the leave.
            Set<String> candidates = new HashSet<>(index.query(location.getWorld().getUID(), point).ids());
            candidates.addAll(inside.getOrDefault(id, Set.of()));
            Set<String> nextInside = new HashSet<>();
            for (String name : candidates) {
                Entry entry = entries.get(name);
                // A trigger deleted since the last refresh is skipped and, by not entering
                // nextInside, drops out of the player's membership.
                if (entry == null) {
                    continue;
                }
                Resolved resolved = entry.resolved;
                if (resolved == null) {
                    // An unresolved trigger keeps the player's last membership, so its memory
                    // still sees the leave or the next enter once it resolves again.
                    if (inside.getOrDefault(id, Set.of()).contains(name)) nextInside.add(name);
                    continue;
                }
                // World is checked first because the zone test only compares coordinates.
                boolean hit = resolved.world().equals(location.getWorld().getUID())
                        && resolved.zone().contains(point);
                if (hit) {
                    nextInside.add(name);
                }
                // Recorded before the memory sees the sample, including misses, so quit also
                // forgets triggers the player merely passed near.
                touched.computeIfAbsent(id, uuid -> ConcurrentHashMap.newKeySet()).add(name);
                // Distance is measured from the zone centre in blocks, and gamemode uses the enum
                // name such as SURVIVAL, matching the condition keys offered by tab completion.
                ConditionEngine.Context context = new ConditionEngine.Context(id, Map.of(
                        "distance", Math.sqrt(point.subtract(resolved.zone().transform().position()).lengthSquared()),
                        "sneaking", player.isSneaking(),
                        "sprinting", player.isSprinting(),
                        "ground", player.isOnGround(),
                        "gamemode", player.getGameMode().name()));
                // The memory combines membership, mode, cooldown, the once flag and the conditions
                // at the current tick and returns true only when the trigger should fire now.
                if (entry.memory.sampleMembership(id, hit, tick, context)) {
                    SpatialTriggerEvent event = new SpatialTriggerEvent(name, id, entry.definition.mode());
                    Bukkit.getPluginManager().callEvent(event);
                    // A listener cancelling the event suppresses the action, but the memory has
                    // already counted the fire.
                    if (!event.isCancelled()) {
                        // Action failures are caught per trigger so one broken action does not
                        // stop the remaining candidates for this player.
                        try {
                            execute(player, entry.definition.action());
                            synchronized (entry) {
                                entry.fired++;
                            }
                            // Clearing the error lets the same failure be logged again if it comes
                            // back later.
                            entry.error = "";
                        } catch (RuntimeException error) {
                            failure(name, entry, error);
                        }
                    }
                }
            }
            // Stored as an immutable copy because quit and later samples read the set.
            inside.put(id, Set.copyOf(nextInside));
            // The outline is drawn from the sample so it follows the same per-player throttling
            // and entity task.
            preview(player, point);
        } finally {
            sampling.remove(id);
        }
    }

    /**
     * Records and logs a trigger failure unless it repeats the last logged message for that entry.
     */
    private void failure(String name, Entry entry, Throwable error) {
        // String.valueOf turns a null message into the text null, so the equality check never sees
        // null.
        String message = String.valueOf(error.getMessage());
        if (!message.equals(entry.error)) {
            entry.error = message;
            plugin.getLogger().warning("Trigger " + name + ": " + message);
        }
    }

    /**
     * Loads another plugin's service from the Bukkit services manager and turns its absence into
     * an error naming the missing type.
     */
    private <T> T service(Class<T> type) {
        T value = Bukkit.getServicesManager().load(type);
        if (value == null) {
            throw new IllegalStateException("Required module unavailable: " + type.getSimpleName());
        }
        return value;
    }

    /**
     * Checks at command time that actions depending on other modules can be resolved; other action
     * types pass without checks.
     */
    private void validate(TriggerDefinition.Action action) {
        switch (action.type()) {
            case "scene", "stopscene" -> service(WaxedSceneApi.class).snapshot(action.arguments().get(0));
            // The substring drops the first four characters, the length of the npc: prefix that
            // tab completion offers for state targets.
            case "state" -> service(NpcStateActions.class).validate(action.arguments().get(0).substring(4),
                    action.arguments().get(1));
            default -> {
            }
        }
    }

    /**
     * Runs a trigger's action for one player; an unknown type throws, which sample reports through
     * failure.
     */
    private void execute(Player player, TriggerDefinition.Action action) {
        List<String> arguments = action.arguments();
        switch (action.type()) {
            // Arguments were split on spaces by the command, so joining them with single spaces
            // rebuilds the text.
            case "message" -> player.sendMessage(String.join(" ", arguments));
            // The first argument is used as a sound key at volume 1 and pitch 1 at the player's
            // position.
            case "sound" -> player.playSound(player.getLocation(), arguments.get(0), 1F, 1F);
            // Runs as the player, so the player's own permissions apply.
            case "command" -> player.performCommand(String.join(" ", arguments));
            case "state" -> service(NpcStateActions.class).set(player, arguments.get(0).substring(4), arguments.get(1));
            // Scene play and stop finish asynchronously, so a scene failure is only logged here
            // and does not reach failure or clear the fire count.
            case "scene", "stopscene" -> {
                WaxedSceneApi api = service(WaxedSceneApi.class);
                CompletionStage<OperationResult> result = action.type().equals("scene")
                        ? api.play(arguments.get(0), player)
                        : api.stop(arguments.get(0), player);
                result.whenComplete((operation, error) -> {
                    if (error != null || !operation.successful()) {
                        plugin.getLogger().warning("Trigger scene action: " + (error != null
                                ? error.getMessage() : operation.message()));
                    }
                });
            }
            default -> throw new IllegalArgumentException("Unknown action: " + action.type());
        }
    }

    /**
     * Schedules one sample on the player's entity scheduler unless one is already pending.
     */
    private void queue(Player player) {
        if (closed || !queued.add(player.getUniqueId())) {
            return;
        }
        scheduler.entity(player, () -> {
            // Removed before sampling, so movement during the sample can queue the next one.
            queued.remove(player.getUniqueId());
            sample(player);
        });
    }

    /**
     * MONITOR with ignoreCancelled sees only moves that actually happen, after other plugins have
     * decided.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        // Moves that only turn the head do not change the position and queue nothing.
        if (event.hasChangedPosition()) {
            queue(event.getPlayer());
        }
    }

    /**
     * Every completed teleport queues a sample; the location is read when the sample runs.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void teleport(PlayerTeleportEvent event) {
        queue(event.getPlayer());
    }

    /**
     * Clears every per-player record so a rejoining player starts with fresh trigger memories.
     */
    @EventHandler
    public void quit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Only triggers recorded in touched are visited, which covers every memory sample has fed
        // for this player.
        for (String name : touched.getOrDefault(id, Set.of())) {
            Entry entry = entries.get(name);
            if (entry != null) {
                entry.memory.forget(id);
            }
        }
        touched.remove(id);
        inside.remove(id);
        previews.remove(id);
        previewTicks.remove(id);
        queued.remove(id);
    }

    /**
     * Draws a particle outline of the previewed trigger's zone for its player only, at most once
     * every five ticks.
     */
    private void preview(Player player, Vec3 point) {
        Preview preview = previews.get(player.getUniqueId());
        if (preview == null) {
            return;
        }
        // The default of -10 makes the first draw pass the five-tick throttle immediately.
        long last = previewTicks.getOrDefault(player.getUniqueId(), -10L);
        if (tick - last < 5L) {
            return;
        }
        previewTicks.put(player.getUniqueId(), tick);
        // Expiry is checked after recording the draw tick, so an expired preview is removed on its
        // next throttled pass.
        if (tick > preview.until()) {
            previews.remove(player.getUniqueId());
            return;
        }
        TriggerDefinition definition;
        try {
            // Reads the definition from the store rather than the runtime entry, so disabled or
            // unresolved triggers can still be previewed; a deleted one simply draws nothing.
            definition = store.get(preview.name());
        } catch (RuntimeException missing) {
            return;
        }
        RenderTransform anchor;
        try {
            // A bound trigger is drawn around the actor's live position; a missing actor ends this
            // draw silently.
            anchor = definition.binding().isEmpty() ? definition.anchor() : actors.snapshot(definition.binding());
        } catch (RuntimeException missing) {
            return;
        }
        InteractionZone zone = definition.zone(anchor);
        // Only draw the outline for players within 128 blocks of the zone centre.
        if (!anchor.world().equals(player.getWorld().getUID())
                || point.subtract(zone.transform().position()).lengthSquared() > 16384D) {
            return;
        }
        // Each shape uses 96 particles: 8 steps on 12 box edges, or 32 steps on 3 rings.
        Vec3 half = definition.dimensions().multiply(0.5D);
        // The box branch walks edges, while the cylinder and sphere branches walk circles.
        boolean box = definition.shape() == InteractionZone.Shape.BOX;
        for (int i = 0; i < (box ? 8 : 32); i++) {
            // Pi over 16 per step gives 32 steps around a full circle.
            double angle = i * Math.PI / 16D;
            for (int ring = 0; ring < (box ? 12 : 3); ring++) {
                Vec3 local;
                if (box) {
                    // f runs from -1 at i 0 to 1 at i 7; a and b take the four sign pairs from
                    // ring mod 4, and ring / 4 picks the axis the edge runs along.
                    double f = i / 7D * 2D - 1D, a = ring % 4 < 2 ? -1 : 1, b = ring % 2 == 0 ? -1 : 1;
                    local = switch (ring / 4) {
                        case 0 -> new Vec3(half.x() * f, half.y() * a, half.z() * b);
                        case 1 -> new Vec3(half.x() * a, half.y() * f, half.z() * b);
                        default -> new Vec3(half.x() * a, half.y() * b, half.z() * f);
                    };
                } else if (definition.shape() == InteractionZone.Shape.CYLINDER) {
                    // Three circles at the bottom, middle and top of the cylinder, since ring
                    // minus 1 is -1, 0 and 1.
                    local = new Vec3(Math.cos(angle) * half.x(), (ring - 1) * half.y(), Math.sin(angle) * half.z());
                } else {
                    // The sphere outline uses three circles, in the XY, XZ and YZ planes.
                    local = switch (ring) {
                        case 0 -> new Vec3(Math.cos(angle) * half.x(), Math.sin(angle) * half.y(), 0);
                        case 1 -> new Vec3(Math.cos(angle) * half.x(), 0, Math.sin(angle) * half.z());
                        default -> new Vec3(0, Math.cos(angle) * half.y(), Math.sin(angle) * half.z());
                    };
                }
                // Points are built in zone-local units and mapped through the zone transform, so
                // offset, rotation and scale show in the outline.
                Vec3 world = zone.transform().apply(local);
                // Spawned through the player rather than the world, so only this player sees the
                // particles.
                player.spawnParticle(Particle.END_ROD, world.x(), world.y(), world.z(), 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Commands that need a position reject console senders with a readable error.
     */
    private Player player(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        throw new IllegalArgumentException("Run this command in game");
    }

    /**
     * Sends replies through the scheduler because save answers from the store's completion
     * callback rather than the player's own task; nothing is sent after close.
     */
    private void reply(CommandSender sender, String text) {
        if (closed) {
            return;
        }
        if (sender instanceof Player player) {
            scheduler.entity(player, () -> player.sendMessage(text));
        } else {
            scheduler.global(() -> sender.sendMessage(text));
        }
    }

    /**
     * Applies a change to one stored definition, where returning null removes it, then schedules
     * an early refresh and reports the result to the sender.
     */
    private void save(CommandSender sender, String name,
                      UnaryOperator<TriggerDefinition> change) {
        store.update(name, change).whenComplete((ignored, error) -> {
            if (closed) {
                return;
            }
            if (error == null) {
                // Refreshing right away makes the change active without waiting up to ten ticks
                // for the next scheduled refresh.
                scheduler.global(this::refresh);
                reply(sender, "Saved trigger " + name);
            } else {
                // Unwraps one level of cause so the message thrown inside the change function
                // reaches the sender.
                reply(sender, "Trigger error: " + (error.getCause() == null ? error : error.getCause()).getMessage());
            }
        });
    }

    /**
     * Changes one named field through the definition's with method.
     */
    private void edit(CommandSender sender, String name, String field, Object value) {
        // The lookup checks the name before the asynchronous update starts, so a bad name fails
        // while the command is still running.
        store.get(name);
        // The null check covers a delete that landed between the lookup and the update.
        save(sender, name, old -> {
            if (old == null) {
                throw new IllegalStateException("Trigger was deleted");
            }
            return old.with(field, value);
        });
    }

    /**
     * Registers a subcommand under the waxed.admin.trigger permission with argument bounds, and
     * routes its tab completion to complete by subcommand name.
     */
    private void add(CommandModel model, String name, int min, int max, String usage,
                     BiConsumer<CommandSender, String[]> handler) {
        model.add(new CommandModel.Entry(name, "waxed.admin.trigger", min, max, usage, handler,
                (ignored, args) -> complete(name, args)));
    }

    /**
     * Suggests values from the subcommand name and how many arguments are typed; args excludes the
     * subcommand, so args[0] is the trigger name.
     */
    private List<String> complete(String name, String[] args) {
        try {
            // The create checks come before the generic first-argument case, so create suggests a
            // new name instead of the existing ones.
            if (name.equals("create") && args.length == 1) {
                return List.of("new_trigger");
            }
            if (name.equals("create") && args.length >= 4 && args.length <= 6) {
                return List.of("1", "2", "4", "8");
            }
            if (name.equals("cooldown") && args.length == 2) {
                return TabHints.TICKS;
            }
            if (name.equals("action") && args.length == 3 && args[1].equals("sound")) {
                return TabHints.sounds();
            }
            if (name.equals("condition") && args.length == 4) {
                return List.of("sneaking", "sprinting", "ground").contains(args[1]) ? TabHints.BOOLEAN
                        : args[1].equals("gamemode") ? Arrays.stream(GameMode.values())
                        .map(Enum::name).toList() : List.of("1", "2", "5", "10");
            }
            // Every other subcommand takes an existing trigger name first; this can throw while
            // the store loads, which the catch turns into no suggestions.
            if (args.length == 1 && !name.equals("create")) {
                return new ArrayList<>(store.names());
            }
            if (name.equals("create")) {
                if (args.length == 2) {
                    List<String> addresses = new ArrayList<>(actors.addresses());
                    addresses.add("here");
                    return addresses;
                }
                if (args.length == 3) {
                    return List.of("sphere", "box", "cylinder");
                }
            }
            // The second argument picks the field value or the condition and action kind for each
            // subcommand.
            if (args.length == 2) {
                return switch (name) {
                    case "mode" -> List.of("enter", "leave", "while_inside");
                    case "enable", "once" -> List.of("true", "false");
                    case "condition" -> List.of("distance", "sneaking", "sprinting", "ground", "gamemode");
                    case "action" -> List.of("message", "sound", "scene", "stopscene", "state", "command");
                    default -> List.of();
                };
            }
            if (name.equals("condition") && args.length == 3) {
                return List.of("eq", "ne", "gt", "ge", "lt", "le");
            }
            if (name.equals("action") && args.length == 3) {
                if (List.of("scene", "stopscene").contains(args[1])) {
                    return new ArrayList<>(service(WaxedSceneApi.class).scenes());
                }
                if (args[1].equals("state")) {
                    return actors.addresses().stream().filter(address -> address.startsWith("npc:")).toList();
                }
            }
        } catch (RuntimeException ignored) {
        }
        return List.of();
    }

    /**
     * Accepts only true or false in any case, because Boolean.parseBoolean would read any other
     * word as false.
     */
    private static boolean bool(String value) {
        if (!List.of("true", "false").contains(value.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Expected true or false");
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Builds the waxedtrigger subcommands; most check input before going through save or edit, and
     * reads use the store directly.
     */
    private void commands() {
        CommandModel model = new CommandModel();
        // Argument counts include name, anchor and shape before the sizes, so a sphere takes 4, a
        // cylinder 5 and a box 6.
        add(model, "create", 4, 6, "create <name> <here|npc:id|hologram:id|model:id> "
                + "<sphere radius|box width height depth|cylinder radius height>", (sender, a) -> {
            // The name is normalized by the store, and that normalized form is what the definition
            // is saved under.
            String name = AsyncYamlStore.name(a[0]);
            RenderTransform anchor = a[1].equals("here") ? RenderTransform.of(player(sender).getLocation(), 1D)
                    : actors.snapshot(a[1]);
            // valueOf throws for an unknown shape word, which fails the command.
            InteractionZone.Shape shape = InteractionZone.Shape.valueOf(a[2].toUpperCase(Locale.ROOT));
            int expected = switch (shape) {
                case SPHERE -> 4;
                case BOX -> 6;
                case CYLINDER -> 5;
            };
            if (a.length != expected) {
                throw new IllegalArgumentException("Incorrect dimensions for " + shape);
            }
            // Sphere and cylinder sizes are radii and get doubled into full widths: radius 3 gives
            // a 6 by 6 by 6 sphere, and radius 2 with height 5 gives a 4 by 5 by 4 cylinder.
            double x = Double.parseDouble(a[3]);
            Vec3 dimensions = switch (shape) {
                case SPHERE -> new Vec3(x * 2, x * 2, x * 2);
                case BOX -> new Vec3(x, Double.parseDouble(a[4]), Double.parseDouble(a[5]));
                case CYLINDER -> new Vec3(x * 2, Double.parseDouble(a[4]), x * 2);
            };
            // A here anchor gets an empty binding and stays fixed, while an actor address binds
            // the trigger to that actor; new triggers start in ENTER mode with a 20-tick cooldown,
            // no conditions, both flags false and no action.
            TriggerDefinition definition = new TriggerDefinition(anchor, a[1].equals("here") ? "" : a[1],
                    Vec3.ZERO, shape, dimensions, SpatialTrigger.Mode.ENTER, 20L, false, false, List.of(), null);
            // The existence check runs inside the store update, so it is checked against the
            // stored state the update actually replaces.
            save(sender, name, old -> {
                if (old != null) {
                    throw new IllegalArgumentException("Trigger already exists");
                }
                return definition;
            });
        });
        add(model, "list", 0, 0, "list", (sender, a) -> sender.sendMessage("Triggers: "
                + String.join(", ", store.names())));
        // Prints the stored definition, and the runtime fire count and last error only if refresh
        // has built an entry for it.
        add(model, "info", 1, 1, "info <name>", (sender, a) -> {
            TriggerDefinition s = store.get(a[0]);
            Entry entry = entries.get(a[0]);
            sender.sendMessage(a[0] + ": " + s.shape() + " " + s.mode() + " enabled="
                    + s.enabled() + " cooldown=" + s.cooldown() + " once=" + s.once());
            sender.sendMessage("Anchor: " + (s.binding().isEmpty() ? "fixed" : s.binding())
                    + "; action: " + s.action() + "; conditions: " + s.conditions());
            if (entry != null) {
                sender.sendMessage("Fired: " + entry.fired + "; error: " + entry.error);
            }
        });
        add(model, "delete", 1, 1, "delete <name>", (sender, a) -> {
            store.get(a[0]);
            // Returning null from the change function removes the definition; refresh then drops
            // its entry and index slot.
            save(sender, a[0], old -> null);
        });
        add(model, "action", 3, 100, "action <name> <message|sound|scene|stopscene|state|command> <arguments...>", (sender, a) -> {
            // The type is lower-cased to match execute's cases, and every argument after the type
            // is stored as is.
            TriggerDefinition.Action action = new TriggerDefinition.Action(a[1].toLowerCase(Locale.ROOT),
                    List.of(Arrays.copyOfRange(a, 2, a.length)));
            // Validation runs before the save, so a missing scene or state module stops the
            // command without touching the store.
            validate(action);
            edit(sender, a[0], "action", List.of(action.type(), action.arguments()));
        });
        // valueOf rejects unknown modes, and the enum name is what gets stored.
        add(model, "mode", 2, 2, "mode <name> <enter|leave|while_inside>", (sender, a) ->
                edit(sender, a[0], "mode", SpatialTrigger.Mode.valueOf(a[1].toUpperCase(Locale.ROOT)).name()));
        // The cooldown is in ticks, the same unit as the runtime tick counter.
        add(model, "cooldown", 2, 2, "cooldown <name> <ticks>", (sender, a) ->
                edit(sender, a[0], "cooldown", Long.parseLong(a[1])));
        add(model, "once", 2, 2, "once <name> <true|false>", (sender, a) ->
                edit(sender, a[0], "once", bool(a[1])));
        // Enabling checks now that an action exists, its modules resolve and any binding can be
        // snapshotted; disabling skips these checks.
        add(model, "enable", 2, 2, "enable <name> <true|false>", (sender, a) -> {
            boolean enable = bool(a[1]);
            TriggerDefinition s = store.get(a[0]);
            if (enable) {
                if (s.action() == null) {
                    throw new IllegalArgumentException("Set an action first");
                }
                validate(s.action());
                if (!s.binding().isEmpty()) {
                    actors.snapshot(s.binding());
                }
            }
            edit(sender, a[0], "enabled", enable);
        });
        // The offset is stored as three doubles in x, y, z order.
        add(model, "offset", 4, 4, "offset <name> <x> <y> <z>", (sender, a) ->
                edit(sender, a[0], "offset", List.of(
                        Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]))));
        // The condition is parsed and checked before the store is touched, then appended to the
        // existing list.
        add(model, "condition", 4, 4, "condition <name> <distance|sneaking|sprinting|ground|gamemode> <operator> <value>", (sender, a) -> {
            ConditionEngine.Condition condition = TriggerDefinition.condition(a[1], a[2], a[3]);
            store.get(a[0]);
            save(sender, a[0], old -> {
                if (old == null) {
                    throw new IllegalStateException("Trigger was deleted");
                }
                List<ConditionEngine.Condition> conditions = new ArrayList<>(old.conditions());
                conditions.add(condition);
                // Conditions are stored as maps of key, operator name and value, the form the with
                // method accepts.
                return old.with("conditions", conditions.stream().map(c -> Map.of(
                        "key", c.key(), "operator", c.operator().name(), "value", c.value())).toList());
            });
        });
        add(model, "clearconditions", 1, 1, "clearconditions <name>", (sender, a) ->
                edit(sender, a[0], "conditions", List.of()));
        // Starts a private outline of the named trigger for the calling player.
        add(model, "preview", 1, 1, "preview <name>", (sender, a) -> {
            store.get(a[0]);
            Player player = player(sender);
            // 200 ticks is ten seconds at the normal 20 ticks per second, matching the message
            // sent back.
            previews.put(player.getUniqueId(), new Preview(a[0], tick + 200L));
            sender.sendMessage("Private zone preview: 10 seconds");
        });
        // getCommand returns null when the command is not declared in plugin.yml, which this turns
        // into an immediate failure.
        PluginCommand command = Objects.requireNonNull(plugin.getCommand("waxedtrigger"));
        command.setExecutor(model);
        command.setTabCompleter(model);
    }

    @Override
    public void close() {
        // Set first so pending store callbacks, queued tasks and refreshes see the shutdown and
        // return early.
        closed = true;
        // The scheduler is closed before the maps are cleared, which stops the repeating refresh
        // and sweep before the state they read is emptied.
        scheduler.close();
        HandlerList.unregisterAll(this);
        store.close();
        entries.clear();
        index.clear();
        inside.clear();
        touched.clear();
        previews.clear();
        previewTicks.clear();
        queued.clear();
    }
}
