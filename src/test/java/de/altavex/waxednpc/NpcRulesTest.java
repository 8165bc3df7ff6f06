/*
 * Pins down the edge rules the NPC commands rely on: click deduplication and per-player cooldowns,
 * which config key supplies the view distance and its limits, and the error replies for bad names,
 * numbers, types, skins, attributes, slots and actions. The tests edit WaxedNPC/config.yml through
 * the YamlConfiguration from s.yaml, write it back and reload with writeAndReload, then read the
 * effect from command replies and the packet transcript. Replies are counted with count, so one
 * extra or one missing reply fails a test.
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the NPC jobs rest on: click gates, view distance keys, id and argument errors. */
class NpcRulesTest {
    @TempDir File folder;

    @Test void clickDeduplicationAndInteractionCooldown() {
        try (var s = new StandIn(folder)) {
            var steve = s.op("Steve");
            var alex = s.op("Alex");
            s.run("Steve /npc create Bob", "Steve /npc command bob npc nearby 5", "Steve /npc interaction_cooldown bob 0",
                    "wait 5");
            int id = entityId(s.output(), "Steve", "");
            // Two clicks in one tick count once; with cooldown 0 the next tick counts again.
            steve.interact(id);
            steve.interact(id);
            var out = s.run("wait 1", "interact Steve " + id, "wait 1");
            // Two runs: one for the same-tick pair and one for the click on the next tick.
            assertEquals(2, count(out, "[Steve] ┃ WaxedNPC › Nearby NPCs: bob"), out);
            // A cooldown is per player: Steve's second click waits, Alex's first one runs.
            out = s.run("Steve /npc interaction_cooldown bob 1000", "interact Steve " + id, "wait 1",
                    "interact Alex " + id, "wait 1", "interact Alex " + id, "wait 1");
            // Steve clicked within the new 1000-tick cooldown, so his click runs nothing.
            assertEquals(0, count(out, "[Steve] ┃ WaxedNPC › Nearby"), out);
            // Alex's first click runs and his second, one tick later, is held back by his own
            // cooldown.
            assertEquals(1, count(out, "[Alex] ┃ WaxedNPC › Nearby"), out);
            // The older key counts when the tick key is absent, and a negative value counts as 0.
            var yaml = s.yaml("WaxedNPC/config.yml");
            yaml.set("npcs.bob.interaction-cooldown-ticks", null);
            yaml.set("npcs.bob.interaction-cooldown", -5);
            // The reply still says 1000 because the edits live only in memory until
            // writeAndReload.
            out = s.run("Alex /npc interaction_cooldown bob");
            assertTrue(out.contains("Interaction cooldown for bob is 1000 tick(s)."), out);
            writeAndReload(s, yaml);
            id = entityId(s.output(), "Alex", "");
            out = s.run("interact Alex " + id, "wait 1", "interact Alex " + id, "wait 1");
            // After the reload the legacy value -5 counts as 0, so both of Alex's clicks run.
            assertEquals(2, count(out, "[Alex] ┃ WaxedNPC › Nearby"), out);
            out = s.run("Alex /npc interaction_cooldown bob -1", "Alex /npc interaction_cooldown bob x");
            // The accepted range is 0 to 1728000 whole ticks; -1 is out of range and x is not a
            // number.
            assertTrue(out.contains("Cooldown must be 0-1728000 ticks.") && out.contains("Use a whole number of ticks."), out);
        }
    }

    /**
     * Writes the edited YAML over the plugin's file, wraps an IOException as unchecked so callers
     * need no throws clause, then reloads as Steve and waits 25 ticks so the NPCs are spawned
     * again before the caller reads new ids.
     */
    static void writeAndReload(StandIn s, org.bukkit.configuration.file.YamlConfiguration yaml) {
        try { Files.writeString(s.data("WaxedNPC/config.yml").toPath(), yaml.saveToString()); }
        catch (java.io.IOException failure) { throw new java.io.UncheckedIOException(failure); }
        s.run("Steve /npc reload", "wait 25");
    }

