// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.protocol;

/** A game packet; the stand-in packets print themselves through toString. */
public interface Packet {
}
