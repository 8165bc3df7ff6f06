/*
 * A Bukkit event that carries the hologram about to be deleted and a cancelled flag, which starts
 * false. Listeners set the flag through setCancelled, and the code that fires the event reads it
 * back through isCancelled.
 */
package de.altavex.waxed3dholo.event;

import de.altavex.waxed3dholo.model.ThreeDHologram;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a hologram is deleted. Cancel to prevent deletion.
 */
public class ThreeDHologramDeleteEvent extends Event implements Cancellable {

    /**
     * One list is shared by all instances. getHandlers and the static getHandlerList both return
     * it, which matches Bukkit's event registration pattern.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ThreeDHologram hologram;
    private boolean cancelled;

    public ThreeDHologramDeleteEvent(ThreeDHologram hologram) {
        this.hologram = hologram;
    }

    public ThreeDHologram getHologram() {
        return hologram;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
