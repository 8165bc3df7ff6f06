package de.altavex.waxednpc;

import static de.altavex.waxednpc.NpcBehaviourTest.position;
import static de.altavex.waxedstudio.StandIn.entityId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.recording.Playback;
import de.altavex.waxedcore.recording.Recording;
import de.altavex.waxedcore.recording.RecordingCodec;
import de.altavex.waxedstudio.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules under jobs 16-19: pose transitions, the recording format and playback, movement, melee. */
class NpcBehaviourRulesTest {
    @TempDir File folder;

    /**
     * Builds a rule from one pose to another whose condition is parsed from a key, an operator and
     * a text value, so bad input fails here just as it does in parseCondition.
     */
    private static NpcStateService.Rule rule(NpcPoseState from, NpcPoseState to, String key, String op, String value) {
        return new NpcStateService.Rule(from, to, NpcStateService.parseCondition(key, op, value));
    }

    @Test void stateTransitionsTakeOneFirstMatchingStepPerViewer() {
        UUID alex = UUID.randomUUID(), steve = UUID.randomUUID();
        // The base pose is IDLE, and steve has a saved LYING. Order matters: the distance-below-3
        // rule sits before the distance-below-5 rule.
        var definition = new NpcStateService.Definition(NpcPoseState.IDLE, Map.of(steve, NpcPoseState.LYING), List.of(
                rule(NpcPoseState.IDLE, NpcPoseState.SNEAKING, "distance", "LT", "3"),
                rule(NpcPoseState.IDLE, NpcPoseState.SITTING, "distance", "LT", "5"),
                rule(NpcPoseState.SNEAKING, NpcPoseState.IDLE, "distance", "GE", "3"),
                rule(NpcPoseState.SITTING, NpcPoseState.IDLE, "elapsed", "GE", "1")));
        var state = new NpcStateService.RuntimeState(definition);
        long now = System.nanoTime();
        // A distance of 2 satisfies both IDLE rules, and the first one listed wins, giving
        // SNEAKING.
        assertEquals(NpcPoseState.SNEAKING, state.evaluate(alex, 2, false, now));
        // From SNEAKING only its own rule counts, and one step per call: IDLE first, SITTING next time.
        assertEquals(NpcPoseState.IDLE, state.evaluate(alex, 4, false, now));
        // Back in IDLE, 4 fails the below-3 rule but passes the below-5 rule.
        assertEquals(NpcPoseState.SITTING, state.evaluate(alex, 4, false, now));
        // elapsed counts from the last switch.
        assertEquals(NpcPoseState.SITTING, state.evaluate(alex, 9, false, System.nanoTime() + 500_000_000L));
        // About 1.5 s have passed, which is over 1, so the pose goes back to IDLE.
        assertEquals(NpcPoseState.IDLE, state.evaluate(alex, 9, false, System.nanoTime() + 1_500_000_000L));
        // A saved per-player state wins over the base; a rebase keeps it while the saved entry is unchanged.
        assertEquals(NpcPoseState.LYING, state.evaluate(steve, 2, false, now));
        state.setPlayer(steve, NpcPoseState.CRAWLING);
        // The players map is the same as before, so steve's entry is unchanged and his runtime
        // CRAWLING survives.
        var same = state.rebase(new NpcStateService.Definition(NpcPoseState.SNEAKING, definition.players(), List.of()));
        assertEquals(NpcPoseState.CRAWLING, same.current(steve));
        assertEquals(NpcPoseState.IDLE, same.current(alex));
        // A viewer never seen before takes the new base, SNEAKING.
        assertEquals(NpcPoseState.SNEAKING, same.current(UUID.randomUUID()));
        // An empty players map drops steve's saved entry, so he falls back to the base IDLE.
        assertEquals(NpcPoseState.IDLE, state.rebase(new NpcStateService.Definition(NpcPoseState.IDLE, Map.of(), List.of())).current(steve));
        // Conditions, numbers and limits are checked.
        assertThrows(IllegalArgumentException.class, () -> NpcStateService.parseCondition("sneaking", "EQ", "yes"));
        // height is not a known condition key.
        assertThrows(IllegalArgumentException.class, () -> NpcStateService.parseCondition("height", "GT", "1"));
        // GT does not apply to the boolean key sneaking.
        assertThrows(IllegalArgumentException.class, () -> NpcStateService.parseCondition("sneaking", "GT", "true"));
        // The fourth argument is a 1-based index, so 3 becomes 2.
        assertEquals(2, NpcStateService.removeIndex(new String[] { "bob", "transition", "remove", "3" }));
        // 0 is below the first index.
        assertThrows(IllegalArgumentException.class, () -> NpcStateService.removeIndex(new String[] { "bob", "transition", "remove", "0" }));
        var many = new ArrayList<NpcStateService.Rule>();
        for (int i = 0; i < 65; i++) many.add(definition.rules().getFirst());
        // A list of 65 rules is refused.
        assertThrows(IllegalArgumentException.class, () -> new NpcStateService.Definition(NpcPoseState.IDLE, Map.of(), many));
        // The stored form round-trips, and a condition the engine cannot test fails the whole file.
        assertEquals(definition, NpcStateService.CODEC.decode(NpcStateService.CODEC.encode(definition)));
        // A copy of the encoded form whose transitions are replaced by one rule using the unknown
        // key height.
        var broken = new java.util.HashMap<>(NpcStateService.CODEC.encode(definition));
        broken.put("transitions", List.of(Map.of("from", "IDLE", "to", "LYING", "key", "height", "operator", "GT", "value", 1)));
        assertThrows(IllegalArgumentException.class, () -> NpcStateService.CODEC.decode(broken));
    }

