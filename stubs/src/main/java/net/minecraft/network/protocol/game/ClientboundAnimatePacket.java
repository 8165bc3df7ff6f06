// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** action: 0 swing main hand, 2 wake up, 3 swing off hand, 4 critical hit, 5 magic critical hit. */
public record ClientboundAnimatePacket(int id, int action) implements Packet {
    public ClientboundAnimatePacket(FriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readUnsignedByte());
    }

    @Override public String toString() {
        var name = switch (action) {
            case 0 -> "SWING_MAIN_HAND";
            case 2 -> "WAKE_UP";
            case 3 -> "SWING_OFF_HAND";
            case 4 -> "CRITICAL_HIT";
            case 5 -> "MAGIC_CRITICAL_HIT";
            default -> Integer.toString(action);
        };
        return "Animate id=" + id + " " + name;
    }
}
