// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.inventory.CraftPlayerInventory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player. Everything it is shown prints as "[Name] text", "[Name actionbar] text",
 * "[Name sound] key", "[Name inventory] ..." and every packet its client receives as
 * "[Name <-] packet"; serverbound packets written into its channel print as "[Name ->] packet".
 */
public final class CraftPlayer extends CraftLivingEntity implements Player {
    private final String name;
    private final ServerPlayer player;
    private final CraftPlayerInventory inventory = new CraftPlayerInventory(this);
    private final Set<String> permissions = new HashSet<>();
    /** Serverbound packets that reached packet_handler, in order. */
    public final List<Object> serverbound = new CopyOnWriteArrayList<>();
    private EmbeddedChannel channel;
    /** Read by the packet printer, also from async sends. */
    private volatile boolean online;
    private boolean op, sneaking;
    private InventoryView open;
    private long lastAttackTick = -100;

    /** A player joining this server (connect and join follow). */
    public CraftPlayer(CraftServer server, CraftWorld world, UUID id, String name, Location at) {
        this(server, new ServerPlayer(server.handle(), world.getHandle(), new GameProfile(id, name, List.of()), ClientInformation.createDefault()), at);
    }

    /** The Bukkit view of a native player (also a template that never joins). */
    public CraftPlayer(CraftServer server, ServerPlayer player, Location at) {
        super(server, player, EntityType.PLAYER, player.getGameProfile().id(), at);
        this.player = player;
        this.name = player.getGameProfile().name();
    }

    @Override public ServerPlayer getHandle() { return player; }

    // ---- connection ---------------------------------------------------------------------------

    public void connect() {
        channel = new EmbeddedChannel();
        channel.pipeline().addLast("packet_handler", new PacketHandler());
        player.connection = new ServerGamePacketListenerImpl(new Connection(channel, packet -> {
            if (online) server.print("[" + name + " <-] " + packet);
        }), player);
        online = true;
    }

    /** Adds the player to its world, loads the chunks around it and fires PlayerJoinEvent. */
    public void join() {
        world.addEntity(this);
        world.updateChunks();
        server.getPluginManager().callEvent(new PlayerJoinEvent(this));
        runChannelTasks();
    }

    /** PlayerQuitEvent while still online; then offline: entity tasks retire, chunks unload. */
    public void quit() {
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
        closeInventory();
        online = false;
        valid = false;
        world.removeEntity(this);
        retireTasks();
        world.updateChunks();
    }

    public void disconnect() {
        runChannelTasks();
        if (channel != null) channel.close();
    }

    /** Runs the work queued on the channel's event loop (pipeline changes), as the loop would. */
    public void runChannelTasks() { if (channel != null && channel.isOpen()) channel.runPendingTasks(); }

    /** A packet from the client: through the pipeline (so InternalPackets sees it) to packet_handler. */
    private void receive(Object packet) {
        runChannelTasks();
        channel.writeInbound(packet);
    }

    /** The end of the pipeline: what the server does with a serverbound packet. */
    private final class PacketHandler extends ChannelInboundHandlerAdapter {
        @Override public void channelRead(ChannelHandlerContext ctx, Object packet) {
            serverbound.add(packet);
            server.print("[" + name + " ->] " + packet);
            if (packet instanceof ServerboundSwingPacket swing)
                server.getPluginManager().callEvent(new PlayerAnimationEvent(CraftPlayer.this,
                        swing.getHand() == InteractionHand.OFF_HAND ? PlayerAnimationType.OFF_ARM_SWING : PlayerAnimationType.ARM_SWING));
        }
    }

    // ---- what the console's lines do ----------------------------------------------------------

    public void swing() { receive(new ServerboundSwingPacket(InteractionHand.MAIN_HAND)); }

    /** A swing that hits nothing: the swing packet, then PlayerInteractEvent LEFT_CLICK_AIR. */
    public void leftClick() {
        swing();
        server.getPluginManager().callEvent(new PlayerInteractEvent(this, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND));
    }

