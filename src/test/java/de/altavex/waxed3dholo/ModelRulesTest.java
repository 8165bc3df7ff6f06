/*
 * Checks the rules the hologram model import rests on: palette colour matching and palette file
 * loading, the OBJ, bbmodel and JSON importers, option parsing with preset defaults, path
 * resolution inside a base folder, and, through StandIn runs of /3dholo commands, the skipping of
 * bad template files and the per-hologram element limit. Each test writes its inputs into the
 * JUnit temp folder, so tests share no files. The palette() and options() helpers rebuild the same
 * five-entry palette and freshly parsed options for every call, so no parser sees state left by an
 * earlier parse.
 */
package de.altavex.waxed3dholo;

import static de.altavex.waxedstudio.StandIn.count;
import static de.altavex.waxedstudio.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.altavex.waxed3dholo.importer.BbmodelParser;
import de.altavex.waxed3dholo.importer.ImportOptions;
import de.altavex.waxed3dholo.importer.JsonModelParser;
import de.altavex.waxed3dholo.importer.ObjModelParser;
import de.altavex.waxed3dholo.importer.SimpleJsonParser;
import de.altavex.waxed3dholo.model.ElementType;
import de.altavex.waxed3dholo.model.ModelTemplate;
import de.altavex.waxed3dholo.palette.MaterialPalette;
import de.altavex.waxed3dholo.palette.PaletteManager;
import de.altavex.waxed3dholo.util.PathSecurity;
import de.altavex.waxedstudio.StandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules the model jobs rest on: the importers, palettes, merging, options, template files, paths and limits. */
class ModelRulesTest {
    /**
     * JUnit hands each test a fresh, empty directory; PaletteManager and StandIn both take it as
     * their root, so files written in one test never reach another.
     */
    @TempDir File folder;
    private static final Logger LOG = Logger.getLogger("ModelRulesTest");

    /**
     * The entries carry deliberate traps: "red" lists an unknown block name before RED_WOOL,
     * "blue" and "also-blue" share one RGB so ties can be checked, and "ghost" lists only an
     * unknown name, so a match on it has no usable block.
     */
    private static MaterialPalette palette() {
        var palette = new MaterialPalette("test");
        palette.addEntry(new MaterialPalette.Entry("red", 200, 30, 30, List.of("NO_SUCH_BLOCK", "RED_WOOL")));
        palette.addEntry(new MaterialPalette.Entry("gray", 128, 128, 128, List.of("STONE")));
        palette.addEntry(new MaterialPalette.Entry("blue", 30, 30, 200, List.of("BLUE_WOOL")));
        palette.addEntry(new MaterialPalette.Entry("also-blue", 30, 30, 200, List.of("LAPIS_BLOCK")));
        palette.addEntry(new MaterialPalette.Entry("ghost", 0, 255, 0, List.of("NOT_A_BLOCK")));
        return palette;
    }

    /**
     * Passes 0 as the start index, so every given string is read as an option token.
     */
    private static ImportOptions options(String... args) {
        return ImportOptions.parse(args, 0);
    }

    /**
     * Sorts the material names so that assertions do not depend on the order of the element map.
     */
    private static List<String> materials(ModelTemplate template) {
        return template.getElements().values().stream().map(e -> e.getMaterial().name()).sorted().toList();
    }

