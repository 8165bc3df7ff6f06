/*
 * Exercises 3D holograms from commands, the editor GUI, chat prompts, player movement and the
 * plugin API through StandIn. It then reads back 3dholograms.yml and the model-interaction YAML to
 * confirm what was stored. Each test runs in its own temp folder and opens StandIn in
 * try-with-resources. config, when used, must run before StandIn starts, since it writes the
 * config file that is read at the start. Most checks send a batch of lines with run or until and
 * assert on the joined output with has, count or contains, so the order of lines in a batch is the
 * order of the actions.
 */
package de.altavex.waxed3dholo;

import static de.altavex.waxedstudio.StandIn.count;
import static de.altavex.waxedstudio.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.altavex.waxed3dholo.api.ThreeDHologramApi;
import de.altavex.waxed3dholo.event.ThreeDHologramCreateEvent;
import de.altavex.waxed3dholo.event.ThreeDHologramDeleteEvent;
import de.altavex.waxed3dholo.event.ThreeDHologramEditEvent;
import de.altavex.waxed3dholo.event.ThreeDHologramMoveEvent;
import de.altavex.waxed3dholo.model.ElementType;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;
import de.altavex.waxedstudio.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 29, 30, 32, 33 and 34: 3D models placed, edited, clicked, seen and used through the API. */
class ModelJobsTest {
    /**
     * A new folder for each test, so no hologram, rule file or config from another test is seen.
     */
    @TempDir File folder;

    /** Writes the bundled config.yml with one setting changed, before the start. */
    static void config(File folder, String from, String to) throws Exception {
        // Creating the parent folders lets the write succeed in an empty temp folder.
        var file = new File(folder, "plugins/WaxedHolograms/config.yml");
        file.getParentFile().mkdirs();
        // The bundled default comes from the test classpath; if the resource is missing,
        // getResourceAsStream returns null and readAllBytes throws. replace changes every
        // occurrence of from and leaves the text unchanged when from is absent, so a from that
        // does not match silently keeps the default.
        try (var in = ModelJobsTest.class.getClassLoader().getResourceAsStream("modules/holograms/config.yml")) {
            Files.writeString(file.toPath(), new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replace(from, to));
        }
    }

