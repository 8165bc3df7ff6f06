package de.altavex.waxednpc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Lets the server's own melee code judge a hit on a packet NPC. Each attackable NPC gets one
 * hidden, non-persistent stand-in entity of a matching class, kept per NPC id and reused. The
 * player really attacks it; the damage event says whether the hit was accepted, and the stand-in
 * takes no damage, so training never kills it.
 */
final class NativeMelee implements Listener {
    record Result(boolean accepted, boolean critical, boolean enchanted) {}

    /** The attack in progress on this thread, filled in by the damage event it causes. */
    private static final class Pending {
        final Player attacker;
        final LivingEntity target;
        boolean seen;
        boolean accepted;
        Pending(Player attacker, LivingEntity target) { this.attacker = attacker; this.target = target; }
    }

    private final WaxedNpcPlugin plugin;
    private final Map<String, LivingEntity> targets = new ConcurrentHashMap<>();
    private final Map<String, Integer> accepted = new ConcurrentHashMap<>();
    private final Map<String, Integer> rejected = new ConcurrentHashMap<>();
    private final ThreadLocal<Pending> pending = new ThreadLocal<>();
    private volatile boolean closed;

    NativeMelee(WaxedNpcPlugin plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Runs on the attacker's scheduler. The stand-in is (re)spawned when missing, of another class
     * or gone, and moved to where this player sees the NPC before the hit. Critical is read before
     * the attack, because the attack resets the player's cooldown.
     */
    Result attack(String id, Player player, Location location, Class<? extends LivingEntity> type,
                  Consumer<? super LivingEntity> configure) {
        if (closed) throw new IllegalStateException("NPC melee is shut down.");
        World world = location.getWorld();
        if (world == null) throw new IllegalStateException("The NPC's world is not loaded.");
        LivingEntity target = targets.get(id);
        if (target == null || !target.isValid() || !type.isInstance(target) || !world.equals(target.getWorld())) {
            if (target != null) target.remove();
            targets.remove(id);
            try {
                // With randomizeData false, configure runs before the stand-in enters the world, as
                // the NPC templates are built. A cancelled spawn leaves it invalid.
                target = world.spawn(location, type, false, configure);
                if (!target.isValid()) throw new IllegalStateException("Spawn was cancelled.");
            } catch (RuntimeException failure) {
                throw new IllegalStateException("The melee target for NPC " + id + " could not be spawned.", failure);
            }
            targets.put(id, target);
        } else target.teleport(location);
        boolean critical = AttackFeedback.from(player, true) == AttackFeedback.CRITICAL;
        ItemStack weapon = player.getInventory().getItemInMainHand();
        boolean enchanted = weapon != null && !weapon.getEnchantments().isEmpty();
        Pending attack = new Pending(player, target);
        pending.set(attack);
        try {
            player.attack(target);
        } finally {
            pending.remove();
        }
        // Fire Aspect would keep the hidden stand-in burning; NpcCombatEffects shows the fire.
        target.setFireTicks(0);
        boolean hit = attack.seen && attack.accepted;
        (hit ? accepted : rejected).merge(id, 1, Integer::sum);
        return new Result(hit, hit && critical, hit && enchanted);
    }

    /**
     * Records the outcome once every other plug-in has decided, then takes the damage away so the
     * stand-in stays unhurt.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDamage(EntityDamageByEntityEvent event) {
        Pending attack = pending.get();
        if (attack == null || !attack.target.equals(event.getEntity())
                || !attack.attacker.equals(event.getDamager())) return;
        attack.seen = true;
        attack.accepted = !event.isCancelled();
        if (!event.isCancelled()) event.setDamage(0D);
    }

    Map<String, String> inspect(String id) {
        LivingEntity target = targets.get(id);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("melee-target", target == null ? "none"
                : target.getType() + " " + target.getUniqueId() + (target.isValid() ? "" : " (gone)"));
        fields.put("melee-accepted", String.valueOf(accepted.getOrDefault(id, 0)));
        fields.put("melee-rejected", String.valueOf(rejected.getOrDefault(id, 0)));
        return fields;
    }

    /**
     * The stand-in is removed on its own scheduler, since the caller may be on another thread.
     */
    void forget(String id) {
        accepted.remove(id);
        rejected.remove(id);
        LivingEntity target = targets.remove(id);
        if (target == null) return;
        try {
            if (target.getScheduler().run(plugin, task -> target.remove(), null) == null) target.remove();
        } catch (RuntimeException unavailable) {
            target.remove();
        }
    }

    void close() {
        closed = true;
        HandlerList.unregisterAll(this);
        for (LivingEntity target : List.copyOf(targets.values())) {
            try { target.remove(); }
            catch (RuntimeException failure) { plugin.getLogger().warning("Melee target cleanup failed: " + failure.getMessage()); }
        }
        targets.clear();
        accepted.clear();
        rejected.clear();
    }
}
