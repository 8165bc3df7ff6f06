/*
 * Checks edge rules of the hologram plug-in. These include which placeholder forms are filled, how
 * background, billboard and style values become client metadata, one-based line edits and @a batch
 * edits, argument errors that must leave config.yml untouched, link guards with the service's
 * failures, and a one-time legacy import. Each test starts its own server through
 * HologramJobsTest.start, so Steve is an operator at 0 64 0. Results are read either from the last
 * SetEntityData text via lastMeta or from the saved YAML.
 */
package de.altavex.waxedholograms;

import static de.altavex.waxedholograms.HologramJobsTest.start;
import static de.altavex.waxedstudio.StandIn.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.altavex.waxedcore.api.HologramLinkService;
import de.altavex.waxedholograms.api.WaxedHologramLinks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HologramRulesTest {
    @TempDir File folder;

    /** The last full metadata the client received. */
    private static String lastMeta(String out) {
        // Returns everything from the last SetEntityData onwards; if there is none, lastIndexOf
        // gives −1 and substring throws StringIndexOutOfBoundsException.
        return out.substring(out.lastIndexOf("SetEntityData"));
    }

    @Test void placeholdersFillOnlyTheirKnownForms() throws Exception {
        var keys = new File(folder, "plugins/VirtualCases/keys.yml");
        keys.getParentFile().mkdirs();
        // A name UUID of OfflinePlayer:<name> is the UUID Bukkit gives an offline-mode player, so
        // the keys file is keyed to the test's Steve.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        // Steve holds 3 gold and −2 silver keys in the VirtualCases file that the casekeys
        // placeholder reads.
        Files.writeString(keys.toPath(), steve + ":\n  gold: 3\n  silver: -2\n");
        try (var s = start(folder)) {
            var out = s.run("Steve /hologram create h", "Steve /hologram edit h setLine 1 K %casekeys_gold%/%casekeys_SILVER%/%casekeys_none%"
                    + " L %leaderboard_money_1_name%|%leaderboard_money_1_value%|%leaderboard_Money_1_value%|%leaderboard_money_11_value%"
                    + " M %server_max_players% %unknown%");
            // Worked result: gold gives 3, while SILVER and the missing none give 0. The empty
            // money leaderboard gives a padded Nobody and −, but the wrong-case Money and rank 11
            // stay literal. Max players is 20, and the unknown placeholder is kept as written.
            assertTrue(lastMeta(out).contains("23=\"K 3/0/0 L Nobody          |-|%leaderboard_Money_1_value%|%leaderboard_money_11_value% M 20 %unknown%\""), out);
        }
    }

    @Test void backgroundBillboardAndStyleValuesMapToClientMetadata() throws Exception {
        try (var s = start(folder)) {
            s.run("Steve /hologram create h");
            // Backgrounds are signed ARGB ints: black is 0xFF000000 = −16777216 and default is
            // 0x40000000 = 1073741824.
            assertTrue(lastMeta(s.run("Steve /hologram edit h background black")).contains("25=-16777216"));
            assertTrue(lastMeta(s.run("Steve /hologram edit h background default")).contains("25=1073741824"));
            // Six-digit #00FF00 gets full alpha, 0xFF00FF00 = −16711936, while eight digits
            // without # are taken as given: 80000000 is 0x80000000 = −2147483648.
            assertTrue(lastMeta(s.run("Steve /hologram edit h background #00FF00")).contains("25=-16711936"));
            assertTrue(lastMeta(s.run("Steve /hologram edit h background 80000000")).contains("25=-2147483648"));
            assertTrue(lastMeta(s.run("Steve /hologram edit h billboard horizontal")).contains("15=2"));
            s.run("Steve /hologram edit h textAlignment right", "Steve /hologram edit h seeThrough true");
            // Upper-case VERTICAL is accepted; the flags byte then reads 19, which is 16 for right
            // alignment plus 2 for see-through plus 1 for the text shadow.
            assertTrue(lastMeta(s.run("Steve /hologram edit h billboard VERTICAL")).contains("27=19]"));
            // An unknown billboard is answered with the four allowed names.
            assertTrue(s.run("Steve /hologram edit h billboard diagonal").contains("Billboards: center, fixed, horizontal, vertical"));
            var file = s.data("WaxedHolograms/config.yml");
            var config = s.yaml("WaxedHolograms/config.yml");
            // The invalid values are written straight into the file, because the edit commands
            // would refuse them.
            config.set("holos.h.billboard", "sideways");
            config.set("holos.h.background", "#zzzzzz");
            config.save(file);
            var out = s.run("Steve /hologram reload");
            // On reload a bad billboard falls back to 15=0 and a bad background to 25=0; the
            // trailing comma and space stop a longer number from matching.
            assertTrue(lastMeta(out).contains("15=0, ") && lastMeta(out).contains("25=0, "), out);
            assertTrue(out.contains("Invalid hologram background color: #zzzzzz"), out);
        }
    }

    @Test void lineEditsCountFromOneAndBatchEditsReachEveryHologram() {
        try (var s = start(folder)) {
            s.run("Steve /hologram create h", "Steve /hologram create g");
            // Trace from [New Hologram]: addLine a gives [NH, a]; insertBefore 1 gives [first, NH,
            // a]; insertAfter 3 gives [first, NH, a, last]; removeLine 2 gives [first, a, last];
            // setLine 2 gives [first, A, last]. addLine end is then undone by removeLine with no
            // number, which drops the last line.
            s.run("Steve /hologram edit h addLine a", "Steve /hologram edit h insertBefore 1 first", "Steve /hologram edit h insertAfter 3 last",
                    "Steve /hologram edit h removeLine 2", "Steve /hologram edit h setLine 2 A", "Steve /hologram edit h addLine end",
                    "Steve /hologram edit h removeLine");
            assertEquals(List.of("first", "A", "last"), s.yaml("WaxedHolograms/config.yml").getStringList("holos.h.lines"));
            // @a targets every hologram, here h and g, and the scale edit reports how many it
            // processed.
            var out = s.run("Steve /hologram edit @a addLine both", "Steve /hologram edit @a scale 3");
            assertTrue(out.contains("Processed scale for 2 holograms"), out);
            assertEquals(List.of("first", "A", "last", "both"), s.yaml("WaxedHolograms/config.yml").getStringList("holos.h.lines"));
            // g keeps its default line and gets both appended.
            assertEquals(List.of("<yellow>New Hologram</yellow>", "both"), s.yaml("WaxedHolograms/config.yml").getStringList("holos.g.lines"));
            assertEquals(3.0, s.yaml("WaxedHolograms/config.yml").getDouble("holos.g.scale"));
        }
    }

    @Test void badArgumentsGiveErrorsAndChangeNothing() {
        try (var s = start(folder)) {
            s.run("Steve /hologram create h", "join Alex 5 64 5");
            // Snapshot of the saved file before any bad command; it must be identical at the end.
            String before = s.yaml("WaxedHolograms/config.yml").saveToString();
            // removeLine 2 on a one-line hologram reports the valid range 1 to 1; Alex was joined
            // without op, so his remove is refused.
            var errors = List.of(
                    "Steve /hologram edit h removeLine 2", "Line must be between 1 and 1.",
                    "Steve /hologram edit h insertBefore 0 x", "Line not found.",
                    "Steve /hologram edit h setLine x y", "Line not found.",
                    "Steve /hologram edit h scale 20", "Scale must be between 0.1 and 16.",
                    "Steve /hologram edit h scale NaN", "Invalid finite number: NaN",
                    "Steve /hologram edit h viewDistance 0", "View distance must be between 1 and 1024 blocks.",
                    "Steve /hologram edit h brightness 16", "Brightness must be between 0 and 15.",
                    "Steve /hologram edit h background #12345", "Invalid background.",
                    "Steve /hologram edit h font comic", "Fonts: default, uniform, alt, illager",
                    "Steve /hologram edit h textAlignment top", "Text alignments: left, center, right",
                    "Steve /hologram edit h shadowStrength 2", "Shadow value must be 0-1",
                    "Steve /hologram edit h updateTextInterval 0", "Interval must be 1-86400",
                    "Steve /hologram edit h glow yes", "Use true or false.",
                    "Steve /hologram edit h wobble", "Unknown edit action.",
                    "Steve /hologram edit nope scale 2", "Use /hologram edit <hologram> <action>",
                    "Steve /hologram edit @a moveTo 1 2 3", "This edit action does not support @a.",
                    "Steve /hologram create bad.name", "Names may contain letters, digits, _ and - only.",
                    "Steve /hologram copy h H", "Hologram already exists.",
                    "Steve /hologram glow h maybe", "Use true or false.",
                    "Steve /waxedholo rotate h abc", "Invalid finite number: abc",
                    "Steve /waxedholo info nope", "Holo not found.",
                    "/hologram create x", "Only players can use this.",
                    "Alex /hologram remove h", "No permission.");
            // The list alternates a command and its expected message, and each output must hold
            // the message after either the ✖ prefix or the › prefix.
            for (int i = 0; i < errors.size(); i += 2) {
                String out = s.run(errors.get(i));
                assertTrue(out.contains("✖ " + errors.get(i + 1)) || out.contains("› " + errors.get(i + 1)), out);
            }
            // No rejected command may leave any trace in config.yml.
            assertEquals(before, s.yaml("WaxedHolograms/config.yml").saveToString());
        }
    }

    @Test void linkRulesGuardLinkedHologramsAndTheService() throws Exception {
        try (var s = start(folder)) {
            s.run("Steve /hologram create h", "Steve /npc create bob", "Steve /npc create amy", "wait 2",
                    "Steve /hologram edit h linkWithNpc bob", "wait 2");
            // h is linked to bob, so moving, removing and repositioning it are refused with an
            // Unlink hint, while the final copy is allowed.
            var out = s.run("Steve /hologram movehere h", "Steve /hologram remove h", "Steve /hologram edit h moveTo 1 2 3",
                    "Steve /waxedholo move h", "Steve /hologram copy h c");
            // There are exactly four refusals, and the copy c starts with no link.
            assertEquals(4, count(out, "✖ Unlink"), out);
            assertEquals("", s.yaml("WaxedHolograms/config.yml").getString("holos.c.linked-npc"));
            var links = s.server.getServicesManager().load(HologramLinkService.class);
            // The service throws IllegalArgumentException for an unknown NPC, an unknown hologram,
            // or a hologram already linked to another NPC.
            assertEquals("NPC not found: ghost", assertThrows(IllegalArgumentException.class, () -> links.update("ghost", "h")).getMessage());
            assertEquals("Hologram not found: none", assertThrows(IllegalArgumentException.class, () -> links.update("bob", "none")).getMessage());
            assertTrue(assertThrows(IllegalArgumentException.class, () -> links.update("amy", "h")).getMessage().contains("already linked to bob"));
            // Linking bob to h again is accepted; linking bob to c then moves the link and leaves
            // h unlinked.
            links.update("bob", "h");
            links.update("bob", "c");
            var config = s.yaml("WaxedHolograms/config.yml");
            assertEquals("", config.getString("holos.h.linked-npc"));
            assertEquals("bob", config.getString("holos.c.linked-npc"));
            // The unlink command reports that h has no link any more.
            assertTrue(s.run("Steve /waxedholo unlink h", "wait 1").contains("Hologram is already unlinked."));
            var npc = new YamlConfiguration();
            // height reads an NPC section: an empty one gives 2.12, and a cat at scale 2 gives
            // 0.67 × 2 = 1.34.
            assertEquals(2.12, WaxedHologramLinks.height(npc), 1e-9);
            npc.set("type", "minecraft:cat");
            npc.set("scale", 2);
            assertEquals(1.34, WaxedHologramLinks.height(npc), 1e-9);
            // Scale 100 yields 0.67 × 16, so the scale counts as at most 16.
            npc.set("scale", 100);
            assertEquals(0.67 * 16, WaxedHologramLinks.height(npc), 1e-9);
        }
    }

    @Test void legacyImportRunsOnceKeepsExistingIdsAndBadLegacyYamlCopiesNothing() throws Exception {
        var data = new File(folder, "plugins/WaxedHolograms");
        data.mkdirs();
        // The plug-in's own config already holds keep, while the import file offers both keep and
        // gone.
        Files.writeString(new File(data, "config.yml").toPath(), "holos:\n  keep:\n    world: world\n    lines: [Mine]\n");
        Files.writeString(new File(data, "holograms-import.yml").toPath(),
                "holograms:\n  keep:\n    text: [Theirs]\n  gone:\n    text: [Old]\n");
        try (var s = start(folder)) {
            // Existing ids win, so keep stays Mine, while the new id gone is imported with Old.
            assertEquals(List.of("Mine"), s.yaml("WaxedHolograms/config.yml").getStringList("holos.keep.lines"));
            assertEquals(List.of("Old"), s.yaml("WaxedHolograms/config.yml").getStringList("holos.gone.lines"));
            // gone is removed here; if the import ran again on the next start, it would come back.
            s.run("Steve /hologram remove gone");
        }
        try (var s = start(folder)) {
            // After the restart gone stays absent, so the import ran only once.
            assertFalse(s.yaml("WaxedHolograms/config.yml").contains("holos.gone"));
        }
        var other = new File(folder, "other");
        new File(other, "plugins/WaxedKeyHolo").mkdirs();
        // The unclosed flow sequence makes the legacy YAML unparsable.
        Files.writeString(new File(other, "plugins/WaxedKeyHolo/config.yml").toPath(), "holos: [unclosed\n");
        try (var s = start(other)) {
            // Migration stops with a message and writes no new config file.
            assertTrue(s.output().contains("Hologram migration stopped; original data preserved"), s.output());
            assertFalse(new File(other, "plugins/WaxedHolograms/config.yml").exists());
        }
    }
}
