/*
 * Stores the set of placed holograms in 3dholograms.yml inside the plugin data folder. load reads
 * the whole file, checks its format version and builds holograms in file order; any bad hologram
 * or element aborts the load so that no partial map is returned. save merges the in-memory map
 * into the existing document, removes ids that are no longer present, writes through a temp file
 * and only then clears dirty flags. Elements go through ElementYaml and sections through
 * YamlDocuments, so unrelated keys in the file are kept.
 */
package de.altavex.waxed3dholo.storage;

import de.altavex.waxed3dholo.importer.ImportCancellation;
import de.altavex.waxed3dholo.model.ThreeDHologram;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class HologramStorage {
    /**
     * Version that save writes. load backs up files with a lower version and refuses files with a
     * higher one.
     */
    private static final int CURRENT_FORMAT_VERSION = 1;
    private final File file;
    private final File backupDirectory;
    private final Logger logger;

    public HologramStorage(File pluginDataFolder, Logger logger) {
        this.file = new File(pluginDataFolder, "3dholograms.yml");
        // Same backups folder that ModelTemplateStorage uses. Hologram backups are told apart by
        // their "3dholograms-" prefix.
        this.backupDirectory = new File(pluginDataFolder, "models/backups");
        this.logger = logger;
    }

    public Map<String, ThreeDHologram> load() throws StorageException {
        Map<String, ThreeDHologram> result = new LinkedHashMap<>();
        // A first start with no file yields an empty map instead of an error. The LinkedHashMap
        // keeps holograms in the order of the file's keys.
        if (!file.exists()) return result;
        var config = new YamlConfiguration();
        try { config.load(file); } catch (IOException | InvalidConfigurationException error) { throw new StorageException("Invalid 3dholograms.yml; no data was replaced.", error); }
        // A file without format-version is treated as version 1, the current one.
        int fileVersion = config.getInt("format-version", 1);
        // An older file is backed up under a label such as "pre-migration-v0" and then read with
        // the current rules. A failed backup is only logged and does not stop the load.
        if (fileVersion < CURRENT_FORMAT_VERSION) { backup("pre-migration-v" + fileVersion); logger.info("Migrating 3dholograms.yml from format version " + fileVersion + " to " + CURRENT_FORMAT_VERSION + "."); }
        else if (fileVersion > CURRENT_FORMAT_VERSION) throw new StorageException("3dholograms.yml has format-version " + fileVersion + ", which is newer than this plugin version (" + CURRENT_FORMAT_VERSION + ") supports.");
        ConfigurationSection root = config.getConfigurationSection("3dholograms");
        // A file that exists but has no 3dholograms section, such as an empty file, is an error
        // rather than an empty result.
        if (root == null) throw new StorageException("Missing or invalid 3dholograms section; file retained");
        for (String id : root.getKeys(false)) {
            var section = root.getConfigurationSection(id);
            if (section == null) throw new StorageException("Hologram must be a section: " + id);
            // One failure throws for the whole file, so the caller never receives a map with only
            // some holograms loaded.
            try { result.put(id, readHologram(id, section)); }
            catch (StorageException error) { throw new StorageException("Could not load hologram " + id + "; previous state preserved.", error); }
        }
        return result;
    }

    private ThreeDHologram readHologram(String id, ConfigurationSection section) throws StorageException {
        var locationSection = section.getConfigurationSection("location");
        if (locationSection == null) throw new StorageException("missing location section");
        // The world must already be loaded. If the world key is missing, the lookup uses an empty
        // name and fails with the same error.
        World world = Bukkit.getWorld(locationSection.getString("world", ""));
        if (world == null) throw new StorageException("Configured world is not loaded: " + locationSection.getString("world", ""));
        Location location = new Location(world, locationSection.getDouble("x"), locationSection.getDouble("y"), locationSection.getDouble("z"), (float) locationSection.getDouble("yaw", 0), (float) locationSection.getDouble("pitch", 0));
        var hologram = new ThreeDHologram(id, location);
        hologram.setEnabled(section.getBoolean("enabled", true));
        hologram.setModelTemplate(section.getString("model-template", null));
        var settings = section.getConfigurationSection("settings");
        // If settings is absent, visibility, view range and persistence keep the constructor
        // values.
        if (settings != null) {
            hologram.setVisible(settings.getBoolean("visible", true));
            hologram.setViewRange((float) settings.getDouble("view-range", 64));
            hologram.setPersistent(settings.getBoolean("persistent", true));
        }
        var elements = section.getConfigurationSection("elements");
        if (elements != null) for (String elementId : elements.getKeys(false)) {
            var elementSection = elements.getConfigurationSection(elementId);
            if (elementSection == null) throw new StorageException("Element must be a section: " + elementId);
            try { hologram.addElement(ElementYaml.read(elementId, elementSection)); }
            catch (StorageException error) { throw new StorageException("Invalid element '" + elementId + "'; file retained without partial loading", error); }
        }
        // Resets the dirty state after all setters and addElement calls, so a hologram that has
        // just been loaded starts out unchanged.
        hologram.clearDirty();
        return hologram;
    }

    /**
     * Synchronized so that two saves cannot interleave their read-modify-write of the same file.
     * The existing file is read first so that its other keys survive, and a parse error throws
     * before anything is written.
     */
    public synchronized void save(Map<String, ThreeDHologram> holograms) throws StorageException {
        var config = YamlDocuments.read(file);
        config.set("format-version", CURRENT_FORMAT_VERSION);
        ConfigurationSection root = YamlDocuments.section(config, "3dholograms");
        // Drops saved holograms whose ids are no longer in the map; the same rule is applied to
        // elements below.
        YamlDocuments.retain(root, holograms.keySet());
        for (ThreeDHologram hologram : holograms.values()) {
            ConfigurationSection section = YamlDocuments.section(root, hologram.getId());
            section.set("enabled", hologram.isEnabled());
            var loc = YamlDocuments.section(section, "location");
            Location location = hologram.getLocation();
            // Needs a location with a non-null world, since the world's name is what load looks
            // up.
            loc.set("world", location.getWorld().getName());
            loc.set("x", location.getX());
            loc.set("y", location.getY());
            loc.set("z", location.getZ());
            loc.set("yaw", location.getYaw());
            loc.set("pitch", location.getPitch());
            section.set("model-template", hologram.getModelTemplate());
            var settings = YamlDocuments.section(section, "settings");
            settings.set("visible", hologram.isVisible());
            settings.set("view-range", hologram.getViewRange());
            settings.set("persistent", hologram.isPersistent());
            ConfigurationSection elements = YamlDocuments.section(section, "elements");
            YamlDocuments.retain(elements, hologram.getElements().keySet());
            for (ThreeDHologramElement element : hologram.getElements().values()) ElementYaml.write(YamlDocuments.section(elements, element.getId()), element);
        }
        writeAtomically(config);
        // Dirty flags are cleared only after the write succeeded. If anything throws, every
        // hologram stays dirty.
        holograms.values().forEach(ThreeDHologram::clearDirty);
    }

    private void writeAtomically(YamlConfiguration config) throws StorageException {
        try {
            File parent = file.getParentFile();
            // The folder is created on demand. If parent is null, the temp file goes to the system
            // temp directory instead.
            if (parent != null && !parent.exists() && !parent.mkdirs()) throw new StorageException("Could not create plugin data folder: " + parent);
            // The temp file is created beside the target so the finished document is handed to
            // promote from the same folder.
            File temp = File.createTempFile("3dholograms", ".yml.tmp", parent);
            // The finally block deletes the temp file whether promote succeeded or threw, and does
            // nothing if the file is already gone.
            try { config.save(temp); ImportCancellation.promote(temp.toPath(), file.toPath()); } finally { Files.deleteIfExists(temp.toPath()); }
        } catch (IOException error) { throw new StorageException("Could not save 3dholograms.yml", error); }
    }

    private void backup(String label) {
        // With no file there is nothing to copy, so the method returns quietly.
        if (!file.exists()) return;
        try {
            if (!backupDirectory.exists() && !backupDirectory.mkdirs()) { logger.warning("Could not create backup directory: " + backupDirectory); return; }
            String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
            var target = new File(backupDirectory, "3dholograms-" + label + "-" + stamp + ".yml");
            // The copy keeps file attributes. Because there is no replace option, a second backup
            // with the same label within the same second throws, and that failure is only logged.
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException error) { logger.log(Level.WARNING, "Could not back up 3dholograms.yml before migration", error); }
    }
}