    @Test void paletteMatchesNearestColourAndFallsBack() throws Exception {
        var palette = palette();
        // (230,20,20) lies nearest to red (200,30,30); NO_SUCH_BLOCK is not a Material, so the
        // next candidate, RED_WOOL, is returned.
        assertEquals(Material.RED_WOOL, palette.nearestMaterial(230, 20, 20, LOG), "unknown first candidate is skipped");
        // Both blue entries sit at distance zero from (30,30,200); the entry added first wins, so
        // LAPIS_BLOCK is never chosen.
        assertEquals(Material.BLUE_WOOL, palette.nearestMaterial(30, 30, 200, LOG), "a tie keeps the earlier colour");
        // (0,250,0) is nearest to ghost, whose only block is unknown, so the result is STONE, the
        // same value an empty palette gives on the next line.
        assertEquals(Material.STONE, palette.nearestMaterial(0, 250, 0, LOG), "no candidate exists");
        assertEquals(Material.STONE, new MaterialPalette("empty").nearestMaterial(1, 2, 3, LOG));
        var dir = new File(folder, "palettes");
        dir.mkdirs();
        // "dark" gives a single channel; the assertion further down shows the missing two are read
        // as 128, so dark acts as (20,128,128).
        Files.writeString(new File(dir, "mine.yml").toPath(),
                "palette:\n  name: mine\n  materials:\n    sand:\n      rgb: [220, 200, 150]\n      blocks: [SAND]\n    dark:\n      rgb: [20]\n      blocks: [COAL_BLOCK]\n");
        // Unparseable YAML; loadAll must go on past it, since "mine" still loads afterwards.
        Files.writeString(new File(dir, "broken.yml").toPath(), "palette: [unclosed\n");
        var manager = new PaletteManager(folder, LOG);
        manager.loadAll();
        // (210,190,160) is 10 away from sand on each channel, squared distance 300, far closer
        // than dark.
        assertEquals(Material.SAND, manager.get("mine").nearestMaterial(210, 190, 160, LOG));
        // Against dark (20,128,128) the query (30,120,120) has squared distance 100+64+64 = 228,
        // while sand is well over 30000 away.
        assertEquals(Material.COAL_BLOCK, manager.get("mine").nearestMaterial(30, 120, 120, LOG), "missing channels read 128");
        assertNull(manager.get("nosuch"), "unknown names fall back to a default palette that this folder lacks");
        // The folder already held two files before loadAll, so no default.yml was written.
        assertFalse(new File(dir, "default.yml").exists(), "built-ins are written only into an empty folder");
    }

    @Test void objParserVoxelizesFacesWithBudgetMergeAndMaterials() throws Exception {
        var obj = new File(folder, "line.obj");
        // Kd values scale to about (204,26,26) for hot, nearest to red, and (26,26,204) for cold,
        // nearest to blue.
        Files.writeString(new File(folder, "line.mtl").toPath(), "newmtl hot\nKd 0.8 0.1 0.1\nnewmtl cold\nKd 0.1 0.1 0.8\n");
        // Four vertices lie on X at 0..3 and each face is collapsed onto one vertex. "f -1" counts
        // back from the last vertex read, which is vertex 4 at x=3. "f 99 98 97" points past the
        // vertex list, and Tip's face uses the v/vt/vn form on vertex 4.
        Files.writeString(obj.toPath(), "mtllib line.mtl\nv 0 0 0\nv 1 0 0\nv 2 0 0\nv 3 0 0\no Bar\nusemtl hot\n"
                + "f 1 1 1\nf 2 2 2\nf 3 3 3\nf -1 -1 -1\nf 99 98 97\no Tip\nusemtl cold\nf 4/1/1 4/1/1 4/1/1\n");
        var parser = new ObjModelParser(LOG);
        var plain = parser.parse("line", obj, palette(), options("--resolution", "1", "--merge", "false", "--center", "false", "--max-elements", "10"));
        // Voxels at x=0,1,2,3 give four elements; the voxel at x=3 is hit both by Bar's -1 face
        // and by Tip's face, yet stays one element.
        assertEquals(4, plain.getElements().size(), "faces in one voxel share an element");
        // Five faces in Bar plus one in Tip make six, the out-of-range face included.
        assertEquals(6, plain.getOriginalFaces(), "the malformed face still counts");
        // With resolution 1 and centring off, the voxel at x=0 sits at offset 0.5 with scale 1.
        var first = plain.getElements().values().stream().filter(e -> e.getOffsetX() == 0.5).findFirst().orElseThrow();
        assertEquals(1.0, first.getScaleX());
        // Three red voxels and one blue; the voxel shared by both objects ends up BLUE_WOOL.
        assertEquals("[BLUE_WOOL, RED_WOOL, RED_WOOL, RED_WOOL]", materials(plain).toString());
        var coarse = parser.parse("line", obj, palette(), options("--resolution", "1", "--merge", "false", "--max-elements", "2"));
        assertEquals(2, coarse.getElements().size());
        // At resolution 1 there are 4 voxels, over the budget of 2. At 1.4 the columns
        // floor(x/1.4) are 0,0,1,2, still 3 voxels. At 1.96 they are 0,0,1,1, which makes 2, so
        // the loop stops there.
        assertEquals(1.96, coarse.getVoxelResolution(), 1e-9, "grown by 1.4 until the budget fits");
        // "bar" selects the object named "Bar" regardless of case, so Tip's blue face is left out
        // and all four voxels are red.
        var merged = parser.parse("line", obj, palette(), options("--resolution", "1", "--object", "bar", "--scale", "2"));
        assertEquals(1, merged.getElements().size(), "touching voxels of one material merge along X");
        var bar = merged.getElements().values().iterator().next();
        // Four merged voxels times scale 2 give width 8; one voxel high times 2 gives height 2.
        assertEquals(List.of(8.0, 2.0, 1.0, 1.0), List.of(bar.getScaleX(), bar.getScaleY(), bar.getOffsetX(), bar.getOffsetY()),
                "centred on X/Z, bottom at 0, then scaled");
        var missing = assertThrows(IllegalArgumentException.class, () -> parser.parse("line", obj, palette(), options("--object", "Wheel")));
        // The message lists the object names present in the order they appear in the file.
        assertEquals("Object 'Wheel' not found in this .obj file. Objects present: Bar, Tip", missing.getMessage());
        // The file is rewritten with a single vertex, so indices 5, 6 and 7 resolve to nothing and
        // no face is left to voxelize.
        Files.writeString(obj.toPath(), "v 0 0 0\nf 5 6 7\n");
        assertThrows(IllegalArgumentException.class, () -> parser.parse("line", obj, palette(), ImportOptions.defaults()));
    }

