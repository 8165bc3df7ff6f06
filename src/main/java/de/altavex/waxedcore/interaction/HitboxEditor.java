/*
 * Registers the waxedhitbox command, whose show and set subcommands read and change one stored
 * hitbox definition at an address. set starts from the stored definition, or from the defaults
 * when none exists, and replaces one field through with. It then saves with the revision it
 * started from, so the store can detect a concurrent change. The save completes asynchronously,
 * and reply routes the result back through the scheduler. close sets a flag that makes later
 * replies do nothing, then shuts the scheduler down.
 */
package de.altavex.waxedcore.interaction;

import de.altavex.waxedcore.bukkit.WaxedScheduler;
import de.altavex.waxedcore.command.CommandModel;
import de.altavex.waxedcore.command.TabHints;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Rotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** /waxedhitbox: shows and edits the stored hitbox of an object, one field at a time. */
public final class HitboxEditor implements AutoCloseable {
    private static final String PERMISSION = "waxed.admin.edit";
    private static final List<String> FIELDS = List.of("shape", "size", "offset", "rotation", "enabled", "cooldown", "action", "arguments");
    private final HitboxRuntime runtime;
    private final WaxedScheduler scheduler;
    /**
     * Volatile because reply runs on the save's completion thread while close may run on another
     * thread.
     */
    private volatile boolean closed;

    public HitboxEditor(JavaPlugin plugin, HitboxRuntime runtime) {
        this.runtime = runtime;
        this.scheduler = new WaxedScheduler(plugin);
        CommandModel commands = new CommandModel();
        // show takes exactly one argument, the address, and suggests addresses only for that word.
        commands.add(new CommandModel.Entry("show", PERMISSION, 1, 1, "show <address>", (sender, a) -> show(sender, a[0]),
                (sender, a) -> a.length == 1 ? addresses() : List.of()));
        // set needs at least address, field and one value, and accepts up to 256 words.
        commands.add(new CommandModel.Entry("set", PERMISSION, 3, 256, "set <address> <field> <value...>", this::set, this::complete));
        // Fails at construction when the plugin does not declare the waxedhitbox command.
        var command = Objects.requireNonNull(plugin.getCommand("waxedhitbox"));
        command.setExecutor(commands);
        command.setTabCompleter(commands);
    }

    /** The stored definition, or the defaults (revision 0) when none is stored. */
    private HitboxDefinition current(String address) {
        HitboxDefinition stored = runtime.definition(address);
        return stored != null ? stored : runtime.defaults(address);
    }

    private void show(CommandSender sender, String address) {
        HitboxDefinition d = current(address);
        // A revision of 0 marks the defaults returned by current, which have never been saved.
        sender.sendMessage("Hitbox " + d.address() + (d.revision() == 0 ? " (defaults, not saved)" : " (revision " + d.revision() + ")"));
        sender.sendMessage("  shape: " + d.shape() + "  enabled: " + d.enabled() + "  cooldown: " + d.cooldown() + " ticks");
        sender.sendMessage("  size: " + d.size().x() + " " + d.size().y() + " " + d.size().z()
                + "  offset: " + d.offset().x() + " " + d.offset().y() + " " + d.offset().z());
        sender.sendMessage("  rotation: " + d.rotation().x() + " " + d.rotation().y() + " " + d.rotation().z() + " " + d.rotation().w());
        sender.sendMessage("  action: " + d.action() + (d.arguments().isEmpty() ? "" : " " + String.join(" ", d.arguments())));
    }

    /**
     * "action" takes its arguments after the action name, so "action message Hello" sets both.
     * The save checks the stored revision, so a concurrent edit fails instead of being overwritten.
     */
    private void set(CommandSender sender, String[] a) {
        String address = a[0], field = a[1].toLowerCase(Locale.ROOT);
        // Because set requires three arguments, values always holds at least one word.
        List<String> values = List.of(Arrays.copyOfRange(a, 2, a.length));
        HitboxDefinition d = current(address);
        HitboxDefinition next = switch (field) {
            case "shape" -> d.with("shape", single(values).toUpperCase(Locale.ROOT));
            // size and offset both take exactly three numbers, stored under the field name itself.
            case "size", "offset" -> d.with(field, numbers(values, 3, 3));
            case "rotation" -> d.with("rotation", rotation(numbers(values, 1, 4)));
            case "enabled" -> d.with("enabled", bool(single(values)));
            // The number is truncated toward zero, so a cooldown of 2.9 is stored as 2 ticks.
            case "cooldown" -> d.with("cooldown", (long) numbers(values, 1, 1).getFirst().doubleValue());
            case "action" -> {
                // The first word is the action and the rest are its arguments. For example, action
                // message Hello world stores message with [Hello, world], while action none alone
                // keeps the previous arguments.
                List<String> arguments = values.subList(1, values.size());
                yield (arguments.isEmpty() ? d : d.with("arguments", arguments)).with("action", values.getFirst().toLowerCase(Locale.ROOT));
            }
            case "arguments" -> d.with("arguments", values);
            default -> throw new IllegalArgumentException("Fields: " + String.join(", ", FIELDS));
        };
        // The expected revision is the one current returned. When the save fails, its cause is
        // shown if it has one, so the store's own message reaches the sender.
        runtime.save(next, d.revision()).whenComplete((saved, error) -> reply(sender, error == null
                ? "Saved hitbox " + saved.address() + " (revision " + saved.revision() + ")"
                : "Hitbox not saved: " + (error.getCause() == null ? error : error.getCause()).getMessage()));
    }

