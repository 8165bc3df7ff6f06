/*
 * Caches values loaded asynchronously by key, so concurrent requests for the same key share one
 * load. get answers from an unexpired entry, otherwise joins the load in flight for that key,
 * otherwise starts a load through the supplied loader. complete stores a successful value with an
 * expiry taken from the injected clock and finishes the shared promise. Both maps are guarded by
 * the instance monitor. close clears everything and cancels loads still waiting.
 */
package de.altavex.waxedcore.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Thread-safe request coalescing cache. */
public final class AsyncCache<K, V> implements AutoCloseable {
    /**
     * expires is an absolute clock reading; an entry is live while it is strictly greater than the
     * current reading.
     */
    private record Cached<V>(V value, long expires) {}

    /**
     * Insertion order lets eviction drop the oldest stored entry first; reads do not change that
     * order.
     */
    private final Map<K, Cached<V>> cache = new LinkedHashMap<>();
    /**
     * One promise per key with a load in flight; its size is also bounded by capacity.
     */
    private final Map<K, CompletableFuture<V>> pending = new HashMap<>();
    private final int capacity;
    private final long ttl;
    private final LongSupplier clock;
    private boolean closed;

    public AsyncCache(int capacity, long ttlMillis, LongSupplier clock) {
        if (capacity < 1 || ttlMillis < 1) throw new IllegalArgumentException("Invalid cache bounds");
        this.capacity = capacity;
        ttl = ttlMillis;
        this.clock = clock;
    }

    /**
     * A loader whose stage is already complete runs complete on this thread; the monitor is
     * reentrant and the promise is already registered, so that path also works.
     */
    public synchronized CompletionStage<V> get(K key, Supplier<? extends CompletionStage<V>> loader) {
        if (closed) return CompletableFuture.failedStage(new IllegalStateException("Cache closed"));
        Cached<V> hit = cache.get(key);
        // With ttl 1000 and a value stored at 5000, expires is 6000: a get at 5999 hits, and a get
        // at 6000 reloads.
        if (hit != null && hit.expires > clock.getAsLong())
            return CompletableFuture.completedStage(hit.value);
        // Drops an expired entry so a failed reload cannot leave it behind.
        cache.remove(key);
        CompletableFuture<V> existing = pending.get(key);
        // Callers get a minimal stage, so they cannot complete the shared promise themselves.
        if (existing != null) return existing.minimalCompletionStage();
        if (pending.size() >= capacity)
            return CompletableFuture.failedStage(new RejectedExecutionException("Lookup queue is full"));

        CompletableFuture<V> promise = new CompletableFuture<>();
        // Registered before the loader runs, so a synchronous completion finds this promise in
        // pending.
        pending.put(key, promise);
        try {
            loader.get().whenComplete((value, error) -> complete(key, promise, value, error));
        } catch (RuntimeException error) {
            // A loader that throws instead of returning a stage fails the promise the same way a
            // failed stage does.
            complete(key, promise, null, error);
        }
        return promise.minimalCompletionStage();
    }

    private void complete(K key, CompletableFuture<V> promise, V value, Throwable error) {
        synchronized (this) {
            // The identity check ignores a completion whose promise is no longer the registered
            // one.
            if (pending.get(key) != promise) return;
            pending.remove(key);
            if (closed) error = new CancellationException("Cache closed");
            // A null result is turned into a failure, so the cache never stores null and a
            // non-null hit is always a real value.
            if (error == null && value == null) error = new IllegalStateException("Lookup returned no result");
            if (error == null) {
                while (cache.size() >= capacity) cache.remove(cache.keySet().iterator().next());
                // With capacity 2 holding A then B, storing C first evicts A.
                cache.put(key, new Cached<>(value, clock.getAsLong() + ttl));
            }
        }
        // The promise is completed after the synchronized block is left.
        if (error == null) promise.complete(value);
        else promise.completeExceptionally(error);
    }

    public synchronized int size() { return cache.size(); }

    @Override
    public void close() {
        List<CompletableFuture<V>> futures;
        synchronized (this) {
            closed = true;
            cache.clear();
            futures = List.copyOf(pending.values());
            pending.clear();
        }
        // Cancellation runs on the copied list, outside the lock.
        futures.forEach(f -> f.completeExceptionally(new CancellationException("Cache closed")));
    }
}
