// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration stored as YAML (SnakeYAML), in block style, keys in order. */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(4096);
        dump.setAllowUnicode(true);
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        load.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    /**
     * Only values are written: no header or comments are kept or saved, unlike Bukkit's
     * YamlConfiguration, which reads and writes both.
     */
    @Override public String saveToString() {
        if (getKeys(false).isEmpty()) return "";
        return yaml().dump(plain(this));
    }

    /** Sections become maps; values YAML has no plain form for are written as their text. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) value = section.getValues(false);
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((key, entry) -> out.put(key instanceof String || key instanceof Number || key instanceof Boolean
                    ? key : String.valueOf(key), plain(entry)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object entry : list) out.add(plain(entry));
            return out;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        // Bukkit writes a ConfigurationSerializable value as a map tagged with its type; here any
        // such value becomes its toString text and loads back as a string.
        return String.valueOf(value);
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException error) {
            throw new InvalidConfigurationException("Invalid YAML: " + error.getMessage(), error);
        }
        if (loaded != null && !(loaded instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        clear();
        if (loaded instanceof Map<?, ?> map) map.forEach((key, value) -> set(String.valueOf(key), value));
    }

    /** An unreadable file is logged and gives the values read so far (none); a missing one gives none. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (FileNotFoundException missing) {
            // An empty configuration.
        } catch (IOException | InvalidConfigurationException error) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, error);
        }
        return configuration;
    }
}