    @Test void recordingsRoundTripThroughTheirFilesAndRejectBrokenOnes() throws Exception {
        // Tick 0 matches the initial snapshot of x 0.5 and sneak false.
        var builder = new Recording.Builder(Map.of("x", "0.5", "sneak", "false"), 100, 4);
        builder.sample(0, Map.of("x", "0.5", "sneak", "false"), List.of());
        // From tick 1 to tick 9, x rises by one per tick. Frames from tick 5 on lack sneak, so the
        // recording has to note that key as removed.
        for (long tick = 1; tick <= 9; tick++) {
            var frame = new java.util.HashMap<>(Map.of("x", Double.toString(0.5 + tick)));
            if (tick < 5) frame.put("sneak", "true"); // removed from tick 5 on
            builder.sample(tick, frame, tick == 6 ? List.of(new Recording.Event(6, "swing", Map.of("hand", "off"))) : List.of());
        }
        // Repeating tick 9 makes the builder throw, because each sample must come after the
        // previous one.
        assertThrows(IllegalStateException.class, () -> builder.sample(9, Map.of(), List.of()));
        // An event stamped with tick 3 is refused when it is passed with tick 10.
        assertThrows(IllegalArgumentException.class, () -> builder.sample(10, Map.of(), List.of(new Recording.Event(3, "hurt", Map.of()))));
        var recording = builder.finish();
        // Each store is awaited with ready().join() before use and closed before the next store
        // opens the same folder.
        var store = new AsyncYamlStore<>(folder.toPath(), new RecordingCodec());
        store.ready().join();
        // Stores the recording under walk; the lambda ignores any old value.
        store.update("walk", old -> recording).join();
        store.close();
        var reopened = new AsyncYamlStore<>(folder.toPath(), new RecordingCodec());
        reopened.ready().join();
        var read = reopened.get("walk");
        // The duration is the last sampled tick, 9.
        assertEquals(9, read.duration());
        assertEquals(recording.events(), read.events());
        // Every tick read back matches the in-memory recording.
        for (long tick = 0; tick <= 9; tick++) assertEquals(recording.at(tick), read.at(tick), "tick " + tick);
        // x is 0.5 + 6 = 6.5, and sneak is gone because its removal from tick 5 on was kept.
        assertEquals(Map.of("x", "6.5"), read.at(6));
        // At tick 4, x is 4.5 and sneak is still true.
        assertEquals(Map.of("x", "4.5", "sneak", "true"), read.at(4));
        // Tick 10 lies beyond the duration of 9.
        assertThrows(IllegalArgumentException.class, () -> read.at(10));
        reopened.close();
        // Unordered deltas in an edited file keep that file out of the store.
        String text = Files.readString(folder.toPath().resolve("walk.yml"));
        // Only the first "tick: 1" changes, to 8, which puts that delta out of order. The \b stops
        // the pattern from matching longer numbers that start with 1.
        Files.writeString(folder.toPath().resolve("edited.yml"), text.replaceFirst("tick: 1\\b", "tick: 8"));
        var edited = new AsyncYamlStore<>(folder.toPath(), new RecordingCodec());
        edited.ready().join();
        // The error is keyed by the file name without .yml, and only walk loads.
        assertTrue(edited.errors().get("edited").contains("Unordered"), edited.errors().toString());
        assertEquals(java.util.Set.of("walk"), edited.names());
        edited.close();
    }

