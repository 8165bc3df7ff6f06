// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol.game;

import java.util.Arrays;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Built here from raw ids, where the game's public constructor takes the vehicle Entity.
 */
public record ClientboundSetPassengersPacket(int vehicle, int[] passengers) implements Packet {
    public ClientboundSetPassengersPacket(FriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readVarIntArray());
    }

    @Override public String toString() {
        return "SetPassengers id=" + vehicle + " passengers=" + Arrays.toString(passengers);
    }
}
