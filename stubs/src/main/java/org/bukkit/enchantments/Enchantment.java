// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.enchantments;

import java.util.List;

import org.bukkit.NamespacedKey;

/** An item enchantment; only the one the plug-in names exists here. */
public final class Enchantment {
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect");

    private static final List<Enchantment> VALUES = List.of(FIRE_ASPECT);

    private final NamespacedKey key;

    private Enchantment(String name) {
        this.key = NamespacedKey.minecraft(name);
    }

    public NamespacedKey getKey() { return key; }

    /** The enchantment with this key, or null. */
    public static Enchantment getByKey(NamespacedKey key) {
        for (Enchantment value : VALUES) if (value.key.equals(key)) return value;
        return null;
    }

    @Override
    public String toString() { return key.toString(); }
}
