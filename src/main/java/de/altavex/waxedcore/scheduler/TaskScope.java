/*
 * Groups scheduled work under one owner. ticket() registers a Ticket, and a task attaches its
 * cancel hook with bind. Each Ticket leaves the scope's set through complete or cancel. Closing
 * marks the scope closed, so no new tickets are issued and every ticket reports inactive. It then
 * cancels the tickets still pending, and each bound hook runs at most once.
 */
package de.altavex.waxedcore.scheduler;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Tracks scheduled tasks so closing the scope cancels every task still pending. */
public final class TaskScope implements AutoCloseable {
    private final Set<Ticket> tasks = new HashSet<>();
    private boolean closed;

    public synchronized Ticket ticket() {
        if (closed) {
            throw new IllegalStateException("Task scope is closed");
        }
        Ticket ticket = new Ticket();
        tasks.add(ticket);
        return ticket;
    }

    public synchronized boolean closed() {
        return closed;
    }

    public synchronized int size() {
        return tasks.size();
    }

    @Override
    public void close() {
        List<Ticket> pending;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            // The copy lets cancel remove tickets from the set during the loop, and the hooks run
            // after the lock is released.
            pending = List.copyOf(tasks);
        }
        RuntimeException error = null;
        for (Ticket ticket : pending) {
            try {
                ticket.cancel();
            } catch (RuntimeException failure) {
                // Every ticket is still attempted. The first failure is thrown at the end, with
                // later ones suppressed on it. An Error is not caught and stops the loop.
                if (error == null) {
                    error = failure;
                } else {
                    error.addSuppressed(failure);
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }

    public final class Ticket {
        private final AtomicBoolean active = new AtomicBoolean(true);
        private Runnable cancellation;
        private boolean cancellationRun;

        public synchronized void bind(Runnable cancel) {
            if (cancellation != null) {
                throw new IllegalStateException("Task already bound");
            }
            cancellation = Objects.requireNonNull(cancel);
            // A ticket already cancelled or completed before binding runs its hook at once, so a
            // late bind still gets cancelled.
            if (!active.get()) {
                cancelBound();
            }
        }

        private synchronized void cancelBound() {
            // cancellationRun keeps the hook to a single run when cancel and a late bind both
            // reach here.
            if (cancellation != null && !cancellationRun) {
                cancellationRun = true;
                cancellation.run();
            }
        }

        public boolean active() {
            return active.get() && !closed();
        }

        public void run(Runnable work, boolean repeating) {
            if (!active()) {
                return;
            }
            try {
                work.run();
            } catch (RuntimeException | Error failure) {
                try {
                    cancel();
                } catch (RuntimeException cancelError) {
                    failure.addSuppressed(cancelError);
                }
                throw failure;
            } finally {
                if (!repeating) {
                    complete();
                }
            }
        }

        public void complete() {
            active.set(false);
            synchronized (TaskScope.this) {
                tasks.remove(this);
            }
        }

        public void cancel() {
            // getAndSet lets only the first caller go on. complete, by contrast, removes the
            // ticket without running the hook.
            if (!active.getAndSet(false)) {
                return;
            }
            synchronized (TaskScope.this) {
                tasks.remove(this);
            }
            cancelBound();
        }
    }
}
