/*
 * Turns the edit and element subcommands into changes on a hologram's elements. execute looks the
 * hologram up by its lowercased name, then either opens the editor GUI, lists the elements, adds
 * or removes one, or hands a single field change to editElement. Both add and element edits name
 * an element through find, which takes an id or a 1-based position. The parsing helpers report bad
 * input by throwing IllegalArgumentException with a message meant for the sender. complete offers
 * tab suggestions for the same argument positions that execute reads.
 */
package de.altavex.waxed3dholo.command;

import static de.altavex.waxed3dholo.command.ThreeDHoloCommand.msg;
import static de.altavex.waxed3dholo.command.ThreeDHoloCommand.round;

import de.altavex.waxed3dholo.ThreeDHologramManager;
import de.altavex.waxed3dholo.editor.ThreeDHologramEditorGui;
import de.altavex.waxed3dholo.event.ThreeDHologramEditEvent;
import de.altavex.waxed3dholo.model.DisplayDistance;
import de.altavex.waxed3dholo.model.ElementType;
import de.altavex.waxed3dholo.model.ThreeDHologram;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;
import de.altavex.waxedcore.command.TabHints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;

/**
 * The command form of the element editor: /3dholo edit and /3dholo element. Elements are named by
 * their 1-based position in the hologram (the order the editor GUI shows) or by their id. Every
 * change marks the hologram dirty, refreshes the rendered element and fires a
 * ThreeDHologramEditEvent; the autosave writes it.
 */
public final class ModelEditCommands {

    /**
     * Shown by help, by the unknown-field reply and as tab suggestions for the field word.
     * editElement also accepts the aliases rotate and viewrange, and it ignores '_' and '-', so
     * shadow_radius works too. None of these forms appear in this list.
     */
    private static final List<String> FIELDS = List.of("type", "material", "text", "offset", "scale", "rotation",
            "billboard", "glow", "glowcolor", "itemtransform", "shadowradius", "shadowstrength", "viewdistance",
            "width", "height", "interpolation", "teleportduration", "visible");

    private final ThreeDHologramManager manager;
    private final ThreeDHologramEditorGui gui;

    public ModelEditCommands(ThreeDHologramManager manager, ThreeDHologramEditorGui gui) {
        this.manager = manager;
        this.gui = gui;
    }

    public static void help(CommandSender sender) {
        msg(sender, "/3dholo edit <name> (opens the editor)");
        msg(sender, "/3dholo edit <name> add <block|item|text> [material|text]");
        msg(sender, "/3dholo edit <name> remove <index|element>");
        msg(sender, "/3dholo edit <name> list");
        msg(sender, "/3dholo element <name> <index|element> <field> <value...>");
        msg(sender, "  fields: " + String.join(", ", FIELDS));
    }

    /**
     * args[0] is the subcommand word, edit or element, so args must have at least one entry.
     * args[1] is the hologram name and args[2] onward depend on the subcommand.
     */
    public boolean execute(CommandSender sender, String[] args) {
        boolean element = args[0].equalsIgnoreCase("element");
        if (args.length < 2) {
            return msg(sender, element ? "Use /3dholo element <name> <index|element> <field> <value...>" : "Use /3dholo edit <name> [add|remove|list]");
        }
        // Lowercasing with Locale.ROOT makes the lookup ignore case, so Tree and tree find the
        // same hologram whatever the server locale.
        ThreeDHologram hologram = manager.get(args[1].toLowerCase(Locale.ROOT)).orElse(null);
        if (hologram == null) return msg(sender, "3D hologram not found.");
        if (element) return editElement(sender, hologram, args);
        // With no action, a player gets the editor GUI. Any other sender, such as the console,
        // gets the text list instead.
        if (args.length == 2) {
            if (sender instanceof Player player) {
                gui.open(player, hologram);
                return true;
            }
            return list(sender, hologram);
        }
        return switch (args[2].toLowerCase(Locale.ROOT)) {
            case "add" -> add(sender, hologram, args);
            case "remove", "delete" -> remove(sender, hologram, args);
            case "list" -> list(sender, hologram);
            default -> msg(sender, "Use /3dholo edit <name> [add|remove|list]");
        };
    }

