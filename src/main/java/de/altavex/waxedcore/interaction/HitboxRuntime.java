/*
 * Keeps a set of client-only interaction entities for each player in step with the stored hitbox
 * definitions, and turns clicks on them into checked actions. A repeating global task, refresh,
 * resolves each enabled definition against its actor's current transform and indexes the zone's
 * bounds by position. It then queues at most one update per online player on that player's
 * scheduler, and update spawns, moves or removes that player's proxies for nearby addresses. A
 * packet aimed at a proxy id is cancelled and passed through PacketWorkGate, then handed to
 * interact on the player's scheduler. interact rechecks ownership, revision, reach, duplicates and
 * cooldown before it fires an event and runs the action. The viewers and entities maps are always
 * changed together; forget and close drop the shared state.
 */
package de.altavex.waxedcore.interaction;

import de.altavex.waxedcore.api.NpcGeometryService;
import de.altavex.waxedcore.api.WaxedSceneApi;
import de.altavex.waxedcore.bukkit.PacketValidation;
import de.altavex.waxedcore.bukkit.WaxedScheduler;
import de.altavex.waxedcore.module.ModuleRegistry;
import de.altavex.waxedcore.network.InternalPackets;
import de.altavex.waxedcore.network.PacketInput;
import de.altavex.waxedcore.network.Packets;
import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.scene.SceneActors;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Rotation;
import de.altavex.waxedcore.transform.Vec3;
import de.altavex.waxedcore.viewer.SpatialIndex;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Client-facing hitbox proxies with server-side validation. */
public final class HitboxRuntime implements Listener, PacketInput.Listener, AutoCloseable {
    private final JavaPlugin plugin;
    final SceneActors actors;
    private final WaxedScheduler scheduler;
    private final AsyncYamlStore<HitboxDefinition> store;
    /**
     * A definition paired with the transform it was resolved against and the zone built from that
     * transform; record equality over all three lets refresh and update notice movement or edits.
     */
    private record Resolved(HitboxDefinition definition, RenderTransform source, InteractionZone zone) {}
    /**
     * One client-side entity for one viewer and one address; address and revision are fixed at
     * construction, so a changed revision forces a new proxy with a new id, while value follows
     * the source as it moves.
     */
    private static final class Proxy {
        final int entity = PacketEntityIds.next();
        final UUID owner;
        final String address;
        final long revision;
        Resolved value;
        Proxy(UUID owner, Resolved value) { this.owner = owner; this.address = value.definition.address(); this.revision = value.definition.revision(); this.value = value; }
    }
    private final Map<String, Resolved> resolved = new ConcurrentHashMap<>();
    private final SpatialIndex<String> index = new SpatialIndex<>();
    /**
     * Player UUID to address to proxy; entities below maps the same proxies by entity id so
     * incoming packets can be routed, and both maps are updated together.
     */
    private final Map<UUID, Map<String, Proxy>> viewers = new ConcurrentHashMap<>();
    private final Map<Integer, Proxy> entities = new ConcurrentHashMap<>();
    private final PacketWorkGate gate = new PacketWorkGate();
    private final ClickDeduplicator duplicates = new ClickDeduplicator();
    /**
     * Player to address to the server tick of that player's last accepted click.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();
    /**
     * Players that already have an update task pending, so refresh never stacks a second one.
     */
    private final Set<UUID> queued = ConcurrentHashMap.newKeySet();
    private final HitboxEditor editor;
    private volatile boolean closed;

    public HitboxRuntime(JavaPlugin plugin, SceneActors actors) {
        this.plugin = plugin; this.actors = actors; this.scheduler = new WaxedScheduler(plugin);
        this.store = new AsyncYamlStore<>(ModuleRegistry.coreData(plugin).resolve("hitboxes"), HitboxDefinition.CODEC);
        // Runs whether or not loading failed, so per-entry errors from the store are always
        // logged.
        store.ready().whenComplete((ignored, error) -> { if (error != null) plugin.getLogger().severe("Hitboxes failed to load: " + error); store.errors().forEach((name, reason) -> plugin.getLogger().severe("Hitbox " + name + ": " + reason)); });
        InternalPackets.listen(this); Bukkit.getPluginManager().registerEvents(this, plugin); editor = new HitboxEditor(plugin, this);
        // Starts the repeating refresh; until the store has loaded, refresh returns early.
        scheduler.global(this::refresh, 1L, 5L);
    }

