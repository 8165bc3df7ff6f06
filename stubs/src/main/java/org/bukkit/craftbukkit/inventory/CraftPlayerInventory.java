// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 0-8 hot-bar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public final class CraftPlayerInventory extends CraftInventory implements PlayerInventory {
    private int held;

    public CraftPlayerInventory(HumanEntity owner) { super(owner::getInventory, 41, "Inventory"); }

    /** The live stack in the slot (changes to it stay in the inventory), or an empty one. */
    private ItemStack at(int slot) { return items[slot] == null ? ItemStack.empty() : items[slot]; }

    @Override public ItemStack getItemInMainHand() { return at(held); }
    @Override public ItemStack getItemInOffHand() { return at(40); }
    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public ItemStack getBoots() { return getItem(36); }
    @Override public int getHeldItemSlot() { return held; }
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    /** Fills the hot-bar and storage first, never the armour or off-hand slots. */
    public boolean addItem(ItemStack item) {
        for (int i = 0; i < 36; i++) if (items[i] == null) { setItem(i, item); return true; }
        return false;
    }
}
