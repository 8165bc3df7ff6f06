// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol.game;

import java.util.Arrays;
import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int... entityIds) implements Packet {
    @Override public String toString() {
        return "RemoveEntities ids=" + Arrays.toString(entityIds);
    }
}
