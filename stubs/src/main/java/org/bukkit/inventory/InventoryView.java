// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.inventory;

/** What a player has open: the top inventory (a menu) over the player's own inventory. */
public interface InventoryView {
    Inventory getTopInventory();
}
