package de.altavex.waxedcore.persistence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Imports an old plug-in folder into the new one without overwriting anything. */
public final class LegacyDirectoryMigration {
    private LegacyDirectoryMigration() {
    }

    /** Checks one legacy file before it is copied. */
    @FunctionalInterface
    public interface Validator {
        void validate(Path file) throws IOException;
    }

    /**
     * Copies every file under legacy that target lacks, keeping relative paths. All files are
     * validated before the first copy, so a bad file leaves target unchanged. A missing legacy
     * folder does nothing. Returns the copied target files.
     */
    public static List<Path> migrate(Path legacy, Path target, Validator validator) throws IOException {
        if (!Files.isDirectory(legacy)) return List.of();
        List<Path> pending = new ArrayList<>();
        try (Stream<Path> files = Files.walk(legacy)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator)
                if (!Files.exists(target.resolve(legacy.relativize(file).toString()))) pending.add(file);
        }
        for (Path file : pending) validator.validate(file);
        List<Path> copied = new ArrayList<>();
        for (Path file : pending) {
            Path destination = target.resolve(legacy.relativize(file).toString());
            Files.createDirectories(destination.toAbsolutePath().getParent());
            // Copied under a temp name first, so an interrupted copy never looks like a real file.
            Path temp = destination.resolveSibling(destination.getFileName() + ".migrating");
            Files.copy(file, temp, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            Files.move(temp, destination, StandardCopyOption.ATOMIC_MOVE);
            copied.add(destination);
        }
        return List.copyOf(copied);
    }
}
