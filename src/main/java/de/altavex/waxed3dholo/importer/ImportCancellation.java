package de.altavex.waxed3dholo.importer;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CancellationException;

/**
 * Lets an operator cancel a model import from another thread.
 *
 * <p>Parsers call {@link #check()} while iterating; a cancelled import fails
 * with {@link CancellationException} instead of producing a result. Commit
 * and cancel are mutually exclusive under a lock, so a cancelled import is
 * never committed.
 */
public final class ImportCancellation {

    /**
     * Per-thread, so check() needs no parameter. enter() must run on the parsing thread, and
     * leave() must follow so a later task on a reused thread does not see this token.
     */
    private static final ThreadLocal<ImportCancellation> CURRENT = new ThreadLocal<>();

    /**
     * Volatile so check() on the import thread sees a cancel() from another thread without taking
     * the lock.
     */
    private volatile boolean cancelled;
    /**
     * Read and written only under this token's monitor, in cancel() and in promote(), which locks
     * the same object.
     */
    private boolean committed;

    /**
     * Cancels the import. Returns {@code false} if it can no longer be
     * cancelled — already cancelled, or committed to disk.
     */
    public synchronized boolean cancel() {
        if (committed || cancelled) {
            return false;
        }
        cancelled = true;
        return true;
    }

    /** Binds this token to the calling thread for {@link #check()} calls. */
    static void enter(ImportCancellation token) {
        CURRENT.set(token);
    }

    /** Unbinds the token from the calling thread. */
    static void leave() {
        CURRENT.remove();
    }

    /**
     * Throws if the calling thread's import was cancelled or interrupted.
     * Safe to call from any parser, with or without a bound token.
     */
    public static void check() {
        ImportCancellation token = CURRENT.get();
        // An interrupt also cancels. isInterrupted() leaves the interrupt flag set.
        if (Thread.currentThread().isInterrupted() || (token != null && token.cancelled)) {
            throw new CancellationException("Import cancelled.");
        }
    }

    /**
     * Moves {@code temporary} over {@code destination} unless the token was
     * cancelled first. After promotion the import can no longer be cancelled.
     */
    public static void promote(Path temporary, Path destination) throws IOException {
        ImportCancellation token = CURRENT.get();
        // With no bound token the move goes ahead unconditionally and cannot be cancelled.
        if (token == null) {
            move(temporary, destination);
            return;
        }
        // Shares the monitor with cancel(). A cancel that comes first makes check() throw before
        // anything moves; one that comes later finds committed set and returns false.
        synchronized (token) {
            check();
            move(temporary, destination);
            // Set only after the move succeeds. If the move throws, the import can still be
            // cancelled.
            token.committed = true;
        }
    }

    private static void move(Path temporary, Path destination) throws IOException {
        try {
            // Tries an atomic replacement first. File systems that cannot do one get a plain
            // replacing move, which is not atomic.
            Files.move(
                    temporary,
                    destination,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
