// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;

/** An item's display name, lore, hidden tooltip parts and glint; ItemStack hands out copies. */
public interface ItemMeta extends Cloneable {
    Component displayName();

    void displayName(Component name);

    void lore(List<Component> lore);

    void addItemFlags(ItemFlag... flags);

    /** null lets the item decide (glint when enchanted), true or false forces it. */
    void setEnchantmentGlintOverride(Boolean glint);
}
