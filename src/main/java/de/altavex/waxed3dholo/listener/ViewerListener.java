/*
 * Clears the renderer's per-player viewer state whenever a player quits, changes world or
 * respawns, so visibility is worked out afresh.
 */
package de.altavex.waxed3dholo.listener;

import de.altavex.waxed3dholo.renderer.ThreeDHologramRenderer;
import de.altavex.waxedcore.module.ModulePlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public final class ViewerListener implements Listener {
    private final ModulePlugin plugin;
    private final ThreeDHologramRenderer renderer;
    public ViewerListener(ModulePlugin plugin, ThreeDHologramRenderer renderer) { this.plugin = plugin; this.renderer = renderer; }
    @EventHandler public void quit(PlayerQuitEvent event) { renderer.forgetViewer(event.getPlayer().getUniqueId()); }
    @EventHandler public void changedWorld(PlayerChangedWorldEvent event) { renderer.forgetViewer(event.getPlayer().getUniqueId()); }
    /**
     * After a respawn, the player's own scheduler reruns visibility 10 ticks later, which is half
     * a second at 20 ticks per second. The null is the callback for a retired player, so nothing
     * runs in that case.
     */
    @EventHandler public void respawn(PlayerRespawnEvent event) { renderer.forgetViewer(event.getPlayer().getUniqueId()); event.getPlayer().getScheduler().runDelayed(plugin, t -> renderer.updateVisibility(event.getPlayer()), null, 10L); }
}
