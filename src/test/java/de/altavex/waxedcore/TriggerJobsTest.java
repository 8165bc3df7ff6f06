/*
 * Drives the trigger commands through the StandIn test server and checks three things: chat
 * output, the SpatialTriggerEvent objects that are fired, and the saved YAML. Each test first
 * builds the same "gate" box with gate(s), which must run before the gate is enabled or edited.
 * events(s) is called only when counting should start, so fires before that call are not captured.
 * The first test covers entering, offsets, leave mode, preview and NPC-bound zones; the second
 * covers conditions, cooldown, once and cancellation; the third feeds bad arguments and checks the
 * error texts.
 */
package de.altavex.waxedcore;

import static de.altavex.waxedstudio.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.altavex.waxedcore.event.SpatialTriggerEvent;
import de.altavex.waxedcore.trigger.SpatialTrigger;
import de.altavex.waxedstudio.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TriggerJobsTest {
    @TempDir File folder;

    /** Spatial trigger events as a listener of the WaxedStudio plug-in sees them. */
    static List<SpatialTriggerEvent> events(StandIn s) {
        // A copy-on-write list lets the listener append events while the test reads the size and
        // elements, without a ConcurrentModificationException.
        List<SpatialTriggerEvent> events = new CopyOnWriteArrayList<>();
        // The listener is registered under the WaxedStudio plug-in at the moment of this call, so
        // the returned list holds only fires that happen afterwards.
        s.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void on(SpatialTriggerEvent event) { events.add(event); }
        }, s.server.getPluginManager().getPlugin("WaxedStudio"));
        return events;
    }

    /** A box trigger "gate" of 2 blocks around 0.5 64 0.5 that says Welcome; Steve is left outside. */
    static void gate(StandIn s) {
        s.op("Steve");
        s.until("[Steve] Saved trigger gate", "Steve /waxedtrigger create gate here box 2 2 2");
        s.until("Saved trigger", "Steve /waxedtrigger action gate message Welcome in");
        // At 10 64 10 Steve is well outside the 2-block box, so the next move into it in each test
        // is a real crossing from outside to inside.
        s.run("move Steve 10 64 10");
    }

    @Test void playerWalkingInFiresTheTriggerEventAndAction() throws Exception {
        try (var s = new StandIn(folder)) {
            gate(s);
            var steve = s.server.getPlayerExact("Steve");
            // The gate is enabled before events(s) is called, so only the fire caused by the move
            // below is counted, and the test expects exactly one.
            s.until("Saved trigger", "Steve /waxedtrigger enable gate true");
            var events = events(s);
            // 0.8 64 0.2 lies within one block of 0.5 64 0.5 on x and z, so it is inside the
            // 2-block box; the wait gives the trigger's sampling ticks time to see the entry.
            String in = s.run("move Steve 0.8 64 0.2", "wait 3");
            assertTrue(in.contains("[Steve] Welcome in"), in);
            assertEquals(1, events.size());
            assertEquals("gate", events.get(0).getTrigger());
            assertEquals(steve.getUniqueId(), events.get(0).getViewerId());
            assertEquals(SpatialTrigger.Mode.ENTER, events.get(0).getMode());
            // The enabled flag and the message action are both persisted in the trigger's own
            // file, triggers/gate.yml.
            String yaml = Files.readString(s.data("WaxedCore/triggers/gate.yml").toPath());
            assertTrue(yaml.contains("enabled: true") && yaml.contains("Welcome"), yaml);

            // The offset moves the zone 5 blocks along x: the old place stays quiet, the new one fires.
            s.until("Saved trigger", "Steve /waxedtrigger offset gate 5 0 0");
            // After the offset the zone covers x from about 4.5 to 6.5, so the round trip through
            // the old spot at 0.5 stays silent even with 25-tick waits.
            assertFalse(s.run("move Steve 10 64 10", "wait 25", "move Steve 0.5 64 0.5", "wait 25").contains("Welcome"));
            assertTrue(s.run("move Steve 5.5 64 0.5", "wait 3").contains("[Steve] Welcome in"));
            // In leave mode it fires on the way out (once a 5-tick sample has seen Steve inside).
            s.until("Saved trigger", "Steve /waxedtrigger mode gate leave");
            // The wait 6 lets one 5-tick sample record Steve inside at 5.5 64 0.5 before he
            // leaves; the message text is unchanged, and only the moment of firing moves to the
            // exit.
            assertTrue(s.run("wait 6", "move Steve 10 64 10", "wait 3").contains("[Steve] Welcome in"));
            assertEquals(SpatialTrigger.Mode.LEAVE, events.get(events.size() - 1).getMode());
            // At this point info reports a fire count of 1 and an empty error text.
            assertTrue(s.run("Steve /waxedtrigger info gate").contains("[Steve] Fired: 1; error: "));

            // The particle counter of Steve's test player before the preview; the preview must
            // raise it.
            int particles = ((org.bukkit.craftbukkit.entity.CraftPlayer) steve).particles;
            assertTrue(s.run("Steve /waxedtrigger preview gate", "wait 6").contains("[Steve] Private zone preview: 10 seconds"));
            assertTrue(((org.bukkit.craftbukkit.entity.CraftPlayer) steve).particles > particles);

            // Bound to an NPC that is gone for a while: Steve, inside then, walks away and enters again.
            s.run("move Steve 20.5 64 20.5", "Steve /npc create guard", "wait 5");
            s.until("Saved trigger", "Steve /waxedtrigger create post npc:guard box 2 2 2");
            s.until("Saved trigger", "Steve /waxedtrigger action post message At the post");
            // Enabling while Steve is already inside the NPC-bound zone fires at once, and that
            // message is the confirmation awaited here.
            s.until("[Steve] At the post", "Steve /waxedtrigger enable post true");
            // The guard is removed, Steve walks to 40 64 40 while it is gone, and Alex then
            // re-creates a guard at the old spot; the 12-tick waits let samples run in each phase.
            s.run("Steve /npc remove guard", "wait 12", "move Steve 40 64 40", "wait 12", "join Alex 20.5 64 20.5",
                    "op Alex on", "Alex /npc create guard", "wait 12");
            // This fire shows two things: the zone follows the re-created guard, and Steve's walk
            // away during its absence counted as leaving.
            assertTrue(s.run("move Steve 20.5 64 20.5", "wait 6").contains("[Steve] At the post"));
        }
    }

    @Test void conditionsCooldownOnceAndCancelDecideWhetherItFires() {
        try (var s = new StandIn(folder)) {
            gate(s);
            // The cooldown is given in ticks, so 60 blocks further fires for 60 ticks after each
            // fire.
            s.until("Saved trigger", "Steve /waxedtrigger cooldown gate 60");
            // The condition compares the entering player's sneaking state to true, so no entry
            // fires until Steve sneaks.
            s.until("Saved trigger", "Steve /waxedtrigger condition gate sneaking eq true");
            s.until("Saved trigger", "Steve /waxedtrigger enable gate true");
            // Out to 10 64 10 and back to 0.5 64 0.5 with 3-tick waits gives one leave and one
            // entry, about 6 ticks in total.
            String[] roundTrip = {"move Steve 10 64 10", "wait 3", "move Steve 0.5 64 0.5", "wait 3"};
            assertFalse(s.run(roundTrip).contains("Welcome"), "not sneaking");
            s.run("sneak Steve on");
            assertTrue(s.run(roundTrip).contains("Welcome"), "sneaking");
            // 60 ticks cooldown after that fire: an entry 10 ticks later is refused, one after 60 passes.
            assertFalse(s.run(roundTrip).contains("Welcome"), "cooling down");
            assertTrue(s.run("wait 60", roundTrip[0], "wait 3", roundTrip[2], "wait 3").contains("Welcome"), "cooled down");

            // once: fires on the first entry only, even after the cooldown.
            s.run(roundTrip[0], "wait 3");
            s.until("Saved trigger", "Steve /waxedtrigger once gate true");
            assertTrue(s.run(roundTrip[2], "wait 3").contains("Welcome"));
            // The 70-tick wait exceeds the 60-tick cooldown, so only the once flag can block this
            // entry.
            assertFalse(s.run("wait 70", roundTrip[0], "wait 3", roundTrip[2], "wait 3").contains("Welcome"), "once");

            // A cancelled event suppresses the action; a disabled trigger fires no event at all.
            s.run(roundTrip[0], "wait 3");
            s.until("Saved trigger", "Steve /waxedtrigger once gate false");
            // Counting starts here, so the size checks below see only fires from the cancelled
            // entry onwards.
            var events = events(s);
            s.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler public void on(SpatialTriggerEvent event) { event.setCancelled(true); }
            }, s.server.getPluginManager().getPlugin("WaxedStudio"));
            // Far more than 60 ticks have passed since the last fire, so only the cancelling
            // listener keeps the message back, while the event itself is still recorded.
            assertFalse(s.run(roundTrip[2], "wait 3").contains("Welcome"));
            assertEquals(1, events.size());
            s.until("Saved trigger", "Steve /waxedtrigger enable gate false");
            // The 70 ticks clear any cooldown, so the count staying at 1 after the round trip
            // comes from the disabled flag alone.
            s.run("wait 70");
            s.run(roundTrip);
            assertEquals(1, events.size());
        }
    }

    @Test void triggerCommandUsageErrors() {
        try (var s = new StandIn(folder)) {
            gate(s);
            // The outputs of the batch and of the three until calls are joined into one string, so
            // the expected messages may appear in any order.
            String out = s.run("Steve /waxedtrigger create", "Steve /waxedtrigger create b here box 2 2",
                    "Steve /waxedtrigger create b here cone 2", "Steve /waxedtrigger create b npc:ghost sphere 2",
                    "Steve /waxedtrigger create b/c here sphere 2", "/waxedtrigger create b here sphere 2",
                    "Steve /waxedtrigger enable gate yes", "Steve /waxedtrigger action gate fly away",
                    "Steve /waxedtrigger action gate scene nope", "Steve /waxedtrigger action gate state hologram:x idle",
                    "Steve /waxedtrigger condition gate sneaking eq maybe", "Steve /waxedtrigger info nope")
                    + s.until("Trigger error: Cooldown must be 1..72000 ticks", "Steve /waxedtrigger cooldown gate 0")
                    + s.until("Trigger error: Trigger already exists", "Steve /waxedtrigger create gate here sphere 1")
                    + s.until("Trigger error: Offset limit: 512 blocks", "Steve /waxedtrigger offset gate 600 0 0");
            // "No enum constant" is the message of Java's Enum.valueOf for the unknown cone shape;
            // the command without a player name comes from the console and hits the in-game check.
            has(out, "Use /waxedtrigger create <name> <here|npc:id|hologram:id|model:id>",
                    "Incorrect dimensions for BOX", "No enum constant", "NPC unavailable", "Invalid name 'b/c'",
                    "Run this command in game", "Expected true or false", "Unknown action: fly", "Not found: nope",
                    "Use state npc:<id> <state>");
        }
    }
}
