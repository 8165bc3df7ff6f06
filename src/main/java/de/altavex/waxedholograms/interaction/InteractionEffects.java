/*
 * Validates, parses and applies per-hologram interaction data: click actions, sound specs, and
 * hover and click visual settings. Action and Visual reject bad values in their compact
 * constructors, so any instance that exists has passed the type, length and range checks. Sound
 * strings are checked by resolving them through soundSpec. actions reads stored lists of up to 16
 * entries and edit returns a changed immutable copy; Visual.parse and withHover rebuild visuals
 * from stored maps. sample turns hover progress and elapsed click time into a Motion; the numeric
 * helpers at the bottom parse any object's string form and enforce ranges or whole values.
 */
package de.altavex.waxedholograms.interaction;

import static java.lang.Math.PI;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.rint;
import static java.lang.Math.sin;

import de.altavex.waxedcore.bukkit.CompatibleApi;
import de.altavex.waxedcore.persistence.AsyncYamlStore;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class InteractionEffects {

    private InteractionEffects() {
    }

    public record Action(String type, String value) {
        public Action {
            // The type is lower-cased before any check, so "Message" and "message" are the same
            // action.
            type = type.toLowerCase(Locale.ROOT);
            if (!List.of("none", "message", "command", "sound", "page", "next", "previous").contains(type)) {
                throw new IllegalArgumentException("Unknown action: " + type);
            }
            // Values over 2048 characters or containing control characters such as newlines are
            // rejected for every type.
            if (value.length() > 2048 || value.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("Invalid action value");
            }
            // none, next and previous may have an empty value; the other four types need non-blank
            // text.
            if (List.of("command", "message", "sound", "page").contains(type) && value.isBlank()) {
                throw new IllegalArgumentException("Action value required");
            }
            if (type.equals("command")) {
                // Only one leading slash is removed after stripping, so "/say hi" is stored as
                // "say hi" and "//x" as "/x".
                value = value.strip().replaceFirst("^/", "");
                if (value.isBlank()) {
                    throw new IllegalArgumentException("Command required");
                }
            }
            if (type.equals("sound")) {
                // The sound spec is parsed only to validate it; the result is discarded and
                // resolved again when played.
                soundSpec(value);
            }
        }

        public Map<String, Object> encode() {
            // Uses the same type and value keys that actions reads back.
            return Map.of("type", type, "value", value);
        }
    }

    public record SoundSpec(Sound sound, float volume, float pitch) {
    }

    /**
     * Accepts both Minecraft-like names and Bukkit enum names.
     */
    public static Sound sound(String name) {
        Sound result = null;
        // The lower-cased name is tried as a namespaced key first; if that finds nothing, the
        // upper-cased name goes to the legacy lookup, whose IllegalArgumentException just leaves
        // the result null.
        NamespacedKey key = NamespacedKey.fromString(name.toLowerCase(Locale.ROOT));
        if (key != null) {
            result = CompatibleApi.sounds().get(key);
        }
        if (result == null) {
            try {
                result = CompatibleApi.legacySound(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // Resolved below.
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("Unknown sound: " + name);
        }
        return result;
    }

    /**
     * Parses <code>&lt;sound&gt; [volume] [pitch]</code> with strict ranges.
     */
    public static SoundSpec soundSpec(String value) {
        String[] parts = value.strip().split("\\s+");
        // Splitting stripped text on whitespace gives at least one element, so this check mainly
        // enforces the limit of three parts.
        if (parts.length < 1 || parts.length > 3) {
            throw new IllegalArgumentException("Sound: <sound> [volume 0..4] [pitch 0.5..2]");
        }
        Sound sound = sound(parts[0]);
        // Missing volume and pitch default to 1; "pling 2" gives volume 2 and pitch 1, while
        // "pling 5" fails the 0..4 range.
        float volume = (float) number(parts.length > 1 ? parts[1] : "1", 0, 4);
        float pitch = (float) number(parts.length > 2 ? parts[2] : "1", 0.5, 2);
        return new SoundSpec(sound, volume, pitch);
    }

    /**
     * Plays only for the given player.
     */
    public static void play(Player player, Location at, String value) {
        SoundSpec spec = soundSpec(value);
        player.playSound(at, spec.sound(), spec.volume(), spec.pitch());
    }

    public static List<String> sounds() {
        var names = new java.util.ArrayList<String>();
        for (Sound sound : CompatibleApi.sounds()) {
            // Keys are rendered as namespace:key strings and then sorted in natural order by the
            // null comparator.
            names.add(sound.getKey().toString());
        }
        names.sort(null);
        return names;
    }

    /**
     * Reads actions as a list with legacy fallback.
     */
    public static List<Action> actions(Object raw, String type, String value) {
        if (raw == null) {
            // With no stored list, the single legacy type and value pair is used, or an empty list
            // when that type is none.
            return type.equals("none") ? List.of() : List.of(new Action(type, value));
        }
        // Anything other than a list, or a list longer than 16, is rejected before any entry is
        // parsed.
        if (!(raw instanceof List<?> list) || list.size() > 16) {
            throw new IllegalArgumentException("Actions must be a list of at most 16 entries");
        }
        var result = new java.util.ArrayList<Action>();
        for (Object item : list) {
            Map<String, Object> m = AsyncYamlStore.map(item);
            Action action = new Action(
                    String.valueOf(m.getOrDefault("type", "none")),
                    String.valueOf(m.getOrDefault("value", "")));
            // Entries of type none, including those missing a type, are validated but dropped, so
            // the result can be shorter than the stored list.
            if (!action.type().equals("none")) {
                result.add(action);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Applies one deterministic add, remove, or clear operation to an action list.
     */
    public static List<Action> edit(List<Action> original, String operation, String[] args) {
        var result = new java.util.ArrayList<>(original);
        switch (operation) {
            case "add" -> {
                if (args.length < 1) {
                    throw new IllegalArgumentException("actions add <type> [value]");
                }
                if (result.size() >= 16) {
                    throw new IllegalArgumentException("Maximum 16 actions");
                }
                // The remaining arguments are joined with single spaces as the value; "add message
                // Hello world" gives type message with value "Hello world".
                result.add(new Action(args[0], String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length))));
            }
            case "remove" -> {
                if (args.length != 1) {
                    throw new IllegalArgumentException("actions remove <1-based index>");
                }
                // Non-numeric input throws NumberFormatException, which is an
                // IllegalArgumentException like the other usage errors.
                int index = Integer.parseInt(args[0]);
                if (index < 1 || index > result.size()) {
                    throw new IllegalArgumentException("Action index out of range");
                }
                // The index shown to users is 1-based and is converted to 0-based here.
                result.remove(index - 1);
            }
            case "clear" -> {
                if (args.length != 0) {
                    throw new IllegalArgumentException("actions clear takes no arguments");
                }
                result.clear();
            }
            default -> throw new IllegalArgumentException("actions add|remove|clear|list");
        }
        return List.copyOf(result);
    }

    public record Motion(double scale, double lift, double forward, double shake) {
    }

    public record Visual(
            double scale,
            double lift,
            double forward,
            int ticks,
            String sound,
            String click,
            double strength,
            int clickTicks) {

        public Visual {
            // number is called only for its range check; the values are stored unchanged.
            number(scale, 1, 3);
            number(lift, -2, 2);
            number(forward, -2, 2);
            number(ticks, 1, 100);
            number(strength, 0, 0.5);
            number(clickTicks, 2, 60);
            if (!List.of("none", "press", "pop", "shake").contains(click)) {
                throw new IllegalArgumentException("Click animation: none, press, pop or shake");
            }
            // An empty sound means no hover sound and skips validation.
            if (!sound.isEmpty()) {
                soundSpec(sound);
            }
        }

        public static Visual defaults() {
            // Every default lies inside the ranges checked above.
            return new Visual(1, 0, 0, 4, "", "none", 0.15, 8);
        }

        /**
         * Missing keys fall back to the defaults() values; the ticks fields must be whole, so 4.0
         * becomes 4 while 4.5 throws.
         */
        public static Visual parse(Map<String, Object> hover, Map<String, Object> click) {
            return new Visual(
                    n(hover, "scale", 1),
                    n(hover, "lift", 0),
                    n(hover, "forward", 0),
                    (int) integer(hover, "ticks", 4),
                    String.valueOf(hover.getOrDefault("sound", "")),
                    String.valueOf(click.getOrDefault("type", "none")),
                    n(click, "strength", 0.15),
                    (int) integer(click, "ticks", 8));
        }

        public Map<String, Object> hoverMap() {
            return Map.of("scale", scale, "lift", lift, "forward", forward, "ticks", ticks, "sound", sound);
        }

        public Map<String, Object> clickMap() {
            return Map.of("type", click, "strength", strength, "ticks", clickTicks);
        }

        public Visual withHover(String key, String value) {
            var m = new java.util.HashMap<String, Object>(hoverMap());
            if (!m.containsKey(key)) {
                throw new IllegalArgumentException("Hover setting: scale, lift, forward, ticks, sound");
            }
            // The text none clears the hover sound. Values go through parse and are validated like
            // stored data, so withHover("scale", "5") fails the 1..3 range.
            m.put(key, value.equals("none") ? "" : value);
            return parse(m, clickMap());
        }

        public Visual withClick(String type, double strength, int ticks) {
            return new Visual(scale, lift, forward, this.ticks, sound, type, strength, ticks);
        }

        public Motion sample(double hover, double elapsed) {
            double f = max(0, min(1, hover));
            // Hover progress is clamped to 0..1 and eased with 3f²−2f³; f = 0.5 stays 0.5, and f =
            // 0.25 becomes 0.15625.
            f = f * f * (3 - 2 * f);
            double t = elapsed / clickTicks;
            // The click pulse is a half sine over clickTicks and is zero outside it; with
            // clickTicks 8 and elapsed 4, t = 0.5 and pulse = 1.
            double pulse = t >= 0 && t < 1 ? sin(PI * t) : 0;
            double size = 1 + (scale - 1) * f, depth = forward * f, shake = 0;
            switch (click) {
                case "press" -> {
                    // press with strength 0.15 at full pulse shrinks size by 15% and pulls depth
                    // back by 0.15.
                    size *= 1 - strength * pulse;
                    depth -= strength * pulse;
                }
                case "pop" -> size *= 1 + strength * pulse;
                // Shake runs two full sine cycles within the click, with amplitude strength * 30
                // (4.5 for strength 0.15) fading linearly to zero.
                case "shake" -> shake = t >= 0 && t < 1 ? sin(t * 4 * PI) * strength * 30 * (1 - t) : 0;
                default -> {
                }
            }
            // Lift follows only the eased hover value and is not affected by the click.
            return new Motion(size, lift * f, depth, shake);
        }
    }

    private static double n(Map<String, Object> m, String key, double fallback) {
        // Accepts numbers or numeric strings through toString; non-numeric text throws
        // NumberFormatException.
        return Double.parseDouble(m.getOrDefault(key, fallback).toString());
    }

    private static double integer(Map<String, Object> m, String key, int fallback) {
        double n = n(m, key, fallback);
        // The whole-number check compares against rint, so 3.0 passes and 3.5 throws; callers cast
        // the returned double.
        if (n != rint(n)) {
            throw new IllegalArgumentException(key + " must be an integer");
        }
        return n;
    }

    private static double number(Object value, double min, double max) {
        double n = Double.parseDouble(value.toString());
        // NaN and infinities are rejected explicitly, and both range bounds are inclusive.
        if (!Double.isFinite(n) || n < min || n > max) {
            throw new IllegalArgumentException("Value must be " + min + ".." + max);
        }
        return n;
    }

}
