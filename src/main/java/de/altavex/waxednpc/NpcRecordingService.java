/*
 * Records a player's movement and actions tick by tick into named recordings kept in an
 * asynchronous YAML store, and replays them on player-shaped NPCs in two ways: as one shared
 * playback per NPC that every online player receives, or as per-viewer scene actors driven through
 * WaxedCore's SceneActors service. Commands lead either to the capture path (start, then stop or
 * cancel) or to the replay path (play, then control or end). A Capture samples on the recording
 * player's own scheduler. A Replay advances its clock on the global region scheduler and hands
 * frames to Recipients, which render them on each viewer's scheduler. Captures, pending saves and
 * in-flight saves are keyed by player UUID, replays by NPC id, and close() winds down captures,
 * replays and actors before the task scope and store.
 */
package de.altavex.waxednpc;

import de.altavex.waxedcore.event.NpcRecordingStartEvent;
import de.altavex.waxedcore.event.NpcRecordingStopEvent;
import de.altavex.waxedcore.network.Packets;
import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.recording.Playback;
import de.altavex.waxedcore.recording.Recording;
import de.altavex.waxedcore.recording.RecordingCodec;
import de.altavex.waxedcore.recording.RecordingDelivery;
import de.altavex.waxedcore.scene.SceneActors;
import de.altavex.waxedcore.scheduler.TaskScope;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Transform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

/**
 * Serves as the "/npc record" command handler, the SceneActors provider registered under "npc",
 * and the event listener. Its collections are concurrent because command handlers, listeners,
 * scheduler tasks and store callbacks reach them from different threads.
 */
final class NpcRecordingService implements Listener, SceneActors.Provider, AutoCloseable {
    private final WaxedNpcPlugin plugin;
    private final SceneActors actors;
    private final AsyncYamlStore<Recording> store;
    /**
     * A finished capture waits here until the store confirms the save, so a failed save can be
     * retried with stop without losing the frames.
     */
    private record Pending(String name, Recording recording) { }
    private final Map<UUID, Capture> captures = new ConcurrentHashMap<>();
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /**
     * UUIDs whose store update is in flight. finish adds the UUID before updating and the
     * completion callback removes it, so a second stop or a cancel is refused meanwhile.
     */
    private final Set<UUID> saving = ConcurrentHashMap.newKeySet();
    private final Set<Actor> sceneActors = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by NPC id. The putIfAbsent in play allows one shared playback per NPC.
     */
    private final Map<String, Replay> replays = new ConcurrentHashMap<>();
    /**
     * Issues the tickets that Capture and Replay bind their repeating tasks to; it is closed
     * during shutdown.
     */
    private final TaskScope tasks = new TaskScope();
    private final AutoCloseable registration;
    /**
     * Suggestions for the first argument in tab completion.
     */
    private static final List<String> COMMANDS = List.of("help", "start", "stop", "cancel", "play",
        "pause", "resume", "end", "clear", "loop", "speed", "list", "info");

