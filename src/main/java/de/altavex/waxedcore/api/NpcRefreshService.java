package de.altavex.waxedcore.api;

/** Optional coordination point for refreshing an NPC by id. */
@FunctionalInterface
public interface NpcRefreshService {
    /**
     * A single abstract method, so a lambda can implement it.
     */
    void refresh(String npcId);
}
