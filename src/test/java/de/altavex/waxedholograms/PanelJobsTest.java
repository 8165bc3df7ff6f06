package de.altavex.waxedholograms;

import static de.altavex.waxedstudio.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import de.altavex.waxedstudio.StandIn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelJobsTest {
    @TempDir File folder;

    /** Job 25: /hpanel demo, create, list, edit and draft sessions, page and reload. */
    @Test void hpanelCommandsEditDraftPageAndReload() throws Exception {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.until("English demo saved: waxed-demo", "Steve /hpanel demo");
            s.until("Panel created: p1", "Steve /hologram create sign", "Steve /hpanel create p1 sign");
            var list = s.run("Steve /hpanel list");
            has(list, "Panels: [", "p1", "waxed-demo", "errors: {}");
            var edit = s.until("Panel saved: p1", "Steve /hpanel edit p1", "Steve /hpanel elements",
                "Steve /hpanel select main more", "Steve /hpanel text <red>Hi", "Steve /hpanel hover scale 1.5",
                "Steve /hpanel action command say hi", "Steve /hpanel actions add message Yo",
                "Steve /hpanel actions list", "Steve /hpanel clickanimation pop 0.3 10",
                "Steve /hpanel element glow true", "Steve /hpanel set view-distance 48",
                "Steve /hpanel text wrong", "Steve /hpanel undo", "Steve /hpanel redo", "Steve /hpanel undo",
                "Steve /hpanel animation list");
            has(edit, "Automatic editor started", "main: [title, info, more]", "Element: more",
                "1. command say hi", "2. message Yo", "Animations: []");
            // The edits save one after another off the server thread. While saves are pending an anchor
            // edit is refused (a bare moveto just gets its usage otherwise), and confirm would leave the
            // closing to the last save instead of closing the editor at once.
            for (int i = 0; i < 500 && s.run("Steve /hpanel moveto").contains("Wait for the pending save"); i++) Thread.sleep(10);
            s.until("Editor closed; changes are already saved", "Steve /hpanel confirm");
            var more = s.yaml("WaxedHolograms/panels/p1.yml");
            assertEquals("<red>Hi", more.getString("pages.main.elements.more.text"));
            assertEquals(1.5, more.getDouble("pages.main.elements.more.hover.scale"));
            assertEquals("pop", more.getString("pages.main.elements.more.click-animation.type"));
            assertTrue(more.getBoolean("pages.main.elements.more.display.glow", false));
            assertEquals(48, more.getDouble("view-distance"));
            has(s.run("Steve /hpanel draft waxed-demo", "Steve /hpanel text Draft only", "Steve /hpanel preview on",
                    "wait 4", "Steve /hpanel cancel"),
                "Manual draft started", "23=\"Draft only\"", "Panel draft discarded");
            assertFalse(Files.readString(s.data("WaxedHolograms/panels/waxed-demo.yml").toPath()).contains("Draft only"));
            has(s.until("Panel saved for everyone: waxed-demo", "Steve /hpanel draft waxed-demo",
                    "Steve /hpanel select main next", "Steve /hpanel animation duration 80", "Steve /hpanel confirm"),
                "Draft updated: main/next");
            var demo = s.yaml("WaxedHolograms/panels/waxed-demo.yml");
            // The duration retimes every keyframe: 0, 20, 40 over 40 become 0, 40, 80 over 80.
            assertEquals(40.0, demo.getMapList("animations.pulse.keyframes").get(1).get("tick"));
            assertEquals(80.0, demo.getDouble("animations.pulse.duration"));
            has(s.run("wait 4", "Steve /hpanel page waxed-demo about", "wait 4"), "Your page changed", "About waxed-demo");
            Files.writeString(s.data("WaxedHolograms/panels/broken.yml").toPath(), "pages: {}\n");
            s.until("Reload rejected; active panels retained", "Steve /hpanel reload");
            has(s.run("Steve /hpanel list"), "p1", "waxed-demo", "errors: {}");
        }
    }

    /** Job 26: looking at an element hovers it; left clicks run message, sound, command and page actions. */
    @Test void hoverAndClickActionsOfTheDemoPanel() throws Exception {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.until("English demo saved", "move Steve 0.5 64 0.5 0 0", "Steve /hpanel demo");
            // The symbols sit 0.3 blocks apart in a row at eye height; stepping back 2 blocks and
            // sideways aims the look ray at one of them.
            var hover = s.run("move Steve -0.4 64 -1.5 0 0", "wait 6");
            has(hover, "23=\"Send a message\"", "[0=64, 12=(2.3, 2.3, 2.3)");
            has(s.run("leftclick Steve", "wait 8"), "[Steve] Hello from panel waxed-demo!");
            has(s.run("move Steve 0.2 64 -1.5 0 0", "wait 6", "swing Steve", "wait 8"), "[Steve sound] ui.button.click");
            has(s.run("move Steve 1.4 64 -1.5 0 0", "wait 6", "swing Steve", "wait 8"), "23=\"About waxed-demo\"");
            has(s.run("move Steve -0.4 64 -1.5 0 0", "wait 6", "swing Steve", "wait 8"), "23=\"Waxed Panel");
            has(s.run("move Steve 0.9 64 -1.5 0 0", "wait 6", "swing Steve", "wait 8"),
                "[Steve] Your page changed", "23=\"About waxed-demo\"");
            has(s.run("move Steve 1.4 64 -1.5 0 0", "wait 6", "swing Steve", "wait 8"), "23=\"Waxed Panel");
        }
    }
}
