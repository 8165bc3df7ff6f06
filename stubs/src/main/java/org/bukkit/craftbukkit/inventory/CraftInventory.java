// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Item slots with a holder and a title (menus made by Bukkit.createInventory). */
public class CraftInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] items;

    public CraftInventory(InventoryHolder holder, int size, String title) {
        if (size < 0) throw new IllegalArgumentException("Size must be positive");
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override public int getSize() { return items.length; }
    @Override public InventoryHolder getHolder() { return holder; }
    public String getTitle() { return title; }

    @Override public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    /**
     * Hands back a copy, so changes to it never reach the slot; Paper's getItem gives a mirror of
     * the stored stack, whose changes do.
     */
    public ItemStack getItem(int slot) { return items[slot] == null ? null : items[slot].clone(); }

    /** "slot:MATERIAL xN name" for every filled slot. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < items.length; i++) if (items[i] != null) lines.add(i + ":" + describe(items[i]));
        return lines;
    }

    static String describe(ItemStack item) {
        var text = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) text.append(" x").append(item.getAmount());
        var meta = item.getItemMeta();
        if (meta != null && meta.displayName() != null)
            text.append(" \"").append(PlainTextComponentSerializer.plainText().serialize(meta.displayName())).append('"');
        return text.toString();
    }
}