    NpcRecordingService(WaxedNpcPlugin plugin) {
        this.plugin = plugin;
        // Construction fails with this message when no SceneActors service is registered.
        this.actors = Objects.requireNonNull(Bukkit.getServicesManager().load(SceneActors.class),
            "WaxedCore SceneActors missing");
        this.store = new AsyncYamlStore<>(plugin.getDataFolder().toPath().resolve("recordings"),
            new RecordingCodec());
        // The handle is kept so close() can unregister the provider.
        this.registration = actors.register("npc", this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Returns true on every path, so Bukkit never prints a usage line. Validation problems are
     * thrown as IllegalArgumentException or IllegalStateException and sent to the sender as text;
     * NumberFormatException is a subclass, so bad numbers land in the same catch.
     */
    boolean command(CommandSender sender, String[] args) {
        if (!sender.hasPermission("waxednpc.record") && !sender.hasPermission("waxednpc.admin")) {
            sender.sendMessage("No permission");
            return true;
        }
        try {
            if (args.length == 0 || args[0].equals("help")) {
                help(sender);
                return true;
            }
            String op = args[0].toLowerCase(Locale.ROOT);
            if (op.equals("list")) {
                // The TreeSet sorts the names alphabetically and drops any duplicates.
                sender.sendMessage("Recordings: " + String.join(", ", new TreeSet<>(store.names())));
                return true;
            }
            if (op.equals("info")) {
                if (args.length != 2) throw new IllegalArgumentException("Use /npc record info <recording>");
                Recording r = store.get(args[1]);
                sender.sendMessage(args[1] + ": " + r.duration() + " ticks · " + r.deltas().size()
                    + " deltas · " + r.events().size() + " events");
                return true;
            }
            if (op.equals("clear")) {
                if (args.length != 2) throw new IllegalArgumentException("Use /npc record clear <recording>");
                // Returning null from the updater removes the entry, and a missing name throws
                // inside the updater. Any failure arrives in whenComplete, where error() reports
                // its root cause.
                store.update(args[1], old -> {
                    if (old == null) throw new IllegalArgumentException("Recording not found");
                    return null;
                }).whenComplete((v, failure) -> reply(sender,
                    failure == null ? "Deleted recording: " + args[1] : error(failure)));
                return true;
            }
            // list, info and clear also work from the console. Everything below needs a Player,
            // because captures and replays are tied to a player's scheduler and world.
            if (!(sender instanceof Player player))
                throw new IllegalArgumentException("Run recording/playback commands as a player; console scenes require an explicit audience");
            switch (op) {
                case "start" -> {
                    if (args.length < 2 || args.length > 3)
                        throw new IllegalArgumentException("Use /npc record start <npc> [recording]");
                    // The recording name defaults to the NPC id, so "start guide" saves as
                    // "guide".
                    start(player, args[1], args.length == 3 ? args[2] : args[1]);
                }
                case "stop" -> {
                    if (args.length != 1) throw new IllegalArgumentException(
                        "Use /npc record stop to save; /npc record end <npc> stops replay");
                    finish(player);
                }
                case "cancel" -> {
                    if (args.length != 1) throw new IllegalArgumentException("Use /npc record cancel");
                    // Cancel is refused during a save so the pending entry cannot be removed under
                    // the completing update.
                    if (saving.contains(player.getUniqueId()))
                        throw new IllegalStateException("Save already in progress; wait for the result");
                    // Also discards a pending capture whose save failed. With nothing active it
                    // still reports success.
                    Capture c = captures.remove(player.getUniqueId());
                    if (c != null) c.cancel();
                    pending.remove(player.getUniqueId());
                    player.sendMessage("Recording cancelled");
                }
                case "play" -> {
                    if (args.length < 2 || args.length > 3)
                        throw new IllegalArgumentException("Use /npc record play <npc> [recording]");
                    play(player, args[1], args.length == 3 ? args[2] : args[1]);
                }
                case "pause", "resume", "end" -> {
                    if (args.length != 2)
                        throw new IllegalArgumentException("Use /npc record " + op + " <npc>");
                    Replay r = replay(player, args[1]);
                    // end closes the replay, which also removes it from replays. The other three
                    // go through Replay.control.
                    if (op.equals("end")) r.close(); else r.control(op, List.of());
                    player.sendMessage("Playback " + op + ": " + args[1]);
                }
                case "loop", "speed" -> {
                    if (args.length != 3)
                        throw new IllegalArgumentException("Use /npc record " + op + " <npc> <value>");
                    // Checks that the NPC is loaded and player-shaped and that the value is in
                    // range (loop true/false, speed above 0 up to 16) before the replay is looked
                    // up.
                    validate(args[1], op, List.of(args[2]));
                    replay(player, args[1]).control(op, List.of(args[2]));
                    player.sendMessage("Updated playback " + op);
                }
                default -> help(sender);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            sender.sendMessage(e.getMessage());
        }
        return true;
    }

    private void help(CommandSender sender) {
        sender.sendMessage(Component.text("━━ NPC Recording ━━", NamedTextColor.GOLD));
        for (String line : List.of("start <npc> [recording]", "stop", "cancel", "play <npc> [recording]",
            "pause <npc>", "resume <npc>", "end <npc>", "loop <npc> <true|false>",
            "speed <npc> <0.1..16>", "list", "info <recording>", "clear <recording>")) {
            // Each line is clickable and suggests only the text up to the first space: "pause
            // <npc>" suggests "/npc record pause " and "stop" suggests "/npc record stop ".
            sender.sendMessage(Component.text("/npc record " + line, NamedTextColor.AQUA)
                .clickEvent(ClickEvent.suggestCommand("/npc record "
                    + line.substring(0, line.indexOf(' ') < 0 ? line.length() : line.indexOf(' ')) + " ")));
        }
        sender.sendMessage("Captures: six equipment slots, equipment removal, poses, item-use flags, both arm swings and hurt animations.");
        sender.sendMessage("Stop saves a capture. End stops a replay. Playback is visible to all nearby players. Pause/resume/end/loop/speed control the shared replay.");
    }

    /**
     * The second argument offers recording names for clear and info and NPC ids for everything
     * else. The result is filtered case-insensitively by the prefix typed so far and sorted.
     */
    List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("waxednpc.record") && !sender.hasPermission("waxednpc.admin")) return List.of();
        List<String> options = List.of();
        if (args.length <= 1) options = COMMANDS;
        else if (args.length == 2) options = List.of("clear", "info").contains(args[0])
            ? new ArrayList<>(store.names()) : new ArrayList<>(ids());
        else if (args.length == 3) options = switch (args[0]) {
            case "play" -> new ArrayList<>(store.names());
            case "loop" -> List.of("true", "false");
            case "speed" -> List.of("0.5", "1", "2");
            // For start, only the fixed name "intro" is offered as a recording name.
            case "start" -> List.of("intro");
            default -> List.of();
        };
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList();
    }

    private void start(Player player, String npc, String name) {
        // Both calls run only for their checks and their results are discarded. base throws when
        // the NPC is not loaded or not player-shaped.
        AsyncYamlStore.name(name); base(npc);
        // This is an early check only. The save in finish checks the name again inside
        // store.update, because another capture may claim it in the meantime.
        if (store.names().contains(name))
            throw new IllegalArgumentException("Recording exists; use another name or clear it first");
        if (captures.containsKey(player.getUniqueId()) || pending.containsKey(player.getUniqueId()))
            throw new IllegalArgumentException("Finish/cancel your current recording first");
        // The configured seconds are clamped to 1..3600 and then converted at 20 ticks per second.
        // The default of 600 gives 12000 ticks, 0 gives 20 ticks and 7200 gives 72000 ticks.
        long limit = Math.max(1, Math.min(3600, plugin.getConfig().getLong("recording.max-duration-seconds", 600))) * 20L;
        Capture c = new Capture(player, name, limit);
        // The capture is registered before scheduling so listeners can queue events from the first
        // tick. cancel on a failure path removes it again through captures.remove(uuid, this).
        captures.put(player.getUniqueId(), c);
        try {
            // Runs every tick, starting one tick from now, on the player's own scheduler. The
            // retired callback cancels the capture when the entity can no longer run tasks.
            ScheduledTask task = player.getScheduler().runAtFixedRate(plugin, t -> c.tick(), () -> c.cancel(), 1L, 1L);
            if (task == null) { c.cancel(); throw new IllegalStateException("Player unavailable"); }
            // Binding lets ticket.cancel() stop this task when the capture finishes or is
            // cancelled.
            c.ticket.bind(task::cancel);
            Bukkit.getPluginManager().callEvent(new NpcRecordingStartEvent(name, player.getUniqueId()));
        } catch (RuntimeException e) {
            c.cancel();
            throw e;
        }
        player.sendMessage("Recording " + name + " · move and act · /npc record stop to save · limit "
            + (limit / 20L) + "s");
    }

    /**
     * State for one player's capture in progress. Its methods are synchronized because listener
     * callbacks, the tick task and command or quit handlers can call them on different threads.
     */
    private final class Capture {
        final Player player;
        final String name;
        final UUID world;
        final long limit;
        final PlayerRecordingCapture sampler = new PlayerRecordingCapture();
        final Recording.Builder builder;
        final TaskScope.Ticket ticket;
        /**
         * Events since the last sample, capped at 256. They are stamped tick + 1 and restamped
         * with the actual sample tick when they are written.
         */
        final List<Recording.Event> queued = new ArrayList<>();
        /**
         * The most recent sample, used by finish when the player cannot be sampled.
         */
        Map<String, String> last;
        long tick;
        boolean closed;

        Capture(Player player, String name, long limit) {
            this.player = player; this.name = name; this.limit = limit; world = player.getWorld().getUID();
            Map<String, String> start = sampler.sample(player); last = start;
            // Frame 0 is the starting sample with no events.
            builder = new Recording.Builder(start, limit, 100L); builder.sample(0, start, List.of());
            ticket = tasks.ticket();
        }

        synchronized void event(String type, Map<String, String> data) {
            // Events are dropped once the capture is closed or the queue holds 256.
            if (!closed && queued.size() < 256) queued.add(new Recording.Event(tick + 1, type, data));
        }

        synchronized void tick() {
            if (closed || !ticket.active()) return;
            try {
                // Logging out, changing world or reaching the limit saves the capture. With a
                // limit of 12000, sample 12000 is the last one and the next tick saves.
                if (!player.isOnline() || !player.getWorld().getUID().equals(world) || tick >= limit) {
                    // The outer finish re-enters this object's finish; Java monitors are
                    // reentrant, so holding the lock here does not block.
                    NpcRecordingService.this.finish(player); return;
                }
                tick++; Map<String, String> frame = sampler.sample(player); last = frame;
                builder.sample(tick, frame, queued.stream().map(e -> new Recording.Event(tick, e.type(), e.data())).toList());
                queued.clear();
                // Every 20 ticks the action bar shows elapsed and limit seconds, e.g. "40s /
                // 600s".
                if (tick % 20L == 0) player.sendActionBar(Component.text(
                    "Recording " + name + " · " + (tick / 20L) + "s / " + (limit / 20L) + "s", NamedTextColor.RED));
            } catch (RuntimeException e) { cancel(); reply(player, "Capture failed: " + e.getMessage()); }
        }

        /**
         * Closes the capture, stops its task, removes it from captures only if still mapped to
         * this instance, and returns the built recording.
         */
        synchronized Recording finish() {
            closed = true; ticket.cancel(); captures.remove(player.getUniqueId(), this);
            // Takes a fresh sample only when the current thread owns the player's region and the
            // player is online in the recorded world. Otherwise it reuses the last frame, e.g.
            // when a command runs from another thread.
            Map<String, String> finalFrame = Bukkit.isOwnedByCurrentRegion(player) && player.isOnline()
                && player.getWorld().getUID().equals(world) ? sampler.sample(player) : last;
            // Adds one closing frame only when below the limit and either events are queued or the
            // pose changed, so no frame ever goes past the limit.
            if (tick < limit && (!queued.isEmpty() || !last.equals(finalFrame))) {
                tick++;
                builder.sample(tick, finalFrame, queued.stream()
                    .map(e -> new Recording.Event(tick, e.type(), e.data())).toList());
            }
            Recording value = builder.finish();
            // The false flag marks a normal stop; cancel sends true.
            Bukkit.getPluginManager().callEvent(new NpcRecordingStopEvent(name, player.getUniqueId(), false));
            return value;
        }

        synchronized void cancel() {
            if (closed) return;
            // Once closed is set, tick and event do nothing more.
            closed = true; ticket.cancel(); captures.remove(player.getUniqueId(), this); builder.cancel();
            Bukkit.getPluginManager().callEvent(new NpcRecordingStopEvent(name, player.getUniqueId(), true));
        }
    }

    /**
     * Turns an active capture into a Pending and saves it. With no active capture, it retries an
     * earlier Pending whose save failed.
     */
    private void finish(Player player) {
        Capture c = captures.get(player.getUniqueId()); if (c != null) pending.put(player.getUniqueId(), new Pending(c.name, c.finish()));
        Pending p = pending.get(player.getUniqueId()); if (p == null) throw new IllegalArgumentException("No active recording");
        // A false result from add means a save for this player is already running.
        if (!saving.add(player.getUniqueId())) throw new IllegalStateException("Save already in progress");
        // The updater refuses to overwrite an existing name, so two captures cannot overwrite each
        // other's recording.
        store.update(p.name(), old -> {
            if (old != null) throw new IllegalArgumentException("Recording name already exists");
            return p.recording();
        }).whenComplete((v, e) -> {
            saving.remove(player.getUniqueId());
            // remove(uuid, p) drops only this exact entry. After a failure the Pending stays, so
            // running stop again retries the save.
            if (e == null) pending.remove(player.getUniqueId(), p);
            reply(player, e == null ? "Saved recording: " + p.name() + " (" + p.recording().duration()
                + " ticks)" : error(e) + "; use /npc record stop to retry or cancel");
        });
    }

    private void play(Player player, String id, String name) {
        // Besides the NPC checks, rejects recordings that contain events other than swing and
        // hurt.
        validate(id, "recording", List.of(name));
        // The reservation is taken first and released on every failure path below.
        SceneActors.Reservation reservation = actors.reserve("npc:" + id);
        Replay replay;
        try {
            replay = new Replay(id, player, store.get(name), reservation);
        } catch (RuntimeException error) {
            reservation.close();
            throw error;
        }
        // Only one replay can run per NPC. Closing the losing replay releases its reservation, and
        // its replays.remove(id, this) leaves the running replay in place.
        if (replays.putIfAbsent(id, replay) != null) {
            replay.close();
            throw new IllegalArgumentException("Playback already running; end it first");
        }
        try {
            plugin.stopNavigation(id);
            // Ticks every tick on the global region scheduler. Each tick only advances the clock
            // and queues frames; rendering happens on each viewer's scheduler.
            ScheduledTask task = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> replay.tick(), 1L, 1L);
            replay.ticket.bind(task::cancel);
        } catch (RuntimeException error) {
            // close removes the entry from replays and releases the reservation.
            replay.close();
            throw error;
        }
        player.sendMessage("Playing " + name + " on " + id + " for all nearby players · /npc record end " + id);
    }

