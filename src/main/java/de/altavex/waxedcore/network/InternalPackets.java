/*
 * Inserts a handler into each player's network pipeline so incoming attack, interact and swing
 * packets reach registered listeners, which may cancel them before the server processes them, and
 * gives the Packets facade a sender for outbound commands. Setup is load with the owning plugin,
 * then init, which makes this the single active instance, registers join and quit handling, binds
 * sending and attaches players already online. Sessions map each player id to the player object,
 * its server connection and its channel; close removes the handlers, clears all state and releases
 * the active slot.
 */
package de.altavex.waxedcore.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class InternalPackets implements Listener, AutoCloseable {
    /**
     * The initialized instance through which the static listen and unlisten calls are routed.
     */
    private static volatile InternalPackets active;

    private record Session(Player player, Object connection, Channel channel) {}

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets event loops iterate listeners while others are added or removed.
     */
    private final CopyOnWriteArrayList<PacketInput.Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The random suffix makes the handler name unique per instance, so detach removes only
     * handlers this instance added.
     */
    private final String handlerName = "waxed_native_" + UUID.randomUUID().toString().replace("-", "");
    private Plugin owner;
    /**
     * Starts true, so attach does nothing before init.
     */
    private volatile boolean closed = true;

    public void load(Plugin owner) {
        if (this.owner != null) throw new IllegalStateException("Native packets already loaded");
        this.owner = Objects.requireNonNull(owner);
    }

    public void init() {
        // Throws when load has not run or another instance is already active.
        if (owner == null || active != null)
            throw new IllegalStateException("Native packet ownership conflict");
        // validate runs before any state changes, so if it throws this instance stays closed and
        // inactive.
        NativePackets.validate();
        closed = false;
        active = this;
        Bukkit.getPluginManager().registerEvents(this, owner);
        Packets.bind(this::send);
        // Players already online have had their join events, so each is attached on their own
        // scheduler.
        for (var player : Bukkit.getOnlinePlayers()) player.getScheduler().run(owner, t -> attach(player), null);
    }

    public static void listen(PacketInput.Listener listener) {
        var runtime = active;
        if (runtime == null) throw new IllegalStateException("Native packets unavailable");
        // addIfAbsent makes registering the same listener twice a no-op.
        runtime.listeners.addIfAbsent(listener);
    }

    public static void unlisten(PacketInput.Listener listener) {
        var runtime = active;
        if (runtime != null) runtime.listeners.remove(listener);
    }

    /**
     * LOWEST priority attaches before join handlers at later priorities run.
     */
    @EventHandler(priority = EventPriority.LOWEST) public void join(PlayerJoinEvent e) { attach(e.getPlayer()); }

    @EventHandler public void quit(PlayerQuitEvent e) {
        var session = sessions.get(e.getPlayer().getUniqueId());
        // A quit for a player object other than the stored one is ignored, so a newer session for
        // the same id is not torn down.
        if (session == null || session.player() != e.getPlayer()) return;
        if (sessions.remove(e.getPlayer().getUniqueId(), session)) detach(session);
    }

    private Session attach(Player player) {
        if (closed || !player.isOnline()) return null;
        var current = sessions.get(player.getUniqueId());
        // A session for this very player object is reused without touching the pipeline.
        if (current != null && current.player() == player) return current;
        var connection = NativePackets.connection(player);
        var channel = (Channel) NativeAccess.field(connection, connection.getClass(), "channel");
        var session = new Session(player, connection, channel);
        Session old;
        // Synchronized with close, and closed is checked again inside, so no session is added
        // after close has cleared the map.
        synchronized (this) {
            if (closed || !player.isOnline()) return null;
            old = sessions.put(player.getUniqueId(), session);
        }
        // A replaced session for the same id, such as one for an earlier player object, has its
        // handler removed.
        if (old != null) detach(old);
        // Without a channel the session still serves sends, but no inbound handler is installed.
        if (channel == null) return session;
        // The pipeline may only be modified on the channel's own event loop.
        channel.eventLoop().execute(() -> {
            if (closed || sessions.get(player.getUniqueId()) != session || !channel.isOpen()) return;
            if (channel.pipeline().get(handlerName) != null) return;
            if (channel.pipeline().get("packet_handler") == null) {
                owner.getLogger().severe("Cannot attach Waxed interaction listener for " + player.getUniqueId() + ": missing packet_handler");
                return;
            }
            // Placed before packet_handler so listeners see packets ahead of the server's own
            // processing.
            channel.pipeline().addBefore("packet_handler", handlerName, new ChannelInboundHandlerAdapter() {
                @Override public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
                    if (closed) { super.channelRead(ctx, message); return; }
                    var event = input(player, message);
                    if (event != null) {
                        // Listeners run in registration order until one cancels; a failing
                        // listener is logged and the rest still run.
                        for (var listener : listeners)
                            try { listener.receive(event); if (event.cancelled()) break; }
                            catch (RuntimeException failure) { owner.getLogger().log(Level.SEVERE, "Waxed packet listener failed", failure); }
                        // A cancelled packet is dropped by not passing it down the pipeline.
                        if (event.cancelled()) return;
                    }
                    super.channelRead(ctx, message);
                }
                @Override public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                    // Removes the session only if it is still the current one for this player.
                    sessions.remove(player.getUniqueId(), session);
                    super.channelInactive(ctx);
                }
            });
        });
        return session;
    }

    /**
     * Classifies by runtime class name; any other packet yields null and passes through. Attacks
     * count as main hand, swings take their hand from getHand, and punches count as main-hand
     * swings.
     */
    static PacketInput input(Player player, Object packet) {
        return switch (packet.getClass().getName()) {
            case "net.minecraft.network.protocol.game.ServerboundAttackPacket" ->
                new PacketInput(player, PacketInput.Kind.ATTACK, (int) NativeAccess.call(packet, "entityId"), true);
            case "net.minecraft.network.protocol.game.ServerboundInteractPacket" -> interact(player, packet);
            case "net.minecraft.network.protocol.game.ServerboundSwingPacket" ->
                new PacketInput(player, PacketInput.Kind.SWING, -1, NativeAccess.call(packet, "getHand").toString().equals("MAIN_HAND"));
            case "net.minecraft.network.protocol.game.ServerboundPunchPacket" ->
                new PacketInput(player, PacketInput.Kind.SWING, -1, true);
            default -> null;
        };
    }

    private static PacketInput interact(Player player, Object packet) {
        // When the separate attack packet class exists, the interact packet is read through its
        // entityId and hand accessors; otherwise the id comes from its entityId field and the kind
        // from dispatch below.
        if (NativeAccess.exists("net.minecraft.network.protocol.game.ServerboundAttackPacket"))
            return new PacketInput(player, PacketInput.Kind.INTERACT, (int) NativeAccess.call(packet, "entityId"), NativeAccess.call(packet, "hand").toString().equals("MAIN_HAND"));
        int id = (int) NativeAccess.field(packet, packet.getClass(), "entityId");
        // The interaction kind is only reachable by dispatching the packet to a handler visitor.
        var handler = NativeAccess.type("net.minecraft.network.protocol.game.ServerboundInteractPacket$Handler");
        // A one-element array lets the lambda hand its result back out.
        PacketInput[] result = new PacketInput[1];
        var visitor = Proxy.newProxyInstance(handler.getClassLoader(), new Class<?>[]{handler}, (proxy, method, args) -> {
            // onAttack becomes an attack and onInteraction an interaction whose hand is its first
            // argument; Object methods are answered so the proxy behaves in logs and collections,
            // and any other callback throws. If dispatch calls none of them, null is returned and
            // the packet passes through.
            switch (method.getName()) {
                case "onAttack" -> result[0] = new PacketInput(player, PacketInput.Kind.ATTACK, id, true);
                case "onInteraction" -> result[0] = new PacketInput(player, PacketInput.Kind.INTERACT, id, args[0].toString().equals("MAIN_HAND"));
                case "toString" -> { return "WaxedInteractionHandler"; }
                case "hashCode" -> { return System.identityHashCode(proxy); }
                case "equals" -> { return proxy == args[0]; }
                default -> throw new IllegalStateException("Unsupported native interaction: " + method);
            }
            return null;
        });
        NativeAccess.call(packet, packet.getClass(), "dispatch", new Class<?>[]{handler}, visitor);
        return result[0];
    }

    private void send(Player player, Packets.Outbound command) {
        // Sending after close throws instead of silently dropping the command.
        if (closed) throw new IllegalStateException("Native packets stopped");
        var session = sessions.get(player.getUniqueId());
        // A missing or stale session is attached on demand; if that yields nothing, because the
        // player is offline or the instance closed, nothing is sent.
        if (session == null || session.player() != player) session = attach(player);
        if (session != null) NativePackets.send(session.connection(), NativePackets.encode(command));
    }

    private void detach(Session session) {
        var channel = session.channel();
        if (channel == null) return;
        // Removal also runs on the channel's event loop; a rejected task is ignored.
        try { channel.eventLoop().execute(() -> {
            if (channel.pipeline().get(handlerName) != null) channel.pipeline().remove(handlerName);
        }); } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Synchronized to pair with attach's guarded put; repeated calls do nothing, and Packets is
     * unbound only when this instance is still the active one.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        HandlerList.unregisterAll(this);
        for (var session : sessions.values()) detach(session);
        sessions.clear();
        listeners.clear();
        if (active == this) { active = null; Packets.bind(null); }
    }
}
