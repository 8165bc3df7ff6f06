// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A click in an open inventory view. Raw slots count the top inventory first, then the player's
 * own; the clicked inventory is null for a click outside the window.
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private final HumanEntity who;
    private final Inventory clicked;
    private final int rawSlot;
    private final ItemStack current;
    private final boolean shift;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, HumanEntity who, Inventory clicked, int rawSlot, ItemStack current, boolean shift) {
        this.view = view;
        this.who = who;
        this.clicked = clicked;
        this.rawSlot = rawSlot;
        this.current = current;
        this.shift = shift;
    }

    public InventoryView getView() { return view; }
    /** The top inventory of the view. */
    public Inventory getInventory() { return view.getTopInventory(); }
    public Inventory getClickedInventory() { return clicked; }
    public HumanEntity getWhoClicked() { return who; }
    public int getRawSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return current; }
    public boolean isShiftClick() { return shift; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