    private Replay replay(Player player, String id) {
        Replay r = replays.get(id);
        if (r == null) throw new IllegalArgumentException("No playback for this NPC");
        return r;
    }

    /**
     * Shared playback of one recording on one NPC: a single clock whose frames fan out to one
     * Recipient per online player.
     */
    private final class Replay implements AutoCloseable {
        final String id;
        final Player owner;
        final Recording recording;
        final Playback clock;
        final PacketNpc base;
        /**
         * Recorded positions are rendered as offsets from this location, which is taken from the
         * NPC when playback begins.
         */
        final Location anchor;
        final double range;
        final Packets.Profile profile;
        final SceneActors.Reservation reservation;
        final TaskScope.Ticket ticket;
        final Map<UUID, Recipient> recipients = new ConcurrentHashMap<>();
        /**
         * first makes the opening tick advance by 0, so the tick-0 frame is shown. finished is set
         * from the frame, and the tick after an ended frame closes the replay.
         */
        boolean first = true, finished;
        /**
         * Volatile because Recipient tasks read it on player threads without holding the replay's
         * lock.
         */
        volatile boolean closed;

        Replay(String id, Player owner, Recording recording, SceneActors.Reservation reservation) {
            this.id = id; this.owner = owner; this.recording = recording; this.reservation = reservation;
            clock = new Playback(recording); base = base(id); anchor = base.location();
            range = plugin.recordingRange(id); profile = plugin.recordingProfile(id); ticket = tasks.ticket();
        }

