// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/** The materials the plug-ins name in code, palettes and examples. */
public enum Material {
    // Blocks (code, built-in palettes, examples).
    AIR(true), BARRIER(true), EMERALD_BLOCK(true), GOLD_BLOCK(true), IRON_BLOCK(true), BLUE_WOOL(true),
    LIME_WOOL(true), RED_WOOL(true), OAK_SAPLING(true), REPEATER(true), SCAFFOLDING(true), STONE(true),
    BIRCH_PLANKS(true), BLACK_CONCRETE(true), BLACK_WOOL(true), BLUE_CONCRETE(true), BLUE_STAINED_GLASS(true),
    BROWN_CONCRETE(true), BROWN_TERRACOTTA(true), BROWN_WOOL(true), COAL_BLOCK(true), COARSE_DIRT(true),
    COBBLESTONE(true), COPPER_BLOCK(true), CRIMSON_PLANKS(true), CYAN_CONCRETE(true), CYAN_WOOL(true),
    DARK_OAK_PLANKS(true), DEEPSLATE(true), DIAMOND_BLOCK(true), DIRT(true), GLASS(true), GRASS_BLOCK(true),
    GRAY_CONCRETE(true), GRAY_TERRACOTTA(true), GRAY_WOOL(true), GREEN_CONCRETE(true),
    GREEN_STAINED_GLASS(true), GREEN_TERRACOTTA(true), GREEN_WOOL(true), LAPIS_BLOCK(true),
    LIGHT_GRAY_CONCRETE(true), LIGHT_GRAY_TERRACOTTA(true), LIGHT_GRAY_WOOL(true), LIME_CONCRETE(true),
    MAGENTA_CONCRETE(true), MOSS_BLOCK(true), NETHERITE_BLOCK(true), NETHER_WART_BLOCK(true),
    OAK_LEAVES(true), OAK_LOG(true), OAK_PLANKS(true), ORANGE_CONCRETE(true), ORANGE_TERRACOTTA(true),
    ORANGE_WOOL(true), PINK_CONCRETE(true), PINK_WOOL(true), POLISHED_ANDESITE(true),
    POLISHED_DEEPSLATE(true), POLISHED_DIORITE(true), POLISHED_GRANITE(true), PURPLE_CONCRETE(true),
    PURPLE_WOOL(true), QUARTZ_BLOCK(true), RED_CONCRETE(true), RED_STAINED_GLASS(true), RED_TERRACOTTA(true),
    SAND(true), SNOW_BLOCK(true), SPRUCE_PLANKS(true), WARPED_PLANKS(true), WHITE_CONCRETE(true),
    WHITE_STAINED_GLASS(true), WHITE_TERRACOTTA(true), WHITE_WOOL(true), YELLOW_CONCRETE(true),
    YELLOW_TERRACOTTA(true), YELLOW_WOOL(true),
    // Items.
    ARMOR_STAND(false), ARROW(false), BLACK_DYE(false), BOOK(false), CLOCK(false), COMPASS(false),
    CYAN_DYE(false), ENDER_EYE(false), FEATHER(false), GLOWSTONE_DUST(false), GRAY_DYE(false),
    GUNPOWDER(false), HONEYCOMB(false), ITEM_FRAME(false), LIME_DYE(false), NAME_TAG(false), PAPER(false),
    REDSTONE(false), RED_DYE(false), SLIME_BALL(false), SPYGLASS(false), WRITABLE_BOOK(false),
    DIAMOND_SWORD(false);

    private final boolean block;

    Material(boolean block) { this.block = block; }

    public boolean isBlock() { return block; }

    public boolean isAir() { return this == AIR; }

    /** The server's default block state for this block material. */
    public BlockData createBlockData() {
        if (!block) throw new IllegalArgumentException("Not a block: " + this);
        return Bukkit.getServer().createBlockData(this);
    }

    /** "stone", "STONE", "minecraft:stone" and "Oak Planks" all match; null when none does. */
    public static Material matchMaterial(String name) {
        // Null gives null in this stub, where Bukkit throws IllegalArgumentException.
        if (name == null) return null;
        String filtered = name.strip();
        if (filtered.toLowerCase(Locale.ROOT).startsWith("minecraft:")) filtered = filtered.substring("minecraft:".length());
        // Hyphens become underscores here and surrounding spaces and a "minecraft:" prefix in any
        // case are dropped. Bukkit removes hyphens and other non-word characters, and drops only a
        // lower-case prefix, so "oak-planks" matches only here.
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("[\\s-]+", "_");
        for (Material material : values()) if (material.name().equals(filtered)) return material;
        return null;
    }
}
