// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
