/*
 * Exercises the hologram plug-in end to end on a StandIn server. It covers the /hologram,
 * /keyhologram, /holo and /waxedholo commands, the entity packets each client receives, the saved
 * config.yml, legacy migration at start-up and the HologramLinkService used by other plug-ins.
 * start() builds the server with an operator, Steve, at 0 64 0, and every test opens it in
 * try-with-resources so it is closed. Assertions search the logged packet text, where entries such
 * as 23=... are metadata index and value pairs, then re-read WaxedHolograms/config.yml to prove
 * each change was persisted.
 */
package de.altavex.waxedholograms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.altavex.waxedcore.api.HologramLinkService;
import de.altavex.waxedholograms.api.WaxedHologramLinks;
import de.altavex.waxedstudio.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HologramJobsTest {
    @TempDir File folder;

    /** The plug-in with Steve (operator) at 0 64 0. */
    static StandIn start(File folder) {
        var s = new StandIn(folder);
        // Operator status is needed for the create, edit and remove commands; Alex, joined without
        // it in the rules test, gets No permission.
        s.run("join Steve 0 64 0", "op Steve on");
        return s;
    }

    @Test void hologramCommandCreatesListsFindsMovesCopiesGlowsAndRemoves() {
        try (var s = start(folder)) {
            // The name given to keyhologram create is stored in lower case, so Sign becomes sign
            // in every later check.
            var out = s.run("Steve /keyhologram create Sign", "Steve /hologram list", "Steve /hologram nearby 5");
            assertTrue(out.contains("Created sign."), out);
            // A new hologram appears to the client as a TEXT_DISPLAY at Steve's position; metadata
            // 23 carries the text with its colour tags already rendered, so only New Hologram
            // shows.
            assertTrue(out.contains("[Steve <-] AddEntity") && out.contains("TEXT_DISPLAY 0 64 0"), out);
            assertTrue(out.contains("23=\"New Hologram\""), out);
            // A list row shows the name, the line count, the world and the coordinates.
            assertTrue(out.contains("● sign  1 line  world 0.0 64.0 0.0"), out);
            assertTrue(out.contains("Nearby: sign"), out);
            // Steve moves to 8 64 8, so movehere puts sign2 there; tp sign then takes Steve back
            // to the original at x 0 before sign is removed.
            out = s.run("move Steve 8 64 8", "Steve /hologram copy sign sign2", "Steve /hologram movehere sign2",
                    "Steve /hologram glow sign2 true", "Steve /hologram tp sign", "Steve /hologram remove sign");
            assertTrue(out.contains("Copied sign to sign2.") && out.contains("Moved sign2.") && out.contains("Removed sign."), out);
            // 0=64 is the glowing bit, 0x40, of the entity flags byte.
            assertTrue(out.contains("TEXT_DISPLAY 8 64 8") && out.contains("0=64"), out);
            assertEquals(0, s.server.getPlayerExact("Steve").getLocation().getX());
            var config = s.yaml("WaxedHolograms/config.yml");
            // Removal deletes the whole holos.sign section; sign2 keeps the copied lines plus its
            // own position and glow.
            assertFalse(config.contains("holos.sign"));
            assertEquals(8.0, config.getDouble("holos.sign2.x"));
            assertTrue(config.getBoolean("holos.sign2.glow", false));
            assertEquals(List.of("<yellow>New Hologram</yellow>"), config.getStringList("holos.sign2.lines"));
        }
    }

    @Test void editActionsReachTheClientsTextDisplayAndAreSaved() {
        try (var s = start(folder)) {
            s.run("Steve /hologram create board");
            var out = s.run("Steve /hologram edit board setLine 1 <red>Hi %player_name%", "Steve /hologram edit board addLine second",
                    "Steve /hologram edit board scale 2", "Steve /hologram edit board billboard center",
                    "Steve /hologram edit board background #80ff0000", "Steve /hologram edit board textAlignment left",
                    "Steve /hologram edit board textShadow false", "Steve /hologram edit board brightness 15",
                    "Steve /hologram edit board font uniform", "Steve /hologram edit board viewDistance 128");
            // Only the last SetEntityData is checked, because it carries the state after all ten
            // edits.
            String last = out.substring(out.lastIndexOf("SetEntityData"));
            // Worked values: scale 2 gives the vector at 12 and billboard center gives 15=3.
            // Brightness 15 packs as 15<<4 | 15<<20 = 15728880, and viewDistance 128 / 64 gives
            // 17=2.0. #80ff0000 as a signed ARGB int is 0x80FF0000 − 2^32 = −2130771968. Left
            // alignment with the shadow off leaves only flag 8 at 27.
            for (String entry : List.of("12=(2.0, 2.0, 2.0)", "15=3", "16=15728880", "17=2.0", "23=\"Hi Steve\nsecond\"",
                    "25=-2130771968", "27=8"))
                assertTrue(last.contains(entry), entry + " in " + last);
            out = s.run("Steve /hologram edit board rotate 90", "Steve /hologram edit board glow true",
                    "Steve /hologram edit board updateTextInterval 5", "Steve /npc create bob", "wait 2",
                    "Steve /hologram edit board linkWithNpc bob", "wait 2");
            // rotate 90 fixes the billboard (15=0) and turns the display about y, giving the
            // quaternion (0, sin 45°, 0, cos 45°) = (0, 0.70710677, 0, 0.70710677).
            assertTrue(out.contains("13=(0.0, 0.70710677, 0.0, 0.70710677)") && out.contains("15=0") && out.contains("0=64"), out);
            // Linking places the display 2.12 blocks above the NPC standing at y 64, hence 66.12.
            assertTrue(out.contains("Linked board with bob.") && out.contains("TEXT_DISPLAY 0 66.12 0"), out);
            var config = s.yaml("WaxedHolograms/config.yml");
            var board = config.getConfigurationSection("holos.board");
            assertEquals(List.of("<red>Hi %player_name%", "second"), board.getStringList("lines"));
            assertEquals("#80ff0000", board.getString("background"));
            assertEquals("LEFT", board.getString("alignment"));
            // rotate replaced the earlier center billboard, so FIXED is what gets saved.
            assertEquals("FIXED", board.getString("billboard"));
            // Short font names are stored with the minecraft: namespace.
            assertEquals("minecraft:uniform", board.getString("font"));
            assertEquals(128.0, board.getDouble("view-distance"));
            assertEquals(15, board.getInt("brightness"));
            assertEquals("bob", board.getString("linked-npc"));
            // updateTextInterval takes seconds and is saved as the global update-ticks: 5 × 20 =
            // 100.
            assertEquals(100, config.getInt("update-ticks"));
        }
    }

    @Test void waxedholoCommandsEditInfoLinkAndReload() throws Exception {
        try (var s = start(folder)) {
            s.run("Steve /hologram create sign", "move Steve 4 64 4");
            // The reply is followed by new metadata in which %player_name% is filled for the
            // viewer, Steve.
            var out = s.run("Steve /waxedholo text sign Hello %player_name%", "wait 2");
            assertTrue(out.contains("sign text changed.") && out.contains("[23=\"Hello Steve\"]"), out);
            // Steve stands at 4 64 4, so move puts the hologram there; vertical gives billboard
            // 15=1, and pitch 90 turns it about x to (sin 45°, 0, 0, cos 45°).
            out = s.run("Steve /holo move sign", "Steve /waxedholo vertical sign",
                    "Steve /waxedholo pitch sign 90", "Steve /waxedholo blackshadow sign true");
            // blackshadow sets an opaque black text shadow colour, 0xFF000000.
            assertEquals(0xFF000000, textShadow(s));
            out += s.run("Steve /waxedholo glow sign true", "wait 2");
            // With glow on, the mask 0xFFFF00FF drops the green byte, and the rest must read alpha
            // 0xFF, red 0xFF and blue 0.
            assertEquals(0xFFFF0000, textShadow(s) & 0xFFFF00FF);
            // Steve is teleported to 20 64 20 first, so tp sign has to bring him back to x 4.
            out += s.run("Steve /waxedholo info sign", "tp Steve 20 64 20", "Steve /waxedholo tp sign", "Steve /waxedholo list");
            assertTrue(out.contains("TEXT_DISPLAY 4 64 4") && out.contains("15=1"), out);
            assertTrue(out.contains("13=(0.70710677, 0.0, 0.0, 0.70710677)") && out.contains("0=64"), out);
            assertTrue(out.contains("sign: world 4.0 64.0 4.0") && out.contains("Billboard: FIXED") && out.contains("Glow: true"), out);
            assertTrue(out.contains("● sign  1 line  world 4.0 64.0 4.0"), out);
            assertEquals(4, s.server.getPlayerExact("Steve").getLocation().getX());
            var sign = s.yaml("WaxedHolograms/config.yml").getConfigurationSection("holos.sign");
            // blackshadow saves both its own flag and the general shadow flag.
            assertTrue(sign.getBoolean("black-shadow", false) && sign.getBoolean("shadow", false));
            assertEquals(90.0, sign.getDouble("rotation-pitch"));
            out = s.run("Steve /npc create bob", "wait 2", "Steve /waxedholo linknpc sign bob", "wait 2", "Steve /holo info sign");
            // The same 2.12 offset above the NPC gives y 66.12 here at 4 64 4.
            assertTrue(out.contains("Linked NPC: bob") && out.contains("TEXT_DISPLAY 4 66.12 4"), out);
            out = s.run("Steve /waxedholo unlink sign", "wait 2", "Steve /waxedholo leaderboards");
            assertTrue(out.contains("Unlinked sign.") && out.contains("Created all six leaderboard holograms.") && out.contains("#01 Nobody"), out);
            // Unlinking stores an empty string rather than removing the key.
            assertEquals("", s.yaml("WaxedHolograms/config.yml").getString("holos.sign.linked-npc"));
            // One sign plus the six leaderboard holograms makes 7 entries under holos.
            assertEquals(7, s.yaml("WaxedHolograms/config.yml").getConfigurationSection("holos").getKeys(false).size());
            var file = s.data("WaxedHolograms/config.yml").toPath();
            // The file is changed on disk outside the plug-in, so reload must read it again and
            // resend text 23.
            Files.writeString(file, Files.readString(file).replace("Hello %player_name%", "Reloaded"));
            out = s.run("Steve /waxedholo reload");
            assertTrue(out.contains("WaxedHolograms reloaded.") && out.contains("23=\"Reloaded\""), out);
        }
    }

    /** The shadow colour of the text in the last text metadata Steve's client received. */
    private static int textShadow(StandIn s) {
        // received is the logged packet list of Steve's test connection, oldest first, so the loop
        // walks backwards to find the newest text metadata; a component without a shadow colour
        // yields 0.
        var received = ((CraftPlayer) s.server.getPlayerExact("Steve")).getHandle().connection.connection.received;
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i) instanceof ClientboundSetEntityDataPacket data)
                for (var value : data.packedItems())
                    if (value.value() instanceof net.minecraft.network.chat.Component text)
                        return text.adventure().shadowColor() == null ? 0 : text.adventure().shadowColor().value();
        // This is reached only when no logged packet carries a text component.
        throw new AssertionError("no text metadata");
    }

    @Test void eachPlayerSeesHologramsInRangeWithOwnPlaceholdersUpdatedOnInterval() throws Exception {
        try (var s = start(folder)) {
            s.run("Steve /hologram create sign", "Steve /hologram edit sign setLine 1 %player_name% of %server_online%");
            // Alex joins 200 blocks away, outside the display range, so 25 ticks pass without an
            // AddEntity for him.
            var out = s.run("join Alex 200 64 0", "wait 25");
            assertFalse(out.contains("[Alex <-] AddEntity"), out);
            out = s.run("move Alex 3 64 0", "wait 21");
            // At 3 64 0 Alex is in range, and his own copy is filled with his name and 2 online
            // players.
            assertTrue(out.contains("[Alex <-] AddEntity") && out.contains("23=\"Alex of 2\""), out);
            // Each viewer's text is cached for update-ticks × 50 ms of real time, then the next update shows Carl.
            out = s.until("[23=\"Steve of 3\"]", "join Carl 500 64 0");
            assertTrue(out.contains("[Steve <-] SetEntityData"), out);
            // Leaving range removes the entity for Alex only; Steve, still near, keeps his.
            out = s.run("move Alex 300 64 0", "wait 21");
            assertTrue(out.contains("[Alex <-] RemoveEntities"), out);
            assertFalse(out.contains("[Steve <-] RemoveEntities"), out);
            // After quitting and rejoining in range, Alex gets a fresh AddEntity with the current
            // count of 3.
            out = s.run("quit Alex", "join Alex 2 64 0", "wait 21");
            assertTrue(out.contains("[Alex <-] AddEntity") && out.contains("23=\"Alex of 3\""), out);
        }
    }

    @Test void legacyFolderAndImportFileAreMigratedOnStart() throws Exception {
        var legacy = new File(folder, "plugins/WaxedKeyHolo");
        legacy.mkdirs();
        // The old plug-in folder holds one hologram in the current holos layout at 1.5 65 2.5.
        Files.writeString(new File(legacy, "config.yml").toPath(), "holos:\n  waxed_case:\n    world: world\n    x: 1.5\n    y: 65.0\n    z: 2.5\n    lines: [Old case]\n");
        // The import file uses another layout: a location map, translation_y, lower-case billboard
        // and alignment, visibility_distance and text lines; icon is an ITEM hologram.
        Files.writeString(new File(legacy, "holograms-import.yml").toPath(), """
                holograms:
                  welcome:
                    location: {world: world, x: 10, y: 64, z: 0, yaw: 45}
                    translation_y: 0.5
                    billboard: center
                    text_alignment: left
                    visibility_distance: 32
                    text: [Welcome, '%player_name%']
                  icon:
                    type: ITEM
                    location: {world: world, x: 0, y: 64, z: 0}
                """);
        try (var s = start(folder)) {
            s.run("wait 5");
            var out = s.output();
            assertTrue(out.contains("Imported 2 legacy hologram configuration entries."), out);
            assertTrue(out.contains("TEXT_DISPLAY 1.5 65 2.5") && out.contains("23=\"Old case\""), out);
            // translation_y 0.5 is added to y 64, giving 64.5, and the two text lines are joined
            // by a newline after %player_name% becomes Steve.
            assertTrue(out.contains("TEXT_DISPLAY 10 64.5 0") && out.contains("23=\"Welcome\nSteve\""), out);
            var config = s.yaml("WaxedHolograms/config.yml");
            // Enum values are stored in upper case, and legacy keys are renamed: yaw becomes
            // rotation-yaw and visibility_distance becomes view-distance.
            assertEquals("CENTER", config.getString("holos.welcome.billboard"));
            assertEquals("LEFT", config.getString("holos.welcome.alignment"));
            assertEquals(45.0, config.getDouble("holos.welcome.rotation-yaw"));
            assertEquals(32.0, config.getDouble("holos.welcome.view-distance"));
            // The ITEM entry is not imported into holos.
            assertFalse(config.contains("holos.icon"));
            // This flag marks the import as done; the rules test relies on it when a removed
            // imported hologram stays gone after a restart.
            assertTrue(config.getBoolean("migrations.holograms-imported", false));
            // The legacy file is left in place.
            assertTrue(new File(legacy, "config.yml").isFile());
        }
    }

    @Test void anotherPluginLinksAHologramToAnNpcThroughTheService() throws Exception {
        try (var s = start(folder)) {
            s.run("Steve /hologram create tag", "move Steve 5 64 5", "Steve /npc create bob", "wait 2");
            // The service is registered under both the core interface and the implementation
            // class, and both lookups must return the same object.
            var links = s.server.getServicesManager().load(HologramLinkService.class);
            assertNotNull(links);
            assertTrue(links == s.server.getServicesManager().load(WaxedHologramLinks.class));
            // The hologram id is given as TAG and still resolves to tag.
            links.update("bob", "TAG");
            var out = s.run("wait 3");
            // The display moves to 2.12 above bob, who stands at 5 64 5.
            assertTrue(out.contains("TEXT_DISPLAY 5 66.12 5"), out);
            assertEquals("bob", s.yaml("WaxedHolograms/config.yml").getString("holos.tag.linked-npc"));
            // The link is written on both sides: linked-npc on the hologram and holo on the NPC.
            assertEquals("tag", s.yaml("WaxedNPC/config.yml").getString("npcs.bob.holo"));
            out = s.run("move Steve 9 64 9", "Steve /npc move bob", "wait 3");
            // Moving the NPC to 9 64 9 carries the hologram along.
            assertTrue(out.contains("TEXT_DISPLAY 9 66.1"), out);
            // A null hologram id unlinks, and both sides are cleared to empty strings.
            links.update("bob", null);
            assertEquals("", s.yaml("WaxedHolograms/config.yml").getString("holos.tag.linked-npc"));
            assertEquals("", s.yaml("WaxedNPC/config.yml").getString("npcs.bob.holo"));
        }
    }
}
