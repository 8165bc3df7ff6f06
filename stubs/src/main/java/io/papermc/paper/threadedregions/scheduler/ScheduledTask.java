// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
