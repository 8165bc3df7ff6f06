package de.altavex.waxednpc;

import de.altavex.waxedcore.bukkit.PacketValidation;
import de.altavex.waxedcore.interaction.ClickDeduplicator;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Hit tests and per-tick click deduplication for packet NPCs. The same click can arrive twice in
 * one tick, for example as an interact packet and as a hitbox event, and only the first counts.
 */
final class NpcInteractions {
    private final ClickDeduplicator clicks = new ClickDeduplicator();

    /**
     * Measured against the box and position this player sees, so combat offsets and poses count.
     * An NPC the player does not see is never hit: the result is positive infinity.
     */
    static double hitDistance(Player player, PacketNpc npc) {
        if (player == null || npc == null || !npc.isViewer(player)) return Double.POSITIVE_INFINITY;
        return PacketValidation.hitDistance(player, npc.location(player), npc.bounds(player), true);
    }

    /**
     * True for a repeat of the same interaction on the same NPC by this player within one tick.
     */
    boolean duplicate(Player player, String npcId, String interaction) {
        return clicks.duplicate(player.getUniqueId(), npcId, interaction, Bukkit.getCurrentTick());
    }

    void forget(UUID player) { clicks.forget(player); }

    void remove(String npcId) { clicks.remove(npcId); }

    void clear() { clicks.clear(); }
}
