/*
 * Keeps each NPC's persisted pose definition (base pose, saved per-viewer poses, ordered
 * transition rules) in an async YAML store. It mirrors that definition into one in-memory
 * RuntimeState per NPC id, which tracks each viewer's current pose. render is the per-viewer path:
 * it loads the definition, creates, reuses or rebases the runtime state, evaluates transition
 * rules from distance, sneaking and elapsed time, and hands the resulting pose to the NPC.
 * Commands and trigger actions either set a temporary pose on the runtime state or persist changes
 * through save. save rebuilds the runtime state once the store write completes and then schedules
 * a viewer refresh.
 */
package de.altavex.waxednpc;

import de.altavex.waxedcore.condition.ConditionEngine;
import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.state.PropertyLayers;
import de.altavex.waxedcore.state.StateMachine;
import de.altavex.waxedcore.trigger.NpcStateActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Cached persisted state, per-player renderer assignment, and safe mutation commands. */
final class NpcStateService implements AutoCloseable {
    /**
     * A transition: when the viewer's current pose equals from and the condition holds, the viewer
     * moves to to.
     */
    record Rule(NpcPoseState from, NpcPoseState to, ConditionEngine.Condition condition) {}

    record Definition(NpcPoseState state, Map<UUID, NpcPoseState> players, List<Rule> rules) {
        /**
         * Copies both collections into unmodifiable ones, so later changes to the caller's map or
         * list do not alter a definition. It also caps rules at 64; decode and every save update
         * build through here, so a 65th rule is refused either way.
         */
        Definition { players = Map.copyOf(players); rules = List.copyOf(rules);
            if (rules.size() > 64) throw new IllegalArgumentException("Maximum 64 transitions per NPC"); }
        /**
         * Used when an NPC has no stored file: IDLE base, no saved viewers, no rules.
         */
        static Definition empty() { return new Definition(NpcPoseState.IDLE, Map.of(), List.of()); }
    }

    /**
     * Shared condition registry; each registered key reads the same-named entry from the facts map
     * that RuntimeState.evaluate builds, so a rule on distance compares against the viewer's
     * distance to the NPC.
     */
    static final ConditionEngine CONDITIONS = new ConditionEngine();
    static final AsyncYamlStore.Codec<Definition> CODEC;
    static { CONDITIONS.register("distance", ConditionEngine.Type.NUMBER, c -> c.facts().get("distance"));
        CONDITIONS.register("sneaking", ConditionEngine.Type.BOOLEAN, c -> c.facts().get("sneaking"));
        CONDITIONS.register("elapsed", ConditionEngine.Type.NUMBER, c -> c.facts().get("elapsed")); }

    static {
        CODEC = new AsyncYamlStore.Codec<>() {
            @Override public Map<String, Object> encode(Definition d) {
                Map<String, String> players = new LinkedHashMap<>();
                // Players are stored keyed by UUID text with pose names as values, the form decode
                // reads back.
                d.players.forEach((id, state) -> players.put(id.toString(), state.name()));
                // Each rule becomes a map of from, to, key, operator and value; value is written
                // as its typed object, so a boolean or number is what decode later validates.
                return Map.of("state", d.state.name(), "players", players, "transitions", d.rules.stream().map(r ->
                        java.util.Map.<String, Object>of("from", r.from.name(), "to", r.to.name(), "key", r.condition.key(),
                                "operator", r.condition.operator().name(), "value", r.condition.value())).toList());
            }
            // Missing players, transitions or state keys decode to empty or IDLE. A malformed
            // UUID, unknown operator, missing rule field or failed validation throws, so no
            // partial definition is returned.
            @Override public Definition decode(Map<String, Object> map) {
                Map<UUID, NpcPoseState> players = new HashMap<>();
                AsyncYamlStore.map(map.getOrDefault("players", Map.of())).forEach((id, state) ->
                        players.put(UUID.fromString(id), NpcPoseState.parse(state.toString())));
                List<Rule> rules = new ArrayList<>();
                for (Object raw : (List<?>) map.getOrDefault("transitions", List.of())) {
                    Map<String,Object> r = AsyncYamlStore.map(raw);
                    ConditionEngine.Condition c = new ConditionEngine.Condition(r.get("key").toString(),
                            ConditionEngine.Operator.valueOf(r.get("operator").toString()), r.get("value"));
                    // Applies the same CONDITIONS.validate check that parseCondition applies to
                    // rules typed in a command.
                    CONDITIONS.validate(c);
                    rules.add(new Rule(NpcPoseState.parse(r.get("from").toString()), NpcPoseState.parse(r.get("to").toString()), c));
                }
                return new Definition(NpcPoseState.parse(map.getOrDefault("state", "IDLE").toString()), players, rules);
            }
        };
    }

