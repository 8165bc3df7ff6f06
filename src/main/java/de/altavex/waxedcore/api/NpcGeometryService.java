/*
 * Read-only lookup of an NPC's world id, position and height, by NPC id.
 */
package de.altavex.waxedcore.api;

import de.altavex.waxedcore.transform.Vec3;

import java.util.UUID;

/** Lightweight read-only NPC geometry provider. */
public interface NpcGeometryService {
    record Snapshot(UUID world, Vec3 position, double height) {}
    Snapshot snapshot(String npcId);
}
