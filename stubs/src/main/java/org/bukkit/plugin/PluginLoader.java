// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.plugin;

/** Only named as a return type; the stand-in server loads plug-ins without loader objects. */
public interface PluginLoader {
}
