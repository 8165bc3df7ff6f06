/*
 * A Bukkit event that only carries the spawned hologram. It does not implement Cancellable, so
 * listeners can react but cannot report anything back.
 */
package de.altavex.waxed3dholo.event;

import de.altavex.waxed3dholo.model.ThreeDHologram;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a hologram is spawned.
 */
public class ThreeDHologramSpawnEvent extends Event {

    /**
     * Static list returned by both getHandlers and getHandlerList, as Bukkit registration expects.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ThreeDHologram hologram;

    public ThreeDHologramSpawnEvent(ThreeDHologram hologram) {
        this.hologram = hologram;
    }

    public ThreeDHologram getHologram() {
        return hologram;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
