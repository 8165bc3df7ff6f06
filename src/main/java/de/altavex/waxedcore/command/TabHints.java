/*
 * Supplies tab-completion suggestion lists for command arguments: fixed value lists, numeric
 * ranges, online player names, sound keys, visible commands, the sender's coordinates, and names
 * taken from the scene services. Service-backed lists look the service up on each call and return
 * an empty list when it is not registered. filter narrows any list to the word being typed.
 */
package de.altavex.waxedcore.command;

import de.altavex.waxedcore.api.WaxedSceneApi;
import de.altavex.waxedcore.bukkit.CompatibleApi;
import de.altavex.waxedcore.scene.SceneActors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Cheap, UI-free completion sources.
 */
public final class TabHints {
    /**
     * Only static members; no instances.
     */
    private TabHints() {}

    /**
     * Fixed suggestion lists; callers pass them through filter to match the typed prefix.
     */
    public static final List<String> BOOLEAN = List.of("true", "false");
    public static final List<String> ON_OFF = List.of("on", "off");
    public static final List<String> DEGREES = List.of("0", "45", "90", "180", "-90");
    public static final List<String> SCALE = List.of("0.5", "1", "1.5", "2");
    public static final List<String> TICKS = List.of("0", "10", "20", "40", "100");

    public static List<String> filter(String[] args, Collection<String> values) {
        // With no arguments the prefix is empty and every value matches; matching ignores case.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(prefix))
                .distinct().sorted().toList();
    }
    public static List<String> numbers(int count) {
        // count 3 gives "1", "2", "3"; zero or a negative count gives an empty list.
        return IntStream.rangeClosed(1, Math.max(0, count)).mapToObj(Integer::toString).toList();
    }
    public static List<String> players() {
        return Bukkit.getOnlinePlayers().stream().map(org.bukkit.entity.Player::getName).sorted().toList();
    }
    public static List<String> sounds() {
        // Each sound is shown by its namespaced key in "namespace:key" form.
        return StreamSupport.stream(CompatibleApi.sounds().spliterator(), false)
                .map(s -> s.getKey().toString()).sorted().toList();
    }
    public static List<String> commands(CommandSender sender) {
        return Bukkit.getCommandMap().getKnownCommands().entrySet().stream()
                .filter(e -> !e.getKey().contains(":")
                        && e.getValue().testPermissionSilent(sender))
                .map(Map.Entry::getKey).distinct().sorted().toList();
    }
    /**
     * axis 0 gives X, 1 gives Y and any other value gives Z, formatted with two decimals and a
     * dot, so X 12.3456 becomes "12.35". Non-players get "0".
     */
    public static List<String> coordinate(CommandSender sender, int axis) {
        if (sender instanceof Player p) {
            Location at = p.getLocation();
            return List.of(String.format(Locale.ROOT, "%.2f",
                    axis == 0 ? at.getX() : axis == 1 ? at.getY() : at.getZ()));
        }
        return List.of("0");
    }
    public static List<String> ids(String prefix) {
        SceneActors actors = Bukkit.getServicesManager().load(SceneActors.class);
        return actors == null ? List.of() : actors.addresses().stream()
                .filter(x -> x.startsWith(prefix + ":")).map(x -> x.substring(prefix.length() + 1)).toList();
    }
    public static List<String> scenes() {
        WaxedSceneApi api = Bukkit.getServicesManager().load(WaxedSceneApi.class);
        // Returned in the order the service supplies, unsorted.
        return api == null ? List.of() : new ArrayList<>(api.scenes());
    }
    public static List<String> effect(String setting) {
        // The setting name is matched case-insensitively; an unknown setting yields no
        // suggestions.
        return switch (setting.toLowerCase(Locale.ROOT)) {
            case "ticks" -> List.of("4", "8", "20");
            case "scale" -> List.of("1", "1.2", "1.5", "2");
            case "color", "glow-color" -> List.of("#ffffff", "#ffaa00", "#55ffff");
            case "strength" -> List.of("0.1", "0.15", "0.2");
            case "forward", "lift" -> List.of("0", "0.1", "0.2");
            default -> List.of();
        };
    }
}
