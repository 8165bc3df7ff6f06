/*
 * Receives NPC moved or changed notifications, which do nothing by default, and updates a
 * hologram's nameplate link.
 */
package de.altavex.waxedcore.api;

import java.io.IOException;

public interface HologramLinkService {
    default void npcMoved(String npcId) {}
    default void npcChanged(String npcId) {}
    void update(String hologramId, String nameplateId) throws IOException;
}