    /**
     * The store reports absence as an IllegalArgumentException whose message starts with "Not
     * found:"; only that case becomes null, and any other failure is rethrown.
     */
    public HitboxDefinition definition(String address) { try { return store.get(HitboxDefinition.key(address)); } catch (IllegalArgumentException missing) { if (missing.getMessage().startsWith("Not found:")) return null; throw missing; } }
    public HitboxDefinition defaults(String address) {
        RenderTransform source = actors.snapshot(address);
        double height = 1.0D, width = 1.0D;
        // For npc: addresses, the NPC height is divided by the source's Y scale so the local zone
        // matches the world height after scaling, e.g. 1.8 at scale 2 gives 0.9; with no service
        // or snapshot it stays 1.8 unscaled.
        if (address.startsWith("npc:")) { var geometry = Bukkit.getServicesManager().load(NpcGeometryService.class); var n = geometry == null ? null : geometry.snapshot(address.substring(4)); height = n == null ? 1.8D : n.height() / source.transform().scale().y(); width = 0.6D; }
        // The Y size is clamped to [0.1, 16], while the Y offset uses the unclamped half height.
        return new HitboxDefinition(address, InteractionZone.Shape.BOX, new Vec3(width, Math.max(0.1D, Math.min(16D, height)), width), new Vec3(0D, height / 2D, 0D), Rotation.IDENTITY, true, 5L, "none", java.util.List.of(), 0L);
    }
    /**
     * Building the zone first makes bad dimensions throw before anything is written, and a scene
     * action checks that its first argument resolves. The update is optimistic: the stored
     * revision (0 if none) must equal expected, and the saved copy gets expected + 1. For example,
     * an editor holding revision 3 fails if someone else has already saved revision 4.
     */
    public CompletionStage<HitboxDefinition> save(HitboxDefinition value, long expected) { value.zone(actors.snapshot(value.address())); if (value.action().equals("scene")) { var scenes = Bukkit.getServicesManager().load(WaxedSceneApi.class); if (scenes == null) throw new IllegalStateException("Scene module unavailable"); scenes.snapshot(value.arguments().getFirst()); } return store.update(HitboxDefinition.key(value.address()), old -> { if ((old == null ? 0L : old.revision()) != expected) throw new IllegalStateException("Hitbox changed by another editor; reopen it"); return value.revision(expected + 1L); }); }
    /**
     * A missing or disabled definition falls back to the caller's location and bounds; otherwise
     * distance is measured to the zone as this player sees it, and any runtime failure gives
     * +infinity, i.e. out of reach.
     */
    public double distance(org.bukkit.entity.Player player, String address, org.bukkit.Location fallback, org.bukkit.util.BoundingBox bounds, boolean visible) { try { var d = definition(address); if (d == null || !d.enabled()) return PacketValidation.hitDistance(player, fallback, bounds, visible); var source = actors.liveSnapshot(player, address); return PacketValidation.hitDistance(player, source.world(), d.zone(source), visible); } catch (RuntimeException unavailable) { return Double.POSITIVE_INFINITY; } }

