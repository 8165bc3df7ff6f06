// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundHurtAnimationPacket(int id, float yaw) implements Packet {
    @Override public String toString() {
        return "HurtAnimation id=" + id + " yaw=" + yaw;
    }
}