    /**
     * Evaluation state for one NPC, built from one Definition. Its methods are synchronized on the
     * instance because render, commands and save completions may reach it from different threads.
     */
    static final class RuntimeState {
        final Definition definition;
        final PropertyLayers layers = new PropertyLayers();
        final StateMachine machine;
        /**
         * Nanosecond time at which each viewer entered its current pose; the elapsed fact is
         * measured from it.
         */
        final Map<UUID, Long> entered = new HashMap<>();
        /**
         * Every pose set through setPlayer for a viewer, whether saved, temporary or reached by a
         * transition; rebase copies these into the replacement state.
         */
        final Map<UUID, NpcPoseState> overrides = new HashMap<>();
        RuntimeState(Definition definition) {
            this.definition = definition;
            // One machine state per pose value, each exposing a state property; the machine shares
            // this layers object and its two callbacks do nothing.
            machine = new StateMachine("npc-state", CONDITIONS, layers, () -> {}, (old, next) -> {});
            for (NpcPoseState state : NpcPoseState.values())
                machine.define(new StateMachine.State(state.name(), Map.of("state", state.name())));
            machine.set(definition.state.name());
            // Saved per-viewer poses are applied up front, which also stamps their entered time.
            definition.players.forEach(this::setPlayer);
        }
        /**
         * Writes the pose into the viewer's PLAYER layer and restarts its clock, so a rule on
         * elapsed counts from the last pose change.
         */
        synchronized void setPlayer(UUID id, NpcPoseState state) {
            overrides.put(id, state);
            layers.set(id, PropertyLayers.Layer.PLAYER, "player:" + id, "state", state.name(), true);
            entered.put(id, System.nanoTime());
        }
        /**
         * Reads the viewer's resolved state property, falling back to IDLE when the layers hold
         * none.
         */
        synchronized NpcPoseState current(UUID id) { return NpcPoseState.parse(layers.get(id, "state").orElse("IDLE")); }
        /**
         * Applies at most one rule: the first in list order whose from equals the current pose and
         * whose condition holds. Example: with rules IDLE to P when distance LT 5 and IDLE to Q
         * when sneaking EQ true, a sneaking viewer at distance 3 moves to P, and the second rule
         * is never tried.
         */
        synchronized NpcPoseState evaluate(UUID id, double distance, boolean sneaking, long now) {
            NpcPoseState old = current(id);
            // A viewer with no stamp starts its clock now, so its first elapsed value is zero.
            long since = entered.computeIfAbsent(id, ignored -> now);
            ConditionEngine.Context context = new ConditionEngine.Context(id, Map.of("distance", distance,
                    "sneaking", sneaking, "elapsed", Math.max(0.0, (now - since) / 1_000_000_000.0d)));
            for (Rule rule : definition.rules) {
                if (rule.from != old || !CONDITIONS.test(rule.condition, context)) continue;
                // A matching rule whose target equals the current pose still ends the loop without
                // resetting the clock, so later rules from that pose are not tried.
                if (rule.to != old) setPlayer(id, rule.to);
                break;
            }
            return current(id);
        }
        /**
         * Drops everything held for the viewer; reconnect can later restore its saved pose.
         */
        synchronized void forget(UUID id) { layers.forgetViewer(id); entered.remove(id); overrides.remove(id); }
        /**
         * Builds a fresh state for the new definition, then reapplies each viewer's override only
         * when that viewer's saved entry is equal in both definitions; both absent counts as
         * equal. A viewer whose saved pose changed gets the new saved pose instead, and every
         * reapplied override restarts its clock.
         */
        synchronized RuntimeState rebase(Definition next) {
            RuntimeState result = new RuntimeState(next);
            overrides.forEach((id, state) -> { if (Objects.equals(definition.players.get(id), next.players.get(id))) result.setPlayer(id, state); });
            return result;
        }
        synchronized void reconnect(UUID id) {
            // Restores the saved pose only for a viewer with no stamp; after construction that is
            // one dropped by forget, while a viewer already tracked keeps its current pose.
            if (definition.players.containsKey(id) && !entered.containsKey(id)) setPlayer(id, definition.players.get(id));
        }
    }