    private void refresh() {
        // names() throws IllegalStateException while the store is still loading, so that tick is
        // skipped.
        if (closed) return; java.util.Set<String> names; try { names = store.names(); } catch (IllegalStateException loading) { return; } java.util.Set<String> keep = new java.util.HashSet<>();
        // The index is rewritten only when the resolved value changed. Its radius is half the
        // diagonal of the zone's world box plus 8, e.g. a 2×2×1 box gives sqrt(9)/2 + 8 = 9.5. An
        // address that fails to resolve is left out of keep and so drops out below.
        for (String key : names) { var d = store.get(key); if (!d.enabled()) continue; try { RenderTransform source = actors.snapshot(d.address()); var r = new Resolved(d, source, d.zone(source)); keep.add(d.address()); if (!r.equals(resolved.put(d.address(), r))) { var b = bounds(r.zone()); index.put(d.address(), source.world(), new Vec3(b.getCenterX(), b.getCenterY(), b.getCenterZ()), Math.sqrt(b.getWidthX() * b.getWidthX() + b.getHeight() * b.getHeight() + b.getWidthZ() * b.getWidthZ()) / 2D + 8D); } } catch (RuntimeException ignored) { } }
        // Iterates over a copy because entries are removed during the loop.
        for (String address : java.util.List.copyOf(resolved.keySet())) if (!keep.contains(address)) { resolved.remove(address); index.remove(address); }
        // The second callback also clears the queued flag when the task cannot run, so a player
        // never stays marked as queued.
        for (var p : Bukkit.getOnlinePlayers()) if (queued.add(p.getUniqueId())) scheduler.entity(p, () -> { try { update(p); } finally { queued.remove(p.getUniqueId()); } }, () -> queued.remove(p.getUniqueId()));
    }
    public void update(org.bukkit.entity.Player p) {
        if (closed || !p.isOnline()) return; org.bukkit.Location at = p.getLocation(); var map = viewers.computeIfAbsent(p.getUniqueId(), id -> new ConcurrentHashMap<>());
        // Candidates come from the spatial index for the player's world and position; everything
        // else is handled by the removal pass below.
        var candidates = index.query(at.getWorld().getUID(), new Vec3(at.getX(), at.getY(), at.getZ())).ids(); java.util.Set<String> visible = new java.util.HashSet<>();
        // Each viewer's live snapshot replaces the cached source, so the zone matches what this
        // player sees; a source in another world is skipped. A revision mismatch despawns and
        // respawns the proxy, and an unchanged value sends no packets.
        for (String address : candidates) { var r = resolved.get(address); if (r == null || !actors.visible(p, address)) continue; try { var source = actors.liveSnapshot(p, address); r = new Resolved(r.definition(), source, r.definition().zone(source)); } catch (RuntimeException unavailable) { continue; } if (!r.source().world().equals(p.getWorld().getUID())) continue; visible.add(address); var proxy = map.get(address); if (proxy != null && proxy.revision != r.definition().revision()) { remove(p, map, proxy); proxy = null; } if (proxy == null) { proxy = new Proxy(p.getUniqueId(), r); map.put(address, proxy); entities.put(proxy.entity, proxy); spawn(p, proxy); } else if (!proxy.value.equals(r)) { proxy.value = r; position(p, proxy); } }
        // Works on a copy because remove mutates the map; any proxy not seen in this pass is
        // despawned.
        for (Proxy proxy : java.util.List.copyOf(map.values())) if (!visible.contains(proxy.address)) remove(p, map, proxy);
    }
    /**
     * Transforms the eight corners of the local box, with bits 0, 1 and 2 of i choosing the sign
     * on X, Y and Z, and takes min and max. For spheres and cylinders this is the enclosing box of
     * their dimensions, giving an axis-aligned world box around the zone.
     */
    private static org.bukkit.util.BoundingBox bounds(InteractionZone zone) { Vec3 half = zone.dimensions().multiply(0.5D); double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX, maxX = -minX, maxY = -minX, maxZ = -minX; for (int i = 0; i < 8; i++) { Vec3 v = zone.transform().apply(new Vec3((i & 1) == 0 ? -half.x() : half.x(), (i & 2) == 0 ? -half.y() : half.y(), (i & 4) == 0 ? -half.z() : half.z())); minX = Math.min(minX, v.x()); minY = Math.min(minY, v.y()); minZ = Math.min(minZ, v.z()); maxX = Math.max(maxX, v.x()); maxY = Math.max(maxY, v.y()); maxZ = Math.max(maxZ, v.z()); } return new org.bukkit.util.BoundingBox(minX, minY, minZ, maxX, maxY, maxZ); }
    /**
     * Spawns at the bottom centre of the bounds with a fresh random UUID, then position sends the
     * size metadata.
     */
    private void spawn(org.bukkit.entity.Player p, Proxy proxy) { var b = bounds(proxy.value.zone()); send(p, new Packets.Spawn(proxy.entity, Optional.of(UUID.randomUUID()), org.bukkit.entity.EntityType.INTERACTION, new Vec3(b.getCenterX(), b.getMinY(), b.getCenterZ()), 0F, 0F, 0F, 0, Optional.of(Vec3.ZERO))); position(p, proxy); }
    /**
     * The first float is the larger of the X and Z extents, since only one horizontal size is
     * sent, and the second is the height.
     */
    private void position(org.bukkit.entity.Player p, Proxy proxy) { var b = bounds(proxy.value.zone()); send(p, new Packets.Teleport(proxy.entity, new Vec3(b.getCenterX(), b.getMinY(), b.getCenterZ()), 0F, 0F, false)); send(p, new Packets.MetadataUpdate(proxy.entity, java.util.List.of(new Packets.Metadata(8, Packets.ValueType.FLOAT, (float) Math.max(b.getWidthX(), b.getWidthZ())), new Packets.Metadata(9, Packets.ValueType.FLOAT, (float) b.getHeight()), new Packets.Metadata(10, Packets.ValueType.BOOLEAN, true)))); }
    private static void send(org.bukkit.entity.Player p, Packets.Outbound packet) { de.altavex.waxedcore.network.Packets.send(p, packet); }
    /**
     * Two-argument removes leave alone any newer proxy stored under the same key or id.
     */
    private void remove(org.bukkit.entity.Player p, Map<String, Proxy> map, Proxy proxy) { map.remove(proxy.address, proxy); entities.remove(proxy.entity, proxy); send(p, new Packets.Remove(proxy.entity)); }

