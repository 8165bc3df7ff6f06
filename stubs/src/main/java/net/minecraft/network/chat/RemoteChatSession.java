// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.chat;

import java.util.UUID;

public final class RemoteChatSession {
    private RemoteChatSession() {
    }

    /** The session as sent in the player list. */
    public record Data(UUID sessionId) {
    }
}
