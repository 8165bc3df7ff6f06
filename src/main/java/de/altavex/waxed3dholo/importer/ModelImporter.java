/*
 * Turns files in the plugin's models/imports folder into saved model templates. The name is
 * validated, the path is resolved through PathSecurity, the extension picks one of three parsers,
 * and the result is handed to ModelTemplateManager for storage. A jobs map keyed by model name
 * holds one ImportCancellation token per running import. That map blocks a second import of the
 * same name, caps how many run at once, and lets cancel and close signal work in progress. submit
 * runs work on one daemon worker thread and routes the reply through the player's or the global
 * region scheduler.
 */
package de.altavex.waxed3dholo.importer;

import de.altavex.waxed3dholo.config.ThreeDConfig;
import de.altavex.waxed3dholo.model.ModelTemplate;
import de.altavex.waxed3dholo.palette.MaterialPalette;
import de.altavex.waxed3dholo.palette.PaletteManager;
import de.altavex.waxed3dholo.storage.StorageException;
import de.altavex.waxed3dholo.util.PathSecurity;
import de.altavex.waxedcore.module.ModulePlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Orchestriert den Modell-Import: Dateien aus {@code models/imports/} auflisten, parsen,
 * optimieren und als Template speichern. Stellt ein kleines Job-System bereit, um parallele
 * Imports desselben Modells zu verhindern und laufende Imports abbrechen zu können.
 */
public final class ModelImporter {

    /**
     * Extensions in lower case and without the dot that parse dispatches to a parser; extensionOf
     * lower-cases a file's extension before it is checked against this set.
     */
    private static final Set<String> SUPPORTED_FORMATS = Set.of("bbmodel", "json", "obj");
    /**
     * Bekannte Formate, die wir erkennen, aber nicht parsen.
     */
    private static final Set<String> RECOGNIZED_UNSUPPORTED_FORMATS = Set.of("gltf", "glb", "fbx");

    private final ModulePlugin plugin;
    private final ThreeDConfig config;
    private final PaletteManager paletteManager;
    private final ModelTemplateManager templateManager;
    private final BbmodelParser bbmodelParser;
    private final JsonModelParser jsonModelParser;
    private final ObjModelParser objModelParser;
    private final File importsDir;
    private final File failedDir;
    /**
     * Running imports by model name. An entry exists only from the putIfAbsent in importFile until
     * its finally block, so the map's size is the number of imports in progress and its keys are
     * what isImporting and cancel see.
     */
    private final Map<String, ImportCancellation> jobs = new ConcurrentHashMap<>();
    /**
     * A single worker thread with room for 16 waiting tasks; once the queue is full, execute
     * throws RejectedExecutionException, which submit reports to the sender. Daemon threads do not
     * keep the JVM alive.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16), runnable -> {
        Thread thread = new Thread(runnable, "Waxed3DHolo-import");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Führt schwere Import-Arbeit außerhalb des Main-/Region-Schedulers aus
     * und sendet das Ergebnis über den Entity- bzw. Global-Region-Scheduler zurück an den sender.
     */
    public void submit(org.bukkit.command.CommandSender sender, java.util.function.Supplier<ImportResult> work) {
        try {
            workers.execute(() -> {
                ImportResult result;
                try {
                    result = work.get();
                } catch (Exception exception) {
                    result = ImportResult.fail("Import failed: " + exception.getMessage());
                }
                String message = result.message();
                // Once the plugin is disabled its schedulers are not used, and the result is
                // dropped instead of sent.
                if (!plugin.isEnabled()) {
                    return;
                }
                // Players are messaged on their own entity scheduler, and other senders such as
                // the console on the global region scheduler, so sendMessage is not called from
                // the worker thread.
                if (sender instanceof org.bukkit.entity.Player player) {
                    player.getScheduler().run(plugin, task -> player.sendMessage("[Waxed3DHolo] " + message), null);
                } else {
                    plugin.getServer().getGlobalRegionScheduler().execute(plugin,
                            () -> sender.sendMessage("[Waxed3DHolo] " + message));
                }
            });
            // Reached only when execute accepted the task; a rejected task goes to the catch below
            // instead.
            sender.sendMessage("[Waxed3DHolo] Import work queued.");
        } catch (RejectedExecutionException error) {
            sender.sendMessage("[Waxed3DHolo] Import queue is full or shutting down.");
        }
    }

    /**
     * Fährt den Worker-Pool herunter und bricht laufende Jobs ab.
     */
    public void close() {
        // Tokens are cancelled before the pool is interrupted, so running imports are signalled
        // through their ImportCancellation checks as well as by thread interruption.
        jobs.values().forEach(ImportCancellation::cancel);
        workers.shutdownNow();
    }

