// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.server.level;

/** Client settings a player sends on login. */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