    @Test void bbmodelParserReadsCuboidsTexturesAndMerges() throws Exception {
        var image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        // Pixel index 2 is left fully transparent; the other three share one opaque colour, so the
        // texture average must skip the transparent pixel to land on RED_WOOL.
        for (int i = 0; i < 4; i++) image.setRGB(i % 2, i / 2, i == 2 ? 0 : 0xffc82020);
        var bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        // A north face that points at texture 0, the embedded PNG.
        String red = "\"faces\":{\"north\":{\"texture\":0}}";
        // Seven entries: two touching red cubes from 0 to 16 on X, a red cube at 20..24 past a
        // gap, a rotated cube with no faces, a zero-width cube, a cube missing "to", and a mesh.
        // Only the first four become cuboids.
        String json = "{\"textures\":[{\"source\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\"}],"
                + "\"elements\":[{\"from\":[0,0,0],\"to\":[8,8,8]," + red + "},{\"type\":\"cube\",\"from\":[8,0,0],\"to\":[16,8,8]," + red + "},"
                + "{\"from\":[20,0,0],\"to\":[24,8,8]," + red + "},{\"from\":[0,8,0],\"to\":[16,16,16],\"rotation\":[10,45,0]},"
                + "{\"from\":[0,0,0],\"to\":[0,8,8]},{\"from\":[0,0,0]},{\"type\":\"mesh\"}]}";
        var parser = new BbmodelParser(LOG);
        var template = parser.parse("m", json, palette(), options("--center", "false"));
        // The zero-width cube, the one without "to" and the mesh are dropped, which leaves four
        // cuboids before merging.
        assertEquals(4, template.getElementsBeforeOptimization());
        assertEquals(3, template.getElements().size(), "only the touching pair merges; the gap and the other material stay");
        var pair = template.getElements().get("cuboid_0");
        // The merged pair spans 16 units, which comes out as scale 1.0 with offset 0.5.
        assertEquals(List.of(1.0, 0.5, Material.RED_WOOL), List.of(pair.getScaleX(), pair.getOffsetX(), pair.getMaterial()),
                "texture averaged without transparent pixels");
        var rotated = template.getElements().get("cuboid_3");
        // The rotation array [10,45,0] is read as pitch 10 and yaw 45; with no faces, the cube
        // falls back to STONE.
        assertEquals(List.of(45f, 10f, Material.STONE), List.of(rotated.getYaw(), rotated.getPitch(), rotated.getMaterial()));
        // The cuboids span 0..24 on X, 0..16 on Y and 0..16 on Z, which gives 24/16 = 1.5, then
        // 1.0 and 1.0.
        assertEquals(List.of(1.5, 1.0, 1.0), List.of(template.getBoundsWidth(), template.getBoundsHeight(), template.getBoundsDepth()));
        // With textures ignored, every cuboid is STONE; the element budget of 2 cuts the result to
        // two elements.
        var limited = parser.parse("m", json, palette(), options("--ignore-textures", "--merge", "false", "--max-elements", "2"));
        assertEquals("[STONE, STONE]", materials(limited).toString());
        // A model that holds only a mesh has no cuboid to import.
        assertThrows(IllegalArgumentException.class, () -> parser.parse("m", "{\"elements\":[{\"type\":\"mesh\"}]}", palette(), ImportOptions.defaults()));
        // A top-level JSON array instead of an object is refused.
        assertThrows(IllegalArgumentException.class, () -> parser.parse("m", "[1]", palette(), ImportOptions.defaults()));
    }

