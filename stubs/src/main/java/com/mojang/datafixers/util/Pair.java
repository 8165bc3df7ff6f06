// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package com.mojang.datafixers.util;

public record Pair<F, S>(F first, S second) {
    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    @Override public String toString() {
        return first + "=" + second;
    }
}