    public ModelImporter(ModulePlugin plugin,
            ThreeDConfig config,
            PaletteManager paletteManager,
            ModelTemplateManager templateManager) {
        this.plugin = plugin;
        this.config = config;
        this.paletteManager = paletteManager;
        this.templateManager = templateManager;
        this.bbmodelParser = new BbmodelParser(plugin.getLogger());
        this.jsonModelParser = new JsonModelParser();
        this.objModelParser = new ObjModelParser(plugin.getLogger());
        // Neither folder is created here: listImportableFiles copes with a missing imports folder,
        // and writeFailureReport creates models/failed when it first needs it.
        this.importsDir = new File(plugin.getDataFolder(), "models/imports");
        this.failedDir = new File(plugin.getDataFolder(), "models/failed");
    }

    /**
     * Namen der geladenen Paletten.
     */
    public List<String> paletteNames() {
        return paletteManager.names();
    }

    /**
     * Listet alle unterstützten (und bekannten aber nicht unterstützten) Dateien in {@code models/imports/}.
     */
    public List<String> listImportableFiles() {
        if (!importsDir.exists()) {
            return List.of();
        }
        // Recognized but unsupported formats are listed too, so importAll attempts them and each
        // one gets the explanatory unsupported-format failure.
        File[] files = importsDir.listFiles((dir, name) -> hasAnyExtension(name, SUPPORTED_FORMATS) || hasAnyExtension(name, RECOGNIZED_UNSUPPORTED_FORMATS));
        // listFiles returns null when the path is not a directory or an I/O error occurs, which
        // yields an empty list here.
        if (files == null) {
            return List.of();
        }
        var names = new ArrayList<String>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    /**
     * Parst und optimiert eine Datei, speichert aber nicht und schreibt keinen Failure-Report.
     */
    public ImportResult preview(String fileName) {
        try {
            // The path is resolved before any other check; a SecurityException from it is reported
            // as a rejected path.
            File file = PathSecurity.resolve(importsDir, fileName);
            String format = extensionOf(fileName);
            if (!file.exists()) {
                return ImportResult.fail("File not found in models/imports/: " + fileName);
            }
            if (!SUPPORTED_FORMATS.contains(format)) {
                return ImportResult.fail(unsupportedFormatMessage(format));
            }
            if (file.length() > config.maxFileSizeBytes()) {
                // Sizes are shown in whole megabytes by integer division, e.g. 5,500,000 bytes /
                // 1024 / 1024 gives 5 MB.
                return ImportResult.fail("File is too large (" + file.length() / 1024 / 1024
                        + " MB, limit is " + config.maxFileSizeBytes() / 1024 / 1024 + " MB).");
            }

            // The template is never saved, so a placeholder name and the plain default options are
            // used; unlike importFile, no preset defaults are merged in through resolvedOptions.
            ModelTemplate template = parse("__preview__", format, file, ImportOptions.defaults());
            // Locale.ROOT keeps a dot as the decimal separator whatever the server locale, e.g.
            // bounds=1.50x2.00x0.75.
            return ImportResult.ok(String.format(Locale.ROOT,
                            "format=%s bounds=%.2fx%.2fx%.2f elements=%d (before optimization: %d)",
                    format,
                    template.getBoundsWidth(),
                    template.getBoundsHeight(),
                    template.getBoundsDepth(),
                    template.getElementsAfterOptimization(),
                    template.getElementsBeforeOptimization()),
                    template);
        } catch (SecurityException e) {
            return ImportResult.fail("Rejected file path: " + e.getMessage());
        } catch (Exception e) {
            return ImportResult.fail("Could not preview file: " + e.getMessage());
        }
    }

    /**
     * Importiert eine einzelne Datei als Template {@code modelName}.
     * Bricht ab, wenn ein Import desselben Modells bereits läuft. Speichert kein
     * Template bei Fehlern oder Abbruch; bei Fehlern wird ein Failure-Report geschrieben.
     */
    public ImportResult importFile(String fileName, String modelName, ImportOptions options) {
        // The name must be 1 to 64 lower-case letters, digits, underscores or hyphens; it is
        // checked first, so the jobs map and the report file names only get such names.
        if (!modelName.matches("[a-z0-9_-]{1,64}")) {
            return ImportResult.fail("Invalid model name.");
        }
        if (!config.importEnabled()) {
            return ImportResult.fail("Model import is disabled in the config.");
        }
        // The number of entries in jobs is compared with the configured limit.
        if (jobs.size() >= config.maxImportsAtOnce()) {
            return ImportResult.fail("Another import is already running; please wait for it to finish.");
        }
        // exists reads the template manager's in-memory cache, so only templates that were loaded
        // or saved through it count as existing.
        if (templateManager.exists(modelName) && !options.isReplace()) {
            return ImportResult.fail("Model '" + modelName + "' already exists. Add --replace to overwrite it.");
        }
        if (!modelName.matches("[a-z0-9_-]{1,64}")) {
            return ImportResult.fail("Invalid model name: use letters, digits, _ or - (max 64).");
        }
        ImportCancellation token = new ImportCancellation();
        // putIfAbsent claims the name atomically; only the call whose token was inserted goes on,
        // and it alone removes that token in finally.
        if (jobs.putIfAbsent(modelName, token) != null) {
            return ImportResult.fail("An import of this model is already running.");
        }
        // Makes the token current for the static ImportCancellation.check calls below and inside
        // readText; leave in finally undoes this on every exit path.
        ImportCancellation.enter(token);
        try {
            File file = PathSecurity.resolve(importsDir, fileName);
            String format = extensionOf(fileName);
            if (!file.exists()) {
                // From here on, failures go through failImport and also write a report into
                // models/failed, unlike the early returns above.
                return failImport(modelName, "File not found in models/imports/: " + fileName);
            }
            if (!SUPPORTED_FORMATS.contains(format)) {
                return failImport(modelName, unsupportedFormatMessage(format));
            }
            if (file.length() > config.maxFileSizeBytes()) {
                return failImport(modelName, "File is too large (limit " + config.maxFileSizeBytes() / 1024 / 1024 + " MB).");
            }

            // Abbruch vor und nach dem Parsen prüfen
            ImportCancellation.check();
            // Unlike preview, the options first get the defaults of the chosen or configured
            // preset.
            ModelTemplate template = parse(modelName, format, file, resolvedOptions(options));
            ImportCancellation.check();

            template.setSourceFile(fileName);
            // Saving comes after the last cancellation check, so a cancelled import never reaches
            // storage; a StorageException is reported by its catch below.
            templateManager.save(template, config.backupBeforeOverwrite());
            // The success report has no timestamp in its name, so it replaces any earlier report
            // for the same model.
            writeImportReport(modelName, template, fileName);
            return ImportResult.ok("Imported '" + modelName + "' with "
                    + template.getElementsAfterOptimization() + " element(s) using palette '"
                    + template.getPalette() + "'. Spawn it with /3dholo create <name> " + modelName, template);
        } catch (java.util.concurrent.CancellationException e) {
            // Cancellation returns a failure without writing a failure report.
            return ImportResult.fail("Import of " + modelName + " cancelled; no model was committed.");
        } catch (SecurityException e) {
            return failImport(modelName, "Rejected file path: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            // parse throws IllegalArgumentException for an unknown format, and any other
            // IllegalArgumentException raised while parsing is reported the same way.
            return failImport(modelName, "Could not parse '" + fileName + "': " + e.getMessage());
        } catch (StorageException e) {
            return failImport(modelName, "Could not save model '" + modelName + "': " + e.getMessage());
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Unexpected error importing " + fileName, e);
            return failImport(modelName, "Unexpected error importing '" + fileName + "': " + e.getMessage());
        } finally {
            // The two-argument remove deletes the entry only if it still holds this call's own
            // token.
            jobs.remove(modelName, token);
            ImportCancellation.leave();
        }
    }

    /**
     * Importiert alle importierbaren Dateien in {@code models/imports/} als einzelne Templates
     * (Dateiname ohne Erweiterung als Template-Name).
     */
    public List<ImportResult> importAll() {
        var results = new ArrayList<ImportResult>();
        for (String file : listImportableFiles()) {
            // The model name is the file name up to its last dot, lower-cased, e.g. Dragon.BBModel
            // becomes dragon. Every listed file ends in a dot and an extension, so lastIndexOf
            // never returns -1 here. A name with other characters then fails the name check in
            // importFile.
            String modelName = file.substring(0, file.lastIndexOf('.')).toLowerCase(Locale.ROOT);
            // Files are imported one after another on the calling thread, each as its own job,
            // with the default options.
            results.add(importFile(file, modelName, ImportOptions.defaults()));
        }
        return results;
    }

    public boolean isImporting(String modelName) {
        return jobs.containsKey(modelName);
    }

    public boolean cancel(String modelName) {
        ImportCancellation job = jobs.get(modelName);
        // False when no import of that name is running; otherwise whatever the token's cancel
        // returns.
        return job != null && job.cancel();
    }

    // ----------------------------------------------------------- Interna

    private ModelTemplate parse(String name, String format, File file, ImportOptions options)
            throws IOException {
        // A palette given in the options wins over the configured default palette.
        String paletteName = options.getPalette() != null ? options.getPalette() : config.defaultPalette();
        MaterialPalette palette = paletteManager.get(paletteName);
        return switch (format) {
            case "bbmodel" -> bbmodelParser.parse(name, readText(file), palette, options);
            // The json parser gets no palette, unlike the other two.
            case "json" -> jsonModelParser.parse(name, readText(file), options);
            // The obj parser receives the File itself rather than text from readText, so the
            // chunked cancellation checks there do not apply to it.
            case "obj" -> objModelParser.parse(name, file, palette, options);
            default ->
                    throw new IllegalArgumentException(unsupportedFormatMessage(format));
        };
    }

    private static String readText(File file) throws IOException {
        // Zeichenbasiertes Lesen mit Cancellation-Check, damit ein Abbruch nicht
        // erst nach dem kompletten Einlesen wirkt.
        var text = new StringBuilder();
        // Decoding is fixed to UTF-8; bytes that are not valid UTF-8 make the reader throw an
        // IOException.
        try (java.io.BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                // A check after every read of up to 8192 characters makes a cancel take effect
                // within one buffer.
                ImportCancellation.check();
                text.append(buffer, 0, count);
            }
        }
        return text.toString();
    }

    private ImportOptions resolvedOptions(ImportOptions options) {
        // A preset given in the options wins over the configured default preset; that preset's
        // section and the default palette are then passed to withPresetDefaults.
        String presetName = options.getPreset() != null ? options.getPreset() : config.defaultPreset();
        ConfigurationSection preset = config.preset(presetName);
        return options.withPresetDefaults(preset, config.defaultPalette());
    }

    private ImportResult failImport(String modelName, String message) {
        writeFailureReport(modelName, message);
        return ImportResult.fail(message);
    }

    private void writeFailureReport(String modelName, String message) {
        try {
            // If the folder cannot be created, the report is skipped without a log entry;
            // failImport still returns the failed result.
            if (!failedDir.exists() && !failedDir.mkdirs()) {
                return;
            }
            // Second-resolution stamp in the form yyyyMMdd-HHmmss. Two failures of the same model
            // within one second write to the same file, and the later one replaces the earlier.
            String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
            File report = PathSecurity.resolve(failedDir, modelName + "-" + stamp + ".txt");
            Files.writeString(report.toPath(),
                    "Import failed for model '" + modelName + "':\n" + message + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A report that cannot be written is only logged; the import result is not changed by
            // it.
            plugin.getLogger().log(Level.WARNING, "Could not write import failure report for " + modelName, e);
        }
    }

    private void writeImportReport(String modelName, ModelTemplate template, String fileName) {
        try {
            File logsDir = new File(plugin.getDataFolder(), "logs");
            // As with failure reports, the success report is skipped without a log entry if the
            // folder cannot be created.
            if (!logsDir.exists() && !logsDir.mkdirs()) {
                return;
            }
            File report = PathSecurity.resolve(logsDir, modelName + "-import-report.txt");
            String content = "Model imported: " + modelName + "\n"
                    + "Source file: " + fileName + "\n"
                    + "Elements: " + template.getElementsAfterOptimization() + "\n"
                    + "Elements before optimization: " + template.getElementsBeforeOptimization() + "\n"
                    + "Palette: " + template.getPalette() + "\n"
                    + "Bounds: " + template.getBoundsWidth() + " x " + template.getBoundsHeight()
                    + " x " + template.getBoundsDepth() + "\n"
                    + "Spawn with: /3dholo create <name> " + modelName + "\n";
            Files.writeString(report.toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not write import report for " + modelName, e);
        }
    }

    private boolean hasAnyExtension(String name, Set<String> formats) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Matching ignores case and requires the dot, so model.OBJ matches obj, but a file named
        // just obj does not.
        return formats.stream().anyMatch(format -> lower.endsWith("." + format));
    }

    private String extensionOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Returns the text after the last dot in lower case, or an empty string when there is no
        // dot, e.g. scene.tar.GZ gives gz.
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Fehlermeldung für erkannte, aber nicht unterstützte sowie für unbekannte Formate.
     */
    private String unsupportedFormatMessage(String format) {
        // The three recognized formats get a message that explains they are known but not parsed;
        // any other extension, including an empty one, gets the generic message.
        if (RECOGNIZED_UNSUPPORTED_FORMATS.contains(format)) {
            return "The ." + format
                    + " format is recognized but not supported yet: this version has no "
                    + "mesh parser/voxelizer for it. Supported formats: .bbmodel, "
                    + ".json, .obj.";
        }
        return "Unsupported file format: ." + format
                + ". Supported formats: .bbmodel, .json, .obj.";
    }
}
