package de.altavex.waxedcore.persistence;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * One {@code <name>.yml} per entry in a folder. Loading and every write run in order on one
 * background thread, so an update's read-modify-write cannot interleave with another.
 */
public final class AsyncYamlStore<T> implements AutoCloseable {
    /** Maps an entry to and from plain YAML data. decode may throw to reject a file. */
    public interface Codec<T> {
        Map<String, Object> encode(T value);

        T decode(Map<String, Object> raw);
    }

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");
    private final Path folder;
    private final Codec<T> codec;
    private final ExecutorService executor;
    private final Map<String, T> values = new ConcurrentHashMap<>();
    private final Map<String, String> errors = new ConcurrentHashMap<>();
    private final CompletableFuture<Void> ready;
    private volatile Thread worker;

    public AsyncYamlStore(Path folder, Codec<T> codec) {
        this.folder = folder;
        this.codec = codec;
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "WaxedStudio YAML " + folder.getFileName());
            thread.setDaemon(true);
            return worker = thread;
        });
        this.ready = CompletableFuture.runAsync(this::load, executor);
    }

    /** Completes once the folder has been read; fails if the folder itself cannot be read. */
    public CompletableFuture<Void> ready() {
        return ready;
    }

    /** Entry name to the reason its file was not loaded. */
    public Map<String, String> errors() {
        return Map.copyOf(errors);
    }

    public Set<String> names() {
        requireLoaded();
        return Set.copyOf(values.keySet());
    }

    public T get(String name) {
        requireLoaded();
        T value = values.get(name);
        if (value == null) throw new IllegalArgumentException("Not found: " + name);
        return value;
    }

    /**
     * The operator sees the current value (null when absent) and returns the new one; null deletes
     * the entry and its file. The stage holds the value as stored, read back through the codec.
     */
    public CompletableFuture<T> update(String name, UnaryOperator<T> operator) {
        try {
            return CompletableFuture.supplyAsync(() -> write(name(name), operator), executor);
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    private T write(String name, UnaryOperator<T> operator) {
        if (!loaded()) throw new IllegalStateException("Store failed to load: " + folder);
        // A file that failed to load is kept rather than overwritten from an empty value.
        if (errors.containsKey(name)) throw new IllegalStateException("Entry " + name + " failed to load; repair " + file(name));
        T next = operator.apply(values.get(name));
        if (next == null) {
            try {
                Files.deleteIfExists(file(name));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            values.remove(name);
            return null;
        }
        Map<String, Object> raw = plain(codec.encode(next));
        T stored = codec.decode(map(raw));
        AtomicYaml.write(file(name), dumper().dump(raw));
        values.put(name, stored);
        return stored;
    }

    private void load() {
        try {
            Files.createDirectories(folder);
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(".yml")).toList()) {
                    String fileName = file.getFileName().toString(), name = fileName.substring(0, fileName.length() - 4);
                    try {
                        Object raw = new Yaml(new SafeConstructor(new LoaderOptions())).load(Files.readString(file, StandardCharsets.UTF_8));
                        values.put(name(name), codec.decode(map(raw)));
                    } catch (Exception failure) {
                        errors.put(name, (failure.getMessage() == null ? failure.toString() : failure.getMessage()).replaceAll("\\s+", " ").strip());
                    }
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException("Cannot read " + folder, error);
        }
    }

    /** True once the folder was read. Writes queue behind the load, so they see ready completed. */
    private boolean loaded() {
        return ready.isDone() && !ready.isCompletedExceptionally();
    }

    private void requireLoaded() {
        if (!loaded()) throw new IllegalStateException("Store is still loading: " + folder);
    }

    private Path file(String name) {
        return folder.resolve(name + ".yml");
    }

    /** Letters, digits, '_' and '-' only, so a name is always a plain file name. */
    public static String name(String name) {
        if (name == null || !NAME.matcher(name).matches())
            throw new IllegalArgumentException("Invalid name '" + name + "': use letters, digits, _ or -");
        return name;
    }

    /** Copies a Map or ConfigurationSection, nested ones included, into a mutable map. */
    public static Map<String, Object> map(Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (value instanceof ConfigurationSection section) {
            for (String key : section.getKeys(false)) result.put(key, nested(section.get(key)));
        } else if (value instanceof Map<?, ?> source) {
            source.forEach((key, item) -> result.put(String.valueOf(key), nested(item)));
        } else {
            throw new IllegalArgumentException("Expected a section but found " + (value == null ? "nothing" : value.getClass().getSimpleName()));
        }
        return result;
    }

    private static Object nested(Object value) {
        return value instanceof Map<?, ?> || value instanceof ConfigurationSection ? map(value) : value;
    }

    /** Reduces encoded data to what YAML writes natively: maps, lists, strings, numbers, booleans. */
    private static Map<String, Object> plain(Map<String, Object> raw) {
        Map<String, Object> result = new LinkedHashMap<>();
        raw.forEach((key, value) -> result.put(key, plainValue(value)));
        return result;
    }

    private static Object plainValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        if (value instanceof Map<?, ?> || value instanceof ConfigurationSection) return plain(map(value));
        if (value instanceof Collection<?> items) {
            List<Object> list = new ArrayList<>(items.size());
            for (Object item : items) list.add(plainValue(item));
            return list;
        }
        if (value instanceof Enum<?> constant) return constant.name();
        return value.toString();
    }

    private static Yaml dumper() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options);
    }

    /** Pending writes still run; waits up to 10 seconds for them, unless called from the store's own thread. */
    @Override
    public void close() {
        executor.shutdown();
        if (Thread.currentThread() == worker) return;
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
