/*
 * Bukkit event for a recording that ended, carrying the recording name and the player.
 */
package de.altavex.waxedcore.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class NpcRecordingStopEvent extends Event {
    /**
     * cancelled only reports whether the capture was cancelled. The class is not Cancellable, so
     * listeners cannot veto the stop.
     */
    private static final HandlerList HANDLERS = new HandlerList(); private final String recording; private final UUID player; private final boolean cancelled;
    public NpcRecordingStopEvent(String recording, UUID player, boolean cancelled) { this.recording = recording; this.player = player; this.cancelled = cancelled; }
    public String getRecording() { return recording; } public UUID getPlayerId() { return player; } public boolean isCaptureCancelled() { return cancelled; } @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
