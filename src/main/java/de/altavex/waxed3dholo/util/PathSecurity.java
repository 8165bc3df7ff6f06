package de.altavex.waxed3dholo.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public final class PathSecurity {
    private PathSecurity() {
    }

    /**
     * Resolves {@code fileName} inside {@code baseDirectory}, rejecting any
     * attempt to escape the directory (path traversal, absolute paths, drive
     * letters). Returns the resolved file.
     *
     * @throws SecurityException if the requested file would escape the directory
     */
    public static File resolve(File baseDirectory, String fileName) throws SecurityException {
        if (fileName == null || fileName.isBlank()) {
            throw new SecurityException("No file name given.");
        }
        // Rejected before any filesystem access. Any name containing "..", a leading slash or
        // backslash, or any colon is refused, so a harmless name like "a..b.yml" is refused too.
        if (fileName.contains("..")
                || fileName.startsWith("/")
                || fileName.startsWith("\\")
                || fileName.contains(":")) {
            throw new SecurityException("File name must not contain path separators or '..': " + fileName);
        }

        try {
            // toRealPath resolves symlinks in the base and throws IOException when the base is
            // missing, which sends control to the lexical fallback below.
            Path base = baseDirectory.toPath().toRealPath();
            Path resolved = base.resolve(fileName).normalize();
            // Path.startsWith compares whole name elements, so a sibling such as "base2" does not
            // count as inside "base".
            if (!resolved.startsWith(base)) {
                throw new SecurityException("Resolved path escapes the allowed directory: " + fileName);
            }
            return resolved.toFile();
        } catch (IOException e) {
            // Base directory may not exist yet; fall back to a lexical check.
            Path base = baseDirectory.toPath().normalize();
            Path resolved = base.resolve(fileName).normalize();
            if (!resolved.startsWith(base)) {
                throw new SecurityException("Resolved path escapes the allowed directory: " + fileName);
            }
            return resolved.toFile();
        }
    }
}
