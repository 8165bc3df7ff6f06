package de.altavex.waxedholograms;

import static de.altavex.waxedstudio.StandIn.count;
import static de.altavex.waxedstudio.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.altavex.waxedholograms.interaction.InteractionEffects;
import de.altavex.waxedstudio.StandIn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class PanelRulesTest {
    @TempDir File folder;

    /**
     * Loads the YAML with SnakeYAML and converts the loaded tree through PanelDefinition.map
     * before building the definition, so all of the constructor's checks run on it.
     */
    private static PanelDefinition panel(String yaml) {
        return new PanelDefinition(PanelDefinition.map(new Yaml().load(yaml)));
    }

    /** A panel anchored to "a" whose main page holds element b, given as a YAML flow map. */
    private static String element(String b) {
        // b is pasted unquoted into a flow map, so callers pass YAML such as {text: hi}. The page
        // other with its element c gives page actions a valid destination.
        return "anchor: a\npages: {main: {elements: {b: " + b + "}}, other: {elements: {c: {}}}}";
    }

    /**
     * A String is parsed as YAML, and anything else is mapped directly. The map form carries sizes
     * such as 33 pages or 49 elements built with many.
     */
    private static void rejects(String message, Object document) {
        var error = assertThrows(IllegalArgumentException.class, () -> {
            if (document instanceof String yaml) panel(yaml);
            else new PanelDefinition(PanelDefinition.map(document));
        });
        // The actual message is passed as the failure text, so a mismatch shows what the
        // constructor said.
        assertTrue(error.getMessage().contains(message), error.getMessage());
    }

    /**
     * Keys n0 up to n(count-1) all share one value, and LinkedHashMap keeps them in insertion
     * order. A count of 33 is one more than the 32-page and 32-animation limits.
     */
    private static Map<String, Object> many(int count, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) map.put("n" + i, value);
        return map;
    }

    @Test void panelStructureLimits() {
        rejects("Panel needs 1..32 pages", "anchor: a\npages: {}");
        // Each of the 33 pages holds one empty element, so only the page count is over the limit.
        rejects("Panel needs 1..32 pages", Map.of("anchor", "a", "pages", many(33, Map.of("elements", Map.of("e", Map.of())))));
        rejects("Each page needs 1..48 elements", "anchor: a\npages: {main: {elements: {}}}");
        rejects("Each page needs 1..48 elements", Map.of("anchor", "a", "pages", Map.of("main", Map.of("elements", many(49, Map.of())))));
        // pages is empty here, yet the animation message is expected, so the animation count is
        // checked before the page count.
        rejects("Maximum 32 animations", Map.of("anchor", "a", "animations", many(33, Map.of()), "pages", Map.of()));
        rejects("Initial page missing: start", "anchor: a\ninitial-page: start\npages: {main: {elements: {b: {}}}}");
        rejects("view-distance must be 1.0..1024.0", "anchor: a\nview-distance: 1025\npages: {main: {elements: {b: {}}}}");
        // NaN fails the same range check as 1025.
        rejects("view-distance must be", "anchor: a\nview-distance: NaN\npages: {main: {elements: {b: {}}}}");
        rejects("position needs [x,y,z]", "anchor: a\nposition: [1, 2]\npages: {main: {elements: {b: {}}}}");
        rejects("billboard: FIXED", "anchor: a\nbillboard: sideways\npages: {main: {elements: {b: {}}}}");
        rejects("Invalid name", "anchor: a b\npages: {main: {elements: {b: {}}}}");
        // A page action may name a page declared later; the destination is checked at the end.
        var ok = panel(element("{action: page, value: other}"));
        // Pages keep their declaration order, with main before other.
        assertEquals(List.of("main", "other"), List.copyOf(ok.pages.keySet()));
        // With no view-distance given, range reads 32.
        assertEquals(32, ok.range);
        // No page named nowhere exists, so the check at the end rejects it.
        rejects("Unknown destination page: nowhere", element("{actions: [{type: page, value: nowhere}]}"));
    }

    @Test void elementValuesAndActions() {
        rejects("Unknown action: jump", element("{action: jump}"));
        // Once the leading slash is stripped, only a space is left, and that is refused as empty.
        rejects("Command action needs a nonempty value", element("{action: command, value: '/ '}"));
        rejects("too long or multiline", element("{action: message, value: \"a\\nb\"}"));
        rejects("Element text limit 1024", element("{text: " + "x".repeat(1025) + "}"));
        // An x of 33 is refused as out of bounds for this panel.
        rejects("out of bounds", element("{position: [33, 0, 0]}"));
        rejects("Unknown animation: spin", element("{animation: spin}"));
        rejects("Color must be #rrggbb", element("{hover: {color: red}}"));
        rejects("Unknown sound", element("{hover: {sound: no.such.sound}}"));
        // The number after the sound name is limited to 0.0..4.0, and 5 is outside that range.
        rejects("Value must be 0.0..4.0", element("{actions: [{type: sound, value: ui.button.click 5}]}"));
        rejects("ticks must be an integer", element("{hover: {ticks: 4.5}}"));
        rejects("Click animation", element("{click-animation: {type: spin}}"));
        // 17 next actions, one over the 16-entry list limit; this case is built as a map.
        rejects("at most 16 entries", Map.of("anchor", "a", "pages", Map.of("main", Map.of("elements",
            Map.of("b", Map.of("actions", java.util.Collections.nCopies(17, Map.of("type", "next"))))))));
        // The list wins over the legacy pair; types are lowercased, "none" entries dropped, and one
        // leading slash is stripped from commands.
        var b = panel(element("{action: message, value: old, actions: [{type: Message, value: hi},"
            + " {type: none}, {type: command, value: /say hi}, {type: previous}]}")).pages.get("main").getFirst();
        // Of the four entries, three remain, and previous carries an empty value.
        assertEquals(List.of(new InteractionEffects.Action("message", "hi"), new InteractionEffects.Action("command", "say hi"),
            new InteractionEffects.Action("previous", "")), b.actions());
        // A legacy action/value pair on its own still becomes a one-entry list.
        assertEquals(List.of(new InteractionEffects.Action("sound", "ui.button.click")),
            panel(element("{action: sound, value: ui.button.click}")).pages.get("main").getFirst().actions());
        // An element without actions gets an empty list.
        assertEquals(List.of(), panel(element("{}")).pages.get("main").getFirst().actions());
    }

    @Test void animationKeyframesAndSampling() {
        // The %s slots take the easing, the loop flag and the keyframes. The animation lasts 40
        // ticks, and element b uses it.
        String grow = "anchor: a\nanimations: {grow: {duration: 40, easing: %s, loop: %s, keyframes: %s}}\n"
            + "pages: {main: {elements: {b: {animation: grow}}}}";
        // Scale goes from 1 to 2, and color goes from red to blue, over ticks 0..40.
        String frames = "[{tick: 0, scale: 1, color: '#ff0000'}, {tick: 40, scale: 2, color: '#0000ff'}]";
        rejects("Easing: linear, smooth, step", grow.formatted("bounce", true, frames));
        rejects("Animation needs 2..64 keyframes", grow.formatted("linear", true, "[{tick: 0}]"));
        // The repeated tick 20 breaks strict ordering even though the ticks never go down.
        rejects("Keyframes must be strictly ordered", grow.formatted("linear", true, "[{tick: 0}, {tick: 20}, {tick: 20}, {tick: 40}]"));
        // The last tick, 30, falls short of the duration 40.
        rejects("Keyframes must start at 0 and end at duration", grow.formatted("linear", true, "[{tick: 0}, {tick: 30}]"));
        // Tick 50 is past the duration and is reported as a range error for the tick.
        rejects("tick must be 0.0..40.0", grow.formatted("linear", true, "[{tick: 0}, {tick: 50}]"));
        var linear = panel(grow.formatted("linear", true, frames)).animations.get("grow");
        // Linear at tick 10 is a quarter of the way: 1 + 0.25 × (2 − 1) = 1.25.
        assertEquals(1.25, linear.sample(10).scale(), 1e-9);
        // Half way, red goes from 255 to 0 and blue from 0 to 255, and both land at 0x80, giving
        // 0x800080.
        assertEquals(0x800080, linear.sample(20).color());
        // Looping wraps 50 to 10; without loop the time is clamped to the duration.
        assertEquals(1.25, linear.sample(50).scale(), 1e-9);
        // Without loop, tick 50 is held at 40, which gives the last keyframe's scale of 2.
        assertEquals(2, panel(grow.formatted("linear", false, frames)).animations.get("grow").sample(50).scale(), 1e-9);
        // Smooth at a quarter gives 3·0.25² − 2·0.25³ = 0.15625, so the scale is 1.15625.
        assertEquals(1.15625, panel(grow.formatted("smooth", true, frames)).animations.get("grow").sample(10).scale(), 1e-9);
        // Step keeps the earlier keyframe's value until the next keyframe is reached, so tick 39
        // still gives 1.
        assertEquals(1, panel(grow.formatted("step", true, frames)).animations.get("grow").sample(39).scale(), 1e-9);
    }

    @Test void editsAreRevalidatedAndRevisionIsProtected() {
        var original = panel(element("{text: hi}"));
        // revision is refused, as are a path containing a space and one using slashes.
        for (String path : List.of("revision", "a b", "pages/main"))
            assertEquals("Invalid edit path", assertThrows(IllegalArgumentException.class, () -> original.with(path, 5)).getMessage());
        // A view distance of 0 is below 1.0. The two asserts that follow show the failed edit left
        // the original unchanged.
        var error = assertThrows(IllegalArgumentException.class, () -> original.with("view-distance", 0));
        assertTrue(error.getMessage().contains("view-distance"), error.getMessage());
        assertEquals(32, original.range);
        assertEquals("hi", original.pages.get("main").getFirst().text());
        // with returns a new definition, and dotted paths reach down to pages.main.elements.b.
        assertEquals("bye", original.with("pages.main.elements.b.text", "bye").pages.get("main").getFirst().text());
    }

    @Test void displayStyleValues() {
        // The panel-level display sets values for every element. b sets its own background, glow
        // and brightness, while c sets nothing.
        var main = panel("anchor: a\ndisplay: {background: '#336699', font: mono, alignment: left, brightness: default,"
            + " update-text-interval: 2, shadow: off}\npages: {main: {elements: {b: {display: {background: '#80000000',"
            + " glow: on, brightness: 7}}, c: {}}}}").pages.get("main");
        // Element display keys override the panel's; the rest are inherited.
        var b = main.get(0).appearance();
        var c = main.get(1).appearance();
        // An eight-digit color keeps its given alpha of 0x80.
        assertEquals(0x80000000, b.background());
        assertTrue(b.glow());
        assertEquals(7, b.brightness());
        // A six-digit color gets full alpha, 0xff, in front.
        assertEquals(0xff336699, c.background());
        assertFalse(c.glow());
        // The font mono maps to minecraft:uniform.
        assertEquals("minecraft:uniform", c.font());
        // A brightness of default is stored as -1.
        assertEquals(-1, c.brightness());
        // An update-text-interval of 2 becomes 40 ticks, which is 20 per unit.
        assertEquals(40, c.updateTicks());
        assertEquals(0x08, c.flags());
        // A background of none gives 0.
        assertEquals(0, panel(element("{display: {background: none}}")).pages.get("main").getFirst().appearance().background());
        rejects("Background: none, default, black", element("{display: {background: blue}}"));
        rejects("brightness must be a whole number", element("{display: {brightness: 2.5}}"));
        rejects("brightness must be -1.0..15.0", element("{display: {brightness: 16}}"));
        rejects("Use true/false or on/off", element("{display: {glow: maybe}}"));
        rejects("alignment: LEFT, CENTER, RIGHT", element("{display: {alignment: justify}}"));
        // key lowercases and turns underscores into hyphens, and shadowcolor is accepted as an
        // alias for black-shadow.
        assertEquals("glow-color", PanelAppearance.key("Glow_Color"));
        assertEquals("black-shadow", PanelAppearance.key("shadowcolor"));
    }

    @Test void actionListEditsAndClickMotion() {
        var next = List.of(new InteractionEffects.Action("next", ""));
        // add joins the remaining words with a space into one message value.
        assertEquals(List.of(next.getFirst(), new InteractionEffects.Action("message", "a b")),
            InteractionEffects.edit(next, "add", new String[] {"message", "a", "b"}));
        // remove counts from 1.
        assertEquals(List.of(), InteractionEffects.edit(next, "remove", new String[] {"1"}));
        // Each case is refused: index 0 and index 2 fall outside a one-action list, clear takes no
        // argument, swap has no arguments, and add page has no value.
        for (String[] bad : List.of(new String[] {"remove", "0"}, new String[] {"remove", "2"},
                new String[] {"clear", "x"}, new String[] {"swap"}, new String[] {"add", "page"}))
            assertThrows(IllegalArgumentException.class,
                () -> InteractionEffects.edit(next, bad[0], java.util.Arrays.copyOfRange(bad, 1, bad.length)));
        // Sixteen entries fill the list, so any further add is refused.
        var full = java.util.Collections.nCopies(16, next.getFirst());
        assertEquals("Maximum 16 actions", assertThrows(IllegalArgumentException.class,
            () -> InteractionEffects.edit(full, "add", new String[] {"next"})).getMessage());
        // Half way through an 8-tick press at strength 0.15 shrinks by 15% and pushes back 0.15;
        // half hover of scale 1.5 gives 1.25 and no click.
        var press = new InteractionEffects.Visual(1.5, 0, 0, 4, "", "press", 0.15, 8);
        assertEquals(0.85, press.sample(0, 4).scale(), 1e-9);
        assertEquals(-0.15, press.sample(0, 4).forward(), 1e-9);
        // A click tick of -1 means no click, and hover 0.5 gives 1 + 0.5 × (1.5 − 1) = 1.25.
        assertEquals(1.25, press.sample(0.5, -1).scale(), 1e-9);
        // At tick 8 the press has run its course, and the scale is back to 1.
        assertEquals(1, press.sample(0, 8).scale(), 1e-9);
    }

    /** Clicks within 6 ticks count once, a text without actions is not a target, and the editor refuses conflicts. */
    @Test void clickThrottleTargetsAndEditorRefusals() throws Exception {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.until("English demo saved", "move Steve 0.5 64 0.5 0 0", "Steve /hpanel demo");
            // Two left clicks in the same tick give one message, and the click after wait 8 gives
            // the second. The last click, made after moving up to eye height 64.85, adds none, for
            // a total of 2.
            var clicks = s.run("move Steve -0.4 64 -1.5 0 0", "wait 6", "leftclick Steve", "leftclick Steve", "wait 8",
                "leftclick Steve", "move Steve 0.5 64.85 -1.5 0 0", "wait 10", "leftclick Steve", "wait 8");
            assertEquals(2, count(clicks, "Hello from panel"), clicks);
            assertFalse(clicks.contains("[Steve sound]"), clicks);
            // The commands run in this order: console demo, demo under an existing name, text
            // without a session, draft then undo with nothing done, reload while the draft is
            // open, edit and text during it, and movehere in the manual draft. Each refusal is
            // matched by its message.
            has(s.run("/hpanel demo", "Steve /hpanel demo waxed-demo", "Steve /hpanel text x", "Steve /hpanel draft waxed-demo",
                    "Steve /hpanel undo", "Steve /hpanel reload", "Steve /hpanel edit other", "Steve /hpanel text Mine",
                    "Steve /hpanel movehere"),
                "[Console] Panel: Demo placement requires a player", "Panel exists. Use /hpanel demo <new-name>",
                "Start /hpanel edit <panel> first", "Nothing to undo", "Confirm or cancel open panel drafts before reloading",
                "Confirm or cancel the current manual draft first",
                "Anchor edits save immediately; confirm or cancel this manual draft first");
            // A save from elsewhere raises the stored revision, so the draft's confirm is refused.
            s.until("[Console] Panel saved: waxed-demo", "/hpanel edit waxed-demo glow true");
            has(s.until("Panel changed; reopen editor", "Steve /hpanel confirm"), "[Steve] Panel save failed: ");
            // The refused confirm leaves the draft open, so cancel can still discard it.
            has(s.run("Steve /hpanel cancel"), "Panel draft discarded");
        }
    }
}