        /**
         * Synchronized with tick so clock changes never interleave with an advance.
         */
        synchronized void control(String action, List<String> args) {
            if (closed) throw new IllegalStateException("Playback ended");
            switch (action) {
                case "pause" -> clock.pause();
                case "resume" -> clock.resume();
                // parseBoolean yields false for anything other than "true", case-insensitively;
                // the command path has already validated the value.
                case "loop" -> clock.loop(Boolean.parseBoolean(args.getFirst()));
                case "speed" -> clock.speed(Double.parseDouble(args.getFirst()));
                default -> throw new IllegalArgumentException("Unknown playback control");
            }
        }

        synchronized void tick() {
            if (closed || !ticket.active()) return;
            try {
                // Compared by identity, so playback ends when the NPC is unloaded or replaced by
                // another instance.
                if (finished || plugin.recordingBase(id) != base) { close(); return; }
                Playback.Frame frame = clock.advance(first ? 0 : 1);
                first = false; finished = frame.ended();
                // A Recipient is created for every online player whatever their world; world and
                // range filtering happen in consume and render.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    Recipient recipient = recipients.computeIfAbsent(player.getUniqueId(), u -> new Recipient(player));
                    recipient.offer(frame);
                }
            } catch (RuntimeException error) { close(); reply(owner, error(error)); }
        }

