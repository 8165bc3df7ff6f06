// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/**
 * The client attacked or used an entity: ServerboundInteractPacket.attack(5) or
 * ServerboundInteractPacket.interact(5, InteractionHand.MAIN_HAND).
 */
public final class ServerboundInteractPacket implements Packet {
    private final int entityId;
    /** Null for an attack. */
    private final InteractionHand hand;

    private ServerboundInteractPacket(int entityId, InteractionHand hand) {
        this.entityId = entityId;
        this.hand = hand;
    }

    public static ServerboundInteractPacket attack(int entityId) {
        return new ServerboundInteractPacket(entityId, null);
    }

    public static ServerboundInteractPacket interact(int entityId, InteractionHand hand) {
        return new ServerboundInteractPacket(entityId, hand);
    }

    /** Tells the handler which kind of interaction this is. */
    public void dispatch(Handler handler) {
        if (hand == null) handler.onAttack();
        else handler.onInteraction(hand);
    }

    @Override public String toString() {
        return (hand == null ? "Attack" : "Interact " + hand) + " entity=" + entityId;
    }

    public interface Handler {
        void onInteraction(InteractionHand hand);

        void onAttack();
    }
}
