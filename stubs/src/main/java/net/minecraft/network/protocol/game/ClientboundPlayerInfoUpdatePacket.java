// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.GameType;

public record ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) implements Packet {
    @Override public String toString() {
        return "PlayerInfoUpdate " + actions + " " + entries;
    }

    /**
     * The real Minecraft enum has further actions, such as UPDATE_GAME_MODE and UPDATE_LATENCY;
     * this stub declares only these five.
     */
    public enum Action {
        ADD_PLAYER, UPDATE_LISTED, UPDATE_DISPLAY_NAME, UPDATE_LIST_ORDER, UPDATE_HAT
    }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
                        Component displayName, boolean showHat, int listOrder, RemoteChatSession.Data chatSession) {
        @Override public String toString() {
            return profile.name() + " " + profileId + (listed ? " listed" : " unlisted")
                    + (displayName == null ? "" : " \"" + displayName + '"')
                    + (profile.properties().isEmpty() ? "" : " skin");
        }
    }
}
