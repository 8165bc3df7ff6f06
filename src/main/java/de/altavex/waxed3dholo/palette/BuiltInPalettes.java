/*
 * Builds the plugin's stock palettes in code, each mapping named RGB samples to ordered lists of
 * block material names, and all() collects them under their palette names. The map and palettes
 * are rebuilt on every call, so each caller gets its own mutable copies. PaletteManager writes
 * these out as YAML when its palettes folder is missing or empty, and MaterialPalette later picks
 * the entry nearest a sample by squared RGB distance, then tries that entry's block names in
 * order.
 */
package de.altavex.waxed3dholo.palette;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in palettes of representative RGB values for vanilla block families.
 */
final class BuiltInPalettes {

    private BuiltInPalettes() {}

    /**
     * Keys equal the name each palette is constructed with and later become YAML file names, so
     * they must stay unique or one palette would replace another both here and on disk.
     */
    static Map<String, MaterialPalette> all() {
        LinkedHashMap<String, MaterialPalette> palettes = new LinkedHashMap<>();
        // PaletteManager.get falls back to the palette named "default" for unknown names, so
        // renaming this one makes those lookups return null.
        palettes.put("default", basic("default"));
        palettes.put("concrete", concrete());
        palettes.put("wool", wool());
        palettes.put("terracotta", terracotta());
        palettes.put("natural", natural());
        palettes.put("stone", stone());
        palettes.put("wood", wood());
        palettes.put("metallic", metallic());
        palettes.put("transparent", transparent());
        return palettes;
    }

    /**
     * Each entry lists a concrete, a wool and a third block, tried in that order, so later names
     * are used only when earlier ones do not resolve on the running server.
     */
    private static MaterialPalette basic(String name) {
        MaterialPalette palette = new MaterialPalette(name);
        add(palette, "white", 230, 230, 230, "WHITE_CONCRETE", "WHITE_WOOL", "QUARTZ_BLOCK");
        add(palette, "black", 20, 20, 20, "BLACK_CONCRETE", "BLACK_WOOL", "COAL_BLOCK");
        add(palette, "red", 180, 30, 30, "RED_CONCRETE", "RED_WOOL", "RED_TERRACOTTA");
        add(palette, "green", 40, 140, 40, "GREEN_CONCRETE", "GREEN_WOOL", "GREEN_TERRACOTTA");
        add(palette, "blue", 40, 80, 180, "BLUE_CONCRETE", "BLUE_WOOL", "LAPIS_BLOCK");
        add(palette, "yellow", 220, 200, 40, "YELLOW_CONCRETE", "YELLOW_WOOL", "GOLD_BLOCK");
        add(palette, "gray", 130, 130, 130, "GRAY_CONCRETE", "GRAY_WOOL", "STONE");
        add(palette, "brown", 110, 70, 40, "BROWN_CONCRETE", "BROWN_WOOL", "DIRT");
        return palette;
    }

    /**
     * Entry order decides ties, because nearestMaterial keeps the first entry on equal distance: a
     * sample of (160,160,160) is 300 away from both light-gray (170) and metallic-gray (150), so
     * light-gray wins.
     */
    private static MaterialPalette concrete() {
        MaterialPalette palette = new MaterialPalette("concrete");
        add(palette, "white", 230, 230, 230, "WHITE_CONCRETE");
        add(palette, "light-gray", 170, 170, 170, "LIGHT_GRAY_CONCRETE");
        add(palette, "gray", 90, 90, 90, "GRAY_CONCRETE");
        add(palette, "black", 20, 20, 20, "BLACK_CONCRETE");
        // A sample of (160,40,40) lands here at 1600+400+400 = 2400, ahead of brown at 4900+400+0
        // = 5300.
        add(palette, "dark-red", 120, 20, 20, "RED_CONCRETE", "RED_TERRACOTTA", "NETHER_WART_BLOCK");
        add(palette, "orange", 220, 120, 30, "ORANGE_CONCRETE");
        add(palette, "yellow", 220, 200, 40, "YELLOW_CONCRETE");
        add(palette, "lime", 110, 200, 40, "LIME_CONCRETE");
        add(palette, "green", 60, 120, 50, "GREEN_CONCRETE");
        add(palette, "cyan", 30, 140, 140, "CYAN_CONCRETE");
        add(palette, "blue", 40, 80, 180, "BLUE_CONCRETE", "BLUE_WOOL", "LAPIS_BLOCK");
        add(palette, "purple", 110, 50, 160, "PURPLE_CONCRETE");
        add(palette, "magenta", 180, 60, 180, "MAGENTA_CONCRETE");
        add(palette, "pink", 230, 150, 170, "PINK_CONCRETE");
        add(palette, "brown", 90, 60, 40, "BROWN_CONCRETE");
        // LIGHT_GRAY_CONCRETE comes last, so this entry still resolves to a block when the first
        // two names do not match a Material.
        add(palette, "metallic-gray", 150, 150, 150, "IRON_BLOCK", "POLISHED_ANDESITE", "LIGHT_GRAY_CONCRETE");
        return palette;
    }

