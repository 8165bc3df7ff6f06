// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.attribute;

import net.minecraft.core.Holder;
import org.bukkit.attribute.Attribute;

public final class CraftAttribute {
    private CraftAttribute() {
    }

    /** The native attribute is named by its key, e.g. "minecraft:scale". */
    public static Holder<String> bukkitToMinecraftHolder(Attribute attribute) {
        return new Holder<>(attribute.getKey().toString());
    }
}
