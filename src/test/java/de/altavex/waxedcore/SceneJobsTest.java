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

    /** Runs the line, then ticks until its store reply (printed from another thread) arrives. */
    static String saved(StandIn s, String line) {
        StringBuilder out = new StringBuilder(s.run(line));
        for (int i = 0; i < 1000 && !out.toString().matches("(?s).*(Saved|Failed|Trigger error|not saved).*"); i++) {
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            out.append('\n').append(s.run("wait 1"));
        }
        return out.toString();
    }

    /** Ticks (with short pauses for other threads) until the whole output contains the text. */
    static void await(StandIn s, String text) {
        for (int i = 0; i < 1000 && !s.output().contains(text); i++) {
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            s.run("wait 1");
        }
    }

    /** Ticks one at a time until the text is printed; returns the number of ticks, or -1. */
    static int ticksUntil(StandIn s, String text, int max) {
        for (int i = 1; i <= max; i++) {
            int from = s.output().length();
            s.server.tick();
            if (s.output().substring(from).contains(text)) return i;
        }
        return -1;
    }

    @Test void sceneIsBuiltEditedAndPlaysItsStepsForTheViewer() throws Exception {
        try (var s = new StandIn(folder)) {
            await(s, "WaxedHolograms enabled.");
            var steve = s.op("Steve");
            s.run("Steve /npc create guard", "Steve /hologram create board", "Steve /3dholo demo");
            assertTrue(saved(s, "Steve /scene create intro 40").contains("[Steve] Saved scene: intro"));
            saved(s, "Steve /scene add intro 0 message - Hello there");
            saved(s, "Steve /scene add intro 2 sound - minecraft:ui.button.click");
            saved(s, "Steve /scene add intro 3 particle - flame");
            saved(s, "Steve /scene add intro 4 command - scene list");
            saved(s, "Steve /scene add intro 5 move npc:guard 1 0 0 4");
            saved(s, "Steve /scene add intro 6 text hologram:board Hi scene");
            saved(s, "Steve /scene add intro 7 hide model:waxed-3d-demo");
            saved(s, "Steve /scene add intro 8 message - gone");
            assertTrue(saved(s, "Steve /scene remove intro 8").contains("Saved scene"));
            assertTrue(saved(s, "Steve /scene duration intro 30").contains("Saved scene"));
            var info = s.run("Steve /scene info intro");
            assertTrue(info.contains("intro · 30 ticks · 7 steps") && info.contains("5.  5t  move  npc:guard  1 0 0 4")
                    && !info.contains("gone"), info);
            assertTrue(s.run("Steve /scene validate intro").contains("Scene valid: intro"));
            String yaml = Files.readString(s.data("WaxedCore/scenes/intro.yml").toPath());
            assertTrue(yaml.contains("duration: 30") && yaml.contains("minecraft:ui.button.click"), yaml);

            int particles = steve.particles;
            var play = s.run("Steve /scene play intro", "wait 12");
            assertTrue(play.contains("[Steve] Hello there") && play.contains("[Steve sound] ui.button.click")
                    && play.contains("[Steve] Active viewer sessions: 1"), play);
            assertEquals(particles + 1, steve.particles);
            // The viewer's own copy of the guard walks 1 block along x over 4 ticks.
            assertTrue(play.contains("AddEntity") && play.contains("TeleportEntity") && play.contains(" 1.5 64 0.5"), play);
            // The hologram copy shows the scene text, then the model's copy is hidden.
            assertTrue(play.indexOf("RemoveEntities", play.indexOf("[23=\"Hi scene\"]")) > 0, play);
            assertTrue(s.run("wait 20").contains("RemoveEntities"));
            assertTrue(s.run("Steve /scene stop intro", "wait 1").contains("Scene is not playing for this viewer"));
        }
    }

    @Test void stepsRunAtTheirTicksAndPauseResumeAndSpeedMoveTheTimeline() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            saved(s, "Steve /scene create t 60");
            for (String step : new String[] {"0 A", "10 B", "20 C", "30 D", "40 E"}) saved(s, "Steve /scene add t " + step.replace(" ", " message - "));
            s.run("Steve /scene play t");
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
            saved(s, "Steve /scene create t 20");
            String out = s.run("Steve /scene add t 1 message", "Steve /scene", "Steve /scene fly",
                    "Steve /scene add t 20 message - late", "Steve /scene add t 1 message x hi",
                    "Steve /scene add t 1 sound - minecraft:no.such", "Steve /scene add t 1 particle - dust",
                    "Steve /scene add t 1 move npc:nobody 1 0 0", "Steve /scene add t 1 move nowhere 1 0 0",
                    "Steve /scene speed t 0", "Steve /scene pause t", "/scene play t", "Steve /scene play t Alex",
                    "Steve /scene remove t 1", "Steve /scene create t", "Steve /scene play nope");
            await(s, "Failed: Not found: nope");
            await(s, "Failed: Scene already exists");
            await(s, "Failed: Invalid step number");
            await(s, "Failed: Steps must precede");
            out = s.output().substring(s.output().indexOf("> Steve /scene add t 1 message\n"));
            for (String expected : new String[] {"Use /scene add <name> <tick> <action> <target|-> [arguments...]",
                    "/scene speed <name> <factor> [player|@a]", "Unknown command. Use /scene help.",
                    "Steps must precede the scene end; limit 2048", "Use target - followed by text/command",
                    "Unknown sound", "Particle requires unsupported extra data", "Use npc:<id>, hologram:<id> or model:<id>",
                    "Speed must be >0 and <=16", "Failed: Scene is not playing for this viewer",
                    "Console requires an explicit player or @a", "Player not online", "Failed: Invalid step number",
                    "Failed: Scene already exists", "Failed: Not found: nope"})
                assertTrue(out.contains(expected), expected + "\n" + out);
            assertFalse(out.contains("Exception"), out);
        }
    }
}