    private boolean add(CommandSender sender, ThreeDHologram hologram, String[] args) {
        if (args.length < 4) return msg(sender, "Use /3dholo edit " + hologram.getId() + " add <block|item|text> [material|text]");
        // The type is parsed before the limit check, so a bad type word is reported even when the
        // hologram is full.
        ElementType type = type(args[3]);
        // The limit check uses >=, so with a maximum of 32 the add is refused once 32 elements
        // exist.
        if (hologram.getElements().size() >= manager.config().maxElementsPerHologram()) return msg(sender, "Element limit reached for this hologram.");
        Material material = Material.STONE;
        String text = "";
        // A text element keeps the STONE default and takes the joined remaining words as its text,
        // or a default white label. A block or item element takes args[4] as its material. Without
        // one, an item gets DIAMOND and a block keeps STONE.
        if (type == ElementType.TEXT) text = args.length > 4 ? join(args, 4) : "<white>Text</white>";
        else if (args.length > 4) material = material(type, args[4]);
        else if (type == ElementType.ITEM) material = material(type, "DIAMOND");
        // The first id tried uses the current count, and the loop moves up until an id is free, so
        // no existing element is overwritten. Example: with element_0 and element_2 present the
        // count is 2, element_2 is taken, and the new id is element_3.
        int n = hologram.getElements().size();
        while (hologram.getElements().containsKey("element_" + n)) n++;
        ThreeDHologramElement created = new ThreeDHologramElement("element_" + n, type, material);
        created.setText(text);
        hologram.addElement(created);
        // The element must already be in the hologram when the renderer and the event listeners
        // see it.
        manager.renderer().updateAppearance(hologram, created);
        Bukkit.getPluginManager().callEvent(new ThreeDHologramEditEvent(hologram, created, "add"));
        // The number shown is the element count after the add.
        return msg(sender, "Added element #" + hologram.getElements().size() + " (" + created.getId() + ", " + type + ") to " + hologram.getId() + ".");
    }

    private boolean remove(CommandSender sender, ThreeDHologram hologram, String[] args) {
        if (args.length < 4) return msg(sender, "Use /3dholo edit " + hologram.getId() + " remove <index|element>");
        // args[3] may be an id or a 1-based position, resolved by find.
        ThreeDHologramElement element = find(hologram, args[3]);
        if (element == null) return msg(sender, "Element not found. Use /3dholo edit " + hologram.getId() + " list");
        hologram.removeElement(element.getId());
        // The entity is despawned by hologram id and element id, and the event then carries the
        // removed element object.
        manager.renderer().despawnElement(hologram.getId(), element.getId());
        Bukkit.getPluginManager().callEvent(new ThreeDHologramEditEvent(hologram, element, "remove"));
        return msg(sender, "Removed element " + element.getId() + " from " + hologram.getId() + ".");
    }

    private boolean list(CommandSender sender, ThreeDHologram hologram) {
        // Copying values into an indexed list gives the same order find uses for positions, so #3
        // in this listing is what remove 3 or element … 3 acts on.
        var elements = new ArrayList<>(hologram.getElements().values());
        if (elements.isEmpty()) return msg(sender, hologram.getId() + " has no elements. Use /3dholo edit " + hologram.getId() + " add <block|item|text>");
        msg(sender, hologram.getId() + " elements (" + elements.size() + "):");
        for (int i = 0; i < elements.size(); i++) {
            ThreeDHologramElement e = elements.get(i);
            // Text elements show their quoted text, all other types show their material name.
            String content = e.getType() == ElementType.TEXT ? "\"" + e.getText() + "\"" : e.getMaterial().name();
            msg(sender, "#" + (i + 1) + " " + e.getId() + " " + e.getType() + " " + content
                    + " | offset " + round(e.getOffsetX()) + " " + round(e.getOffsetY()) + " " + round(e.getOffsetZ())
                    + " | scale " + round(e.getScaleX()) + " " + round(e.getScaleY()) + " " + round(e.getScaleZ())
                    + " | rotation " + round(e.getYaw()) + " " + round(e.getPitch()) + " " + round(e.getRoll()));
        }
        return true;
    }

