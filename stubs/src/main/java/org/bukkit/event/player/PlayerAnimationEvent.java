// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Not Cancellable here, unlike Bukkit's animation event, which handlers can cancel.
 */
public class PlayerAnimationEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final PlayerAnimationType type;

    public PlayerAnimationEvent(Player player, PlayerAnimationType type) {
        this.player = player;
        this.type = type;
    }

    public Player getPlayer() { return player; }
    public PlayerAnimationType getAnimationType() { return type; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
