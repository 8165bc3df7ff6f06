// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Services by type; load answers the one of highest priority (the earliest among equals). */
public final class CraftServicesManager implements ServicesManager {
    private record Entry(Class<?> type, Object provider, Plugin plugin, ServicePriority priority, long order) {}

    private final List<Entry> entries = new ArrayList<>();
    private long order;

    @Override public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        entries.add(new Entry(service, provider, plugin, priority, order++));
    }

    @Override public synchronized <T> T load(Class<T> service) {
        return entries.stream().filter(e -> e.type == service)
                .max(Comparator.<Entry>comparingInt(e -> e.priority.ordinal()).thenComparingLong(e -> -e.order))
                .map(e -> service.cast(e.provider)).orElse(null);
    }

    @Override public synchronized void unregisterAll(Plugin plugin) {
        entries.removeIf(e -> CraftPluginManager.owns(plugin, e.plugin));
    }
}
