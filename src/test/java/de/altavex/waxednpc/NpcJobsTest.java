/*
 * Covers the NPC management commands end to end through StandIn: create, list, copy and remove,
 * placement, appearance, click actions, per-player visibility, and moving an older config layout
 * into the current one. Each test starts StandIn on the JUnit temp folder, sends console lines and
 * slash commands as named players, and checks the transcript's chat, sound and packet lines per
 * viewer, plus the saved WaxedNPC/config.yml. Ids come from the transcript through entityId, and
 * count tallies repeated lines. Where the test drives a step through Bukkit calls instead of run,
 * it notes the length of s.output() first and checks only the text added after that mark.
 */
package de.altavex.waxednpc;

import static de.altavex.waxedstudio.StandIn.count;
import static de.altavex.waxedstudio.StandIn.entityId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.altavex.waxedstudio.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The NPC jobs 10-14 and 20 of JOBS.md, driven as an admin and players would. */
class NpcJobsTest {
    @TempDir File folder;

    @Test void job10CreateListNearbyInfoCopyRemoveReload() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.run("join Alex 20 64 20");
            var out = s.run("Steve /npc create Bob", "wait 5");
            // The name is stored lowercased: "Bob" becomes bob.
            assertTrue(out.contains("Created NPC bob."), out);
            // The id Steve saw is the same one Alex receives, so both viewers share one NPC entity
            // id.
            assertTrue(out.contains("[Alex <-] AddEntity id=" + entityId(out, "Steve", "") + " MANNEQUIN"), out);
            // @a queues one NPC for each online player, named after that player and placed where
            // they stand, as alex at 20 64 20 shows.
            out = s.run("Steve /npc create @a", "wait 5", "Steve /npc list", "Steve /npc nearby 10",
                    "Steve /npc info bob", "Steve /npc copy bob bob2", "wait 5");
            assertTrue(out.contains("Queued creation for 2 players."), out);
            assertTrue(out.contains("│ ● alex  world 20.00 64.00 20.00"), out);
            assertTrue(out.contains("│ ● steve  world"), out);
            // A radius of 10 finds bob and steve; alex, placed at 20 64 20, is left out.
            assertTrue(out.contains("Nearby NPCs: bob, steve"), out);
            assertTrue(out.contains("│ Type: PLAYER") && out.contains("│ View distance: 64.00 blocks"), out);
            assertTrue(out.contains("Copied NPC bob to bob2."), out);
            assertEquals("bob2", s.yaml("WaxedNPC/config.yml").getString("npcs.bob2.name"));
            // This id is taken to be bob2's, and the removal below must send it to Alex.
            int copy = entityId(out, "Alex", "");
            out = s.run("Steve /npc remove bob2", "Steve /npc reload", "wait 5");
            assertTrue(out.contains("[Alex <-] RemoveEntities ids=[" + copy + "]"), out);
            assertTrue(out.contains("Removed NPC bob2.") && out.contains("WaxedNPC reloaded."), out);
            assertFalse(s.yaml("WaxedNPC/config.yml").contains("npcs.bob2"));
            // After the reload Steve is sent three spawns, for bob, steve and alex; bob2 is gone.
            assertEquals(3, count(out, "[Steve <-] AddEntity"), out);
        }
    }

    @Test void job11MoveMoveToRotateCenterTp() {
        try (var s = new StandIn(folder)) {
            var steve = s.op("Steve");
            s.run("Steve /npc create Bob", "wait 5", "move Steve 10.2 64 -3.7");
            var out = s.run("Steve /npc move bob", "wait 5");
            // move puts the NPC at Steve's exact coordinates, without snapping to the block
            // centre.
            assertTrue(out.contains("AddEntity id=" + entityId(out, "Steve", "") + " MANNEQUIN 10.2 64 -3.7"), out);
            out = s.run("Steve /npc move_to bob 4.8 65 -2.2", "wait 5", "Steve /npc rotate bob W 10", "wait 5",
                    "Steve /npc center bob", "wait 5");
            assertTrue(out.contains("MANNEQUIN 4.8 65 -2.2 yaw="), out);
            // rotate W 10 gives yaw 90 and pitch 10.
            assertTrue(out.contains("MANNEQUIN 4.8 65 -2.2 yaw=90.0 pitch=10.0"), out);
            // center snaps x and z to the block middle, 4.8 to 4.5 and -2.2 to -2.5, and keeps y,
            // yaw and pitch.
            assertTrue(out.contains("MANNEQUIN 4.5 65 -2.5 yaw=90.0 pitch=10.0"), out);
            var saved = s.yaml("WaxedNPC/config.yml");
            assertEquals(4.5, saved.getDouble("npcs.bob.x"));
            assertEquals(90.0, saved.getDouble("npcs.bob.yaw"));
            s.run("move Steve 30 64 30", "Steve /npc tp bob");
            // tp moves Steve to bob's saved spot, 4.5 65, from 30 64 30.
            assertEquals(4.5, steve.getLocation().getX());
            assertEquals(65.0, steve.getLocation().getY());
        }
    }

    @Test void job12AppearanceReachesTheClientAndIsSaved() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.run("join Notch 3 64 3", "Steve /npc create Bob", "wait 5");
            var out = s.run("Steve /npc displayname bob <red>Shop", "Steve /npc glowing bob true", "wait 5");
            // The <red> tag is removed, so the name goes out as plain "Shop", and it arrives in
            // the same data update as the glowing change.
            assertTrue(out.contains("[0=64, 2=\"Shop\", 3=true]"), out);
            out = s.run("Steve /npc skin bob Notch", "wait 5");
            // A skin looked up by player name reports its detected model, classic here, and saves
            // it.
            assertTrue(out.contains("Updated skin for bob (classic).") && out.contains("17=profile(name=Bob, skin)]"), out);
            assertEquals("classic", s.yaml("WaxedNPC/config.yml").getString("npcs.bob.skin-detected-model"));
            out = s.run("Steve /npc skin bob https://textures.minecraft.net/texture/abc slim", "wait 5");
            assertTrue(out.contains("Updated skin for bob."), out);
            // skin-value is stored as Base64 text; decoding it shows the URL and the slim model
            // passed with the command.
            String value = new String(Base64.getDecoder().decode(s.yaml("WaxedNPC/config.yml").getString("npcs.bob.skin-value")));
            assertTrue(value.contains("texture/abc") && value.contains("\"model\":\"slim\""), value);
            s.run("give Steve DIAMOND_SWORD");
            out = s.run("Steve /npc type bob villager", "Steve /npc scale bob 2", "Steve /npc show_in_tab bob true",
                    "Steve /npc equipment bob mainhand", "Steve /npc attribute bob max_health 40", "wait 5");
            // The type change sends a new spawn, so the id is read again from Notch's view.
            int id = entityId(out, "Notch", "");
            assertTrue(out.contains("[Notch <-] AddEntity id=" + id + " VILLAGER"), out);
            assertTrue(out.contains("[Notch <-] PlayerInfoUpdate [ADD_PLAYER, UPDATE_LISTED"), out);
            // Scale is sent as an attribute together with max_health in one update.
            assertTrue(out.contains("UpdateAttributes id=" + id + " [minecraft:max_health=40.0, minecraft:scale=2.0]"), out);
            // The equipment command copies the diamond sword Steve is holding.
            assertTrue(out.contains("SetEquipment id=" + id + " [MAINHAND=DIAMOND_SWORD x1]"), out);
            out = s.run("Steve /npc turn_to_player bob true", "wait 5");
            // Notch stands equally far along +x and +z from bob, so bob turns to yaw -45.
            assertTrue(out.contains("[Notch <-] MoveEntityRot id=" + entityId(out, "Notch", "") + " yaw=-45.0"), out);
            out = s.run("Steve /npc turn_to_player_distance bob 2", "wait 4");
            // With the turn range at 2, Notch is out of range and bob resets to yaw 0 and pitch 0;
            // the id comes from the full output because this slice has no spawn line.
            assertTrue(out.contains("[Notch <-] MoveEntityRot id=" + entityId(s.output(), "Notch", "") + " yaw=0.0 pitch=0.0"), out);
            // The command changes who sees it at once: Notch 3.5 blocks away loses it, Steve beside it keeps it.
            out = s.run("Steve /npc view_distance bob 3", "wait 12");
            assertTrue(out.contains("[Notch <-] RemoveEntities") && !out.contains("[Steve <-] RemoveEntities"), out);
            out = s.run("Steve /npc collidable bob true");
            // The collidable reply says physical collision is unavailable.
            assertTrue(out.contains("Physical collision is unavailable"), out);
            var saved = s.yaml("WaxedNPC/config.yml");
            assertEquals(3.0, saved.getDouble("npcs.bob.view-distance"));
            assertEquals(2.0, saved.getDouble("npcs.bob.turn-to-player-distance"));
            // The fallback true makes the check fail if the key was never written at all.
            assertFalse(saved.getBoolean("npcs.bob.collidable", true));
        }
    }

    @Test void job13ClickRunsActionsAndCommandFallback() {
        try (var s = new StandIn(folder)) {
            var steve = s.op("Steve");
            // A cooldown of 0 lets back-to-back clicks all run.
            s.run("move Steve 0.5 64 3", "Steve /npc create Bob", "Steve /npc interaction_cooldown bob 0", "wait 5");
            var out = s.run("Steve /npc action bob add RIGHT_CLICK player_command npc nearby 5",
                    "Steve /npc action bob add LEFT_CLICK play_sound minecraft:block.note_block.pling",
                    "Steve /npc action bob set RIGHT_CLICK cmd /npc info %player%",
                    "Steve /npc command bob npc list", "Steve /npc action bob list", "wait 5");
            // set replaces the existing RIGHT_CLICK command entry and gives it the next id, 3,
            // after ids 1 and 2 from the two adds.
            assertTrue(out.contains("Replaced 1 COMMAND action(s) with id=3 for RIGHT_CLICK on bob."), out);
            assertTrue(out.contains("#1 (id=2) LEFT_CLICK SOUND -> minecraft:block.note_block.pling"), out);
            assertTrue(out.contains("#2 (id=3) RIGHT_CLICK COMMAND -> /npc info %player%"), out);
            int id = entityId(s.output(), "Steve", "");
            out = s.run("interact Steve " + id, "wait 2", "attack Steve " + id, "wait 2", "swing Steve", "wait 2");
            // %player% expands to Steve, so the right click runs /npc info Steve, and no NPC has
            // that name.
            assertTrue(out.contains("NPC not found: Steve"), out);
            // The attack and the arm swing each play the LEFT_CLICK sound, giving two plings.
            assertEquals(2, count(out, "[Steve sound] block.note_block.pling"), out);
            out = s.run("Steve /npc action bob remove 2", "Steve /npc action bob clear RIGHT_CLICK command",
                    "interact Steve " + id, "wait 2");
            // Once the RIGHT_CLICK commands are cleared, the right click falls back to the /npc
            // command set earlier, "npc list", whose header appears next.
            assertTrue(out.contains("Removed action id 2 from bob.") && out.contains("Cleared 1 action(s)"), out);
            assertTrue(out.contains("┌─ NPCs · 1"), out);
            // Checks every packet recorded from Steve's client: none names the NPC's entity id.
            assertTrue(steve.serverbound.stream().noneMatch(p -> p.toString().contains("entity=" + id)));
        }
    }

    @Test void job14EachPlayerSeesNpcsInRangeAcrossJoinQuitWorldChangeRespawn() {
        try (var s = new StandIn(folder)) {
            var steve = s.op("Steve");
            s.run("move Steve 0.5 64 0.5", "Steve /npc create Bob", "Steve /npc view_distance bob 10", "Steve /npc turn_to_player bob true",
                    "wait 5");
            var out = s.run("join Alex 30 64 0", "wait 25");
            // Alex joins 29.5 blocks away on x, beyond the view distance of 10, so he gets no
            // spawn.
            assertFalse(out.contains("[Alex <-] AddEntity"), out);
            out = s.run("move Alex 5 64 0.5", "wait 12");
            int id = entityId(out, "Alex", "");
            assertTrue(out.contains("[Alex <-] AddEntity id=" + id + " MANNEQUIN"), out);
            // Alex stands on bob's +x side, so with turn_to_player bob faces him at yaw -90.
            assertTrue(out.contains("[Alex <-] MoveEntityRot id=" + id + " yaw=-90.0"), out);
            out = s.run("move Alex 30 64 0", "wait 12");
            assertTrue(out.contains("[Alex <-] RemoveEntities ids=[" + id + "]"), out);
            // A rejoin inside the range spawns the NPC again with the same id.
            out = s.run("quit Alex", "join Alex 2 64 0", "wait 25");
            assertTrue(out.contains("[Alex <-] AddEntity id=" + id), out);
            int mark = s.output().length();
            // A Bukkit teleport into another world has no scripted line, so the new output is
            // sliced from the mark.
            steve.teleport(new Location(s.server.createWorld("nether"), 0, 64, 0));
            s.run("wait 12");
            out = s.output().substring(mark);
            assertTrue(out.contains("[Steve <-] RemoveEntities ids=[" + id + "]"), out);
            // No NPC lives in the nether, so Steve gets only the removal.
            assertFalse(out.contains("[Steve <-] AddEntity"), out);
            mark = s.output().length();
            steve.teleport(new Location(s.server.getWorld("world"), 1, 64, 1));
            s.run("wait 12");
            out = s.output().substring(mark);
            assertTrue(out.contains("[Steve <-] AddEntity id=" + id), out);
            mark = s.output().length();
            // The respawn event is fired directly; the NPC must be removed and then added again,
            // in that order.
            s.server.getPluginManager().callEvent(new PlayerRespawnEvent(steve));
            s.run("wait 12");
            out = s.output().substring(mark);
            assertTrue(out.indexOf("[Steve <-] RemoveEntities ids=[" + id + "]") >= 0
                    && out.indexOf("[Steve <-] AddEntity id=" + id) > out.indexOf("[Steve <-] RemoveEntities"), out);
        }
    }

    @Test void job20LegacyConfigIsMigratedOnStart() throws Exception {
        var file = new File(folder, "plugins/WaxedNPC/config.yml");
        file.getParentFile().mkdirs();
        // Old layout: camelCase keys, a nested location and skin, and actions kept as a map of
        // numbered entries under a random-looking key.
        Files.writeString(file.toPath(), """
                npcs:
                  a1b2:
                    name: Shop Keeper
                    type: VILLAGER
                    displayName: <gold>Shop
                    glowing: true
                    turnToPlayer: true
                    viewDistance: 30
                    skin:
                      identifier: https://textures.minecraft.net/texture/abc
                    location: {world: world, x: 2.5, y: 64, z: 2.5, yaw: 90, pitch: 0}
                    actions:
                      RIGHT_CLICK:
                        '1': {action: player_command, value: npc list}
                        '2': {action: message, value: Hello %player%}
                """);
        try (var s = new StandIn(folder)) {
            assertTrue(s.output().contains("Merged NPC configuration into the WaxedNPC format."), s.output());
            var saved = s.yaml("WaxedNPC/config.yml");
            // The old key is dropped, and the display-style name "Shop Keeper" becomes the key
            // shop_keeper.
            assertFalse(saved.contains("npcs.a1b2"));
            assertEquals(2.5, saved.getDouble("npcs.shop_keeper.x"));
            assertEquals(30.0, saved.getDouble("npcs.shop_keeper.view-distance"));
            // Actions become a list; the second entry, of action type message, is saved with type
            // MESSAGE.
            assertEquals("MESSAGE", saved.getMapList("npcs.shop_keeper.actions").get(1).get("type"));
            assertTrue(new String(Base64.getDecoder().decode(saved.getString("npcs.shop_keeper.skin-value")))
                    .contains("texture/abc"));
            var out = s.run("join Steve", "op Steve on", "move Steve 0.5 64 2.5 -90 0", "wait 30");
            int id = entityId(out, "Steve", "");
            assertTrue(out.contains("AddEntity id=" + id + " VILLAGER 2.5 64 2.5 yaw=90.0"), out);
            // The spawn keeps the old yaw 90, and the NPC's data update is sent to Steve right
            // after it.
            assertTrue(out.contains("SetEntityData id=" + id + " [0=64, 3=false]"), out);
            out = s.run("interact Steve " + id, "wait 2", "Steve /npc action shop_keeper list");
            // The migrated MESSAGE action runs on a right click, with %player% replaced by Steve.
            assertTrue(out.contains("│ ● shop_keeper  world 2.50 64.00 2.50") && out.contains("[Steve] Hello Steve"), out);
            // The old numbered keys carry over as action ids.
            assertTrue(out.contains("#2 (id=2) RIGHT_CLICK MESSAGE -> Hello %player%"), out);
        }
    }
}
