/*
 * Runs the NPC module: NPC definitions under the "npcs" config section are built from a
 * short-lived server entity used as a template, then shown to players only through packets.
 * spawn() takes a deep copy of the config, builds on the region thread and publishes on the global
 * scheduler, and a per-id request UUID makes any older build drop out. The maps spawned,
 * npcsByEntityId, spatial, viewers and visualSettings are updated together by spawn, despawn and
 * removeAll. Click packets and hitbox events pass a per-player packet budget and reach runActions,
 * which applies the cooldown, melee and the configured actions. Each /npc subcommand edits the
 * config, saves it and usually respawns the affected NPC.
 */
package de.altavex.waxednpc;

import com.destroystokyo.paper.profile.ProfileProperty;

import de.altavex.waxedcore.api.HologramLinkService;
import de.altavex.waxedcore.api.NpcGeometryService;
import de.altavex.waxedcore.api.NpcRefreshService;
import de.altavex.waxedcore.api.ObjectId;
import de.altavex.waxedcore.bukkit.CompatibleApi;
import de.altavex.waxedcore.bukkit.SkinService;
import de.altavex.waxedcore.bukkit.WaxedScheduler;
import de.altavex.waxedcore.command.TabHints;
import de.altavex.waxedcore.diagnostic.Diagnostics;
import de.altavex.waxedcore.interaction.PacketWorkGate;
import de.altavex.waxedcore.module.ModulePlugin;
import de.altavex.waxedcore.module.ModuleRegistry;
import de.altavex.waxedcore.network.InternalPackets;
import de.altavex.waxedcore.network.NativePackets;
import de.altavex.waxedcore.network.PacketInput;
import de.altavex.waxedcore.network.Packets;
import de.altavex.waxedcore.transform.GraphDocument;
import de.altavex.waxedcore.transform.GraphRuntime;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.TransformGraph;
import de.altavex.waxedcore.trigger.NpcStateActions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One object is the module plugin, the Bukkit listener, the command executor and tab completer,
 * and the packet listener; onEnable registers it with InternalPackets.listen and onDisable removes
 * it with unlisten.
 */
