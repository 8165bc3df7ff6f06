package de.altavex.waxedstudio;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.Console;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;

/**
 * The stand-in server with WaxedStudio started from plugin.yml, as the start does; tests type the
 * start's lines and read what was printed.
 */
public final class StandIn implements AutoCloseable {
    public final CraftServer server;
    public final File folder;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public StandIn(File folder) {
        this.folder = folder;
        server = new CraftServer(folder);
        server.setOutput(lines::add);
        server.loadPlugin();
        server.enablePlugins();
        // The hologram module finishes its start after loading templates off the server thread,
        // and the NPC module respawns every NPC 20 ticks after start: both are over after this.
        for (int i = 0; i < 40 || i < 400 && !output().contains("WaxedHolograms enabled."); i++) {
            server.tick();
            server.scheduler().awaitAsync();
        }
    }

    /** Runs start lines, each followed by one tick; returns what they printed. */
    public String run(String... input) {
        int from = lines.size();
        for (String line : input) {
            Console.run(server, line);
            server.tick();
        }
        return since(from);
    }

    /**
     * Runs the lines, then ticks (letting async work finish) until what was printed since this call
     * contains text; fails after about 5 seconds. Returns what was printed since this call.
     */
    public String until(String text, String... input) {
        int from = lines.size();
        run(input);
        for (int i = 0; i < 1000 && !since(from).contains(text); i++) {
            server.scheduler().awaitAsync();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            server.tick();
        }
        String out = since(from);
        if (!out.contains(text)) throw new AssertionError("\"" + text + "\" missing in:\n" + out);
        return out;
    }

    private String since(int from) {
        return String.join("\n", lines.subList(from, lines.size()));
    }

    /** Joins an operator. */
    public CraftPlayer op(String name) {
        run("join " + name, "op " + name + " on");
        return (CraftPlayer) server.getPlayerExact(name);
    }

    public String output() {
        return String.join("\n", lines);
    }

    public File data(String path) {
        return new File(folder, "plugins/" + path);
    }

    /** A YAML file in the plugins folder as saved now, e.g. yaml("WaxedNPC/config.yml"). */
    public YamlConfiguration yaml(String path) {
        return YamlConfiguration.loadConfiguration(data(path));
    }

    /** Fails unless the output holds every part. */
    public static void has(String out, String... parts) {
        for (String part : parts) if (!out.contains(part)) throw new AssertionError("\"" + part + "\" missing in:\n" + out);
    }

    /** How often the text occurs in the output. */
    public static int count(String out, String text) {
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    /** The entity id in the last AddEntity of the type ("" for any) the player's client received, or -1. */
    public static int entityId(String out, String player, String type) {
        var matcher = Pattern.compile("\\[" + player + " <-] AddEntity id=(\\d+) " + type).matcher(out);
        int id = -1;
        while (matcher.find()) id = Integer.parseInt(matcher.group(1));
        return id;
    }

    @Override public void close() {
        server.stop();
    }
}
