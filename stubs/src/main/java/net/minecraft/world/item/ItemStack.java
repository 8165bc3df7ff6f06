// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.world.item;

/** A native item stack, holding its own copy of the Bukkit stack. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final org.bukkit.inventory.ItemStack item;

    public ItemStack(org.bukkit.inventory.ItemStack item) {
        this.item = item == null || item.isEmpty() ? null : item.clone();
    }

    public boolean isEmpty() {
        return item == null;
    }

    /** A copy of the Bukkit stack; null when empty. */
    public org.bukkit.inventory.ItemStack bukkit() {
        return item == null ? null : item.clone();
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item);
    }

    @Override public String toString() {
        return isEmpty() ? "empty" : item.getType().name() + " x" + item.getAmount();
    }
}