    @Test void playbackDeliversEachEventOnceAndLoopsSpeedsAndPauses() {
        // Events sit at tick 0 and at tick 4, the last tick of this duration-4 recording, and x
        // changes only at tick 2.
        var events = List.of(new Recording.Event(0, "swing", Map.of()), new Recording.Event(4, "hurt", Map.of()));
        var recording = new Recording(Map.of("x", "0"), 4, List.of(new Recording.Delta(2, Map.of("x", "2"), java.util.Set.of())),
                events, new java.util.TreeMap<>());
        var playback = new Playback(recording);
        // advance(0) still delivers the event at the start.
        var first = playback.advance(0);
        assertEquals(List.of(events.get(0)), first.events());
        // Tick 1 holds no event.
        assertEquals(List.of(), playback.advance(1).events());
        playback.speed(2);
        // At speed 2 one step covers two ticks, from 1 to 3, which passes the tick-2 change to x.
        var at = playback.advance(1);
        assertEquals("2", at.snapshot().get("x"));
        playback.pause();
        // While playback is paused, advancing returns no events.
        assertEquals(List.of(), playback.advance(5).events());
        playback.resume();
        // After resuming, five more ticks reach tick 4: the hurt event comes once and playback
        // ends.
        var end = playback.advance(5);
        assertEquals(List.of(events.get(1)), end.events());
        assertTrue(end.ended());
        // After the end, nothing is delivered again.
        assertEquals(List.of(), playback.advance(5).events());
        var looping = new Playback(recording);
        looping.loop(true);
        var twice = looping.advance(10);
        // Ten ticks are two whole passes of five; the third pass starts with its tick-0 event.
        assertEquals(List.of(events.get(0), events.get(1), events.get(0), events.get(1), events.get(0)), twice.events());
        assertFalse(twice.ended());
        // Speeds 0 and 17 both fall outside the accepted range.
        assertThrows(IllegalArgumentException.class, () -> looping.speed(0));
        assertThrows(IllegalArgumentException.class, () -> looping.speed(17));
    }

