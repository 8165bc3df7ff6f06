package de.altavex.waxednpc;

import de.altavex.waxedcore.bukkit.WaxedScheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * What a hit looks like to the player who landed it: the NPC recoils away from them and hops back
 * (unless knockback is off), and burns while a Fire Aspect hit lasts. Both are shown to that
 * player only, through PacketNpc.combatPose, one step per tick on the player's scheduler.
 */
final class NpcCombatEffects {
    /** Length of one recoil, out and back. */
    private static final int RECOIL_TICKS = 10;
    private static final double RECOIL_DISTANCE = 0.45D;
    private static final double RECOIL_HEIGHT = 0.2D;
    /** Burn time per Fire Aspect level, as a struck mob burns for 4 seconds per level. */
    private static final int FIRE_TICKS_PER_LEVEL = 80;

    private record Key(UUID viewer, PacketNpc npc) {}

    private static final class Effect {
        Vector direction = new Vector();
        int recoil;
        int fire;
    }

    private final WaxedScheduler scheduler;
    private final Map<Key, Effect> effects = new ConcurrentHashMap<>();

    NpcCombatEffects(WaxedNpcPlugin plugin) {
        this.scheduler = new WaxedScheduler(plugin);
    }

    /**
     * Called on the attacker's scheduler after an accepted hit. A new hit while an effect runs
     * restarts the recoil and extends the fire instead of starting a second effect.
     */
    void start(Player player, PacketNpc npc, NativeMelee.Result result, boolean knockback) {
        if (!result.accepted()) return;
        ItemStack weapon = player.getInventory().getItemInMainHand();
        int fire = weapon == null ? 0 : weapon.getEnchantmentLevel(Enchantment.FIRE_ASPECT) * FIRE_TICKS_PER_LEVEL;
        if (!knockback && fire <= 0) return;
        Vector away = npc.location().toVector().subtract(player.getLocation().toVector()).setY(0);
        if (away.lengthSquared() < 1.0E-6) away = player.getLocation().getDirection().setY(0);
        if (away.lengthSquared() < 1.0E-6) away = new Vector(0, 0, 1);
        away.normalize();
        Key key = new Key(player.getUniqueId(), npc);
        Effect created = new Effect();
        Effect effect = effects.putIfAbsent(key, created);
        boolean fresh = effect == null;
        if (fresh) effect = created;
        synchronized (effect) {
            if (knockback) {
                effect.direction = away;
                effect.recoil = RECOIL_TICKS;
            }
            effect.fire = Math.max(effect.fire, fire);
        }
        if (fresh) step(player, key, effect);
    }

    /**
     * Shows one frame, then schedules the next on the player's scheduler until the recoil and the
     * fire are both over. The last frame has no offset and no fire, which clears the pose.
     */
    private void step(Player player, Key key, Effect effect) {
        if (effects.get(key) != effect) return;
        if (!player.isOnline() || !key.npc().isViewer(player)) {
            effects.remove(key, effect);
            key.npc().forgetCombatPose(key.viewer());
            return;
        }
        Vector offset;
        boolean burning;
        boolean done;
        synchronized (effect) {
            if (effect.recoil > 0) {
                effect.recoil--;
                double phase = Math.sin(Math.PI * (RECOIL_TICKS - effect.recoil) / RECOIL_TICKS);
                offset = effect.direction.clone().multiply(RECOIL_DISTANCE * phase).setY(RECOIL_HEIGHT * phase);
            } else offset = new Vector();
            if (effect.fire > 0) effect.fire--;
            burning = effect.fire > 0;
            done = effect.recoil == 0 && !burning;
        }
        // Tiny sine tails are rounded away, so the final frame really is at rest.
        if (offset.lengthSquared() < 1.0E-8) offset = new Vector();
        key.npc().combatPose(player, offset, burning);
        if (done) {
            effects.remove(key, effect);
            return;
        }
        try {
            scheduler.entity(player, () -> step(player, key, effect), () -> effects.remove(key, effect));
        } catch (RuntimeException closed) {
            effects.remove(key, effect);
        }
    }

    /**
     * Ends any effect of this NPC for this player and puts the NPC back where it belongs, as a new
     * pose or movement takes over.
     */
    void cancel(Player player, PacketNpc npc) {
        Effect effect = effects.remove(new Key(player.getUniqueId(), npc));
        if (effect != null) npc.combatPose(player, new Vector(), false);
    }

    /** Drops this player's effects without sending anything. */
    void forget(UUID viewer) {
        effects.keySet().removeIf(key -> {
            if (!key.viewer().equals(viewer)) return false;
            key.npc().forgetCombatPose(viewer);
            return true;
        });
    }

    void close() {
        scheduler.close();
        effects.clear();
    }
}
