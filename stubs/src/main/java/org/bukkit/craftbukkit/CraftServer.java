// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.minecraft.server.MinecraftServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.profile.CraftPlayerProfile;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.command.CraftCommandMap;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server: one folder, worlds, online players, a plug-in loaded from plugin.yml, the
 * tick loop and one printing sink for everything players and the console see.
 *
 * <p>Tests: {@code var server = new CraftServer(dir); server.setOutput(lines::add);
 * server.loadPlugin(); server.enablePlugins(); var steve = server.join("Steve"); server.tick(5);
 * server.dispatchCommand(steve, "waxed doctor"); server.stop();}
 */
public final class CraftServer implements Server {
    private final File folder;
    private final MinecraftServer handle = new MinecraftServer();
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final CraftServicesManager services = new CraftServicesManager();
    private final CraftScheduler scheduler = new CraftScheduler();
    private final CraftCommandMap commandMap = new CraftCommandMap();
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    /** In join order; read from any thread, changed on the server thread. */
    private final Map<UUID, CraftPlayer> online = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    /** Everyone who ever joined, with the name last used: the profiles this server can answer. */
    private final Map<UUID, String> known = new java.util.concurrent.ConcurrentHashMap<>();
    private final ConsoleSender console = new ConsoleSender(this);
    private volatile Consumer<String> output = System.out::println;
    private volatile Thread serverThread = Thread.currentThread();
    private boolean stopped;

    public CraftServer(File folder) {
        this.folder = folder;
        new File(folder, "plugins").mkdirs();
        Bukkit.setServer(this);
        net.minecraft.world.entity.Entity.bukkitViews = CraftEntity::view;
        worlds.put("world", new CraftWorld(this, "world"));
    }

    // ---- output -------------------------------------------------------------------------------

    /** Where every line goes (System.out by default); tests pass e.g. {@code lines::add}. */
    public void setOutput(Consumer<String> output) { this.output = output; }

    public void print(String line) { output.accept(line); }

    public void log(String message) { print("[Server] INFO " + message); }