    private static String single(List<String> values) {
        if (values.size() != 1) throw new IllegalArgumentException("Give exactly one value");
        return values.getFirst();
    }

    private static boolean bool(String value) {
        // Only words in TabHints.BOOLEAN pass, checked after lowercasing.
        if (!TabHints.BOOLEAN.contains(value.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("Use true or false");
        return Boolean.parseBoolean(value);
    }

    private static List<Double> numbers(List<String> values, int min, int max) {
        // The count is checked before any parsing. For example, a size with two numbers is refused
        // even when both are valid.
        if (values.size() < min || values.size() > max)
            throw new IllegalArgumentException(min == max ? "Give " + min + " number(s)" : "Give " + min + " to " + max + " numbers");
        List<Double> result = new ArrayList<>();
        for (String value : values) {
            double n;
            try { n = Double.parseDouble(value); } catch (NumberFormatException bad) { throw new IllegalArgumentException("Not a number: " + value); }
            // parseDouble accepts NaN and Infinity, so they are refused here.
            if (!Double.isFinite(n)) throw new IllegalArgumentException("Not a finite number: " + value);
            result.add(n);
        }
        return result;
    }

    /** Four numbers are a quaternion x y z w (normalised); one to three are yaw, pitch, roll in degrees. */
    private static List<Double> rotation(List<Double> n) {
        Rotation r;
        if (n.size() == 4) {
            // The quaternion is scaled to unit length. For example, (0, 0, 0, 2) has length 2 and
            // becomes (0, 0, 0, 1). Lengths below 1e-9 are refused because dividing by them would
            // be meaningless.
            double length = Math.sqrt(n.get(0) * n.get(0) + n.get(1) * n.get(1) + n.get(2) * n.get(2) + n.get(3) * n.get(3));
            if (length < 1e-9) throw new IllegalArgumentException("Quaternion must not be zero");
            r = new Rotation(n.get(0) / length, n.get(1) / length, n.get(2) / length, n.get(3) / length);
        } else {
            // The yaw rotation is composed first, then the x-axis rotation for pitch, then the
            // z-axis rotation for roll. A missing angle counts as 0, so rotation 90 is a pure yaw.
            r = Rotation.yaw(n.get(0)).multiply(RenderTransform.axis('x', n.size() > 1 ? n.get(1) : 0))
                    .multiply(RenderTransform.axis('z', n.size() > 2 ? n.get(2) : 0));
        }
        // Whichever form was given, the stored rotation is always the four components x, y, z, w.
        return List.of(r.x(), r.y(), r.z(), r.w());
    }

    private List<String> addresses() {
        return new ArrayList<>(runtime.actors.addresses());
    }

    private List<String> complete(CommandSender sender, String[] a) {
        // The completion arguments start after the subcommand word, so a[0] is the address and
        // a[1] the field.
        if (a.length == 1) return addresses();
        if (a.length == 2) return FIELDS;
        return switch (a[1].toLowerCase(Locale.ROOT)) {
            case "shape" -> a.length == 3 ? Arrays.stream(InteractionZone.Shape.values()).map(Enum::name).toList() : List.of();
            case "enabled" -> a.length == 3 ? TabHints.BOOLEAN : List.of();
            case "cooldown" -> a.length == 3 ? TabHints.TICKS : List.of();
            case "size" -> a.length <= 5 ? TabHints.SCALE : List.of();
            case "rotation" -> a.length <= 5 ? TabHints.DEGREES : List.of();
            // After action, the first word lists the action names, and a second word is completed
            // with scene names only when the action is scene.
            case "action" -> a.length == 3 ? List.of("none", "message", "command", "scene")
                    : a.length == 4 && a[2].equalsIgnoreCase("scene") ? TabHints.scenes() : List.of();
            default -> List.of();
        };
    }

    /** Store callbacks complete off the server thread, so replies go through the scheduler. */
    private void reply(CommandSender sender, String text) {
        // After close, results of saves still in flight are dropped instead of being scheduled.
        if (closed) return;
        if (sender instanceof Player player) scheduler.entity(player, () -> player.sendMessage(text));
        else scheduler.global(() -> sender.sendMessage(text));
    }

    @Override
    public void close() {
        // The flag is set before the scheduler closes, so a callback that arrives in between
        // returns early.
        closed = true;
        scheduler.close();
    }
}
