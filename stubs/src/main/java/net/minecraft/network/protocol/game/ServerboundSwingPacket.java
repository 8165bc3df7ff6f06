// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** The client swung an arm, e.g. new ServerboundSwingPacket(InteractionHand.MAIN_HAND). */
public final class ServerboundSwingPacket implements Packet {
    private final InteractionHand hand;

    public ServerboundSwingPacket(InteractionHand hand) {
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }

    @Override public String toString() {
        return "Swing " + hand;
    }
}
