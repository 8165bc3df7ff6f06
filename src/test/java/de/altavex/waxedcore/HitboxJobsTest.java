/*
 * Checks that a hitbox on hologram "board" gets an interaction proxy entity for Steve, that right
 * and left clicks on it fire ObjectInteractionEvent and run the configured action, and that
 * cooldown, owner, reach, cancellation, revision and enabled state decide whether a click counts.
 * board prepares the player, hologram, hitbox and a collecting listener, then returns the proxy
 * id. set changes one hitbox field and returns the respawned proxy's id, which the interact and
 * attack commands then target. Events land in a CopyOnWriteArrayList that the listener fills and
 * the assertions read.
 */
package de.altavex.waxedcore;

import static de.altavex.waxedstudio.StandIn.entityId;
import static de.altavex.waxedstudio.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.altavex.waxedcore.event.ObjectInteractionEvent;
import de.altavex.waxedcore.interaction.HitboxDefinition;
import de.altavex.waxedstudio.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HitboxJobsTest {
    @TempDir File folder;

    /** Steve stands 2 blocks before hologram "board", looking down at it, with a hitbox saying "Clicked board". */
    static int board(StandIn s, List<ObjectInteractionEvent> events) {
        s.op("Steve");
        // This position and view are what makes the proxy reachable; the second test turns to yaw
        // 180, pitch 0 to put it out of reach.
        s.run("Steve /hologram create board", "move Steve 0.5 64 -1.5 0 30");
        // registerEvents needs an owning plugin, so the collector is registered under the loaded
        // WaxedStudio plugin.
        s.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void on(ObjectInteractionEvent event) { events.add(event); }
        }, s.server.getPluginManager().getPlugin("WaxedStudio"));
        return set(s, "action message Clicked board");
    }

    /** Sets a field of the board's hitbox and waits for the save and the respawn; returns the new proxy's id. */
    static int set(StandIn s, String field) {
        // The save output and the six following ticks are joined, so the search for Steve's
        // INTERACTION entity also covers the respawn; as the second test shows, -1 means no such
        // id was found.
        return entityId(s.until("Saved hitbox", "Steve /waxedhitbox set hologram:board " + field) + s.run("wait 6"), "Steve", "INTERACTION");
    }

    @Test void clickOnTheProxyFiresTheEventAndRunsTheAction() throws Exception {
        try (var s = new StandIn(folder)) {
            List<ObjectInteractionEvent> events = new CopyOnWriteArrayList<>();
            int id = board(s, events);
            // interact is the right click, so exactly one RIGHT_CLICK event is expected.
            assertTrue(s.run("interact Steve " + id).contains("[Steve] Clicked board"));
            assertEquals(1, events.size());
            assertEquals("hologram:board", events.get(0).getAddress());
            assertEquals("RIGHT_CLICK", events.get(0).getInteraction());
            assertEquals("Steve", events.get(0).getPlayer().getName());
            // Five ticks pass first so the 5-tick cooldown has run out; the attack must give the
            // same action and not show up as an ordinary attack on the entity.
            String attack = s.run("wait 5", "attack Steve " + id);
            assertTrue(attack.contains("[Steve] Clicked board") && !attack.contains("[Steve ->] Attack"), attack);
            assertEquals("LEFT_CLICK", events.get(1).getInteraction());
            // The file name goes through HitboxDefinition.key, so the test uses the same naming as
            // the store and not the raw "hologram:board".
            String yaml = Files.readString(s.data("WaxedCore/hitboxes/" + HitboxDefinition.key("hologram:board") + ".yml").toPath());
            // The message arguments are stored as a YAML list, one word per item, and the single
            // set made so far leaves the revision at 1.
            assertTrue(yaml.contains("- Clicked\n- board") && yaml.contains("revision: 1"), yaml);
            assertTrue(s.run("Steve /waxedhitbox show hologram:board").contains("[Steve]   action: message Clicked board"));

            // The command and scene actions run for the clicking player.
            id = set(s, "action command scene list");
            assertTrue(s.run("interact Steve " + id).contains("[Steve] Active viewer sessions: 0"));
            s.until("Saved scene", "Steve /scene create show 10");
            s.until("Saved scene", "Steve /scene add show 0 message - The show begins");
            id = set(s, "action scene show");
            // The step sits at tick 0 of a 10-tick scene; two waited ticks let the scene tick run
            // and print it.
            assertTrue(s.run("interact Steve " + id, "wait 2").contains("[Steve] The show begins"));
        }
    }

    @Test void onlyAFreshReachableEnabledProxyOfTheOwnerRunsOncePerCooldown() {
        try (var s = new StandIn(folder)) {
            List<ObjectInteractionEvent> events = new CopyOnWriteArrayList<>();
            int id = board(s, events);
            // Cooldown 5 ticks: the second click 1 tick later is refused.
            assertTrue(s.run("interact Steve " + id).contains("Clicked board"));
            // The same proxy is clicked again within the 5-tick cooldown.
            assertFalse(s.run("interact Steve " + id).contains("Clicked board"));
            // Another player's packet to Steve's proxy is dropped and does nothing.
            s.run("join Alex 0.5 64 -1.5 0 30", "wait 5");
            assertFalse(s.run("interact Alex " + id).contains("Clicked board"));
            // Out of reach (looking away) nothing happens.
            assertFalse(s.run("move Steve 0.5 64 -1.5 180 0", "interact Steve " + id).contains("Clicked board"));
            s.run("move Steve 0.5 64 -1.5 0 30");
            // A listener that cancels the event stops the action.
            Listener veto = new Listener() { @EventHandler public void on(ObjectInteractionEvent event) { event.setCancelled(true); } };
            s.server.getPluginManager().registerEvents(veto, s.server.getPluginManager().getPlugin("WaxedStudio"));
            // Waiting 5 ticks clears the cooldown, so only the veto can stop this click. Events
            // now number 2: the first accepted click plus this cancelled one, which still reached
            // the collector, while the cooldown, foreign-player and out-of-reach clicks fired
            // none.
            assertFalse(s.run("wait 5", "interact Steve " + id).contains("Clicked board"));
            assertEquals(2, events.size());
            // The veto is removed so the clicks after the respawn are not cancelled.
            org.bukkit.event.HandlerList.unregisterAll(veto);
            // A new revision respawns the proxy: the old id is stale, the new one works.
            int fresh = set(s, "cooldown 0");
            assertFalse(fresh == -1 || fresh == id, "fresh proxy " + fresh);
            assertFalse(s.run("interact Steve " + id).contains("Clicked board"));
            assertTrue(s.run("interact Steve " + fresh).contains("Clicked board"));
            // Disabled: the proxy is removed and clicks on it do nothing.
            assertTrue((s.until("Saved hitbox", "Steve /waxedhitbox set hologram:board enabled false") + s.run("wait 6")).contains("RemoveEntities ids=[" + fresh + "]"));
            assertFalse(s.run("interact Steve " + fresh).contains("Clicked board"));

            // Each bad input below matches one expected reply in order: missing value, unknown
            // field "colour", non-numeric "x", size 20 above 16, unknown scene, unknown action
            // "fly", address without a prefix, and an NPC that is not there.
            s.run("Steve /waxedhitbox set hologram:board", "Steve /waxedhitbox set hologram:board colour red",
                    "Steve /waxedhitbox set hologram:board size 1 x 1", "Steve /waxedhitbox set hologram:board size 20 1 1",
                    "Steve /waxedhitbox set hologram:board action scene nope", "Steve /waxedhitbox set hologram:board action fly x",
                    "Steve /waxedhitbox set board enabled true", "Steve /waxedhitbox show npc:ghost");
            s.run("wait 2");
            // Reading starts at the first bad command so earlier output cannot satisfy the checks.
            String out = s.output().substring(s.output().indexOf("> Steve /waxedhitbox set hologram:board\n"));
            has(out, "Use /waxedhitbox set <address> <field> <value...>",
                    "Fields: shape, size, offset, rotation, enabled, cooldown, action, arguments", "Not a number: x",
                    "Hitbox dimensions must be 0.1..16", "Not found: nope", "Use none, message, command or scene",
                    "Use npc:<id>, hologram:<id> or model:<id>", "NPC unavailable");
        }
    }
}
