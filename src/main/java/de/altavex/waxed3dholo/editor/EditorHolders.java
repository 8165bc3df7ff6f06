/*
 * Two InventoryHolder types that tag an editor inventory with the hologram ID it shows, plus a
 * page number for the list view or an element ID for the element view. A click handler can then
 * read these IDs from the holder.
 */
package de.altavex.waxed3dholo.editor;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Custom inventory holders that carry the editor view and the relevant
 * IDs, so clicks can be dispatched without parsing inventory titles.
 */
final class EditorHolders {

    private EditorHolders() {}

    static final class ListHolder implements InventoryHolder {
        final String hologramId;
        /**
         * Not final, so the list view can change pages by updating this holder rather than
         * creating a new one.
         */
        int page;
        private Inventory inventory;

        ListHolder(String hologramId, int page) {
            this.hologramId = hologramId;
            this.page = page;
        }
        /**
         * The inventory is created after the holder and attached here; until then getInventory
         * returns null.
         */
        void setInventory(Inventory inventory) { this.inventory = inventory; }
        @NotNull @Override public Inventory getInventory() { return inventory; }
    }

    static final class ElementHolder implements InventoryHolder {
        final String hologramId;
        final String elementId;
        private Inventory inventory;

        ElementHolder(String hologramId, String elementId) {
            this.hologramId = hologramId;
            this.elementId = elementId;
        }
        void setInventory(Inventory inventory) { this.inventory = inventory; }
        @NotNull @Override public Inventory getInventory() { return inventory; }
    }
}
