package de.altavex.waxedcore.bukkit;

import de.altavex.waxedcore.interaction.InteractionZone;
import de.altavex.waxedcore.transform.Vec3;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Checks on the server whether a player can really hit a target. Each check returns the distance
 * along the player's view ray, or positive infinity for offline or invisible cases, another world,
 * a miss within reach, or a blocked path. One overload takes a Bukkit bounding box and the other
 * an InteractionZone. Both finish in lineOfSight, which requires every chunk sampled along the ray
 * to be loaded and owned by the current region, and no block to be hit before the target.
 */
public final class PacketValidation {
    private PacketValidation() {}

    public static double reach(Player player) {
        AttributeInstance attribute = player.getAttribute(CompatibleApi.ENTITY_INTERACTION_RANGE);
        // A missing attribute defaults to 3.0 blocks. The value is clamped to 0..6, so 7.5 becomes
        // 6.0, and NaN or infinity become 0.
        double reach = attribute == null ? 3.0 : attribute.getValue();
        return Double.isFinite(reach) ? Math.max(0.0, Math.min(6.0, reach)) : 0.0;
    }

    public static double hitDistance(Player player, Location entity, BoundingBox bounds, boolean visible) {
        if (!player.isOnline() || !visible) return Double.POSITIVE_INFINITY;
        Location eye = player.getEyeLocation();
        if (!eye.getWorld().equals(entity.getWorld())) return Double.POSITIVE_INFINITY;
        RayTraceResult hit = bounds.rayTrace(eye.toVector(), eye.getDirection(), reach(player));
        // An eye already inside the box counts as a hit at distance 0.
        if (hit == null && !bounds.contains(eye.toVector())) return Double.POSITIVE_INFINITY;
        double distance = hit == null ? 0 : hit.getHitPosition().distance(eye.toVector());
        return lineOfSight(player, distance);
    }

    public static double hitDistance(
            Player player,
            UUID expectedWorld,
            InteractionZone zone,
            boolean visible) {
        // The world is compared by UID against the expected world rather than through Location
        // worlds.
        if (!player.isOnline() || !visible
                || !player.getWorld().getUID().equals(expectedWorld)) {
            return Double.POSITIVE_INFINITY;
        }
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection();
        double distance = zone.hit(
                new Vec3(eye.getX(), eye.getY(), eye.getZ()),
                new Vec3(direction.getX(), direction.getY(), direction.getZ()),
                reach(player));
        // Any non-finite distance from the zone counts as a miss and skips the line-of-sight work.
        return Double.isFinite(distance)
                ? lineOfSight(player, distance)
                : Double.POSITIVE_INFINITY;
    }

    private static double lineOfSight(Player player, double distance) {
        Location eye = player.getEyeLocation();
        // Samples every 0.5 blocks up to distance + 0.5, clamping each sample to distance. For
        // distance 2.3 the samples are at 0, 0.5, 1, 1.5, 2 and 2.3. Block coordinates shift right
        // by 4 to give chunk coordinates. The region and loaded checks come before the block ray
        // trace, which reads those chunks.
        for (double step = 0; step <= distance + 0.5; step += 0.5) {
            Location sample = eye.clone().add(eye.getDirection().multiply(Math.min(distance, step)));
            int x = sample.getBlockX() >> 4;
            int z = sample.getBlockZ() >> 4;
            if (!Bukkit.isOwnedByCurrentRegion(eye.getWorld(), x, z)
                    || !eye.getWorld().isChunkLoaded(x, z)) {
                return Double.POSITIVE_INFINITY;
            }
        }
        // The minimum of 0.001 keeps the trace from having zero length when distance is 0. Fluids
        // are ignored and passable blocks are skipped.
        RayTraceResult wall = eye.getWorld().rayTraceBlocks(eye, eye.getDirection(),
                Math.max(0.001, distance), FluidCollisionMode.NEVER, true);
        // Only a block hit more than 0.01 closer than the target blocks the hit, so a block
        // surface right at the target point does not reject it.
        return wall != null && wall.getHitPosition().distance(eye.toVector()) + 0.01 < distance
                ? Double.POSITIVE_INFINITY : distance;
    }
}
