/*
 * Turns a parsed Blockbench JSON project into a template of block elements. parse walks the
 * elements list and keeps cube entries. It converts each cube's from/to coordinates into a size
 * and center divided by 16, and picks a palette material from a colour averaged over one face
 * texture. It then optionally merges, truncates, centers and scales the elements before filling
 * the template and its statistics. Averaged texture colours are cached per texture index for one
 * call, and ImportCancellation.check is called inside the loops.
 */
package de.altavex.waxed3dholo.importer;

import de.altavex.waxed3dholo.model.ElementType;
import de.altavex.waxed3dholo.model.ModelTemplate;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;
import de.altavex.waxed3dholo.palette.MaterialPalette;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bukkit.Material;

/**
 * Parses Blockbench {@code .bbmodel} projects into a {@link ModelTemplate}.
 *
 * <p>Only cuboid elements are supported. Mesh-type elements are skipped with a warning.
 *
 * <p>Texture color extraction uses embedded base64 texture data when available;
 * a neutral gray is used when no texture is present.
 */
public final class BbmodelParser {

    /**
     * Receives warnings for skipped meshes and truncation and fine-level messages for textures
     * that fail to decode; it is also passed to the palette lookup.
     */
    private final Logger logger;

    public BbmodelParser(Logger logger) {
        this.logger = logger;
    }