    private final WaxedNpcPlugin plugin;
    private final AsyncYamlStore<Definition> store;
    /**
     * One RuntimeState per NPC id, created or replaced atomically through compute.
     */
    private final Map<String, RuntimeState> runtime = new ConcurrentHashMap<>();
    /**
     * Set by close; render, refresh and save completions stop early once it is set.
     */
    private volatile boolean closed;

    NpcStateService(WaxedNpcPlugin plugin) {
        this.plugin = plugin;
        this.store = new AsyncYamlStore<>(plugin.getDataFolder().toPath().resolve("states"), CODEC);
        // After loading, logs a failed load and then each per-file failure in the store's error
        // map; render hides NPCs listed in that map.
        store.ready().whenComplete((ready, error) -> {
            if (error != null) plugin.getLogger().severe("NPC states failed to load: " + error.getMessage());
            store.errors().forEach((id, failure) -> plugin.getLogger().severe("NPC state file " + id + ": " + failure));
        });
    }
    /**
     * Lets triggers set a viewer's pose; validate rejects a missing or non-player-shaped NPC and
     * an unparseable pose name before set changes anything.
     */
    NpcStateActions triggerActions() { return new NpcStateActions() {
        @Override public void validate(String id, String state) {
            PacketNpc npc = plugin.recordingBase(id);
            if (npc == null || !npc.playerShaped()) throw new IllegalArgumentException(
                    "State action requires an available player/mannequin NPC: " + id);
            NpcPoseState.parse(state);
        }
        @Override public void set(Player viewer, String id, String state) {
            validate(id, state);
            Definition d = definition(id);
            // Same create, reuse or rebase step as render and the temporary-pose command, so all
            // three work on one RuntimeState per id built from the current stored definition.
            RuntimeState r = runtime.compute(id, (key, old) -> old == null ? new RuntimeState(d)
                    : old.definition.equals(d) ? old : old.rebase(d));
            r.setPlayer(viewer.getUniqueId(), NpcPoseState.parse(state));
            // Renders at once for this viewer; render then runs the transition rules, so a
            // matching rule can move the viewer on from the pose just set.
            render(viewer, plugin.recordingBase(id));
        }
    }; }
    /**
     * A store miss, signalled by an IllegalArgumentException whose message starts with Not found:,
     * counts as an empty definition; any other exception propagates to the caller.
     */
    private Definition definition(String id) {
        try { return store.get(id); }
        catch (IllegalArgumentException missing) {
            if (!missing.getMessage().startsWith("Not found:")) throw missing;
            return Definition.empty();
        }
    }
    void render(Player viewer, PacketNpc npc) {
        if (closed) return;
        Definition d;
        try {
            // An NPC whose file is in the error map, or whose lookup throws IllegalStateException,
            // is despawned for the viewer rather than shown with a default pose.
            if (store.errors().containsKey(npc.id())) { npc.despawnFor(viewer); return; }
            d = definition(npc.id());
        } catch (IllegalStateException loading) { npc.despawnFor(viewer); return; }
        // Non-player-shaped NPCs have no poses, so they are only spawned and get no runtime state.
        if (!npc.playerShaped()) { npc.spawnFor(viewer); return; }
        RuntimeState state = runtime.compute(npc.id(), (key, old) -> old == null ? new RuntimeState(d)
                : old.definition.equals(d) ? old : old.rebase(d));
        UUID id = viewer.getUniqueId();
        // Restores the viewer's saved pose if forget dropped it earlier.
        state.reconnect(id);
        // Euclidean distance to the NPC location; e.g. a distanceSquared of 25 gives 5.
        double distance = Math.sqrt(viewer.getLocation().distanceSquared(npc.location()));
        NpcPoseState next = state.evaluate(id, distance, viewer.isSneaking(), System.nanoTime());
        // When stateChanged reports true, the plugin cancels state movement for this viewer first;
        // the pose is rendered either way.
        if (npc.stateChanged(viewer, next)) plugin.cancelStateMovement(viewer, npc);
        npc.renderState(viewer, next);
    }
    /**
     * Removes the viewer from every NPC's runtime state.
     */
    void forget(UUID id) { runtime.values().forEach(state -> state.forget(id)); }

