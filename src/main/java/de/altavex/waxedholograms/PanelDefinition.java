/*
 * Parses and validates one panel's configuration map into a position transform, a display
 * appearance, keyframe animations and pages of interactive elements, throwing
 * IllegalArgumentException on any rule it breaks. The raw map is kept as a deep unmodifiable copy.
 * CODEC writes that copy back, and with() edits it. Each edit rebuilds a whole new definition from
 * the changed map, so every check runs again and existing instances never change. Animation.sample
 * interpolates keyframes with the static mix, lerp and color helpers, and the str, num, vec and
 * rgb readers are shared with PanelAppearance.
 */
package de.altavex.waxedholograms;

import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Rotation;
import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.Vec3;
import de.altavex.waxedholograms.interaction.InteractionEffects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class PanelDefinition {
    final Transform transform;
    final String billboard;
    final PanelAppearance appearance;
    final String anchor;
    final String initial;
    final double range;
    final long revision;
    final Map<String, List<Element>> pages;
    final Map<String, Animation> animations;
    /**
     * Deep unmodifiable copy of the input; every other field is derived from it, so changes go
     * through with() instead.
     */
    final Map<String, Object> raw;

    record Frame(double tick, Vec3 offset, double scale, double rotation, double opacity, int color) {}

    record Animation(double duration, boolean loop, String easing, List<Frame> frames) {
        Frame sample(double elapsed) {
            // Looping animations wrap elapsed time into [0, duration), and the others clamp it to
            // [0, duration]; negative elapsed time counts as 0.
            double t = loop ? Math.max(0, elapsed) % duration : Math.min(duration, Math.max(0, elapsed));
            Frame left = frames.getFirst();
            // left trails one frame behind right. On the first pass both are the first frame,
            // whose tick is 0, so t = 0 returns that frame's values through the equal-tick guard.
            for (Frame right : frames) {
                if (t <= right.tick) {
                    double f = right.tick == left.tick ? 0 : (t - left.tick) / (right.tick - left.tick);
                    f = Math.max(0, Math.min(1, f));
                    // With frames at ticks 0 and 40 and t = 10, f is 0.25, which smooth turns into
                    // 0.25 * 0.25 * 2.5 = 0.15625; step keeps the left values until t reaches the
                    // right tick.
                    if (easing.equals("smooth")) f = f * f * (3 - 2 * f);
                    if (easing.equals("step")) f = t >= right.tick ? 1 : 0;
                    return new Frame(t, lerp(left.offset, right.offset, f), mix(left.scale, right.scale, f),
                            mix(left.rotation, right.rotation, f), mix(left.opacity, right.opacity, f),
                            color(left.color, right.color, f));
                }
                left = right;
            }
            // Reached only when t is past every tick, and then the last frame is returned
            // unchanged.
            return left;
        }
    }

    record Hover(double scale, double forward, int ticks, String color, String tooltip, String sound) {}

    record Element(String id, String text, Vec3 position, double scale, double width, double height, String action,
            String value, String animation, Hover hover, Rotation rotation, PanelAppearance appearance,
            List<InteractionEffects.Action> actions, InteractionEffects.Visual visual) {}

    PanelDefinition(Map<String, Object> raw) {
        this.raw = freeze(raw);
        anchor = str(raw, "anchor", "");
        // AsyncYamlStore.name is called on the anchor and on every animation, page and element
        // key; its return value is not used.
        AsyncYamlStore.name(anchor);
        initial = str(raw, "initial-page", "main");
        range = num(raw, "view-distance", 32, 1, 1024);
        revision = (long) num(raw, "revision", 0, 0, Long.MAX_VALUE);
        // These are the panel-level display settings with no element overrides; each element
        // parses the same section merged with its own.
        appearance = PanelAppearance.parse(map(raw.getOrDefault("display", Map.of())), Map.of());
        billboard = PanelAppearance.choice(raw, "billboard", "FIXED", "FIXED", "CENTER", "VERTICAL", "HORIZONTAL");
        double factor = num(raw, "scale", 1, 0.1, 16);
        transform = new Transform(vec(raw, "position", Vec3.ZERO, 4096), rotation(raw), new Vec3(factor, factor, factor));

        animations = new LinkedHashMap<>();
        Map<String, Object> am = map(raw.getOrDefault("animations", Map.of()));
        if (am.size() > 32) throw new IllegalArgumentException("Maximum 32 animations");
        for (var entry : am.entrySet()) {
            AsyncYamlStore.name(entry.getKey());
            Map<String, Object> a = map(entry.getValue());
            double duration = num(a, "duration", 40, 1, 12000);
            String easing = str(a, "easing", "smooth");
            if (!List.of("linear", "smooth", "step").contains(easing)) throw new IllegalArgumentException("Easing: linear, smooth, step");
            List<Frame> frames = new ArrayList<>();
            for (Object item : list(a.get("keyframes"))) {
                Map<String, Object> f = map(item);
                frames.add(new Frame(num(f, "tick", 0, 0, duration), vec(f, "offset", Vec3.ZERO, 16),
                        num(f, "scale", 1, 0.05, 8), num(f, "rotation", 0, -3600, 3600),
                        num(f, "opacity", 1, 0.02, 1), rgb(str(f, "color", "#ffffff"))));
            }
            // Besides the 2..64 count, ticks must rise strictly, start at 0 and end exactly at
            // duration, and sample depends on this to find a bracketing pair.
            if (frames.size() < 2 || frames.size() > 64) throw new IllegalArgumentException("Animation needs 2..64 keyframes");
            double last = -1;
            for (Frame f : frames) {
                if (f.tick <= last) throw new IllegalArgumentException("Keyframes must be strictly ordered");
                last = f.tick;
            }
            if (frames.getFirst().tick != 0 || last != duration) throw new IllegalArgumentException("Keyframes must start at 0 and end at duration");
            // Only a Boolean true turns looping on. A missing key defaults to true, but a string
            // such as "true" counts as false.
            animations.put(entry.getKey(), new Animation(duration, Boolean.TRUE.equals(a.getOrDefault("loop", true)), easing, List.copyOf(frames)));
        }

        pages = new LinkedHashMap<>();
        Map<String, Object> pm = map(raw.get("pages"));
        if (pm.isEmpty() || pm.size() > 32) throw new IllegalArgumentException("Panel needs 1..32 pages");
        for (var page : pm.entrySet()) {
            AsyncYamlStore.name(page.getKey());
            Map<String, Object> elements = map(map(page.getValue()).get("elements"));
            if (elements.isEmpty() || elements.size() > 48) throw new IllegalArgumentException("Each page needs 1..48 elements");
            List<Element> values = new ArrayList<>();
            for (var entry : elements.entrySet()) {
                AsyncYamlStore.name(entry.getKey());
                Map<String, Object> e = map(entry.getValue());
                String action = str(e, "action", "none"), value = str(e, "value", ""), animation = str(e, "animation", "");
                if (!List.of("none", "command", "message", "sound", "page", "next", "previous").contains(action)) throw new IllegalArgumentException("Unknown action: " + action);
                // Surrounding whitespace and one leading slash are removed for this check only, so
                // a value of "/" or only spaces is rejected as a command.
                if (action.equals("command") && value.strip().replaceFirst("^/", "").isBlank()) throw new IllegalArgumentException("Command action needs a nonempty value");
                if (value.length() > 512 || value.contains("\n") || value.contains("\r")) throw new IllegalArgumentException("Action value is too long or multiline");
                if (!animation.isEmpty() && !animations.containsKey(animation)) throw new IllegalArgumentException("Unknown animation: " + animation);
                Map<String, Object> h = map(e.getOrDefault("hover", Map.of()));
                String color = str(h, "color", "");
                // The hover color and sound are only validated here; both are stored as the
                // original strings.
                if (!color.isEmpty()) rgb(color);
                String sound = str(h, "sound", "");
                if (!sound.isEmpty()) InteractionEffects.soundSpec(sound);
                String text = str(e, "text", "");
                if (text.length() > 1024) throw new IllegalArgumentException("Element text limit 1024");
                // A missing position defaults to zero. Each element's appearance merges the panel
                // display section with the element's own, and its actions are built from the
                // actions list together with the single action and value fields.
                values.add(new Element(entry.getKey(), text, vec(e, "position", Vec3.ZERO, 32),
                        num(e, "scale", 1, 0.1, 16), num(e, "width", 1, 0.1, 16), num(e, "height", 0.3, 0.1, 16),
                        action, value, animation, new Hover(num(h, "scale", 1, 1, 3), num(h, "forward", 0, 0, 2),
                        (int) num(h, "ticks", 4, 1, 100), color, str(h, "tooltip", ""), sound), rotation(e),
                        PanelAppearance.parse(map(raw.getOrDefault("display", Map.of())), map(e.getOrDefault("display", Map.of()))),
                        InteractionEffects.actions(e.get("actions"), action, value),
                        InteractionEffects.Visual.parse(h, map(e.getOrDefault("click-animation", Map.of())))));
            }
            pages.put(page.getKey(), List.copyOf(values));
        }
        if (!pages.containsKey(initial)) throw new IllegalArgumentException("Initial page missing: " + initial);
        // Page destinations are checked only after every page exists, so an element may point at a
        // page defined later.
        for (List<Element> elements : pages.values()) for (Element e : elements)
            for (InteractionEffects.Action a : e.actions)
                if (a.type().equals("page") && !pages.containsKey(a.value()))
                    throw new IllegalArgumentException("Unknown destination page: " + a.value());
    }

    /**
     * Changes an animation's duration by scaling every keyframe tick by the same factor, because
     * writing only the new duration would break the rule that the last keyframe ends at duration.
     * Keyframes at 0, 10 and 40 with duration 40 become 0, 20 and 80 for a new duration of 80.
     */
    private PanelDefinition retime(String name, Object value) {
        Animation current = animations.get(name);
        if (current == null) throw new IllegalArgumentException("Unknown animation: " + name);
        double duration = num(Collections.singletonMap("duration", value), "duration", 40, 1, 12000);
        // A mutable deep copy of the raw animation section is edited, so the frozen raw map stays
        // untouched.
        Map<String, Object> animation = mutable(map(map(raw.get("animations")).get(name)));
        ArrayList<Map<String, Object>> frames = new ArrayList<>();
        List<?> original = list(animation.get("keyframes"));
        for (int i = 0; i < original.size(); i++) {
            Map<String, Object> frame = mutable(map(original.get(i)));
            // Ticks come from the parsed frames, which were built in the same order as the raw
            // keyframe list, so index i refers to the same keyframe in both.
            double tick = current.frames().get(i).tick();
            // The last tick is set to duration exactly, so rounding in the division cannot fail
            // the end-at-duration check.
            frame.put("tick", i == original.size() - 1 ? duration : tick / current.duration() * duration);
            frames.add(frame);
        }
        animation.put("duration", duration);
        animation.put("keyframes", frames);
        // The path animations.<name> does not match the duration pattern, so it takes the general
        // YAML edit and a full reparse.
        return with("animations." + name, animation);
    }

    PanelDefinition with(String path, Object value) {
        // Duration edits go to retime before the general path rules apply.
        Matcher durationPath = Pattern.compile("animations\\.([A-Za-z0-9_-]+)\\.duration").matcher(path);
        if (durationPath.matches()) return retime(durationPath.group(1), value);
        // Paths may hold only letters, digits, underscore, dot and dash, and any path starting
        // with revision is rejected.
        if (!path.matches("[A-Za-z0-9_.-]+") || path.startsWith("revision")) throw new IllegalArgumentException("Invalid edit path");
        YamlConfiguration yaml = new YamlConfiguration();
        // Dots in the path address nested sections of the copied raw map. getValues(false) returns
        // only the top level, and freeze turns the nested sections back into maps during the
        // rebuild.
        ConfigurationSection document = yaml.createSection("draft", raw);
        document.set(path, value);
        return new PanelDefinition(document.getValues(false));
    }

    static final AsyncYamlStore.Codec<PanelDefinition> CODEC = new AsyncYamlStore.Codec<>() {
        // Encoding hands out the frozen raw map itself, and decoding runs the full validation.
        public Map<String, Object> encode(PanelDefinition d) { return d.raw; }
        public PanelDefinition decode(Map<String, Object> m) { return new PanelDefinition(m); }
    };

    static Rotation rotation(Map<String, Object> raw) {
        // Yaw, then pitch about x, then roll about z are composed in that order, each limited to
        // -3600..3600.
        return Rotation.yaw(num(raw, "rotation-yaw", 0, -3600, 3600))
                .multiply(RenderTransform.axis('x', num(raw, "rotation-pitch", 0, -3600, 3600)))
                .multiply(RenderTransform.axis('z', num(raw, "rotation-roll", 0, -3600, 3600)));
    }

    static Frame identity() { return new Frame(0, Vec3.ZERO, 1, 0, 1, 0xffffff); }
    static double mix(double a, double b, double t) { return a + (b - a) * t; }
    static Vec3 lerp(Vec3 a, Vec3 b, double t) { return a.multiply(1 - t).add(b.multiply(t)); }
    static int color(int a, int b, double t) {
        int c = 0;
        // Each 8-bit channel is interpolated and rounded separately, so red 0xff0000 to blue
        // 0x0000ff at t = 0.5 gives 0x800080.
        for (int s : List.of(16, 8, 0)) c |= (int) Math.round(mix(a >> s & 255, b >> s & 255, t)) << s;
        return c;
    }
    static int rgb(String s) {
        // Requires a leading # and exactly six hex digits; the result has no alpha byte.
        if (!s.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Color must be #rrggbb");
        return Integer.parseInt(s.substring(1), 16);
    }
    static String str(Map<String, Object> m, String k, String d) { return String.valueOf(m.getOrDefault(k, d)); }
    static double num(Map<String, Object> m, String k, double d, double min, double max) {
        Object o = m.getOrDefault(k, d);
        // Numbers are used directly, and anything else is parsed from its text, so a non-numeric
        // string throws NumberFormatException; the default goes through the same range check.
        double n = o instanceof Number v ? v.doubleValue() : Double.parseDouble(o.toString());
        if (!Double.isFinite(n) || n < min || n > max) throw new IllegalArgumentException(k + " must be " + min + ".." + max);
        return n;
    }
    static Vec3 vec(Map<String, Object> m, String key, Vec3 fallback, double limit) {
        // A missing key returns the fallback without any range check.
        if (!m.containsKey(key)) return fallback;
        List<?> l = list(m.get(key));
        if (l.size() != 3) throw new IllegalArgumentException(key + " needs [x,y,z]");
        double[] n = new double[3];
        for (int i = 0; i < 3; i++) {
            n[i] = Double.parseDouble(l.get(i).toString());
            if (!Double.isFinite(n[i]) || Math.abs(n[i]) > limit) throw new IllegalArgumentException(key + " out of bounds");
        }
        return new Vec3(n[0], n[1], n[2]);
    }
    static Map<String, Object> map(Object o) { return AsyncYamlStore.map(o); }
    static List<?> list(Object o) { if (o instanceof List<?> l) return l; throw new IllegalArgumentException("Expected a list"); }
    static Map<String, Object> freeze(Map<String, Object> m) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // Nested maps, configuration sections and lists are copied recursively and wrapped
        // unmodifiable, so later changes to the input's maps and lists do not reach raw.
        m.forEach((k, v) -> out.put(k, copy(v, false)));
        return Collections.unmodifiableMap(out);
    }
    static Map<String, Object> mutable(Map<String, Object> m) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // Performs the same recursive copy with plain mutable containers; retime uses it to edit a
        // copy of raw.
        m.forEach((k, v) -> out.put(k, copy(v, true)));
        return out;
    }
    private static Object copy(Object v, boolean mutable) {
        // Configuration sections are read through map() so they become ordinary maps; any other
        // value is returned as it is.
        if (v instanceof ConfigurationSection || v instanceof Map) {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            map(v).forEach((k, x) -> out.put(k, copy(x, mutable)));
            return mutable ? out : Collections.unmodifiableMap(out);
        }
        if (v instanceof List<?> l) {
            ArrayList<Object> out = new ArrayList<>();
            l.forEach(x -> out.add(copy(x, mutable)));
            return mutable ? out : Collections.unmodifiableList(out);
        }
        return v;
    }
}
