/*
 * Subclass of WaxedNpcPlugin that passes its owning JavaPlugin straight through.
 */
package de.altavex.waxednpc;

import org.bukkit.plugin.java.JavaPlugin;

public final class WaxedNpcPluginV116 extends WaxedNpcPlugin {

    public WaxedNpcPluginV116(JavaPlugin owner) {
        super(owner);
    }

}
