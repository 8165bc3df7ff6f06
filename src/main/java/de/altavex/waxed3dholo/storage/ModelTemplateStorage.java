/*
 * Keeps each converted model template in its own YAML file, models/converted/<name>.yml. loadAll
 * scans that folder, loading what it can and logging the rest, while load parses a single file
 * strictly and fails the whole template on any bad element. save can back up the old file, merges
 * into the existing document, checks ImportCancellation between elements and before writing, then
 * promotes a temp file over the target. Every path is built by fileFor, which rejects names
 * outside a fixed character set.
 */
package de.altavex.waxed3dholo.storage;

import de.altavex.waxed3dholo.importer.ImportCancellation;
import de.altavex.waxed3dholo.model.ModelTemplate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ModelTemplateStorage {
    private static final int CURRENT_FORMAT_VERSION = 1;
    private final File convertedDirectory;
    private final File backupDirectory;
    private final Logger logger;

    public ModelTemplateStorage(File pluginDataFolder, Logger logger) {
        this.convertedDirectory = new File(pluginDataFolder, "models/converted");
        this.backupDirectory = new File(pluginDataFolder, "models/backups");
        this.logger = logger;
    }

    /**
     * Returns an empty list when the folder is missing or cannot be listed. The order follows
     * listFiles and is not sorted.
     */
    public List<ModelTemplate> loadAll() {
        var templates = new ArrayList<ModelTemplate>();
        if (!convertedDirectory.exists()) return templates;
        var files = convertedDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        if (files == null) return templates;
        for (var file : files) {
            // Strips the four-character extension, so "tree.yml" gives "tree". A file whose name
            // breaks the fileFor rule, such as "my model.yml", throws IllegalArgumentException,
            // which is logged and skipped like a StorageException.
            String name = file.getName().substring(0, file.getName().length() - 4);
            try { templates.add(load(name)); } catch (StorageException | IllegalArgumentException error) { logger.log(Level.WARNING, "Skipping model template '" + name + "': " + error.getMessage()); }
        }
        return templates;
    }

    public ModelTemplate load(String name) throws StorageException {
        var file = fileFor(name);
        if (!file.exists()) throw new StorageException("Model template file does not exist: " + file.getName());
        var config = YamlDocuments.read(file);
        int fileVersion = config.getInt("format-version", 1);
        // A missing format-version reads as 1. Only versions newer than the current one are
        // refused here.
        if (fileVersion > CURRENT_FORMAT_VERSION) throw new StorageException("Model '" + name + "' has format-version " + fileVersion + ", which is newer than supported.");
        ConfigurationSection model = config.getConfigurationSection("model");
        if (model == null) throw new StorageException("missing 'model' section");
        var template = new ModelTemplate(name);
        template.setSourceFile(model.getString("source-file", ""));
        template.setSourceFormat(model.getString("source-format", ""));
        String importedAt = model.getString("imported-at", null);
        // A malformed timestamp is logged and the template loads with its default import time
        // instead of failing.
        if (importedAt != null) try { template.setImportedAt(OffsetDateTime.parse(importedAt)); } catch (Exception error) { logger.warning("Invalid imported-at timestamp for model " + name + ": " + error.getMessage()); }
        var bounds = model.getConfigurationSection("bounds");
        if (bounds != null) template.setBounds(bounds.getDouble("width"), bounds.getDouble("height"), bounds.getDouble("depth"));
        var settings = model.getConfigurationSection("settings");
        if (settings != null) {
            template.setSourceScale(settings.getDouble("source-scale", 1));
            template.setMinecraftScale(settings.getDouble("minecraft-scale", 1));
            // When the settings section is absent, these fallbacks are not applied; the template's
            // constructor values stay.
            template.setVoxelResolution(settings.getDouble("voxel-resolution", 0.25));
            template.setCentered(settings.getBoolean("centered", true));
            template.setOptimized(settings.getBoolean("optimized", true));
            template.setPalette(settings.getString("palette", "default"));
        }
        var stats = model.getConfigurationSection("statistics");
        if (stats != null) {
            // Missing statistics read as 0 because getInt defaults to 0.
            template.setOriginalVertices(stats.getInt("original-vertices"));
            template.setOriginalFaces(stats.getInt("original-faces"));
            template.setElementsBeforeOptimization(stats.getInt("generated-elements-before-optimization"));
            template.setElementsAfterOptimization(stats.getInt("generated-elements-after-optimization"));
        }
        var elements = model.getConfigurationSection("elements");
        if (elements != null) for (String id : elements.getKeys(false)) {
            var section = elements.getConfigurationSection(id);
            if (section == null) throw new StorageException("Element must be a section: " + id);
            // One bad element rejects the whole template, so loadAll skips that file entirely
            // rather than loading part of it.
            try { template.getElements().put(id, ElementYaml.read(id, section)); } catch (StorageException error) { throw new StorageException("Invalid element '" + id + "'; file retained without partial loading", error); }
        }
        return template;
    }

    public void save(ModelTemplate template, boolean backupBeforeOverwrite) throws StorageException {
        File target = fileFor(template.getName());
        // The backup is taken before the file is read and overwritten, so it holds the previous
        // saved contents.
        if (backupBeforeOverwrite && target.exists()) backup(template.getName());
        // Reading the current target keeps any extra keys a user added. A file that cannot be
        // parsed stops the save with the original left in place.
        var config = YamlDocuments.read(target);
        config.set("format-version", CURRENT_FORMAT_VERSION);
        ConfigurationSection model = YamlDocuments.section(config, "model");
        model.set("name", template.getName());
        model.set("source-file", template.getSourceFile());
        model.set("source-format", template.getSourceFormat());
        // getImportedAt must not be null here. It is written in ISO offset form, which load parses
        // back with OffsetDateTime.parse.
        model.set("imported-at", template.getImportedAt().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        var bounds = YamlDocuments.section(model, "bounds");
        bounds.set("width", template.getBoundsWidth());
        bounds.set("height", template.getBoundsHeight());
        bounds.set("depth", template.getBoundsDepth());
        var settings = YamlDocuments.section(model, "settings");
        settings.set("source-scale", template.getSourceScale());
        settings.set("minecraft-scale", template.getMinecraftScale());
        settings.set("voxel-resolution", template.getVoxelResolution());
        settings.set("centered", template.isCentered());
        settings.set("optimized", template.isOptimized());
        settings.set("palette", template.getPalette());
        var stats = YamlDocuments.section(model, "statistics");
        stats.set("original-vertices", template.getOriginalVertices());
        stats.set("original-faces", template.getOriginalFaces());
        stats.set("generated-elements-before-optimization", template.getElementsBeforeOptimization());
        stats.set("generated-elements-after-optimization", template.getElementsAfterOptimization());
        ConfigurationSection elements = YamlDocuments.section(model, "elements");
        // Removes elements from the file that the template no longer has.
        YamlDocuments.retain(elements, template.getElements().keySet());
        // ImportCancellation.check runs before each element is written and again before writing
        // the file. Until promote runs, only the in-memory document and the temp file have
        // changed, never the target.
        template.getElements().values().forEach(element -> { ImportCancellation.check(); ElementYaml.write(YamlDocuments.section(elements, element.getId()), element); });
        try {
            if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) throw new StorageException("Could not create models/converted directory");
            // The "waxed-" part keeps the prefix at least three characters, which createTempFile
            // requires. A one-letter name such as "a" still gives "waxed-a".
            File temp = File.createTempFile("waxed-" + template.getName(), ".yml.tmp", target.getParentFile());
            try { ImportCancellation.check(); config.save(temp); ImportCancellation.promote(temp.toPath(), target.toPath()); } finally { Files.deleteIfExists(temp.toPath()); }
        } catch (IOException error) { throw new StorageException("Could not save model template '" + template.getName() + "'", error); }
    }

    /**
     * An invalid name throws IllegalArgumentException from fileFor instead of returning false.
     */
    public boolean exists(String name) { return fileFor(name).exists(); }
    /**
     * Backs up before deleting, and a failed backup does not stop the delete. Returns true when
     * the file was already absent or was removed.
     */
    public boolean delete(String name) { File file = fileFor(name); if (file.exists()) backup(name); return !file.exists() || file.delete(); }

    private void backup(String name) {
        try {
            if (!backupDirectory.exists() && !backupDirectory.mkdirs()) { logger.warning("Could not create backup directory: " + backupDirectory); return; }
            String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
            // Model backups are named "<name>-<stamp>.yml", with the local date and time to the
            // second, in the backups folder shared with hologram storage.
            var copy = new File(backupDirectory, name + "-" + stamp + ".yml");
            Files.copy(fileFor(name).toPath(), copy.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException error) { logger.log(Level.WARNING, "Could not back up model '" + name + "'", error); }
    }

    /**
     * Allows 1 to 64 letters, digits, underscores or hyphens. Because dots and path separators are
     * excluded, the resulting file always sits directly in the converted folder.
     */
    private File fileFor(String name) { if (!name.matches("[a-zA-Z0-9_-]{1,64}")) throw new IllegalArgumentException("Invalid model name."); return new File(convertedDirectory, name + ".yml"); }
}
