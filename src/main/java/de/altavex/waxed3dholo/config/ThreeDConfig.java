/*
 * Typed read access to the plugin's "three-d-holograms" and "model-import" configuration, with
 * nested "editor" and "limits" sections under the former. No value is cached: each getter asks the
 * plugin for its current configuration and looks the section up again. When a section or key is
 * missing, the getter returns a hardcoded default instead. Most defaults are true or a fixed
 * number, but a few boolean getters fall back to false.
 */
package de.altavex.waxed3dholo.config;

import de.altavex.waxedcore.module.ModulePlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/** Typed accessor for {@code three-d-holograms:}, {@code three-d-holograms.editor:} and {@code model-import:}. */
public final class ThreeDConfig {

    private final ModulePlugin plugin;

    public ThreeDConfig(ModulePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null when the section is absent, which is why every getter checks for null before
     * reading a key; many getters call this twice per read.
     */
    private ConfigurationSection holograms() { return plugin.getConfig().getConfigurationSection("three-d-holograms"); }
    private ConfigurationSection modelImport() { return plugin.getConfig().getConfigurationSection("model-import"); }

    /**
     * A missing section and a present section without the key both give true, so holograms stay
     * enabled unless the flag is explicitly set to false.
     */
    public boolean isEnabled() { return holograms() == null || holograms().getBoolean("enabled", true); }
    public float defaultViewRange() { return holograms() == null ? 64f : (float) holograms().getDouble("default-view-range", 64.0); }
    public int autosaveIntervalSeconds() { return holograms() == null ? 60 : holograms().getInt("autosave-interval-seconds", 60); }
    public int spawnPerTickLimit() { return holograms() == null ? 250 : holograms().getInt("spawn-per-tick-limit", 250); }
    public boolean despawnOnChunkUnload() { return holograms() == null || holograms().getBoolean("despawn-on-chunk-unload", true); }

    public boolean editorEnabled() {
        ConfigurationSection e = holograms() == null ? null : holograms().getConfigurationSection("editor");
        return e == null || e.getBoolean("enabled", true);
    }
    public boolean editorClickSounds() {
        ConfigurationSection e = holograms() == null ? null : holograms().getConfigurationSection("editor");
        return e == null || e.getBoolean("click-sounds", true);
    }
    public boolean editorSelectionParticles() {
        ConfigurationSection e = holograms() == null ? null : holograms().getConfigurationSection("editor");
        // Unlike its neighbours, a missing editor section gives false here, while a present editor
        // section without the key still gives true.
        return e != null && e.getBoolean("show-selection-particles", true);
    }
    public int maxElementsPerHologram() {
        ConfigurationSection l = holograms() == null ? null : holograms().getConfigurationSection("limits");
        // Both a missing limits section and a missing key fall back to 10000, so the two defaults
        // must be kept in step.
        return l == null ? 10000 : l.getInt("max-elements-per-hologram", 10000);
    }
    public int maxLoadedElements() {
        ConfigurationSection l = holograms() == null ? null : holograms().getConfigurationSection("limits");
        return l == null ? 50000 : l.getInt("max-loaded-elements", 50000);
    }

    // ---- model-import ----
    public boolean importEnabled() { return modelImport() == null || modelImport().getBoolean("enabled", true); }
    public String defaultPreset() { return modelImport() == null ? "medium" : modelImport().getString("default-preset", "medium"); }
    public String defaultPalette() { return modelImport() == null ? "default" : modelImport().getString("default-palette", "default"); }
    /**
     * Converts the configured megabytes to bytes. The long literals keep the multiplication in
     * long arithmetic, so the default 50 gives 50 × 1024 × 1024 = 52,428,800.
     */
    public long maxFileSizeBytes() {
        long mb = modelImport() == null ? 50 : modelImport().getLong("max-file-size-mb", 50);
        return mb * 1024L * 1024L;
    }
    public int maxElementsPerModel() { return modelImport() == null ? 10000 : modelImport().getInt("max-elements-per-model", 10000); }
    public int maxImportsAtOnce() { return modelImport() == null ? 1 : modelImport().getInt("max-imports-at-once", 1); }
    public boolean asynchronousProcessing() { return modelImport() == null || modelImport().getBoolean("asynchronous-processing", true); }
    public boolean backupBeforeOverwrite() { return modelImport() == null || modelImport().getBoolean("backup-before-overwrite", true); }
    public boolean watchImportFolder() { return modelImport() == null || modelImport().getBoolean("watch-import-folder", true); }
    /**
     * Opt-in: returns false when the section is absent or the key is unset.
     */
    public boolean autoConvertNewFiles() { return modelImport() != null && modelImport().getBoolean("auto-convert-new-files", false); }

    public List<String> presetNames() {
        ConfigurationSection m = modelImport();
        ConfigurationSection p = m == null ? null : m.getConfigurationSection("presets");
        // getKeys(false) lists only the direct children, which are the preset names, not their
        // nested settings. An absent section yields an immutable empty list, otherwise a fresh
        // mutable copy.
        return p == null ? List.of() : new ArrayList<>(p.getKeys(false));
    }
    public ConfigurationSection preset(String name) {
        ConfigurationSection pr = modelImport() == null ? null : modelImport().getConfigurationSection("presets");
        // Returns null when either the presets section or the named preset is missing, so callers
        // must check for null.
        return pr == null ? null : pr.getConfigurationSection(name);
    }
}
