// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.server;

/** The native server, reached from a level. */
public class MinecraftServer {
}
