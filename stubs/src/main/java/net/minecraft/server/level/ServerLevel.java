// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;

/** The native side of a world. */
public class ServerLevel {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
