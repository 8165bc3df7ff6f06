/*
 * Polls the plugin's models/imports folder, comparing each importable file's size and modification
 * time with those from the previous scan. A file whose signature is unchanged across two
 * consecutive scans counts as fully written and is handled once: it is either queued for import
 * with default options or announced in the log, depending on config. Both tracking sets are pruned
 * to the files still present, so a file that is deleted and reappears is processed again.
 */
package de.altavex.waxed3dholo.importer;

import de.altavex.waxed3dholo.config.ThreeDConfig;
import de.altavex.waxedcore.module.ModulePlugin;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ImportWatcher {

  private final ModulePlugin plugin;
  private final ThreeDConfig config;
  private final ModelImporter importer;
  private final File importsDir;
  /**
   * Size and last-modified time per file name from the previous scan.
   */
  private final Map<String, long[]> seen = new HashMap<>();
  /**
   * File names already passed to onStableFile; they are skipped until they leave the folder.
   */
  private final Set<String> handled = new HashSet<>();

  public ImportWatcher(ModulePlugin plugin, ThreeDConfig config, ModelImporter importer) {
    this.plugin = plugin;
    this.config = config;
    this.importer = importer;
    this.importsDir = new File(plugin.getDataFolder(), "models/imports");
  }

  public void scan() {
    if (!config.watchImportFolder() || !importsDir.exists())
      return;
    File[] files = importsDir.listFiles();
    if (files == null)
      return;
    Set<String> currentNames = new HashSet<>();
    for (File file : files) {
      if (file.isDirectory() || !importer.listImportableFiles().contains(file.getName()))
        continue;
      currentNames.add(file.getName());
      long[] signature = { file.length(), file.lastModified() };
      long[] previous = seen.get(file.getName());
      // The signature is updated even for handled files, so a rewritten file that reappears after
      // deletion still needs two matching scans.
      seen.put(file.getName(), signature);
      if (handled.contains(file.getName()))
        continue;
      // A file counts as complete once its size and timestamp are unchanged between two scans
      boolean stable = previous != null && previous[0] == signature[0] && previous[1] == signature[1];
      if (stable) {
        handled.add(file.getName());
        onStableFile(file);
      }
    }
    seen.keySet().retainAll(currentNames);
    handled.retainAll(currentNames);
  }

  private void onStableFile(File file) {
    String name = file.getName();
    // The model name is the file name without its last extension, lowercased: "Tree.Big.OBJ" gives
    // "tree.big". A name without a dot is kept unchanged, without lowercasing.
    String modelName = name.contains(".")
        ? name.substring(0, name.lastIndexOf('.')).toLowerCase(Locale.ROOT)
        : name;
    if (config.autoConvertNewFiles()) {
      importer.submit(plugin.getServer().getConsoleSender(),
          () -> importer.importFile(name, modelName, ImportOptions.defaults()));
    } else {
      plugin.getLogger().info(
          "New 3D model detected: " + name + " - use /3dholo import " + name + " " + modelName);
    }
  }
}
