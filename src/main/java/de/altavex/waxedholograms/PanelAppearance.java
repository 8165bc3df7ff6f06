/*
 * Turns the merged display settings of a panel or element into an immutable appearance and applies
 * it to text. parse overlays element settings on panel settings, normalizes font aliases and
 * checks each value through the shared PanelDefinition readers, throwing IllegalArgumentException
 * on bad input. flags packs shadow, see-through and alignment into a byte of PacketHologram style
 * bits, and text adds the font, a black shadow and a per-tick rainbow to a Component.
 */
package de.altavex.waxedholograms;

import de.altavex.waxedcore.bukkit.CompatibleText;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

/**
 * background is the packed int from background(), glowColor a 24-bit RGB value, brightness -1 or
 * 0..15, and updateTicks the configured interval in seconds times 20.
 */
record PanelAppearance(String font, int background, boolean shadow, boolean blackShadow, boolean seeThrough,
        String alignment, boolean glow, int glowColor, boolean rainbow, int brightness, int lineWidth,
        double opacity, float shadowRadius, float shadowStrength, int updateTicks) {

    /**
     * User-facing setting names; key() folds these and their aliases into the keys that parse
     * reads.
     */
    static final List<String> SETTINGS = List.of("font", "background", "textshadow", "blackshadow", "shadowcolor",
            "seethrough", "textalignment", "glow", "glowcolor", "rainbow", "brightness", "linewidth", "opacity",
            "shadowradius", "shadowstrength", "updatetextinterval");

    static String key(String input) {
        // Case, dashes and underscores are dropped before matching, so "Text_Shadow" and
        // "text-shadow" both become "shadow"; unmatched input is only lowercased and keeps its
        // dashes.
        return switch (input.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "")) {
            case "textshadow", "shadow" -> "shadow";
            case "blackshadow", "shadowcolor" -> "black-shadow";
            case "seethrough" -> "see-through";
            case "textalignment", "alignment" -> "alignment";
            case "glowcolor" -> "glow-color";
            case "linewidth" -> "line-width";
            case "shadowradius" -> "shadow-radius";
            case "shadowstrength" -> "shadow-strength";
            case "updatetextinterval" -> "update-text-interval";
            default -> input.toLowerCase(Locale.ROOT);
        };
    }

    static boolean bool(Object value) {
        // Only true/on and false/off are accepted, in any case; a null value becomes the string
        // "null" and throws.
        return switch (String.valueOf(value).toLowerCase(Locale.ROOT)) {
            case "true", "on" -> true;
            case "false", "off" -> false;
            default -> throw new IllegalArgumentException("Use true/false or on/off");
        };
    }

    static String choice(Map<String, Object> map, String key, String fallback, String... allowed) {
        // The value is uppercased before the check, so "left" passes as LEFT, and the allowed
        // values must be given in uppercase.
        String value = PanelDefinition.str(map, key, fallback).toUpperCase(Locale.ROOT);
        if (!List.of(allowed).contains(value)) {
            throw new IllegalArgumentException(key + ": " + String.join(", ", allowed));
        }
        return value;
    }

    static int integer(Map<String, Object> map, String key, int fallback, int min, int max) {
        double value = PanelDefinition.num(map, key, fallback, min, max);
        // num has already checked the range, so this only rejects fractions such as 2.5.
        if (value != Math.rint(value)) {
            throw new IllegalArgumentException(key + " must be a whole number");
        }
        return (int) value;
    }

    static int background(String input) {
        String value = input.toLowerCase(Locale.ROOT);
        if (value.equals("default") || value.equals("none") || value.equals("transparent")) {
            // "default" yields the 1 << 30 value, while "none" and "transparent" yield 0.
            return value.equals("default") ? 1 << 30 : 0;
        }
        if (value.equals("black")) return 0xff000000;
        value = value.replaceFirst("^#", "");
        if (!value.matches("[0-9a-f]{6}|[0-9a-f]{8}")) {
            throw new IllegalArgumentException("Background: none, default, black, #RRGGBB or #AARRGGBB");
        }
        // Six digits get a full alpha byte, so #ff8800 becomes 0xffff8800; eight digits are read
        // unsigned, so alpha values above 7f do not overflow the parse.
        return value.length() == 6 ? 0xff000000 | (int) Long.parseLong(value, 16) : (int) Long.parseUnsignedLong(value, 16);
    }

    static PanelAppearance parse(Map<String, Object> panel, Map<String, Object> element) {
        // Element entries replace panel entries that have the same key.
        var m = new LinkedHashMap<String, Object>(panel);
        m.putAll(element);
        String font = PanelDefinition.str(m, "font", "");
        font = switch (font.toLowerCase(Locale.ROOT)) {
            case "default" -> "minecraft:default";
            case "uniform", "mono", "monospace" -> "minecraft:uniform";
            case "alt" -> "minecraft:alt";
            case "illager", "illageralt" -> "minecraft:illageralt";
            default -> font;
        };
        // Key.key is called here only to reject an invalid font key before the appearance is
        // built.
        if (!font.isEmpty()) Key.key(font);
        boolean black = bool(m.getOrDefault("black-shadow", false));
        String brightness = String.valueOf(m.getOrDefault("brightness", -1));
        // The literal "default" is mapped to -1 first, because the numeric read would reject it.
        int light = brightness.equalsIgnoreCase("default") ? -1 : integer(m, "brightness", -1, -1, 15);
        return new PanelAppearance(font, background(PanelDefinition.str(m, "background", "none")),
                bool(m.getOrDefault("shadow", true)), black, bool(m.getOrDefault("see-through", false)),
                choice(m, "alignment", "CENTER", "LEFT", "CENTER", "RIGHT"),
                bool(m.getOrDefault("glow", false)), PanelDefinition.rgb(PanelDefinition.str(m, "glow-color", "#ffaa00")),
                bool(m.getOrDefault("rainbow", false)), light, integer(m, "line-width", 4096, 1, 16384),
                PanelDefinition.num(m, "opacity", 1, 0, 1), (float) PanelDefinition.num(m, "shadow-radius", 0, 0, 64),
                (float) PanelDefinition.num(m, "shadow-strength", 0, 0, 1),
                integer(m, "update-text-interval", 1, 1, 86400) * 20);
    }

    // Text display flag bits: shadow, see-through and alignment
    byte flags() {
        // CENTER, or any alignment other than LEFT or RIGHT, contributes no alignment bit.
        return (byte) ((shadow ? PacketHologram.STYLE_SHADOW : 0) | (seeThrough ? PacketHologram.STYLE_SEE_THROUGH : 0)
                | (alignment.equals("LEFT") ? PacketHologram.STYLE_ALIGN_LEFT : alignment.equals("RIGHT") ? PacketHologram.STYLE_ALIGN_RIGHT : 0));
    }

    Component text(Component text, long tick) {
        if (!font.isEmpty()) text = text.font(Key.key(font));
        if (blackShadow) text = shadow(text);
        if (rainbow) {
            // A one-element array acts as a counter that the replacement lambda can increment.
            int[] character = {0};
            // Each matched character shifts the hue by 0.06 from a base that cycles every 60
            // ticks, so at tick 30 the third character gets hue 0.5 + 2 * 0.06 = 0.62. The mask
            // drops the alpha byte that HSBtoRGB returns.
            text = text.replaceText(builder -> builder.match(".").replacement((match, part) ->
                    part.color(TextColor.color(Color.HSBtoRGB((tick % 60) / 60f + character[0]++ * 0.06f,
                            1, 1) & 0xffffff))));
        }
        return text;
    }

    private static Component shadow(Component text) {
        return CompatibleText.shadow(text, 0xff000000);
    }
}
