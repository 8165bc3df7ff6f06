/*
 * Bukkit event for a stopping scene, carrying the scene name and the viewer's UUID, with the
 * static handler list Bukkit requires. It has no cancelled state.
 */
package de.altavex.waxedcore.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class SceneStopEvent extends Event { private static final HandlerList HANDLERS = new HandlerList(); private final String scene; private final UUID viewer; public SceneStopEvent(String scene, UUID viewer) { this.scene = scene; this.viewer = viewer; } public String getScene() { return scene; } public UUID getViewerId() { return viewer; } @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; } }
