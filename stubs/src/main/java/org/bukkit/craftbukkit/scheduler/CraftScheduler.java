// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * One queue of tasks for the server thread, run in tick order (then in the order they were
 * scheduled), and a small pool for async tasks. Global, region and entity schedulers all feed the
 * same queue; the server has one thread.
 */
public final class CraftScheduler {
    private final PriorityQueue<CraftTask> queue = new PriorityQueue<>(Comparator.<CraftTask>comparingLong(t -> t.due).thenComparingLong(t -> t.seq));
    private final Set<CraftTask> async = ConcurrentHashMap.newKeySet();
    private final ScheduledThreadPoolExecutor pool;
    private long seq;
    private volatile long tick;

    public final GlobalRegionScheduler global = new Global();
    public final RegionScheduler region = new Region();
    public final AsyncScheduler asyncScheduler = new Async();

    public CraftScheduler() {
        pool = new ScheduledThreadPoolExecutor(2, r -> { var t = new Thread(r, "Async Task Pool"); t.setDaemon(true); return t; });
        pool.setRemoveOnCancelPolicy(true);
    }

    public long currentTick() { return tick; }

    /** A new scheduler for one entity; it refuses work while {@code alive} answers false. */
    public EntityScheduler entity(BooleanSupplier alive) { return new EntityTasks(alive); }

    private synchronized CraftTask add(Plugin plugin, CraftTask.Kind kind, Consumer<ScheduledTask> body, Runnable retired, BooleanSupplier alive, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin may not be null");
        // This stub throws IllegalStateException here, where Paper throws
        // IllegalPluginAccessException for a disabled plug-in.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        // A delay of 0 or less becomes 1 here; Paper's global and entity schedulers reject such a
        // delay with IllegalArgumentException instead.
        var task = new CraftTask(plugin, kind, body, retired, alive, tick + Math.max(1L, delay), period, seq++);
        queue.add(task);
        return task;
    }

    /** Runs everything due at the next tick, on the calling thread. */
    public void tick() {
        long now;
        synchronized (this) { now = ++tick; }
        while (true) {
            CraftTask task;
            synchronized (this) {
                task = queue.peek();
                if (task == null || task.due > now) return;
                queue.poll();
            }
            if (task.isCancelled()) continue;
            if (task.alive != null && !task.alive.getAsBoolean()) { task.cancel(); runRetired(task); continue; }
            try {
                task.body.accept(task);
            } catch (Throwable error) {
                log(task, error);
            }
            if (task.period > 0 && !task.isCancelled()) {
                synchronized (this) { task.due = now + Math.max(1L, task.period); queue.add(task); }
            } else task.cancel();
        }
    }

    private void runRetired(CraftTask task) {
        if (task.retired == null) return;
        try { task.retired.run(); } catch (Throwable error) { log(task, error); }
    }

    /** Runs the retired callbacks of the entity's waiting tasks (the entity has left the world). */
    public void retire(BooleanSupplier alive) {
        List<CraftTask> gone = new ArrayList<>();
        synchronized (this) {
            for (var task : queue) if (task.alive == alive) gone.add(task);
            queue.removeAll(gone);
        }
        gone.sort(Comparator.comparingLong(t -> t.seq));
        for (var task : gone) if (!task.isCancelled()) { task.cancel(); runRetired(task); }
    }

    /** Cancels every task of the plug-in and of its modules. */
    public void cancelAll(Plugin plugin) { cancel(task -> org.bukkit.craftbukkit.CraftPluginManager.owns(plugin, task.plugin)); }

    /** Cancels the plug-in's own tasks of one kind. */
    private void cancel(Plugin plugin, CraftTask.Kind kind) { cancel(task -> task.plugin == plugin && task.kind == kind); }

    private void cancel(Predicate<CraftTask> which) {
        List<CraftTask> all;
        synchronized (this) { all = new ArrayList<>(queue); }
        all.addAll(async);
        for (var task : all) if (which.test(task)) task.cancel();
        synchronized (this) { queue.removeIf(CraftTask::isCancelled); }
        async.removeIf(CraftTask::isCancelled);
    }

    /** Waits until the async pool has no running or waiting one-shot work (for tests). */
    public void awaitAsync() {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) return;
            try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    public void shutdown() {
        synchronized (this) { queue.clear(); }
        pool.shutdownNow();
    }

    private static void log(CraftTask task, Throwable error) {
        task.plugin.getLogger().log(Level.SEVERE, "Task for " + task.plugin.getName() + " generated an exception", error);
    }

    /** Runs the body once on the pool, now. */
    private CraftTask asyncTask(Plugin plugin, Consumer<ScheduledTask> body) {
        // Throws IllegalStateException for a disabled plug-in, where Paper throws
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        CraftTask task;
        synchronized (this) { task = new CraftTask(plugin, CraftTask.Kind.ASYNC, body, null, null, 0, 0, seq++); }
        async.add(task);
        task.future = pool.submit(() -> {
            if (task.isCancelled()) return;
            try { task.body.accept(task); } catch (Throwable error) { log(task, error); }
            async.remove(task);
        });
        return task;
    }

    private final class Global implements GlobalRegionScheduler {
        @Override public void execute(Plugin plugin, Runnable run) { add(plugin, CraftTask.Kind.GLOBAL, t -> run.run(), null, null, 1, 0); }
        @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return add(plugin, CraftTask.Kind.GLOBAL, task, null, null, 1, 0); }
        @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) { return add(plugin, CraftTask.Kind.GLOBAL, task, null, null, delay, 0); }
        @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
            if (period < 1) throw new IllegalArgumentException("Period must be at least 1 tick");
            return add(plugin, CraftTask.Kind.GLOBAL, task, null, null, delay, period);
        }
        @Override public void cancelTasks(Plugin plugin) { cancel(plugin, CraftTask.Kind.GLOBAL); }
    }

    private final class Region implements RegionScheduler {
        @Override public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) { add(plugin, CraftTask.Kind.REGION, t -> run.run(), null, null, 1, 0); }
        @Override public void execute(Plugin plugin, Location location, Runnable run) { add(plugin, CraftTask.Kind.REGION, t -> run.run(), null, null, 1, 0); }
        @Override public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) { return add(plugin, CraftTask.Kind.REGION, task, null, null, 1, 0); }
    }

    private final class Async implements AsyncScheduler {
        @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return asyncTask(plugin, task); }
        @Override public void cancelTasks(Plugin plugin) { cancel(plugin, CraftTask.Kind.ASYNC); }
    }

    private final class EntityTasks implements EntityScheduler {
        private final BooleanSupplier alive;
        EntityTasks(BooleanSupplier alive) { this.alive = alive; }

        private ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
            if (!alive.getAsBoolean()) return null;
            return add(plugin, CraftTask.Kind.ENTITY, task, retired, alive, delay, period);
        }
        @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) { return schedule(plugin, task, retired, 1, 0); }
        @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) { return schedule(plugin, task, retired, delay, 0); }
        @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
            if (period < 1) throw new IllegalArgumentException("Period must be at least 1 tick");
            return schedule(plugin, task, retired, delay, period);
        }
    }
}
