// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.inventory;

/** A container of item slots; the server runtime implements it. */
public interface Inventory {
    int getSize();

    void setItem(int slot, ItemStack item);

    InventoryHolder getHolder();
}
