/*
 * One piece of a hologram: its kind, material or text, placement relative to the hologram, display
 * settings, tags, and the UUID of the entity currently showing it. The geometry, shadow, range and
 * size setters check their input and throw IllegalArgumentException before changing any field. The
 * remaining setters accept anything. copy makes a duplicate under a new id with no entity link.
 */
package de.altavex.waxed3dholo.model;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;

public final class ThreeDHologramElement {
    private final String id;
    /**
     * Float arguments are widened to double, so a float NaN or infinity is also caught. The first
     * bad value throws.
     */
    private static void finite(double... values) { for (double value : values) if (!Double.isFinite(value)) throw new IllegalArgumentException("Geometry must be finite"); }
    private ElementType type;
    private Material material;
    private ItemDisplay.ItemDisplayTransform itemTransform = ItemDisplay.ItemDisplayTransform.FIXED;
    private String text = "";
    /**
     * Offsets start at 0 and scale starts at 1 on every axis.
     */
    private double offsetX, offsetY, offsetZ, scaleX = 1.0, scaleY = 1.0, scaleZ = 1.0;
    private float yaw, pitch, roll;
    private Display.Billboard billboard = Display.Billboard.FIXED;
    private boolean glow;
    private Color glowColor;
    /**
     * viewRange is a multiplier of 64 blocks, so the default of 64 reads as 4096 blocks. That is
     * capped to 1024, which leaves the hologram's own range in charge.
     */
    private float shadowRadius, shadowStrength = 1.0F, viewRange = 64.0F, displayWidth, displayHeight;
    private int interpolationDuration, teleportDuration;
    private boolean persistent = true;
    private boolean visible = true;
    /**
     * Kept in insertion order with no duplicates. getTags hands out this live set.
     */
    private final Set<String> tags = new LinkedHashSet<>();
    /**
     * Runtime link to a spawned entity. Being transient keeps it out of Java serialization, and
     * copy leaves it null.
     */
    private transient UUID entityUuid;

    public ThreeDHologramElement(String id, ElementType type, Material material) { this.id = id; this.type = type; this.material = material; }
    public String getId() { return id; }
    public ElementType getType() { return type; }
    public void setType(ElementType type) { this.type = type; }
    public Material getMaterial() { return material; }
    public void setMaterial(Material material) { this.material = material; }
    public ItemDisplay.ItemDisplayTransform getItemTransform() { return itemTransform; }
    public void setItemTransform(ItemDisplay.ItemDisplayTransform itemTransform) { this.itemTransform = itemTransform; }
    public String getText() { return text; }
    /**
     * Null is stored as an empty string, so text never becomes null through this setter.
     */
    public void setText(String text) { this.text = text == null ? "" : text; }
    public double getOffsetX() { return offsetX; } public double getOffsetY() { return offsetY; } public double getOffsetZ() { return offsetZ; }
    public void setOffset(double x, double y, double z) { finite(x,y,z); offsetX = x; offsetY = y; offsetZ = z; }
    public double getScaleX() { return scaleX; } public double getScaleY() { return scaleY; } public double getScaleZ() { return scaleZ; }
    /**
     * A double can be finite yet overflow a float. For example, 1e39 passes the first check but
     * casts to float infinity and is rejected.
     */
    public void setScale(double x, double y, double z) { finite(x,y,z); if (!Float.isFinite((float)x) || !Float.isFinite((float)y) || !Float.isFinite((float)z)) throw new IllegalArgumentException("Scale exceeds packet precision"); scaleX=x; scaleY=y; scaleZ=z; }
    public float getYaw() { return yaw; } public float getPitch() { return pitch; } public float getRoll() { return roll; }
    public void setRotation(float yaw, float pitch, float roll) { finite(yaw,pitch,roll); this.yaw = yaw; this.pitch = pitch; this.roll = roll; }
    public Display.Billboard getBillboard() { return billboard; } public void setBillboard(Display.Billboard billboard) { this.billboard = billboard; }
    public boolean isGlow() { return glow; } public void setGlow(boolean glow) { this.glow = glow; } public Color getGlowColor() { return glowColor; } public void setGlowColor(Color glowColor) { this.glowColor = glowColor; }
    /**
     * Each of these setters rejects non-finite and negative input and accepts zero. A view range
     * of 0 is stored, but DisplayDistance.blocks treats it as the 64-block default.
     */
    public float getShadowRadius() { return shadowRadius; } public void setShadowRadius(float shadowRadius) { finite(shadowRadius); if (shadowRadius < 0) throw new IllegalArgumentException("shadowRadius must be nonnegative"); this.shadowRadius = shadowRadius; } public float getShadowStrength() { return shadowStrength; } public void setShadowStrength(float shadowStrength) { finite(shadowStrength); if (shadowStrength < 0) throw new IllegalArgumentException("shadowStrength must be nonnegative"); this.shadowStrength = shadowStrength; } public float getViewRange() { return viewRange; } public void setViewRange(float viewRange) { finite(viewRange); if (viewRange < 0) throw new IllegalArgumentException("viewRange must be nonnegative"); this.viewRange = viewRange; } public float getDisplayWidth() { return displayWidth; } public void setDisplayWidth(float displayWidth) { finite(displayWidth); if (displayWidth < 0) throw new IllegalArgumentException("displayWidth must be nonnegative"); this.displayWidth = displayWidth; } public float getDisplayHeight() { return displayHeight; } public void setDisplayHeight(float displayHeight) { finite(displayHeight); if (displayHeight < 0) throw new IllegalArgumentException("displayHeight must be nonnegative"); this.displayHeight = displayHeight; }
    public int getInterpolationDuration() { return interpolationDuration; }
    /**
     * Any nonnegative tick count is accepted; there is no upper bound.
     */
    public void setInterpolationDuration(int interpolationDuration) { if (interpolationDuration < 0) throw new IllegalArgumentException("Interpolation duration must be nonnegative"); this.interpolationDuration = interpolationDuration; }
    public int getTeleportDuration() { return teleportDuration; }
    /**
     * The bounds are inclusive: 0 and 59 pass, and 60 throws.
     */
    public void setTeleportDuration(int teleportDuration) { if (teleportDuration < 0 || teleportDuration > 59) throw new IllegalArgumentException("Teleport duration must be 0..59 ticks"); this.teleportDuration = teleportDuration; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public Set<String> getTags() { return tags; }
    public UUID getEntityUuid() { return entityUuid; }
    public void setEntityUuid(UUID entityUuid) { this.entityUuid = entityUuid; }
    /**
     * Fields are assigned directly, without going through the setter checks. Tags go into the
     * clone's own set, so later tag edits on either element do not affect the other. The glowColor
     * reference is shared between the two.
     */
    public ThreeDHologramElement copy(String newId) {
        ThreeDHologramElement clone = new ThreeDHologramElement(newId, type, material);
        clone.itemTransform = itemTransform; clone.text = text; clone.offsetX = offsetX; clone.offsetY = offsetY; clone.offsetZ = offsetZ;
        clone.scaleX = scaleX; clone.scaleY = scaleY; clone.scaleZ = scaleZ; clone.yaw = yaw; clone.pitch = pitch; clone.roll = roll; clone.billboard = billboard;
        clone.glow = glow; clone.glowColor = glowColor; clone.shadowRadius = shadowRadius; clone.shadowStrength = shadowStrength; clone.viewRange = viewRange;
        clone.displayWidth = displayWidth; clone.displayHeight = displayHeight; clone.interpolationDuration = interpolationDuration; clone.teleportDuration = teleportDuration; clone.persistent = persistent; clone.visible = visible; clone.tags.addAll(tags); return clone;
    }
}
