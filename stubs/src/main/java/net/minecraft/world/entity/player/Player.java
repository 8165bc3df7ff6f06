// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;

public abstract class Player extends Avatar {
    private final GameProfile gameProfile;

    protected Player(GameProfile gameProfile) {
        super(new EntityType("PLAYER"));
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
