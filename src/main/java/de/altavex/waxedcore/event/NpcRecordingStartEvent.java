/*
 * Bukkit event naming a recording and a player. The static handler list is shared by getHandlers
 * and getHandlerList, which Bukkit needs to register listeners.
 */
package de.altavex.waxedcore.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class NpcRecordingStartEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList(); private final String recording; private final UUID player;
    public NpcRecordingStartEvent(String recording, UUID player) { this.recording = recording; this.player = player; }
    public String getRecording() { return recording; } public UUID getPlayerId() { return player; } @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