    public void attack(int entityId) { receive(ServerboundInteractPacket.attack(entityId)); }

    public void interact(int entityId) { receive(ServerboundInteractPacket.interact(entityId, InteractionHand.MAIN_HAND)); }

    /** Walks to the location: PlayerMoveEvent, then chunks follow. */
    public void move(Location to) {
        var from = getLocation();
        var target = to.clone();
        if (target.getWorld() == null) target = new Location(world, to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
        place(target);
        // The event's cancellation is not checked, so the player stays at the new place, whereas
        // on the server a cancelled move sends the player back.
        server.getPluginManager().callEvent(new PlayerMoveEvent(this, from, getLocation()));
        world.updateChunks();
    }

    @Override public boolean teleport(Location location) {
        if (!valid) return false;
        // The event's cancellation is not read, so the player moves anyway, whereas on the server
        // a cancelled teleport does not happen.
        server.getPluginManager().callEvent(new PlayerTeleportEvent(this));
        return relocate(location);
    }

    /** Dies and comes back: PlayerRespawnEvent, then the player stands at the main world's spawn. */
    public void respawn() {
        // The respawn location that the event holds is not used, and the player always goes to the
        // spawn of the world named world, whereas the server sends the player where the event
        // says.
        server.getPluginManager().callEvent(new PlayerRespawnEvent(this));
        relocate(((CraftWorld) server.getWorld("world")).getSpawnLocation());
    }

    /** Puts the player there; chunks follow, and a new world fires PlayerChangedWorldEvent. */
    private boolean relocate(Location location) {
        var from = world;
        if (!super.teleport(location)) return false;
        if (world != from) {
            from.updateChunks();
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        world.updateChunks();
        return true;
    }

    /** Says the text in chat: AsyncChatEvent, then everyone online sees "<Name> text". */
    public void chat(String text) {
        var event = new AsyncChatEvent(this, Component.text(text));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // Each online player gets the same plain line, whereas Paper renders the message through
        // the event's renderer to the event's viewers, so listeners that change those have no
        // effect here.
        for (var other : server.getOnlinePlayers()) other.sendMessage("<" + name + "> " + text);
    }

    /** Clicks a raw slot of the open view (top inventory first, then the player's own). */
    public void click(int rawSlot, boolean shift) {
        if (open == null) throw new IllegalStateException(name + " has no inventory open");
        var top = (CraftInventory) open.getTopInventory();
        Inventory clicked;
        ItemStack current;
        if (rawSlot < top.getSize()) { clicked = top; current = top.getItem(rawSlot); }
        else { clicked = inventory; current = inventory.getItem(storageSlot(rawSlot - top.getSize())); }
        server.getPluginManager().callEvent(new InventoryClickEvent(open, this, clicked, rawSlot, current, shift));
    }

    /** Raw slots below a menu list storage 9-35 first, then the hot-bar 0-8. */
    private static int storageSlot(int index) { return index < 27 ? index + 9 : index - 27; }

    public void hold(int slot) {
        var event = new PlayerItemHeldEvent(this, inventory.getHeldItemSlot(), slot);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) inventory.setHeldItemSlot(slot);
    }

    public void give(ItemStack item) {
        if (!inventory.addItem(item)) sendMessage("Your inventory is full.");
    }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    // ---- permissions --------------------------------------------------------------------------

    public void setOp(boolean op) {
        if (this.op == op) return;
        this.op = op;
        server.log(op ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator");
    }

    /** Gives (or takes) one permission, as a permissions plug-in would. */
    public void setPermission(String permission, boolean value) {
        // Taking a permission away only removes it, so the server's default applies again, whereas
        // in Bukkit a permission set to false denies it even when its default would grant it.
        if (value) permissions.add(permission.toLowerCase(Locale.ROOT)); else permissions.remove(permission.toLowerCase(Locale.ROOT));
    }

    @Override public boolean hasPermission(String permission) {
        // An operator passes every check here, whereas Bukkit gives operators only the permissions
        // whose default is op or true.
        if (op || permissions.contains(permission.toLowerCase(Locale.ROOT))) return true;
        return server.permissionDefault(permission);
    }

    // ---- what the player is shown -------------------------------------------------------------

    private static String plain(Component text) { return PlainTextComponentSerializer.plainText().serialize(text); }

    @Override public void sendMessage(String message) {
        server.print("[" + name + "] " + plain(LegacyComponentSerializer.legacySection().deserialize(message)));
    }

    @Override public void sendMessage(Component message) { server.print("[" + name + "] " + plain(message)); }

    @Override public void sendActionBar(Component message) { server.print("[" + name + " actionbar] " + plain(message)); }

    private void sound(String key, float volume, float pitch) {
        if (key.startsWith("minecraft:")) key = key.substring("minecraft:".length());
        server.print("[" + name + " sound] " + key + (volume != 1F || pitch != 1F ? " volume=" + volume + " pitch=" + pitch : ""));
    }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { sound(sound.getKey().toString(), volume, pitch); }
    @Override public void playSound(Location location, String sound, float volume, float pitch) { sound(sound, volume, pitch); }
    @Override public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) { sound(sound, volume, pitch); }

    /** Particles are only counted (they come many per tick). */
    public int particles;
    @Override public void spawnParticle(Particle particle, Location location, int count) { particles++; }
    @Override public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) { particles++; }
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) { particles++; }

    @Override public InventoryView openInventory(Inventory inventory) {
        if (open != null) closeInventory();
        open = new CraftInventoryView(inventory);
        var craft = (CraftInventory) inventory;
        String items = String.join(", ", craft.describe());
        server.print("[" + name + " inventory] " + craft.getTitle() + " (" + craft.getSize() + " slots)" + (items.isEmpty() ? "" : ": " + items));
        return open;
    }

    @Override public void closeInventory() {
        if (open == null) return;
        open = null;
        server.print("[" + name + " inventory] closed");
    }

    @Override public InventoryView getOpenInventory() { return open != null ? open : new CraftInventoryView(new CraftInventory(() -> inventory, 5, "Crafting")); }

    // ---- state --------------------------------------------------------------------------------

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isValid() { return online && valid; }
    @Override public boolean isSneaking() { return sneaking; }
    /**
     * Always false here, and the game mode below is always survival, whereas the server reports
     * the player's actual state.
     */
    @Override public boolean isSprinting() { return false; }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return GameMode.SURVIVAL; }

    /** Full (1) five ticks after the last attack, as with the default attack speed of 4. */
    @Override public float getAttackCooldown() {
        return (float) Math.min(1.0, (server.getCurrentTick() - lastAttackTick + 0.5) / 5.0);
    }
    @Override protected double damageFactor() { float c = getAttackCooldown(); return 0.2 + c * c * 0.8; }

    @Override public void attack(org.bukkit.entity.Entity target) { super.attack(target); resetCooldown(); }

    @Override public void resetCooldown() { lastAttackTick = server.getCurrentTick(); }

    @Override public PlayerProfile getPlayerProfile() { return server.profile(getUniqueId(), name); }

    @Override public org.bukkit.inventory.EntityEquipment getEquipment() {
        return new org.bukkit.inventory.EntityEquipment() {
            @Override public ItemStack getItem(EquipmentSlot slot) {
                var item = switch (slot) {
                    case HAND -> inventory.getItemInMainHand(); case OFF_HAND -> inventory.getItemInOffHand();
                    case FEET -> inventory.getBoots(); case LEGS -> inventory.getLeggings();
                    case CHEST -> inventory.getChestplate(); case HEAD -> inventory.getHelmet();
                };
                return item == null ? ItemStack.empty() : item;
            }
            @Override public void setItem(EquipmentSlot slot, ItemStack item) {
                inventory.setItem(switch (slot) {
                    case HAND -> inventory.getHeldItemSlot(); case OFF_HAND -> 40; case FEET -> 36;
                    case LEGS -> 37; case CHEST -> 38; case HEAD -> 39;
                }, item);
            }
        };
    }

    @Override public String toString() { return "CraftPlayer{name=" + name + "}"; }
}