    @Test void viewDistanceKeysAndLimits() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            // Alex stands 40 blocks from bob, inside 50 but outside 10, so the visibility check
            // below tells the two values apart.
            s.run("move Steve 0.5 64 0.5", "Steve /npc create Bob", "wait 5", "join Alex 40.5 64 0.5", "wait 25");
            var yaml = s.yaml("WaxedNPC/config.yml");
            // viewDistance is read when view-distance is missing, and visibility-distance after it.
            yaml.set("npcs.bob.view-distance", null);
            yaml.set("npcs.bob.viewDistance", 50);
            yaml.set("npcs.bob.visibility-distance", 10);
            writeAndReload(s, yaml);
            // With both legacy keys present, viewDistance (50) wins over visibility-distance (10).
            assertTrue(s.run("Steve /npc info bob").contains("│ View distance: 50.00 blocks"));
            yaml.set("npcs.bob.viewDistance", null);
            writeAndReload(s, yaml);
            var out = s.run("Steve /npc info bob", "wait 12");
            assertTrue(out.contains("│ View distance: 10.00 blocks"), out);
            // Alex, 40 blocks away, must get no spawn after the last reload, so the limit of 10 is
            // really applied.
            assertFalse(s.output().substring(s.output().lastIndexOf("Steve /npc reload")).contains("[Alex <-] AddEntity"));
            // A value below 1 falls back to 64.
            yaml.set("npcs.bob.view-distance", 0.5);
            writeAndReload(s, yaml);
            out = s.run("Steve /npc info bob");
            assertTrue(out.contains("│ View distance: 64.00 blocks"), out);
            out = s.run("Steve /npc view_distance bob 0", "Steve /npc view_distance bob far",
                    "Steve /npc view_distance bob 2000000", "Steve /npc view_distance bob");
            // 0 and 2000000 are outside 1 to 1048576, giving two range errors; "far" is not a
            // number, and the bare command shows usage.
            assertEquals(2, count(out, "Distance must be between 1 and 1048576 blocks."), out);
            assertTrue(out.contains("Distance must be a number.") && out.contains("Use /npc view_distance <npc> <distance>"), out);
        }
    }

    @Test void idAndArgumentErrors() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.run("join Guest", "Steve /npc create Bob", "wait 5");
            var out = s.run("Steve /npc info nobody", "Steve /npc create bad.name", "Steve /npc create BOB",
                    "Steve /npc copy bob", "Steve /npc copy bob BOB", "Steve /npc copy bob x!y");
            // BOB clashes with bob, so names are compared without case.
            assertTrue(out.contains("NPC not found: nobody") && out.contains("An NPC named BOB already exists."), out);
            // Both bad.name and x!y are rejected as names.
            assertEquals(2, count(out, "Invalid NPC name."), out);
            // copy without a new name shows usage; copy to BOB reports the existing lowercased
            // bob.
            assertTrue(out.contains("Use /npc copy <npc> <new_name>") && out.contains("NPC already exists: bob"), out);
            out = s.run("Steve /npc move_to bob 1 two 3", "Steve /npc move_to bob 1 2", "Steve /npc move_to bob 1 2 3 mars",
                    "Steve /npc rotate bob NaN", "Steve /npc scale bob 20", "Steve /npc scale bob", "Steve /npc nearby x",
                    "Steve /npc turn_to_player_distance bob 0", "Steve /npc glowing bob yes");
            assertTrue(out.contains("Invalid finite number: two") && out.contains("Invalid finite number: NaN")
                    && out.contains("Invalid finite number: x"), out);
            // Three coordinates are needed, and the optional fourth must name a loaded world.
            assertTrue(out.contains("Use /npc move_to <npc> <x> <y> <z> [world]") && out.contains("World not found."), out);
            // Scale 20 is above the 16 limit, and a scale with no value reports a missing number.
            assertTrue(out.contains("Scale must be 0.1-16.") && out.contains("Missing number."), out);
            // A turn distance of 0 is below 1, and "yes" is not accepted as a boolean.
            assertTrue(out.contains("Distance must be 1-1024.") && out.contains("Use true or false."), out);
            out = s.run("Steve /npc type bob dragonfly", "Steve /npc type bob item_display", "Steve /npc skin bob Nobody",
                    "wait 3", "Steve /npc skin bob https://example.com/skin.png", "Steve /npc skin bob https://textures.minecraft.net/texture/a auto",
                    "Steve /npc attribute bob luck_of_sea 1", "Steve /npc attribute bob max_health many",
                    "Steve /npc equipment bob tail");
            assertTrue(out.contains("Unknown mob type.") && out.contains("This type is not supported."), out);
            // Unknown player names fail the lookup, and URLs not on textures.minecraft.net are
            // refused.
            assertTrue(out.contains("Skin lookup failed") && out.contains("Use a textures.minecraft.net skin URL."), out);
            // A raw texture URL cannot use auto, because the model cannot be detected from it.
            assertTrue(out.contains("A texture URL does not declare its model. Specify classic or slim."), out);
            assertTrue(out.contains("Unknown attribute 'luck_of_sea'.") && out.contains("Attribute value must be a number."), out);
            assertTrue(out.contains("Unknown slot."), out);
            out = s.run("Steve /npc action bob add", "Steve /npc action bob add RIGHT_CLICK message hi",
                    "Steve /npc action bob remove one", "Steve /npc action bob remove 4", "Steve /npc action bob list",
                    "Steve /npc action bob DOUBLE_CLICK add", "Guest /npc info bob", "Steve /npc frobnicate bob");
            // add with no click type asks for one, and message is refused as an action type here.
            assertTrue(out.contains("Specify an interaction type") && out.contains("Unknown action type. Use player_command or play_sound."), out);
            // remove needs a number, and 4 matches no action.
            assertTrue(out.contains("Use a numeric action index or ID.") && out.contains("No action with that index or ID."), out);
            // Bob has no actions at this point, and Guest, who was never opped, is refused.
            assertTrue(out.contains("No actions configured for bob.") && out.contains("[Guest] ┃ WaxedNPC › ✖ No permission."), out);
            // The remove usage line appears exactly once in this batch.
            assertEquals(1, count(out, "[Steve] ┃ WaxedNPC › /npc action <npc> remove <index|id>"), out);
            // An unknown subcommand shows the help header.
            assertTrue(out.contains("[Steve] ┌─ WaxedNPC"), out);
            // An entry without a type lists as the COMMAND that a click runs.
            var yaml = s.yaml("WaxedNPC/config.yml");
            // Writes an entry with no type and no id straight into the config.
            yaml.set("npcs.bob.actions", java.util.List.of(java.util.Map.of("interaction", "LEFT_CLICK", "value", "npc info %npc%")));
            writeAndReload(s, yaml);
            out = s.run("Steve /npc action bob list");
            // The entry lists with id null and as COMMAND, the kind a click then runs.
            assertTrue(out.contains("#1 (id=null) LEFT_CLICK COMMAND -> npc info %npc%"), out);
            // The saved name keeps its original case, Bob, while the key stays lowercase.
            assertEquals("Bob", s.yaml("WaxedNPC/config.yml").getString("npcs.bob.name"));
        }
    }
}
