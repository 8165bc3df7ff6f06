// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-ins by name, and events: registerEvents finds the listener's @EventHandler methods and
 * registers each into its event's HandlerList; callEvent runs them by priority.
 */
public final class CraftPluginManager implements PluginManager {
    private final CraftServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    CraftPluginManager(CraftServer server) { this.server = server; }

    void add(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin); }

    /** True when registered is target itself or one of its modules (a Plugin whose owner() is target). */
    public static boolean owns(Plugin target, Plugin registered) {
        if (registered == target) return true;
        if (registered == null) return false;
        try {
            Method owner = registered.getClass().getMethod("owner");
            return owner.getReturnType() != void.class && owner.invoke(registered) == target;
        } catch (ReflectiveOperationException | RuntimeException notModule) {
            return false;
        }
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }
    @Override public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // Paper throws IllegalPluginAccessException here; this stub throws IllegalStateException,
        // so a catch for the Paper type misses it.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        // Public handlers (inherited too) and the class's own others; an overridden handler counts once.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            handlers(method.getParameterTypes()[0].asSubclass(Event.class))
                    .register(new RegisteredListener(listener, method, plugin, handler.priority(), handler.ignoreCancelled()));
        }
    }

    /** The event class's (or the nearest superclass's) static getHandlerList(). */
    private static HandlerList handlers(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) { m.setAccessible(true); return (HandlerList) m.invoke(null); }
            } catch (NoSuchMethodException next) {
                // try the superclass
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot read handler list of " + c.getName(), failure);
            }
        }
        // Paper reports a missing handler list with IllegalPluginAccessException, not
        // IllegalArgumentException.
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    /**
     * No thread check is made here, while Paper throws IllegalStateException when an asynchronous
     * event is called on the main thread or a synchronous one off it.
     */
    @Override public void callEvent(Event event) {
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) continue;
            try {
                listener.callEvent(event);
            } catch (Throwable failure) {
                listener.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + listener.getPlugin().getName(), failure);
            }
        }
    }

    void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) return;
        server.log("Enabling " + plugin.getName());
        try {
            java.setEnabled(true);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) return;
        server.log("Disabling " + plugin.getName());
        try {
            java.setEnabled(false);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        server.scheduler().cancelAll(plugin);
        server.services().unregisterAll(plugin);
        // Also what its modules registered under their own names.
        for (HandlerList list : HandlerList.getHandlerLists())
            for (RegisteredListener l : list.getRegisteredListeners()) if (owns(plugin, l.getPlugin())) HandlerList.unregisterAll(l.getPlugin());
    }

    void disableAll() {
        var all = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(all);
        for (Plugin plugin : all) disablePlugin(plugin);
    }
}
