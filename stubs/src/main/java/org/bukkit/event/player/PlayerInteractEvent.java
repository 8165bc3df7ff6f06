// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Action action;
    private final EquipmentSlot hand;
    private Result useClickedBlock = Result.DEFAULT;
    private Result useItemInHand = Result.DEFAULT;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, EquipmentSlot hand) {
        this.player = player;
        this.action = action;
        this.hand = hand;
    }

    public Player getPlayer() { return player; }
    public Action getAction() { return action; }
    public EquipmentSlot getHand() { return hand; }
    public void setUseInteractedBlock(Result result) { useClickedBlock = result; }
    public void setUseItemInHand(Result result) { useItemInHand = result; }
    /** Cancelled when both the block use and the item use are denied, or when set so. */
    @Override public boolean isCancelled() { return cancelled || (useClickedBlock == Result.DENY && useItemInHand == Result.DENY); }
    /**
     * Bukkit's setCancelled(true) denies both block and item use, and its isCancelled checks only
     * the block use; this stub keeps a separate flag instead.
     */
    @Override public void setCancelled(boolean cancel) {
        cancelled = cancel;
        if (!cancel && useClickedBlock == Result.DENY && useItemInHand == Result.DENY) useClickedBlock = useItemInHand = Result.DEFAULT;
    }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
