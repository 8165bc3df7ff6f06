// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.enchantments;

/** An item enchantment; only the one the plug-in names exists here. */
public final class Enchantment {
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
