/*
 * Cancellable Bukkit event carrying the player, an object address and the interaction name.
 * Listeners can mark it cancelled, and whoever fires it can check that flag.
 */
package de.altavex.waxedcore.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ObjectInteractionEvent extends Event implements Cancellable {
    /**
     * cancelled starts false and is the only mutable field. One event object passes through every
     * listener, so each listener sees the value left by earlier ones.
     */
    private static final HandlerList HANDLERS = new HandlerList(); private final Player player; private final String address; private final String interaction; private boolean cancelled;
    public ObjectInteractionEvent(Player player, String address, String interaction) { this.player = player; this.address = address; this.interaction = interaction; }
    public Player getPlayer() { return player; } public String getAddress() { return address; } public String getInteraction() { return interaction; } @Override public boolean isCancelled() { return cancelled; } @Override public void setCancelled(boolean value) { cancelled = value; } @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
