// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.server.level;

/** Client settings a player sends on login. */
public record ClientInformation() {
    public static ClientInformation createDefault() {
        return new ClientInformation();
    }
}