    private boolean editElement(CommandSender sender, ThreeDHologram hologram, String[] args) {
        // At least five words are needed: element, the hologram name, the element key, the field
        // and one value word.
        if (args.length < 5) return msg(sender, "Use /3dholo element " + hologram.getId() + " <index|element> <field> <value...>");
        ThreeDHologramElement e = find(hologram, args[2]);
        if (e == null) return msg(sender, "Element not found. Use /3dholo edit " + hologram.getId() + " list");
        // Normalising folds Shadow_Radius and shadow-radius into shadowradius before the switch.
        String field = args[3].toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        // Only text uses the joined value. The other fields read args[4] alone, or args[4..6]
        // through triple.
        String value = join(args, 4);
        // Selects the renderer refresh after the switch. Fields that change what is shown set it,
        // and fields that only move or tune the display leave it false.
        boolean appearance = false;
        switch (field) {
            case "type" -> {
                ElementType type = type(args[4]);
                // Before switching to BLOCK, a material that is not a block is replaced with
                // STONE. This keeps the same rule material() enforces for block elements.
                if (type == ElementType.BLOCK && !e.getMaterial().isBlock()) e.setMaterial(Material.STONE);
                e.setType(type);
                appearance = true;
            }
            // The new material is checked against the element's current type, so a block element
            // refuses DIAMOND_SWORD.
            case "material" -> { e.setMaterial(material(e.getType(), args[4])); appearance = true; }
            case "text" -> { e.setText(value); appearance = true; }
            case "offset" -> { double[] v = triple(args, false); e.setOffset(v[0], v[1], v[2]); }
            case "scale" -> { double[] v = triple(args, true); e.setScale(v[0], v[1], v[2]); }
            case "rotation", "rotate" -> { double[] v = triple(args, false); e.setRotation((float) v[0], (float) v[1], (float) v[2]); }
            // Enum valueOf throws IllegalArgumentException for an unknown name, which reaches the
            // caller like the other parse errors.
            case "billboard" -> e.setBillboard(Display.Billboard.valueOf(args[4].toUpperCase(Locale.ROOT)));
            case "glow" -> e.setGlow(bool(args[4]));
            case "glowcolor" -> {
                if (args[4].equalsIgnoreCase("none")) e.setGlowColor(null);
                else {
                    // The '#' is removed and the rest is read as base-16. For example, #FF8800
                    // becomes 0xFF8800, which is 16746496. Text that is not hex is rethrown with a
                    // usage message.
                    try { e.setGlowColor(Color.fromRGB(Integer.parseInt(args[4].replace("#", ""), 16))); }
                    catch (NumberFormatException bad) { throw new IllegalArgumentException("Use a hex color like #FF8800 or none."); }
                }
            }
            case "itemtransform" -> { e.setItemTransform(ItemDisplay.ItemDisplayTransform.valueOf(args[4].toUpperCase(Locale.ROOT))); appearance = true; }
            // The range bounds are inclusive, so 0 and 64 are both accepted.
            case "shadowradius" -> e.setShadowRadius(range(args[4], 0, 64));
            case "shadowstrength" -> e.setShadowStrength(range(args[4], 0, 1));
            // Any finite number is passed to DisplayDistance.multiplier, and the result is stored
            // as the view range.
            case "viewdistance", "viewrange" -> e.setViewRange(DisplayDistance.multiplier(number(args[4])));
            case "width" -> e.setDisplayWidth(range(args[4], 0, 1024));
            case "height" -> e.setDisplayHeight(range(args[4], 0, 1024));
            // whole checks both the range and that the value has no fraction, so the int cast
            // drops nothing. For example, 20 is accepted and 20.5 is rejected.
            case "interpolation" -> e.setInterpolationDuration((int) whole(args[4], 0, 1200));
            case "teleportduration" -> e.setTeleportDuration((int) whole(args[4], 0, 59));
            case "visible" -> { e.setVisible(bool(args[4])); appearance = true; }
            // The early return skips markDirty, the renderer refresh and the event, so an unknown
            // field leaves the hologram untouched.
            default -> { return msg(sender, "Unknown field. Fields: " + String.join(", ", FIELDS)); }
        }
        hologram.markDirty();
        // After normalisation, both viewdistance and viewrange start with view and take the
        // view-distance refresh.
        if (field.startsWith("view")) manager.renderer().updateViewDistance(hologram);
        else if (appearance) manager.renderer().updateAppearance(hologram, e);
        else manager.renderer().updateTransform(hologram, e);
        // The event carries the normalised field name, for example glowcolor.
        Bukkit.getPluginManager().callEvent(new ThreeDHologramEditEvent(hologram, e, field));
        return msg(sender, "Set " + field + " of " + e.getId() + " in " + hologram.getId() + ".");
    }

