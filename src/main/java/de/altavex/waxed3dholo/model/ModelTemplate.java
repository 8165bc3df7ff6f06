/*
 * Mutable record of one imported model: where it came from, when, its bounds and scaling settings,
 * import counts, and the elements it produced, keyed by id. Nothing is validated, so any value a
 * caller sets is kept as given.
 */
package de.altavex.waxed3dholo.model;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ModelTemplate {
    private final String name; private String sourceFile = ""; private String sourceFormat = "";
    /**
     * The import time defaults to the moment of construction until it is set. The bounds stay zero
     * until setBounds supplies all three at once.
     */
    private OffsetDateTime importedAt = OffsetDateTime.now(); private double boundsWidth, boundsHeight, boundsDepth;
    /**
     * The defaults describe a centred, optimized import at scale 1 with a voxel resolution of
     * 0.25.
     */
    private double sourceScale = 1.0, minecraftScale = 1.0, voxelResolution = 0.25; private boolean centered = true, optimized = true;
    /**
     * Vertex, face and element counts start at zero, and no method here keeps them in line with
     * the element map.
     */
    private String palette = "default"; private int originalVertices, originalFaces, elementsBeforeOptimization, elementsAfterOptimization;
    /**
     * Insertion order is kept, so iteration follows the order in which elements were put in. The
     * key is whatever the caller uses and is not checked against the element's own id.
     */
    private final Map<String, ThreeDHologramElement> elements = new LinkedHashMap<>();
    public ModelTemplate(String name) { this.name = name; }
    public String getName() { return name; } public String getSourceFile() { return sourceFile; } public void setSourceFile(String sourceFile) { this.sourceFile = sourceFile; }
    public String getSourceFormat() { return sourceFormat; } public void setSourceFormat(String sourceFormat) { this.sourceFormat = sourceFormat; }
    public OffsetDateTime getImportedAt() { return importedAt; } public void setImportedAt(OffsetDateTime importedAt) { this.importedAt = importedAt; }
    public double getBoundsWidth() { return boundsWidth; } public double getBoundsHeight() { return boundsHeight; } public double getBoundsDepth() { return boundsDepth; }
    public void setBounds(double width, double height, double depth) { boundsWidth = width; boundsHeight = height; boundsDepth = depth; }
    public double getSourceScale() { return sourceScale; } public void setSourceScale(double v) { sourceScale = v; }
    public double getMinecraftScale() { return minecraftScale; } public void setMinecraftScale(double v) { minecraftScale = v; }
    public double getVoxelResolution() { return voxelResolution; } public void setVoxelResolution(double v) { voxelResolution = v; }
    public boolean isCentered() { return centered; } public void setCentered(boolean v) { centered = v; }
    public boolean isOptimized() { return optimized; } public void setOptimized(boolean v) { optimized = v; }
    public String getPalette() { return palette; } public void setPalette(String v) { palette = v; }
    public int getOriginalVertices() { return originalVertices; } public void setOriginalVertices(int v) { originalVertices = v; }
    public int getOriginalFaces() { return originalFaces; } public void setOriginalFaces(int v) { originalFaces = v; }
    public int getElementsBeforeOptimization() { return elementsBeforeOptimization; } public void setElementsBeforeOptimization(int v) { elementsBeforeOptimization = v; }
    public int getElementsAfterOptimization() { return elementsAfterOptimization; } public void setElementsAfterOptimization(int v) { elementsAfterOptimization = v; }
    /**
     * Returns the live map, so callers add or remove elements on the template directly.
     */
    public Map<String, ThreeDHologramElement> getElements() { return elements; }
}
