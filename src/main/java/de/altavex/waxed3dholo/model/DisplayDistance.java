/*
 * Turns stored view ranges into block distances, capped at 1024.
 */
package de.altavex.waxed3dholo.model;

/** Converts between the recorded display multiplier and the player-facing distance in blocks. */
public final class DisplayDistance {
    private DisplayDistance() {}
    /**
     * A multiplier of 0.5 gives 32 blocks, and 20 gives 1280, which is capped to 1024. Zero,
     * negative or non-finite values fall back to 64.
     */
    public static double blocks(float multiplier) { return Float.isFinite(multiplier) && multiplier > 0.0F ? Math.min(1024D, multiplier * 64D) : 64D; }
    public static float multiplier(float blocks) { if (!Float.isFinite(blocks) || blocks < 1.0F || blocks > 1024.0F) throw new IllegalArgumentException("Distance must be between 1 and 1024 blocks."); return blocks / 64.0F; }
    public static double effective(ThreeDHologram hologram, ThreeDHologramElement element) {
        // The shorter of the hologram and element ranges wins. A hologram range below 1 or
        // infinite counts as 64.
        double model = hologram.getViewRange() >= 1.0F && Float.isFinite(hologram.getViewRange()) ? Math.min(1024.0F, hologram.getViewRange()) : 64.0D;
        return Math.min(model, blocks(element.getViewRange()));
    }
}
