// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;

public record ClientboundUpdateAttributesPacket(int entityId, List<AttributeSnapshot> attributes) implements Packet {
    @Override public String toString() {
        return "UpdateAttributes id=" + entityId + " " + attributes;
    }

    public record AttributeSnapshot(Holder<?> attribute, double base, Collection<?> modifiers) {
        @Override public String toString() {
            // Prints only the attribute and base value and leaves out the modifiers, which the
            // game's record would print.
            return attribute + "=" + base;
        }
    }
}