    /**
     * Every non-swing packet that hits a proxy id is cancelled, even one from another player, but
     * only the owner's is acted on. The permit is closed once on every path: after interact runs,
     * when the task is retired, when run returns null, or when scheduling throws.
     */
    @Override public void receive(PacketInput event) { if (event.kind() == PacketInput.Kind.SWING) return; var proxy = entities.get(event.entityId()); if (proxy == null) return; event.cancel(); var p = event.player(); if (p == null || !proxy.owner.equals(p.getUniqueId())) return; var permit = gate.admit(proxy.owner, System.nanoTime()); if (permit == null) return; String click = event.kind() == PacketInput.Kind.ATTACK ? "LEFT_CLICK" : "RIGHT_CLICK"; try { var task = p.getScheduler().run(plugin, ignored -> { try { interact(p, proxy.entity, click); } finally { permit.close(); } }, permit::close); if (task == null) permit.close(); } catch (RuntimeException failure) { permit.close(); } }
    public boolean interact(org.bukkit.entity.Player p, int entity, String click) {
        // Everything is checked again because this runs later than the packet; the definition's
        // revision must still equal the one the proxy was spawned for.
        var proxy = entities.get(entity); if (proxy == null || !proxy.owner.equals(p.getUniqueId()) || !List.of("LEFT_CLICK", "RIGHT_CLICK").contains(click) || !actors.visible(p, proxy.address)) return false; var d = definition(proxy.address); if (d == null || !d.enabled() || d.revision() != proxy.revision) return false;
        // Reach is checked against the live zone, and an infinite distance rejects the click. The
        // cooldown is counted in ticks: with a last click at tick 100 and cooldown 5, ticks 101 to
        // 104 are rejected and 105 is accepted. The tick is recorded before the event is called.
        RenderTransform source; try { source = actors.liveSnapshot(p, proxy.address); } catch (RuntimeException unavailable) { return false; } if (!Double.isFinite(PacketValidation.hitDistance(p, source.world(), d.zone(source), true))) return false; long tick = Bukkit.getCurrentTick(); if (duplicates.duplicate(p.getUniqueId(), proxy.address, click, tick)) return false; var times = cooldowns.computeIfAbsent(p.getUniqueId(), ignored -> new ConcurrentHashMap<>()); Long last = times.get(proxy.address); if (last != null && tick - last < d.cooldown()) return false; times.put(proxy.address, tick); var event = new de.altavex.waxedcore.event.ObjectInteractionEvent(p, proxy.address, click); Bukkit.getPluginManager().callEvent(event); if (event.isCancelled()) return false;
        // Message and command join the arguments with spaces; a scene plays its first argument
        // asynchronously and only logs failure. Any other action still returns true after the
        // event.
        switch (d.action()) { case "message" -> p.sendMessage(String.join(" ", d.arguments())); case "command" -> p.performCommand(String.join(" ", d.arguments())); case "scene" -> { var api = Bukkit.getServicesManager().load(WaxedSceneApi.class); if (api != null) api.play(d.arguments().getFirst(), p).whenComplete((r, error) -> { if (error != null || !r.successful()) plugin.getLogger().warning("Hitbox scene failed: " + (error == null ? r.message() : error.getMessage())); }); } default -> { } } return true;
    }
    /**
     * Quitting or changing world drops all state for that player; after a world change, the next
     * update spawns fresh proxies.
     */
    @EventHandler public void quit(org.bukkit.event.player.PlayerQuitEvent e) { forget(e.getPlayer()); } @EventHandler public void world(org.bukkit.event.player.PlayerChangedWorldEvent e) { forget(e.getPlayer()); }
    private void forget(org.bukkit.entity.Player p) { var map = viewers.remove(p.getUniqueId()); if (map != null) map.values().forEach(proxy -> entities.remove(proxy.entity, proxy)); duplicates.forget(p.getUniqueId()); gate.forget(p.getUniqueId()); cooldowns.remove(p.getUniqueId()); queued.remove(p.getUniqueId()); }
    /**
     * closed is set first so queued refresh and update calls return early; remove packets are sent
     * only to players still online.
     */
    @Override public void close() { closed = true; editor.close(); scheduler.close(); InternalPackets.unlisten(this); HandlerList.unregisterAll(this); for (var p : Bukkit.getOnlinePlayers()) { var map = viewers.get(p.getUniqueId()); if (map != null) map.values().forEach(proxy -> send(p, new Packets.Remove(proxy.entity))); } viewers.clear(); entities.clear(); resolved.clear(); index.clear(); gate.clear(); store.close(); }
}