    /**
     * Matches the concrete values except for a brighter red and no magenta or metallic-gray; each
     * entry has one candidate, so an unresolved name makes nearestMaterial log a warning and use
     * STONE.
     */
    private static MaterialPalette wool() {
        MaterialPalette palette = new MaterialPalette("wool");
        add(palette, "white", 230, 230, 230, "WHITE_WOOL");
        add(palette, "light-gray", 170, 170, 170, "LIGHT_GRAY_WOOL");
        add(palette, "gray", 90, 90, 90, "GRAY_WOOL");
        add(palette, "black", 20, 20, 20, "BLACK_WOOL");
        add(palette, "red", 160, 40, 40, "RED_WOOL");
        add(palette, "orange", 220, 120, 30, "ORANGE_WOOL");
        add(palette, "yellow", 220, 200, 40, "YELLOW_WOOL");
        add(palette, "lime", 110, 200, 40, "LIME_WOOL");
        add(palette, "green", 60, 120, 50, "GREEN_WOOL");
        add(palette, "cyan", 30, 140, 140, "CYAN_WOOL");
        add(palette, "blue", 40, 80, 180, "BLUE_WOOL");
        add(palette, "purple", 110, 50, 160, "PURPLE_WOOL");
        add(palette, "pink", 230, 150, 170, "PINK_WOOL");
        add(palette, "brown", 90, 60, 40, "BROWN_WOOL");
        return palette;
    }

    /**
     * Even the white (210,180,160) and gray (80,70,65) entries lean red, so neutral samples still
     * map to a tinted block.
     */
    private static MaterialPalette terracotta() {
        MaterialPalette palette = new MaterialPalette("terracotta");
        add(palette, "white", 210, 180, 160, "WHITE_TERRACOTTA");
        add(palette, "red", 140, 60, 40, "RED_TERRACOTTA");
        add(palette, "orange", 190, 100, 50, "ORANGE_TERRACOTTA");
        add(palette, "yellow", 190, 150, 60, "YELLOW_TERRACOTTA");
        add(palette, "brown", 80, 50, 35, "BROWN_TERRACOTTA");
        add(palette, "gray", 80, 70, 65, "GRAY_TERRACOTTA");
        add(palette, "light-gray", 135, 105, 95, "LIGHT_GRAY_TERRACOTTA");
        return palette;
    }

    /**
     * Entry names here are terrain materials rather than colors; grass and dirt carry a second
     * block as an alternative candidate.
     */
    private static MaterialPalette natural() {
        MaterialPalette palette = new MaterialPalette("natural");
        add(palette, "grass", 80, 140, 60, "GRASS_BLOCK", "MOSS_BLOCK");
        add(palette, "dirt", 110, 75, 45, "DIRT", "COARSE_DIRT");
        add(palette, "sand", 220, 205, 155, "SAND");
        add(palette, "stone", 125, 125, 125, "STONE");
        add(palette, "leaves", 55, 100, 45, "OAK_LEAVES");
        add(palette, "log", 90, 65, 40, "OAK_LOG");
        add(palette, "snow", 245, 245, 245, "SNOW_BLOCK");
        return palette;
    }

    private static MaterialPalette stone() {
        MaterialPalette palette = new MaterialPalette("stone");
        add(palette, "stone", 125, 125, 125, "STONE");
        add(palette, "andesite", 135, 135, 130, "POLISHED_ANDESITE");
        add(palette, "diorite", 190, 190, 190, "POLISHED_DIORITE");
        add(palette, "granite", 150, 100, 85, "POLISHED_GRANITE");
        add(palette, "deepslate", 70, 70, 75, "DEEPSLATE", "POLISHED_DEEPSLATE");
        add(palette, "cobblestone", 110, 110, 110, "COBBLESTONE");
        return palette;
    }

    private static MaterialPalette wood() {
        MaterialPalette palette = new MaterialPalette("wood");
        add(palette, "oak", 155, 120, 80, "OAK_PLANKS");
        add(palette, "spruce", 100, 70, 45, "SPRUCE_PLANKS");
        add(palette, "birch", 200, 180, 130, "BIRCH_PLANKS");
        add(palette, "dark-oak", 60, 40, 25, "DARK_OAK_PLANKS");
        add(palette, "crimson", 110, 45, 65, "CRIMSON_PLANKS");
        add(palette, "warped", 30, 110, 105, "WARPED_PLANKS");
        return palette;
    }

    private static MaterialPalette metallic() {
        MaterialPalette palette = new MaterialPalette("metallic");
        add(palette, "iron", 200, 200, 200, "IRON_BLOCK");
        add(palette, "gold", 245, 210, 60, "GOLD_BLOCK");
        add(palette, "copper", 180, 105, 75, "COPPER_BLOCK");
        add(palette, "netherite", 70, 65, 65, "NETHERITE_BLOCK");
        add(palette, "diamond", 100, 220, 210, "DIAMOND_BLOCK");
        return palette;
    }

    private static MaterialPalette transparent() {
        MaterialPalette palette = new MaterialPalette("transparent");
        add(palette, "clear", 240, 250, 255, "GLASS");
        add(palette, "white", 235, 235, 240, "WHITE_STAINED_GLASS");
        add(palette, "blue", 60, 100, 200, "BLUE_STAINED_GLASS");
        add(palette, "red", 190, 50, 50, "RED_STAINED_GLASS");
        add(palette, "green", 60, 150, 60, "GREEN_STAINED_GLASS");
        return palette;
    }

    /**
     * List.of gives an immutable list and throws NullPointerException on a null name; with no
     * blocks the list is empty and nearestMaterial falls back to STONE. The entry name becomes a
     * YAML key when saved, so it must be unique within its palette and avoid '.', Bukkit's default
     * path separator.
     */
    private static void add(MaterialPalette palette, String name, int r, int g, int b, String... blocks) {
        palette.addEntry(new MaterialPalette.Entry(name, r, g, b, List.of(blocks)));
    }
}
