// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package io.papermc.paper.adventure;

import net.kyori.adventure.text.Component;

public final class PaperAdventure {
    private PaperAdventure() {
    }

    public static net.minecraft.network.chat.Component asVanilla(Component component) {
        return component == null ? null : new net.minecraft.network.chat.Component(component);
    }
}