    /**
     * args.length counts the words typed so far, with the last one still being typed. For example,
     * a length of 3 means the third word is being completed.
     */
    public List<String> complete(String[] args) {
        boolean element = args[0].equalsIgnoreCase("element");
        if (args.length == 2) return manager.getAll().stream().map(ThreeDHologram::getId).toList();
        // The hologram is null for an unknown name, and indices then returns an empty list.
        ThreeDHologram hologram = manager.get(args[1].toLowerCase(Locale.ROOT)).orElse(null);
        if (!element) {
            if (args.length == 3) return List.of("add", "remove", "list");
            String action = args[2].toLowerCase(Locale.ROOT);
            if (args.length == 4 && action.equals("add")) return List.of("block", "item", "text");
            if (args.length == 4 && action.equals("remove")) return indices(hologram);
            // Text elements get a sample text. The other types get a few material names.
            if (args.length == 5 && action.equals("add")) return args[3].equalsIgnoreCase("text") ? List.of("<white>Text</white>") : List.of("STONE", "GLASS", "OAK_PLANKS", "DIAMOND_SWORD");
            return List.of();
        }
        if (args.length == 3) return indices(hologram);
        if (args.length == 4) return FIELDS;
        String field = args[3].toLowerCase(Locale.ROOT);
        return switch (field) {
            case "type" -> args.length == 5 ? List.of("block", "item", "text") : List.of();
            case "material" -> args.length == 5 ? List.of("STONE", "GLASS", "OAK_PLANKS", "DIAMOND_SWORD") : List.of();
            // With three numbers after the field word, suggestions are offered while the fifth,
            // sixth or seventh word is typed.
            case "offset" -> args.length <= 7 ? List.of("0", "0.5", "1", "-0.5") : List.of();
            case "scale" -> args.length <= 7 ? TabHints.SCALE : List.of();
            case "rotation" -> args.length <= 7 ? TabHints.DEGREES : List.of();
            case "billboard" -> args.length == 5 ? Arrays.stream(Display.Billboard.values()).map(Enum::name).toList() : List.of();
            case "itemtransform" -> args.length == 5 ? Arrays.stream(ItemDisplay.ItemDisplayTransform.values()).map(Enum::name).toList() : List.of();
            case "glow", "visible" -> args.length == 5 ? TabHints.ON_OFF : List.of();
            case "glowcolor" -> args.length == 5 ? List.of("#FFFFFF", "#FF0000", "none") : List.of();
            case "viewdistance" -> args.length == 5 ? List.of("16", "32", "64", "128") : List.of();
            case "interpolation", "teleportduration" -> args.length == 5 ? TabHints.TICKS : List.of();
            default -> List.of();
        };
    }

