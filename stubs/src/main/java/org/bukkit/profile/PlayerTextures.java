// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.profile;

import java.net.URL;

/** Implemented by the stand-in runtime (player profiles). */
public interface PlayerTextures {
    URL getSkin();
    SkinModel getSkinModel();

    enum SkinModel {
        CLASSIC, SLIM
    }
}
