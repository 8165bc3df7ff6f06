// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package net.minecraft.network.chat;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Native chat text, holding the Adventure component it was made from. */
public record Component(net.kyori.adventure.text.Component adventure) {
    @Override public String toString() {
        return PlainTextComponentSerializer.plainText().serialize(adventure);
    }
}
