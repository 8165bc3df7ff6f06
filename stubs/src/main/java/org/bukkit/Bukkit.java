// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/** Static facade over the one Server that the runtime sets at start. */
public final class Bukkit {
    /**
     * Each call to setServer replaces this in the stub, where Bukkit refuses a second server, and
     * every facade method throws NullPointerException until it is set.
     */
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Set once by the server runtime. */
    public static void setServer(Server value) { server = value; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID id) { return server.getWorld(id); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static boolean unloadWorld(String name, boolean save) { return server.unloadWorld(name, save); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static CommandMap getCommandMap() { return server.getCommandMap(); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
    public static PlayerProfile createProfile(String name) { return server.createProfile(name); }
    public static PlayerProfile createProfile(UUID id, String name) { return server.createProfile(id, name); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static RegionScheduler getRegionScheduler() { return server.getRegionScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) { return server.isOwnedByCurrentRegion(world, chunkX, chunkZ); }
    public static boolean isOwnedByCurrentRegion(Player player) { return server.isOwnedByCurrentRegion(player); }
    public static int getCurrentTick() { return server.getCurrentTick(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
}
