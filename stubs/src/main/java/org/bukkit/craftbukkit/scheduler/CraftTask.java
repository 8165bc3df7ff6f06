// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * One scheduled piece of work: on the server thread (global, region or entity kind) it is due at
 * a tick; async tasks hold the pool's future instead.
 */
public final class CraftTask implements ScheduledTask {
    enum Kind { GLOBAL, REGION, ENTITY, ASYNC }

    final Plugin plugin;
    final Kind kind;
    final Consumer<ScheduledTask> body;
    final Runnable retired;
    final BooleanSupplier alive;
    final long period;
    final long seq;
    long due;
    volatile Future<?> future;
    private volatile boolean cancelled;

    CraftTask(Plugin plugin, Kind kind, Consumer<ScheduledTask> body, Runnable retired, BooleanSupplier alive, long due, long period, long seq) {
        this.plugin = plugin; this.kind = kind; this.body = body; this.retired = retired; this.alive = alive;
        this.due = due; this.period = period; this.seq = seq;
    }

    public boolean isCancelled() { return cancelled; }

    @Override public void cancel() {
        cancelled = true;
        var f = future;
        if (f != null) f.cancel(false);
    }

}
