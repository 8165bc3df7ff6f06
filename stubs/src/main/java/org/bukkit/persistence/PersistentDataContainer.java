// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Implemented by the stand-in runtime in org.bukkit.craftbukkit. */
public interface PersistentDataContainer {
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
}
