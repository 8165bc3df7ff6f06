// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public record ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot,
                                         EntityType type, int data, Vec3 movement, double yHeadRot) implements Packet {
    /** e.g. AddEntity id=12 TEXT_DISPLAY 0.5 65 0.5 */
    @Override public String toString() {
        return "AddEntity id=" + id + " " + type + " " + new Vec3(x, y, z) + " yaw=" + yRot + " pitch=" + xRot
                + (data != 0 ? " data=" + data : "");
    }
}
