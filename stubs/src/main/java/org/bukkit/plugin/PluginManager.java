// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener under the plugin. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Runs the event's handlers by priority, skipping cancelled events where asked. */
    void callEvent(Event event);
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    void disablePlugin(Plugin plugin);
}
