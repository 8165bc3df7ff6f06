// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.persistence;

/** How a value is stored in a PersistentDataContainer. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
        @Override public String toString() { return "STRING"; }
    };
}