public class WaxedNpcPlugin extends ModulePlugin
        implements Listener, CommandExecutor, TabCompleter, PacketInput.Listener {

    /**
     * Field initialisers further down run right after this super call, so every map and helper
     * exists before onEnable uses it.
     */
    public WaxedNpcPlugin(JavaPlugin owner) {
        super(owner, "WaxedNPC", "modules/npc/");
    }

    /**
     * Indexes published NPCs by world and position. updateVisibility queries it with a player's
     * position and gets the NPCs whose range, set through indexVisibility, covers that point.
     */
    private final de.altavex.waxedcore.viewer.SpatialIndex<PacketNpc> spatial
            = new de.altavex.waxedcore.viewer.SpatialIndex<>();
    /**
     * Records which NPCs each player is currently shown. updateVisibility compares against it to
     * decide despawns, and updateFacing and npcUnderCrosshair iterate it per player.
     */
    private final de.altavex.waxedcore.viewer.ViewerRegistry<PacketNpc> viewers
            = new de.altavex.waxedcore.viewer.ViewerRegistry<>();
    /**
     * Holds the turn-to-player flag and range taken when an NPC is published, so updateFacing does
     * not read the config on every run.
     */
    private record VisualSettings(boolean facing, double distance) {}

    /**
     * Keyed by the PacketNpc instance rather than the id, so spawn, despawn and removeAll must
     * remove a replaced instance's entry themselves.
     */
    private final Map<PacketNpc, VisualSettings> visualSettings = new java.util.concurrent.ConcurrentHashMap<>();

    private WaxedScheduler scheduler;

    /**
     * Handle returned by Diagnostics.register; onDisable closes it and logs a failure instead of
     * rethrowing.
     */
    private java.lang.AutoCloseable diagnosticRegistration;

    private NativeMelee melee;
    private NpcStateService states;
    private NpcNavigation navigation;
    /**
     * Per-player admission gate for packet-driven work. admit returns null when the work is
     * refused, and every permit it grants is closed on each exit path in receive and handleSwing.
     */
    private final PacketWorkGate packetBudget = new PacketWorkGate();
    private NpcRecordingService recordings;
    private NpcCombatEffects combatEffects;

    /**
     * Registers a source only when a Diagnostics service is loaded. The source reads the live maps
     * at each call, so its figures are current rather than taken at registration.
     */
    private void registerDiagnostics() {
        var diagnostics = Bukkit.getServicesManager().load(Diagnostics.class);
        if (diagnostics == null) return;
        diagnosticRegistration = diagnostics.register("npc", new Diagnostics.Source() {
            @Override
            public Map<String, String> summary() {
                // Shows published NPCs, spatial index entries, builds still waiting for a spawn
                // request, and tasks still pending in the scheduler.
                return Map.of(
                        "rendered-npcs", String.valueOf(spawned.size()),
                        "indexed-npcs", String.valueOf(spatial.size()),
                        "pending-spawns", String.valueOf(spawnRequests.size()),
                        "managed-tasks", String.valueOf(scheduler.pending()));
            }

            @Override
            public Set<String> ids() {
                return Set.copyOf(spawned.keySet());
            }

            @Override
            public Map<String, String> inspect(String id) {
                // Only NPCs already published in spawned can be inspected; a configured NPC whose
                // build has not finished throws.
                var npc = spawned.get(id);
                if (npc == null) throw new IllegalArgumentException("NPC is not currently rendered: " + id);
                var location = npc.location();
                // Copies into a mutable map so that melee fields can be added; melee keys put
                // afterwards replace any entry with the same name.
                var fields = new java.util.LinkedHashMap<>(Map.of(
                        "entity-id", String.valueOf(npc.entityId()),
                        "viewers", String.valueOf(viewers.viewers(npc).size()),
                        "world", location.getWorld().getName(),
                        "position", location.getX() + " " + location.getY() + " " + location.getZ()));
                fields.putAll(melee.inspect(id));
                return Map.copyOf(fields);
            }
        });
    }

    /**
     * Per-player click state: runActions asks it for duplicates, and forget, removeNpc and
     * onDisable clear it per player, per NPC or entirely.
     */
    private final NpcInteractions interactions = new NpcInteractions();
    /**
     * Latest spawn request per NPC id. A scheduled build publishes only while its UUID is still
     * the stored one, so a newer spawn or a despawn, which removes the entry, makes older builds
     * drop out.
     */
    private final Map<String, UUID> spawnRequests = new java.util.concurrent.ConcurrentHashMap<>();

    private final MiniMessage mini = MiniMessage.miniMessage();

    /**
     * NPCs currently published, keyed by config id; this map is what counts as "active" in list
     * and info.
     */
    private final Map<String, PacketNpc> spawned = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Reverse lookup from the packet entity id to the config id, used to route click packets. It
     * is updated together with spawned whenever an NPC is published or removed.
     */
    private final Map<Integer, String> npcsByEntityId = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last accepted click, keyed "playerUuid:npcId"; forget removes by
     * the player prefix and removeNpc by the ":id" suffix.
     */
    private final Map<String, Long> interactionTimes = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public void reloadConfig() { de.altavex.waxedcore.persistence.AtomicYaml
            .validate(getDataFolder().toPath().resolve("config.yml")); super.reloadConfig(); }
    @Override
    public void saveConfig() { de.altavex.waxedcore.persistence.AtomicYaml
            .save(getDataFolder().toPath().resolve("config.yml"), getConfig()); }

    @Override
    public void onEnable() {
        // Refuses to enable without the packet runtime, because NPCs exist only as packets.
        if (!Packets.ready()) throw new IllegalStateException("WaxedStudio internal packet runtime is unavailable");
        scheduler = new WaxedScheduler(this);
        melee = new NativeMelee(this);
        combatEffects = new NpcCombatEffects(this);
        // Runs after scheduler and melee are set, since summary calls scheduler.pending and
        // inspect calls melee.inspect.
        registerDiagnostics();
        getDataFolder().mkdirs();
        // Loads the config before migration so migrateLegacyNpcConfig sees the file on disk; every
        // later step reads the migrated layout.
        reloadConfig();
        migrateLegacyNpcConfig();
        recordings = new NpcRecordingService(this);
        // Geometry lookups answer null for ids not yet published; otherwise they return the world
        // UUID, position and bounding-box height of the live NPC.
        getServer().getServicesManager().register(
                NpcGeometryService.class,
                id -> {
                    var n = spawned.get(id);
                    if (n == null) return null;
                    var p = n.location();
                    return new NpcGeometryService.Snapshot(
                            p.getWorld().getUID(),
                            new de.altavex.waxedcore.transform.Vec3(p.getX(), p.getY(), p.getZ()),
                            n.bounds().getHeight());
                },
                this,
                org.bukkit.plugin.ServicePriority.Normal);

        // States and navigation are created before their services are registered and before any
        // spawn runs, because rendering and movement call into them.
        states = new NpcStateService(this);
        navigation = new NpcNavigation(this);
        getServer().getServicesManager().register(
                NpcStateActions.class,
                states.triggerActions(),
                this,
                org.bukkit.plugin.ServicePriority.Normal);
        // Other modules can rebuild an NPC by id through this service, which maps directly to
        // spawn.
        Bukkit.getServicesManager().register(
                NpcRefreshService.class,
                this::spawn,
                this,
                org.bukkit.plugin.ServicePriority.Normal);
        // Both command names share one executor and completer, so /npc and /waxednpc behave the
        // same.
        getServer().getPluginManager().registerEvents(this, this);

        getCommand("npc").setExecutor(this);
        getCommand("npc").setTabCompleter(this);
        getCommand("waxednpc").setExecutor(this);
        getCommand("waxednpc").setTabCompleter(this);

        // Starts receiving packets only after every collaborator used by receive exists.
        InternalPackets.listen(this);

        // Players already online at enable time get their signed skins remembered, each on that
        // player's own scheduler.
        for (var player : Bukkit.getOnlinePlayers()) scheduler.entity(player, () -> rememberTabSkin(player));
        // The periodic tasks: an initial spawnAll, facing updates, reconciliation with the config,
        // and the visibility pass; the numbers are tick values given to WaxedScheduler.global.
        scheduler.global(this::spawnAll, 20L, 0L);
        scheduler.global(this::updateFacing, 2L, 2L);
        scheduler.global(this::ensureSpawned, 40L, 40L);
        scheduler.global(this::updateVisibility, 1L, 10L);

        // The count comes from the config, not from spawned, since builds complete later.
        getLogger().info("WaxedNPC enabled with " + npcIds().size() + " configured NPC(s).");
    }

    /**
     * For each online player, work runs on that player's scheduler so the eye location is read on
     * the thread that owns the player. Only rotation packets for that viewer are sent; the NPC's
     * stored yaw and pitch do not change.
     */
    private void updateFacing() {
        for (var viewer : Bukkit.getOnlinePlayers()) {
            viewer.getScheduler().run(this, ignored -> {
                var eye = viewer.getEyeLocation();
                for (var npc : viewers.objects(viewer.getUniqueId())) {
                    // Skips NPCs that the viewer registry still lists but that no longer count
                    // this player as a viewer.
                    if (!npc.isViewer(viewer)) continue;
                    var settings = visualSettings.get(npc);
                    // No settings means the NPC is not published yet. Facing is off when disabled,
                    // and also while navigation moves the NPC, so path movement keeps its own
                    // heading.
                    if (settings == null || !settings.facing() || navigation.moving(npc.id())) continue;
                    double range = settings.distance();
                    var origin = npc.location(viewer);
                    // A viewer out of range or in another world gets the NPC's stored rotation
                    // back, which undoes an earlier turn towards them.
                    if (origin.getWorld() == null || !origin.getWorld().equals(eye.getWorld())
                            || origin.distanceSquared(eye) > range * range) {
                        npc.sendRotation(viewer, npc.yaw(), npc.pitch());
                        continue;
                    }
                    // Lifts the origin to eye height, then sets yaw and pitch to point at the
                    // player's eye. A player level with the NPC and 3 blocks towards +X gets yaw
                    // -90 and pitch 0, the same yaw directionYaw uses for east.
                    var facing = origin.add(0, npc.eyeHeight(viewer), 0);
                    facing.setDirection(eye.toVector().subtract(facing.toVector()));
                    npc.sendRotation(viewer, facing.getYaw(), facing.getPitch());
                }
            }, null);
        }
    }

    private void updateVisibility() {
        // When NPCs are disabled in the config nothing is shown; ensureSpawned removes the
        // existing ones on its next run.
        if (!npcsEnabled()) return;
        for (var viewer : Bukkit.getOnlinePlayers()) updateVisibility(viewer);
    }

    /**
     * On the player's scheduler, the spatial index is asked which NPCs cover the player's
     * position. NPCs no longer in that set are despawned for the player, and each visible
     * published NPC goes through states.render and is recorded as shown on every pass.
     */
    private void updateVisibility(Player viewer) {
        if (!isEnabled()) return;
        scheduler.entity(viewer, () -> {
            var location = viewer.getLocation();
            var visible = spatial.query(location.getWorld().getUID(),
                    new de.altavex.waxedcore.transform.Vec3(location.getX(), location.getY(), location.getZ())).ids();

            for (var old : viewers.objects(viewer.getUniqueId())) {
                if (visible.contains(old)) continue;
                old.despawnFor(viewer);
                viewers.hide(viewer.getUniqueId(), old);
            }
            for (var npc : visible) {
                // Skips index entries whose instance is no longer the one published for its id, so
                // a stale build is never shown.
                if (spawned.get(npc.id()) != npc) continue;
                states.render(viewer, npc);
                viewers.show(viewer.getUniqueId(), npc);
            }
        });
    }

    /**
     * Order of keys: "view-distance", then "viewDistance", then "visibility-distance", with 64 as
     * the default. Missing, non-finite and below-1 values all give 64, so a configured 0.5 gives
     * 64 rather than 1.
     */
    private double viewDistance(org.bukkit.configuration.ConfigurationSection section) {
        if (section == null) return 64;
        double value = section.contains("view-distance") ? section.getDouble("view-distance", 64)
                : section.getDouble("viewDistance", section.getDouble("visibility-distance", 64));
        return Double.isFinite(value) && value >= 1 ? value : 64;
    }

    @Override
    public void onDisable() {
        if (navigation != null) navigation.close();
        packetBudget.clear();
        try { if (diagnosticRegistration != null) diagnosticRegistration.close(); }
        catch (Exception error) { getLogger().warning("Diagnostic cleanup failed: " + error.getMessage()); }
        if (states != null) states.close();
        if (recordings != null) recordings.close();
        if (combatEffects != null) combatEffects.close();
        if (melee != null) melee.close();
        if (scheduler != null) scheduler.close();
        InternalPackets.unlisten(this);
        Bukkit.getGlobalRegionScheduler().cancelTasks(this);
        Bukkit.getAsyncScheduler().cancelTasks(this);
        // With requests cleared, any build callback that still runs fails its request check as
        // well as isEnabled.
        spawnRequests.clear();
        skinRequests.clear();
        // Closes the skin lookup service after skinRequests is cleared, so late lookup results
        // find no matching request.
        skins.close();
        signedTabSkins.clear();
        // Despawn packets for all viewers go out before the interaction state is cleared.
        removeAll();
        interactions.clear();
        interactionTimes.clear();
        Bukkit.getServicesManager().unregisterAll(this);
    }

    /**
     * Each spawn despawns the old instance first, so a full respawn replaces every NPC.
     */
    private void spawnAll() {
        for (String id : npcIds()) spawn(id);
    }

    /**
     * Reconciles published NPCs with the config. An id whose build is still pending is not in
     * spawned yet, so spawn runs again and its new request supersedes the pending one.
     */
    private void ensureSpawned() {
        if (!npcsEnabled()) {
            removeAll();
            return;
        }
        var configured = npcIds();
        for (String id : configured) if (!spawned.containsKey(id)) spawn(id);
        // Copies the key set, because despawn removes entries during the loop.
        for (String id : Set.copyOf(spawned.keySet())) if (!configured.contains(id)) despawn(id);
    }

    /**
     * Both flags are read from the config at each call, so a reload takes effect without
     * restarting tasks.
     */
    private boolean debug() { return getConfig().getBoolean("debug", false); }
    private boolean npcsEnabled() { return getConfig().getBoolean("npcs-enabled", true); }

    /**
     * Clears transient graph state for "npc:id", then stops and despawns when NPCs are disabled,
     * the section is gone or spawnEntity is false. The position goes through
     * GraphRuntime.effective, which can change location and scale. The build gets a deep copy of
     * the config and runs on the region owning the location; the result is published on the global
     * scheduler.
     */
    private void spawn(String id) {
        GraphRuntime graphService = Bukkit.getServicesManager().load(GraphRuntime.class);
        if (graphService != null) graphService.clearTransient("npc:" + id);
        ConfigurationSection section = npcSection(id);
        if (!npcsEnabled() || section == null || !section.getBoolean("spawnEntity", true)) {
            despawn(id);
            return;
        }
        Location position = npcLocation(section);
        RenderTransform renderTransform = position == null ? null : GraphRuntime.effective(
                "npc:" + id, RenderTransform.of(position, section.getDouble("scale", 1.0)));
        Location location = renderTransform == null ? null : renderTransform.location();
        // The pitch always comes from the configured location, whatever rotation the effective
        // transform carries.
        if (location != null) location.setPitch(position.getPitch());
        // Returns before despawn, so when the world is not loaded an already published NPC stays
        // visible.
        if (location == null) {
            getLogger().warning("World for NPC '" + npcName(id, section) + "' is not loaded.");
            return;
        }
        despawn(id);
        // Registers a fresh request; any build started earlier for this id now fails its request
        // check.
        UUID request = UUID.randomUUID();
        spawnRequests.put(id, request);
        // A deep copy, so the region thread reads a fixed snapshot instead of the live config.
        ConfigurationSection snapshot = deepCopySection(section);
        RenderTransform.uniform(renderTransform.transform());
        // The snapshot carries the effective scale's x component, which configureTemplate then
        // applies, clamped to 0.1-16 by applyScale.
        snapshot.set("scale", renderTransform.transform().scale().x());
        Bukkit.getRegionScheduler().execute(this, location, () -> {
            // Checked before and after the build, because a newer spawn, a despawn or removal of
            // the config entry can happen while the template is built.
            if (!isEnabled() || !request.equals(spawnRequests.get(id)) || npcSection(id) == null) return;
            PacketNpc npc = buildNpc(id, snapshot, location);
            if (npc == null) return;
            if (!isEnabled() || !request.equals(spawnRequests.get(id)) || npcSection(id) == null) return;
            scheduler.global(() -> {
                if (!isEnabled() || !request.equals(spawnRequests.get(id))) return;
                // put returns any instance still stored under this id, and that instance is torn
                // down in every map and despawned for its viewers.
                PacketNpc replaced = spawned.put(id, npc);
                if (replaced != null) {
                    npcsByEntityId.remove(replaced.entityId());
                    spatial.remove(replaced);
                    visualSettings.remove(replaced);
                    viewers.remove(replaced);
                    replaced.despawnForAll();
                }
                npcsByEntityId.put(npc.entityId(), id);
                // Facing is off by default, and the distance defaults to 16 with a floor of 1, so
                // the migrated -1 becomes 1.
                visualSettings.put(npc, new VisualSettings(
                        snapshot.getBoolean("turn-to-player", false),
                        Math.max(1, snapshot.getDouble("turn-to-player-distance", 16))));
                // Reads the view distance from the live config, not the snapshot, so a change made
                // during the build is used.
                npc.indexVisibility(spatial, viewDistance(npcSection(id)));
                if (debug()) getLogger().info("[debug] built NPC '" + id
                        + "' as entity id " + npc.entityId());
                // Runs a visibility pass for all players so the new NPC appears without waiting
                // for the periodic one.
                updateVisibility();
                HologramLinkService links = Bukkit.getServicesManager().load(HologramLinkService.class);
                // A hologram link service, when loaded, is told that this NPC changed.
                if (links != null) links.npcChanged(id);
            });
        });
    }

    /**
     * Also safe for ids that were never published. Removing the spawn request stops any build in
     * progress, and a published instance is removed from every map and despawned for all viewers.
     */
    private void despawn(String id) {
        if (melee != null) melee.forget(id);
        spawnRequests.remove(id);
        PacketNpc previous = spawned.remove(id);
        if (previous != null) {
            spatial.remove(previous);
            visualSettings.remove(previous);
            viewers.remove(previous);
            npcsByEntityId.remove(previous.entityId());
            previous.despawnForAll();
        }
    }

    /**
     * Set only while this thread spawns a template, so allowTemplateSpawn affects that template's
     * spawn event and no other.
     */
    private final ThreadLocal<Boolean> buildingTemplate =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Runs at HIGHEST priority and also sees cancelled events, so a cancel set at a lower priority
     * by another listener is undone for the template.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void allowTemplateSpawn(CreatureSpawnEvent event) {
        if (buildingTemplate.get()) event.setCancelled(false);
    }

    /**
     * Player types use the mannequin template class, or a native player template when none is
     * available; other types use the Bukkit class. The template's metadata, changed attributes,
     * equipment, bounding box and hurt sound are copied into a PacketNpc. The template is removed
     * in finally unless it is a Player, and any failure is logged and returns null.
     */
    private PacketNpc buildNpc(String id, ConfigurationSection section, Location location) {
        EntityType entityType = npcType(section.getString("type", "PLAYER"));
        Class<? extends Entity> entityClass = entityType == EntityType.PLAYER
                ? OptionalMannequin.templateType() : entityType.getEntityClass();
        // A non-player type without a Bukkit entity class cannot be spawned, so the build stops
        // with a warning.
        if (entityClass == null && entityType != EntityType.PLAYER) {
            getLogger().warning("Cannot build unsupported NPC type '" + entityType + "' for '" + id + "'.");
            return null;
        }
        Entity template = null;
        buildingTemplate.set(Boolean.TRUE);
        try {
            if (entityClass == null) {
                // tabProfile always returns a profile here, because this branch is reached only
                // for player types without a mannequin template.
                template = NativePackets.playerTemplate(location, tabProfile(id, section));
                configureTemplate(template, id, section);
            } else {
                // spawn with a consumer applies the configuration before the entity is added to
                // the world, and false turns off randomised data.
                template = location.getWorld().spawn(location, entityClass, false,
                entity -> { configureTemplate(entity, id, section);
                    if (OptionalMannequin.is(entity.getType())) {
                        OptionalMannequin.configure(entity);
                        applySkin(entity, section, id);
                    }
                });
            }
            // Calls refreshDimensions on the underlying handle by reflection before metadata and
            // the bounding box are read; a missing method throws into the catch and the build
            // returns null.
            var native_ = template.getClass().getMethod("getHandle").invoke(template);
            native_.getClass().getMethod("refreshDimensions").invoke(native_);
            var metadata = NativePackets.metadata(template);
            var attributes = attributesOf(template);
            var equipment = equipmentOf(template);
            return new PacketNpc(
                    id, template.getType(), location, metadata,
                    attributes, equipment, template.getBoundingBox(), tabProfile(id, section),
                    net.kyori.adventure.text.Component.text(npcName(id, section)),
                    OptionalMannequin.is(template.getType()) || template instanceof Player
                            ? "minecraft:entity.player.hurt"
                            : template instanceof org.bukkit.entity.LivingEntity damaged
                            && damaged.getHurtSound() != null
                            ? damaged.getHurtSound().getKey().toString() : null)
                    .eyeHeight(template instanceof org.bukkit.entity.LivingEntity lived
                            ? lived.getEyeHeight() : template.getHeight() * 0.9)
                    .tabListed(section.getBoolean("show-in-tab", false));
        } catch (Exception exception) {
            getLogger().log(Level.WARNING, "Could not build NPC '" + id + "'", exception);
            return null;
        } finally {
            buildingTemplate.set(Boolean.FALSE);
            if (template != null && !(template instanceof Player)) template.remove();
        }
    }

    /**
     * Also used for the melee target in meleeAttack. The template is never saved, is hidden unless
     * shown, has no gravity, and is invulnerable unless attackable is set.
     */
    private void configureTemplate(Entity entity, String id, ConfigurationSection section) {
        entity.setPersistent(false);
        entity.setVisibleByDefault(false);
        entity.setGravity(false);
        entity.setInvulnerable(!section.getBoolean("attackable", false));
        entity.setGlowing(section.getBoolean("glowing", false));
        net.kyori.adventure.text.Component displayName = displayName(id, section);
        entity.customName(displayName);
        // The name tag is visible only when displayName returns a component, which means no
        // hologram and a non-empty name.
        entity.setCustomNameVisible(displayName != null);

        if (entity instanceof org.bukkit.entity.LivingEntity living) {
            living.setRemoveWhenFarAway(false);
            living.setCollidable(false);
            living.setAI(false);
            living.setSilent(true);
            applyScale(living, section.getDouble("scale", 1.0));
            applyEquipment(living, section);
            applyAttributes(living, section);
        }
    }

    /**
     * Strips "minecraft:" and upper-cases the name, so "minecraft:zombie" becomes ZOMBIE. Unknown
     * names and types that are not alive or not spawnable fall back to PLAYER, except END_CRYSTAL,
     * which is kept.
     */
    private EntityType npcType(String value) {
        String normalized = value == null ? "PLAYER" : value.replace("minecraft:", "").toUpperCase(Locale.ROOT);
        try {
            EntityType type = EntityType.valueOf(normalized);
            return type != EntityType.PLAYER && type != EntityType.END_CRYSTAL
                    && (!type.isAlive() || !type.isSpawnable()) ? EntityType.PLAYER : type;
        } catch (IllegalArgumentException exception) {
            return EntityType.PLAYER;
        }
    }

    private void applyScale(org.bukkit.entity.LivingEntity entity, double value) {
        var attribute = entity.getAttribute(CompatibleApi.SCALE);
        // Clamped to 0.1-16, so a configured 20 becomes 16; without a scale attribute nothing is
        // set.
        if (attribute != null) attribute.setBaseValue(Math.max(0.1, Math.min(16.0, value)));
    }

    /**
     * An explicit skin-value wins. Otherwise an identifier starting with "http" is wrapped into an
     * unsigned textures JSON and Base64-encoded, and a blank result leaves the mannequin
     * unchanged. The profile UUID is a name-based UUID of "waxednpc:"+id, so every rebuild of an
     * id gets the same UUID.
     */
    private void applySkin(Entity mannequin, ConfigurationSection section, String id) {
        String texture = section.getString("skin-value", "");
        String signature = section.getString("skin-signature", "");
        String identifier = section.getString("skin.identifier", section.getString("skin", ""));
        if (texture.isBlank() && identifier.startsWith("http")) {
            String payload = "{\"textures\":{\"SKIN\":{\"url\":\"" + identifier + "\"}}}";
            texture = Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        }
        if (texture.isBlank()) return;
        var skin = signature.isBlank() ? new ProfileProperty("textures", texture)
                : new ProfileProperty("textures", texture, signature);
        OptionalMannequin.profile(mannequin, UUID.nameUUIDFromBytes(
                ("waxednpc:" + id).getBytes(StandardCharsets.UTF_8)), profileName(npcName(id, section)), skin);
    }

    private void applyEquipment(org.bukkit.entity.LivingEntity entity, ConfigurationSection section) {
        ConfigurationSection equipment = section.getConfigurationSection("equipment");
        // Every slot is written: a key that is missing or blank decodes to null, which clears the
        // slot.
        if (equipment == null || entity.getEquipment() == null) return;
        Map<String, EquipmentSlot> slots = Map.of(
                "mainhand", EquipmentSlot.HAND, "offhand", EquipmentSlot.OFF_HAND,
                "head", EquipmentSlot.HEAD, "chest", EquipmentSlot.CHEST,
                "legs", EquipmentSlot.LEGS, "feet", EquipmentSlot.FEET);
        for (var slot : slots.entrySet()) {
            entity.getEquipment().setItem(slot.getValue(), decodeItem(equipment.getString(slot.getKey(), "")));
        }
    }

    /**
     * Two forms are accepted: a list of {key, value} maps, or a section of key: value pairs.
     */
    private void applyAttributes(org.bukkit.entity.LivingEntity entity, ConfigurationSection section) {
        if (section.isList("attributes")) {
            for (Map<?, ?> entry : section.getMapList("attributes")) applyAttribute(entity, String.valueOf(entry.get("key")), entry.get("value"));
            return;
        }
        ConfigurationSection list = section.getConfigurationSection("attributes");
        if (list == null) return;
        for (String key : list.getKeys(false)) applyAttribute(entity, key, list.get(key));
    }

    private void applyAttribute(org.bukkit.entity.LivingEntity entity, String key, Object value) {
        // A key without a namespace is lower-cased and prefixed with "minecraft:"; a namespaced
        // key is used as it is. Unknown attributes and non-numeric values are skipped without a
        // message.
        var namespaced = org.bukkit.NamespacedKey.fromString(key.contains(":") ? key : "minecraft:" + key.toLowerCase(Locale.ROOT));
        var attribute = namespaced == null ? null : CompatibleApi.attribute(namespaced);
        var instance = attribute == null ? null : entity.getAttribute(attribute);
        if (instance != null && value instanceof Number number) instance.setBaseValue(number.doubleValue());
    }

    /**
     * Only attributes whose base value differs exactly from the default are included, so the
     * packet carries only values the config changed.
     */
    private List<Packets.AttributeValue> attributesOf(Entity entity) {
        if (!(entity instanceof org.bukkit.entity.LivingEntity living)) return List.of();
        var result = new java.util.ArrayList<Packets.AttributeValue>();
        for (var attribute : org.bukkit.Registry.ATTRIBUTE) {
            var instance = living.getAttribute(attribute);
            if (instance != null && instance.getBaseValue() != instance.getDefaultValue()) {
                if (attribute != null) result.add(new Packets.AttributeValue(attribute, instance.getBaseValue()));
            }
        }
        return result;
    }

    private List<Packets.Equipped> equipmentOf(Entity entity) {
        if (!(entity instanceof org.bukkit.entity.LivingEntity living) || living.getEquipment() == null) return List.of();
        var items = new java.util.ArrayList<Packets.Equipped>();
        // Maps each slot to itself; since Map.of has no fixed iteration order, the order of the
        // equipment list can differ between builds.
        Map<EquipmentSlot, EquipmentSlot> slots = Map.of(
                EquipmentSlot.HAND, EquipmentSlot.HAND, EquipmentSlot.OFF_HAND, EquipmentSlot.OFF_HAND,
                EquipmentSlot.HEAD, EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.FEET);
        for (var pair : slots.entrySet()) {
            var item = living.getEquipment().getItem(pair.getKey());
            // Empty slots and air are skipped so that no empty equipment entries are sent.
            if (item != null && !item.getType().isAir()) items.add(PacketNpc.equipment(pair.getValue(), item));
        }
        return items;
    }

    private Packets.Profile tabProfile(String id, ConfigurationSection section) {
        // Player-typed NPCs without a mannequin template still need a profile to render.
        if (!section.getBoolean("show-in-tab", false)
                && (npcType(section.getString("type", "PLAYER")) != EntityType.PLAYER
                || OptionalMannequin.templateType() != null)) return null;
        // A signed texture remembered from an online player with the same texture key is used when
        // one exists.
        String texture = NpcTabProfile.textureKey(section.getString("skin-value", ""));
        return NpcTabProfile.create(id, profileName(npcName(id, section)), section,
                signedTabSkins.get(texture));
    }

    /**
     * Signed textures captured from online players, keyed by NpcTabProfile.textureKey; the map is
     * cleared entirely once it holds 1024 entries.
     */
    private final Map<String, Packets.Texture> signedTabSkins = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Each signed textures property of the player is handled on the global scheduler. A texture
     * key not yet cached is stored, and every show-in-tab NPC with no signature whose skin-value
     * has the same key is respawned so it picks up the signature.
     */
    private void rememberTabSkin(Player player) {
        for (var property : player.getPlayerProfile().getProperties()) {
            if (!property.getName().equals("textures") || property.getSignature() == null
                    || property.getSignature().isBlank()) continue;
            String texture = NpcTabProfile.textureKey(property.getValue());
            if (texture.isEmpty()) continue;
            scheduler.global(() -> {
                if (signedTabSkins.containsKey(texture)) return;
                // Clearing the whole cache when full keeps it bounded without tracking age; later
                // joins fill it again.
                if (signedTabSkins.size() >= 1024) signedTabSkins.clear();
                signedTabSkins.put(texture, new Packets.Texture(
                        "textures", property.getValue(), property.getSignature()));
                for (String id : npcIds()) {
                    ConfigurationSection section = npcSection(id);
                    if (section != null && section.getBoolean("show-in-tab", false)
                            && section.getString("skin-signature", "").isBlank()
                            && texture.equals(NpcTabProfile.textureKey(
                                    section.getString("skin-value", "")))) spawn(id);
                }
            });
        }
    }

    private net.kyori.adventure.text.Component displayName(String id, ConfigurationSection section) {
        // A linked hologram shows the name instead, so the entity gets no name tag.
        if (!section.getString("holo", "").isBlank()) return null;
        // Order of keys: displayName, then displayname, then name, then the id. A blank value or
        // "<empty>" in any case means no name, and other text is parsed as MiniMessage.
        String name = section.getString("displayName", section.getString("displayname", npcName(id, section)));
        return name == null || name.isBlank() || name.equalsIgnoreCase("<empty>") ? null : mini.deserialize(name);
    }

    @Override
    public void receive(PacketInput event) {
        // Swing packets carry no entity, so they take their own path through handleSwing.
        if (event.kind() == PacketInput.Kind.SWING) { handleSwing(event); return; }
        if (event.kind() == PacketInput.Kind.SWING) return;
        String id = npcsByEntityId.get(event.entityId());
        if (id == null) return;
        Player player = event.player();
        if (player == null) return;
        String interaction = event.kind() == PacketInput.Kind.ATTACK
                ? "LEFT_CLICK" : "RIGHT_CLICK";
        int entityId = event.entityId();
        // The packet is cancelled before the budget check, so a click on an NPC never reaches the
        // server even when the budget refuses it.
        event.cancel();
        // A null permit means the player's budget is used up and the click is dropped.
        var permit = packetBudget.admit(player.getUniqueId(), System.nanoTime());
        if (permit == null) return;
        try {
            var task = player.getScheduler().run(this, ignored -> {
                try {
                    var current = spawned.get(id);
                    // Checks again on the player's thread that the id still maps to the same
                    // entity id, because a rebuild between packet and task gives the NPC a new
                    // entity id.
                    if (current != null && current.entityId() == entityId
                            && id.equals(npcsByEntityId.get(entityId))) {
                        runActions(player, id, interaction);
                    }
                } finally { permit.close(); }
            }, permit::close);
            // The permit is closed in the task's finally, in the retired callback, when run
            // returns null, or when scheduling throws, so it is closed once on whichever path
            // applies.
            if (task == null) permit.close();
        } catch (RuntimeException schedulerClosed) { permit.close(); }
    }

    /**
     * Finds the nearest NPC under the player's crosshair on the player's thread and treats it as a
     * left click; returning early when nothing is published uses no budget.
     */
    private void handleSwing(PacketInput event) {
        Player player = event.player();
        if (player == null || spawned.isEmpty()) return;
        var permit = packetBudget.admit(player.getUniqueId(), System.nanoTime());
        if (permit == null) return;
        try {
            var task = player.getScheduler().run(this, ignored -> {
                try {
                    String id = npcUnderCrosshair(player);
                    if (id != null) runActions(player, id, "LEFT_CLICK");
                } finally { permit.close(); }
            }, permit::close);
            if (task == null) permit.close();
        } catch (RuntimeException schedulerClosed) { permit.close(); }
    }

    /**
     * Keeps the NPC with the smallest hit distance among those the player is shown. An infinite
     * distance never beats the starting infinity, so the result is null when no NPC is hit; on a
     * tie the first one stays.
     */
    private String npcUnderCrosshair(Player player) {
        String closest = null;
        double distance = Double.POSITIVE_INFINITY;
        for (var npc : viewers.objects(player.getUniqueId())) {
            double hit = NpcInteractions.hitDistance(player, npc);
            if (hit < distance) { distance = hit; closest = npc.id(); }
        }
        return closest;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Clears any state left for this UUID before remembering skins; the visibility pass runs
        // 20 ticks later on the player's scheduler.
        forget(event.getPlayer());
        rememberTabSkin(event.getPlayer());
        event.getPlayer().getScheduler().runDelayed(this,
                ignored -> updateVisibility(event.getPlayer()), null, 20L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        forget(event.getPlayer());
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        // A world change drops all shown NPCs for the player, and visibility is rebuilt 10 ticks
        // later.
        forget(event.getPlayer());
        event.getPlayer().getScheduler().runDelayed(this,
                ignored -> updateVisibility(event.getPlayer()), null, 10L);
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // Same reset as on a world change, used after a respawn.
        forget(event.getPlayer());
        event.getPlayer().getScheduler().runDelayed(this,
                ignored -> updateVisibility(event.getPlayer()), null, 10L);
    }

    /**
     * Clears the player from every per-player structure, including interaction times with the
     * "uuid:" prefix, and despawn packets are sent only while the player is online.
     */
    private void forget(Player player) {
        UUID id = player.getUniqueId();
        packetBudget.forget(id);
        combatEffects.forget(id);
        if (states != null) states.forget(id);
        interactions.forget(id);
        viewers.forget(id);
        interactionTimes.keySet().removeIf(key -> key.startsWith(id + ":"));
        for (PacketNpc npc : spawned.values()) {
            if (player.isOnline()) npc.despawnFor(player);
            npc.forgetViewer(id);
        }
    }

    /**
     * Tries Base64-serialised item bytes first, the form written by the equipment command. Any
     * failure falls back to a material name, so "diamond_sword" is not valid Base64 and becomes a
     * plain DIAMOND_SWORD. Unknown names and air give null.
     */
    private ItemStack decodeItem(String value) {
        if (value == null || value.isBlank()) return null;
        try { return ItemStack.deserializeBytes(Base64.getDecoder().decode(value)); }
        catch (Exception ignored) {
            Material material = Material.matchMaterial(value);
            return material == null || material.isAir() ? null : new ItemStack(material);
        }
    }

    /**
     * Keeps only letters, digits and underscores, uses "WaxedNPC" when nothing is left, and cuts
     * to 16 characters: "Mr. Bob-Smith!" becomes "MrBobSmith".
     */
    private String profileName(String value) {
        String clean = value.replaceAll("[^A-Za-z0-9_]", "");
        if (clean.isBlank()) clean = "WaxedNPC";
        return clean.substring(0, Math.min(16, clean.length()));
    }

    /**
     * Non-living NPCs only show attack feedback. For player and mannequin types the melee entity
     * is a Cow class; other types use their own class, set up with configureTemplate on a config
     * copy. An accepted hit sends hit packets and starts combat effects, and the knockback flag
     * defaults to true.
     */
    private void meleeAttack(Player player, String id, PacketNpc npc, ConfigurationSection section) {
        if (!npc.isLiving()) {
            npc.attackFor(player, AttackFeedback.from(player, false));
            return;
        }
        EntityType entityType = npcType(section.getString("type", "PLAYER"));
        Class<? extends org.bukkit.entity.LivingEntity> meleeType = entityType == EntityType.PLAYER || OptionalMannequin.is(entityType)
                ? org.bukkit.entity.Cow.class
                : (Class<? extends org.bukkit.entity.LivingEntity>) entityType.getEntityClass();
        try {
            ConfigurationSection attackSection = deepCopySection(section);
            NativeMelee.Result result = melee.attack(id, player, npc.location(player), meleeType,
                target -> configureTemplate(target, id, attackSection));
            if (!result.accepted()) return;
            npc.nativeHitFor(player, result.critical(), result.enchanted());
            combatEffects.start(player, npc, result, section.getBoolean("knockback", true));
        } catch (IllegalStateException exception) {
            // An IllegalStateException from melee is shown to the player as an error message.
            err(player, exception.getMessage());
        }
    }

    /**
     * Runs nothing unless the config section and published NPC exist, the entity id still maps to
     * this id, and the player's hit distance is finite. After duplicate and cooldown checks, an
     * attackable NPC is hit on LEFT_CLICK, and the configured actions still run afterwards.
     */
    private void runActions(Player player, String id, String type) {
        ConfigurationSection section = npcSection(id);
        PacketNpc npc = spawned.get(id);
        if (section == null || npc == null || !id.equals(npcsByEntityId.get(npc.entityId()))
                || !Double.isFinite(NpcInteractions.hitDistance(player, npc))) return;
        if (interactions.duplicate(player, id, type)) return;
        if (section != null) {
            // interaction-cooldown-ticks wins over interaction-cooldown, the default is 5, and
            // negative values become 0.
            long delay = Math.max(0L, section.getLong("interaction-cooldown-ticks",
                    section.getLong("interaction-cooldown", 5L)));
            // Counts 50 ms per tick: 5 ticks is 250 ms, so a click 200 ms after the last accepted
            // one is ignored, and an ignored click does not reset the timer.
            long cooldownMillis = delay * 50L;
            String key = player.getUniqueId() + ":" + id;
            long now = System.currentTimeMillis();
            Long lastInteraction = interactionTimes.get(key);
            if (lastInteraction != null && now - lastInteraction < cooldownMillis) {
                return;
            }
            interactionTimes.put(key, now);
            if (type.equals("LEFT_CLICK") && section.getBoolean("attackable", false)) {
                meleeAttack(player, id, npc, section);
            }
            boolean handled = false;
            // List form: each map's interaction defaults to ANY_CLICK and its type to COMMAND, and
            // every matching entry runs in list order.
            if (section.isList("actions")) {
                for (Map<?, ?> action : section.getMapList("actions")) {
                    String actionType = string(action.get("interaction"), "ANY_CLICK");
                    if (matches(actionType, type)) {
                        execute(player, id, string(action.get("type"), "COMMAND"), string(action.get("value"), ""));
                        handled = true;
                    }
                }
            } else {
                // Section form, {interaction: {n: {action, value}}}, read the same way migration
                // converts it, with player_command as the default action.
                ConfigurationSection actions = section.getConfigurationSection("actions");
                if (actions != null) for (String interaction : actions.getKeys(false)) {
                    if (!matches(interaction, type)) continue;
                    ConfigurationSection entry = actions.getConfigurationSection(interaction);
                    if (entry == null) continue;
                    for (String numericId : entry.getKeys(false)) {
                        String prefix = numericId + ".";
                        execute(player, id, entry.getString(prefix + "action", "player_command"), entry.getString(prefix + "value", ""));
                        handled = true;
                    }
                }
            }
            String command = section.getString("command", "");
            // The plain "command" key is a fallback used only when no action matched; %player% is
            // filled in and a leading slash removed.
            if (!handled && !command.isBlank()) player.performCommand(stripSlash(command.replace("%player%", player.getName())));
        }
    }

    /**
     * ANY_CLICK matches both clicks, and both sides compare without case.
     */
    private boolean matches(String configuredInteraction, String actualInteraction) {
        return configuredInteraction.equalsIgnoreCase("ANY_CLICK")
                || configuredInteraction.equalsIgnoreCase(actualInteraction);
    }

    private void execute(Player player, String id, String actionType, String value) {
        // %player% becomes the player's name and %npc% the NPC's configured name, or its id when
        // there is none.
        String replaced = value.replace("%player%", player.getName()).replace("%npc%", npcName(id, npcSection(id)));
        // command and player_command run as the player, console_command runs from the console,
        // message is MiniMessage, and sound plays the key at the player's position with volume and
        // pitch 1; other types log a warning.
        switch (actionType.toLowerCase(Locale.ROOT)) {
            case "command", "player_command" -> player.performCommand(stripSlash(replaced));
            case "console_command" -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), stripSlash(replaced));
            case "message" -> player.sendMessage(mini.deserialize(replaced));
            case "sound", "play_sound" -> player.playSound(player.getLocation(), replaced, SoundCategory.MASTER, 1f, 1f);
            default -> getLogger().warning("Unknown action type '" + actionType + "' for NPC '" + id + "'.");
        }
    }

    /**
     * Dispatching expects commands without the leading slash, so one is removed if present.
     */
    private String stripSlash(String value) { return value.startsWith("/") ? value.substring(1) : value; }
    private String string(Object value, String fallback) { return value == null ? fallback : String.valueOf(value); }

    /**
     * Converts entries under "npcs" that have a nested "location" section into the flat layout.
     * Entries without one are skipped, so a second run changes nothing. The id is the lower-cased
     * name with other characters turned into '_', so "Shop Keeper" becomes "shop_keeper"; the old
     * key is removed when it differs, and the file is saved once at the end if anything changed.
     */
    private void migrateLegacyNpcConfig() {
        ConfigurationSection legacy = getConfig().getConfigurationSection("npcs");
        if (legacy == null) return;
        boolean changed = false;
        for (String oldKey : new ArrayList<>(legacy.getKeys(false))) {
            ConfigurationSection section = legacy.getConfigurationSection(oldKey);
            if (section == null || !section.isConfigurationSection("location")) continue;
            String name = section.getString("name", oldKey);
            String waxedId = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
            ConfigurationSection location = section.getConfigurationSection("location");
            LinkedHashMap<String, Object> waxedNpc = new LinkedHashMap<>();
            waxedNpc.put("world", location.getString("world", "world"));
            waxedNpc.put("x", location.getDouble("x"));
            waxedNpc.put("y", location.getDouble("y"));
            waxedNpc.put("z", location.getDouble("z"));
            waxedNpc.put("yaw", location.getDouble("yaw"));
            waxedNpc.put("pitch", location.getDouble("pitch"));

            // Keep the skin identifier and, for URLs, build an unsigned texture value from it.
            String skinUrl = section.getString("skin.identifier", "");
            // The skin becomes an unsigned texture, so the signature is always left empty.
            waxedNpc.put("skin", skinUrl);
            if (skinUrl.startsWith("http")) {
                String textures = "{\"textures\":{\"SKIN\":{\"url\":\"" + skinUrl + "\"}}}";
                waxedNpc.put("skin-value", Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)));
            } else {
                waxedNpc.put("skin-value", "");
            }
            waxedNpc.put("skin-signature", "");

            waxedNpc.put("type", section.getString("type", "PLAYER"));
            // The default "<empty>" is the value displayName treats as no name.
            waxedNpc.put("displayname", section.getString("displayName", "<empty>"));
            // The old name becomes the hologram link, and a non-blank holo also suppresses the
            // entity's own name tag.
            waxedNpc.put("holo", name);
            waxedNpc.put("actions", waxedActions(section.getConfigurationSection("actions")));
            waxedNpc.put("collidable", section.getBoolean("collidable", false));
            waxedNpc.put("show-in-tab", section.getBoolean("showInTab", false));
            waxedNpc.put("scale", section.getDouble("scale", 1.0));
            // Migrated NPCs are never attackable, whatever the old entry said.
            waxedNpc.put("attackable", false);
            waxedNpc.put("glowing", section.getBoolean("glowing", false));
            waxedNpc.put("turn-to-player", section.getBoolean("turnToPlayer", false));
            // The -1 default is raised to 1 by the floor in spawn.
            waxedNpc.put("turn-to-player-distance", section.getDouble("turnToPlayerDistance", -1));
            waxedNpc.put("view-distance", section.getDouble("viewDistance", 64));
            waxedNpc.put("interaction-cooldown", section.getDouble("interactionCooldown", 0));

            // A different entry already using the new id stays as it is, and this old entry is
            // left unmigrated with a warning.
            if (!oldKey.equals(waxedId) && getConfig().contains("npcs." + waxedId)) {
                getLogger().warning("Legacy NPC migration skipped conflicting name: " + waxedId);
                continue;
            }
            getConfig().set("npcs." + waxedId, waxedNpc);
            if (!oldKey.equals(waxedId)) getConfig().set("npcs." + oldKey, null);
            changed = true;
        }
        if (changed) {
            saveConfig();
            getLogger().info("Merged NPC configuration into the WaxedNPC format.");
        }
    }

    /**
     * Flattens the section form into list maps with id, interaction, type and value, and returns
     * an empty list for null. Both migration and actionMaps use it, so the two read the old form
     * the same way.
     */
    private List<Map<String, Object>> waxedActions(ConfigurationSection actions) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        if (actions == null) return result;
        for (String interaction : actions.getKeys(false)) {
            ConfigurationSection entry = actions.getConfigurationSection(interaction);
            if (entry == null) continue;
            for (String numericId : entry.getKeys(false)) {
                LinkedHashMap<String, Object> action = new LinkedHashMap<>();
                action.put("id", parseActionId(numericId));
                action.put("interaction", interaction);
                action.put("type", waxedActionType(entry.getString(numericId + ".action", "player_command")));
                action.put("value", entry.getString(numericId + ".value", ""));
                result.add(action);
            }
        }
        return result;
    }

    /**
     * Non-numeric keys get id 1, so more than one action can end up with that id.
     */
    private int parseActionId(String value) {
        try { return Integer.parseInt(value); }
        catch (NumberFormatException ignored) { return 1; }
    }

    /**
     * Known old names are mapped; any other name is just upper-cased, for example "message"
     * becomes "MESSAGE", which execute lower-cases again.
     */
    private String waxedActionType(String legacyType) {
        String normalized = legacyType.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "player_command" -> "COMMAND";
            case "console_command" -> "CONSOLE_COMMAND";
            case "play_sound" -> "SOUND";
            default -> legacyType.toUpperCase(Locale.ROOT);
        };
    }

    /**
     * Returns a new mutable list in config key order each call, so callers can iterate it while
     * the config changes.
     */
    List<String> npcIds() {
        ConfigurationSection npcs = getConfig().getConfigurationSection("npcs");
        return npcs == null ? List.of() : new ArrayList<>(npcs.getKeys(false));
    }

    private ConfigurationSection npcSection(String id) { return getConfig().getConfigurationSection("npcs." + id); }
    private String npcName(String id, ConfigurationSection section) { return section == null ? id : section.getString("name", id); }

    /**
     * Reads either the nested "location." keys or flat keys, with world defaulting to "world" and
     * missing coordinates to 0; an unloaded world gives null.
     */
    private Location npcLocation(ConfigurationSection section) {
        String prefix = section.isConfigurationSection("location") ? "location." : "";
        World world = Bukkit.getWorld(section.getString(prefix + "world", "world"));
        return world == null ? null : new Location(world,
                section.getDouble(prefix + "x"), section.getDouble(prefix + "y"), section.getDouble(prefix + "z"),
                (float) section.getDouble(prefix + "yaw"), (float) section.getDouble(prefix + "pitch"));
    }

    /**
     * Despawns every NPC for its viewers before clearing the maps, since the packets need the
     * instances.
     */
    private void removeAll() {
        for (PacketNpc npc : spawned.values()) npc.despawnForAll();
        spatial.clear();
        viewers.clear();
        visualSettings.clear();
        spawned.clear();
        npcsByEntityId.clear();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try { return handleCommand(sender, command, label, args); }
        catch (IllegalArgumentException | IllegalStateException exception) {
            return err(sender, exception.getMessage());
        }
    }

    /**
     * Package hooks for the graph, state, navigation and recording classes; they reach the same
     * spawn, index and config paths the commands use.
     */
    void graphRefresh(String id) { spawn(id); }

    /**
     * Returns the configured scale, or the graph's effective scale x component when the world is
     * loaded.
     */
    double graphScale(String id) {
        var section = npcSection(id);
        double scale = section.getDouble("scale", 1);
        var location = npcLocation(section);
        return location == null ? scale : GraphRuntime.effective("npc:" + id,
                RenderTransform.of(location, scale)).transform().scale().x();
    }

    void restoreState(Player player, PacketNpc npc) { states.render(player, npc); }
    void refreshStateViewers() { updateVisibility(); }
    /**
     * Stops combat effects for this viewer and any transient navigation of the NPC.
     */
    void cancelStateMovement(Player player, PacketNpc npc) {
        combatEffects.cancel(player, npc);
        if (navigation != null) navigation.stopTransient(npc.id());
    }
    void stopNavigation(String id) {
        if (navigation != null) navigation.stopTransient(id);
    }
    /**
     * Ids with a re-index task already queued; add returns false for those, so many moves in a row
     * cause one global task.
     */
    private final java.util.Set<String> navigationUpdates = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Re-indexes visibility at the NPC's new position and moves its transient graph node, skipping
     * an instance that has been replaced. The finally removes the id so the next move schedules
     * again.
     */
    void navigationMoved(String id, PacketNpc npc) {
        if (!navigationUpdates.add(id)) return;
        scheduler.global(() -> {
        try {
        if (spawned.get(id) != npc) return;
        npc.indexVisibility(spatial, viewDistance(npcSection(id)));
        GraphRuntime graph = Bukkit.getServicesManager().load(GraphRuntime.class);
        if (graph != null)
            graph.moveTransient("npc:" + id, RenderTransform.of(npc.location(), graphScale(id)));
        } finally { navigationUpdates.remove(id); }
        });
    }

    @EventHandler
    public void customHitbox(de.altavex.waxedcore.event.ObjectInteractionEvent event) {
        // Hitbox events addressed "npc:<id>" go to runActions; substring(4) removes "npc:", and
        // the interaction string is matched without case.
        if (!event.isCancelled() && event.getAddress().startsWith("npc:"))
            runActions(event.getPlayer(), event.getAddress().substring(4), event.getInteraction());
    }

    java.util.Set<String> recordingIds() { return java.util.Set.copyOf(spawned.keySet()); }
    PacketNpc recordingBase(String id) { return spawned.get(id); }
    double recordingRange(String id) { return viewDistance(npcSection(id)); }
    /**
     * Always builds a profile, unlike tabProfile, which returns null for NPCs that are not listed
     * in tab and have a mannequin template.
     */
    Packets.Profile recordingProfile(String id) {
        var section = npcSection(id);
        String texture = NpcTabProfile.textureKey(section.getString("skin-value", ""));
        return NpcTabProfile.create(id, profileName(npcName(id, section)), section,
                signedTabSkins.get(texture));
    }

    /**
     * Navigation, state and record subcommands are delegated before the admin permission check, so
     * those classes decide access themselves. Everything else needs waxednpc.admin. create is
     * handled before the id lookup because its name must not exist yet, and every other action
     * needs an existing NPC.
     */
    private boolean handleCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 0 && List.of("randomwalk", "follow", "movement")
                .contains(args[0].toLowerCase(Locale.ROOT)))
            return navigation.command(sender, args[0].toLowerCase(Locale.ROOT),
                    java.util.Arrays.copyOfRange(args, 1, args.length));
        if (args.length > 0 && (args[0].equalsIgnoreCase("state")
                || args[0].equalsIgnoreCase("playerstate")))
            return states.command(sender, args[0].equalsIgnoreCase("playerstate"),
                    java.util.Arrays.copyOfRange(args, 1, args.length));
        if (args.length > 0 && args[0].equalsIgnoreCase("record"))
            return recordings.command(sender, java.util.Arrays.copyOfRange(args, 1, args.length));
        if (!sender.hasPermission("waxednpc.admin")) return err(sender, "No permission.");
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) return help(sender);

        String action = args[0].toLowerCase(Locale.ROOT);
        if (action.equals("list")) return listNpcs(sender);
        if (action.equals("nearby")) return nearby(sender, args);
        if (action.equals("reload")) {
            // Reloads and removes everything at once; the respawn runs one tick later on the
            // global scheduler.
            reloadConfig(); removeAll();
            Bukkit.getGlobalRegionScheduler().runDelayed(this, ignored -> spawnAll(), 1L);
            return ok(sender, "WaxedNPC reloaded.");
        }
        if (args.length < 2) return help(sender);
        // With "@a" and a batch action, onCommand runs again for each configured id with args[1]
        // replaced. The count is the number of attempts, and each run reports its own result.
        if (args[1].equalsIgnoreCase("@a") && isBatchCommand(action)) {
            int count = 0;
            for (String id : new ArrayList<>(npcIds())) { String[] batchArgs = args.clone(); batchArgs[1] = id;
                onCommand(sender, command, label, batchArgs); count++; }
            return msg(sender, "Processed " + count + " NPCs; see individual results above.");
        }

        String requested = args[1];
        // findId matches the id or the configured name, both without case, so a display name also
        // works as an argument.
        String id = findId(requested);
        if (action.equals("create")) return createNpcCommand(sender, requested);
        if (id == null) return err(sender, "NPC not found: " + requested);
        return switch (action) {
            case "copy" -> copyNpc(sender, id, args);
            case "remove", "delete" -> removeNpc(sender, id);
            case "info" -> info(sender, id);
            case "move", "move_here", "movehere" -> moveHere(sender, id);
            case "move_to" -> moveTo(sender, id, args);
            case "rotate" -> rotate(sender, id, args);
            case "center" -> center(sender, id);
            case "tp", "teleport" -> teleport(sender, id);
            case "skin" -> skin(sender, id, args);
            case "displayname" -> textSetting(sender, id, "displayname", args);
            case "command" -> textSetting(sender, id, "command", args);
            case "action" -> action(sender, id, args);
            case "linkholo" -> linkHolo(sender, id, args);
            case "unlinkholo" -> updateLink(sender, id, null);
            case "turn_to_player" -> booleanSetting(sender, id, "turn-to-player", args);
            case "turn_to_player_distance" -> numberSetting(sender, id, "turn-to-player-distance", args, false);
            case "view_distance", "viewdistance", "visibility_distance" -> viewDistanceSetting(sender, id, args);
            case "type" -> typeSetting(sender, id, args);
            case "glowing" -> booleanSetting(sender, id, "glowing", args);
            case "attackable" -> booleanSetting(sender, id, "attackable", args);
            case "knockback" -> booleanSetting(sender, id, "knockback", args);
            case "scale" -> numberSetting(sender, id, "scale", args, true);
            case "equipment" -> equipment(sender, id, args);
            case "collidable" -> booleanSetting(sender, id, "collidable", args);
            case "show_in_tab" -> booleanSetting(sender, id, "show-in-tab", args);
            case "attribute" -> attribute(sender, id, args);
            case "interaction_cooldown" -> interactionCooldown(sender, id, args);
            default -> help(sender);
        };
    }

    private boolean isBatchCommand(String action) {
        return List.of("center", "move", "move_here", "movehere", "move_to", "rotate",
                "skin", "displayname", "command", "action", "unlinkholo", "turn_to_player",
                "turn_to_player_distance", "view_distance", "viewdistance", "visibility_distance",
                "type", "glowing", "attackable", "knockback", "scale",
                "collidable", "show_in_tab", "attribute", "interaction_cooldown").contains(action);
    }

    /**
     * Colour palette for command output: BRAND for headings and the prefix, BODY for text, ACCENT
     * for names and hints, GOOD and BAD for status marks, DIM for frames.
     */
    private static final net.kyori.adventure.text.format.TextColor BRAND =
            net.kyori.adventure.text.format.TextColor.color(0xFFB703);
    private static final net.kyori.adventure.text.format.TextColor BODY =
            net.kyori.adventure.text.format.TextColor.color(0xC9C9C9);
    private static final net.kyori.adventure.text.format.TextColor ACCENT =
            net.kyori.adventure.text.format.TextColor.color(0x7FD1FF);
    private static final net.kyori.adventure.text.format.TextColor GOOD =
            net.kyori.adventure.text.format.TextColor.color(0x8CE99A);
    private static final net.kyori.adventure.text.format.TextColor BAD =
            net.kyori.adventure.text.format.TextColor.color(0xFF8787);
    private static final net.kyori.adventure.text.format.TextColor DIM =
            net.kyori.adventure.text.format.TextColor.color(0x6C6C6C);

    /**
     * Each row holds a usage string and a description; help turns the usage into click-to-insert
     * text by cutting it at the first " <" or " [".
     */
    private static final String[][] HELP = {
        { "/npc list", "List every NPC with its position" },
        { "/npc nearby <range>", "Show NPCs around you" },
        { "/npc info <name>", "Details of a single NPC" },
        { "/npc create <name|@a>", "Create an NPC where you stand" },
        { "/npc copy <npc> <new_name>", "Duplicate an NPC" },
        { "/npc remove <name>", "Delete an NPC" },
        { "/npc move_here <name>", "Move an NPC to your position" },
        { "/npc move_to <name> <x> <y> <z> [world]", "Move an NPC to coordinates" },
        { "/npc rotate <name> <yaw|direction> [pitch]", "Turn an NPC" },
        { "/npc center <name>", "Snap an NPC to the block centre" },
        { "/npc teleport <name>", "Teleport yourself to an NPC" },
        { "/npc skin <name> <player|url> [auto|slim|classic]", "Change the skin" },
        { "/npc type <name> <mob|player>", "Change the entity type" },
        { "/npc displayname <name> <text|@none>", "Name above the head" },
        { "/npc command <name> <command|@none>", "Fallback command on click" },
        { "/npc scale <name> <factor>", "Size of the NPC" },
        { "/npc glowing <name> <true|false>", "Outline glow" },
        { "/npc state help", "NPC poses, conditions and player states" },
        { "/npc randomwalk <npc> on", "Natural wandering with pauses" },
        { "/npc follow <npc> <player>", "Follow a player for all viewers" },
        { "/npc movement <npc> stop", "Stop movement" },
        { "/npc record help", "Record yourself and replay on an NPC" },
        { "/npc attackable <name> <true|false>", "Enable immortal melee training; click actions work independently" },
        { "/npc knockback <name> <true|false>", "Toggle NPC recoil; fire and player Wind Burst remain active" },
        { "/npc collidable <name> <true|false>", "Physical collision unavailable for packet NPCs; false clears the setting" },
        { "/npc show_in_tab <name> <true|false>", "Show in the player list" },
        { "/npc turn_to_player <name> <true|false>", "Look at nearby players" },
        { "/npc turn_to_player_distance <name> <d>", "How far it looks" },
        { "/npc view_distance <name> <d>", "From how far it is visible" },
        { "/npc interaction_cooldown <name> [ticks]", "Delay between clicks" },
        { "/npc equipment <name> <slot> [clear]", "Equip what you hold" },
        { "/npc attribute <name> [attribute] [value]", "Set an attribute" },
        { "/npc action <name> add <click> <type> <value>", "Add a click action" },
        { "/npc action <name> list [click]", "Show click actions" },
        { "/npc action <name> clear [click] [type]", "Remove click actions" },
        { "/npc action <name> remove <index|id>", "Remove one action" },
        { "/npc linkholo <name> <holo>", "Attach a hologram" },
        { "/npc unlinkholo <name>", "Detach the hologram" },
        { "/npc reload", "Reload the configuration" },
    };

    private net.kyori.adventure.text.Component prefix() {
        return net.kyori.adventure.text.Component.text()
            .append(net.kyori.adventure.text.Component.text("┃ ", BRAND))
            .append(net.kyori.adventure.text.Component.text("WaxedNPC", BRAND,
                    net.kyori.adventure.text.format.TextDecoration.BOLD))
            .append(net.kyori.adventure.text.Component.text(" › ", DIM)).build();
    }

    /**
     * msg, ok and err all return true, so a handler can return them directly and Bukkit does not
     * print the command's usage.
     */
    private boolean msg(CommandSender sender, String text) {
        sender.sendMessage(prefix().append(net.kyori.adventure.text.Component.text(text, BODY)));
        return true;
    }

    private boolean ok(CommandSender sender, String text) {
        sender.sendMessage(prefix()
                .append(net.kyori.adventure.text.Component.text("✔ ", GOOD))
                .append(net.kyori.adventure.text.Component.text(text, BODY)));
        return true;
    }

    private boolean err(CommandSender sender, String text) {
        sender.sendMessage(prefix()
                .append(net.kyori.adventure.text.Component.text("✖ ", BAD))
                .append(net.kyori.adventure.text.Component.text(text, BODY)));
        return true;
    }

    private void heading(CommandSender sender, String title, String aside) {
        sender.sendMessage(net.kyori.adventure.text.Component.text()
                .append(net.kyori.adventure.text.Component.text("┌─ ", DIM))
                .append(net.kyori.adventure.text.Component.text(title, BRAND,
                        net.kyori.adventure.text.format.TextDecoration.BOLD))
                .append(net.kyori.adventure.text.Component.text(aside.isEmpty() ? "" : " " + aside, DIM))
                .build());
    }

    private void rule(CommandSender sender) {
        sender.sendMessage(net.kyori.adventure.text.Component.text(
                "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", DIM));
    }

    /**
     * With a command, the line suggests it on click and shows the hint on hover; a null command
     * gives a plain line, as field uses.
     */
    private void row(CommandSender sender, net.kyori.adventure.text.Component body,
                String command, String hint) {
        var line = net.kyori.adventure.text.Component.text("│ ", DIM).append(body);
        if (command != null) {
            line = line.clickEvent(net.kyori.adventure.text.event.ClickEvent.suggestCommand(command))
                    .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                            net.kyori.adventure.text.Component.text(hint, ACCENT)));
        }
        sender.sendMessage(line);
    }

    /**
     * The first regex cuts from " <" to the end, the second from " [": "/npc interaction_cooldown
     * <name> [ticks]" inserts "/npc interaction_cooldown ". A usage without brackets, such as
     * "/npc state help", is inserted in full with a trailing space.
     */
    private boolean help(CommandSender sender) {
        heading(sender, "WaxedNPC", "· " + HELP.length + " commands · click to insert");
        for (String[] line : HELP) {
            row(sender, net.kyori.adventure.text.Component.text(line[0], ACCENT)
                    .append(net.kyori.adventure.text.Component.text("  " + line[1], DIM)),
                    line[0].replaceAll(" <.*", "").replaceAll(" \\[.*", "") + " ",
                    "Click to insert\n" + line[0]);
        }
        rule(sender);
        return true;
    }

    private boolean nearby(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) return err(sender, "Only players can use this.");
        // The range defaults to 20; text that is not a number throws from parseDouble and is
        // reported through onCommand.
        double range = args.length >= 2 ? parseDouble(args[1], 20) : 20;
        List<String> in = npcIds().stream().filter(id -> {
            Location l = npcLocation(npcSection(id));
            // Uses configured locations, so NPCs not yet built also count. The world check comes
            // first because Bukkit's distanceSquared throws for locations in different worlds.
            return l != null && l.getWorld().equals(player.getWorld())
                    && l.distanceSquared(player.getLocation()) <= range * range;
        }).toList();
        return msg(sender, "Nearby NPCs: " + (in.isEmpty() ? "none" : String.join(", ", in)));
    }

    /**
     * The green dot marks NPCs published in spawned; world and coordinates come from the flat
     * config keys.
     */
    private boolean listNpcs(CommandSender sender) {
        List<String> ids = npcIds();
        if (ids.isEmpty()) return msg(sender, "No NPCs configured yet - use /npc create <name>.");
        heading(sender, "NPCs", "· " + ids.size());
        for (String id : ids) {
            var section = npcSection(id);
            String world = section.getString("world", "world");
            boolean running = spawned.containsKey(id);
            var line = net.kyori.adventure.text.Component.text()
                    .append(net.kyori.adventure.text.Component.text(running ? "● " : "○ ",
                            running ? GOOD : BAD))
                    .append(net.kyori.adventure.text.Component.text(id, ACCENT))
                    .append(net.kyori.adventure.text.Component.text("  " + world + " ", DIM))
                    .append(net.kyori.adventure.text.Component.text(coordinate(section.getDouble("x"))
                            + " " + coordinate(section.getDouble("y")) + " "
                            + coordinate(section.getDouble("z")), BODY)).build();
            row(sender, line, "/npc info " + id,
                    (running ? "Active" : "Not loaded") + "\nClick for /npc info " + id);
        }
        rule(sender);
        return true;
    }

    /**
     * US locale with two decimals, so the decimal separator is always a point: 3.14159 becomes
     * "3.14".
     */
    private String coordinate(double value) {
        return java.lang.String.format(java.util.Locale.US, "%.2f", value);
    }

    private boolean createNpcCommand(CommandSender sender, String requested) {
        if (!(sender instanceof Player player)) return err(sender, "Only players can use this.");
        // Each player's location is read on that player's thread, and the NPC is created from it
        // on the global thread, so the config is written and saved on one thread. The id is
        // rechecked there, because the loop only queues the work.
        if (requested.equalsIgnoreCase("@a")) {
            int queued = 0;
            for (Player online : Bukkit.getOnlinePlayers()) {
                // With "@a" each NPC id is the lower-cased player name, and players who already
                // have an NPC of that id or name are skipped.
                String id = online.getName().toLowerCase(Locale.ROOT);
                if (findId(id) != null) continue;
                online.getScheduler().run(this, ignored -> {
                    Location at = online.getLocation();
                    Bukkit.getGlobalRegionScheduler().execute(this, () -> {
                        if (findId(id) == null) { createNpc(id, online.getName(), at);
                            saveConfig(); spawn(id); }
                    });
                }, null);
                queued++;
            }
            Bukkit.getGlobalRegionScheduler().execute(this, this::saveConfig);
            return msg(sender, "Queued creation for " + queued + " players.");
        }
        // The id must be lower-case letters, digits, '_' or '-', while the name keeps the typed
        // case: "Guard_1" becomes id "guard_1" named "Guard_1".
        String id = requested.toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9_-]+")) return err(sender, "Invalid NPC name.");
        if (findId(id) != null) return err(sender, "An NPC named " + requested + " already exists.");
        createNpc(id, requested, player.getLocation());
        saveConfig();
        spawn(id);
        return ok(sender, "Created NPC " + id + ".");
    }

    /**
     * Writes the location and defaults only; callers save and spawn afterwards.
     */
    private void createNpc(String id, String name, Location location) {
        saveLocation(id, location);
        getConfig().set("npcs." + id + ".name", name);
        getConfig().set("npcs." + id + ".displayname", name);
        getConfig().set("npcs." + id + ".type", "PLAYER");
        getConfig().set("npcs." + id + ".collidable", false);
        getConfig().set("npcs." + id + ".attackable", false);
        getConfig().set("npcs." + id + ".knockback", true);
        getConfig().set("npcs." + id + ".show-in-tab", false);
        getConfig().set("npcs." + id + ".view-distance", 64.0);
        getConfig().set("npcs." + id + ".scale", 1.0);
        getConfig().set("npcs." + id + ".interaction-cooldown-ticks", 5L);
    }

    private boolean copyNpc(CommandSender sender, String id, String[] args) {
        if (args.length < 3) return msg(sender, "Use /npc copy <npc> <new_name>");
        String newId = args[2].toLowerCase(Locale.ROOT);
        if (!newId.matches("[a-z0-9_-]+")) return err(sender, "Invalid NPC name.");
        if (findId(newId) != null) return err(sender, "NPC already exists: " + newId);
        // Deep-copies the section so the new entry shares no nested objects with the source. The
        // name is reset to the new id and holo is cleared, so the copy shows its own name tag.
        getConfig().set("npcs." + newId, deepCopySection(npcSection(id)));
        getConfig().set("npcs." + newId + ".name", newId);
        getConfig().set("npcs." + newId + ".holo", "");
        saveConfig();
        spawn(newId);
        return ok(sender, "Copied NPC " + id + " to " + newId + ".");
    }

    /**
     * Copies by writing the section under "data" to a YAML string and parsing it again; a parse
     * failure becomes IllegalStateException, which onCommand reports.
     */
    private org.bukkit.configuration.ConfigurationSection deepCopySection(
            org.bukkit.configuration.ConfigurationSection source) {
        org.bukkit.configuration.file.YamlConfiguration temporary
                = new org.bukkit.configuration.file.YamlConfiguration();
        temporary.set("data", source);
        org.bukkit.configuration.file.YamlConfiguration copy
                = new org.bukkit.configuration.file.YamlConfiguration();
        try { copy.loadFromString(temporary.saveToString()); }
        catch (org.bukkit.configuration.InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not copy NPC config", exception);
        }
        return copy.getConfigurationSection("data");
    }

    private boolean removeNpc(CommandSender sender, String id) {
        // Deleting is refused while a hologram is linked, so unlinkholo must run first.
        if (!npcSection(id).getString("holo", "").isBlank())
            return err(sender, "Unlink the hologram before deleting this NPC.");
        despawn(id);
        // Drops a pending skin lookup; its callback also finds no config section and stops.
        skinRequests.remove(id);
        interactions.remove(id);
        // Removes this NPC's click times for every player by the ":id" suffix.
        interactionTimes.keySet().removeIf(key -> key.endsWith(":" + id));
        getConfig().set("npcs." + id, null);
        saveConfig();
        return ok(sender, "Removed NPC " + id + ".");
    }

    private boolean info(CommandSender sender, String id) {
        var section = npcSection(id);
        var location = npcLocation(section);
        heading(sender, id, spawned.containsKey(id) ? "· active" : "· not loaded");
        field(sender, "Type", section.getString("type", "PLAYER"));
        field(sender, "Scale", String.valueOf(section.getDouble("scale", 1.0)));
        field(sender, "Knockback", String.valueOf(section.getBoolean("knockback", true)));
        // Shows the resolved view distance with its fallbacks, not the raw config value.
        field(sender, "View distance", coordinate(viewDistance(section)) + " blocks");
        // List-form and older section-form actions are counted.
        field(sender, "Actions", String.valueOf(actionMaps(id).size()));
        String holo = section.getString("holo", "");
        field(sender, "Hologram", holo.isBlank() ? "-" : holo);
        // An unloaded world shows the flat config values with a note instead of the resolved
        // location.
        if (location == null)
            field(sender, "Location", section.getString("world", "world") + " "
                    + coordinate(section.getDouble("x")) + " " + coordinate(section.getDouble("y")) + " "
                    + coordinate(section.getDouble("z")) + "  (world not loaded)");
        else
            field(sender, "Location", location.getWorld().getName() + " "
                    + coordinate(location.getX()) + " " + coordinate(location.getY()) + " "
                    + coordinate(location.getZ()));
        rule(sender);
        return true;
    }

    private void field(CommandSender sender, String key, String value) {
        row(sender, net.kyori.adventure.text.Component.text(key + ": ", DIM)
                .append(net.kyori.adventure.text.Component.text(value, BODY)), null, null);
    }

    private boolean moveHere(CommandSender sender, String id) {
        if (!(sender instanceof Player player)) return err(sender, "Only players can use this.");
        // Saves the player's yaw and pitch too, so the NPC faces the way the player faced.
        saveLocation(id, player.getLocation());
        saveConfig();
        spawn(id);
        return ok(sender, "Moved NPC " + id + ".");
    }

    private boolean moveTo(CommandSender sender, String id, String[] args) {
        if (args.length < 5) return msg(sender, "Use /npc move_to <npc> <x> <y> <z> [world]");
        var section = npcSection(id);
        Location existing = npcLocation(section);
        // Without a loaded world for the NPC the command needs a world argument, since there is no
        // current world to keep.
        if (existing == null && args.length < 6) return err(sender, "The world of NPC " + id + " is not loaded - pass a world name.");
        World world = args.length >= 6 ? Bukkit.getWorld(args[5]) : existing.getWorld();
        if (world == null) return err(sender, "World not found.");
        // A new placement in a given world starts from yaw and pitch 0.
        if (existing == null) existing = new Location(world, 0, 0, 0);
        // Coordinates that are not numbers throw from parseDouble, so the NPC is not moved.
        Location location = new Location(world,
                parseDouble(args[2], existing.getX()), parseDouble(args[3], existing.getY()),
                parseDouble(args[4], existing.getZ()), existing.getYaw(), existing.getPitch());
        saveLocation(id, location);
        saveConfig();
        spawn(id);
        return ok(sender, "Moved NPC " + id + ".");
    }

    private boolean rotate(CommandSender sender, String id, String[] args) {
        if (args.length < 3) return msg(sender, "Use /npc rotate <npc> <yaw> [pitch]");
        var section = npcSection(id);
        // A compass word or a number sets the yaw; the pitch changes only when a fourth argument
        // is given.
        double yaw = directionYaw(args[2], section.getDouble("yaw"));
        double pitch = args.length >= 4 ? parseDouble(args[3], section.getDouble("pitch")) : section.getDouble("pitch");
        getConfig().set("npcs." + id + ".yaw", yaw);
        getConfig().set("npcs." + id + ".pitch", pitch);
        saveConfig();
        spawn(id);
        return ok(sender, "Rotated NPC " + id + ".");
    }

    /**
     * Uses Bukkit yaw, where 0 is south, 90 west, 180 north and -90 east. O, NO and SO are
     * accepted for the east-facing directions, and any other value is parsed as a number.
     */
    private double directionYaw(String value, double fallback) {
        String direction = value.toUpperCase(Locale.ROOT);
        return switch (direction) {
            case "S", "SOUTH" -> 0;
            case "SW", "SOUTH_WEST" -> 45;
            case "W", "WEST" -> 90;
            case "NW", "NORTH_WEST" -> 135;
            case "N", "NORTH" -> 180;
            case "NE", "NORTH_EAST", "NO" -> -135;
            case "E", "EAST", "O" -> -90;
            case "SE", "SOUTH_EAST", "SO" -> -45;
            default -> parseDouble(value, fallback);
        };
    }

    private boolean center(CommandSender sender, String id) {
        var section = npcSection(id);
        // Floor plus 0.5 puts the NPC in the middle of its block: x -3.2 becomes -3.5. y is
        // unchanged.
        getConfig().set("npcs." + id + ".x", Math.floor(section.getDouble("x")) + 0.5);
        getConfig().set("npcs." + id + ".z", Math.floor(section.getDouble("z")) + 0.5);
        saveConfig();
        spawn(id);
        return ok(sender, "Centered NPC " + id + ".");
    }

    private boolean teleport(CommandSender sender, String id) {
        if (!(sender instanceof Player player)) return err(sender, "Only players can use this.");
        Location location = npcLocation(npcSection(id));
        if (location == null) return err(sender, "The world of NPC " + id + " is not loaded.");
        // Teleports asynchronously, so the success message is sent before the teleport completes.
        player.teleportAsync(location);
        return ok(sender, "Teleported to NPC " + id + ".");
    }

    /**
     * A URL must use http or https on textures.minecraft.net and is stored unsigned; a URL with no
     * model is saved as classic, and an explicit "auto" is refused. A player name is looked up
     * asynchronously and applied on the global scheduler, and a request UUID makes a newer skin
     * command win.
     */
    private boolean skin(CommandSender sender, String id, String[] args) {
        if (args.length < 3 || args.length > 4)
            return err(sender, "Use /npc skin <npc> <player|texture-url> [auto|slim|classic]");
        String requestedModel = args.length == 4
                ? args[3].toLowerCase(Locale.ROOT) : "auto";
        if (!List.of("auto", "slim", "classic").contains(requestedModel))
            return err(sender, "Model must be auto, slim or classic.");
        if (args[2].startsWith("http")) {
            try {
                java.net.URI uri = java.net.URI.create(args[2]);
                if (!List.of("http", "https").contains(uri.getScheme())
                        || !"textures.minecraft.net".equalsIgnoreCase(uri.getHost()))
                    return err(sender, "Use a textures.minecraft.net skin URL.");
                if (args.length == 4 && requestedModel.equals("auto"))
                    return err(sender, "A texture URL does not declare its model. Specify classic or slim.");
                // Cancels any player lookup still pending for this NPC, so it cannot overwrite
                // this URL skin later.
                skinRequests.remove(id);
                saveSkin(id, uri.toString(), requestedModel.equals("auto") ? "classic" : requestedModel);
                spawn(id);
                return ok(sender, "Updated skin for " + id + ".");
            } catch (IllegalArgumentException | IllegalStateException exception) {
                return err(sender, "Invalid skin URL.");
            }
        }
        if (!args[2].matches("[A-Za-z0-9_]{1,16}")) return err(sender, "Invalid player name.");
        UUID requestId = UUID.randomUUID();
        skinRequests.put(id, requestId);
        skins.lookup(args[2]).whenComplete((skin, exception) -> {
            if (!isEnabled()) return;
            Bukkit.getGlobalRegionScheduler().execute(this, () -> {
                if (!isEnabled() || !requestId.equals(skinRequests.get(id)) || npcSection(id) == null) return;
                skinRequests.remove(id, requestId);
                // On failure skin is null, so the error is reported before any skin field is read.
                if (exception != null) { err(sender, "Skin lookup failed: " + exception.getMessage()); return; }
                String detectedModel = skin.detectedModel().name().toLowerCase(Locale.ROOT);
                String model = requestedModel.equals("auto") ? detectedModel : requestedModel;
                // The signed texture is stored only when the requested model is the detected one;
                // a different model is written as an unsigned payload carrying that model.
                // skin-model keeps the requested value, which can be "auto".
                if (model.equals(detectedModel)) {
                    getConfig().set("npcs." + id + ".skin", skin.url());
                    getConfig().set("npcs." + id + ".skin-value", skin.texture());
                    getConfig().set("npcs." + id + ".skin-signature", skin.signature());
                    getConfig().set("npcs." + id + ".skin-model", requestedModel);
                    getConfig().set("npcs." + id + ".skin-detected-model", detectedModel);
                    saveConfig();
                } else saveSkin(id, skin.url(), model);
                spawn(id);
                ok(sender, "Updated skin for " + id + " (" + model + ").");
            });
        });
        return true;
    }

    /**
     * Latest skin lookup per NPC id; a result whose UUID no longer matches is discarded.
     */
    private final Map<String, UUID> skinRequests = new java.util.concurrent.ConcurrentHashMap<>();
    private final SkinService skins = new SkinService();

    /**
     * Builds a textures JSON with url and model metadata, Base64-encodes it and clears the
     * signature, then saves.
     */
    private void saveSkin(String id, String url, String model) {
        String payload = "{\"textures\":{\"SKIN\":{\"url\":\"" + url
                + "\",\"metadata\":{\"model\":\"" + model + "\"}}}}";
        getConfig().set("npcs." + id + ".skin", url);
        getConfig().set("npcs." + id + ".skin-model", model);
        getConfig().set("npcs." + id + ".skin-value", Base64.getEncoder()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8)));
        getConfig().set("npcs." + id + ".skin-signature", "");
        saveConfig();
    }

    private boolean textSetting(CommandSender sender, String id, String key, String[] args) {
        if (args.length < 3) return msg(sender, "Missing value.");
        // Joins all remaining arguments with spaces. "@none" stores an empty string, which
        // displayName treats as no name and runActions as no fallback command.
        String value = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
        if (value.equalsIgnoreCase("@none")) value = "";
        return setting(sender, id, key, value, true, "Updated " + key + " for " + id + ".");
    }

    /**
     * Applies the same rule as npcType but reports an error instead of falling back, and stores
     * the name upper-cased without "minecraft:".
     */
    private boolean typeSetting(CommandSender sender, String id, String[] args) {
        if (args.length < 3) return msg(sender, "Use /npc type <npc> <mob|player>");
        String type = args[2].replace("minecraft:", "").toUpperCase(Locale.ROOT);
        EntityType parsed;
        try { parsed = EntityType.valueOf(type); }
        catch (IllegalArgumentException unknown) { return err(sender, "Unknown mob type."); }
        if (parsed != EntityType.PLAYER && parsed != EntityType.END_CRYSTAL
                && (!parsed.isAlive() || !parsed.isSpawnable()))
            return err(sender, "This type is not supported.");
        return setting(sender, id, "type", type, true, "NPC " + id + " type set to " + type + ".");
    }

    private boolean interactionCooldown(CommandSender sender, String id, String[] args) {
        // With no value it shows the current cooldown, using the same keys and default as
        // runActions.
        if (args.length < 3) return ok(sender, "Interaction cooldown for " + id + " is "
                + npcSection(id).getLong("interaction-cooldown-ticks",
                npcSection(id).getLong("interaction-cooldown", 5L)) + " tick(s).");
        final long ticks;
        try { ticks = Long.parseLong(args[2]); }
        catch (NumberFormatException invalid) { return err(sender, "Use a whole number of ticks."); }
        // 1,728,000 ticks is 86,400 seconds at the 50 ms per tick runActions uses. No rebuild is
        // needed because each click reads the config.
        if (ticks < 0 || ticks > 1_728_000L) return err(sender, "Cooldown must be 0-1728000 ticks.");
        return setting(sender, id, "interaction-cooldown-ticks", ticks, false,
                "Interaction cooldown for " + id + " set to " + ticks + " tick(s).");
    }

    private boolean booleanSetting(CommandSender sender, String id, String key, String[] args) {
        // collidable can only be cleared; true is refused before anything is written.
        if (key.equals("collidable") && args.length >= 3 && args[2].equalsIgnoreCase("true"))
            return err(sender, "Physical collision is unavailable for packet-only NPCs. No setting was changed.");
        // Only "true" or "false", in any case, are accepted, and every boolean setting rebuilds
        // the NPC.
        if (args.length < 3 || (!args[2].equalsIgnoreCase("true") && !args[2].equalsIgnoreCase("false")))
            return msg(sender, "Use true or false.");
        return setting(sender, id, key, Boolean.parseBoolean(args[2]), true, "Updated " + key + " for " + id + ".");
    }

    /**
     * Validates the number and range. For scale on an NPC with a transform graph node, the value
     * goes into the graph instead of the config: the world transform gets the new uniform scale,
     * is made parent-relative when the node has a parent, and is committed against the current
     * revision. The reply arrives when the commit completes.
     */
    private boolean numberSetting(CommandSender sender, String id, String key, String[] args, boolean rebuild) {
        if (args.length < 3) return err(sender, "Missing number.");
        double value = parseDouble(args[2], 0);
        if (!Double.isFinite(value)) return err(sender, "Number must be finite.");
        if (key.equals("scale") && (value < 0.1 || value > 16)) return err(sender, "Scale must be 0.1-16.");
        if (key.equals("scale")) {
            GraphRuntime graph = Bukkit.getServicesManager().load(GraphRuntime.class);
            if (graph != null && graph.has("npc:" + id)) {
                try {
                    GraphDocument document = graph.snapshot();
                    ObjectId node = ObjectId.parse("npc:" + id);
                    TransformGraph.Node current = document.nodes().get(node);
                    TransformGraph resolvedGraph = document.graph();
                    de.altavex.waxedcore.transform.Transform world
                            = resolvedGraph.resolve(node);
                    world = new de.altavex.waxedcore.transform.Transform(world.position(),
                    world.rotation(), new de.altavex.waxedcore.transform.Vec3(value, value, value));
                    var local = current.parent() == null ? world
                            : GraphDocument.relative(resolvedGraph.resolve(current.parent()), world,
                                current.inheritance());
                    var updated = new java.util.HashMap<>(document.nodes());
                    updated.put(node, new TransformGraph.Node(node, current.world(), local,
                        current.parent(), current.inheritance()));
                    graph.commit(document.revision(), updated).whenComplete((ignored, failure) -> {
                        if (!isEnabled()) return;
                        Runnable notify = failure == null
                        ? () -> ok(sender, "Scale for " + id + " set to " + value + ".")
                        : () -> err(sender, "Scale could not be saved: "
                            + (failure.getCause() == null ? failure : failure.getCause()).getMessage());
                        // The reply runs on the player's scheduler for players, otherwise on the
                        // global scheduler.
                        if (sender instanceof Player player) scheduler.entity(player, notify);
                        else scheduler.global(notify);
                    });
                    return true;
                } catch (IllegalArgumentException | IllegalStateException failure) {
                    return err(sender, failure.getMessage());
                }
            }
        }
        // Facing distance must lie in 1-1024, and it is updated in place by setting without a
        // rebuild.
        if (key.equals("turn-to-player-distance") && (value < 1 || value > 1024))
            return err(sender, "Distance must be 1-1024.");
        return setting(sender, id, key, value, rebuild, "Updated " + key + " for " + id + ".");
    }

    private boolean viewDistanceSetting(CommandSender sender, String id, String[] args) {
        if (args.length < 3) return msg(sender, "Use /npc view_distance <npc> <distance>");
        final double distance;
        try { distance = Double.parseDouble(args[2]); }
        catch (NumberFormatException invalid) { return err(sender, "Distance must be a number."); }
        // Range 1 to 1,048,576; the new distance applies by re-indexing the published NPC, with no
        // rebuild.
        if (!Double.isFinite(distance) || distance < 1 || distance > 1_048_576)
            return err(sender, "Distance must be between 1 and 1048576 blocks.");
        getConfig().set("npcs." + id + ".view-distance", distance);
        saveConfig();
        PacketNpc npc = spawned.get(id);
        if (npc != null) npc.indexVisibility(spatial, distance);
        updateVisibility();
        return ok(sender, "View distance for " + id + " set to " + distance + " blocks.");
    }

    /**
     * Writes and saves the key, then rebuilds or, for the facing distance, updates the NPC's
     * stored settings directly. Other keys written without a rebuild take effect because they are
     * read from the config when used.
     */
    private boolean setting(CommandSender sender, String id, String key,
            Object value, boolean rebuild, String success) {
        getConfig().set("npcs." + id + "." + key, value);
        saveConfig();
        if (rebuild) spawn(id);
        else if (key.equals("turn-to-player-distance")) {
            PacketNpc npc = spawned.get(id);
            if (npc != null) visualSettings.computeIfPresent(npc,
                    (object, settings) -> new VisualSettings(
                            settings.facing(), ((Number) value).doubleValue()));
        }
        return msg(sender, success);
    }

    private boolean linkHolo(CommandSender sender, String npc, String[] args) {
        if (args.length < 3) return err(sender, "Use /npc linkholo <npc> <holo>");
        return updateLink(sender, npc, args[2]);
    }

    /**
     * Checks that the holograms module is enabled, then changes the link on the global scheduler;
     * a null value removes it, and errors from the service go back to the sender.
     */
    private boolean updateLink(CommandSender sender, String npc, String value) {
        if (!ModuleRegistry.enabled("WaxedHolograms"))
            return err(sender, "WaxedHolograms is unavailable.");
        Bukkit.getGlobalRegionScheduler().execute(this, () -> {
            HologramLinkService links = Bukkit.getServicesManager().load(HologramLinkService.class);
            if (links == null) { err(sender, "WaxedHolograms is unavailable; no link was changed."); return; }
            try { links.update(npc, value);
                ok(sender, value == null ? "Unlinked " + npc + "." : "Linked " + npc + " with " + value + ".");
            } catch (Exception exception) { err(sender, exception.getMessage()); }
        });
        return true;
    }

    /**
     * New-syntax subcommands; "delete" is not listed, so it is reached only as the legacy form's
     * fourth argument.
     */
    private static final List<String> ACTION_SUBCOMMANDS = List.of("add", "set", "list", "clear", "remove");

    private boolean action(CommandSender sender, String npc, String[] args) {
        if (args.length < 3) return actionUsage(sender);

        // New syntax: /npc action <npc> <add|set|list|clear|remove> [interaction] ...
        // Legacy syntax: /npc action <npc> <interaction> <add|list|remove> ...
        final String sub;
        final String interaction;
        final int actionIndex;
        if (ACTION_SUBCOMMANDS.contains(args[2].toLowerCase(Locale.ROOT))) {
            sub = args[2].toLowerCase(Locale.ROOT);
            // The interaction is optional in the new syntax, and actionIndex points at the first
            // argument after it. "/npc action guard add LEFT_CLICK cmd spawn" gives index 4, type
            // COMMAND and value "spawn"; if args[3] is not an interaction the index stays 3.
            interaction = args.length >= 4 ? normalizeInteraction(args[3]) : null;
            actionIndex = interaction == null ? 3 : 4;
        } else {
            interaction = normalizeInteraction(args[2]);
            if (interaction == null || args.length < 4) return actionUsage(sender);
            sub = args[3].toLowerCase(Locale.ROOT);
            actionIndex = 4;
        }

        return switch (sub) {
            case "list" -> listActions(sender, npc, interaction);
            case "add" -> addAction(sender, npc, interaction, args, actionIndex, false);
            case "set" -> addAction(sender, npc, interaction, args, actionIndex, true);
            case "clear" -> clearActions(sender, npc, interaction, args, actionIndex);
            case "remove", "delete" -> removeAction(sender, npc, args, actionIndex);
            default -> actionUsage(sender);
        };
    }

    private boolean actionUsage(CommandSender sender) {
        msg(sender, "/npc action <npc> add <ANY_CLICK|LEFT_CLICK|RIGHT_CLICK> <player_command|play_sound> <value>");
        msg(sender, "/npc action <npc> list [ANY_CLICK|LEFT_CLICK|RIGHT_CLICK]");
        msg(sender, "/npc action <npc> clear [ANY_CLICK|LEFT_CLICK|RIGHT_CLICK] [command|play_sound|all]");
        msg(sender, "/npc action <npc> remove <index|id>");
        return true;
    }

    /**
     * Returns null for anything other than the three click names, which callers treat as "no
     * filter" or an error.
     */
    private String normalizeInteraction(String value) {
        String normalized = value.toUpperCase(Locale.ROOT);
        return List.of("ANY_CLICK", "LEFT_CLICK", "RIGHT_CLICK").contains(normalized) ? normalized : null;
    }

    /**
     * Only command and sound types can be added; listing shows other types upper-cased as they are
     * stored.
     */
    private String normalizeActionType(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "command", "player_command", "cmd" -> "COMMAND";
            case "sound", "play_sound" -> "SOUND";
            default -> null;
        };
    }

    private List<Map<String, Object>> actionMaps(String npc) {
        // The older section form is read as the click path reads it, converted as on migration.
        if (!npcSection(npc).isList("actions")) return waxedActions(npcSection(npc).getConfigurationSection("actions"));
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (Map<?, ?> original : npcSection(npc).getMapList("actions")) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            original.forEach((key, value) -> copy.put(String.valueOf(key), value));
            result.add(copy);
        }
        return result;
    }

    /**
     * The "#n" shown is the position in the full list, not in the filtered view, and removeAction
     * uses the same numbering; an unknown interaction is shown as ANY_CLICK.
     */
    private boolean listActions(CommandSender sender, String npc, String interaction) {
        List<Map<String, Object>> actions = actionMaps(npc);
        if (actions.isEmpty()) return msg(sender, "No actions configured for " + npc + ".");
        int printed = 0;
        for (int index = 0; index < actions.size(); index++) {
            Map<String, Object> action = actions.get(index);
            String type = normalizeInteraction(String.valueOf(action.get("interaction")));
            if (type == null) type = "ANY_CLICK";
            if (interaction != null && !interaction.equals(type)) continue;
            String actionType = string(action.get("type"), "COMMAND");
            msg(sender, "#" + (index + 1) + " (id=" + action.get("id") + ") "
                    + type + " " + java.util.Objects.requireNonNullElse(normalizeActionType(actionType),
                    actionType.toUpperCase(Locale.ROOT))
                    + " -> " + action.get("value"));
            printed++;
        }
        return printed == 0 ? msg(sender, "No actions match that interaction type.") : true;
    }

    /**
     * The new id is the highest numeric id plus one, with non-numeric ids counted as 0: ids 1 and
     * 3 give 4. With set, actions with the same interaction and type are removed first; the value
     * is every remaining argument joined with spaces.
     */
    private boolean addAction(CommandSender sender, String npc, String interaction,
            String[] args, int index, boolean replaceExisting) {
        if (interaction == null)
            return err(sender, "Specify an interaction type: ANY_CLICK, LEFT_CLICK or RIGHT_CLICK.");
        if (args.length < index + 2)
            return msg(sender, "Use /npc action <npc> add " + interaction + " <player_command|play_sound> <value>");
        String type = normalizeActionType(args[index]);
        if (type == null) return err(sender, "Unknown action type. Use player_command or play_sound.");

        List<Map<String, Object>> actions = actionMaps(npc);
        int replaced = 0;
        if (replaceExisting) {
            int before = actions.size();
            actions.removeIf(action -> interaction.equals(normalizeInteraction(String.valueOf(action.get("interaction"))))
                    && type.equals(normalizeActionType(String.valueOf(action.get("type")))));
            replaced = before - actions.size();
        }
        int id = actions.stream()
                .mapToInt(action -> action.get("id") instanceof Number number ? number.intValue() : 0)
                .max()
                .orElse(0) + 1;
        LinkedHashMap<String, Object> action = new LinkedHashMap<>();
        action.put("id", id);
        action.put("interaction", interaction);
        action.put("type", type);
        action.put("value", String.join(" ", java.util.Arrays.copyOfRange(args, index + 1, args.length)));
        actions.add(action);
        getConfig().set("npcs." + npc + ".actions", actions);
        saveConfig();
        return msg(sender, (replaced > 0 ? "Replaced " + replaced + " " + type
                + " action(s) with id=" + id : "Added " + type + " action (id=" + id + ")")
                + " for " + interaction + " on " + npc + ".");
    }

    /**
     * Both filters are optional: with no arguments, or with "all", every action of every type is
     * removed for the chosen interaction, or for all interactions when none is given.
     */
    private boolean clearActions(CommandSender sender, String npc, String interaction,
            String[] args, int index) {
        String requestedType = args.length > index ? args[index] : "all";
        String type = requestedType.equalsIgnoreCase("all") ? null
                : normalizeActionType(requestedType);
        if (type == null && !requestedType.equalsIgnoreCase("all"))
            return msg(sender, "Use /npc action <npc> clear [interaction] [command|play_sound|all]");
        List<Map<String, Object>> actions = actionMaps(npc);
        int before = actions.size();
        actions.removeIf(action -> {
            String actionInteraction = normalizeInteraction(String.valueOf(action.get("interaction")));
            String actionType = normalizeActionType(String.valueOf(action.get("type")));
            return (interaction == null || interaction.equals(actionInteraction))
                    && (type == null || type.equals(actionType));
        });
        getConfig().set("npcs." + npc + ".actions", actions);
        saveConfig();
        return ok(sender, "Cleared " + (before - actions.size()) + " action(s) for " + npc + ".");
    }

    /**
     * An id match wins over a position. With actions of ids 5 and 6, "remove 5" deletes id 5,
     * while "remove 1" finds no id 1 and deletes the first entry.
     */
    private boolean removeAction(CommandSender sender, String npc, String[] args, int actionIndex) {
        if (args.length <= actionIndex)
            return msg(sender, "Use /npc action <npc> remove <index|id>");
        final int selector;
        try { selector = Integer.parseInt(args[actionIndex]); }
        catch (NumberFormatException ignored) {
            return err(sender, "Use a numeric action index or ID.");
        }
        List<Map<String, Object>> actions = actionMaps(npc);
        for (int index = 0; index < actions.size(); index++) {
            if (actions.get(index).get("id") instanceof Number id && id.intValue() == selector) {
                actions.remove(index);
                getConfig().set("npcs." + npc + ".actions", actions);
                saveConfig();
                return ok(sender, "Removed action id " + selector + " from " + npc + ".");
            }
        }
        if (selector < 1 || selector > actions.size())
            return err(sender, "No action with that index or ID.");
        Map<String, Object> removed = actions.remove(selector - 1);
        getConfig().set("npcs." + npc + ".actions", actions);
        saveConfig();
        return ok(sender, "Removed action #" + selector + " (id=" + removed.get("id") + ") from " + npc + ".");
    }

    private boolean equipment(CommandSender sender, String id, String[] args) {
        if (!(sender instanceof Player player)) return err(sender, "Only players can use this.");
        if (args.length < 3)
            return msg(sender, "Use /npc equipment <npc> <mainhand|offhand|head|chest|legs|feet> [clear]");
        String slot = args[2].toLowerCase(Locale.ROOT);
        if (!List.of("mainhand", "offhand", "head", "chest", "legs", "feet").contains(slot))
            return err(sender, "Unknown slot. Use mainhand, offhand, head, chest, legs or feet.");
        if (args.length >= 4 && args[3].equalsIgnoreCase("clear"))
            return setting(sender, id, "equipment." + slot, null, true, "Cleared " + slot + " for " + id + ".");
        // Stores the held item as Base64 serialised bytes, the first form decodeItem tries; clear
        // writes null, which removes the slot key.
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType().isAir())
            return err(sender, "Hold the item you want to equip in your main hand.");
        String encoded = Base64.getEncoder().encodeToString(item.serializeAsBytes());
        return setting(sender, id, "equipment." + slot, encoded, true,
                "Equipped " + slot + " (" + item.getType() + ") for " + id + ".");
    }

    /**
     * Lists, shows or sets one attribute, reading both config forms together. The key is
     * lower-cased and given "minecraft:" when it has no namespace, then checked against the
     * attribute registry. Setting writes the list form, which replaces any section form, drops an
     * existing entry with the same key ignoring case, and rebuilds.
     */
    private boolean attribute(CommandSender sender, String id, String[] args) {
        ArrayList<Map<?, ?>> attributes = new ArrayList<>(npcSection(id).getMapList("attributes"));
        // The plain key: value section form is read as applyAttributes reads it.
        var plain = npcSection(id).getConfigurationSection("attributes");
        if (plain != null) for (String name : plain.getKeys(false)) attributes.add(Map.of("key", name, "value", plain.get(name)));
        if (args.length < 3) {
            if (attributes.isEmpty()) return msg(sender, "No custom attributes set for " + id + ".");
            for (Map<?, ?> entry : attributes) msg(sender, entry.get("key") + " = " + entry.get("value"));
            return true;
        }
        String key = args[2].contains(":") ? args[2].toLowerCase(Locale.ROOT)
                : "minecraft:" + args[2].toLowerCase(Locale.ROOT);
        var namespaced = org.bukkit.NamespacedKey.fromString(key);
        if (namespaced == null || org.bukkit.Registry.ATTRIBUTE.get(namespaced) == null)
            return err(sender, "Unknown attribute '" + args[2] + "'.");
        if (args.length < 4) {
            for (Map<?, ?> entry : attributes)
                if (key.equalsIgnoreCase(String.valueOf(entry.get("key"))))
                    return msg(sender, key + " = " + entry.get("value") + " for " + id + ".");
            return msg(sender, key + " is not set for " + id + ".");
        }
        final double value;
        try { value = Double.parseDouble(args[3]); }
        catch (NumberFormatException exception) { return err(sender, "Attribute value must be a number."); }
        // Infinite values are refused here, since Double.parseDouble accepts "Infinity".
        if (!Double.isFinite(value)) return err(sender, "Attribute must be finite.");

        ArrayList<Map<String, Object>> updated = new ArrayList<>();
        for (Map<?, ?> entry : attributes) {
            if (key.equalsIgnoreCase(String.valueOf(entry.get("key")))) continue;
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            entry.forEach((entryKey, entryValue) -> copy.put(String.valueOf(entryKey), entryValue));
            updated.add(copy);
        }
        LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
        entry.put("key", key);
        entry.put("value", value);
        updated.add(entry);
        getConfig().set("npcs." + id + ".attributes", updated);
        saveConfig();
        spawn(id);
        return ok(sender, "Set " + key + " to " + value + " for " + id + ".");
    }

    /**
     * Accepts any finite number, so "1e3" gives 1000. "NaN", infinities and text that is not a
     * number all throw IllegalArgumentException, which onCommand shows as an error.
     */
    private double parseDouble(String value, double fallback) {
        try {
            double number = Double.parseDouble(value);
            if (!Double.isFinite(number)) throw new NumberFormatException();
            return number;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid finite number: " + value);
        }
    }

    /**
     * Returns the first id, in config order, whose key or name matches without case, so a name
     * equal to another NPC's id can resolve to either, depending on order.
     */
    private String findId(String target) {
        for (String id : npcIds())
            if (id.equalsIgnoreCase(target) || npcName(id, npcSection(id)).equalsIgnoreCase(target)) return id;
        return null;
    }

    /**
     * Writes flat keys only, the same layout npcLocation reads when there is no "location"
     * section.
     */
    private void saveLocation(String id, Location location) {
        String prefix = "npcs." + id + ".";
        getConfig().set(prefix + "world", location.getWorld().getName());
        getConfig().set(prefix + "x", location.getX());
        getConfig().set(prefix + "y", location.getY());
        getConfig().set(prefix + "z", location.getZ());
        getConfig().set(prefix + "yaw", location.getYaw());
        getConfig().set(prefix + "pitch", location.getPitch());
    }

    /**
     * First-argument completions for admins; the navigation subcommands are added separately in
     * onTabComplete.
     */
    private static final List<String> COMMANDS = List.of("help", "list", "nearby", "create", "copy", "remove",
        "info", "move", "move_here", "move_to", "rotate", "center", "tp", "teleport", "skin", "displayname",
        "command", "action", "linkholo", "unlinkholo", "turn_to_player", "turn_to_player_distance",
        "view_distance", "type", "glowing", "attackable", "knockback", "scale", "equipment", "collidable",
        "show_in_tab", "attribute", "interaction_cooldown", "record", "state", "playerstate", "reload");
    private static final List<String> BOOLEANS = List.of("true", "false");
    private static final List<String> DIRECTIONS = List.of("N", "NE", "E", "SE", "S", "SW", "W", "NW",
        "NORTH", "NORTH_EAST", "EAST", "SOUTH_EAST", "SOUTH", "SOUTH_WEST", "WEST", "NORTH_WEST",
        "O", "NO", "SO");
    private static final List<String> SLOTS = List.of("mainhand", "offhand", "head", "chest", "legs", "feet");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 0) return List.of();
        if (args.length == 1 && !sender.hasPermission("waxednpc.admin")) {
            List<String> suggestions = new ArrayList<>();
            for (String branch : List.of("record", "state", "playerstate"))
                if (sender.hasPermission("waxednpc." + branch)) suggestions.add(branch);
            if (sender.hasPermission("waxednpc.movement"))
                suggestions.addAll(List.of("follow", "randomwalk", "movement"));
            return TabHints.filter(args, suggestions);
        }
        if (args.length > 1 && List.of("randomwalk", "follow", "movement")
                .contains(args[0].toLowerCase(Locale.ROOT)))
            return !sender.hasPermission("waxednpc.movement")
                    && !sender.hasPermission("waxednpc.admin") ? List.of()
                    : filterCompletions(args, navigation.complete(args[0].toLowerCase(Locale.ROOT),
                            java.util.Arrays.copyOfRange(args, 1, args.length)));
        if (args.length > 1 && (args[0].equalsIgnoreCase("state")
                || args[0].equalsIgnoreCase("playerstate")))
            return states.complete(sender, args[0].equalsIgnoreCase("playerstate"),
                    java.util.Arrays.copyOfRange(args, 1, args.length));
        if (args.length > 1 && args[0].equalsIgnoreCase("record"))
            return recordings.complete(sender, java.util.Arrays.copyOfRange(args, 1, args.length));
        if (!sender.hasPermission("waxednpc.admin")) return List.of();

        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>(COMMANDS);
            suggestions.addAll(List.of("randomwalk", "follow", "movement"));
            return filterCompletions(args, suggestions);
        }
        String action = args[0].toLowerCase(Locale.ROOT);

        if (args.length == 2) {
            return switch (action) {
                case "help", "list", "reload" -> List.of();
                case "nearby" -> filterCompletions(args, List.of("10", "20", "50", "100"));
                case "create" -> filterCompletions(args, List.of("new_npc", "@a"));
                default -> {
                    List<String> suggestions = new ArrayList<>(npcIds());
                    if (isBatchCommand(action)) suggestions.add("@a");
                    yield filterCompletions(args, suggestions);
                }
            };
        }

        if (action.equals("action")) return actionCompletions(sender, args);

        if (args.length == 3) {
            return switch (action) {
                case "type" -> filterCompletions(args, spawnableTypes());
                case "skin" -> filterCompletions(args, onlinePlayerNames());
                case "rotate" -> filterCompletions(args, DIRECTIONS);
                case "turn_to_player", "glowing", "collidable", "show_in_tab",
                        "attackable", "knockback" -> filterCompletions(args, BOOLEANS);
                case "scale" -> filterCompletions(args, List.of("0.5", "1.0", "1.1", "1.5", "2.0"));
                case "view_distance", "viewdistance", "visibility_distance" ->
                        filterCompletions(args, List.of("16", "32", "48", "64", "128"));
                case "turn_to_player_distance" ->
                        filterCompletions(args, List.of("8", "16", "32", "64"));
                case "equipment" -> filterCompletions(args, SLOTS);
                case "attribute" -> filterCompletions(args, attributeNames());
                case "interaction_cooldown" ->
                        filterCompletions(args, List.of("0", "5", "10", "20", "40"));
                case "linkholo" -> filterCompletions(args, holoNames());
                case "copy" -> filterCompletions(args, List.of(args[1] + "_copy"));
                case "move_to" -> filterCompletions(args, coordinateHint(sender, 0));
                case "displayname" -> filterCompletions(args, List.of("@none"));
                case "command" -> filterCompletions(args, Stream.concat(Stream.of("@none"),
                        TabHints.commands(sender).stream()).toList());
                default -> List.of();
            };
        }
        if (args.length == 4 && action.equals("equipment"))
            return filterCompletions(args, List.of("clear"));
        if (args.length == 4 && action.equals("skin"))
            return filterCompletions(args, List.of("auto", "slim", "classic"));
        if (args.length == 4 && action.equals("rotate"))
            return filterCompletions(args, List.of("0", "-15", "15", "-30", "30"));
        if (args.length == 4 && action.equals("attribute"))
            return filterCompletions(args, List.of("1.0"));
        if (args.length == 4 && action.equals("move_to"))
            return filterCompletions(args, coordinateHint(sender, 1));
        if (args.length == 5 && action.equals("move_to"))
            return filterCompletions(args, coordinateHint(sender, 2));
        if (args.length == 6 && action.equals("move_to"))
            return filterCompletions(args, Bukkit.getWorlds().stream().map(WorldInfo::getName).toList());
        return List.of();
    }

    /**
     * Uses the same rule as typeSetting, so every suggestion is accepted by the type command.
     */
    private List<String> spawnableTypes() {
        List<String> types = new ArrayList<>();
        types.add("PLAYER");
        types.add("END_CRYSTAL");
        for (EntityType type : EntityType.values())
            if (type != EntityType.PLAYER
                    && type != EntityType.END_CRYSTAL && type.isAlive() && type.isSpawnable())
                types.add(type.name());
        return types;
    }

    private List<String> attributeNames() {
        List<String> names = new ArrayList<>();
        for (var attribute : org.bukkit.Registry.ATTRIBUTE)
            names.add(attribute.getKey().toString());
        names.sort(null);
        return names;
    }

    private List<String> onlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    private List<String> holoNames() {
        return TabHints.ids("hologram");
    }

    /**
     * Suggests the player's own coordinate on the given axis with one decimal; console senders get
     * none.
     */
    private List<String> coordinateHint(CommandSender sender, int axis) {
        if (!(sender instanceof Player player)) return List.of();
        Location location = player.getLocation();
        double value = switch (axis) { case 0 -> location.getX(); case 1 -> location.getY(); default -> location.getZ(); };
        return List.of(String.format(Locale.US, "%.1f", value));
    }

    private static final List<String> INTERACTIONS = List.of("ANY_CLICK", "LEFT_CLICK", "RIGHT_CLICK");

    /**
     * Completes only the new action syntax. remove suggests numbers up to the current action
     * count, and the value argument offers commands or sound keys depending on the chosen type.
     */
    private List<String> actionCompletions(CommandSender sender, String[] args) {
        if (args.length == 3) return filterCompletions(args, ACTION_SUBCOMMANDS);

        String sub = args[2].toLowerCase(Locale.ROOT);
        if (!ACTION_SUBCOMMANDS.contains(sub)) return List.of();

        if (args.length == 4) {
            return switch (sub) {
                case "add", "set", "list", "clear" -> filterCompletions(args, INTERACTIONS);
                case "remove" -> filterCompletions(args,
                        TabHints.numbers(actionMaps(args[1]).size()));
                default -> List.of();
            };
        }

        if (args.length == 5) {
            return switch (sub) {
                case "add", "set" -> filterCompletions(args, List.of("player_command", "play_sound"));
                case "clear" -> filterCompletions(args, List.of("command", "play_sound", "all"));
                default -> List.of();
            };
        }

        if (args.length == 6 && List.of("add", "set").contains(sub)
                && "COMMAND".equals(normalizeActionType(args[4])))
            return TabHints.filter(args, TabHints.commands(sender));
        if (args.length == 6 && (sub.equals("add") || sub.equals("set"))
                && "SOUND".equals(normalizeActionType(args[4])))
            return filterCompletions(args, soundNames());
        return List.of();
    }

    private List<String> soundNames() {
        List<String> names = new ArrayList<>();
        for (org.bukkit.Sound sound : CompatibleApi.sounds()) names.add(sound.getKey().toString());
        names.sort(null);
        return names;
    }

    /**
     * Keeps entries that start with the last argument, ignoring case, and removes duplicates.
     */
    private List<String> filterCompletions(String[] args, List<String> all) {
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return all.stream().filter(entry -> entry.toLowerCase(Locale.ROOT).startsWith(prefix)).distinct().toList();
    }
}