    /**
     * Parses a .bbmodel file and returns a {@link ModelTemplate}.
     *
     * @param modelName  the template name to embed in the result
     * @param json       the raw JSON file contents
     * @param palette    the material palette to use for color mapping
     * @param options    import options
     * @return the parsed template
     * @throws IllegalArgumentException if the file is malformed or contains no cuboid elements
     */
    public ModelTemplate parse(String modelName, String json, MaterialPalette palette, ImportOptions options) {
        // Only Double values in the parsed tree are treated as numbers further down, both for
        // coordinates and for texture indexes.
        Object root = SimpleJsonParser.parse(json);
        if (!(root instanceof Map<?, ?> rootMap)) {
            throw new IllegalArgumentException("File does not contain a JSON object.");
        }

        Object elementsRaw = rootMap.get("elements");
        // A missing, non-list or empty elements entry fails before any texture work is done.
        if (!(elementsRaw instanceof List<?> elements) || elements.isEmpty()) {
            throw new IllegalArgumentException("No cuboid elements found in this .bbmodel file.");
        }

        // Faces refer to textures by position in this list.
        List<Map<String, Object>> textures = extractTextures(rootMap.get("textures"));
        Map<Integer, int[]> textureColorCache = new HashMap<>();

        List<ThreeDHologramElement> holoElements = new ArrayList<>();
        // Only emitted cuboids advance this counter, so ids run cuboid_0, cuboid_1, and so on with
        // no gaps left by skipped entries.
        int cuboidIndex = 0;
        int skippedMeshCount = 0;

        // The bounds start at opposite extremes so the first cuboid sets them. The lower start is
        // -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double, not the most
        // negative.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;

        for (Object rawElement : elements) {
            ImportCancellation.check();
            // Entries that are not JSON objects are skipped silently and not counted as meshes.
            if (!(rawElement instanceof Map<?, ?> element)) {
                continue;
            }

            String type = (String) element.get("type");
            // A missing type is treated as a cube; any other type counts toward the mesh warning.
            if (type != null && !type.equals("cube")) {
                skippedMeshCount++;
                continue;
            }

            List<Double> from = numberList(element.get("from"));
            List<Double> to = numberList(element.get("to"));
            // numberList drops non-numeric entries, so an entry like ["1", 2, 3] becomes two
            // numbers and the element is skipped silently.
            if (from == null || to == null || from.size() < 3 || to.size() < 3) {
                continue;
            }

            // The extents are divided by 16. For example, from [0,0,0] to [16,8,4] gives a scale
            // of 1.0 × 0.5 × 0.25.
            double width = (to.get(0) - from.get(0)) / 16.0;
            double height = (to.get(1) - from.get(1)) / 16.0;
            double depth = (to.get(2) - from.get(2)) / 16.0;
            // A zero or inverted extent on any axis drops the element.
            if (width <= 0 || height <= 0 || depth <= 0) {
                continue;
            }

            // The midpoint is divided the same way, so from 0 to 16 on X gives a center of 0.5.
            double centerX = (from.get(0) + to.get(0)) / 2.0 / 16.0;
            double centerY = (from.get(1) + to.get(1)) / 2.0 / 16.0;
            double centerZ = (from.get(2) + to.get(2)) / 2.0 / 16.0;

            List<Double> rotation = numberList(element.get("rotation"));
            // Missing rotation components default to 0.
            float rotX = rotation != null && rotation.size() > 0 ? rotation.get(0).floatValue() : 0;
            float rotY = rotation != null && rotation.size() > 1 ? rotation.get(1).floatValue() : 0;
            float rotZ = rotation != null && rotation.size() > 2 ? rotation.get(2).floatValue() : 0;

            // With textures ignored, every cuboid gets the neutral grey, so all of them map to the
            // same palette material.
            int[] rgb = options.isIgnoreTextures()
                    ? new int[]{128, 128, 128}
                    : resolveColor(element.get("faces"), textures, textureColorCache);
            Material material = palette.nearestMaterial(rgb[0], rgb[1], rgb[2], logger);

            ThreeDHologramElement holoElement = new ThreeDHologramElement(
                    "cuboid_" + cuboidIndex++, ElementType.BLOCK, material);
            holoElement.setScale(width, height, depth);
            holoElement.setOffset(centerX, centerY, centerZ);
            // Blockbench Y rotation becomes yaw, X rotation becomes pitch.
            holoElement.setRotation(rotY, rotX, rotZ);

            holoElements.add(holoElement);

            // The bounds come from the cuboids before merging, truncation or scaling, so they
            // still include elements that truncation removes later.
            minX = Math.min(minX, centerX - width / 2.0);
            maxX = Math.max(maxX, centerX + width / 2.0);
            minY = Math.min(minY, centerY - height / 2.0);
            maxY = Math.max(maxY, centerY + height / 2.0);
            minZ = Math.min(minZ, centerZ - depth / 2.0);
            maxZ = Math.max(maxZ, centerZ + depth / 2.0);
        }

        // Reached when every entry was a mesh, malformed or had zero size.
        if (holoElements.isEmpty()) {
            throw new IllegalArgumentException("No usable cuboid elements found (mesh-only models are not supported).");
        }

        if (skippedMeshCount > 0) {
            logger.warning("Skipped " + skippedMeshCount + " mesh-type element(s) in '" + modelName + "'; only cuboids are supported.");
        }

        // This count, taken before merging, feeds the statistics written to the template below.
        int originalElementCount = holoElements.size();

        if (options.isMerge()) {
            holoElements = CuboidMerger.mergeAlongX(holoElements);
        }

        // A maximum of zero or less means no limit.
        int maxElements = options.getMaxElements() > 0 ? options.getMaxElements() : Integer.MAX_VALUE;
        if (holoElements.size() > maxElements) {
            logger.warning("Model '" + modelName + "' generated " + holoElements.size() + " elements, truncating to " + maxElements + ".");
            // Keeps the first maxElements entries in list order, and that order is the merger's
            // output when merge is enabled.
            holoElements = holoElements.subList(0, maxElements);
        }

        // X and Z are shifted about the midpoint of the bounds, and Y is shifted so the lowest
        // bound sits at 0, before scaling. For example, with bounds X 0..1 and Y 0.25..1, an
        // element centered at (0.5, 0.5) moves to (0, 0.25) before scaling.
        if (options.isCenter()) {
            double centerX = (minX + maxX) / 2.0;
            double centerZ = (minZ + maxZ) / 2.0;
            for (ThreeDHologramElement e : holoElements) {
                ImportCancellation.check();
                e.setOffset(
                        (e.getOffsetX() - centerX) * options.getScale(),
                        (e.getOffsetY() - minY) * options.getScale(),  // bottom at Y = 0
                        (e.getOffsetZ() - centerZ) * options.getScale());
                e.setScale(
                        e.getScaleX() * options.getScale(),
                        e.getScaleY() * options.getScale(),
                        e.getScaleZ() * options.getScale());
            }
        } else if (options.getScale() != 1.0) {
            // Without centering, offsets scale about the original origin; a scale of exactly 1.0
            // skips this loop because it would change nothing.
            for (ThreeDHologramElement e : holoElements) {
                ImportCancellation.check();
                e.setOffset(e.getOffsetX() * options.getScale(), e.getOffsetY() * options.getScale(), e.getOffsetZ() * options.getScale());
                e.setScale(e.getScaleX() * options.getScale(), e.getScaleY() * options.getScale(), e.getScaleZ() * options.getScale());
            }
        }

        ModelTemplate template = new ModelTemplate(modelName);
        template.setSourceFormat("bbmodel");
        // The bounds are multiplied by the scale. For example, an X span of 0..2 at scale 0.5
        // records a width of 1.0.
        template.setBounds((maxX - minX) * options.getScale(), (maxY - minY) * options.getScale(), (maxZ - minZ) * options.getScale());
        template.setMinecraftScale(options.getScale());
        template.setCentered(options.isCenter());
        template.setOptimized(options.isMerge());
        template.setPalette(palette.getName());
        // Each cuboid is counted as 8 vertices and 6 faces.
        template.setOriginalVertices(originalElementCount * 8);
        template.setOriginalFaces(originalElementCount * 6);
        template.setElementsBeforeOptimization(originalElementCount);
        template.setElementsAfterOptimization(holoElements.size());

        // The ids are unique within the list, because each comes from the counter or is the first
        // id of a merged run, so no put replaces another.
        holoElements.forEach(e -> template.getElements().put(e.getId(), e));
        return template;
    }

