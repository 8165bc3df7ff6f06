/*
 * Drives NPC behaviour end to end through StandIn: each test opens a StandIn on the JUnit temp
 * folder, ops Steve, and feeds it console lines and slash commands through run or until. It then
 * asserts on the returned transcript of chat replies, sounds and per-viewer packet lines, and on
 * the YAML files the plugins write. Waits are counted in ticks, so each assertion relies on the
 * wait lines before it leaving enough ticks for the packet to show up. Entity ids are read back
 * from the transcript with entityId, and some are read again after a command spawns the NPC anew.
 * The helper position parses /waxed inspect so the movement tests can compare coordinates.
 */
package de.altavex.waxednpc;

import static de.altavex.waxedstudio.StandIn.entityId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.altavex.waxedstudio.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.enchantments.Enchantment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15-19: linked holograms, poses, recordings, movement and melee on NPCs. */
class NpcBehaviourTest {
    /**
     * JUnit injects a new folder for each test, so configs, state files and recordings written in
     * one test are not seen by the next.
     */
    @TempDir File folder;

    /** The NPC's current position as /waxed inspect reports it: x, y, z. */
    static double[] position(StandIn s, String npc) {
        // Takes the first "position: x y z" match in the inspect reply; each \S+ accepts any token
        // without spaces, so a non-numeric coordinate fails the test with a NumberFormatException
        // from Double.parseDouble.
        Matcher m = Pattern.compile("position: (\\S+) (\\S+) (\\S+)").matcher(s.run("Steve /waxed inspect npc:" + npc));
        // Fails at once when the reply has no position line, for example for an unknown NPC,
        // instead of failing later inside group().
        assertTrue(m.find());
        return new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)) };
    }

    @Test void linkedHologramFollowsTheNpc() throws Exception {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.run("Steve /npc create bob", "Steve /hologram create sign", "wait 5");
            var link = s.run("Steve /npc linkholo bob sign", "wait 30");
            assertTrue(link.contains("[Steve] ┃ WaxedNPC › ✔ Linked bob with sign."), link);
            // The linked text display spawns at bob's x and z (0.5, 0.5) but about 2.1 blocks
            // higher, at 66.1; \d* accepts extra float digits after 66.1.
            assertTrue(link.matches("(?s).*\\[Steve <-] AddEntity id=\\d+ TEXT_DISPLAY 0.5 66.1\\d* 0.5.*"), link);
            var moved = s.run("Steve /npc move_to bob 3.5 64 0.5", "wait 30");
            // After moving bob to x 3.5 the display is spawned again at x 3.5 with the same
            // height, so it follows the NPC rather than staying where it was linked.
            assertTrue(moved.matches("(?s).*\\[Steve <-] AddEntity id=\\d+ TEXT_DISPLAY 3.5 66.1\\d* 0.5.*"), moved);
            // The link is stored on both sides: the hologram names the NPC and the NPC names the
            // hologram.
            assertEquals("bob", s.yaml("WaxedHolograms/config.yml").getString("holos.sign.linked-npc"));
            assertEquals("sign", s.yaml("WaxedNPC/config.yml").getString("npcs.bob.holo"));
            var unlink = s.run("Steve /npc unlinkholo bob", "wait 10");
            assertTrue(unlink.contains("✔ Unlinked bob."), unlink);
            // Reads the raw file: after unlinking, the hologram keeps its linked-npc key with an
            // empty string.
            assertTrue(Files.readString(s.data("WaxedHolograms/config.yml").toPath()).contains("linked-npc: ''"));
        }
    }

    @Test void posesAndTransitionsPerViewer() throws Exception {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            // Alex joins beside bob so there is a second viewer to tell per-player packets from
            // shared ones.
            s.run("join Alex 1.5 64 0.5", "Steve /npc create bob", "wait 25");
            // The pose reaches the viewers on the visibility pass after the save, a tick after the reply.
            var base = s.until("NPC state saved: bob", "Steve /npc state bob SNEAKING") + s.run("wait 2");
            // The NPC state SNEAKING shows up for viewers as pose CROUCHING under data key 6.
            assertTrue(base.contains("[Alex <-] SetEntityData") && base.contains("6=CROUCHING]"), base);
            var temporary = s.run("Steve /npc playerstate bob Alex LYING", "wait 5");
            assertTrue(temporary.contains("[Steve] Temporary state for Alex: LYING"), temporary);
            // LYING for Alex arrives as pose SLEEPING.
            assertTrue(temporary.matches("(?s).*\\[Alex <-] SetEntityData id=\\d+ \\[0=0, 6=SLEEPING].*"), temporary);
            // A player state is per viewer, so Steve must get no packet at all from it.
            assertFalse(temporary.contains("[Steve <-]"), temporary);
            // Adds a rule that moves a viewer from IDLE to CRAWLING while that viewer's sneaking
            // equals true.
            s.until("NPC state saved: bob", "Steve /npc state bob transition add IDLE CRAWLING sneaking EQ true");
            s.until("NPC state saved: bob", "Steve /npc state bob IDLE");
            // The temporary pose is dropped by the reset; sneaking then moves Alex on to CRAWLING.
            s.until("NPC state saved: bob", "Steve /npc playerstate bob Alex reset");
            var sneak = s.run("sneak Alex on", "wait 15");
            // Only Alex sneaks, so only Alex receives CRAWLING, sent as pose SWIMMING.
            assertTrue(sneak.matches("(?s).*\\[Alex <-] SetEntityData id=\\d+ \\[0=0, 6=SWIMMING].*"), sneak);
            assertFalse(sneak.contains("[Steve <-] SetEntityData"), sneak);
            var saved = s.yaml("WaxedNPC/states/bob.yml");
            // The base state on disk stays IDLE; the per-viewer transition does not change it.
            assertEquals("IDLE", saved.getString("state"));
            // Checks the raw text because the transition target sits inside a nested rule entry.
            assertTrue(Files.readString(s.data("WaxedNPC/states/bob.yml").toPath()).contains("to: CRAWLING"));
            // Saved player states stays 0, so neither the reset nor the transition for Alex stores
            // a per-player state.
            assertTrue(s.run("Steve /npc state bob info").contains("Base: IDLE | Saved player states: 0"));
        }
    }

    @Test void recordsAPlayerAndPlaysItBackOnTheNpc() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.run("Steve /npc create bob", "wait 5");
            assertTrue(s.run("Steve /npc record start bob walk").contains("[Steve] Recording walk"));
            // Two moves and one swing are captured while recording; the waits spread them over
            // several ticks.
            s.run("wait 3", "move Steve 1.5 64 0.5 90 0", "wait 3", "swing Steve", "move Steve 2.5 64 1.5 90 0", "wait 3");
            s.until("[Steve] Saved recording: walk", "Steve /npc record stop");
            assertTrue(s.run("Steve /npc record list").contains("[Steve] Recordings: walk"));
            // 2 deltas and 1 events match the two move lines and the single swing.
            assertTrue(s.run("Steve /npc record info walk").matches("(?s).*walk: \\d+ ticks · 2 deltas · 1 events.*"));
            // A second capture is started and then cancelled; the list check at the end proves it
            // was never saved.
            s.run("Steve /npc record start bob scrap");
            assertTrue(s.run("Steve /npc record cancel").contains("Recording cancelled"));
            // Steve steps away to 0.5 64 4 first, so the replay spawning at 0.5 64 0.5 is the
            // recording's first frame and not Steve's position.
            var play = s.run("move Steve 0.5 64 4", "Steve /npc record play bob walk", "wait 2");
            assertTrue(play.contains("Playing walk on bob"), play);
            // The replay is a separate PLAYER entity, and its id is used for every later packet
            // check.
            int replay = entityId(play, "Steve", "PLAYER");
            assertTrue(play.contains("[Steve <-] AddEntity id=" + replay + " PLAYER 0.5 64 0.5"), play);
            // While paused, no TeleportEntity line may appear within five ticks.
            assertTrue(s.run("Steve /npc record pause bob", "wait 5").lines().noneMatch(l -> l.contains("TeleportEntity")));
            // Resume, loop and double speed together: twelve ticks must cover the move to 1.5, the
            // swing, and the wrap back to the start.
            var resumed = s.run("Steve /npc record resume bob", "Steve /npc record loop bob true",
                    "Steve /npc record speed bob 2", "wait 12");
            assertTrue(resumed.contains("[Steve <-] TeleportEntity id=" + replay + " 1.5 64 0.5 yaw=90.0"), resumed);
            assertTrue(resumed.contains("[Steve <-] Animate id=" + replay + " SWING_MAIN_HAND"), resumed);
            // Looping brings the replay back to its first frame.
            assertTrue(resumed.contains("[Steve <-] TeleportEntity id=" + replay + " 0.5 64 0.5"), resumed);
            var end = s.run("Steve /npc record end bob", "wait 2");
            // Ending removes the replay entity and spawns the NPC again under a new AddEntity.
            assertTrue(end.contains("RemoveEntities ids=[" + replay + "]") && end.contains("AddEntity id="), end);
            // The NPC comes back as a MANNEQUIN at its home position 0.5 64 0.5, not where the
            // replay stopped.
            assertTrue(end.contains("MANNEQUIN 0.5 64 0.5"), end);
            s.until("Deleted recording: walk", "Steve /npc record clear walk");
            // The cancelled capture was never saved.
            assertTrue(s.run("Steve /npc record list").endsWith("[Steve] Recordings: "));
        }
    }

    @Test void randomWalkFollowAndStop() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.run("Steve /npc create bob", "wait 5");
            // A hundred ticks leave room for at least one movement packet; either a relative move
            // or a teleport counts.
            var walk = s.run("Steve /npc randomwalk bob on", "wait 100");
            assertTrue(walk.contains("Random walk started for bob."), walk);
            assertTrue(walk.contains("MoveEntityPosRot") || walk.contains("TeleportEntity"), walk);
            var stop = s.run("Steve /npc movement bob stop", "wait 2");
            assertTrue(stop.contains("[Steve] Movement stopped for bob."), stop);
            double[] stopped = position(s, "bob");
            // The walk keeps bob at ground height 64.
            assertEquals(64.0, stopped[1]);
            // No MoveEntityPos line for 40 ticks after stopping; the substring also matches
            // MoveEntityPosRot.
            assertFalse(s.run("wait 40").contains("MoveEntityPos"));
            // The x coordinate is unchanged, so the stop holds and is not only a pause between
            // steps.
            assertEquals(stopped[0], position(s, "bob")[0]);
            assertTrue(s.run("Steve /npc follow bob Steve").contains("bob now follows Steve."));
            // Farther from home than a random walk goes (8.75), so bob must walk to Steve.
            s.run("move Steve 0.5 64 12.5", "wait 120");
            double[] follower = position(s, "bob");
            // Horizontal distance from Steve at x 0.5, z 12.5, ignoring height.
            double gap = Math.hypot(0.5 - follower[0], 12.5 - follower[2]);
            // Bob halts between 1.5 and 2.5 blocks from Steve rather than on top of him.
            assertTrue(gap <= 2.5 && gap > 1.5, "gap " + gap);
            assertTrue(s.run("Steve /npc movement bob stop").contains("Movement stopped for bob."));
            // A second stop finds nothing running, so the first stop cleared the follow task.
            assertTrue(s.run("Steve /npc movement bob stop").contains("No movement running for bob."));
            // Bob sits down on a seat where he stopped, and stands up there, not back at his spawn point.
            double[] p = position(s, "bob");
            // Vec3's own text form is used so the coordinates are written the same way the
            // transcript prints them.
            String here = " " + new net.minecraft.world.phys.Vec3(p[0], p[1], p[2]) + " yaw=";
            // The seat is an ITEM_DISPLAY spawned at bob's current spot, not at his spawn point.
            assertTrue((s.until("NPC state saved: bob", "Steve /npc state bob SITTING") + s.run("wait 2")).contains("ITEM_DISPLAY" + here));
            var up = s.until("NPC state saved: bob", "Steve /npc state bob IDLE") + s.run("wait 2");
            assertTrue(up.matches("(?s).*TeleportEntity id=\\d+" + here + ".*"), up);
        }
    }

    @Test void attackOnAnAttackableNpcGivesHitFeedbackKnockbackAndFire() throws Exception {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            // Steve stands at z -1.5, two blocks on bob's -z side, which fixes the direction of
            // the push.
            s.run("Steve /npc create bob", "wait 5", "move Steve 0.5 64 -1.5");
            var attackable = s.run("Steve /npc attackable bob true", "wait 30");
            // The id is read after the 30-tick wait, from the MANNEQUIN spawn sent to Steve.
            int id = entityId(attackable, "Steve", "MANNEQUIN");
            var hit = s.run("attack Steve " + id, "wait 12");
            assertTrue(hit.contains("[Steve <-] HurtAnimation id=" + id), hit);
            assertTrue(hit.contains("[Steve sound] entity.player.hurt"), hit);
            // The recoil pushes the NPC away from Steve (towards +z), up, and back to rest.
            assertTrue(hit.contains("[Steve <-] TeleportEntity id=" + id + " 0.5 64.2 0.95"), hit);
            assertTrue(hit.contains("[Steve <-] TeleportEntity id=" + id + " 0.5 64 0.5"), hit);
            // Turning knockback off is followed by a new spawn, so the id is read again.
            id = entityId(s.run("Steve /npc knockback bob false", "wait 30"), "Steve", "MANNEQUIN");
            Thread.sleep(300); // the click cooldown (5 ticks) counts in wall-clock milliseconds
            var still = s.run("attack Steve " + id, "wait 12");
            // Without knockback the hurt animation still plays, but no recoil teleport is sent.
            assertTrue(still.contains("HurtAnimation id=" + id) && !still.contains("TeleportEntity"), still);
            // A Fire Aspect I sword sets the NPC burning (flags bit 0x01) for Steve, and it goes out after 80 ticks.
            s.run("give Steve DIAMOND_SWORD");
            // The enchantment is put straight onto the held item through the Bukkit API, since no
            // scripted line does this.
            s.server.getPlayerExact("Steve").getInventory().getItemInMainHand().addUnsafeEnchantment(Enchantment.FIRE_ASPECT, 1);
            Thread.sleep(300);
            var fire = s.run("attack Steve " + id, "wait 70");
            // The burning flag must be on within 70 ticks of the hit.
            assertTrue(fire.contains("[Steve <-] SetEntityData id=" + id + " [0=1]"), fire);
            var out = s.run("wait 15");
            // The flag clears in the next 15 ticks but not in the first 70, so the fire lasts
            // between 70 and 85 ticks.
            assertTrue(out.contains("[Steve <-] SetEntityData id=" + id + " [0=0]") && !fire.contains("[0=0]"), fire + out);
        }
    }
}