    /**
     * Covers create, rename, clone, move, teleport, view distance, hide and show, then the saved
     * YAML, a hand edit picked up by reload, and a delete kept by the next save.
     */
    @Test void job29_placesManagesAndSavesModels() throws Exception {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            // create Empty is reported as empty, so names are lowercased; a second create box and
            // the unknown template nosuch are both refused.
            var out = s.run("Steve /3dholo create box cube", "Steve /3dholo create Empty", "Steve /3dholo create box",
                    "Steve /3dholo create x nosuch", "Steve /model list", "Steve /3dholo info box");
            has(out, "Created box from model cube with 1 element(s).", "Created empty 3D hologram empty.",
                    "A 3D hologram named box already exists.", "Model template 'nosuch' does not exist.", "3D holograms (2):",
                    "Model template: cube", "Elements: 1");
            // Cloning onto the taken name other is refused, and a view distance of 2000 is not
            // applied, as the saved view-range of 32.0 below shows.
            out = s.run("Steve /3dholo rename empty other", "Steve /3dholo clone box box2", "Steve /3dholo clone box other",
                    "move Steve 10 64 20", "Steve /3dholo move box2", "Steve /3dholo tp box",
                    "Steve /model view_distance box 32", "Steve /model view_distance box 2000", "Steve /3dholo hide box2");
            has(out, "Renamed empty to other.", "Cloned box to box2.", "A 3D hologram named other already exists.",
                    "Moved box2.", "View distance for box set to 32.0 blocks.", "box2 is now hidden.");
            // tp box puts the player at x 0.5, not at x 10 where the player stood when box2 was
            // moved.
            assertEquals(0.5, s.server.getPlayerExact("Steve").getLocation().getX(), 1e-9);
            s.run("Steve /3dholo save");
            var yml = s.yaml("WaxedHolograms/3dholograms.yml");
            assertEquals(32.0, yml.getDouble("3dholograms.box.settings.view-range"));
            assertEquals(10.0, yml.getDouble("3dholograms.box2.location.x"));
            // With a default of true, the check fails if the visible key is missing, so only an
            // explicit false passes.
            assertFalse(yml.getBoolean("3dholograms.box2.settings.visible", true));
            assertTrue(yml.contains("3dholograms.other") && !yml.contains("3dholograms.empty"));
            // box2 keeps the DIAMOND_BLOCK material of the cube template that box was created
            // from.
            assertEquals("DIAMOND_BLOCK", yml.getString("3dholograms.box2.elements.cube.material"));
            // A hand edit of the file comes back on reload; delete is saved by the next save.
            var file = s.data("WaxedHolograms/3dholograms.yml").toPath();
            Files.writeString(file, Files.readString(file).replace("view-range: 32.0", "view-range: 48.0"));
            // The second delete of other finds nothing.
            out = s.run("Steve /3dholo reload", "Steve /3dholo info box", "Steve /3dholo delete other",
                    "Steve /3dholo delete other", "Steve /3dholo show box2", "Steve /3dholo save");
            has(out, "View distance: 48.0 blocks", "Deleted other.", "3D hologram not found.", "box2 is now shown.");
            assertFalse(s.yaml("WaxedHolograms/3dholograms.yml").contains("3dholograms.other"));
        }
    }

    /**
     * Drives the 54-slot editor by slot clicks and chat answers, then edits elements by command;
     * element numbers count from 1, so #2 is the added element_1.
     */
    @Test void job30_editorGuiWithChatInputAndEditCommands() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            // Each chat answer is followed by wait 2 before the next click. Slot 11 asks for an
            // offset, 10 for a material and 12 for a scale, whose answer 1 two 3 is ignored, and
            // 15 turns glow on.
            var out = s.run("Steve /3dholo create box cube", "Steve /3dholo edit box", "click Steve 0", "click Steve 11",
                    "chat Steve 1 2 3", "wait 2", "click Steve 10", "chat Steve gold_block", "wait 2",
                    "click Steve 12", "chat Steve 1 two 3", "wait 2", "click Steve 15", "click Steve 40", "click Steve 48");
            has(out, "[Steve inventory] Holo3D: box (54 slots): 0:DIAMOND_BLOCK \"cube\"", "Enter offset as 'x y z'",
                    "4:GOLD_BLOCK \"cube\"", "15:GLOWSTONE_DUST \"Glow: true\"", "Holo3D: box (54 slots): 0:GOLD_BLOCK");
            assertFalse(out.contains("<Steve> 1 2 3"), "prompt input stays out of public chat: " + out);
            // A material of air turns the element's icon into paper; after Saved., the file still
            // holds only the cube element.
            out = s.run("click Steve 10", "chat Steve air", "wait 2", "click Steve 29", "click Steve 49");
            has(out, "4:PAPER \"element_", "Saved.");
            var yml = s.yaml("WaxedHolograms/3dholograms.yml");
            assertEquals(List.of("cube"), List.copyOf(yml.getConfigurationSection("3dholograms.box.elements").getKeys(false)));
            assertEquals(List.of(3.0, 1.0, true), List.of(yml.getDouble("3dholograms.box.elements.cube.offset.z"),
                    yml.getDouble("3dholograms.box.elements.cube.scale.y"), yml.getBoolean("3dholograms.box.elements.cube.display.glow", false)),
                    "offset set, a bad scale triple ignored, glow on");
            // Element 9 does not exist, shadowradius 99 is outside 0 to 64, colour is no field
            // name, and a sword is refused as the material of a block element. The added text
            // element is listed as #2 with the scale set through its number.
            out = s.run("Steve /3dholo edit box add text <red>Hi", "Steve /3dholo element box 2 scale 2",
                    "Steve /3dholo element box element_1 glowcolor #FF0000", "Steve /3dholo element box 1 material diamond_sword",
                    "Steve /3dholo element box 9 glow on", "Steve /3dholo element box 1 shadowradius 99",
                    "Steve /3dholo element box 1 colour red", "Steve /3dholo edit box list", "Steve /3dholo edit box remove cube",
                    "Steve /3dholo edit box list");
            has(out, "Added element #2 (element_1, TEXT) to box.", "Set scale of element_1 in box.",
                    "Block elements need a block material: DIAMOND_SWORD", "Element not found.",
                    "Value must be between 0.0 and 64.0.", "Unknown field.",
                    "#2 element_1 TEXT \"<red>Hi\" | offset 0.0 0.0 0.0 | scale 2.0 2.0 2.0", "Removed element cube from box.",
                    "box elements (1):");
        }
    }

    /**
     * Starts the demo, hovers over and clicks its emerald block, then rewrites the interaction
     * rules of its elements and checks both the saved YAML and the new click result.
     */
    @Test void job32_demoHoverAndClickRunActions() throws InterruptedException {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            var out = s.until("Model interaction saved: waxed-3d-demo", "Steve /3dholo demo");
            // After the move and the waits, the hover tooltip of the element in view appears in
            // the output.
            out += s.run("wait 12", "move Steve 0 64 0.5 0 8", "wait 6");
            assertTrue(out.contains("\"Click for a test message\""), "hover shows the tooltip: " + out);
            out = s.run("swing Steve", "wait 5");
            has(out, "[Steve sound] block.note_block.bell", "[Steve] You clicked the emerald block!");
            out = "";
            // Each rule change is awaited on its own confirmation: a click message, extra actions,
            // a tooltip, hover glow, rotation at 45, a hover lift of 0.2 and a shake click
            // animation.
            for (String line : List.of("interaction waxed-3d-demo command message <red>Gold!", "actions waxed-3d-demo message add command list",
                    "hover waxed-3d-demo command <aqua>Gold", "hoverglow waxed-3d-demo all on #55ffff",
                    "autorotate waxed-3d-demo title on 45", "hovermove waxed-3d-demo message lift 0.2",
                    "clickanimation waxed-3d-demo command shake 0.2 10"))
                out += s.until("Model interaction saved: waxed-3d-demo", "Steve /3dholo " + line);
            // The action list shows the added command list as its third entry, a rotation speed of
            // 999 is refused with the allowed ranges, and an unknown model is reported.
            out += s.run("Steve /3dholo actions waxed-3d-demo message list", "Steve /3dholo hoverrotate waxed-3d-demo all on 999",
                    "Steve /3dholo interaction nope all none");
            has(out, "3. command list", "Model interaction: Rotation speed: -360..-1 or 1..360 degrees/second",
                    "Model interaction: Model not found: nope");
            var rules = s.yaml("WaxedHolograms/model-interactions/waxed-3d-demo.yml");
            // Values are read back from the saved rule file, tying each command above to the key
            // it writes.
            assertEquals(List.of("<aqua>Gold", "#55ffff", true, 0.2, "shake"), List.of(rules.getString("elements.command.tooltip"),
                    rules.getString("elements.title.glow-color"), rules.getBoolean("elements.title.rotate", false),
                    rules.getDouble("elements.message.hover.lift"), rules.getString("elements.command.click-animation.type")));
            // Looking at the gold block now and clicking runs its new message action.
            out = s.run("move Steve 1 64 0.5 0 8", "wait 10");
            Thread.sleep(200); // clicks of one player count at most every 150 ms
            // The left click runs the gold block's new rules: the Gold tooltip shows and the Gold!
            // message is sent.
            out += s.run("leftclick Steve", "wait 2");
            has(out, "\"Gold\"", "[Steve] Gold!");
        }
    }

    /**
     * A view distance of 16 keeps the model from the player 200 blocks away, and moving the other
     * player to x 30 and back to x 5 removes and then re-adds it.
     */
    @Test void job33_playersSeeModelsInRangeAndUnloadsDespawnThem() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            var out = s.run("join Alex 200 64 0", "Steve /3dholo create box cube", "Steve /model view_distance box 16", "wait 12");
            has(out, "[Steve <-] AddEntity", "BLOCK_DISPLAY");
            assertFalse(out.contains("[Alex <-] AddEntity"), out);
            out = s.run("move Steve 30 64 0.5", "wait 12");
            assertTrue(out.contains("[Steve <-] RemoveEntities"), "out of range: " + out);
            out = s.run("move Steve 5 64 0.5", "wait 12");
            assertTrue(out.contains("[Steve <-] AddEntity"), "back in range: " + out);
            // Nobody near: the chunk unloads and the model stays despawned until it loads again.
            out = s.run("tp Steve 1000 64 1000", "wait 2", "Steve /waxed inspect model:box", "wait 90", "Steve /waxed inspect model:box");
            // rendered-elements: 0 must appear in both inspections, right after the teleport and
            // again after wait 90.
            assertEquals(2, count(out, "rendered-elements: 0"), out);
            out = s.run("tp Steve 0 64 0", "wait 12", "Steve /waxed inspect model:box");
            has(out, "[Steve <-] AddEntity", "rendered-elements: 1");
            // Only output after this offset is checked, so entity removals from earlier steps do
            // not count.
            int from = s.output().length();
            // The unload event is fired directly, and the model must then despawn and send
            // RemoveEntities to the nearby player.
            s.server.getPluginManager().callEvent(new WorldUnloadEvent(s.server.getWorld("world")));
            out = s.output().substring(from) + s.run("Steve /waxed inspect model:box");
            has(out, "rendered-elements: 0", "[Steve <-] RemoveEntities");
        }
    }

    /**
     * Uses the API service as another plugin would, recording each event in order; the listener is
     * registered under the WaxedStudio plugin and cancels the create of blocked.
     */
    @Test void job34_apiServiceAndEventsAsAnotherPluginUsesThem() throws Exception {
        try (var s = new StandIn(folder)) {
            var api = s.server.getServicesManager().load(ThreeDHologramApi.class);
            var events = new CopyOnWriteArrayList<String>();
            s.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler public void create(ThreeDHologramCreateEvent e) {
                    events.add("create " + e.getHologram().getId());
                    if (e.getHologram().getId().equals("blocked")) e.setCancelled(true);
                }
                @EventHandler public void edit(ThreeDHologramEditEvent e) { events.add("edit " + e.getProperty()); }
                @EventHandler public void move(ThreeDHologramMoveEvent e) { events.add("move " + e.getHologram().getId()); }
                @EventHandler public void delete(ThreeDHologramDeleteEvent e) { events.add("delete " + e.getHologram().getId()); }
            }, s.server.getPluginManager().getPlugin("WaxedStudio"));
            var world = s.server.getWorld("world");
            // A cancelled create returns null instead of a hologram.
            assertEquals(null, api.create3DHologram("blocked", new Location(world, 0, 64, 0)));
            var model = api.create3DHologram("statue", new Location(world, 3, 64, 3), "cube");
            assertEquals(1, model.getElements().size());
            // Adding an element fires none of the four events listened for, as the exact list
            // below shows.
            api.addElement("statue", new ThreeDHologramElement("top", ElementType.BLOCK, Material.GOLD_BLOCK));
            api.setScale("statue", "top", 2, 2, 2);
            api.setMaterial("statue", "top", Material.EMERALD_BLOCK);
            // An offset on a missing element changes nothing and fires no event.
            api.setOffset("statue", "missing", 1, 1, 1);
            assertTrue(api.teleport("statue", new Location(world, 8, 64, 8)));
            // clone fires a create event for statue2 and delete fires a delete event, in that
            // order.
            assertEquals("statue2", api.clone("statue", "statue2").getId());
            assertTrue(api.delete3DHologram("statue2"));
            api.save();
            // An edit after the save makes the model dirty again, so the stop saves it.
            api.setRotation("statue", "top", 90, 0, 0);
            // List equality checks the order of the events as well as their content.
            assertEquals(List.of("create blocked", "create statue", "edit scale", "edit material", "move statue",
                    "create statue2", "delete statue2", "edit rotation"), events);
            assertTrue(api.getElement("statue", "top").isPresent() && api.getElement("statue", "nope").isEmpty());
        }
        // Read after StandIn has closed: the stop saved statue with the rotation set after
        // api.save, the emerald material and the teleported x of 8, and statue2 stays deleted.
        var yml = YamlConfiguration.loadConfiguration(new File(folder, "plugins/WaxedHolograms/3dholograms.yml"));
        // The first angle passed to setRotation, 90, is stored as yaw.
        assertEquals(90.0, yml.getDouble("3dholograms.statue.elements.top.rotation.yaw"));
        assertEquals("EMERALD_BLOCK", yml.getString("3dholograms.statue.elements.top.material"));
        assertEquals(8.0, yml.getDouble("3dholograms.statue.location.x"));
        assertFalse(yml.contains("3dholograms.statue2"));
    }
}