    @Test void jsonParsersReadValuesAndRejectMalformedText() {
        // A leading byte-order mark and the whitespace are skipped; -1.5e2 becomes the Double
        // -150.0, the escapes give "A\n", and {} becomes an empty map.
        assertEquals(Map.of("a", List.of(-150.0, "A\n", true), "b", Map.of()),
                SimpleJsonParser.parse("\uFEFF { \"a\" : [ -1.5e2, \"\\u0041\\n\", true ], \"b\": {} } "));
        // Each string breaks one rule: trailing text, a leading zero, a trailing comma, single
        // quotes, a raw tab in a string, an unknown escape, a fraction with no digits, a cut-off
        // literal, a missing colon, and empty input.
        for (String bad : List.of("{\"a\":1} x", "01", "[1,]", "{'a':1}", "\"tab\there\"", "\"\\q\"", "1.", "tru", "{\"a\" 1}", "")) {
            assertThrows(IllegalArgumentException.class, () -> SimpleJsonParser.parse(bad), bad);
        }
        // Element 0 names an unknown material and scale x 2. The sphere and the bare number 7 are
        // not kept. The item gives offset x 1, y as the string "2", and yaw 90, all under the
        // option --scale 0.5.
        var template = new JsonModelParser().parse("j", "{\"elements\":[{\"material\":\"no_such\",\"scale\":{\"x\":2}},"
                + "{\"type\":\"sphere\"},7,{\"type\":\"item\",\"material\":\"diamond_sword\",\"offset\":{\"x\":1,\"y\":\"2\"},"
                + "\"rotation\":{\"yaw\":90}}]}", options("--scale", "0.5"));
        var block = template.getElements().get("element_0");
        // The unknown material becomes STONE; scale x 2 times 0.5 gives 1.0, and the missing y
        // gives 0.0.
        assertEquals(List.of(ElementType.BLOCK, Material.STONE, 1.0, 0.0), List.of(block.getType(), block.getMaterial(), block.getScaleX(), block.getScaleY()));
        var item = template.getElements().get("element_1");
        // The item is named element_1 although it is the fourth entry, so names count kept
        // elements only. Offset x 1 times 0.5 gives 0.5, the string "2" gives 0.0, and yaw is not
        // scaled.
        assertEquals(List.of(ElementType.ITEM, 0.5, 0.0, 90f), List.of(item.getType(), item.getOffsetX(), item.getOffsetY(), item.getYaw()));
        assertEquals(2, template.getElements().size());
        // "elements" must be an array; an object there is refused.
        assertThrows(IllegalArgumentException.class, () -> new JsonModelParser().parse("j", "{\"elements\":{}}", ImportOptions.defaults()));
    }

    @Test void importOptionsParseAndPresetDefaults() {
        // The later of two mode flags wins, keys ignore case, a repeated key keeps its last value,
        // 2.9 is cut to 2, and boolean values ignore case. --replace needs no value.
        var parsed = options("--item-mode", "--block-mode", "--SCALE", "2", "--scale", "3", "--max-elements", "2.9", "--merge", "FALSE", "--replace");
        assertEquals(List.of(true, false, 3.0, 2, false, true), List.of(parsed.isBlockMode(), parsed.isItemMode(), parsed.getScale(),
                parsed.getMaxElements(), parsed.isMerge(), parsed.isReplace()));
        // Each array is refused: a key without "--", resolution 0, NaN, a non-boolean value for
        // --optimize, an unknown key, and a key with no value after it.
        for (var bad : List.of(new String[]{"scale", "2"}, new String[]{"--resolution", "0"}, new String[]{"--scale", "NaN"},
                new String[]{"--optimize", "yes"}, new String[]{"--bogus", "1"}, new String[]{"--object"})) {
            assertThrows(IllegalArgumentException.class, () -> ImportOptions.parse(bad, 0), String.join(" ", bad));
        }
        var preset = new YamlConfiguration().createSection("high", Map.of("resolution", 0.125, "max-elements", 10000, "merge-elements", false));
        // A value given on the command line beats the preset: max-elements stays 50, while
        // resolution and merge come from the preset and the palette from the passed default
        // "wool".
        var filled = options("--max-elements", "50").withPresetDefaults(preset, "wool");
        assertEquals(List.of(0.125, 50, false, "wool"), List.of(filled.getResolution(), filled.getMaxElements(), filled.isMerge(), filled.getPalette()));
        // With no preset, the built-in defaults apply: resolution 0.25, 2500 elements and merge
        // on. The explicit palette beats "wool", and withReplace turns replace on.
        var plain = options("--palette", "stone", "--object", "A").withPresetDefaults(null, "wool").withReplace(true);
        assertEquals(List.of(0.25, 2500, true, "stone", "A", true), List.of(plain.getResolution(), plain.getMaxElements(), plain.isMerge(),
                plain.getPalette(), plain.getObjectName(), plain.isReplace()));
    }

