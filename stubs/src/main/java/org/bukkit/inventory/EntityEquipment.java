// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.inventory;

/** What a living entity wears and holds. */
public interface EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);
}
