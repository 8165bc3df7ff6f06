/*
 * Reads an OBJ mesh and its MTL material library and turns the mesh into a ModelTemplate of block
 * elements, one per occupied voxel. parse first maps each material name to a list of block
 * variants through parseMaterials. It then reads vertices and faces, reducing each face to the
 * average of its vertices tagged with the active usemtl name. These centroids are binned by
 * voxelize, retried at coarser sizes until they fit the element budget, and each voxel becomes one
 * BLOCK element chosen from its dominant material's variants by spatialHash. Texture samples are
 * cached per absolute path for the parser instance's lifetime, and ImportCancellation.check is
 * polled inside every loop.
 */
package de.altavex.waxed3dholo.importer;

import de.altavex.waxed3dholo.model.ElementType;
import de.altavex.waxed3dholo.model.ModelTemplate;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;
import de.altavex.waxed3dholo.palette.MaterialPalette;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bukkit.Material;

/**
 * Parses Wavefront .obj files into voxelized {@link ModelTemplate}s.
 *
 * <h3>Voxelization</h3>
 * Every face is reduced to its centroid and sorted into a voxel grid; all
 * faces that fall into the same voxel become one display element.
 *
 * <h3>Material detection</h3>
 * {@code usemtl} statements select a material for each face. Materials from
 * the referenced {@code mtllib} file are mapped to Minecraft blocks through
 * {@link MaterialPalette}, either from a grid of colors sampled from the
 * {@code map_Kd} texture or from the {@code Kd} color.
 */
public final class ObjModelParser {

    /**
     * Total voxelize passes, so the voxel size can grow by 1.4 at most five times, a factor of
     * about 5.38.
     */
    private static final int MAX_VOXEL_RESOLUTION_ATTEMPTS = 6;
    /**
     * Textures are split into a 4 by 4 grid, giving at most 16 sampled colors per image.
     */
    private static final int COLOR_SAMPLE_GRID = 4;
    /**
     * Used when a voxel's material name has no entry in the material map, including the empty name
     * given to faces read before any usemtl line.
     */
    private static final List<Material> FALLBACK_VARIANTS = List.of(Material.STONE);

    private final Logger logger;
    /**
     * Keyed by the texture's absolute path; a texture that fails to load is cached as an empty
     * list, so it is not read again.
     */
    private final Map<String, List<int[]>> gridColorCache = new HashMap<>();

    public ObjModelParser(Logger logger) { this.logger = logger; }

    public ModelTemplate parse(String modelName, File objFile, MaterialPalette palette,
                               ImportOptions opts) throws IOException {
        // Materials are resolved before the geometry pass; this opens the .obj a first time to
        // find the mtllib line.
        Map<String, List<Material>> materials = parseMaterials(objFile, palette);

        List<double[]> vertices = new ArrayList<>();
        List<double[]> centroids = new ArrayList<>();
        List<String> centroidMaterials = new ArrayList<>();
        int faceCount = 0;

        String objectFilter = opts.getObjectName();
        Set<String> objectsSeen = new LinkedHashSet<>();
        String currentMaterial = null;
        String currentObject = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(objFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                ImportCancellation.check();
                line = line.trim();
                // Vertices are kept in file order so face indices can look them up; every v line
                // is kept, even inside objects the filter skips.
                if (line.startsWith("v ")) {
                    vertices.add(parseVector3(line));
                } else if (line.startsWith("usemtl ")) {
                    currentMaterial = line.substring(7).trim();
                } else if (line.startsWith("o ") || line.startsWith("g ")) {
                    // Both o and g lines set the current object, so with a filter, group names and
                    // object names are matched alike.
                    currentObject = line.substring(2).trim();
                    objectsSeen.add(currentObject);
                } else if (line.startsWith("f ")) {
                    // A face read before any o or g line has a null object and never matches a
                    // filter; filtered faces are not counted in faceCount.
                    if (objectFilter != null && !objectFilter.equalsIgnoreCase(currentObject)) continue;
                    // Counted before the centroid check, so malformed faces still count toward the
                    // original face total.
                    faceCount++;
                    double[] centroid = faceCentroid(line, vertices);
                    if (centroid == null) continue; // malformed face, skip
                    centroids.add(centroid);
                    // centroidMaterials stays index-aligned with centroids; voxelize relies on
                    // this pairing.
                    centroidMaterials.add(currentMaterial == null ? "" : currentMaterial);
                }
            }
        }

