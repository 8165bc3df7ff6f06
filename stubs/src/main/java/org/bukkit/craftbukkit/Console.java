// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * One line of what a player or the console does; shared by the start and tests:
 * <pre>
 * join &lt;player&gt; [x y z [yaw pitch]]   quit &lt;player&gt;        op &lt;player&gt; on|off
 * move &lt;player&gt; x y z [yaw pitch]     tp &lt;player&gt; x y z    sneak &lt;player&gt; on|off
 * &lt;player&gt; /&lt;command line&gt;            /&lt;command line&gt;      (the console)
 * chat &lt;player&gt; &lt;text&gt;                swing &lt;player&gt;       leftclick &lt;player&gt;
 * attack &lt;player&gt; &lt;entity id&gt;         interact &lt;player&gt; &lt;entity id&gt;
 * click &lt;player&gt; &lt;slot&gt; [shift]       hold &lt;player&gt; &lt;slot&gt;
 * give &lt;player&gt; &lt;material&gt; [&lt;enchantment&gt;:&lt;level&gt; ...]
 * world &lt;player&gt; &lt;world&gt; x y z        respawn &lt;player&gt;     unload &lt;world&gt;
 * wait &lt;ticks&gt;                        stop
 * </pre>
 */
public final class Console {
    private Console() {}

    /** Runs the line on the calling (server) thread; false after "stop". Mistakes print, never throw. */
    public static boolean run(CraftServer server, String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        server.print("> " + line);
        try {
            return perform(server, line);
        } catch (RuntimeException mistake) {
            server.print("[Console] " + (mistake.getMessage() == null ? mistake.toString() : mistake.getMessage()));
            return true;
        }
    }

    private static boolean perform(CraftServer server, String line) {
        if (line.startsWith("/")) { server.dispatchCommand(server.getConsoleSender(), line.substring(1)); return true; }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "stop": server.stop(); return false;
            case "wait": server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1); return true;
            case "join": {
                need(w, 2, "join <player> [x y z [yaw pitch]]");
                if (w.length >= 5) server.join(w[1], location(server, server.getWorld("world"), w, 2, null));
                else server.join(w[1]);
                return true;
            }
            case "unload": {
                need(w, 2, "unload <world>");
                if (!Bukkit.unloadWorld(w[1], true)) throw new IllegalArgumentException("Cannot unload " + w[1]);
                server.log("Unloaded world " + w[1]);
                return true;
            }
            default: break;
        }
        if (w.length >= 2 && w[1].startsWith("/")) {
            CraftPlayer player = player(server, w[0]);
            server.dispatchCommand(player, line.substring(line.indexOf('/') + 1));
            return true;
        }
        need(w, 2, w[0] + " <player> ...");
        CraftPlayer player = player(server, w[1]);
        switch (w[0]) {
            case "quit" -> server.quit(player);
            case "op" -> { need(w, 3, "op <player> on|off"); player.setOp(on(w[2])); }
            case "move" -> { need(w, 5, "move <player> x y z [yaw pitch]"); player.move(location(server, player.getWorld(), w, 2, player.getLocation())); }
            case "tp" -> { need(w, 5, "tp <player> x y z"); player.teleport(location(server, player.getWorld(), w, 2, player.getLocation())); }
            case "sneak" -> { need(w, 3, "sneak <player> on|off"); player.setSneaking(on(w[2])); }
            case "chat" -> { need(w, 3, "chat <player> <text>"); player.chat(line.split("\\s+", 3)[2]); }
            case "swing" -> player.swing();
            case "leftclick" -> player.leftClick();
            case "attack" -> { need(w, 3, "attack <player> <entity id>"); player.attack(Integer.parseInt(w[2])); }
            case "interact" -> { need(w, 3, "interact <player> <entity id>"); player.interact(Integer.parseInt(w[2])); }
            case "click" -> { need(w, 3, "click <player> <slot> [shift]"); player.click(Integer.parseInt(w[2]), w.length > 3 && w[3].equals("shift")); }
            case "hold" -> { need(w, 3, "hold <player> <slot>"); player.hold(Integer.parseInt(w[2])); }
            case "give" -> { need(w, 3, "give <player> <material> [<enchantment>:<level> ...]"); player.give(item(w)); }
            case "world" -> { need(w, 6, "world <player> <world> x y z"); player.teleport(location(server, server.createWorld(w[2]), w, 3, player.getLocation())); }
            case "respawn" -> player.respawn();
            default -> throw new IllegalArgumentException("Unknown action: " + w[0]);
        }
        return true;
    }

    /** The material of word 2, enchanted by the words after it (e.g. fire_aspect:1). */
    private static ItemStack item(String[] w) {
        var item = new ItemStack(Material.valueOf(w[2].toUpperCase(java.util.Locale.ROOT).replace("MINECRAFT:", "")));
        for (int i = 3; i < w.length; i++) {
            int colon = w[i].lastIndexOf(':');
            if (colon < 0) throw new IllegalArgumentException("Expected <enchantment>:<level>: " + w[i]);
            var enchantment = Enchantment.getByKey(NamespacedKey.fromString(w[i].substring(0, colon).toLowerCase(java.util.Locale.ROOT)));
            if (enchantment == null) throw new IllegalArgumentException("Unknown enchantment: " + w[i].substring(0, colon));
            item.addUnsafeEnchantment(enchantment, Integer.parseInt(w[i].substring(colon + 1)));
        }
        return item;
    }

    private static void need(String[] words, int count, String usage) {
        if (words.length < count) throw new IllegalArgumentException("Usage: " + usage);
    }

    private static boolean on(String word) {
        return switch (word.toLowerCase(java.util.Locale.ROOT)) {
            case "on", "true", "yes" -> true;
            case "off", "false", "no" -> false;
            default -> throw new IllegalArgumentException("Expected on or off: " + word);
        };
    }

    private static CraftPlayer player(CraftServer server, String name) {
        var player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player online named " + name);
        return (CraftPlayer) player;
    }

    /** x y z [yaw pitch] from the words; without them the current look (or 0 0) is kept. */
    private static Location location(CraftServer server, org.bukkit.World world, String[] w, int from, Location current) {
        double x = Double.parseDouble(w[from]), y = Double.parseDouble(w[from + 1]), z = Double.parseDouble(w[from + 2]);
        float yaw = w.length > from + 4 ? Float.parseFloat(w[from + 3]) : current == null ? 0F : current.getYaw();
        float pitch = w.length > from + 4 ? Float.parseFloat(w[from + 4]) : current == null ? 0F : current.getPitch();
        return new Location(world, x, y, z, yaw, pitch);
    }
}