    /** Prints the logger's records as "[name] LEVEL message" (and the stack trace). */
    void capture(Logger logger, String name) {
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                String message = record.getMessage();
                if (record.getParameters() != null) message = java.text.MessageFormat.format(message, record.getParameters());
                print("[" + name + "] " + record.getLevel() + " " + message);
                if (record.getThrown() != null) {
                    var trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    for (String l : trace.toString().split("\\R")) print("[" + name + "]   " + l);
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    // ---- plug-ins -----------------------------------------------------------------------------

    /** Loads the plug-in that plugin.yml on the classpath names: creates it, init, onLoad. */
    public JavaPlugin loadPlugin() {
        try (InputStream in = CraftServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the classpath");
            return loadPlugin(new PluginDescriptionFile(new java.io.InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (java.io.IOException error) {
            throw new IllegalStateException("Cannot read plugin.yml", error);
        }
    }

    public JavaPlugin loadPlugin(PluginDescriptionFile description) {
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot create " + description.getMain(), error);
        }
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()));
        capture(plugin.getLogger(), description.getName());
        pluginManager.add(plugin);
        readPermissions(description);
        description.getCommands().forEach((name, fields) -> {
            var command = new PluginCommand(name, plugin);
            Object aliases = fields.get("aliases");
            if (aliases instanceof List<?> list) command.setAliases(list.stream().map(String::valueOf).toList());
            else if (aliases != null) command.setAliases(List.of(String.valueOf(aliases)));
            if (fields.get("usage") != null) command.setUsage(String.valueOf(fields.get("usage")));
            if (fields.get("permission") != null) command.setPermission(String.valueOf(fields.get("permission")));
            commandMap.register(description.getName(), command);
        });
        log("Loading " + description.getName() + " v" + description.getVersion());
        try {
            plugin.onLoad();
        } catch (Throwable failure) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error initializing " + description.getName(), failure);
        }
        return plugin;
    }

    public void enablePlugins() {
        for (Plugin plugin : pluginManager.getPlugins()) pluginManager.enablePlugin(plugin);
    }

    @Override public PluginCommand getPluginCommand(String name) {
        var command = commandMap.getCommand(name);
        return command instanceof PluginCommand pc ? pc : null;
    }

    // ---- the server thread --------------------------------------------------------------------

    /** Runs one tick on the calling thread, which from then on is the server thread. */
    public void tick() {
        serverThread = Thread.currentThread();
        for (var player : players()) player.runChannelTasks();
        scheduler.tick();
        for (var player : players()) player.runChannelTasks();
    }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) tick(); }

    public boolean isPrimaryThread() { return Thread.currentThread() == serverThread; }

    public void stop() {
        if (stopped) return;
        stopped = true;
        for (var player : players()) quit(player);
        pluginManager.disableAll();
        scheduler.shutdown();
        log("Stopped");
    }

    // ---- players ------------------------------------------------------------------------------

    public CraftPlayer join(String name) { return join(name, worlds.get("world").getSpawnLocation()); }

    /** A player connects at the location: connection made, PlayerJoinEvent, chunks around loaded. */
    public CraftPlayer join(String name, Location at) {
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        UUID id = knownId(name);
        if (id == null) id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        known.put(id, name);
        var player = new CraftPlayer(this, (CraftWorld) at.getWorld(), id, name, at);
        online.put(id, player);
        player.connect();
        log(name + " joined the game");
        player.join();
        return player;
    }

    /** The player leaves: PlayerQuitEvent, then offline (entity tasks retire, channel closes). */
    public void quit(Player player) {
        var craft = online.get(player.getUniqueId());
        if (craft != player) return;
        craft.quit();
        online.remove(craft.getUniqueId());
        craft.disconnect();
        log(player.getName() + " left the game");
    }

    /** The id of the player who joined under this name (any case), or null. */
    private UUID knownId(String name) {
        for (var entry : known.entrySet()) if (entry.getValue().equalsIgnoreCase(name)) return entry.getKey();
        return null;
    }

    private String knownName(UUID id) { return id == null ? null : known.get(id); }

    private List<CraftPlayer> players() { synchronized (online) { return List.copyOf(online.values()); } }

    // ---- what Server answers ------------------------------------------------------------------

    public MinecraftServer handle() { return handle; }
    public CraftScheduler scheduler() { return scheduler; }
    public CraftServicesManager services() { return services; }

    @Override public Collection<CraftPlayer> getOnlinePlayers() { return players(); }

    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override public Player getPlayerExact(String name) {
        for (var p : players()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public World getWorld(String name) { return worlds.get(name); }

    @Override public World getWorld(UUID id) {
        for (var w : worlds.values()) if (w.getUID().equals(id)) return w;
        return null;
    }

    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    /** Adds another flat world (world changes). */
    public CraftWorld createWorld(String name) { return worlds.computeIfAbsent(name, n -> new CraftWorld(this, n)); }

    /** WorldUnloadEvent, then the world is gone; refused (false) for the main world or while players are in it. */
    @Override public boolean unloadWorld(String name, boolean save) {
        var world = worlds.get(name);
        if (world == null || world == worlds.get("world") || players().stream().anyMatch(p -> p.getWorld() == world)) return false;
        pluginManager.callEvent(new org.bukkit.event.world.WorldUnloadEvent(world));
        worlds.remove(name);
        return true;
    }

    @Override public CraftPluginManager getPluginManager() { return pluginManager; }
    @Override public CraftServicesManager getServicesManager() { return services; }
    @Override public CraftCommandMap getCommandMap() { return commandMap; }
    @Override public ConsoleSender getConsoleSender() { return console; }
    @Override public int getMaxPlayers() { return 20; }
    @Override public int getCurrentTick() { return (int) scheduler.currentTick(); }
    @Override public String getMinecraftVersion() { return MINECRAFT_VERSION; }

    /** The release the net.minecraft stand-in follows (one that NativePackets.supportedVersion accepts). */
    public static final String MINECRAFT_VERSION = "1.21.11";

    @Override public boolean dispatchCommand(CommandSender sender, String line) { return commandMap.dispatch(sender, line); }

    /** Tab completion of a partly typed command line, as the client would ask. */
    public List<String> complete(CommandSender sender, String line) { return commandMap.complete(sender, line); }

    @Override public boolean isOwnedByCurrentRegion(Player player) { return isPrimaryThread(); }
    @Override public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) { return isPrimaryThread(); }

    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler.global; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler.region; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler.asyncScheduler; }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new CraftInventory(owner, size, title); }

    @Override public BlockData createBlockData(Material material) { return new CraftBlockData(material); }

    /** An offline player as this server remembers it (its name if it ever joined). */
    private record Offline(UUID id, String name) implements OfflinePlayer {
        @Override public String getName() { return name; }
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        var player = online.get(id);
        return player != null ? player : new Offline(id, knownName(id));
    }

    // ---- profiles -----------------------------------------------------------------------------

    /** The full profile of a player known to this server, or null. */
    private CraftPlayerProfile lookup(UUID id, String name) {
        UUID found = name != null ? knownId(name) : null;
        if (found == null && knownName(id) != null) found = id;
        if (found == null) return null;
        return CraftPlayerProfile.known(found, knownName(found), this::lookup);
    }

    public CraftPlayerProfile profile(UUID id, String name) { return CraftPlayerProfile.known(id, name, this::lookup); }

    @Override public PlayerProfile createProfile(String name) { return createProfile(null, name); }

    /** Filled in (skin) when the player is known here; update() fails for anyone else. */
    @Override public PlayerProfile createProfile(UUID id, String name) {
        var full = lookup(id, name);
        if (full != null && (id == null || id.equals(full.getId()))) return full;
        return new CraftPlayerProfile(id, name, this::lookup);
    }

    // ---- permissions --------------------------------------------------------------------------

    private final Map<String, Boolean> permissionDefaults = new LinkedHashMap<>();

    /** What a player who is not an operator holds: plugin.yml "default: true" (or "not op"). */
    public boolean permissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), false);
    }

    /** A permission that non-operators hold by default also gives them its children set to true. */
    private void readPermissions(PluginDescriptionFile description) {
        description.getPermissions().forEach((name, fields) -> {
            String d = String.valueOf(fields.get("default")).toLowerCase(Locale.ROOT);
            boolean held = d.equals("true") || d.equals("not op") || d.equals("!op");
            permissionDefaults.put(name.toLowerCase(Locale.ROOT), held);
            if (held && fields.get("children") instanceof Map<?, ?> children)
                children.forEach((child, on) -> { if (Boolean.TRUE.equals(on)) permissionDefaults.putIfAbsent(String.valueOf(child).toLowerCase(Locale.ROOT), true); });
        });
    }
}
