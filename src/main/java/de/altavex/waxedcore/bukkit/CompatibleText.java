package de.altavex.waxedcore.bukkit;

import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;

/**
 * Applies an ARGB shadow colour to an Adventure component and all its descendants when the running
 * Adventure exposes shadow colours. The needed methods are looked up reflectively once, at class
 * load. Without them, text is returned unchanged.
 */
public final class CompatibleText {
    private static final java.lang.reflect.Method FACTORY;
    private static final java.lang.reflect.Method APPLY;
    static {
        java.lang.reflect.Method factory = null;
        // Stays null if any lookup fails, so checking APPLY alone is enough to know whether
        // FACTORY can be used.
        java.lang.reflect.Method apply = null;
        try {
            Class<?> color = Class.forName("net.kyori.adventure.text.format.ShadowColor");
            Class<?> argb = Class.forName("net.kyori.adventure.util.ARGBLike");
            factory = color.getMethod("shadowColor", int.class);
            apply = Component.class.getMethod("shadowColor", argb);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Component shadow colours are unavailable in this Adventure version; text is returned unchanged.
        }
        FACTORY = factory;
        APPLY = apply;
    }

    private CompatibleText() {}

    public static Component shadow(Component text, int argb) {
        if (APPLY == null) return text;
        try {
            // Builds the colour from the int and applies it to this node. It then replaces the
            // children with recursively shadowed copies of the original children, so every nested
            // part carries the same shadow.
            Component colored = (Component) APPLY.invoke(text, FACTORY.invoke(null, argb));
            return colored.children(text.children().stream()
                    .map(child -> shadow(child, argb))
                    .toList());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot apply component shadow", failure);
        }
    }
}
