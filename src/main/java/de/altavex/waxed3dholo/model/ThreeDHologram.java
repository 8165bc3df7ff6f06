/*
 * Mutable state of one placed hologram: location, enabled and visible flags, view range in blocks,
 * persistence, an optional template name, and its elements keyed by id in insertion order. Every
 * setter and each element add or remove sets a dirty flag, which stays set until clearDirty is
 * called.
 */
package de.altavex.waxed3dholo.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;

public final class ThreeDHologram {
    private final String id;
    private Location location;
    private boolean enabled = true;
    private String modelTemplate;
    private boolean visible = true;
    /**
     * DisplayDistance.effective reads this as blocks. Values below 1 or non-finite count as 64,
     * and larger ones are capped at 1024.
     */
    private float viewRange = 64.0F;
    private boolean persistent = true;
    private final Map<String, ThreeDHologramElement> elements = new LinkedHashMap<>();
    private boolean dirty;

    public ThreeDHologram(String id, Location location) { this.id = id; this.location = location; }
    public String getId() { return id; }
    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; dirty = true; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; dirty = true; }
    public String getModelTemplate() { return modelTemplate; }
    public void setModelTemplate(String modelTemplate) { this.modelTemplate = modelTemplate; dirty = true; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; dirty = true; }
    public float getViewRange() { return viewRange; }
    public void setViewRange(float viewRange) { this.viewRange = viewRange; dirty = true; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; dirty = true; }
    /**
     * Changes made through the returned map do not set the dirty flag. Use addElement,
     * removeElement or markDirty for that.
     */
    public Map<String, ThreeDHologramElement> getElements() { return elements; }
    /**
     * An element whose id is already present replaces the earlier one.
     */
    public void addElement(ThreeDHologramElement element) { elements.put(element.getId(), element); dirty = true; }
    /**
     * Marks the hologram dirty even when no element has that id, in which case null is returned.
     */
    public ThreeDHologramElement removeElement(String elementId) { dirty = true; return elements.remove(elementId); }
    public boolean isDirty() { return dirty; }
    public void markDirty() { dirty = true; }
    public void clearDirty() { dirty = false; }
}
