// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The in-memory section behind every configuration; keeps keys in insertion order. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String name;
    private final String path;
    private ConfigurationSection defaults;

    /** A root section (a whole configuration). */
    protected MemorySection() {
        root = this;
        name = "";
        path = "";
    }

    private MemorySection(MemorySection parent, String name) {
        root = parent.root;
        this.name = name;
        path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    /** Values not set in this configuration are looked up in the defaults, by full path. */
    protected void useDefaults(ConfigurationSection defaults) { root.defaults = defaults; }

    /** Removes every value (before a reload). */
    protected void clear() { map.clear(); }

    @Override public String getName() { return name; }

    @Override public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(out, "", deep);
        return out;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        map.forEach((key, value) -> {
            out.put(prefix + key, value);
            if (deep && value instanceof MemorySection section) section.collect(out, prefix + key + ".", true);
        });
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    @Override public Object get(String path) {
        Object value = local(path);
        if (value != null || root.defaults == null) return value;
        return root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    private Object local(String path) {
        if (path.isEmpty()) return this;
        MemorySection section = holder(path, false);
        return section == null ? null : section.map.get(last(path));
    }

    /** The section that holds the last part of the path, creating sections on the way if asked. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0, dot;
        // The separator is always '.', unlike Bukkit, where the root's options().pathSeparator()
        // can change it.
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            if (section.map.get(key) instanceof MemorySection next) section = next;
            else if (!create) return null;
            else {
                MemorySection next = new MemorySection(section, key);
                section.map.put(key, next);
                section = next;
            }
            start = dot + 1;
        }
        return section;
    }

    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    /**
     * A Map or ConfigurationSection value is copied into a new child section here, unlike Bukkit's
     * set, which stores the given object as it is.
     */
    @Override public void set(String path, Object value) {
        if (path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        MemorySection section = holder(path, value != null);
        if (section == null) return;
        String key = last(path);
        if (value == null) section.map.remove(key);
        else if (value instanceof ConfigurationSection source) section.createSection(key, source.getValues(false));
        else if (value instanceof Map<?, ?> values) section.createSection(key, values);
        else section.map.put(key, value);
    }

    @Override public ConfigurationSection createSection(String path) {
        if (path.isEmpty()) throw new IllegalArgumentException("Cannot create section at empty path");
        MemorySection section = holder(path, true);
        String key = last(path);
        MemorySection created = new MemorySection(section, key);
        section.map.put(key, created);
        return created;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection created = createSection(path);
        values.forEach((key, value) -> created.set(String.valueOf(key), value));
        return created;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override public String getString(String path) { return getString(path, null); }

    @Override public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override public int getInt(String path) { return getInt(path, 0); }

    @Override public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }

    @Override public long getLong(String path, long def) { return get(path) instanceof Number number ? number.longValue() : def; }

    @Override public double getDouble(String path) { return getDouble(path, 0D); }

    @Override public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }

    private List<?> list(String path) { return get(path) instanceof List<?> list ? list : List.of(); }

    /** Strings, numbers, booleans and characters as text; other entries are skipped. */
    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object entry : list(path)) {
            if (entry instanceof String || entry instanceof Number || entry instanceof Boolean || entry instanceof Character)
                out.add(String.valueOf(entry));
        }
        return out;
    }

    /** Numbers, numeric strings and characters; other entries are skipped. */
    @Override public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object entry : list(path)) {
            if (entry instanceof Number number) out.add(number.intValue());
            else if (entry instanceof Character character) out.add((int) character);
            else if (entry instanceof String text) {
                // Whitespace around a numeric string is stripped before parsing here, so " 7 "
                // gives 7; Bukkit parses the string as it is and skips such an entry.
                try { out.add(Integer.valueOf(text.strip())); } catch (NumberFormatException ignored) { /* skipped */ }
            }
        }
        return out;
    }

    /**
     * Section entries are turned into maps of their values here, while Bukkit's getMapList keeps
     * only entries that are maps.
     */
    @Override public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object entry : list(path)) {
            if (entry instanceof Map<?, ?> values) out.add(values);
            else if (entry instanceof ConfigurationSection section) out.add(section.getValues(false));
        }
        return out;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }
}