    @Test void pathSecurityKeepsFilesInsideTheFolder() throws Exception {
        var base = new File(folder, "imports");
        base.mkdirs();
        // A plain name resolves to the canonical file inside the base.
        assertEquals(new File(base, "a.obj").getCanonicalFile(), PathSecurity.resolve(base, "a.obj"));
        assertEquals(new File(base, "sub/a.obj").getCanonicalFile(), PathSecurity.resolve(base, "sub/a.obj"));
        // The base folder "later" does not exist yet; the result still resolves, compared in
        // normalised rather than canonical form.
        assertEquals(new File(folder, "later/x.obj").toPath().normalize().toFile(), PathSecurity.resolve(new File(folder, "later"), "x.obj"));
        // Refused: a parent escape, a nested escape, an absolute path, a backslash, a drive
        // prefix, a blank name, and even ".." inside a single file name.
        for (String bad : List.of("../a.obj", "sub/../../a.obj", "/etc/passwd", "\\a", "C:a.obj", " ", "a..b.obj")) {
            assertThrows(SecurityException.class, () -> PathSecurity.resolve(base, bad), bad);
        }
    }

    @Test void badTemplateAndModelFilesAreSkippedOrKept() throws Exception {
        var converted = new File(folder, "plugins/WaxedHolograms/models/converted");
        converted.mkdirs();
        // Each file is wrong in one way: no model key, format-version 2, a space in the name, an
        // unknown material, and an element without a type. Only "good", with an explicit ITEM and
        // a TEXT element, is valid.
        var files = Map.of("nomodel", "other: 1", "future", "format-version: 2\nmodel: {elements: {}}", "bad name", "model: {elements: {}}",
                "badmat", "model: {elements: {a: {type: BLOCK, material: NOPE}}}", "item", "model: {elements: {a: {material: DIAMOND_SWORD}}}",
                "good", "model: {elements: {a: {type: ITEM, material: DIAMOND_SWORD}, b: {type: TEXT, text: hi}}}");
        for (var file : files.entrySet()) Files.writeString(new File(converted, file.getKey() + ".yml").toPath(), file.getValue());
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            // The skip warnings come from loading at start, so the startup output is joined with
            // the command output.
            var out = s.output() + s.run("Steve /3dholo models", "Steve /3dholo create g good", "Steve /3dholo create n nomodel");
            has(out, "Skipping model template 'nomodel'", "Skipping model template 'future'", "Skipping model template 'badmat'",
                    "Skipping model template 'item'", "Skipping model template 'bad name'", "Created g from model good with 2 element(s).", "Model template 'nomodel' does not exist.");
        }
        // A 3D model file that cannot be read stops the start, and nothing is saved over it.
        var models = new File(folder, "plugins/WaxedHolograms/3dholograms.yml");
        // The world "nowhere" is not loaded, so the file cannot be applied at start.
        Files.writeString(models.toPath(), "3dholograms:\n  a: {location: {world: nowhere}}\n");
        try (var s = new StandIn(folder)) {
            has(s.output(), "Could not load 3dholograms.yml; live state preserved.", "Configured world is not loaded: nowhere");
        }
        // The file still holds the exact text after the StandIn closes, so stopping did not write
        // over it.
        assertEquals("3dholograms:\n  a: {location: {world: nowhere}}\n", Files.readString(models.toPath()));
    }

    @Test void elementLimitStopsCommandAndEditorAdds() throws Exception {
        // Lowers max-elements-per-hologram from 10000 to 2 in the written config before the
        // StandIn starts.
        ModelJobsTest.config(folder, "max-elements-per-hologram: 10000", "max-elements-per-hologram: 2");
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            var out = s.run("Steve /3dholo create box cube", "Steve /3dholo edit box add block gold_block",
                    "Steve /3dholo edit box add item", "Steve /3dholo edit box", "click Steve 48", "click Steve 0", "click Steve 28",
                    "Steve /3dholo edit box list");
            // The add block command, the add item command and one add made through editor clicks
            // are each refused, three messages in all, and the listing still shows two elements.
            assertEquals(3, count(out, "Element limit reached for this hologram."), out);
            has(out, "box elements (2):");
        }
    }
}
