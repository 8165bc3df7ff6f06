/*
 * Cancellable Bukkit event for a spatial trigger, carrying the trigger name, the viewer's UUID and
 * the SpatialTrigger mode.
 */
package de.altavex.waxedcore.event;

import de.altavex.waxedcore.trigger.SpatialTrigger;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class SpatialTriggerEvent extends Event implements Cancellable {
    /**
     * cancelled starts false and keeps whatever value the last listener set, since one event
     * object is passed to every listener.
     */
    private static final HandlerList HANDLERS = new HandlerList(); private final String trigger; private final UUID viewer; private final SpatialTrigger.Mode mode; private boolean cancelled;
    public SpatialTriggerEvent(String trigger, UUID viewer, SpatialTrigger.Mode mode) { this.trigger = trigger; this.viewer = viewer; this.mode = mode; }
    public String getTrigger() { return trigger; } public UUID getViewerId() { return viewer; } public SpatialTrigger.Mode getMode() { return mode; } @Override public boolean isCancelled() { return cancelled; } @Override public void setCancelled(boolean value) { cancelled = value; } @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
