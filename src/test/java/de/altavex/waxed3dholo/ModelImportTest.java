/*
 * Drives the model importer end to end through StandIn: model files are written into
 * plugins/WaxedHolograms/models/imports under a fresh temp folder, commands are sent as an opped
 * player, and the chat output and the files under models/converted, models/backups, models/failed
 * and logs are checked. imports and writeBox must run before the import commands so the files
 * exist when they are listed or read. Each test opens its own StandIn in that folder and closes it
 * through try-with-resources.
 */
package de.altavex.waxed3dholo;

import static de.altavex.waxedstudio.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.altavex.waxedstudio.StandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 31: importing .obj (with .mtl and a texture), .bbmodel and .json models from models/imports. */
class ModelImportTest {
    /**
     * JUnit gives each test a new empty directory, so converted models, backups and failure
     * reports never carry over between tests.
     */
    @TempDir File folder;

    /**
     * Six vertices and two quads: face 1 2 3 4 uses material red and face 1 2 6 5 uses leaf, and
     * both the preview and the import expect two elements.
     */
    static final String OBJ = "mtllib box.mtl\no Box\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\nv 1 0 1\n"
            + "usemtl red\nf 1 2 3 4\nusemtl leaf\nf 1 2 6 5\n";
    /**
     * red has only a diffuse colour, while leaf has a white Kd plus a map_Kd texture; the expected
     * RED_CONCRETE and GREEN_CONCRETE show that leaf takes the texture colour rather than the
     * white.
     */
    static final String MTL = "newmtl red\nKd 0.5 0.08 0.08\nnewmtl leaf\nKd 1 1 1\nmap_Kd green.png\n";
    /**
     * Two 8-unit cubes touch at x=8 and together span 16x8x8 units, and the import skips the mesh
     * element; after --scale 2 the chair is expected to measure 2.0 x 1.0 x 1.0 blocks.
     */
    static final String BBMODEL = "{\"elements\":[{\"type\":\"cube\",\"from\":[0,0,0],\"to\":[8,8,8]},"
            + "{\"type\":\"cube\",\"from\":[8,0,0],\"to\":[16,8,8]},{\"type\":\"mesh\"}],\"textures\":[]}";
    /**
     * The second element, the text, is expected as element_1 in the converted sign.yml, so
     * converted ids count from element_0.
     */
    static final String JSON = "{\"elements\":[{\"type\":\"block\",\"material\":\"oak_planks\",\"offset\":{\"x\":0,\"y\":0,\"z\":0}},"
            + "{\"type\":\"text\",\"text\":\"Hi\",\"offset\":{\"x\":0,\"y\":1.5,\"z\":0}}]}";

    /**
     * mkdirs returns false when the folder already exists, and the result is ignored, so calling
     * this more than once is harmless.
     */
    static File imports(File folder) throws Exception {
        var dir = new File(folder, "plugins/WaxedHolograms/models/imports");
        dir.mkdirs();
        return dir;
    }

