/*
 * Holds the settings for one model import, built either from defaults or by parsing bare "--flag"
 * and "--key value" arguments from a given index on. Unset resolution, max-elements and palette
 * stay as sentinels (-1, -1, null) until withPresetDefaults fills them from a preset section and a
 * fallback palette. withPresetDefaults and withReplace return altered copies, so only parse ever
 * writes the fields of an existing instance.
 */
package de.altavex.waxed3dholo.importer;

import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/** Import settings parsed from --option arguments. */
public final class ImportOptions {
  private double scale = 1.0;
  /**
   * Any negative value means "not given"; a parsed value is always above zero because parseDouble
   * rejects zero and below.
   */
  private double resolution = -1;
  private String palette;
  /**
   * Any value of zero or below means "not given" to withPresetDefaults.
   */
  private int maxElements = -1;
  private boolean center = true;
  private boolean optimize = true;
  private boolean merge = true;
  private boolean ignoreTextures;
  private boolean itemMode;
  /**
   * The item-mode and block-mode flags always set these two fields to opposite values, and block
   * mode is the default.
   */
  private boolean blockMode = true;
  private String preset;
  private boolean replace;
  private String objectName;

  public static ImportOptions defaults() {
    return new ImportOptions();
  }

  /**
   * Every token must start with "--". The four flags take no value, and every other key consumes
   * the next token. An unknown key, a missing value, a bad boolean or a non-positive number throws
   * IllegalArgumentException. When a key repeats, the later occurrence wins, so "--block-mode
   * --item-mode" ends in item mode.
   */
  public static ImportOptions parse(String[] args, int fromIndex) {
    ImportOptions options = new ImportOptions();
    for (int i = fromIndex; i < args.length; i++) {
      if (!args[i].startsWith("--"))
        throw new IllegalArgumentException("Expected --option: " + args[i]);
      // Keys are case-insensitive, so "--SCALE 2" sets scale.
      String key = args[i].substring(2).toLowerCase(Locale.ROOT);
      switch (key) {
        case "ignore-textures" -> options.ignoreTextures = true;
        case "item-mode" -> {
          options.itemMode = true;
          options.blockMode = false;
        }
        case "block-mode" -> {
          options.blockMode = true;
          options.itemMode = false;
        }
        case "replace" -> options.replace = true;
        default -> {
          if (i + 1 >= args.length)
            throw new IllegalArgumentException("Missing value for --" + key);
          // The value is consumed before the key is checked, so "--foo 3" reports an unknown
          // option rather than treating "3" as the next option.
          String value = args[++i];
          if (!List.of("scale", "resolution", "palette", "max-elements", "center",
                  "optimize", "merge", "preset", "object")
                  .contains(key))
            throw new IllegalArgumentException("Unknown import option: --" + key);
          // The check ignores case, as does Boolean.parseBoolean, so "TRUE" is accepted and yields
          // true.
          if (List.of("center", "optimize", "merge").contains(key)
                  && !List.of("true", "false")
                          .contains(value.toLowerCase(Locale.ROOT)))
            throw new IllegalArgumentException("Expected true or false for --" + key);
          switch (key) {
            case "scale" -> options.scale = parseDouble(value, options.scale);
            case "resolution" -> options.resolution = parseDouble(value, options.resolution);
            case "palette" -> options.palette = value;
            // The count goes through the number parser and is then truncated, so "2.9" becomes 2.
            case "max-elements" -> options.maxElements = (int) parseDouble(value, options.maxElements);
            case "center" -> options.center = Boolean.parseBoolean(value);
            case "optimize" -> options.optimize = Boolean.parseBoolean(value);
            case "merge" -> options.merge = Boolean.parseBoolean(value);
            case "preset" -> options.preset = value;
            case "object" -> options.objectName = value;
            default -> {
            }
          }
        }
      }
    }
    return options;
  }

  /**
   * Only finite values above zero pass. NaN, infinity, zero, negatives and non-numeric text all
   * end as an IllegalArgumentException naming the value.
   */
  private static double parseDouble(String value, double fallback) {
    try {
      double parsed = Double.parseDouble(value);
      if (!Double.isFinite(parsed) || parsed <= 0)
        throw new NumberFormatException();
      return parsed;
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Expected a positive finite number: " + value);
    }
  }

  public ImportOptions withReplace(boolean value) {
    ImportOptions copy = copy();
    copy.replace = value;
    return copy;
  }

  public ImportOptions withPresetDefaults(ConfigurationSection preset, String fallbackPalette) {
    ImportOptions copy = copy();
    if (copy.resolution < 0) {
      // With no --resolution and no preset, this gives 0.25.
      copy.resolution = preset == null ? 0.25 : preset.getDouble("resolution", 0.25);
    }
    if (copy.maxElements <= 0) {
      copy.maxElements = preset == null ? 2500 : preset.getInt("max-elements", 2500);
    }
    if (preset != null) {
      // Merging stays on only if both the option and the preset's merge-elements (default true)
      // allow it, so a preset can turn merging off but never on.
      copy.merge = copy.merge && preset.getBoolean("merge-elements", true);
    }
    if (copy.palette == null) {
      copy.palette = fallbackPalette;
    }
    return copy;
  }

  /**
   * This copies field by field; a field added to the class but not here falls back to its default
   * in withReplace and withPresetDefaults.
   */
  private ImportOptions copy() {
    ImportOptions copy = new ImportOptions();
    copy.scale = scale;
    copy.resolution = resolution;
    copy.palette = palette;
    copy.maxElements = maxElements;
    copy.center = center;
    copy.optimize = optimize;
    copy.merge = merge;
    copy.ignoreTextures = ignoreTextures;
    copy.itemMode = itemMode;
    copy.blockMode = blockMode;
    copy.preset = preset;
    copy.replace = replace;
    copy.objectName = objectName;
    return copy;
  }

  public double getScale() {
    return scale;
  }

  public double getResolution() {
    return resolution;
  }

  public String getPalette() {
    return palette;
  }

  public int getMaxElements() {
    return maxElements;
  }

  public boolean isCenter() {
    return center;
  }

  public boolean isOptimize() {
    return optimize;
  }

  public boolean isMerge() {
    return merge;
  }

  public boolean isIgnoreTextures() {
    return ignoreTextures;
  }

  public boolean isItemMode() {
    return itemMode;
  }

  public boolean isBlockMode() {
    return blockMode;
  }

  public String getPreset() {
    return preset;
  }

  public boolean isReplace() {
    return replace;
  }

  public String getObjectName() {
    return objectName;
  }
}
