// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The values of a plugin.yml: name, version, main class, commands and permissions. */
public class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(Reader pluginYml) {
        Map<String, Object> map = new Yaml().load(pluginYml);
        if (map == null || map.get("name") == null || map.get("main") == null)
            throw new IllegalArgumentException("plugin.yml needs name and main");
        name = String.valueOf(map.get("name"));
        version = String.valueOf(map.getOrDefault("version", ""));
        main = String.valueOf(map.get("main"));
        commands = entries(map.get("commands"));
        permissions = entries(map.get("permissions"));
    }

    /** A block of "name: fields" entries as name to its fields (none when not a map), as written. */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> entries(Object block) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (block instanceof Map<?, ?> entries) entries.forEach((key, value) -> out.put(String.valueOf(key),
                value instanceof Map<?, ?> fields ? new LinkedHashMap<>((Map<String, Object>) fields) : new LinkedHashMap<>()));
        return out;
    }

    public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    /** Command name to its fields (description, usage, aliases, permission). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    /** Permission name to its fields (default, children). */
    public Map<String, Map<String, Object>> getPermissions() { return permissions; }
}
