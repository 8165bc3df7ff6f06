/*
 * Converts one hologram element to and from a YAML section, and is shared by hologram and
 * model-template storage. write overwrites the keys the element owns and keeps any other keys
 * already in the section. read parses strictly: unknown types, materials and colours fail with a
 * StorageException, while unknown billboard or item-transform names fall back to FIXED. Any
 * IllegalArgumentException raised while decoding is rethrown as a StorageException that names the
 * element id.
 */
package de.altavex.waxed3dholo.storage;

import de.altavex.waxed3dholo.model.ElementType;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;

public final class ElementYaml {
    private ElementYaml() {}

    /**
     * Writes into an existing or new section in place. Nested offset, scale, rotation and display
     * sections are reused rather than replaced, so extra keys a user added inside them survive a
     * save.
     */
    public static void write(ConfigurationSection section, ThreeDHologramElement element) {
        section.set("type", element.getType().name());
        // Type-specific keys are cleared first so that changing an element's type leaves no stale
        // value behind. For example, a TEXT element that becomes BLOCK loses its text key and
        // gains a material.
        section.set("text", null);
        section.set("material", null);
        section.set("item-transform", null);
        // Every non-TEXT type stores a material name. Only ITEM also stores an item-transform.
        if (element.getType() == ElementType.TEXT) section.set("text", element.getText());
        else section.set("material", element.getMaterial().name());
        if (element.getType() == ElementType.ITEM) section.set("item-transform", element.getItemTransform().name());
        var offset = YamlDocuments.section(section, "offset");
        offset.set("x", element.getOffsetX());
        offset.set("y", element.getOffsetY());
        offset.set("z", element.getOffsetZ());
        var scale = YamlDocuments.section(section, "scale");
        scale.set("x", element.getScaleX());
        scale.set("y", element.getScaleY());
        scale.set("z", element.getScaleZ());
        var rotation = YamlDocuments.section(section, "rotation");
        rotation.set("yaw", element.getYaw());
        rotation.set("pitch", element.getPitch());
        rotation.set("roll", element.getRoll());
        var display = YamlDocuments.section(section, "display");
        display.set("billboard", element.getBillboard().name());
        display.set("glow", element.isGlow());
        display.set("glow-color", null);
        // The colour is written as '#' plus six uppercase hex digits. For example, RGB 0xFF8000
        // becomes "#FF8000", which decode parses back after stripping '#'. The key is nulled first
        // so that a cleared colour removes the old value.
        if (element.getGlowColor() != null) display.set("glow-color", String.format("#%06X", element.getGlowColor().asRGB()));
        display.set("shadow-radius", element.getShadowRadius());
        display.set("shadow-strength", element.getShadowStrength());
        display.set("view-range", element.getViewRange());
        display.set("display-width", element.getDisplayWidth());
        display.set("display-height", element.getDisplayHeight());
        display.set("interpolation-duration", element.getInterpolationDuration());
        display.set("teleport-duration", element.getTeleportDuration());
        section.set("visible", element.isVisible());
        section.set("persistent", element.isPersistent());
        section.set("tags", null);
        // Tags are copied into a plain list and written only when there are some. An empty tag set
        // removes the key instead of writing an empty list.
        if (!element.getTags().isEmpty()) section.set("tags", new ArrayList<>(element.getTags()));
    }

    /**
     * Decode errors already raised as StorageException pass through unchanged. Other
     * IllegalArgumentExceptions, such as those thrown by setters or by Color.fromRGB for a value
     * above 0xFFFFFF, are wrapped with the element id.
     */
    public static ThreeDHologramElement read(String id, ConfigurationSection section) throws StorageException {
        try { return decode(id, section); } catch (IllegalArgumentException error) { throw new StorageException("Invalid element '" + id + "': " + error.getMessage(), error); }
    }

