/*
 * Keeps the link between an NPC entry in the WaxedNPC module's config and a hologram entry under
 * "holos" in the hologram plugin's config, and writes both sides. update validates the NPC, its
 * world and the hologram. It detaches any hologram pinned to that NPC at a fixed position,
 * attaches the new target above the NPC, and saves both configs. If saving fails, it restores both
 * from text snapshots. After a successful save it runs the refresh callback and then asks an NPC
 * refresh service, or the fallback consumer, to redraw the NPC.
 */
package de.altavex.waxedholograms.api;

import de.altavex.waxedcore.api.HologramLinkService;
import de.altavex.waxedcore.api.NpcRefreshService;
import de.altavex.waxedcore.module.ModuleRegistry;
import de.altavex.waxedcore.scene.SceneActors;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class WaxedHologramLinks implements HologramLinkService {

    private final Plugin holograms;
    private final Runnable refresh;
    /**
     * Fallback NPC redraw, used only when no NpcRefreshService is registered; it starts as a no-op
     * and is replaced through npcRefresh(Consumer).
     */
    private Consumer<String> npcRefresh = id -> {
    };

    public WaxedHologramLinks(JavaPlugin holograms, Runnable refresh) {
        // The cast binds this call to the Plugin constructor instead of recursing into this one.
        this((Plugin) holograms, refresh);
    }

    public WaxedHologramLinks(Plugin holograms, Runnable refresh) {
        this.holograms = holograms;
        this.refresh = refresh;
    }

    public synchronized void npcRefresh(Consumer<String> callback) {
        this.npcRefresh = callback;
    }

    @Override
    public synchronized void update(String npcId, String hologramId) throws IOException {
        Plugin npcs = ModuleRegistry.find("WaxedNPC");
        if (npcs == null || !npcs.isEnabled())
            throw new IllegalArgumentException("WaxedNPC is not available.");
        ConfigurationSection npc = npcs.getConfig().getConfigurationSection("npcs." + npcId);
        if (npc == null)
            throw new IllegalArgumentException("NPC not found: " + npcId);
        // Refuses to touch links while the NPC's world is not loaded; a missing world key is
        // looked up as the empty name.
        if (Bukkit.getWorld(npc.getString("world", "")) == null)
            throw new IllegalArgumentException("NPC world is not loaded; link unchanged.");
        ConfigurationSection holos = holograms.getConfig().getConfigurationSection("holos");
        // Resolve the final id case-insensitively so one link has exactly one stable
        // canonical key, both in memory and on disk.
        String target = null;
        if (hologramId != null && holos != null) {
            for (String id : holos.getKeys(false)) {
                // An exact match always wins; otherwise the first case-insensitive match in key
                // order is kept. Example: with keys listed as "Sign" then "sign", input "sign"
                // gives "sign", while input "SIGN" gives "Sign".
                if (id.equals(hologramId) || target == null && id.equalsIgnoreCase(hologramId)) {
                    target = id;
                }
            }
        }
        if (hologramId != null && target == null)
            throw new IllegalArgumentException("Hologram not found: " + hologramId);
        if (target != null) {
            String owner = holos.getString(target + ".linked-npc", "");
            // The owner comparison ignores case, so relinking a hologram to the same NPC written
            // in different case is allowed.
            if (!owner.isBlank() && !owner.equalsIgnoreCase(npcId))
                throw new IllegalArgumentException("Hologram is already linked to " + owner + ". Unlink it first.");
        }
        // Snapshots are taken before any mutation and are the only rollback source in the catch
        // block.
        String npcBefore = npcs.getConfig().saveToString();
        String holoBefore = holograms.getConfig().saveToString();
        try {
            if (holos != null) {
                // Iterates over a copy of the key set because sections are edited inside the loop.
                // Each hologram linked to this NPC, including the target if it already was, is
                // detached and pinned at the NPC position plus its npc-offset values, with height
                // added on y.
                for (String id : new java.util.ArrayList<>(holos.getKeys(false))) {
                    var holo = holos.getConfigurationSection(id);
                    if (holo != null && holo.getString("linked-npc", "").equalsIgnoreCase(npcId)) {
                        holo.set("world", npc.getString("world"));
                        holo.set("x", npc.getDouble("x") + holo.getDouble("npc-offset-x"));
                        holo.set("y", npc.getDouble("y") + height(npc) + holo.getDouble("npc-offset-y"));
                        holo.set("z", npc.getDouble("z") + holo.getDouble("npc-offset-z"));
                        holo.set("linked-npc", "");
                    }
                }
            }
            if (target != null) {
                var holo = holos.getConfigurationSection(target);
                // The relinked target sits exactly at the NPC position with the height added on y;
                // npc-offset keys are read above but not written here.
                holo.set("linked-npc", npcId);
                holo.set("world", npc.getString("world"));
                holo.set("x", npc.getDouble("x"));
                holo.set("y", npc.getDouble("y") + height(npc));
                holo.set("z", npc.getDouble("z"));
            }
            // An empty string records that the NPC has no hologram.
            npc.set("holo", target == null ? "" : target);
            // The hologram config is saved before the NPC config; a failure in either one restores
            // both snapshots and saves them again.
            holograms.saveConfig();
            npcs.saveConfig();
        } catch (Exception failure) {
            try {
                npcs.getConfig().loadFromString(npcBefore);
                holograms.getConfig().loadFromString(holoBefore);
                npcs.saveConfig();
                holograms.saveConfig();
            } catch (Exception rollback) {
                failure.addSuppressed(rollback);
                holograms.getLogger().log(Level.SEVERE, "Link rollback could not be persisted", rollback);
            }
            // The original failure, carrying any rollback error as suppressed, is wrapped as an
            // IOException, and no refresh runs.
            throw new IOException("Could not persist link: " + failure.getMessage(), failure);
        }
        refresh.run();
        // A registered NpcRefreshService takes precedence; the consumer is used only when none is
        // registered.
        NpcRefreshService participant = Bukkit.getServicesManager().load(NpcRefreshService.class);
        if (participant != null) {
            participant.refresh(npcId);
        } else {
            npcRefresh.accept(npcId);
        }
    }

    @Override
    public void npcMoved(String id) {
        var section = holograms.getConfig().getConfigurationSection("holos");
        SceneActors actors = Bukkit.getServicesManager().load(SceneActors.class);
        if (section == null || actors == null) {
            return;
        }
        for (String holo : section.getKeys(false)) {
            // This is an exact, case-sensitive match, unlike the case-insensitive checks in
            // update.
            if (id.equals(section.getString(holo + ".linked-npc", ""))) {
                actors.refresh("hologram:" + holo);
            }
        }
    }

    @Override
    public void npcChanged(String id) {
        refresh.run();
    }

    /**
     * Example: type "minecraft:cow" with scale 2 gives (1.4 + 0.32) * 2 = 3.44. Types not in the
     * table, including the PLAYER default, use 1.8, giving 2.12 at scale 1.
     */
    public static double height(ConfigurationSection npc) {
        String type = npc.getString("type", "PLAYER").replace("minecraft:", "").toUpperCase(java.util.Locale.ROOT);
        double height = switch (type) {
            case "CAT" -> 0.35;
            case "FOX", "RABBIT", "FROG", "PHANTOM" -> 0.5;
            case "BEE", "DOLPHIN", "ALLAY" -> 0.6;
            case "CHICKEN" -> 0.7;
            case "PIG", "SPIDER", "PARROT", "BAT" -> 0.9;
            case "SHEEP", "GOAT" -> 1.3;
            case "COW", "POLAR_BEAR" -> 1.4;
            case "CREEPER" -> 1.7;
            case "END_CRYSTAL" -> 2.0;
            case "CAMEL" -> 2.375;
            case "ENDERMAN" -> 2.9;
            case "IRON_GOLEM" -> 2.7;
            case "SKELETON" -> 1.99;
            case "ZOMBIE", "VILLAGER", "WITCH", "PIGLIN" -> 1.95;
            default -> 1.8;
        };
        // Scale is clamped to 0.1..16 before multiplying, so scale 0 on the default type yields
        // 2.12 * 0.1 = 0.212.
        return (height + 0.32) * Math.max(0.1, Math.min(16, npc.getDouble("scale", 1)));
    }
}
