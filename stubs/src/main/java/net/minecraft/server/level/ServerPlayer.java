// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** A player on the server; connection stays null until the runtime connects it. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerLevel level;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(profile);
        this.server = server;
        this.level = level;
    }
}