    private static List<String> indices(ThreeDHologram hologram) {
        // Yields nothing while the typed hologram name matches no hologram.
        if (hologram == null) return List.of();
        var values = new ArrayList<String>();
        // Positions 1..n are followed by the ids, the two forms find accepts.
        for (int i = 1; i <= hologram.getElements().size(); i++) values.add(String.valueOf(i));
        values.addAll(hologram.getElements().keySet());
        return values;
    }

    /** An element by its 1-based position or by its id. */
    private static ThreeDHologramElement find(ThreeDHologram hologram, String key) {
        // The id is tried first, so an element whose id is 2 wins over the element at position 2.
        ThreeDHologramElement byId = hologram.getElements().get(key);
        if (byId != null) return byId;
        try {
            // The input is converted from 1-based to 0-based. For example, 3 becomes index 2, the
            // third element, while 0 or any number above the count yields null.
            int index = Integer.parseInt(key) - 1;
            var elements = new ArrayList<>(hologram.getElements().values());
            return index >= 0 && index < elements.size() ? elements.get(index) : null;
        } catch (NumberFormatException notIndex) {
            return null;
        }
    }

    private static ElementType type(String name) {
        // The name is uppercased, so block, Block and BLOCK all match. Any other word is rethrown
        // with the list of valid types.
        try { return ElementType.valueOf(name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException bad) { throw new IllegalArgumentException("Type must be block, item or text."); }
    }

    private static Material material(ElementType type, String name) {
        // matchMaterial returns null for unknown names, which is turned into a message naming the
        // input.
        Material material = Material.matchMaterial(name.toUpperCase(Locale.ROOT));
        if (material == null) throw new IllegalArgumentException("Unknown material: " + name);
        if (type == ElementType.BLOCK && !material.isBlock()) throw new IllegalArgumentException("Block elements need a block material: " + material.name());
        return material;
    }

    /** x y z, or for scale a single value used on all three axes. */
    private static double[] triple(String[] args, boolean uniform) {
        // Only scale allows a single value. For example, scale 2 gives {2, 2, 2}. Otherwise
        // exactly three numbers must follow the field, which makes seven words in total.
        if (uniform && args.length == 5) { double v = number(args[4]); return new double[]{v, v, v}; }
        if (args.length != 7) throw new IllegalArgumentException("Give three numbers" + (uniform ? " (or one)." : "."));
        return new double[]{number(args[4]), number(args[5]), number(args[6])};
    }

    private static float number(String text) {
        try {
            // parseFloat accepts NaN and Infinity, and it turns overflowing text such as 1e40 into
            // Infinity. The isFinite check rejects all of these with the same message as
            // unparsable text.
            float value = Float.parseFloat(text);
            if (Float.isFinite(value)) return value;
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new IllegalArgumentException("Not a number: " + text);
    }

    private static float range(String text, float min, float max) {
        float value = number(text);
        if (value < min || value > max) throw new IllegalArgumentException("Value must be between " + min + " and " + max + ".");
        return value;
    }

    /**
     * For example, interpolation 20 passes, while 20.5 fails the floor comparison.
     */
    private static float whole(String text, float min, float max) {
        float value = range(text, min, max);
        if (value != Math.floor(value)) throw new IllegalArgumentException("Value must be a whole number.");
        return value;
    }

    private static boolean bool(String text) {
        // Case is ignored. Any word outside the six listed ones is refused.
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes" -> true;
            case "off", "false", "no" -> false;
            default -> throw new IllegalArgumentException("Use on or off.");
        };
    }

    private static String join(String[] args, int from) {
        // Callers only pass a start index that exists in args, so the joined text has at least one
        // word.
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }
}
