// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.entity;

import org.bukkit.entity.EntityType;

public final class CraftEntityType {
    private CraftEntityType() {
    }

    public static net.minecraft.world.entity.EntityType bukkitToMinecraft(EntityType type) {
        return new net.minecraft.world.entity.EntityType(type.name());
    }
}