        // This message also appears when the named object exists but every one of its faces was
        // malformed; names are listed in the order first seen.
        if (objectFilter != null && centroids.isEmpty()) {
            throw new IllegalArgumentException("Object '" + objectFilter + "' not found in this .obj file. "
                    + "Objects present: " + String.join(", ", objectsSeen));
        }
        if (centroids.isEmpty()) {
            throw new IllegalArgumentException("No usable faces found in this .obj file.");
        }

        // Compute bounding box of all face centroids.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        // Starts at the most negative double so that the first centroid sets every maximum.
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[] c : centroids) {
            ImportCancellation.check();
            minX = Math.min(minX, c[0]); maxX = Math.max(maxX, c[0]);
            minY = Math.min(minY, c[1]); maxY = Math.max(maxY, c[1]);
            minZ = Math.min(minZ, c[2]); maxZ = Math.max(maxZ, c[2]);
        }

        // A non-positive option means the default of 2500 elements.
        int budget = opts.getMaxElements() > 0 ? opts.getMaxElements() : 2500;
        double resolution = opts.getResolution() > 0
                ? opts.getResolution()
                : Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)) / 48.0;
        // Floors the voxel size at 0.02, which also keeps a flat or single-point model, whose
        // extent is zero, from getting a zero resolution.
        resolution = Math.max(resolution, 0.02);

        // Adaptive coarsening: while the voxel count exceeds the budget, grow
        // the voxel size by 1.4x and voxelize again, for a limited number of
        // attempts.
        Map<Long, VoxelAccumulator> voxels = null;
        for (int attempt = 0; attempt < MAX_VOXEL_RESOLUTION_ATTEMPTS; attempt++) {
            voxels = voxelize(centroids, centroidMaterials, resolution);
            if (voxels.size() <= budget) break;
            ImportCancellation.check();
            // The last pass does not grow the resolution, so the value stored and used for offsets
            // below always matches the grid actually built.
            if (attempt < MAX_VOXEL_RESOLUTION_ATTEMPTS - 1) resolution *= 1.4;
        }
        if (voxels.size() > budget) {
            // Still over budget at the coarsest resolution; the element loop
            // below truncates to the budget.
            logger.warning("Model '" + modelName + "' still has "
                    + voxels.size()
                    + " voxels after coarsening resolution; truncating to "
                    + budget + ". The source mesh is simply very detailed for that limit.");
        }

        // One display element per voxel, using the voxel's dominant material;
        // the spatial hash picks one of that material's block variants.
        List<ThreeDHologramElement> elements = new ArrayList<>();
        int index = 0;
        for (VoxelAccumulator acc : voxels.values()) {
            ImportCancellation.check();
            // Elements come in HashMap order, so which voxels survive truncation is not spatially
            // chosen.
            if (elements.size() >= budget) break;
            // A name missing from the map, such as one not defined in the MTL file, falls back to
            // stone.
            List<Material> variants = materials.getOrDefault(acc.dominantMaterialName(), FALLBACK_VARIANTS);
            int hash = spatialHash(acc.x, acc.y, acc.z);
            // floorMod keeps the index non-negative for negative hashes; with two variants, voxels
            // alternate by the hash's parity.
            Material mat = variants.get(Math.floorMod(hash, variants.size()));
            ThreeDHologramElement element = new ThreeDHologramElement("voxel_" + (index++),
                    ElementType.BLOCK, mat);
            // Offsets are voxel centres: voxel index -3 at resolution 0.5 gives (-3 + 0.5) * 0.5 =
            // -1.25.
            double cx = (acc.x + 0.5) * resolution;
            double cy = (acc.y + 0.5) * resolution;
            double cz = (acc.z + 0.5) * resolution;
            element.setOffset(cx, cy, cz);
            element.setScale(resolution, resolution, resolution);
            elements.add(element);
        }

        // Recorded before merging so the template can report both counts.
        int beforeOptimization = elements.size();
        if (opts.isMerge()) elements = CuboidMerger.mergeAlongX(elements);

        if (opts.isCenter()) {
            // Centering uses the centroid bounds: x and z move by the midpoint, y by minY so the
            // lowest centroid sits at height zero, then everything is scaled.
            double cx = (minX + maxX) / 2.0;
            double cz = (minZ + maxZ) / 2.0;
            for (ThreeDHologramElement element : elements) {
                ImportCancellation.check();
                element.setOffset((element.getOffsetX() - cx) * opts.getScale(),
                        (element.getOffsetY() - minY) * opts.getScale(),
                        (element.getOffsetZ() - cz) * opts.getScale());
                element.setScale(element.getScaleX() * opts.getScale(),
                        element.getScaleY() * opts.getScale(),
                        element.getScaleZ() * opts.getScale());
            }
        } else if (opts.getScale() != 1.0) {
            for (ThreeDHologramElement element : elements) {
                ImportCancellation.check();
                element.setOffset(element.getOffsetX() * opts.getScale(),
                        element.getOffsetY() * opts.getScale(),
                        element.getOffsetZ() * opts.getScale());
                element.setScale(element.getScaleX() * opts.getScale(),
                        element.getScaleY() * opts.getScale(),
                        element.getScaleZ() * opts.getScale());
            }
        }

        ModelTemplate template = new ModelTemplate(modelName);
        template.setSourceFormat("obj");
        // Bounds are the scaled extent of face centroids, not of raw vertices, so they can be
        // slightly smaller than the mesh.
        template.setBounds((maxX - minX) * opts.getScale(), (maxY - minY) * opts.getScale(),
                (maxZ - minZ) * opts.getScale());
        template.setMinecraftScale(opts.getScale());
        template.setVoxelResolution(resolution);
        template.setCentered(opts.isCenter());
        template.setOptimized(opts.isMerge());
        template.setPalette(palette.getName());
        template.setOriginalVertices(vertices.size());
        template.setOriginalFaces(faceCount);
        template.setElementsBeforeOptimization(beforeOptimization);
        template.setElementsAfterOptimization(elements.size());
        // Elements are keyed by id; voxel ids are unique, and merged elements must keep distinct
        // ids or later ones replace earlier ones.
        elements.forEach(e -> template.getElements().put(e.getId(), e));
        return template;
    }

    /** Spatial hash used to pick a material variant for a voxel. */
    private int spatialHash(int x, int y, int z) {
        // Integer multiplication wraps silently; the result only needs to vary between
        // neighbouring voxels, and callers apply floorMod.
        return (x * 73856093) ^ (y * 19349663) ^ (z * 83492791);
    }

    // ---- material resolution -------------------------------------------------

    private Map<String, List<Material>> parseMaterials(File objFile, MaterialPalette palette) throws IOException {
        Map<String, List<Material>> result = new HashMap<>();
        File directory = objFile.getParentFile();
        // Only the mtllib line found in the first 200 lines of the .obj is used; without one,
        // every face falls back to stone.
        File mtlFile = findMtlFile(objFile, directory);
        if (mtlFile == null || !mtlFile.exists()) return result;

        List<File> textureFiles = listTextureFiles(directory);
        String currentName = null;
        // 0.64 grey is the diffuse color assumed when a material has no Kd line.
        double[] kd = {0.64, 0.64, 0.64};
        try (BufferedReader reader = new BufferedReader(new FileReader(mtlFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                ImportCancellation.check();
                line = line.trim();
                if (line.startsWith("newmtl ")) {
                    // A material is resolved when the next newmtl begins; if map_Kd already stored
                    // variants, or the name was defined before, the existing entry is kept.
                    if (currentName != null && !result.containsKey(currentName)) {
                        result.put(currentName, resolveMaterialVariants(currentName, kd, textureFiles, palette));
                    }
                    currentName = line.substring(7).trim();
                    // Kd is reset per material so one material's color never carries over to the
                    // next.
                    kd = new double[]{0.64, 0.64, 0.64};
                } else if (line.startsWith("Kd ")) {
                    String[] parts = line.substring(3).trim().split("\\s+");
                    // Kd lines with fewer than three numbers are ignored and keep the earlier
                    // value.
                    if (parts.length >= 3) {
                        kd = new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                                Double.parseDouble(parts[2])};
                    }
                } else if (line.startsWith("map_Kd ")) {
                    File texture = new File(directory, line.substring(7).trim());
                    // A map_Kd before any newmtl, or pointing at a missing file, is skipped.
                    if (!texture.exists() || currentName == null) continue;
                    List<int[]> colors = sampleGridColors(texture);
                    List<Material> variants = toVariants(colors, palette);
                    // A texture giving no colors, for example all transparent, leaves the entry
                    // unset so the Kd fallback applies at the next newmtl or at the end.
                    if (!variants.isEmpty()) result.put(currentName, variants);
                }
            }
            // Flush the final material.
            if (currentName != null && !result.containsKey(currentName)) {
                result.put(currentName, resolveMaterialVariants(currentName, kd, textureFiles, palette));
            }
        }
        return result;
    }

    private List<Material> resolveMaterialVariants(String materialName, double[] kd,
                                                   List<File> textureFiles, MaterialPalette palette) {
        String lower = materialName.toLowerCase(Locale.ROOT);
        File chosen = null;
        for (File tex : textureFiles) {
            ImportCancellation.check();
            String tl = tex.getName().toLowerCase(Locale.ROOT);
            // The first texture in directory-listing order that matches wins; names with leaf look
            // for leaves, the other keywords look for bark.
            if (lower.contains("leaf") && tl.contains("leaves")) { chosen = tex; break; }
            if ((lower.contains("bark") || lower.contains("trunk") || lower.contains("wood")
                    || lower.contains("material")) && tl.contains("bark")) { chosen = tex; break; }
        }
        if (chosen != null) {
            List<int[]> colors = sampleGridColors(chosen);
            List<Material> variants = toVariants(colors, palette);
            if (!variants.isEmpty()) return variants;
        }
        // Kd components are scaled to 0 to 255 and truncated, so 0.64 becomes 163.
        int r = (int) (kd[0] * 255), g = (int) (kd[1] * 255), b = (int) (kd[2] * 255);
        // The fallback is always a single variant, so every voxel of that material gets the same
        // block.
        return List.of(palette.nearestMaterial(r, g, b, logger));
    }

    private List<Material> toVariants(List<int[]> colors, MaterialPalette palette) {
        List<Material> variants = new ArrayList<>();
        // One block per sampled color, in grid order; duplicates are kept, so a color covering
        // more cells is picked more often.
        for (int[] c : colors) {
            ImportCancellation.check();
            variants.add(palette.nearestMaterial(c[0], c[1], c[2], logger));
        }
        return variants;
    }

    private List<int[]> sampleGridColors(File imageFile) {
        return gridColorCache.computeIfAbsent(imageFile.getAbsolutePath(), path -> {
            List<int[]> result = new ArrayList<>();
            try {
                BufferedImage image = ImageIO.read(imageFile);
                if (image == null) return result;
                int w = image.getWidth();
                int h = image.getHeight();
                // Cells use integer division, so remainder pixels on the right and bottom edges
                // are never sampled; images smaller than 4 pixels get one-pixel cells and empty
                // trailing cells.
                int cellW = Math.max(1, w / COLOR_SAMPLE_GRID);
                int cellH = Math.max(1, h / COLOR_SAMPLE_GRID);
                for (int gy = 0; gy < COLOR_SAMPLE_GRID; gy++) {
                    ImportCancellation.check();
                    for (int gx = 0; gx < COLOR_SAMPLE_GRID; gx++) {
                        ImportCancellation.check();
                        long r = 0, g = 0, b = 0;
                        int counted = 0;
                        int startX = gx * cellW;
                        int startY = gy * cellH;
                        int endX = Math.min(w, startX + cellW);
                        int endY = Math.min(h, startY + cellH);
                        // The step comes from the cell width and is used on both axes; a 1024
                        // pixel wide image has 256 pixel cells and step 16, about 16 by 16 samples
                        // per cell.
                        int step = Math.max(1, (endX - startX) / 16);
                        for (int x = startX; x < endX; x += step) {
                            ImportCancellation.check();
                            for (int y = startY; y < endY; y += step) {
                                ImportCancellation.check();
                                int argb = image.getRGB(x, y);
                                int alpha = (argb >>> 24) & 0xFF;
                                // Nearly transparent pixels, alpha below 32, are left out so they
                                // do not darken the average.
                                if (alpha < 32) continue;
                                r += (argb >> 16) & 0xFF;
                                g += (argb >> 8) & 0xFF;
                                b += argb & 0xFF;
                                counted++;
                            }
                        }
                        // Cells with no opaque samples add no color, so the list can hold fewer
                        // than 16 entries.
                        if (counted > 0) {
                            result.add(new int[]{(int) (r / counted), (int) (g / counted), (int) (b / counted)});
                        }
                    }
                }
            } catch (java.util.concurrent.CancellationException cancelled) {
                // A cancelled import fails as a whole and leaves nothing cached for this texture.
                throw cancelled;
            } catch (Exception ex) {
                // Any other failure is logged at fine level and the colors gathered so far are
                // returned and cached.
                logger.fine("Could not sample texture " + imageFile.getName() + ": " + ex.getMessage());
            }
            return result;
        });
    }

    private File findMtlFile(File objFile, File directory) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(objFile))) {
            String line;
            int checked = 0;
            // The counter is checked after each read, so at most 200 lines are scanned; lines are
            // not trimmed, so an indented mtllib is not found.
            while ((line = reader.readLine()) != null && checked++ < 200) {
                ImportCancellation.check();
                if (line.startsWith("mtllib ")) {
                    // The MTL path is taken relative to the .obj file's directory.
                    return new File(directory, line.substring(7).trim());
                }
            }
        }
        return null;
    }

    private List<File> listTextureFiles(File directory) {
        List<File> result = new ArrayList<>();
        File[] files = directory.listFiles((dir, name) -> {
            String lower = name.toLowerCase(Locale.ROOT);
            return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
        });
        // listFiles returns null when the directory cannot be listed, which yields an empty list.
        if (files != null) result.addAll(List.of(files));
        return result;
    }

    // ---- geometry ------------------------------------------------------------

    private double[] parseVector3(String line) {
        // Expects at least three numbers after the v; extra components such as w or vertex colors
        // are ignored.
        String[] parts = line.substring(2).trim().split("\\s+");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                Double.parseDouble(parts[2])};
    }

    private double[] faceCentroid(String line, List<double[]> vertices) {
        String[] parts = line.substring(2).trim().split("\\s+");
        double x = 0, y = 0, z = 0;
        int count = 0;
        for (String part : parts) {
            ImportCancellation.check();
            // For forms such as 5/2/7 or 5//7 only the vertex index before the first slash is
            // used.
            String indexPart = part.contains("/") ? part.substring(0, part.indexOf('/')) : part;
            if (indexPart.isBlank()) continue;
            int raw = Integer.parseInt(indexPart);
            // OBJ indices start at 1; negative ones count back from the vertices read so far, so
            // with 10 vertices, -1 gives index 9 and 3 gives index 2.
            int idx = raw > 0 ? raw - 1 : vertices.size() + raw;
            // Out-of-range indices are dropped, and the centroid averages only the valid vertices.
            if (idx < 0 || idx >= vertices.size()) continue;
            double[] v = vertices.get(idx);
            x += v[0]; y += v[1]; z += v[2];
            count++;
        }
        // null tells parse to skip the face.
        if (count == 0) return null;
        return new double[]{x / count, y / count, z / count};
    }

    // ---- voxelization --------------------------------------------------------

    private Map<Long, VoxelAccumulator> voxelize(List<double[]> centroids, List<String> materials, double resolution) {
        Map<Long, VoxelAccumulator> voxels = new HashMap<>();
        for (int i = 0; i < centroids.size(); i++) {
            ImportCancellation.check();
            double[] c = centroids.get(i);
            // floor rather than a cast keeps negative coordinates in the right cell: -0.1 at
            // resolution 0.5 lands in cell -1, not 0.
            int vx = (int) Math.floor(c[0] / resolution);
            int vy = (int) Math.floor(c[1] / resolution);
            int vz = (int) Math.floor(c[2] / resolution);
            long key = voxelKey(vx, vy, vz);
            // Each face adds one vote for its material to the voxel it lands in.
            voxels.computeIfAbsent(key, k -> new VoxelAccumulator(vx, vy, vz)).add(materials.get(i));
        }
        return voxels;
    }

    private long voxelKey(int x, int y, int z) {
        // Each index is shifted by 1,000,000 and masked to 21 bits, so keys are distinct for
        // indices from -1,000,000 to 1,097,151 and the three fields fill 63 bits.
        return ((long) (x + 1_000_000) & 0x1FFFFF) << 42
                | ((long) (y + 1_000_000) & 0x1FFFFF) << 21
                | ((long) (z + 1_000_000) & 0x1FFFFF);
    }

    private static final class VoxelAccumulator {
        final int x, y, z;
        private final Map<String, Integer> counts = new HashMap<>();

        VoxelAccumulator(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

        /**
         * The empty name is counted like any other, so untextured faces can outvote named
         * materials.
         */
        void add(String materialName) { counts.merge(materialName, 1, Integer::sum); }

        String dominantMaterialName() {
            // Ties are settled by the map's iteration order; an empty accumulator, which voxelize
            // never creates, would give the empty name.
            return counts.entrySet().stream().max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey).orElse("");
        }
    }
}