    /**
     * Serves both /npc state (base pose, info, transitions) and /npc playerstate (per-viewer pose)
     * and always returns true. IllegalArgumentException or IllegalStateException from anywhere
     * inside is reported as State error. Branches that persist reply later from save's completion.
     */
    boolean command(CommandSender sender, boolean perPlayer, String[] args) {
        // The admin permission stands in for either specific one.
        if (!sender.hasPermission(perPlayer ? "waxednpc.playerstate" : "waxednpc.state")
                && !sender.hasPermission("waxednpc.admin")) { sender.sendMessage("No permission."); return true; }
        try {
            if (args.length == 0 || args[0].equalsIgnoreCase("help")) { help(sender); return true; }
            String id = AsyncYamlStore.name(args[0]);
            PacketNpc npc = plugin.recordingBase(id);
            // Only an NPC that recordingBase currently returns can be edited.
            if (npc == null) throw new IllegalArgumentException("NPC not currently available: " + id);
            if (!npc.playerShaped()) throw new IllegalArgumentException("Poses require a player or mannequin NPC");
            if (perPlayer) {
                if (args.length < 3 || args.length > 4) throw new IllegalArgumentException(
                        "Usage: /npc playerstate <npc> <player> <state|reset> [save]");
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) throw new IllegalArgumentException("Player must be online");
                UUID viewer = target.getUniqueId();
                boolean reset = args[2].equalsIgnoreCase("reset");
                // next stays null only for reset, which always goes through save below.
                NpcPoseState next = reset ? null : NpcPoseState.parse(args[2]);
                if (args.length == 4 && !args[3].equalsIgnoreCase("save"))
                    throw new IllegalArgumentException("Optional final argument: save");
                // With save or reset the stored players map is rewritten: reset removes the
                // viewer's saved pose and save stores the new one. After the write, save drops the
                // viewer's runtime override and reapplies whatever is now saved.
                if (args.length == 4 || reset) save(sender, id, old -> {
                    Map<UUID, NpcPoseState> players = new HashMap<>(old.players);
                    if (reset) players.remove(viewer); else players.put(viewer, next);
                    return new Definition(old.state, players, old.rules); }, viewer, reset);
                else {
                    // Without save the pose lives only in the runtime state. It is dropped by
                    // forget, by a save naming this viewer, by close, or by a rebase in which this
                    // viewer's saved entry changed.
                    Definition d = definition(id);
                    RuntimeState r = runtime.compute(id, (key, old) -> old == null ? new RuntimeState(d)
                            : old.definition.equals(d) ? old : old.rebase(d));
                    // refresh asks the plugin, on the global region scheduler, to refresh state
                    // viewers so the temporary pose is shown.
                    r.setPlayer(viewer, next); refresh();
                    sender.sendMessage("Temporary state for " + target.getName() + ": " + next);
                }
                return true;
            }
            if (args.length == 1 || args[1].equalsIgnoreCase("info")) {
                Definition d = definition(id);
                sender.sendMessage("NPC " + id + " | Base: " + d.state + " | Saved player states: " + d.players.size());
                // Rules are numbered from 1, the numbers transition remove expects.
                for (int i = 0; i < d.rules.size(); i++) sender.sendMessage((i + 1) + ". " + d.rules.get(i));
                return true;
            }
            if (args[1].equalsIgnoreCase("transition")) {
                if (args.length >= 3 && args[2].equalsIgnoreCase("remove")) {
                    // removeIndex yields a zero-based index; the range check runs inside the
                    // update against the rules stored at that moment.
                    int index = removeIndex(args);
                    save(sender, id, old -> { ArrayList<Rule> rules = new ArrayList<>(old.rules);
                        if (index < 0 || index >= rules.size()) throw new IllegalArgumentException("Unknown transition number");
                        rules.remove(index); return new Definition(old.state, old.players, rules); }, null, false);
                    return true;
                }
                if (args.length < 3) throw new IllegalArgumentException(
                        "Usage: /npc state <npc> transition <add|remove>");
                // Add needs exactly eight arguments: npc, transition, add, from, to, key,
                // operator, value.
                if (args.length != 8 || !args[2].equalsIgnoreCase("add")) throw new IllegalArgumentException(
                        "Usage: /npc state <npc> transition add <from> <to> <distance|sneaking|elapsed> <operator> <value>");
                // Parsed and validated before save, so a bad key, operator or value reports an
                // error without touching the store.
                ConditionEngine.Condition condition = parseCondition(args[5], args[6], args[7]);
                Rule rule = new Rule(NpcPoseState.parse(args[3]), NpcPoseState.parse(args[4]), condition);
                // The appended list passes through the Definition constructor, which refuses a
                // 65th rule.
                save(sender, id, old -> { ArrayList<Rule> rules = new ArrayList<>(old.rules); rules.add(rule);
                    return new Definition(old.state, old.players, rules); }, null, false);
                return true;
            }
            // Any other subcommand sets the base pose and takes exactly the npc and the pose.
            if (args.length != 2) throw new IllegalArgumentException("Usage: /npc state <npc> <state|info>");
            NpcPoseState state = NpcPoseState.parse(args[1]);
            save(sender, id, old -> new Definition(state, old.players, old.rules), null, false);
        } catch (IllegalArgumentException | IllegalStateException error) {
            sender.sendMessage("State error: " + error.getMessage());
        }
        return true;
    }

    /**
     * Turns the 1-based number given to transition remove into a list index; e.g. 3 gives 2, while
     * 0, negatives or non-numbers give the positive-integer message.
     */
    static int removeIndex(String[] args) {
        if (args.length != 4) throw new IllegalArgumentException(
                "Usage: /npc state <npc> transition remove <number>. Find numbers with /npc state <npc> info");
        int number;
        try { number = Integer.parseInt(args[3]); if (number < 1) throw new NumberFormatException(); }
        catch (NumberFormatException e) { throw new IllegalArgumentException(
                "Transition number must be a positive integer. Use /npc state <npc> info"); }
        return number - 1;
    }
    /**
     * Completion numbers from 1 to count as strings; e.g. 3 gives 1, 2, 3.
     */
    static List<String> removalNumbers(int count) {
        return IntStream.rangeClosed(1, count).mapToObj(Integer::toString).toList();
    }
    /**
     * Types the value by key: sneaking accepts only true or false in any case, and every other key
     * must parse as a double; a NumberFormatException is an IllegalArgumentException, so command
     * reports it. The operator is uppercased before lookup, so gt matches GT.
     */
    static ConditionEngine.Condition parseCondition(String key, String operator, String value) {
        Object typed;
        if (key.equals("sneaking")) {
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
                throw new IllegalArgumentException("Expected true or false");
            typed = Boolean.parseBoolean(value);
        } else typed = Double.parseDouble(value);
        ConditionEngine.Condition condition = new ConditionEngine.Condition(key,
                ConditionEngine.Operator.valueOf(operator.toUpperCase(Locale.ROOT)), typed);
        CONDITIONS.validate(condition);
        return condition;
    }
    /**
     * Applies update to the stored definition, or to an empty one when none is stored. On success
     * it replaces the runtime state by rebasing onto the saved value and schedules a refresh. When
     * viewer is given, that viewer's entries are dropped and its saved pose, if any, reapplied, so
     * a saved or reset pose replaces a temporary one.
     */
    private void save(CommandSender sender, String id, UnaryOperator<Definition> update, UUID viewer, boolean reset) {
        store.update(id, old -> update.apply(old == null ? Definition.empty() : old)).whenComplete((saved, error) -> {
            // After close, nothing is rebuilt and no reply is sent.
            if (closed) return;
            if (error == null) { runtime.compute(id, (key, old) -> {
                RuntimeState next = old == null ? new RuntimeState(saved) : old.rebase(saved);
                if (viewer != null) { next.forget(viewer); next.reconnect(viewer); } return next; }); refresh(); }
            Runnable reply = () -> sender.sendMessage(error == null ? "NPC state saved: " + id : "State save failed: " + error.getMessage());
            // The reply, success or failure, runs on the sending player's own scheduler, or on the
            // global region scheduler for other senders.
            if (sender instanceof Player p) p.getScheduler().run(plugin, task -> reply.run(), null);
            else Bukkit.getGlobalRegionScheduler().run(plugin, task -> reply.run());
        });
    }
    private void refresh() {
        if (!closed) Bukkit.getGlobalRegionScheduler().run(plugin, task -> plugin.refreshStateViewers());
    }
    private void help(CommandSender s) { s.sendMessage("/npc state <npc> <state|info>");
        s.sendMessage("/npc playerstate <npc> <player> <state|reset> [save]");
        s.sendMessage("States: " + Arrays.toString(NpcPoseState.values()));
        s.sendMessage("/npc state <npc> transition add <from> <to> <distance|sneaking|elapsed> <EQ|NE|GT|GE|LT|LE> <value>");
        s.sendMessage("/npc state <npc> transition remove <number>"); }

    /**
     * Suggests values for the argument being typed, filtered by case-insensitive prefix and
     * sorted; without permission nothing is offered.
     */
    List<String> complete(CommandSender sender, boolean player, String[] args) {
        if (!sender.hasPermission("waxednpc.admin") && !sender.hasPermission(player
                ? "waxednpc.playerstate" : "waxednpc.state")) return List.of();
        List<String> options = List.of();
        if (args.length == 1) options = new ArrayList<>(plugin.recordingIds());
        else if (player) {
            if (args.length == 2) options = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            else if (args.length == 3) { options = new ArrayList<>(Arrays.stream(NpcPoseState.values()).map(Enum::name).toList());
                options.add("reset"); }
            else if (args.length == 4) options = List.of("save");
        } else if (args.length == 2) { options = new ArrayList<>(Arrays.stream(NpcPoseState.values()).map(Enum::name).toList());
            options.addAll(List.of("info", "transition")); }
        else if (args.length >= 4 && args[1].equalsIgnoreCase("transition")
                && args[2].equalsIgnoreCase("remove")) {
            // Remove numbers come from the stored rule count; a failed lookup offers nothing.
            if (args.length == 4) try { options = removalNumbers(definition(args[0]).rules.size()); }
                catch (IllegalArgumentException | IllegalStateException unavailable) { options = List.of(); }
        }
        else if (args.length >= 3 && args[1].equalsIgnoreCase("transition")) options = switch (args.length) {
            case 3 -> List.of("add", "remove");
            case 4, 5 -> Arrays.stream(NpcPoseState.values()).map(Enum::name).toList();
            case 6 -> List.of("distance", "sneaking", "elapsed");
            case 7 -> List.of("EQ", "NE", "GT", "GE", "LT", "LE");
            // The value slot suggests true or false for sneaking and sample numbers for the other
            // keys.
            case 8 -> args[5].equals("sneaking") ? List.of("true", "false") : List.of("2", "5", "10");
            default -> List.of(); };
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(text -> text.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList();
    }

    /**
     * closed is set first so a late save completion or render returns early; then the store is
     * closed and all runtime states are discarded.
     */
    @Override public void close() { closed = true; store.close(); runtime.clear(); }
}