    @Test void movementKeepsToWalkableCellsAndGivesWayToPosesAndPlayback() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.run("Steve /npc create bob", "wait 5");
            // randomwalk accepts only on here.
            assertTrue(s.run("Steve /npc randomwalk bob off").contains("Usage: /npc randomwalk <npc> on"));
            assertTrue(s.run("Steve /npc randomwalk nobody on").contains("NPC not currently available: nobody"));
            assertTrue(s.run("Steve /npc follow bob Alex").contains("Player must be online: Alex"));
            assertTrue(s.run("Steve /npc movement bob").contains("Usage: /npc movement <npc> stop"));
            // Random walks stay on the ground, within the wander radius of home (0.5, 0.5).
            s.run("Steve /npc randomwalk bob on");
            for (int i = 0; i < 10; i++) {
                s.run("wait 20");
                double[] at = position(s, "bob");
                assertEquals(64.0, at[1]);
                assertTrue(Math.hypot(at[0] - 0.5, at[2] - 0.5) <= 8.75, at[0] + " " + at[2]);
            }
            // A new pose ends the movement, and a non-idle pose holds the NPC still.
            s.until("NPC state saved: bob", "Steve /npc state bob SITTING");
            assertTrue(s.run("wait 2", "Steve /npc movement bob stop").contains("No movement running for bob."));
            double[] seated = position(s, "bob");
            // A new random walk started while bob is SITTING leaves x and z unchanged over 80
            // ticks.
            s.run("Steve /npc randomwalk bob on", "wait 80");
            assertEquals(seated[0], position(s, "bob")[0]);
            assertEquals(seated[2], position(s, "bob")[2]);
            // The pose is set back to IDLE so that it no longer holds bob still for the follow
            // that comes next.
            s.until("NPC state saved: bob", "Steve /npc state bob IDLE");
            // Cells in unloaded chunks are blocked: a player far away is not followed.
            s.run("tp Steve 200.5 64 0.5", "wait 5", "Steve /npc follow bob Steve", "wait 60");
            assertEquals(seated[0], position(s, "bob")[0]);
            // The follow is still registered even though bob never moved, so stop reports it.
            assertTrue(s.run("Steve /npc movement bob stop").contains("Movement stopped for bob."));
            // A replay takes over the NPC and ends its movement.
            s.run("tp Steve 0.5 64 3.5", "Steve /npc record start bob clip", "wait 3");
            // The stop command saves the three-tick clip so it can be played back.
            s.until("Saved recording: clip", "Steve /npc record stop");
            s.run("Steve /npc follow bob Steve", "Steve /npc record play bob clip", "wait 2");
            // Playback starts after the follow, and afterwards stop finds no movement left.
            assertTrue(s.run("Steve /npc movement bob stop").contains("No movement running for bob."));
        }
    }

    @Test void meleeNeedsAnAttackableVisibleNpcAndAnAcceptedHit() throws Exception {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            // entityId picks the MANNEQUIN's id from the creation output as seen by Steve.
            int id = entityId(s.run("Steve /npc create bob", "wait 5"), "Steve", "MANNEQUIN");
            // bob is not yet attackable, so the hit shows no hurt animation.
            assertFalse(s.run("move Steve 0.5 64 -1.5", "attack Steve " + id, "wait 5").contains("HurtAnimation"));
            // After the attackable change, the id is read again from the new output.
            id = entityId(s.run("Steve /npc attackable bob true", "wait 30"), "Steve", "MANNEQUIN");
            // An id that matches no NPC gives no feedback.
            assertFalse(s.run("attack Steve 12345", "wait 5").contains("HurtAnimation"));
            // Another plug-in cancelling the damage rejects the hit: no feedback, counted as rejected.
            var canceller = new Listener() {
                @EventHandler public void cancel(EntityDamageByEntityEvent event) { event.setCancelled(true); }
            };
            // The listener is registered under the WaxedStudio plugin and unregistered again
            // before the out-of-view check.
            Bukkit.getPluginManager().registerEvents(canceller, Bukkit.getPluginManager().getPlugin("WaxedStudio"));
            Thread.sleep(300); // past the click cooldown of the first attack
            assertFalse(s.run("attack Steve " + id, "wait 5").contains("HurtAnimation"));
            var inspect = s.run("Steve /waxed inspect npc:bob");
            // inspect reports one rejected melee and COW as the melee target.
            assertTrue(inspect.contains("melee-rejected: 1") && inspect.contains("melee-target: COW"), inspect);
            // An NPC out of view cannot be hit.
            HandlerList.unregisterAll(canceller);
            // At x 300.5 bob is out of view, and the sleep clears the click cooldown once more.
            s.run("tp Steve 300.5 64 0.5", "wait 20");
            Thread.sleep(300);
            assertFalse(s.run("attack Steve " + id, "wait 5").contains("HurtAnimation"));
        }
    }
}
