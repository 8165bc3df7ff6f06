/*
 * A cancellable Bukkit event that carries a hologram together with its source and target
 * locations. The cancelled flag starts false and is set by listeners through setCancelled. The
 * code that fires the event reads it through isCancelled. getFrom and getTo return the same
 * Location references the constructor received.
 */
package de.altavex.waxed3dholo.event;

import de.altavex.waxed3dholo.model.ThreeDHologram;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a hologram is moved. Cancel to prevent movement.
 */
public class ThreeDHologramMoveEvent extends Event implements Cancellable {

    /**
     * Static list returned by both getHandlers and getHandlerList, as Bukkit registration expects.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ThreeDHologram hologram;
    private final Location from;
    private final Location to;
    private boolean cancelled;

    public ThreeDHologramMoveEvent(ThreeDHologram hologram, Location from, Location to) {
        this.hologram = hologram;
        this.from = from;
        this.to = to;
    }

    public ThreeDHologram getHologram() {
        return hologram;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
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