    static void writeBox(File dir) throws Exception {
        Files.writeString(new File(dir, "box.obj").toPath(), OBJ);
        Files.writeString(new File(dir, "box.mtl").toPath(), MTL);
        // The 4x4 image is filled with a single ARGB colour and written beside box.mtl under the
        // name its map_Kd line gives.
        var green = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) green.setRGB(x, y, 0xff20a020);
        ImageIO.write(green, "png", new File(dir, "green.png"));
    }

    @Test void job31_importsObjBbmodelAndJsonWithOptionsAndPalettes() throws Exception {
        var dir = imports(folder);
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            writeBox(dir);
            Files.writeString(new File(dir, "chair.bbmodel").toPath(), BBMODEL);
            Files.writeString(new File(dir, "sign.json").toPath(), JSON);
            // The listing must show model files but not the .mtl companion, and the preview of
            // box.obj reports its format, bounds and element count.
            var out = s.until("format=obj", "Steve /3dholo imports", "Steve /3dholo previewimport box.obj");
            assertTrue(out.contains("Import files: ") && out.contains("box.obj") && out.contains("chair.bbmodel") && !out.contains("box.mtl"), out);
            has(out, "format=obj bounds=0.00x0.50x0.50 elements=2");
            out = "";
            // Each import is awaited on its own and the outputs are joined, so the checks below
            // see all three results; box gets the concrete palette, resolution 0.5 and merging
            // off, and chair a scale of 2.
            for (String line : List.of("box.obj box --palette concrete --resolution 0.5 --merge false", "chair.bbmodel chair --scale 2", "sign.json sign"))
                out += s.until("Imported '", "Steve /3dholo import " + line);
            has(out, "Imported 'box' with 2 element(s) using palette 'concrete'.", "Imported 'chair' with 1 element(s)",
                    "Skipped 1 mesh-type element(s) in 'chair'");
            // The converted YAML keeps the source format and the voxel resolution given on the
            // command line.
            var box = s.yaml("WaxedHolograms/models/converted/box.yml");
            assertEquals("obj", box.getString("model.source-format"));
            assertEquals(0.5, box.getDouble("model.settings.voxel-resolution"));
            // Element ids are not known in advance, so the material of every element is collected
            // and sorted before comparing.
            var materials = box.getConfigurationSection("model.elements").getKeys(false).stream()
                    .map(id -> box.getString("model.elements." + id + ".material")).sorted().toList();
            assertEquals("[GREEN_CONCRETE, RED_CONCRETE]", materials.toString(), "Kd and map_Kd texture colours");
            var chair = s.yaml("WaxedHolograms/models/converted/chair.yml");
            assertEquals(2.0, chair.getDouble("model.elements.cuboid_0.scale.x"), "two touching cuboids merged, scaled 2");
            assertEquals("TEXT", s.yaml("WaxedHolograms/models/converted/sign.yml").getString("model.elements.element_1.type"));
            // reimport of box is expected to use the default palette, not the concrete palette of
            // the first import, and modelinfo on an unknown name and cancelimport with nothing
            // running only report messages.
            out = s.until("Imported 'box'", "Steve /3dholo models", "Steve /3dholo importinfo chair", "Steve /3dholo modelinfo nope",
                    "Steve /3dholo create seat chair", "Steve /3dholo cancelimport sign", "Steve /3dholo reimport box");
            has(out, "Models: ", "chair", "sign", "cube", "chair source: chair.bbmodel (bbmodel)", "Bounds: 2.0 x 1.0 x 1.0",
                    "Model not found. Use /3dholo models", "Created seat from model chair with 1 element(s).",
                    "No import currently running for sign.", "Imported 'box' with 2 element(s) using palette 'default'");
            // Exactly one backup exists at this point, made when reimport replaced box.
            assertEquals(1, new File(folder, "plugins/WaxedHolograms/models/backups").list().length, "reimport backs up the old box");
            // deletemodel runs twice: the first removes sign and the second finds nothing.
            // importall then converts only sign again, because the other two models already exist
            // and need --replace, giving 1 of 3 files.
            out = s.until("Imported 1/3 files.", "Steve /3dholo deletemodel sign", "Steve /3dholo deletemodel sign", "Steve /3dholo importall");
            has(out, "Deleted model sign (backup kept in models/backups/).", "Model not found.",
                    "Model 'chair' already exists. Add --replace to overwrite it.");
            assertTrue(s.data("WaxedHolograms/logs/sign-import-report.txt").exists());
        }
    }

    /**
     * Each bad input gets its own rejection message, and only some of them leave a failure report
     * in models/failed.
     */
    @Test void importErrorsAreReportedAndWriteFailureReports() throws Exception {
        var dir = imports(folder);
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            Files.writeString(new File(dir, "ship.fbx").toPath(), "x");
            Files.writeString(new File(dir, "bad.json").toPath(), "{\"elements\":[{\"type\":\"nope\"}]}");
            Files.writeString(new File(dir, "flat.bbmodel").toPath(), "{\"elements\":[{\"from\":[0,0,0],\"to\":[0,4,4]}]}");
            Files.writeString(new File(dir, "mesh.obj").toPath(), "o A\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
            // Pairs of command and expected message: a parent-directory path and an absolute path
            // are rejected by name, and an unsupported format, a missing file, an unparsable or
            // empty model, an unknown .obj object, a taken or invalid name and a negative scale
            // each have their own text.
            var errors = List.of("import ../secret.obj x", "Rejected file path: File name must not contain path separators or '..': ../secret.obj",
                    "import ship.fbx ship", "The .fbx format is recognized but not supported yet",
                    "import gone.obj gone", "File not found in models/imports/: gone.obj",
                    "import bad.json bad", "Could not parse 'bad.json': No valid elements found in JSON model.",
                    "import flat.bbmodel flat", "No usable cuboid elements found",
                    "import mesh.obj mesh --object B", "Object 'B' not found in this .obj file. Objects present: A",
                    "import mesh.obj cube", "Model 'cube' already exists. Add --replace to overwrite it.",
                    "import mesh.obj Bad!", "Invalid model name.", "previewimport /etc/passwd", "Rejected file path: File name must not contain",
                    "import mesh.obj mesh --scale -1", "Expected a positive finite number: -1");
            // Stepping by two pairs each command with the message awaited for it.
            for (int i = 0; i < errors.size(); i += 2) s.until(errors.get(i + 1), "Steve /3dholo " + errors.get(i));
            // Names are cut at the first hyphen followed by a digit, leaving the model name. The
            // six names show that the taken-name, invalid-name and preview failures write no
            // report, and that mesh gets only one report.
            var reports = Arrays.stream(s.data("WaxedHolograms/models/failed").list()).map(n -> n.replaceAll("-\\d.*", "")).sorted().toList();
            assertEquals("[bad, flat, gone, mesh, ship, x]", reports.toString());
        }
    }

    /**
     * With auto-convert-new-files switched on before the start, the new box.obj is converted
     * without any command and reported on the console; after wait 100 nothing mentions box.mtl and
     * models/failed is still empty.
     */
    @Test void watcherConvertsNewModelFilesOnly() throws Exception {
        ModelJobsTest.config(folder, "auto-convert-new-files: false", "auto-convert-new-files: true");
        var dir = imports(folder);
        try (var s = new StandIn(folder)) {
            writeBox(dir);
            var out = s.until("[Console] [Waxed3DHolo] Imported 'box'");
            assertTrue(s.data("WaxedHolograms/models/converted/box.yml").exists(), out);
            s.run("wait 100");
            assertFalse(s.output().contains("box.mtl"), "the .mtl and .png beside the model are no models: " + s.output());
            assertEquals(0, s.data("WaxedHolograms/models/failed").list().length);
        }
    }
}