    /**
     * The first face, in the map's iteration order, whose texture is an in-range number decides
     * the colour; other faces are ignored. Any other case, such as no faces or no valid index,
     * falls back to grey 128.
     */
    private int[] resolveColor(Object facesRaw, List<Map<String, Object>> textures, Map<Integer, int[]> cache) {
        if (!(facesRaw instanceof Map<?, ?> faces)) {
            return new int[]{128, 128, 128};
        }
        for (Object faceObj : faces.values()) {
            ImportCancellation.check();
            if (!(faceObj instanceof Map<?, ?> face)) {
                continue;
            }
            Object texObj = face.get("texture");
            if (texObj instanceof Double texIndex) {
                int idx = texIndex.intValue();
                if (idx >= 0 && idx < textures.size()) {
                    // computeIfAbsent stores the result per index, so each texture is decoded at
                    // most once per parse call.
                    return cache.computeIfAbsent(idx, i -> averageColor(textures.get(i)));
                }
            }
        }
        return new int[]{128, 128, 128};
    }

    private int[] averageColor(Map<String, Object> texture) {
        Object source = texture.get("source");
        // The source must be a data URI; everything after its first comma is treated as base64
        // image data.
        if (!(source instanceof String dataUri) || !dataUri.contains(",")) {
            return new int[]{128, 128, 128};
        }
        try {
            String base64 = dataUri.substring(dataUri.indexOf(',') + 1);
            byte[] bytes = Base64.getDecoder().decode(base64);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                return new int[]{128, 128, 128};
            }
            long r = 0, g = 0, b = 0;
            int count = 0;
            for (int x = 0; x < image.getWidth(); x++) {
                ImportCancellation.check();
                for (int y = 0; y < image.getHeight(); y++) {
                    ImportCancellation.check();
                    int argb = image.getRGB(x, y);
                    int alpha = (argb >> 24) & 0xFF;
                    // Pixels with alpha below 32 are ignored, so transparent areas do not pull the
                    // average toward black.
                    if (alpha < 32) {
                        continue;
                    }
                    r += (argb >> 16) & 0xFF;
                    g += (argb >> 8) & 0xFF;
                    b += argb & 0xFF;
                    count++;
                }
            }
            if (count == 0) {
                return new int[]{128, 128, 128};
            }
            // Integer division truncates each channel. For example, red values 100 and 201 over
            // two pixels give 150.
            return new int[]{(int) (r / count), (int) (g / count), (int) (b / count)};
        } catch (Exception e) {
            // Any failure while decoding or reading the image yields grey instead of aborting the
            // import.
            logger.fine("Could not decode embedded texture: " + e.getMessage());
            return new int[]{128, 128, 128};
        }
    }

    /**
     * A missing or non-list value gives an empty list, and then every face index is out of range
     * and resolves to grey. Non-object entries are dropped, so later textures take lower positions
     * than they have in the file.
     */
    private List<Map<String, Object>> extractTextures(Object texturesRaw) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (texturesRaw instanceof List<?> list) {
            for (Object t : list) {
                ImportCancellation.check();
                if (t instanceof Map<?, ?> map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> typed = (Map<String, Object>) map;
                    result.add(typed);
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a non-list so callers treat the value as absent. Non-Double items are
     * dropped, so the result can be shorter than the source list.
     */
    private List<Double> numberList(Object raw) {
        if (!(raw instanceof List<?> list)) {
            return null;
        }
        List<Double> result = new ArrayList<>();
        for (Object o : list) {
            ImportCancellation.check();
            if (o instanceof Double d) {
                result.add(d);
            }
        }
        return result;
    }
}
