/*
 * Turns JSON text into a ModelTemplate whose root must be an object holding an "elements" array,
 * with each entry becoming one element that has a type, material, optional text, offset, size and
 * rotation. Offsets and sizes are multiplied by the import scale, and an axis-aligned box around
 * all elements gives the template bounds. Entries that are not objects or whose type names no
 * ElementType are skipped, and if none remain the parse fails. Cancellation is checked before each
 * entry, and no optimization runs, so the before and after counts are equal.
 */
package de.altavex.waxed3dholo.importer;

import de.altavex.waxed3dholo.model.ElementType;
import de.altavex.waxed3dholo.model.ModelTemplate;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

public final class JsonModelParser {

    public ModelTemplate parse(String name, String json, ImportOptions options) {
        Object root = SimpleJsonParser.parse(json);
        if (!(root instanceof Map<?, ?> rootMap)) throw new IllegalArgumentException("Expected a JSON object with an 'elements' array.");
        @SuppressWarnings("unchecked") Map<String, Object> typedRoot = (Map<String, Object>) rootMap;
        Object v; if (!((v = typedRoot.get("elements")) instanceof List)) throw new IllegalArgumentException("Expected a JSON object with an 'elements' array.");
        @SuppressWarnings("unchecked") List<Object> elementList = (List<Object>) v;
        ModelTemplate template = new ModelTemplate(name);
        template.setSourceFormat("json");
        template.setMinecraftScale(options.getScale());
        template.setCentered(options.isCenter());
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        int index = 0;
        for (Object rawElement : elementList) {
            ImportCancellation.check();
            if (!(rawElement instanceof Map<?, ?>)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) rawElement;
            // A missing type means BLOCK, and matching ignores case.
            String typeName = String.valueOf(map.get("type") == null ? "BLOCK" : map.get("type")).toUpperCase(Locale.ROOT);
            ElementType type;
            try { type = ElementType.valueOf(typeName); } catch (IllegalArgumentException e) { continue; }
            // STONE is the fallback for an unknown material and the fixed material of TEXT
            // elements.
            Material material = Material.STONE;
            if (type != ElementType.TEXT) {
                String materialName = String.valueOf(map.get("material") == null ? "STONE" : map.get("material")).toUpperCase(Locale.ROOT);
                Material matched = Material.matchMaterial(materialName);
                if (matched != null) material = matched;
            }
            // The index grows only for accepted entries, so IDs run element_0, element_1 and so on
            // without gaps.
            ThreeDHologramElement element = new ThreeDHologramElement("element_" + index++, type, material);
            if (type == ElementType.TEXT) {
                Object textValue = map.get("text");
                element.setText(textValue == null ? "" : String.valueOf(textValue));
            }
            @SuppressWarnings("unchecked") Map<String,Object> offset = (Map<String,Object>) map.get("offset");
            double ox = number(offset,"x")*options.getScale(), oy=number(offset,"y")*options.getScale(), oz=number(offset,"z")*options.getScale();
            element.setOffset(ox,oy,oz);
            @SuppressWarnings("unchecked") Map<String,Object> scale = (Map<String,Object>) map.get("scale");
            // A missing scale object gives 1 per axis, but a present object missing an axis gives
            // 0 for it: {"x":2} at import scale 0.5 yields sizes 1, 0, 0.
            element.setScale((scale==null?1:number(scale,"x"))*options.getScale(),(scale==null?1:number(scale,"y"))*options.getScale(),(scale==null?1:number(scale,"z"))*options.getScale());
            @SuppressWarnings("unchecked") Map<String,Object> rotation = (Map<String,Object>) map.get("rotation");
            if (rotation!=null) element.setRotation((float)number(rotation,"yaw"),(float)number(rotation,"pitch"),(float)number(rotation,"roll"));
            template.getElements().put(element.getId(), element);
            // Each element spans its offset plus or minus half its scaled size: an x offset of 1
            // with size 2 covers 0 to 2.
            minX=Math.min(minX,ox-element.getScaleX()/2); maxX=Math.max(maxX,ox+element.getScaleX()/2);
            minY=Math.min(minY,oy-element.getScaleY()/2); maxY=Math.max(maxY,oy+element.getScaleY()/2);
            minZ=Math.min(minZ,oz-element.getScaleZ()/2); maxZ=Math.max(maxZ,oz+element.getScaleZ()/2);
        }
        if (template.getElements().isEmpty()) throw new IllegalArgumentException("No valid elements found in JSON model.");
        template.setBounds(Math.max(0,maxX-minX),Math.max(0,maxY-minY),Math.max(0,maxZ-minZ));
        template.setElementsBeforeOptimization(template.getElements().size());
        template.setElementsAfterOptimization(template.getElements().size());
        return template;
    }
    /**
     * Only Double values are read; a missing map, a missing key or a value of any other type gives
     * 0.
     */
    private double number(Map<String,Object> m,String key) { if (m==null) return 0; Object v=m.get(key); return v instanceof Double d ? d : 0; }
}
