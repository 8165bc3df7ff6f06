// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An open menu over the player's own inventory: raw slots count the top first. */
public record CraftInventoryView(Inventory top) implements InventoryView {
    @Override public Inventory getTopInventory() { return top; }
}
