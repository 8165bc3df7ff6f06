// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionMoveRotation;

/** relatives names the parts of change that are relative; empty means all absolute. */
public record ClientboundTeleportEntityPacket(int id, PositionMoveRotation change, Set<?> relatives, boolean onGround) implements Packet {
    @Override public String toString() {
        return "TeleportEntity id=" + id + " " + change.position() + " yaw=" + change.yRot() + " pitch=" + change.xRot()
                + (relatives.isEmpty() ? "" : " relative=" + relatives) + (onGround ? " ground" : "");
    }
}
