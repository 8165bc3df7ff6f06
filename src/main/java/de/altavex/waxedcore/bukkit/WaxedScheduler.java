package de.altavex.waxedcore.bukkit;

import de.altavex.waxedcore.scheduler.TaskScope;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Wraps Paper's global, entity, region and async schedulers so every task is tracked by a ticket
 * from one TaskScope. Each method takes a ticket first, schedules the work wrapped in ticket.run,
 * and binds the task's cancel to the ticket. If scheduling throws, it cancels the ticket and
 * rethrows. pending reports how many tickets the scope holds, and close closes the scope.
 */
public final class WaxedScheduler implements AutoCloseable {
    private final Plugin owner;
    private final TaskScope scope = new TaskScope();

    public WaxedScheduler(Plugin owner) { this.owner = owner; }

    public TaskScope.Ticket global(Runnable work) {
        // Runs once, after one tick.
        return global(work, 1, 0);
    }

    public TaskScope.Ticket global(Runnable work, long delayTicks, long periodTicks) {
        TaskScope.Ticket ticket = scope.ticket();
        try {
            // A positive period schedules a fixed-rate task, and ticket.run receives true;
            // otherwise the task is one-shot and receives false. A delay of 0 or less becomes 1
            // tick.
            ScheduledTask task = periodTicks > 0
                    ? Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                    owner, scheduled -> ticket.run(work, true),
                    Math.max(1L, delayTicks), periodTicks)
                    : Bukkit.getGlobalRegionScheduler().runDelayed(
                    owner, scheduled -> ticket.run(work, false), Math.max(1L, delayTicks));
            // The ticket exists before scheduling so the lambda can capture it; binding afterwards
            // connects cancelling the ticket to cancelling the task.
            ticket.bind(task::cancel);
            return ticket;
        } catch (RuntimeException error) {
            // Cancelling keeps a failed schedule from staying counted among the pending tasks.
            ticket.cancel();
            throw error;
        }
    }

    public TaskScope.Ticket entity(Entity entity, Runnable work) {
        return entity(entity, work, () -> {});
    }

    public TaskScope.Ticket entity(Entity entity, Runnable work, Runnable retired) {
        TaskScope.Ticket ticket = scope.ticket();
        // Runs the retired callback and then completes the ticket, even if the callback throws.
        // Paper invokes it when the entity is removed before the task runs.
        Runnable abandon = () -> {
            try { retired.run(); } finally { ticket.complete(); }
        };
        try {
            ScheduledTask task = entity.getScheduler().run(owner, scheduled -> ticket.run(work, false), abandon);
            // A null task means Paper did not schedule it because the entity is already retired,
            // so retirement is handled at once.
            if (task == null) abandon.run();
            else ticket.bind(task::cancel);
            return ticket;
        } catch (RuntimeException error) {
            // On a scheduling failure, abandon still runs and any exception it throws is attached
            // as suppressed. The ticket is then cancelled and the original error rethrown.
            try {
                abandon.run();
            } catch (RuntimeException cleanup) {
                error.addSuppressed(cleanup);
            }
            ticket.cancel();
            throw error;
        }
    }

    public TaskScope.Ticket location(Location location, Runnable work) {
        TaskScope.Ticket ticket = scope.ticket();
        try {
            // The location is cloned so later changes by the caller cannot move the target region.
            ScheduledTask task = Bukkit.getRegionScheduler().run(
                    owner, location.clone(), scheduled -> ticket.run(work, false));
            ticket.bind(task::cancel);
            return ticket;
        } catch (RuntimeException error) {
            ticket.cancel();
            throw error;
        }
    }

    /** Async work must not mutate live entities or regional state directly. */
    public TaskScope.Ticket async(Runnable work) {
        TaskScope.Ticket ticket = scope.ticket();
        try {
            // Starts at once on the async pool, with no tick delay.
            ScheduledTask task = Bukkit.getAsyncScheduler().runNow(
                    owner, scheduled -> ticket.run(work, false));
            ticket.bind(task::cancel);
            return ticket;
        } catch (RuntimeException error) {
            ticket.cancel();
            throw error;
        }
    }

    public int pending() { return scope.size(); }
    @Override public void close() { scope.close(); }
}
