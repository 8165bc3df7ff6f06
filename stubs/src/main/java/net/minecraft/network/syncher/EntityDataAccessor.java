// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.syncher;

/** The metadata index of one entity data value and its serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
