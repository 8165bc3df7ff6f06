/*
 * Keeps an in-memory map of material palettes read from the palettes folder of the plugin data
 * folder. loadAll must run before get or names return anything: it clears the map, writes the
 * built-in palettes as YAML if the folder is missing or empty, then parses every .yml file into a
 * MaterialPalette keyed by its name. savePalette and readPalette share one layout, palette.name
 * plus palette.materials.<color> with rgb and blocks keys, so written files load back with the
 * same names and entries.
 */
package de.altavex.waxed3dholo.palette;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads material palettes from the {@code palettes} folder in the plugin data folder. If the folder
 * is missing or empty, the built-in palettes are written there as YAML files first.
 */
public final class PaletteManager {

    private final File directory;
    private final Logger logger;
    private final Map<String, MaterialPalette> palettes = new LinkedHashMap<>();

    public PaletteManager(File pluginDataFolder, Logger logger) {
        this.directory = new File(pluginDataFolder, "palettes");
        this.logger = logger;
    }

    public void loadAll() {
        palettes.clear();
        // Built-ins are written only when nothing is there, so user edits and deletions survive
        // reloads; a folder holding only non-YAML files counts as not empty and yields zero
        // palettes.
        if (!directory.exists() || directoryIsEmpty()) {
            writeBuiltInPalettes();
        }
        // The extension check ignores case; listFiles gives no fixed order, so when two files
        // declare the same palette name, which one is kept is not fixed.
        File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                try {
                    MaterialPalette palette = readPalette(file);
                    palettes.put(palette.getName(), palette);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Skipping malformed palette file " + file.getName(), e);
                }
            }
        }
        logger.info("Loaded " + palettes.size() + " material palette(s).");
    }

    public MaterialPalette get(String name) {
        // If no palette named "default" was loaded, unknown names get null.
        return palettes.getOrDefault(name, palettes.get("default"));
    }

    public List<String> names() {
        return palettes.keySet().stream().toList();
    }

    private boolean directoryIsEmpty() {
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a readable directory; that counts as empty
        // here.
        return files == null || files.length == 0;
    }

    private MaterialPalette readPalette(File file) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection paletteSection = config.getConfigurationSection("palette");
        String name = paletteSection != null
                ? paletteSection.getString("name", file.getName().replace(".yml", ""))
                : file.getName().replace(".yml", "");

        MaterialPalette palette = new MaterialPalette(name);
        ConfigurationSection materials = paletteSection == null
                ? null : paletteSection.getConfigurationSection("materials");
        if (materials != null) {
            for (String colorName : materials.getKeys(false)) {
                ConfigurationSection colorSection = materials.getConfigurationSection(colorName);
                // Keys whose value is not a nested section are ignored.
                if (colorSection == null) {
                    continue;
                }
                List<Integer> rgb = colorSection.getIntegerList("rgb");
                // Each missing component defaults to 128, e.g. rgb: [200] gives (200,128,128);
                // values are not clamped.
                int r = rgb.size() > 0 ? rgb.get(0) : 128;
                int g = rgb.size() > 1 ? rgb.get(1) : 128;
                int b = rgb.size() > 2 ? rgb.get(2) : 128;
                palette.addEntry(new MaterialPalette.Entry(colorName, r, g, b,
                        colorSection.getStringList("blocks")));
            }
        }
        return palette;
    }

    private void writeBuiltInPalettes() {
        // If the folder cannot be created, nothing is written and loadAll finds no files.
        if (!directory.exists() && !directory.mkdirs()) {
            logger.warning("Could not create palettes directory.");
            return;
        }
        Map<String, MaterialPalette> builtIns = BuiltInPalettes.all();
        for (MaterialPalette palette : builtIns.values()) {
            savePalette(palette);
        }
    }

    private void savePalette(MaterialPalette palette) {
        YamlConfiguration config = new YamlConfiguration();
        ConfigurationSection paletteSection = config.createSection("palette");
        paletteSection.set("name", palette.getName());
        ConfigurationSection materials = paletteSection.createSection("materials");
        for (MaterialPalette.Entry entry : palette.getEntries()) {
            ConfigurationSection colorSection = materials.createSection(entry.name());
            colorSection.set("rgb", List.of(entry.r(), entry.g(), entry.b()));
            colorSection.set("blocks", entry.materials());
        }
        try {
            // The file name comes from the palette name, which readPalette then reads back from
            // inside the file; a write failure is logged and the other built-ins are still
            // written.
            config.save(new File(directory, palette.getName() + ".yml"));
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not write built-in palette " + palette.getName(), e);
        }
    }
}
