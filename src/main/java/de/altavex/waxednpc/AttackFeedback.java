package de.altavex.waxednpc;

import org.bukkit.entity.Player;

/**
 * The kind of melee hit a player lands, read from the attacker's state the way the server judges
 * a swing. It picks the sound and particles PacketNpc plays.
 */
enum AttackFeedback {
    CRITICAL, SPRINT, STRONG, WEAK;

    /**
     * An attack counts as charged above 90% of the attack cooldown. A charged hit is critical
     * when the player is falling, not sprinting and the target is a living entity; otherwise a
     * charged sprinting hit is SPRINT and any other charged hit STRONG. Uncharged hits are WEAK.
     * Read before the cooldown is reset.
     */
    static AttackFeedback from(Player player, boolean livingTarget) {
        boolean charged = player.getAttackCooldown() > 0.9F;
        if (!charged) return WEAK;
        boolean sprinting = player.isSprinting();
        boolean falling = !player.isOnGround() && player.getFallDistance() > 0F;
        if (livingTarget && falling && !sprinting) return CRITICAL;
        return sprinting ? SPRINT : STRONG;
    }
}
