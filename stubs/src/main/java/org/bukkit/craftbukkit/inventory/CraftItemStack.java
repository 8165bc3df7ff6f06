// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {
    private CraftItemStack() {
    }

    /** A native copy; null or an empty stack gives the empty native stack. */
    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack item) {
        return item == null || item.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : new net.minecraft.world.item.ItemStack(item);
    }
}
