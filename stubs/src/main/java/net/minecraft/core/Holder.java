// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.core;

/** A reference to a registered value. */
public record Holder<T>(T value) {
    @Override public String toString() {
        return String.valueOf(value);
    }
}