        /**
         * Idempotent. It stops the global task, asks each recipient to release its lease, and only
         * then closes the reservation the leases were opened on.
         */
        @Override public synchronized void close() {
            if (closed) return; closed = true; ticket.cancel(); replays.remove(id, this);
            for (Recipient recipient : recipients.values()) recipient.requestClose();
            reservation.close();
        }

        private final class Recipient {
            final Player player;
            final UUID uuid;
            final RecordingDelivery delivery = new RecordingDelivery();
            /**
             * Guards against scheduling more than one consume task per player at a time; frames
             * offered meanwhile wait in delivery.
             */
            final AtomicBoolean queued = new AtomicBoolean();
            SceneActors.Actor lease;
            RecordedPlayerView view;
            boolean retired;

            Recipient(Player player) { this.player = player; uuid = player.getUniqueId(); }
            void offer(Playback.Frame frame) { delivery.offer(frame); schedule(); }

            void schedule() {
                if (!queued.compareAndSet(false, true)) return;
                try {
                    // After consuming, the flag is cleared. If the replay closed meanwhile, the
                    // lease is released on this thread, which owns the player.
                    ScheduledTask task = player.getScheduler().run(plugin, t -> {
                        try { consume(); } finally {
                            queued.set(false);
                            if (closed) release();
                        }
                    }, this::retire);
                    // A null task means the player entity cannot run tasks, so the recipient
                    // retires.
                    if (task == null) retire();
                } catch (RuntimeException unavailable) { retire(); }
            }

            synchronized void consume() {
                if (retired || closed || !player.isOnline()) { release(); return; }
                // A null frame means there is nothing new to render.
                Playback.Frame frame = delivery.poll(); if (frame == null) return;
                // A player in another world loses the lease but stays a recipient, so a later
                // frame opens a new lease if they come back.
                if (!player.getWorld().equals(anchor.getWorld())) { release(); return; }
                try {
                    // The lease is opened on the first frame. Its factory creates the view and
                    // hides the NPC's normal rendering for this player, and closing the lease
                    // undoes both.
                    if (lease == null) lease = reservation.open(player, () -> {
                        view = new RecordedPlayerView(player, profile, base); base.suppressPlayback(player, true);
                        return new SceneActors.Actor() {
                            @Override
                            public void apply(String action, List<String> args) {
                                throw new UnsupportedOperationException("Shared recording controls its frame");
                            }

                            @Override
                            public void close() {
                                try {
                                    // A retired recipient abandons the view instead of closing it;
                                    // suppression is lifted either way.
                                    if (retired) {
                                        view.abandon();
                                    } else {
                                        view.close();
                                    }
                                } finally {
                                    base.suppressPlayback(player, false);
                                }
                            }
                        };
                    });
                    // A frame at x=12 from a recording that started at x=10, with the anchor at
                    // x=100, renders at x=102.
                    Map<String, String> state = frame.snapshot();
                    // Recorded positions are replayed relative to the NPC's anchor
                    Location at = anchor.clone().add(number(state, "x") - number(recording.start(), "x"),
                        number(state, "y") - number(recording.start(), "y"),
                        number(state, "z") - number(recording.start(), "z"));
                    // Yaw and pitch are absolute recorded values, falling back to the anchor's
                    // when the key is missing.
                    at.setYaw((float) number(state, "yaw", anchor.getYaw()));
                    at.setPitch((float) number(state, "pitch", anchor.getPitch()));
                    view.render(at, state, frame.events(), true, range);
                } catch (RuntimeException error) { close(); reply(owner, error(error)); }
            }

