/*
 * Exercises the /scene command. A scene is built and edited step by step, its info and YAML are
 * checked, and it is played for Steve while chat, sound, particle and per-viewer entity packets
 * are watched. Step timing is then checked under pause, resume and speed, and each usage error is
 * matched to its reply. ticksUntil advances the server one tick at a time and searches only the
 * output that tick produced, so a count is exactly the number of ticks until a text first
 * appeared.
 */
package de.altavex.waxedcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.altavex.waxedstudio.StandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SceneJobsTest {
    @TempDir File folder;

    /** Ticks one at a time until the text is printed; returns the number of ticks, or -1. */
    static int ticksUntil(StandIn s, String text, int max) {
        for (int i = 1; i <= max; i++) {
            // The output length before the tick marks where this tick's new text starts.
            int from = s.output().length();
            s.server.tick();
            if (s.output().substring(from).contains(text)) return i;
        }
        return -1;
    }

    @Test void sceneIsBuiltEditedAndPlaysItsStepsForTheViewer() throws Exception {
        try (var s = new StandIn(folder)) {
            var steve = s.op("Steve");
            s.run("Steve /npc create guard", "Steve /hologram create board", "Steve /3dholo demo");
            s.until("[Steve] Saved scene: intro", "Steve /scene create intro 40");
            // Removing step 8 drops the "gone" message, and the duration changes from 40 to 30, so
            // info reports 7 steps over 30 ticks.
            for (String line : new String[] {"add intro 0 message - Hello there", "add intro 2 sound - minecraft:ui.button.click",
                    "add intro 3 particle - flame", "add intro 4 command - scene list", "add intro 5 move npc:guard 1 0 0 4",
                    "add intro 6 text hologram:board Hi scene", "add intro 7 hide model:waxed-3d-demo", "add intro 8 message - gone",
                    "remove intro 8", "duration intro 30"})
                s.until("Saved scene", "Steve /scene " + line);
            var info = s.run("Steve /scene info intro");
            // The fifth listed step is the move at tick 5 with its target and arguments kept as
            // given.
            assertTrue(info.contains("intro · 30 ticks · 7 steps") && info.contains("5.  5t  move  npc:guard  1 0 0 4")
                    && !info.contains("gone"), info);
            assertTrue(s.run("Steve /scene validate intro").contains("Scene valid: intro"));
            String yaml = Files.readString(s.data("WaxedCore/scenes/intro.yml").toPath());
            assertTrue(yaml.contains("duration: 30") && yaml.contains("minecraft:ui.button.click"), yaml);

            int particles = steve.particles;
            // Twelve ticks cover all steps up to tick 7 but not the scene end at 30.
            var play = s.run("Steve /scene play intro", "wait 12");
            assertTrue(play.contains("[Steve] Hello there") && play.contains("[Steve sound] ui.button.click")
                    && play.contains("[Steve] Active viewer sessions: 1"), play);
            // The single particle step adds exactly one particle for Steve.
            assertEquals(particles + 1, steve.particles);
            // The viewer's own copy of the guard walks 1 block along x over 4 ticks.
            assertTrue(play.contains("AddEntity") && play.contains("TeleportEntity") && play.contains(" 1.5 64 0.5"), play);
            // The hologram copy shows the scene text, then the model's copy is hidden.
            assertTrue(play.indexOf("RemoveEntities", play.indexOf("[23=\"Hi scene\"]")) > 0, play);
            // With 12 + 20 = 32 ticks elapsed, the 30-tick scene has ended and the viewer's copies
            // are removed, so stop finds nothing playing.
            assertTrue(s.run("wait 20").contains("RemoveEntities"));
            assertTrue(s.run("Steve /scene stop intro", "wait 1").contains("Scene is not playing for this viewer"));
        }
    }

    @Test void stepsRunAtTheirTicksAndPauseResumeAndSpeedMoveTheTimeline() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.until("Saved scene", "Steve /scene create t 60");
            // The replace turns "10 B" into "10 message - B".
            for (String step : new String[] {"0 A", "10 B", "20 C", "30 D", "40 E"}) s.until("Saved scene", "Steve /scene add t " + step.replace(" ", " message - "));
            s.run("Steve /scene play t");
            // Play lands after that tick's scene tick, so A at scene tick 0 appears on the first
            // server tick and B ten ticks later.
            assertEquals(1, ticksUntil(s, "[Steve] A", 5));
            assertEquals(10, ticksUntil(s, "[Steve] B", 40));
            // Each command lands after that tick's scene tick. Paused at scene tick 11, 30 ticks pass
            // without C (20); after resume C comes in 9 ticks.
            s.run("Steve /scene pause t");
            assertEquals(-1, ticksUntil(s, "[Steve] C", 30));
            s.run("Steve /scene resume t");
            assertEquals(9, ticksUntil(s, "[Steve] C", 40));
            // At speed 2 scene ticks 22..31 take 5 server ticks; at 0.5 ticks 34..40 take 14.
            s.run("Steve /scene speed t 2");
            assertEquals(5, ticksUntil(s, "[Steve] D", 40));
            s.run("Steve /scene speed t 0.5");
            assertEquals(14, ticksUntil(s, "[Steve] E", 40));
        }
    }

    @Test void sceneCommandUsageErrors() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.until("Saved scene", "Steve /scene create t 20");
            String out = "";
            // Each pair is a subcommand and the reply it must produce. The empty subcommand is a
            // bare /scene, whose help includes the speed usage. The tick-20 step equals the
            // 20-tick duration and is refused.
            for (String[] line : new String[][] {{"add t 1 message", "Use /scene add <name> <tick> <action> <target|-> [arguments...]"},
                    {"", "/scene speed <name> <factor> [player|@a]"}, {"fly", "Unknown command. Use /scene help."},
                    {"add t 20 message - late", "Failed: Steps must precede the scene end; limit 2048"},
                    {"add t 1 message x hi", "Use target - followed by text/command"}, {"add t 1 sound - minecraft:no.such", "Unknown sound"},
                    {"add t 1 particle - dust", "Particle requires unsupported extra data"},
                    {"add t 1 move npc:nobody 1 0 0", "NPC not loaded: nobody"}, {"add t 1 move nowhere 1 0 0", "Use npc:<id>, hologram:<id> or model:<id>"},
                    {"speed t 0", "Speed must be >0 and <=16"}, {"pause t", "Failed: Scene is not playing for this viewer"},
                    {"play t Alex", "Player not online"}, {"remove t 1", "Failed: Invalid step number"},
                    {"create t", "Failed: Scene already exists"}, {"play nope", "Failed: Not found: nope"}})
                out += s.until(line[1], ("Steve /scene " + line[0]).trim());
            // Without the player prefix the command comes from the console, which has to name a
            // player or @a.
            out += s.until("Console requires an explicit player or @a", "/scene play t");
            // No reply in the whole sequence may contain an exception.
            assertFalse(out.contains("Exception"), out);
        }
    }
}
