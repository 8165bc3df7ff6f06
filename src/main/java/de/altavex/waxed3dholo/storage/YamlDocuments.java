package de.altavex.waxed3dholo.storage;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Shared YAML helpers that preserve unrelated user sections and fail without replacing file contents on parse errors. */
final class YamlDocuments {
    /**
     * Static helpers only, so the class is never instantiated.
     */
    private YamlDocuments() {}

    /**
     * A missing file gives an empty document to write into. Files larger than 64 MiB (67,108,864
     * bytes) or with a format version above 1 are refused, and every failure is wrapped as a
     * StorageException.
     */
    static YamlConfiguration read(File file) throws StorageException {
        var yaml = new YamlConfiguration();
        if (!file.exists()) return yaml;
        try {
            if (Files.size(file.toPath()) > 64L * 1024 * 1024) throw new IllegalArgumentException("File exceeds 64 MiB");
            yaml.load(file);
            if (yaml.getInt("format-version", 1) > 1) throw new IllegalArgumentException("Unsupported format version");
            return yaml;
        } catch (Exception error) {
            throw new StorageException("Cannot read " + file.getName() + "; original retained", error);
        }
    }

    /**
     * Returns the existing section so that keys inside it which the caller does not set are kept.
     */
    static ConfigurationSection section(ConfigurationSection parent, String key) {
        var existing = parent.getConfigurationSection(key);
        return existing == null ? parent.createSection(key) : existing;
    }

    static void retain(ConfigurationSection section, Set<String> ids) {
        // Iterates over a copy because setting a key to null removes it from the section while the
        // loop is running.
        for (String old : Set.copyOf(section.getKeys(false))) if (!ids.contains(old)) section.set(old, null);
    }
}
