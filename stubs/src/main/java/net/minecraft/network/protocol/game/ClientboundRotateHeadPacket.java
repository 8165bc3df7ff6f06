// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundRotateHeadPacket(int entityId, byte yHeadRot) implements Packet {
    public ClientboundRotateHeadPacket(FriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readByte());
    }

    @Override public String toString() {
        return "RotateHead id=" + entityId + " yaw=" + yHeadRot * 360F / 256F;
    }
}
