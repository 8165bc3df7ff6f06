// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.block.data;

import java.util.Locale;

import net.minecraft.world.level.block.state.BlockState;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** The default state of a material's block; NativePackets reads getState(). */
public record CraftBlockData(Material material) implements BlockData {
    public BlockState getState() { return new BlockState("minecraft:" + material.name().toLowerCase(Locale.ROOT)); }
}
