/*
 * Reduces a cuboid list by joining cuboids that touch end to end along X. mergeAlongX groups
 * elements by a key made of material, Y/Z size, Y/Z offset and rotation rounded to four decimals.
 * It sorts each group by X offset and walks it, widening a copy of the current cuboid whenever the
 * next one starts where it ends. Groups are emitted in order of first appearance, and the output
 * holds copies made through copy.
 */
package de.altavex.waxed3dholo.importer;

import de.altavex.waxed3dholo.model.ThreeDHologramElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Greedy optimizer for imported meshes.
 *
 * <p>Cuboids that share material, Y/Z size, Y/Z position and rotation are
 * merged when they touch along the local X axis.
 */
final class CuboidMerger {

    /**
     * Largest gap, in the same units as offsets and scales, between one cuboid's end and the next
     * one's start that still counts as touching.
     */
    private static final double EPSILON = 1.0e-4;

    private CuboidMerger() {
    }

    static List<ThreeDHologramElement> mergeAlongX(List<ThreeDHologramElement> elements) {
        // Adjacent slabs along the local X axis collapse.
        Map<String, List<ThreeDHologramElement>> groups = new LinkedHashMap<>();
        for (ThreeDHologramElement element : elements) {
            ImportCancellation.check();
            groups.computeIfAbsent(groupKey(element), ignored -> new ArrayList<>()).add(element);
        }

        List<ThreeDHologramElement> xMerged = new ArrayList<>();
        for (List<ThreeDHologramElement> group : groups.values()) {
            ImportCancellation.check();
            group.sort((a, b) -> Double.compare(a.getOffsetX(), b.getOffsetX()));

            ThreeDHologramElement current = null;
            for (ThreeDHologramElement element : group) {
                ImportCancellation.check();
                if (current == null) {
                    current = copyOf(element);
                    continue;
                }

                double currentEnd = current.getOffsetX() + current.getScaleX() / 2.0;
                double nextStart = element.getOffsetX() - element.getScaleX() / 2.0;

                // For example, a current cuboid with center 0.5 and width 1 ends at 1.0, and a
                // next one with center 1.25 and width 0.5 starts at 1.0. The merged cuboid spans 0
                // to 1.5, giving width 1.5 and center 0.75. Cuboids that overlap or leave a gap
                // start a new run instead.
                if (Math.abs(currentEnd - nextStart) < EPSILON) {
                    double newStart = current.getOffsetX() - current.getScaleX() / 2.0;
                    double newEnd = element.getOffsetX() + element.getScaleX() / 2.0;
                    current.setScale(newEnd - newStart, current.getScaleY(), current.getScaleZ());
                    current.setOffset((newStart + newEnd) / 2.0, current.getOffsetY(), current.getOffsetZ());
                } else {
                    xMerged.add(current);
                    current = copyOf(element);
                }
            }

            if (current != null) {
                xMerged.add(current);
            }
        }

        return xMerged;
    }

    private static ThreeDHologramElement copyOf(ThreeDHologramElement e) {
        return e.copy(e.getId());
    }

    /**
     * The key is rounded so that tiny floating-point differences in Y/Z or rotation still put
     * cuboids in the same group.
     */
    private static String groupKey(ThreeDHologramElement element) {
        return element.getMaterial().name()
                + "|" + round(element.getScaleY())
                + "|" + round(element.getScaleZ())
                + "|" + round(element.getOffsetY())
                + "|" + round(element.getOffsetZ())
                + "|" + round(element.getYaw())
                + "|" + round(element.getPitch())
                + "|" + round(element.getRoll());
    }

    private static double round(double value) {
        // Rounds to four decimals; for example, 0.123456 becomes 0.1235.
        return Math.round(value * 10000.0) / 10000.0;
    }
}
