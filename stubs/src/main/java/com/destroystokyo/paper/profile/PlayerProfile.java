// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.profile.PlayerTextures;

/** A player's game profile (id, name, properties such as the skin); the server implements it. */
public interface PlayerProfile {
    Set<ProfileProperty> getProperties();

    /** Replaces the property of the same name. */
    void setProperty(ProfileProperty property);

    PlayerTextures getTextures();

    /** Completes with the profile filled in from the server, or fails when it is unknown. */
    CompletableFuture<PlayerProfile> update();
}
