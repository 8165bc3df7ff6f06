// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    ItemStack getHelmet();

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();

    /** The hot-bar slot in hand, 0 to 8. */
    int getHeldItemSlot();
}
