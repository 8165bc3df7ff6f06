// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    /** The provider registered for the service, or null. */
    <T> T load(Class<T> service);
    void unregisterAll(Plugin plugin);
}
