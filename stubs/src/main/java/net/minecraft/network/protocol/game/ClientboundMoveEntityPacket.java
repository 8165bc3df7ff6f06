// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/** Relative moves in 1/4096 block and rotations in 1/256 turn. */
public final class ClientboundMoveEntityPacket {
    private ClientboundMoveEntityPacket() {
    }

    /** " yaw=.. pitch=.." in degrees, then " ground" when on the ground. */
    private static String rotation(byte yRot, byte xRot, boolean onGround) {
        return " yaw=" + yRot * 360F / 256F + " pitch=" + xRot * 360F / 256F + (onGround ? " ground" : "");
    }

    public record PosRot(int entityId, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround) implements Packet {
        @Override public String toString() {
            return "MoveEntityPosRot id=" + entityId + " by " + new Vec3(xa / 4096D, ya / 4096D, za / 4096D) + rotation(yRot, xRot, onGround);
        }
    }

    public record Rot(int entityId, byte yRot, byte xRot, boolean onGround) implements Packet {
        @Override public String toString() {
            return "MoveEntityRot id=" + entityId + rotation(yRot, xRot, onGround);
        }
    }
}