            /**
             * Closing delivery stops further frames. The lease is released directly when this
             * thread owns the player's region, otherwise by a scheduled task whose finally sees
             * closed; with the plugin disabled the recipient retires instead.
             */
            void requestClose() {
                delivery.close();
                if (Bukkit.isOwnedByCurrentRegion(player)) release();
                else if (plugin.isEnabled()) schedule();
                else retire();
            }

            /**
             * Permanent. It removes itself from recipients only if still mapped to this instance.
             */
            synchronized void retire() {
                retired = true; delivery.close(); release(); queued.set(false); recipients.remove(uuid, this);
            }

            /**
             * After the lease closes, the NPC's state is restored for the player only if they
             * still qualify: not retired, plugin enabled, online, same NPC, same world and within
             * range. With range 48, that means distanceSquared is at most 2304.
             */
            synchronized void release() {
                if (lease == null) return;
                try { lease.close(); } finally { lease = null; view = null; }
                if (!retired && plugin.isEnabled() && player.isOnline() && plugin.recordingBase(id) == base
                    && player.getWorld().equals(anchor.getWorld())
                    && player.getLocation().distanceSquared(anchor) <= range * range)
                    plugin.restoreState(player, base);
            }
        }
    }

    @Override public Set<String> ids() { return plugin.recordingIds(); }
    /**
     * Every NPC-facing path resolves the NPC here, so missing and non-player-shaped NPCs fail with
     * the same messages.
     */
    private PacketNpc base(String id) {
        PacketNpc base = plugin.recordingBase(id);
        if (base == null) throw new IllegalArgumentException("NPC not loaded: " + id);
        if (!base.playerShaped())
            throw new IllegalArgumentException("Player recording currently requires a PLAYER/MANNEQUIN NPC");
        return base;
    }
    /**
     * True only when the NPC is loaded and the viewer is one of its viewers.
     */
    @Override public boolean visible(Player viewer, String id) {
        PacketNpc npc = plugin.recordingBase(id); return npc != null && npc.isViewer(viewer);
    }
    /**
     * Uses the viewer-specific interaction location, while snapshot below uses the NPC location
     * with pitch set to 0.
     */
    @Override public RenderTransform liveSnapshot(Player viewer, String id) {
        PacketNpc npc = plugin.recordingBase(id);
        if (npc == null) throw new IllegalArgumentException("NPC unavailable");
        return RenderTransform.of(npc.interactionLocation(viewer), plugin.graphScale(id));
    }
    @Override public RenderTransform snapshot(String id) {
        PacketNpc npc = plugin.recordingBase(id);
        if (npc == null) throw new IllegalArgumentException("NPC unavailable");
        Location at = npc.location(); at.setPitch(0F);
        return RenderTransform.of(at, plugin.graphScale(id));
    }
    @Override public void refresh(String id) { plugin.graphRefresh(id); }
    /**
     * Recording names are offered only for the single argument of "recording".
     */
    @Override public List<String> complete(String id, String action, List<String> args) {
        return action.equals("recording") && args.size() == 1 ? new ArrayList<>(store.names()) : List.of();
    }
    /**
     * Only checks and never changes state. The NPC is checked first, then the arguments for each
     * action; unknown actions throw.
     */
    @Override public void validate(String id, String action, List<String> args) {
        base(id);
        switch (action) {
            case "transform" -> RenderTransform.humanoid(RenderTransform.parse(args));
            case "recording" -> {
                if (args.size() != 1) throw new IllegalArgumentException("recording npc:<id> <recordingName>");
                Recording r = store.get(args.getFirst());
                for (Recording.Event e : r.events())
                    if (!Set.of("swing", "hurt").contains(e.type()))
                        throw new IllegalArgumentException("Unsupported recording event: " + e.type());
            }
            case "move" -> {
                if (args.size() != 3 && args.size() != 4)
                    throw new IllegalArgumentException("move npc:<id> <dx> <dy> <dz> [ticks]");
                // Double.isFinite rejects values such as "NaN" or "Infinity" that parse
                // successfully.
                for (String v : args) if (!Double.isFinite(Double.parseDouble(v)))
                    throw new IllegalArgumentException("Finite movement values required");
                // Fractional tick counts are allowed, e.g. 0.5 or 12000.
                if (args.size() == 4 && (Double.parseDouble(args.get(3)) < 0 || Double.parseDouble(args.get(3)) > 12_000))
                    throw new IllegalArgumentException("Movement ticks must be 0..12000");
            }
            case "show", "hide" -> { if (!args.isEmpty()) throw new IllegalArgumentException("show/hide takes no arguments"); }
            // Only the exact lowercase strings are accepted.
            case "loop" -> { if (args.size() != 1 || !List.of("true", "false").contains(args.getFirst()))
                throw new IllegalArgumentException("Use true or false"); }
            case "speed" -> {
                if (args.size() != 1) throw new IllegalArgumentException("Specify speed");
                double speed = Double.parseDouble(args.getFirst());
                // 16 is accepted; 0, negative values and 16.5 are rejected.
                if (!Double.isFinite(speed) || speed <= 0 || speed > 16)
                    throw new IllegalArgumentException("Speed must be >0 and <=16");
            }
            default -> throw new IllegalArgumentException("Unsupported NPC scene action: " + action);
        }
    }
    /**
     * Open actors are tracked so close() can shut them at shutdown.
     */
    @Override public SceneActors.Actor open(Player viewer, String id) {
        Actor actor = new Actor(viewer, id, base(id)); sceneActors.add(actor); return actor;
    }

    /**
     * One viewer's scene actor. It renders a recording, a scripted move or a fixed editor
     * transform, advanced by the amounts of ticks passed to advance.
     */
    private final class Actor implements SceneActors.Actor {
        final Player viewer; final String id; final PacketNpc base; final Location anchor;
        final RecordedPlayerView view; final double range;
        /**
         * Once set, editorTransform fixes the rendered location in advance, whatever playback or
         * move offsets are active.
         */
        Transform editorTransform; Map<String, String> frame = Map.of(); Recording recording; Playback playback;
        Vector offset = new Vector(), moveFrom, moveTo;
        /**
         * remainder carries fractional ticks between advance calls.
         */
        double moveElapsed, moveDuration, remainder; boolean visible = true, closed, ended, firstFrame;
        double speed = 1; boolean loop;
        Actor(Player viewer, String id, PacketNpc base) {
            plugin.stopNavigation(id);
            this.viewer = viewer; this.id = id; this.base = base; this.anchor = base.location();
            this.range = plugin.recordingRange(id);
            // The world check runs before the view is created and suppression is applied, so a
            // rejected actor has nothing to undo.
            if (!viewer.getWorld().equals(anchor.getWorld()))
                throw new IllegalArgumentException("NPC must be in the viewer's world");
            view = new RecordedPlayerView(viewer, plugin.recordingProfile(id), base);
            base.suppressPlayback(viewer, true);
        }
        @Override public synchronized void apply(String action, List<String> args) {
            // Validation runs first, so bad arguments leave the actor's state untouched.
            validate(id, action, args);
            switch (action) {
                case "transform" -> {
                    // Clears playback and any move; the frame then carries only the scale.
                    editorTransform = RenderTransform.parse(args); playback = null; moveTo = null;
                    frame = Map.of("scale", Double.toString(editorTransform.scale().x()));
                }
                case "recording" -> {
                    // A fresh Playback adopts the actor's current speed and loop settings and
                    // resets the offset to the recording's start.
                    recording = store.get(args.getFirst()); playback = new Playback(recording);
                    playback.speed(speed); playback.loop(loop); frame = recording.start();
                    ended = false; firstFrame = true; remainder = 0; moveTo = null; offset.zero();
                }
                case "move" -> {
                    playback = null; moveFrom = offset.clone();
                    moveTo = new Vector(Double.parseDouble(args.get(0)), Double.parseDouble(args.get(1)),
                        Double.parseDouble(args.get(2)));
                    moveDuration = args.size() == 4 ? Double.parseDouble(args.get(3)) : 0;
                    // A duration of 0 jumps to the target at once.
                    moveElapsed = 0; if (moveDuration == 0) offset = moveTo.clone();
                }
                case "hide" -> visible = false;
                case "show" -> visible = true;
                case "loop" -> { loop = Boolean.parseBoolean(args.getFirst()); if (playback != null) playback.loop(loop); }
                case "speed" -> { speed = Double.parseDouble(args.getFirst()); if (playback != null) playback.speed(speed); }
            }
        }
        @Override public synchronized void advance(double ticks) {
            if (closed) return;
            if (plugin.recordingBase(id) != base || !viewer.getWorld().equals(anchor.getWorld()))
                throw new IllegalStateException("NPC changed or viewer left its world");
            List<Recording.Event> events = List.of();
            if (playback != null) {
                // Fractional ticks accumulate: two calls with 0.5 advance by 0 and then by 1. The
                // first call after loading a recording adds 0, so frame 0 is shown.
                remainder += firstFrame ? 0 : ticks; firstFrame = false; long elapsed = (long) remainder;
                remainder -= elapsed; Playback.Frame next = playback.advance(elapsed);
                frame = next.snapshot(); events = next.events(); ended = next.ended();
                // The offset is the frame's position relative to the recording's start.
                offset = new Vector(number(frame, "x") - number(recording.start(), "x"),
                    number(frame, "y") - number(recording.start(), "y"),
                    number(frame, "z") - number(recording.start(), "z"));
            } else if (moveTo != null) {
                // Linear interpolation. Moving from (0,0,0) to (4,0,0) over 20 ticks gives factor
                // 0.25 after 5 ticks, which is x=1.
                moveElapsed += ticks; double factor = moveDuration == 0 ? 1 : Math.min(1, moveElapsed / moveDuration);
                offset = moveFrom.clone().multiply(1 - factor).add(moveTo.clone().multiply(factor));
            }
            Location at = anchor.clone().add(offset);
            // In move mode the frame is left from the last recording or transform, so yaw and
            // pitch come from there.
            at.setYaw((float) number(frame, "yaw", anchor.getYaw()));
            at.setPitch((float) number(frame, "pitch", anchor.getPitch()));
            // The editor transform replaces the location entirely but keeps the anchor's pitch.
            if (editorTransform != null) {
                at = new RenderTransform(anchor.getWorld().getUID(), editorTransform).location();
                at.setPitch(anchor.getPitch());
            }
            view.render(at, frame, events, visible, range);
        }
        /**
         * Idempotent. The view closes and suppression is lifted first; the state restore then runs
         * on the viewer's scheduler under the same checks as Recipient.release.
         */
        @Override public synchronized void close() {
            if (closed) return; closed = true; sceneActors.remove(this);
            try { view.close(); } finally { base.suppressPlayback(viewer, false); }
            if (plugin.isEnabled()) viewer.getScheduler().run(plugin, t -> {
                if (plugin.recordingBase(id) == base && viewer.isOnline() && viewer.getWorld().equals(anchor.getWorld())
                    && viewer.getLocation().distanceSquared(anchor) <= range * range)
                    plugin.restoreState(viewer, base);
            }, null);
        }
    }

    /**
     * A missing key reads as 0.
     */
    private static double number(Map<String, String> m, String key) { return number(m, key, 0); }
    private static double number(Map<String, String> m, String key, double fallback) {
        double value = Double.parseDouble(m.getOrDefault(key, Double.toString(fallback)));
        // Rejects NaN, infinities and any magnitude above 30,000,000.
        if (!Double.isFinite(value) || Math.abs(value) > 30_000_000)
            throw new IllegalArgumentException("Invalid recording coordinate/rotation");
        return value;
    }

    /**
     * MONITOR priority with ignoreCancelled records only swings that went through. Animation type
     * names containing "OFF" count as the off hand.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void swing(PlayerAnimationEvent e) {
        Capture c = captures.get(e.getPlayer().getUniqueId());
        if (c != null) c.event("swing", Map.of("hand", e.getAnimationType().name().contains("OFF") ? "off" : "main"));
    }
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void hurt(EntityDamageEvent e) {
        // Only damage with a positive final amount queues a hurt event.
        if (e.getEntity() instanceof Player p && e.getFinalDamage() > 0) {
            Capture c = captures.get(p.getUniqueId()); if (c != null) c.event("hurt", Map.of());
        }
    }
    @EventHandler public void quit(PlayerQuitEvent e) { leave(e.getPlayer()); }
    @EventHandler public void world(PlayerChangedWorldEvent e) { leave(e.getPlayer()); }
    /**
     * An active capture is saved just as with stop, and the player is retired from every running
     * replay.
     */
    private void leave(Player p) {
        if (captures.containsKey(p.getUniqueId())) finish(p);
        for (Replay r : replays.values()) {
            Replay.Recipient recipient = r.recipients.remove(p.getUniqueId());
            if (recipient != null) recipient.retire();
        }
    }
    /**
     * Reports the innermost cause, so a wrapper around "Recording name already exists" yields
     * "Failed: Recording name already exists".
     */
    private static String error(Throwable e) {
        while (e.getCause() != null) e = e.getCause(); return "Failed: " + e.getMessage();
    }
    /**
     * Sends through the player's or the global scheduler so it can be called from store callbacks
     * on any thread; messages are dropped once the plugin is disabled.
     */
    private void reply(CommandSender sender, String message) {
        if (!plugin.isEnabled()) return;
        if (sender instanceof Player p) p.getScheduler().run(plugin, t -> p.sendMessage(message), null);
        else Bukkit.getGlobalRegionScheduler().run(plugin, t -> sender.sendMessage(message));
    }
    @Override public void close() {
        // A copy is iterated because finish removes entries from captures. Saves started here are
        // issued before the store is closed below.
        for (Capture c : List.copyOf(captures.values())) finish(c.player);
        for (Replay r : replays.values()) r.close();
        for (Actor a : List.copyOf(sceneActors)) a.close();
        // The task scope and the store close only after captures, replays and actors have been
        // wound down.
        tasks.close(); store.close();
        try { registration.close(); } catch (Exception e) { plugin.getLogger().warning(e.getMessage()); }
        HandlerList.unregisterAll(this);
    }
}
