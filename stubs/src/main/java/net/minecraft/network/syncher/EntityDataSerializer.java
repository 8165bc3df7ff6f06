// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.syncher;

/** Writes one kind of entity data value; copy keeps snapshots apart from live values. */
public interface EntityDataSerializer<T> {
    T copy(T value);
}
