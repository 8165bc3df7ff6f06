// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package io.papermc.paper.plugin.lifecycle.event;

/** Only passed through by the project; the stand-in server fires no lifecycle events. */
public interface LifecycleEventManager<O> {
}
