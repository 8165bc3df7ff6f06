package de.altavex.waxed3dholo.palette;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Material;

/**
 * A named collection of representative colors, each mapped to a list of candidate block materials.
 * The palette picks a block for a given RGB by nearest-color matching; the first candidate that
 * still exists as a registered {@link Material} on the running server version wins.
 */
public final class MaterialPalette {

    public record Entry(String name, int r, int g, int b, List<String> materials) {}

    private final String name;
    private final List<Entry> entries = new ArrayList<>();

    public MaterialPalette(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * Resolves the closest block material for an RGB sample. Falls back to STONE if the palette is
     * empty or no candidate exists on this server version.
     */
    public Material nearestMaterial(int r, int g, int b, Logger logger) {
        Entry best = null;
        double bestDist = Double.MAX_VALUE;
        // Squared distance ranks entries the same as true distance without a square root. For
        // example, sample (200,40,40) against red (180,30,30) gives 400+100+100 = 600. The strict
        // < lets the earlier entry win a tie.
        for (Entry entry : entries) {
            double d = distanceSquared(r, g, b, entry.r, entry.g, entry.b);
            if (d < bestDist) {
                bestDist = d;
                best = entry;
            }
        }
        if (best == null) {
            return Material.STONE;
        }
        // Only the nearest entry's candidates are tried. When none of them exists, the
        // next-nearest color is not considered.
        for (String candidate : best.materials) {
            Material material = Material.matchMaterial(candidate);
            if (material != null) {
                return material;
            }
        }
        logger.warning("None of the candidate blocks for palette color '" + best.name
                + "' exist on this server version; using STONE.");
        return Material.STONE;
    }

    private static double distanceSquared(int r1, int g1, int b1, int r2, int g2, int b2) {
        double dr = r1 - r2;
        double dg = g1 - g2;
        double db = b1 - b2;
        return dr * dr + dg * dg + db * db;
    }
}
