// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration that is read from and written to text (UTF-8 files). */
public abstract class FileConfiguration extends MemorySection {
    public abstract String saveToString();

    /** Replaces all values with the ones in the text; on failure the old values stay. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void setDefaults(ConfigurationSection defaults) { useDefaults(defaults); }

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Reads the reader to its end and closes it. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        var text = new java.io.StringWriter();
        try (Reader in = reader) {
            in.transferTo(text);
        }
        loadFromString(text.toString());
    }

    /** Creates missing parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
