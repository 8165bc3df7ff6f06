// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.inventory;

/** Parts of an item's tooltip to hide. */
public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES
}
