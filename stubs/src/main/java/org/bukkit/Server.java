// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/** Implemented by the stand-in runtime in org.bukkit.craftbukkit. */
public interface Server {
    /**
     * Only part of Bukkit's Server interface is declared here; methods such as getScheduler or
     * broadcastMessage are not available through this stub.
     */
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    int getMaxPlayers();
    World getWorld(String name);
    World getWorld(UUID id);
    List<World> getWorlds();
    boolean unloadWorld(String name, boolean save);
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    CommandMap getCommandMap();
    /** A command declared in plugin.yml, or null; behind JavaPlugin.getCommand. */
    PluginCommand getPluginCommand(String name);
    CommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    PlayerProfile createProfile(String name);
    PlayerProfile createProfile(UUID id, String name);
    GlobalRegionScheduler getGlobalRegionScheduler();
    RegionScheduler getRegionScheduler();
    AsyncScheduler getAsyncScheduler();
    boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ);
    boolean isOwnedByCurrentRegion(Player player);
    int getCurrentTick();
    String getMinecraftVersion();
    /** Behind Material.createBlockData(). */
    BlockData createBlockData(Material material);
}
