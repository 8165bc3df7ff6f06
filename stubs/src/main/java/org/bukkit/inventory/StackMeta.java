// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.ItemMeta;

/** The value behind ItemMeta: display name, lore, hidden tooltip parts and glint override. */
final class StackMeta implements ItemMeta {
    /**
     * Only the name, lore, flags and glint are kept, whereas Paper's item meta also holds
     * enchantments, attributes and persistent data, none of which this stub can store.
     */
    Component name;
    List<Component> lore;
    final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    Boolean glint;

    @Override public Component displayName() { return name; }

    @Override public void displayName(Component name) { this.name = name; }

    @Override public void lore(List<Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override public void addItemFlags(ItemFlag... flags) { this.flags.addAll(List.of(flags)); }

    @Override public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }

    boolean isEmpty() { return name == null && lore == null && flags.isEmpty() && glint == null; }

    @Override
    public StackMeta clone() {
        StackMeta copy = new StackMeta();
        copy.name = name;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.flags.addAll(flags);
        copy.glint = glint;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StackMeta meta && Objects.equals(name, meta.name)
                && Objects.equals(lore, meta.lore) && flags.equals(meta.flags) && Objects.equals(glint, meta.glint);
    }

    @Override
    public int hashCode() { return Objects.hash(name, lore, flags, glint); }
}