    private static ThreeDHologramElement decode(String id, ConfigurationSection section) throws StorageException {
        ElementType type;
        // A missing type defaults to BLOCK, and the name is matched case-insensitively, so "text"
        // reads as TEXT.
        try { type = ElementType.valueOf(section.getString("type", "BLOCK").toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException error) { throw new StorageException("Element '" + id + "' has an unknown type: " + section.getString("type")); }
        Material material = Material.STONE;
        // TEXT elements keep STONE only as a placeholder material and never look up the material
        // key.
        if (type != ElementType.TEXT) {
            String name = section.getString("material", "STONE").toUpperCase(Locale.ROOT);
            material = Material.matchMaterial(name);
            if (material == null) throw new StorageException("Element '" + id + "' references unknown material: " + name);
        }
        // The block check runs only when a Bukkit server instance exists. Without one, a BLOCK
        // element with a non-block material is accepted.
        if (Bukkit.getServer() != null && type == ElementType.BLOCK && !material.isBlock()) throw new StorageException("Block display requires a block material: " + material);
        var element = new ThreeDHologramElement(id, type, material);
        element.setText(section.getString("text", ""));
        if (type == ElementType.ITEM) {
            // An unknown transform name silently becomes FIXED instead of failing the load.
            try { element.setItemTransform(ItemDisplay.ItemDisplayTransform.valueOf(section.getString("item-transform", "FIXED").toUpperCase(Locale.ROOT))); } catch (IllegalArgumentException ignored) { element.setItemTransform(ItemDisplay.ItemDisplayTransform.FIXED); }
        }
        var offset = section.getConfigurationSection("offset");
        if (offset != null) element.setOffset(offset.getDouble("x"), offset.getDouble("y"), offset.getDouble("z"));
        var scale = section.getConfigurationSection("scale");
        // A missing scale section, or a missing axis inside it, defaults to 1. So scale {x: 2}
        // reads as 2, 1, 1.
        element.setScale(scale == null ? 1 : scale.getDouble("x", 1), scale == null ? 1 : scale.getDouble("y", 1), scale == null ? 1 : scale.getDouble("z", 1));
        var rotation = section.getConfigurationSection("rotation");
        if (rotation != null) element.setRotation((float) rotation.getDouble("yaw"), (float) rotation.getDouble("pitch"), (float) rotation.getDouble("roll"));
        var display = section.getConfigurationSection("display");
        // When the display section is absent, every display property keeps the constructor's
        // value. The fallbacks below apply only to keys missing inside an existing section.
        if (display != null) {
            try { element.setBillboard(Display.Billboard.valueOf(display.getString("billboard", "FIXED").toUpperCase(Locale.ROOT))); } catch (IllegalArgumentException ignored) { element.setBillboard(Display.Billboard.FIXED); }
            element.setGlow(display.getBoolean("glow", false));
            String color = display.getString("glow-color", null);
            if (color != null && !color.isBlank()) {
                // "#FF8000" becomes "FF8000" and parses as 16744448. Text that is not hex fails
                // the whole element.
                try { element.setGlowColor(Color.fromRGB(Integer.parseInt(color.replace("#", ""), 16))); } catch (NumberFormatException error) { throw new StorageException("Invalid glow color: " + color, error); }
            }
            element.setShadowRadius((float) display.getDouble("shadow-radius", 0));
            element.setShadowStrength((float) display.getDouble("shadow-strength", 1));
            element.setViewRange((float) display.getDouble("view-range", 64));
            element.setDisplayWidth((float) display.getDouble("display-width", 0));
            element.setDisplayHeight((float) display.getDouble("display-height", 0));
            element.setInterpolationDuration(display.getInt("interpolation-duration", 0));
            element.setTeleportDuration(display.getInt("teleport-duration", 0));
        }
        element.setVisible(section.getBoolean("visible", true));
        element.setPersistent(section.getBoolean("persistent", true));
        List<String> tags = section.getStringList("tags");
        // Tags are added to the element's existing collection rather than replacing it.
        if (tags != null) element.getTags().addAll(tags);
        return element;
    }
}
