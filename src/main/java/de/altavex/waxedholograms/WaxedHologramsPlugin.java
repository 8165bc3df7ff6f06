/*
 * Runs a packet-based text hologram system: hologram definitions live under "holos" in the module
 * config, and commands, the legacy import, the leaderboard builder and the scene and panel hooks
 * all change that config and then save and recreate. A repeating task rebuilds a spatial index of
 * hologram positions and asks each online player's entity scheduler to refresh the holograms near
 * them. Each viewer gets their own PacketHologram, kept in a hologram-to-viewer map together with
 * a viewer registry. Text is rendered per viewer, with built-in, leaderboard and external
 * placeholders, and cached for a short time. Positions can follow a linked NPC or a graph
 * transform, and startup waits for an asynchronous data-folder migration before any of this is
 * wired up.
 */
package de.altavex.waxedholograms;

import de.altavex.waxed3dholo.Waxed3DHoloModule;
import de.altavex.waxedcore.api.HologramLinkService;
import de.altavex.waxedcore.bukkit.CompatibleText;
import de.altavex.waxedcore.bukkit.WaxedPermissions;
import de.altavex.waxedcore.bukkit.WaxedScheduler;
import de.altavex.waxedcore.command.TabHints;
import de.altavex.waxedcore.diagnostic.Diagnostics;
import de.altavex.waxedcore.module.ModulePlugin;
import de.altavex.waxedcore.module.ModuleRegistry;
import de.altavex.waxedcore.persistence.AtomicYaml;
import de.altavex.waxedcore.persistence.LegacyDirectoryMigration;
import de.altavex.waxedcore.scheduler.TaskScope;
import de.altavex.waxedcore.transform.GraphRuntime;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Rotation;
import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.Vec3;
import de.altavex.waxedcore.viewer.SpatialIndex;
import de.altavex.waxedcore.viewer.ViewerRegistry;
import de.altavex.waxedholograms.api.WaxedHologramLinks;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Acts as the module entry point, command executor, tab completer and player listener at once, so
 * the caches, the display maps and the scheduler handle below are shared by every path. Methods
 * that touch the spatial index and the display maps synchronize on this instance.
 */
public final class WaxedHologramsPlugin extends ModulePlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * Stays null when no Diagnostics service is loaded; onDisable only closes it when it was set.
     */
    private AutoCloseable diagnosticRegistration;
    public WaxedHologramsPlugin(JavaPlugin owner) { super(owner, "WaxedHolograms", "modules/holograms/"); }

    /**
     * Publishes live counters and per-hologram viewer details under the "hologram" key. The
     * callbacks read the live maps, so each call reports the current state rather than a snapshot
     * taken at registration.
     */
    private void registerDiagnostics() {
        var diagnostics = Bukkit.getServicesManager().load(Diagnostics.class);
        if (diagnostics == null) return;
        diagnosticRegistration = diagnostics.register("hologram", new Diagnostics.Source() {
            @Override public Map<String, String> summary() {
                return Map.of(
                        "indexed-holograms", String.valueOf(spatial.size()),
                        "viewer-displays", String.valueOf(displays.values().stream().mapToInt(Map::size).sum()),
                        "text-cache-entries", String.valueOf(textCache.size()),
                        "parsed-text-cache-entries", String.valueOf(parsedTextCache.size()),
                        "managed-tasks", String.valueOf(scheduler.pending()));
            }
            // Only holograms that have had a runtime display map created appear here, not every
            // configured id.
            @Override public Set<String> ids() { return Set.copyOf(displays.keySet()); }
            // Rejects ids without a runtime entry with an exception instead of returning an empty
            // map, so callers can tell an unknown id from a hologram with no viewers.
            @Override public Map<String, String> inspect(String id) {
                var live = displays.get(id);
                if (live == null) throw new IllegalArgumentException("Hologram has no runtime entry: " + id);
                return Map.of("viewers", String.valueOf(live.size()),
                        "entity-ids", live.values().stream().map(display -> String.valueOf(display.entityId()))
                                .collect(Collectors.joining(", ")));
            }
        });
    }
    /**
     * Holds parsed text after placeholders are replaced; render hands it the final string, and
     * onDisable clears it.
     */
    private final HologramTextCache parsedTextCache = new HologramTextCache();
    /**
     * Matches tokens such as %casekeys_gold-key%; the captured name is lowercased before the keys
     * file is read.
     */
    private static final Pattern CASE_KEYS = Pattern.compile("%casekeys_([A-Za-z0-9_-]+)%");
    /**
     * Accepts ranks 1 to 10 only, with 10 tried before the single digit so
     * %leaderboard_money_10_name% is not cut at "1". The last group picks either the player name
     * or the formatted value.
     */
    private static final Pattern LEADERBOARD_TEXT = Pattern.compile("%leaderboard_([a-z]+)_(10|[1-9])_(name|value)%");
    /**
     * Maps hologram id to viewer UUID to that viewer's own packet entity. Inner maps are created
     * on demand by updateFor and emptied by drop, quit, resend and removeAll.
     */
    private final Map<String, Map<UUID, PacketHologram>> displays=new ConcurrentHashMap<>();
    /**
     * Filled only by refreshLeaderboards, with at most ten entries per board type; rendering reads
     * it and never changes it.
     */
    private final Map<String, List<BoardEntry>> leaderboardCache = new ConcurrentHashMap<>();
    private boolean batchEditing;
    /**
     * The handle of the repeating updateAll task, replaced whenever the update interval changes.
     */
    private TaskScope.Ticket updateTask; private WaxedScheduler scheduler;
    /**
     * Maps hologram ids to world, position and view range; update queries it to find the holograms
     * near a player.
     */
    private final SpatialIndex<String> spatial = new SpatialIndex<>();
    /**
     * Records which holograms each player is currently shown, so holograms that have moved out of
     * range are still revisited and dropped.
     */
    private final ViewerRegistry<String> viewers = new ViewerRegistry<>();
    /**
     * Uses the default locale's grouping and decimal symbols and shows at most two decimals, for
     * example 12345.678 becomes 12,345.68 with US symbols.
     */
    private final DecimalFormat numberFormat = new DecimalFormat("#,##0.##");
    /**
     * Fixed to US symbols so the compact money suffixes always use '.' as the decimal point,
     * whatever the server locale.
     */
    private final DecimalFormat compactFormat = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
    private java.io.File keysFile; private Waxed3DHoloModule threeDModule; private HologramSceneService sceneService; private Method placeholderMethod;
    private WaxedHologramLinks linkService; private HologramPanels panels;
    /**
     * Validates the file on disk before loading it, so a broken config fails here instead of
     * silently loading as empty.
     */
    @Override public void reloadConfig() { AtomicYaml.validate(getDataFolder().toPath().resolve("config.yml")); super.reloadConfig(); }
    /**
     * Writes through AtomicYaml rather than the default saver, so every save in this class goes
     * the same way.
     */
    @Override public void saveConfig() { AtomicYaml.save(getDataFolder().toPath().resolve("config.yml"), getConfig()); }
    /**
     * Migration runs off the main thread; only when it finishes does finishEnable run on the
     * global region thread. A failure at either stage logs and disables the owning plugin.
     */
    @Override public void onEnable() {
        scheduler = new WaxedScheduler(this);
        Bukkit.getAsyncScheduler().runNow(this, startTask -> {
            try {
                // The validator parses each candidate file and turns any parse error into an
                // IOException, which ends up in the migration failure branch below.
                LegacyDirectoryMigration.migrate(getDataFolder().toPath().resolveSibling("WaxedKeyHolo"), getDataFolder().toPath(), path -> {
                    try { new YamlConfiguration().load(path.toFile()); }
                    catch (Exception exception) { throw new java.io.IOException("Invalid legacy YAML: " + path, exception); }
                });
                Bukkit.getGlobalRegionScheduler().execute(this, () -> {
                    // The plugin may have been disabled while the migration ran, so wiring is
                    // skipped in that case.
                    if (!isEnabled()) return;
                    try { finishEnable(); }
                    catch (RuntimeException startupFailure) {
                        getLogger().log(Level.SEVERE, "WaxedHolograms startup failed; original files retained", startupFailure);
                        // Any RuntimeException from finishEnable, including a missing command from
                        // requireNonNull, disables the owner instead of leaving it half started.
                        Bukkit.getPluginManager().disablePlugin(owner());
                    }
                });
            } catch (Exception migrationFailure) {
                getLogger().log(Level.SEVERE, "Hologram migration stopped; original data preserved", migrationFailure);
                Bukkit.getGlobalRegionScheduler().execute(this, () -> Bukkit.getPluginManager().disablePlugin(owner()));
            }
        });
    }

    /**
     * Order matters here: config is loaded before the legacy import and the leaderboard upgrade
     * edit it, keysFile and the placeholder method are set before any text can render, and
     * commands and listeners go live only after the link service is registered.
     */
    private void finishEnable() {
        registerDiagnostics();
        getDataFolder().mkdirs();
        reloadConfig();
        importLegacyHologramConfig();
        upgradeLeaderboardHolos();
        // Points at a keys.yml inside a sibling plugin folder; keys() reads it through the
        // one-second YAML cache.
        keysFile=new java.io.File(getDataFolder().getParentFile(),"VirtualCases/keys.yml");
        findPlaceholderMethod();
        // The link service calls recreate after a link change, so a linked hologram jumps to its
        // NPC at once.
        linkService = new WaxedHologramLinks(this, this::recreate);
        Bukkit.getServicesManager().register(WaxedHologramLinks.class,
                linkService, this, ServicePriority.Normal);
        Bukkit.getServicesManager().register(HologramLinkService.class,
                linkService, this, ServicePriority.Normal);
        // Each command must be declared; a missing one throws and is caught by the startup
        // handler, which disables the plugin.
        Objects.requireNonNull(getCommand("waxedholo")).setExecutor(this);
        Objects.requireNonNull(getCommand("waxedholo")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("keyhologram")).setExecutor(this);
        Objects.requireNonNull(getCommand("keyhologram")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("hologram")).setExecutor(this);
        Objects.requireNonNull(getCommand("hologram")).setTabCompleter(this);
        Bukkit.getPluginManager().registerEvents(this,this);
        threeDModule = new Waxed3DHoloModule(this);
        threeDModule.enable();
        sceneService = new HologramSceneService(this);
        panels = new HologramPanels(this);
        // Starts the repeating updateAll at the configured interval; the scheduled tasks below are
        // added on top of it.
        restartUpdateTask();
        // Leaderboards are reloaded every 200 ticks after a one-tick delay, which keeps the cached
        // boards roughly ten seconds old at most.
        scheduler.global(this::refreshLeaderboards, 1L, 200L);
        // Runs every 2 ticks so the glow pulse and rainbow shift look smooth; it only touches
        // holograms with glow or rainbow set.
        scheduler.global(this::pulseGlowingHolos, 2L, 2L);
        scheduler.global(this::updateAll, 40L, 0L);
        getLogger().info("WaxedHolograms " + getPluginMeta().getVersion() + " active.");
        getLogger().info("WaxedHolograms enabled.");
    }
    /**
     * Closes panels and scenes first, then diagnostics and the scheduler, so no new updates can
     * start. Next it shuts down the 3D module, then destroys every viewer entity and clears the
     * caches, and last it cancels any tasks left on the global and async schedulers. Failures in
     * diagnostics or 3D shutdown are logged and do not stop the rest.
     */
    @Override public void onDisable(){ if (panels!=null) panels.close(); if(sceneService!=null)sceneService.close(); try { if (diagnosticRegistration != null) diagnosticRegistration.close(); } catch (Exception cleanupError) { getLogger().warning("Diagnostic cleanup failed: " + cleanupError.getMessage()); } if (scheduler != null) scheduler.close(); if (threeDModule!=null) { try { threeDModule.disable(); } catch (Exception error) { getLogger().log(java.util.logging.Level.SEVERE,"Waxed3DHolo shutdown failed",error); } } removeAll(); textCache.clear(); parsedTextCache.clear(); yamlCache.clear(); if (updateTask!=null) { updateTask.cancel(); updateTask=null; } Bukkit.getGlobalRegionScheduler().cancelTasks(this); Bukkit.getAsyncScheduler().cancelTasks(this); }
    /**
     * Validation errors thrown anywhere in command handling, such as a non-finite number from
     * parseDouble, become chat error messages instead of stack traces.
     */
    @Override public boolean onCommand(CommandSender sender,Command command,String label,String[] args){
        try { return handleCommand(sender, command, label, args); }
        catch (IllegalArgumentException | IllegalStateException invalidEdit) { return err(sender, invalidEdit.getMessage()); }
    }
    /**
     * Routes "keyhologram" and "hologram" to hologramCommand and handles "waxedholo" actions
     * itself. The true/false format check runs before the permission check, so a badly typed
     * boolean gets the format message even without permission.
     */
    private boolean handleCommand(CommandSender sender,Command command,String label,String[] args){
        String typedAction = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        int expectedValueIndex = 2;
        // For "edit", the boolean value follows the edit action instead of the hologram name
        if (typedAction.equals("edit") && args.length > 2) { typedAction = args[2].toLowerCase(Locale.ROOT); expectedValueIndex = 3; }
        // For "/hologram edit x glow maybe", typedAction becomes "glow" and args[3] is checked,
        // which rejects "maybe"; a missing value passes here and is handled by the action itself.
        if (List.of("glow","rainbow","textshadow","seethrough","blackshadow").contains(typedAction) && args.length > expectedValueIndex && !List.of("true","false").contains(args[expectedValueIndex].toLowerCase(Locale.ROOT))) return err(sender,"Use true or false.");
        if(!WaxedPermissions.holograms(sender,"admin")) return err(sender,"No permission.");
        if(command.getName().equalsIgnoreCase("keyhologram") || command.getName().equalsIgnoreCase("hologram")) return hologramCommand(sender,args);
        if(args.length==0||args[0].equalsIgnoreCase("help")){help(sender);return true;}
        // With no hologram argument the id defaults to "waxed_case". An unresolved name becomes
        // null, and each later holoExists(null) check reports it as not found.
        String action=args[0].toLowerCase(Locale.ROOT),holo=args.length>=2?resolveHolo(args[1]):"waxed_case";
        // A linked hologram's position comes from its NPC, so a move is refused before any
        // coordinates would be written and then ignored.
        if (List.of("move","movehere").contains(action) && isLinked(holo)) return err(sender,"Unlink this hologram before moving it; it follows its NPC.");
        switch(action){
            case "list"->listHolos(sender);
            // Coordinates are rounded to two decimals, and recreate rather than updateAll is used
            // so every viewer's entity is rebuilt at the new spot.
            case "move","movehere"->{if(!(sender instanceof Player p))return err(sender,"Only players can use this.");if(!holoExists(holo))return err(sender,"Holo not found.");Location l=p.getLocation();set(holo,"world",l.getWorld().getName());set(holo,"x",round(l.getX()));set(holo,"y",round(l.getY()));set(holo,"z",round(l.getZ()));saveConfig();recreate();ok(sender,"Moved "+holo+".");}
            case "tp"->{if(!(sender instanceof Player p))return err(sender,"Only players can use this.");if(!holoExists(holo))return err(sender,"Holo not found.");Location target=location(holo);if(target==null)return err(sender,"Hologram world is not loaded.");p.teleportAsync(target);}
            // Enabling black shadow also turns on the plain shadow flag; disabling it leaves
            // "shadow" as it was.
            case "blackshadow"->{if(!holoExists(holo)||args.length<3)return err(sender,"Use /waxedholo blackshadow <holo> <true|false>");boolean v=Boolean.parseBoolean(args[2]);set(holo,"black-shadow",v);if(v)set(holo,"shadow",true);saveConfig();updateAll();msg(sender,holo+" black shadow set to "+v+".");}
            case "glow"->{if(!holoExists(holo)||args.length<3)return err(sender,"Use /waxedholo glow <holo> <true|false>");boolean value=Boolean.parseBoolean(args[2]);set(holo,"glow",value);saveConfig();updateAll();msg(sender,holo+" glow set to "+value+".");}
            case "leaderboards"->createLeaderboards(sender);
            // changeLink returns as soon as the work is queued on the global region thread, and
            // its outcome message arrives later.
            case "linknpc" -> {if(args.length<3)return err(sender,"Use /waxedholo linknpc <holo> <npc>");if(!holoExists(holo))return err(sender,"Holo not found.");return changeLink(sender,holo,args[2]);}
            case "unlink" -> {if(!holoExists(holo))return err(sender,"Holo not found.");return changeLink(sender,holo,null);}
            // Replaces all lines with a single line made of every word from the third argument on.
            case "text"->{if(args.length<3)return err(sender,"Use /waxedholo text <holo> <text>");if(!holoExists(holo))return err(sender,"Holo not found.");set(holo,"lines",List.of(join(args,2)));saveConfig();updateAll();msg(sender,holo+" text changed.");}
            // Re-upgrades the leaderboard holograms after the reload, so hand-edited leaderboard
            // lines in the file are overwritten with the generated layout.
            case "reload"->{reloadConfig();upgradeLeaderboardHolos();refreshLeaderboards();recreate();ok(sender,"WaxedHolograms reloaded.");}
            // Reports the effective location from location(), which may differ from the stored
            // x/y/z when the hologram is linked to an NPC or moved by a graph transform.
            case "info"->{if(!holoExists(holo))return err(sender,"Holo not found.");Location l=location(holo);if(l==null)return err(sender,"Hologram world is not loaded.");msg(sender,holo+": "+l.getWorld().getName()+" "+round(l.getX())+" "+round(l.getY())+" "+round(l.getZ()));msg(sender,"Billboard: "+section(holo).getString("billboard","FIXED"));ok(sender,"Linked NPC: "+section(holo).getString("linked-npc",""));msg(sender,"Glow: "+section(holo).getBoolean("glow",false));msg(sender,"Rainbow: "+section(holo).getBoolean("rainbow",false));}
            // The action name doubles as the billboard mode, so "center" is stored as CENTER.
            case "fixed","center","horizontal","vertical"->{if(!holoExists(holo))return err(sender,"Holo not found.");set(holo,"billboard",action.toUpperCase(Locale.ROOT));saveConfig();recreate();msg(sender,holo+" billboard set to "+action+".");}
            // Forces the FIXED billboard because applyHologram only applies yaw and pitch when the
            // billboard id is 0.
            case "rotate","pitch"->{if(!holoExists(holo)||args.length<3)return err(sender,"Use /waxedholo "+action+" <holo> <degrees>");set(holo,action.equals("rotate")?"rotation-yaw":"rotation-pitch",parseDouble(args[2],0));set(holo,"billboard","FIXED");saveConfig();recreate();msg(sender,holo+" "+action+" saved.");}
            default->help(sender);
        }
        return true;
    }
    /**
     * The help text, list, nearby, teleport, create, remove, copy, glow and edit subcommands of
     * /hologram and /keyhologram; names are resolved case-insensitively through resolveHolo.
     */
    private boolean hologramCommand(CommandSender sender,String[] args){if(args.length==0||args[0].equalsIgnoreCase("help")){hologramHelp(sender);return true;}switch(args[0].toLowerCase(Locale.ROOT)){
        case "reload"->{reloadConfig();upgradeLeaderboardHolos();refreshLeaderboards();recreate();ok(sender,"WaxedHolograms reloaded.");}
        case "list"->listHolos(sender);
        // The radius defaults to 20 blocks; holograms in other worlds or whose world is not loaded
        // are skipped.
        case "nearby"->{if(!(sender instanceof Player p))return err(sender,"Only players can use this.");double r=args.length>=2?parseDouble(args[1],20):20;StringBuilder near=new StringBuilder();for(String id:holoIds()){Location l=location(id);if(l!=null&&l.getWorld().equals(p.getWorld())&&l.distance(p.getLocation())<=r)near.append(near.isEmpty()?"":", ").append(id);}if(near.isEmpty())err(sender,"No holograms nearby.");else msg(sender,"Nearby: "+near);}
        case "teleport","tp"->{if(!(sender instanceof Player p))return err(sender,"Only players can use this.");if(args.length<2||!holoExists(args[1]))return err(sender,"Holo not found.");Location target=location(resolveHolo(args[1]));if(target==null)return err(sender,"Hologram world is not loaded.");p.teleportAsync(target);}
        case "movehere"->{if(!(sender instanceof Player p))return err(sender,"Only players can use this.");if(args.length<2||!holoExists(args[1]))return err(sender,"Use /hologram moveHere <hologram>");String id=resolveHolo(args[1]);if(isLinked(id))return err(sender,"Unlink this hologram before moving it.");Location l=p.getLocation();set(id,"world",l.getWorld().getName());set(id,"x",round(l.getX()));set(id,"y",round(l.getY()));set(id,"z",round(l.getZ()));saveConfig();recreate();ok(sender,"Moved "+id+".");}
        // Names are lowercased and limited to lowercase letters, digits, '_' and '-', so
        // "Spawn-Info" is stored as "spawn-info". Writes go straight to getConfig because the
        // section does not exist yet.
        case "create"->{if(!(sender instanceof Player p))return err(sender,"Only players can use this.");if(args.length<2)return err(sender,"Use /hologram create <name>");String name=args[1].toLowerCase(Locale.ROOT);if(!name.matches("[a-z0-9_-]+"))return err(sender,"Names may contain letters, digits, _ and - only.");if(holoExists(name))return err(sender,"Hologram already exists.");Location l=p.getLocation();getConfig().set("holos."+name+".world",l.getWorld().getName());getConfig().set("holos."+name+".x",round(l.getX()));getConfig().set("holos."+name+".y",round(l.getY()));getConfig().set("holos."+name+".z",round(l.getZ()));getConfig().set("holos."+name+".billboard","FIXED");getConfig().set("holos."+name+".shadow",true);getConfig().set("holos."+name+".lines",List.of("<yellow>New Hologram</yellow>"));saveConfig();recreate();ok(sender,"Created "+name+".");}
        // Linked holograms can't be deleted, so the link service is never left pointing at a
        // missing hologram.
        case "remove","delete"->{ if(args.length<2||!holoExists(args[1]))return err(sender,"Holo not found."); String id=resolveHolo(args[1]); if(isLinked(id))return err(sender,"Unlink the NPC before deleting this hologram."); getConfig().set("holos."+id,null); saveConfig(); recreate(); ok(sender,"Removed "+id+"."); }
        // The copy is detached from any NPC so it keeps its own copied coordinates instead of
        // following the source hologram's NPC.
        case "copy"->{if(args.length<3||!holoExists(args[1]))return err(sender,"Use /hologram copy <hologram> <new name>");String name=args[2].toLowerCase(Locale.ROOT);if(!name.matches("[a-z0-9_-]+"))return err(sender,"Invalid hologram name.");if(holoExists(name))return err(sender,"Hologram already exists.");getConfig().set("holos."+name,deepCopySection(section(resolveHolo(args[1]))));set(name,"linked-npc","");saveConfig();recreate();ok(sender,"Copied "+args[1]+" to "+args[2]+".");}
        // "@a" sets glow on every configured hologram, then saves and updates once.
        case "glow"->{if(args.length<3)return err(sender,"Use /hologram glow <hologram> <true|false>");if(args[1].equalsIgnoreCase("@a")){boolean value=Boolean.parseBoolean(args[2]);for(String id:holoIds())set(id,"glow",value);saveConfig();updateAll();return ok(sender,"Updated glow for "+holoIds().size()+" holograms.");}if(!holoExists(args[1]))return err(sender,"Holo not found.");String id=resolveHolo(args[1]);boolean value=Boolean.parseBoolean(args[2]);set(id,"glow",value);saveConfig();updateAll();msg(sender,id+" glow set to "+value+".");}
        case "edit"->{
            // A batch edit clones the argument array per hologram, swaps in the real id at index 1
            // and runs edit with batchEditing set; the finally block resets the flag even if an
            // edit throws. Only actions in batchEditActions are allowed, so moves and NPC linking
            // can't be applied to everything at once.
            if(args.length>=3&&args[1].equalsIgnoreCase("@a")){String action=args[2].toLowerCase(Locale.ROOT);if(!action.matches("[a-z0-9_-]+"))return err(sender,"Invalid hologram name.");if(!batchEditActions().contains(action))return msg(sender,"This edit action does not support @a.");batchEditing=true;try{for(String id:holoIds()){String[] batchArgs=args.clone();batchArgs[1]=id;edit(sender,id,batchArgs);}}finally{batchEditing=false;}saveConfig();recreate();return msg(sender,"Processed "+action+" for "+holoIds().size()+" holograms; see individual results.");}if(args.length>=3&&holoExists(args[1]))return edit(sender,resolveHolo(args[1]),args);return err(sender,"Use /hologram edit <hologram> <action>");}default->hologramHelp(sender);}return true;}

    /**
     * The camel-case spellings offered by tab completion; edit lowercases the action, so "addLine"
     * and "addline" both match.
     */
    static final List<String> HOLOGRAM_EDIT_ACTIONS = List.of("addLine","removeLine","insertBefore","insertAfter","setLine","position","moveHere","center","moveTo","rotate","pitch","scale","viewDistance","view_distance","visibility_distance","font","billboard","background","textShadow","blackShadow","shadowColor","glow","rainbow","textAlignment","seeThrough","shadowRadius","shadowStrength","brightness","updateTextInterval","linkWithNpc","unlinkWithNpc");
    /**
     * Rebuilds the full "/hologram edit <id> ..." argument list and sends it through onCommand, so
     * panel edits pass the same permission check, validation and error reporting as typed
     * commands. An unknown anchor throws from requireHologramId before anything runs.
     */
    void editPanelAnchor(CommandSender sender, String anchor, String[] args) {
        String[] command = new String[args.length + 2];
        command[0] = "edit";
        command[1] = requireHologramId(anchor);
        System.arraycopy(args, 0, command, 2, args.length);
        onCommand(sender, Objects.requireNonNull(getCommand("hologram")), "hologram", command);
    }
    /**
     * Returns an empty list when the NPC module is missing or disabled, so tab completion offers
     * nothing rather than failing.
     */
    List<String> panelNpcIds() {
        Plugin plugin = ModuleRegistry.find("WaxedNPC");
        if (!(plugin instanceof ModulePlugin module&&module.isEnabled())) return List.of();
        var section=module.getConfig().getConfigurationSection("npcs");
        return section==null ? List.of() : List.copyOf(section.getKeys(false));
    }
    /**
     * Works on a mutable copy of the current lines; each line action changes the copy and writes
     * it back with set, which also clears the text cache. Moving a linked hologram is refused
     * before the switch.
     */
    private boolean edit(CommandSender sender,String holo,String[] args){String action=args[2].toLowerCase(Locale.ROOT);var section=section(holo);if(List.of("position","movehere","center","moveto").contains(action)&&isLinked(holo))return err(sender,"Unlink this hologram before moving it; it follows its NPC.");java.util.ArrayList<String> lines=new java.util.ArrayList<>(section.getStringList("lines"));switch(action){
        case "addline"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> addLine <text>");lines.add(join(args,3));set(holo,"lines",lines);}
        case "removeline"->{if(lines.isEmpty())return err(sender,"The hologram has no lines.");int line=args.length<4?lines.size():parseInt(args[3],-1);if(line<1||line>lines.size())return err(sender,"Line must be between 1 and "+lines.size()+".");lines.remove(line-1);set(holo,"lines",lines);}
        case "insertbefore","insertafter"->{if(args.length<5)return err(sender,"Use /hologram edit <hologram> "+action+" <line> <text>");int line=parseInt(args[3],-1);if(line<1||line>lines.size())return err(sender,"Line not found.");int index=action.equals("insertafter")?line:line-1;lines.add(Math.min(index,lines.size()),join(args,4));set(holo,"lines",lines);}
        // The user's 1-based line number is turned into a 0-based index, so "setLine 1" replaces
        // the first line.
        case "setline"->{if(args.length<5)return err(sender,"Use /hologram edit <hologram> setLine <line> <text>");int line=parseInt(args[3],-1)-1;if(line<0||line>=lines.size())return err(sender,"Line not found.");lines.set(line,join(args,4));set(holo,"lines",lines);}
        case "position","movehere"->{if(!(sender instanceof Player p))return err(sender,"Only players can use this.");Location l=p.getLocation();set(holo,"world",l.getWorld().getName());set(holo,"x",round(l.getX()));set(holo,"y",round(l.getY()));set(holo,"z",round(l.getZ()));}
        // Snaps to the middle of the block: x 10.7 becomes 10.5 and x -3.2 becomes -3.5, since
        // floor(-3.2) is -4. y is left as it was.
        case "center"->{set(holo,"x",Math.floor(section.getDouble("x"))+.5);set(holo,"z",Math.floor(section.getDouble("z"))+.5);}
        case "moveto"->{if(args.length<6)return err(sender,"Use /hologram edit <hologram> moveTo <x> <y> <z>");double x=parseDouble(args[3],0),y=parseDouble(args[4],0),z=parseDouble(args[5],0);set(holo,"x",x);set(holo,"y",y);set(holo,"z",z);}
        case "rotate","pitch"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> "+action+" <degrees>");set(holo,action.equals("rotate")?"rotation-yaw":"rotation-pitch",parseDouble(args[3],0));set(holo,"billboard","FIXED");}
        // Bounds of 0.1 to 16; applyHologram also clamps the stored scale to at least 0.1.
        case "scale"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> scale <factor>");double v=parseDouble(args[3],1);if(v<.1||v>16)return err(sender,"Scale must be between 0.1 and 16.");set(holo,"scale",v);}
        // The NaN check runs before the bounds because NaN fails both comparisons. The stored
        // value is rounded to two decimals.
        case "viewdistance","view_distance","visibility_distance"->{if(args.length<4)return err(sender,"Use /holo edit <name> viewDistance <blocks>");double value=parseDouble(args[3],-1);if(!Double.isFinite(value)||value<1||value>1024)return err(sender,"View distance must be between 1 and 1024 blocks.");set(holo,"view-distance",round(value));}
        case "billboard"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> billboard <center|fixed|horizontal|vertical>");String mode=args[3].toUpperCase(Locale.ROOT);if(!validBillboard(mode))return msg(sender,"Billboards: center, fixed, horizontal, vertical");set(holo,"billboard",mode);}
        case "font"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> font <default|uniform|alt|illager>");String value=switch(args[3].toLowerCase(Locale.ROOT)){case"default"->"minecraft:default";case"uniform","mono","monospace"->"minecraft:uniform";case"alt"->"minecraft:alt";case"illager","illageralt"->"minecraft:illageralt";default->null;};if(value==null)return msg(sender,"Fonts: default, uniform, alt, illager");set(holo,"font",value);}
        // Accepts the named modes or 6 or 8 hex digits with or without '#'; backgroundColor reads
        // 8 digits as ARGB and 6 digits as opaque RGB.
        case "background"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> background <none|default|black|#RRGGBB|#AARRGGBB>");String value=args[3].toLowerCase(Locale.ROOT);if(!(value.equals("none")||value.equals("transparent")||value.equals("default")||value.equals("black")||value.matches("#?[0-9a-f]{6}")||value.matches("#?[0-9a-f]{8}")))return err(sender,"Invalid background. Use none, default, black, #RRGGBB or #AARRGGBB.");set(holo,"background",value);}
        case "textshadow"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> textShadow <true|false>");set(holo,"shadow",Boolean.parseBoolean(args[3]));}
        // Any value other than true, black or #000000, such as "off", turns black shadow off.
        case "blackshadow","shadowcolor"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> "+action+" <true|false|black|off>");String value=args[3].toLowerCase(Locale.ROOT);boolean enabled=value.equals("true")||value.equals("black")||value.equals("#000000");set(holo,"black-shadow",enabled);if(enabled)set(holo,"shadow",true);}
        case "glow"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> glow <true|false>");set(holo,"glow",Boolean.parseBoolean(args[3]));}
        case "rainbow"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> rainbow <true|false>");set(holo,"rainbow",Boolean.parseBoolean(args[3]));}
        case "textalignment"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> textAlignment <left|center|right>");String value=args[3].toUpperCase(Locale.ROOT);if(!List.of("LEFT","CENTER","RIGHT").contains(value))return msg(sender,"Text alignments: left, center, right");set(holo,"alignment",value);}
        case "seethrough"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> seeThrough <true|false>");set(holo,"see-through",Boolean.parseBoolean(args[3]));}
        // The radius may be 0 to 64 and the strength 0 to 1; the error message shows the limit as
        // a double, e.g. "0-64.0".
        case "shadowradius","shadowstrength"->{if(args.length<4)return err(sender,"Missing shadow value.");double value=parseDouble(args[3],0),maximum=action.equals("shadowradius")?64:1;if(value<0||value>maximum)return err(sender,"Shadow value must be 0-"+maximum+".");set(holo,action.equals("shadowradius")?"shadow-radius":"shadow-strength",value);}
        // "default" stores -1, which applyHologram passes to packBrightness as the marker for no
        // override.
        case "brightness"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> brightness <default|0-15>");if(args[3].equalsIgnoreCase("default"))set(holo,"brightness",-1);else{int value=parseInt(args[3],-1);if(value<0||value>15)return err(sender,"Brightness must be between 0 and 15.");set(holo,"brightness",value);}}
        // Changes the global update period rather than this hologram: 5 seconds is stored as 100
        // ticks and the repeating task restarts at once.
        case "updatetextinterval"->{if(args.length<4)return err(sender,"Use /hologram edit <hologram> updateTextInterval <seconds>");int value=parseInt(args[3],-1);if(value<1||value>86400)return err(sender,"Interval must be 1-86400 whole seconds (global).");getConfig().set("update-ticks",value*20);restartUpdateTask();}
        case "linkwithnpc" -> {if(args.length<4)return err(sender,"Use /hologram edit <hologram> linkWithNpc <npc>");return changeLink(sender,holo,args[3]);}
        // The link cases return early because changeLink does its own work and messaging. Every
        // other successful action saves and recreates here, unless a batch is running.
        case "unlinkwithnpc" -> {return changeLink(sender,holo,null);}        default->{return err(sender,"Unknown edit action.");}}if(!batchEditing){saveConfig();recreate();return ok(sender,"Updated "+holo+".");}return true;}

    /**
     * Lowercased, so it is compared against the action after lowercasing; position, moveHere and
     * moveTo are left out so a batch can't pile every hologram onto one spot.
     */
    private List<String> batchEditActions() { return List.of("addline","removeline","insertbefore","insertafter","setline","center","rotate","pitch","scale","viewdistance","view_distance","visibility_distance","font","billboard","background","textshadow","blackshadow","shadowcolor","glow","rainbow","textalignment","seethrough","shadowradius","shadowstrength","brightness","updatetextinterval","unlinkwithnpc"); }
    private void hologramHelp(CommandSender sender){usageBlock(sender,"WaxedHolograms",List.of("/hologram help","/hologram reload","/hologram list","/hologram nearby <range>","/hologram teleport <name>","/hologram moveHere <name>","/hologram create <name>","/hologram remove <name>","/hologram copy <hologram> <new name>","/hologram glow <name> <true|false>","/hologram edit <hologram> addLine <text>","/hologram edit <hologram> removeLine [line]","/hologram edit <hologram> shadowRadius <0-64>","/hologram edit <hologram> shadowStrength <0-1>","/hologram edit <hologram> insertBefore <line> <text>","/hologram edit <hologram> insertAfter <line> <text>","/hologram edit <hologram> setLine <line> <text>","/hologram edit <hologram> position","/hologram edit <hologram> moveHere","/hologram edit <hologram> center","/hologram edit <hologram> moveTo <x> <y> <z>","/hologram edit <hologram> scale <factor>","/holo edit <name> viewDistance <blocks>","/hologram edit <hologram> billboard <center|fixed|horizontal|vertical>","/hologram edit <hologram> rotate <degrees>","/hologram edit <hologram> pitch <degrees>","/hologram edit <hologram> font <default|uniform|alt|illager>","/hologram edit <hologram> background <none|default|black|#RRGGBB|#AARRGGBB>","/hologram edit <hologram> textShadow <true|false>","/hologram edit <hologram> blackShadow <true|false>","/hologram edit <hologram> shadowColor <black|off>","/hologram edit <hologram> glow <true|false>","/hologram edit <hologram> rainbow <true|false>","/hologram edit <hologram> textAlignment <left|center|right>","/hologram edit <hologram> seeThrough <true|false>","/hologram edit <hologram> brightness <default|0-15>","/hologram edit <hologram> linkWithNpc <npc>","/hologram edit <hologram> unlinkWithNpc"));}
    private void help(CommandSender sender){usageBlock(sender,"WaxedHolograms",List.of("/waxedholo list","/waxedholo move <holo>","/waxedholo fixed|center|horizontal|vertical <holo>","/waxedholo rotate <holo> <degrees>","/waxedholo pitch <holo> <degrees>","/waxedholo blackshadow <holo> <true|false>","/waxedholo glow <holo> <true|false>","/waxedholo leaderboards","/waxedholo linknpc <holo> <npc>","/waxedholo unlink <holo>","/waxedholo text <holo> <text>","/waxedholo reload","/waxedholo info <holo>"));}

    // ---- Styled chat output ----
    private static final net.kyori.adventure.text.format.TextColor BRAND = TextColor.color(16758531), BODY = TextColor.color(13224393);
    private static final net.kyori.adventure.text.format.TextColor ACCENT = TextColor.color(8376831), GOOD = TextColor.color(9234842), BAD = TextColor.color(16746375), DIM = TextColor.color(7105644);
    /**
     * The shared chat prefix put in front of each status message.
     */
    private net.kyori.adventure.text.Component prefix(){return Component.text().append(Component.text("┃ ",BRAND)).append(Component.text("WaxedHolograms",BRAND,TextDecoration.BOLD)).append(Component.text(" › ",DIM)).build();}
    /**
     * msg, ok and err all return true, so handlers can end with "return err(...)" and the server
     * never prints the command's own usage line.
     */
    private boolean msg(CommandSender s,String t){s.sendMessage(prefix().append(Component.text(t,BODY)));return true;}
    private boolean ok(CommandSender s,String t){s.sendMessage(prefix().append(Component.text("✔ ",GOOD)).append(Component.text(t,BODY)));return true;}
    private boolean err(CommandSender s,String t){s.sendMessage(prefix().append(Component.text("✖ ",BAD)).append(Component.text(t,BODY)));return true;}
    private void heading(CommandSender s,String title,String extra){s.sendMessage(Component.text().append(Component.text("┌─ ",DIM)).append(Component.text(title,BRAND,TextDecoration.BOLD)).append(Component.text(extra.isEmpty()?"":" "+extra,DIM)).build());}
    private void rule(CommandSender s){s.sendMessage(Component.text("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",DIM));}
    /**
     * When a command is given, clicking the row puts it in the chat box and hovering shows the
     * tip.
     */
    private void row(CommandSender s,Component comp,String cmd,String tip){Component c=Component.text("│ ",DIM).append(comp);if(cmd!=null)c=c.clickEvent(ClickEvent.suggestCommand(cmd)).hoverEvent(HoverEvent.showText(Component.text(tip,ACCENT)));s.sendMessage(c);}
    /**
     * Trims each usage at its first " <" or " [" for the click suggestion, so "/hologram edit
     * <hologram> addLine <text>" suggests "/hologram edit " with a trailing space ready for
     * typing.
     */
    private void usageBlock(CommandSender s,String name,List<String> usages){heading(s,name,"· "+usages.size()+" commands · click to insert");for(String u:usages){String sug=u.replaceAll(" <.*","").replaceAll(" \\[.*","");row(s,Component.text(u,ACCENT),sug+" ","Click to insert\n"+u);}rule(s);}
    /**
     * Holograms whose world is not loaded get a plain text line instead of a clickable row, so
     * each clickable row always has coordinates to show.
     */
    private boolean listHolos(CommandSender s){List<String> ids=holoIds();if(ids.isEmpty())return err(s,"No holograms yet - use /hologram create <name>.");heading(s,"Holograms","· "+ids.size());for(String id:ids){Location l=location(id);if(l==null){msg(s,id+" - world not loaded");continue;}var sc=section(id);int n=sc==null?0:sc.getStringList("lines").size();String npc=sc==null?"":sc.getString("linked-npc","");Component row=Component.text().append(Component.text("● ",GOOD)).append(Component.text(id,ACCENT)).append(Component.text("  "+n+(n==1?" line":" lines"),DIM)).append(npc.isBlank()?Component.empty():Component.text("  → "+npc,BRAND)).append(l==null||l.getWorld()==null?Component.text("  world not loaded",BAD):Component.text("  "+l.getWorld().getName()+" "+round(l.getX())+" "+round(l.getY())+" "+round(l.getZ()),BODY)).build();row(s,row,"/hologram teleport "+id,"Click for /hologram teleport "+id);}rule(s);return true;}

    /**
     * Waits 20 ticks after join before the first update, on the player's own scheduler.
     */
    @EventHandler public void join(PlayerJoinEvent e){e.getPlayer().getScheduler().runDelayed(this,task->update(e.getPlayer()),null,20L);}
    /**
     * Clears the leaving player from the registry and every display map, and drops their text
     * cache entries, matched by the UUID suffix of the cache key.
     */
    @EventHandler public void quit(PlayerQuitEvent e){UUID u=e.getPlayer().getUniqueId();viewers.forget(u);displays.values().forEach(map->{PacketHologram display=map.remove(u);Player target=Bukkit.getPlayer(u);if(display!=null&&target!=null&&target.isOnline())display.destroy(target);});textCache.keySet().removeIf(key->key.endsWith(u.toString()));}
    @EventHandler public void changedWorld(PlayerChangedWorldEvent e){resend(e.getPlayer());}
    @EventHandler public void respawn(PlayerRespawnEvent e){resend(e.getPlayer());}
    /**
     * After a world change or respawn the old client entities are gone or wrong, so every display
     * for the player is dropped and rebuilt after a 10-tick delay.
     */
    private void resend(Player p){
        UUID u=p.getUniqueId();
        viewers.forget(u);
        displays.values().forEach(map->{PacketHologram display=map.remove(u);Player target=Bukkit.getPlayer(u);if(display!=null&&target!=null&&target.isOnline())display.destroy(target);});
        textCache.keySet().removeIf(key -> key.endsWith(u.toString()));
        p.getScheduler().runDelayed(this, task -> update(p), null, 10L);
    }
    /**
     * Rebuilds the spatial index from config each run, so config edits and NPC movement take
     * effect on the next tick. If text holograms are disabled it tears everything down instead.
     */
    private synchronized void updateAll(){
        spatial.clear();
        if(!textHolosEnabled()){removeAll();return;}
        // The view range is clamped to 1..1024 and a non-finite value becomes 64, so view-distance
        // 2000 is indexed as 1024.
        for(String id:holoIds()){Location l=location(id);var sc=section(id);if(l!=null&&l.getWorld()!=null&&sc!=null){double range=sc.getDouble("view-distance",64);if(!Double.isFinite(range))range=64.0;spatial.put(id,l.getWorld().getUID(),new Vec3(l.getX(),l.getY(),l.getZ()),Math.max(1,Math.min(1024,range)));}}
        for(Player p:Bukkit.getOnlinePlayers())update(p);
    }
    /**
     * Re-renders glowing or rainbow holograms only for players who already have that hologram,
     * since the colours change over time.
     */
    private void pulseGlowingHolos(){
        for(var entry:displays.entrySet()){var sc=section(entry.getKey());if(sc!=null&&(sc.getBoolean("glow",false)||sc.getBoolean("rainbow",false)))for(UUID player:entry.getValue().keySet()){Player p=Bukkit.getPlayer(player);if(p!=null)update(p,entry.getKey());}}
    }
    /**
     * "default" is black at alpha 64 and "none" or "transparent" is fully clear. An invalid hex
     * string logs a warning and falls back to fully clear.
     */
    private Color backgroundColor(ConfigurationSection sc){String value=sc.getString("background","none").toLowerCase(Locale.ROOT);return switch(value){case"black"->Color.fromARGB(255,0,0,0);case"default"->Color.fromARGB(64,0,0,0);default->{if(value.equals("none")||value.equals("transparent"))yield Color.fromARGB(0,0,0,0);String hex=value.startsWith("#")?value.substring(1):value;try{if(hex.length()==8)yield Color.fromARGB((int)Long.parseLong(hex,16));if(hex.length()==6)yield Color.fromARGB(255,Integer.parseInt(hex.substring(0,2),16),Integer.parseInt(hex.substring(2,4),16),Integer.parseInt(hex.substring(4,6),16));}catch(NumberFormatException ignored){getLogger().warning("Invalid hologram background color: "+value);}yield Color.fromARGB(0,0,0,0);}};}
    /**
     * Pulses the green channel between 170 and 255 every 1500 ms with red and alpha fixed at full.
     * At 375 ms into the cycle the sine peaks and green is 255, giving an opaque yellow.
     */
    private int glowColor(){double cycle=(System.currentTimeMillis()%1500L)/1500.0;double pulse=0.5+0.5*Math.sin(cycle*Math.PI*2.0);int green=(int)Math.round(170+pulse*85);return 0xFF000000|0x00FF0000|(green<<8);}
    /**
     * Recolours each character by hue, stepping 0.06 per character and shifting the start over a
     * 3000 ms cycle. Hues above 1 wrap, so character 17 at phase 0 gets hue 0.02.
     */
    private Component rainbowize(Component source){double phase=(System.currentTimeMillis()%3000L)/3000.0;int[] charIndex={0};return source.replaceText(b->b.match(".").replacement((result,ignored)->{double hue=phase+charIndex[0]++*0.06;hue-=Math.floor(hue);return Component.text(result.group(),net.kyori.adventure.text.format.TextColor.color(java.awt.Color.HSBtoRGB((float)hue,1f,1f)&0xFFFFFF));}));}
    /**
     * Runs on the player's entity scheduler and visits both the holograms near the player and
     * those already shown to them. That way holograms that are now out of range are still reached
     * by updateFor and dropped.
     */
    private void update(Player player){
        if(!isEnabled()||!textHolosEnabled()) return;
        scheduler.entity(player, () -> {
            synchronized(this) {
                Location location = player.getLocation();
                Set<String> ids = new HashSet<>(spatial.query(location.getWorld().getUID(), new Vec3(location.getX(), location.getY(), location.getZ())).ids());
                ids.addAll(viewers.objects(player.getUniqueId()));
                for(String id : ids) updateFor(player, id);
            }
        });
    }
    private boolean textHolosEnabled() { return getConfig().getBoolean("text-holos-enabled", true); }
    /**
     * Updates one hologram for one player on that player's scheduler; used for the glow pulse and
     * scene refreshes.
     */
    private void update(Player player,String id){if(!textHolosEnabled())return;player.getScheduler().run(this,task->updateFor(player,id),null);}
    /**
     * Lets the scene service remove a player's text entity when it takes over that hologram.
     */
    void sceneDrop(Player player,String id){Map<UUID,PacketHologram> map=displays.get(id);if(map!=null)drop(player,id,map,player.getUniqueId());}
    void sceneClearText(Player player,String id){textCache.remove(textCacheKey(id,player.getUniqueId()));}
    /**
     * Gives false when a scene controls the hologram, the player is offline, text holograms are
     * off, or the hologram's world differs from the player's.
     */
    synchronized boolean panelAnchorVisible(Player player,String id){if(!isEnabled()||!textHolosEnabled()||!player.isOnline()||sceneService!=null&&sceneService.controls(player,id))return false;var sc=section(id);Location l=sc==null?null:location(id);return l!=null&&l.getWorld()!=null&&l.getWorld().equals(player.getWorld());}
    /**
     * True only while this player has a live text entity for the hologram.
     */
    boolean hitboxVisible(Player player,String id){Map<UUID,PacketHologram> map=displays.get(id);return map!=null&&map.containsKey(player.getUniqueId());}
    void sceneRefresh(Player player,String id){update(player,id);}
    /**
     * Shows, moves or drops one viewer's entity. Scene control, a missing location or being out of
     * range all lead to drop; otherwise the entity is spawned or moved and its metadata reapplied.
     */
    private synchronized void updateFor(Player player,String id){
        if(!isEnabled()||!textHolosEnabled()||!player.isOnline()) return;
        var holograms=displays.computeIfAbsent(id,k->new ConcurrentHashMap<>());
        UUID playerId=player.getUniqueId();
        if(sceneService!=null&&sceneService.controls(player,id)){drop(player,id,holograms,playerId);return;}
        var sc=section(id);Location l=sc==null?null:location(id);if(l==null||l.getWorld()==null){drop(player,id,holograms,playerId);return;}
        // Compares squared distances: with a view distance of 64 a player is in range when the
        // squared distance is at most 4096.
        double distance=Math.max(1,Math.min(1024,sc.getDouble("view-distance",64)));Location viewer=player.getLocation();boolean visible=l.getWorld().equals(viewer.getWorld())&&l.distanceSquared(viewer)<=distance*distance;
        if(!visible){drop(player,id,holograms,playerId);return;}
        PacketHologram entity=holograms.get(playerId);
        // An existing entity is moved in place rather than respawned when the effective location
        // changed, for example when its NPC walks.
        if(entity!=null&&!entity.isAt(l))entity.sceneMove(player,l);
        // A new entity is spawned before it is recorded, and the viewer registry is told so later
        // updates keep revisiting it.
        if(entity==null){entity=new PacketHologram(l);entity.spawn(player);holograms.put(playerId,entity);viewers.show(playerId,id);}
        applyHologram(player,entity,id,sc,distance);
    }
    /**
     * Clears the registry entry and the cached text as well as the entity, so the next show
     * renders fresh text.
     */
    private void drop(Player player,String id,Map<UUID,PacketHologram> holograms,UUID playerId){viewers.hide(playerId,id);textCache.remove(textCacheKey(id,playerId));PacketHologram entity=holograms.remove(playerId);if(entity!=null)entity.destroy(player);}
    /**
     * One cached rendered component per hologram and viewer, with the time after which it is
     * rendered again.
     */
    private static final class CachedText { private Component component; private long expiresAt; }
    private final Map<String,CachedText> textCache=new ConcurrentHashMap<>();
    // The length prefix keeps ids containing ':' from colliding with other id/viewer pairs
    private String textCacheKey(String id,UUID playerId){return id.length()+":"+id+":"+playerId;}
    /**
     * Locks each cache entry while checking expiry, so one viewer's hologram is rendered once per
     * period. The period is update-ticks times 50 ms with a floor of 250 ms: 20 ticks give 1000
     * ms, 2 ticks give 250.
     */
    private Component baseText(Player player,String id,ConfigurationSection sc){String key=textCacheKey(id,player.getUniqueId());CachedText entry=textCache.computeIfAbsent(key,ignored->new CachedText());synchronized(entry){long current=System.currentTimeMillis();if(entry.component==null||current>=entry.expiresAt){entry.component=render(player,sc.getStringList("lines")).font(net.kyori.adventure.key.Key.key(sc.getString("font","minecraft:default")));entry.expiresAt=current+Math.max(250,getConfig().getLong("update-ticks",20L)*50L);}return entry.component;}}
    /**
     * Builds the full display state for one viewer from config and hands it to the entity. Rainbow
     * and glow colours are applied after the cached text is fetched, so they keep changing while
     * the text stays cached.
     */
    void applyHologram(Player player,PacketHologram entity,String id,ConfigurationSection sc,double distance){
        boolean glowing=sc.getBoolean("glow",false);byte billboard=billboardId(sc.getString("billboard","FIXED"));double scale=sc.getDouble("scale",1);sc.getString("linked-npc","");scale=Math.max(.1,scale);
        // Yaw and pitch apply only to the FIXED billboard (id 0); other billboards turn to face
        // the viewer themselves.
        float yaw=billboard==0?(float)Math.toRadians(sc.getDouble("rotation-yaw",0)):0;
        // Glow takes priority over black shadow, so a hologram with both shows the pulsing shadow
        // colour.
        float pitch=billboard==0?(float)Math.toRadians(sc.getDouble("rotation-pitch",0)):0;Component text=baseText(player,id,sc);if(sc.getBoolean("rainbow",false))text=rainbowize(text);if(glowing)text=forceShadowColor(text,glowColor());else if(sc.getBoolean("black-shadow",false))text=forceShadowColor(text,0xFF000000);
        // An editor transform stored in config wins over the graph snapshot. For any billboard
        // other than FIXED the rotation is reset to identity while position and scale are kept.
        // renderDistance is the view distance over 64, so 128 blocks gives 2.0.
        byte flags=0;if(sc.getBoolean("shadow",true))flags|=PacketHologram.STYLE_SHADOW;if(sc.getBoolean("see-through",false))flags|=PacketHologram.STYLE_SEE_THROUGH;flags|=alignmentFlag(sc.getString("alignment","CENTER"));int glowColorOverride=glowing?glowColor():0xFFFFFFFF;int brightness=PacketHologram.packBrightness(sc.getInt("brightness",-1));float renderDistance=(float)(distance/64D);int background=backgroundColor(sc).asARGB();float shadowRadius=(float)sc.getDouble("shadow-radius",0);float shadowStrength=(float)sc.getDouble("shadow-strength",1);Transform graph=sc.contains("waxed-editor-transform")?RenderTransform.parse(sc.getStringList("waxed-editor-transform")):(section(id)==null?null:graphSnapshot(id).transform());if(graph!=null&&billboard!=0)graph=new Transform(graph.position(),Rotation.IDENTITY,graph.scale());
        // The signature collects every value the metadata is built from, plus the transform when
        // present, so it differs whenever any rendered input differs.
        List<Object> signature=new java.util.ArrayList<>(List.of(text,glowing,glowColorOverride,billboard,brightness,renderDistance,(float)scale,yaw,pitch,background,flags,shadowRadius,shadowStrength));if(graph!=null)signature.add(graph);entity.applyMetadata(player,signature,PacketHologram.graphMetadata(PacketHologram.metadata(text,glowing,glowColorOverride,billboard,brightness,renderDistance,(float)scale,yaw,pitch,200,background,flags,shadowRadius,shadowStrength),graph));
    }
    /**
     * FIXED and any unknown name map to 0, VERTICAL to 1, HORIZONTAL to 2, CENTER to 3.
     */
    private byte billboardId(String name){return switch(name==null?"FIXED":name.toUpperCase(Locale.ROOT)){case"CENTER"->3;case"HORIZONTAL"->2;case"VERTICAL"->1;default->0;};}
    private byte alignmentFlag(String name){return switch(name==null?"CENTER":name.toUpperCase(Locale.ROOT)){case"LEFT"->PacketHologram.STYLE_ALIGN_LEFT;case"RIGHT"->PacketHologram.STYLE_ALIGN_RIGHT;default->0;};}
    private Component forceShadowColor(Component component, int argb) {
        return CompatibleText.shadow(component, argb);
    }
    /**
     * Lines are joined with newlines into one text. Text without '%' skips the built-in
     * replacements and only goes through external placeholders. Otherwise player, server, case-key
     * and leaderboard tokens are replaced before external placeholders and parsing.
     */
    Component render(Player player,List<String> input){String text=String.join("\n",input);
        if(text.indexOf('%')<0)return parsedTextCache.render(applyExternalPlaceholders(player,text));
        if(text.contains("%player_name%"))text=text.replace("%player_name%",player.getName());
        if(text.contains("%server_online%"))text=text.replace("%server_online%",String.valueOf(Bukkit.getOnlinePlayers().size()));
        if(text.contains("%server_max_players%"))text=text.replace("%server_max_players%",String.valueOf(Bukkit.getMaxPlayers()));
        // Key counts are plain integers, so they need no quoting in the replacement string.
        Matcher casekeys=CASE_KEYS.matcher(text);StringBuffer casekeyBuffer=new StringBuffer();while(casekeys.find())casekeys.appendReplacement(casekeyBuffer,String.valueOf(keys(player,casekeys.group(1).toLowerCase(Locale.ROOT))));casekeys.appendTail(casekeyBuffer);text=casekeyBuffer.toString();
        // Names are padded to 16 characters so the values line up in the uniform font ("Steve"
        // gets 11 trailing spaces). quoteReplacement keeps the '$' in values like "$1.2M" from
        // being read as a group reference.
        Matcher leaderboards=LEADERBOARD_TEXT.matcher(text);StringBuffer leaderboardBuffer=new StringBuffer();while(leaderboards.find()){String type=leaderboards.group(1);int position=Integer.parseInt(leaderboards.group(2));BoardEntry entry=leaderboardEntry(type,position);String replacement=leaderboards.group(3).equals("name")?String.format(Locale.ROOT,"%-16s",entry.name()):formatBoardValue(type,entry.value());leaderboards.appendReplacement(leaderboardBuffer,Matcher.quoteReplacement(replacement));}leaderboards.appendTail(leaderboardBuffer);text=applyExternalPlaceholders(player,leaderboardBuffer.toString());
        return parsedTextCache.render(text);}

    /**
     * Looks up the placeholder API's setPlaceholders method by reflection; if the class is absent
     * the method stays null and external placeholders are skipped.
     */
    private void findPlaceholderMethod(){try{Class<?> api=Class.forName("me.clip.placeholderapi.PlaceholderAPI");placeholderMethod=api.getMethod("setPlaceholders",OfflinePlayer.class,String.class);}catch(ReflectiveOperationException exception){placeholderMethod=null;}}
    /**
     * A reflection failure returns the input unchanged rather than blanking the hologram.
     */
    private String applyExternalPlaceholders(Player player,String input){if(placeholderMethod==null)return input;try{return(String)placeholderMethod.invoke(null,player,input);}catch(ReflectiveOperationException exception){return input;}}
    /**
     * Places six leaderboard holograms in a row in front of the player, overwriting any existing
     * ones with the same ids.
     */
    private boolean createLeaderboards(CommandSender s){if(!(s instanceof Player p))return err(s,"Only players can use this.");String[] ids={"money","gems","kills","deaths","playtime","cookies"};String[] names={"MONEY","GEMS","KILLS","DEATHS","PLAYTIME","COOKIES"};String[] colors={"#55FF77","#D66BFF","#FF5555","#FF9D3D","#FFD85C","#FFB36A"};
        // The row sits 3 blocks ahead and 2.4 up, spread along the horizontal perpendicular of the
        // look direction. Offsets are (i - 2.5) * 2.75, so the six boards sit from -6.875 to
        // +6.875 blocks. A yaw of 180 turns the fixed text to face the player.
        Vector direction=p.getLocation().getDirection().setY(0).normalize();Vector right=new Vector(-direction.getZ(),0,direction.getX());Location origin=p.getLocation().clone().add(direction.multiply(3.0)).add(0,2.4,0);for(int i=0;i<ids.length;i++){String board=ids[i];Location l=origin.clone().add(right.clone().multiply((i-(ids.length-1)/2.0)*2.75));String id="leaderboard_"+board;set(id,"world",l.getWorld().getName());set(id,"x",round(l.getX()));set(id,"y",round(l.getY()));set(id,"z",round(l.getZ()));set(id,"billboard","FIXED");set(id,"rotation-yaw",180.0);set(id,"shadow",true);set(id,"black-shadow",true);set(id,"see-through",false);set(id,"scale",1.15);set(id,"font","minecraft:uniform");set(id,"alignment","LEFT");set(id,"lines",leaderboardLines(board,names[i],colors[i]));}
        saveConfig();refreshLeaderboards();recreate();return ok(s,"Created all six leaderboard holograms.");}
    /**
     * Pulls the top ten entries per board from the leaderboard plugin by reflection and converts
     * them to name and value pairs. Players without a known name are shown by the first 8
     * characters of their UUID. A reflection failure logs a warning and keeps the previous cache.
     */
    private void refreshLeaderboards(){Plugin leaderboards=Bukkit.getPluginManager().getPlugin("LeaderboardPlugin");if(leaderboards==null||!leaderboards.isEnabled())return;try{Method entriesMethod=leaderboards.getClass().getDeclaredMethod("entries",String.class);entriesMethod.setAccessible(true);for(String type:List.of("money","gems","kills","deaths","playtime","cookies")){List<?> rawEntries=(List<?>)entriesMethod.invoke(leaderboards,type);java.util.ArrayList<BoardEntry> converted=new java.util.ArrayList<>();for(Object rawEntry:rawEntries.stream().limit(10).toList()){Method uuidMethod=rawEntry.getClass().getDeclaredMethod("uuid");Method valueMethod=rawEntry.getClass().getDeclaredMethod("value");uuidMethod.setAccessible(true);valueMethod.setAccessible(true);UUID player=(UUID)uuidMethod.invoke(rawEntry);String name=Bukkit.getOfflinePlayer(player).getName();converted.add(new BoardEntry(name==null?player.toString().substring(0,8):name,((Number)valueMethod.invoke(rawEntry)).doubleValue()));}leaderboardCache.put(type,converted);}}catch(ReflectiveOperationException exception){getLogger().warning("Could not refresh leaderboard holograms: "+exception.getMessage());}}
    /**
     * A rank past the end of the cached list yields "Nobody" with value 0, which formatBoardValue
     * shows as "-". Playtime is read as seconds, so 3725 shows as "1h 2m".
     */
    private BoardEntry leaderboardEntry(String type,int position){List<BoardEntry> entries=leaderboardCache.getOrDefault(type,List.of());return position>0&&position<=entries.size()?entries.get(position-1):new BoardEntry("Nobody",0);}    private String formatBoardValue(String type,double value){if(value==0)return"-";if(type.equals("money"))return compactMoney(value);if(type.equals("gems"))return numberFormat.format(value);if(type.equals("playtime")){long seconds=Math.round(value);return seconds/3600+"h "+(seconds%3600)/60+"m";}return String.valueOf((long)value);}
    /**
     * Picks the largest suffix that keeps the value under 1000: 1,234,567 becomes 1.234567,
     * formatted with one decimal to "$1.2M". Values of 1000 trillion or more use "Q".
     */
    private String compactMoney(double value){double absolute=Math.abs(value);if(absolute<1_000)return"$"+compactFormat.format(value);if(absolute<1_000_000)return"$"+compactFormat.format(value/1_000)+"K";if(absolute<1_000_000_000)return"$"+compactFormat.format(value/1_000_000)+"M";if(absolute<1_000_000_000_000L)return"$"+compactFormat.format(value/1_000_000_000)+"B";if(absolute<1_000_000_000_000_000L)return"$"+compactFormat.format(value/1_000_000_000_000L)+"T";return"$"+compactFormat.format(value/1_000_000_000_000_000L)+"Q";}
    /**
     * A gradient title followed by ten rank rows; ranks 1 to 3 get their own colours and the rest
     * share one. Each row carries the name and value placeholders that render replaces.
     */
    private List<String> leaderboardLines(String category,String title,String primaryColor){java.util.ArrayList<String> lines=new java.util.ArrayList<>();lines.add("<gradient:#B87333:"+primaryColor+"><bold>✦ "+title+" ✦</bold></gradient>");for(int i=1;i<=10;i++){String rankColor=i==1?"#FFD76A":i==2?"#D7D7D7":i==3?"#CD7F32":"#A0A0A0";String number=String.format(Locale.ROOT,"%02d",i);lines.add("<"+rankColor+"><bold>#"+number+"</bold></"+rankColor+"> <white>%leaderboard_"+category+"_"+i+"_name%</white> <gray>•</gray> <"+primaryColor+">%leaderboard_"+category+"_"+i+"_value%</"+primaryColor+">");}return lines;}

    /**
     * Rewrites font, alignment and lines of leaderboard holograms that already exist, leaving
     * position and other styling alone, and saves only if at least one was found.
     */
    private void upgradeLeaderboardHolos(){String[] ids={"money","gems","kills","deaths","playtime","cookies"},titles={"MONEY","GEMS","KILLS","DEATHS","PLAYTIME","COOKIES"},colors={"#55FF77","#D66BFF","#FF5555","#FF9D3D","#FFD85C","#FFB36A"};boolean changed=false;for(int i=0;i<ids.length;i++){String id="leaderboard_"+ids[i];if(!holoExists(id))continue;set(id,"font","minecraft:uniform");set(id,"alignment","LEFT");set(id,"lines",leaderboardLines(ids[i],titles[i],colors[i]));changed=true;}if(changed)saveConfig();}
    /**
     * The parsed file, its last-modified time when loaded, and when that time was last checked.
     */
    private static final class CachedYaml { private YamlConfiguration yaml; private long modified; private long checked; }
    private final Map<String,CachedYaml> yamlCache=new ConcurrentHashMap<>();
    /**
     * Checks the file's modification time at most once per second and parses it again only when
     * that time has changed, so frequent renders don't re-read the file. The cache is keyed by
     * path and cleared by recreate.
     */
    private YamlConfiguration cachedYaml(java.io.File file){CachedYaml cached=yamlCache.computeIfAbsent(file.getPath(),ignored->new CachedYaml());synchronized(cached){long now=System.currentTimeMillis();if(cached.yaml==null||now-cached.checked>=1000){cached.checked=now;long modified=file.lastModified();if(cached.yaml==null||modified!=cached.modified){cached.modified=modified;cached.yaml=YamlConfiguration.loadConfiguration(file);}}return cached.yaml;}}
    /**
     * Reads "<uuid>.<key id>" from the keys file; negative counts show as 0.
     */
    private int keys(Player p,String id){YamlConfiguration keysConfig=cachedYaml(keysFile);return Math.max(0,keysConfig.getInt(p.getUniqueId()+"."+id,0));}

    /**
     * Runs on the global region thread. Unlinking reads the NPC from the hologram's linked-npc
     * value; linking resolves the NPC by id or display name and passes its config key. Errors go
     * back to the sender as messages.
     */
    private boolean changeLink(CommandSender sender,String holoId,String npcId){Bukkit.getGlobalRegionScheduler().execute(this,()->{try{var sc=npcId==null?section(holoId):waxedNpcConfigSection(npcId);if(sc==null)throw new IllegalArgumentException("NPC or hologram not found.");String npc=npcId==null?sc.getString("linked-npc",""):sc.getName();if(npc.isBlank())msg(sender,"Hologram is already unlinked.");else{linkService.update(npc,npcId==null?null:holoId);ok(sender,npcId==null?"Unlinked "+holoId+".":"Linked "+holoId+" with "+npc+".");}}catch(Exception error){err(sender,error.getMessage());}});return true;}

    /**
     * Keys in the config's order; an empty list when there is no "holos" section.
     */
    List<String> holoIds(){var s=getConfig().getConfigurationSection("holos");if(s==null)return List.of();return s.getKeys(false).stream().toList();}
    private boolean isLinked(String id) { var sc = id == null ? null : section(id); return sc != null && !sc.getString("linked-npc", "").isBlank(); }
    private boolean holoExists(String id){return resolveHolo(id)!=null;}
    /**
     * Creates a fixed anchor at the player with a single empty line and its yaw negated from the
     * player's. If the save throws, the new section is removed again before the error is passed
     * on. The anchor is put straight into the spatial index with range 64 and shown to the
     * creating player.
     */
    synchronized void createDemoAnchor(Player player,String id){de.altavex.waxedcore.persistence.AsyncYamlStore.name(id); if(resolveHolo(id)!=null)throw new IllegalArgumentException("Hologram already exists. Use /hpanel demo <new-name>"); Location location=player.getLocation(); ConfigurationSection hologram=getConfig().createSection("holos."+id); hologram.set("world",location.getWorld().getName());hologram.set("x",location.getX());hologram.set("y",location.getY());hologram.set("z",location.getZ());hologram.set("rotation-yaw",-location.getYaw());hologram.set("billboard","FIXED");hologram.set("lines",List.of("")); try { saveConfig(); } catch (RuntimeException failure) { getConfig().set("holos."+id,null); throw failure; } spatial.put(id,location.getWorld().getUID(),new Vec3(location.getX(),location.getY(),location.getZ()),64); updateFor(player,id);}
    String requireHologramId(String requested){String id=resolveHolo(requested);if(id==null)throw new IllegalArgumentException("Hologram '"+requested+"' does not exist. Use /hologram list or /hologram create <name> first.");return id;}
    /**
     * An exact key match wins; otherwise the first key that matches ignoring case is returned, in
     * config order.
     */
    private String resolveHolo(String name){if(name==null||name.isBlank())return null;if(getConfig().isConfigurationSection("holos."+name))return name;var s=getConfig().getConfigurationSection("holos");if(s==null)return null;for(String k:s.getKeys(false))if(k.equalsIgnoreCase(name))return k;return null;}
    ConfigurationSection section(String id){return getConfig().getConfigurationSection("holos."+id);}
    /**
     * Round-trips the section through a YAML string so the copy shares no nested sections or lists
     * with the source.
     */
    private ConfigurationSection deepCopySection(ConfigurationSection source){YamlConfiguration wrapper=new YamlConfiguration();wrapper.set("data",source);YamlConfiguration copy=new YamlConfiguration();try{copy.loadFromString(wrapper.saveToString());}catch(InvalidConfigurationException exception){throw new IllegalStateException("Could not copy hologram config",exception);}return copy.getConfigurationSection("data");}
    /**
     * Every config write clears the whole text cache, so any edit forces a new render for every
     * viewer.
     */
    private void set(String id,String path,Object value){textCache.clear();getConfig().set("holos."+id+"."+path,value);}
    /**
     * Re-indexes a single hologram using the same range clamp as updateAll and then refreshes it
     * for each online player, without rebuilding the whole index.
     */
    synchronized void graphRefresh(String id){if(!textHolosEnabled())return;var configuration=section(id);Location location=configuration==null?null:location(id);spatial.remove(id);if(location!=null&&location.getWorld()!=null){double range=configuration.getDouble("view-distance",64);if(!Double.isFinite(range))range=64;spatial.put(id,location.getWorld().getUID(),new Vec3(location.getX(),location.getY(),location.getZ()),Math.max(1,Math.min(1024,range)));}for(Player viewer:Bukkit.getOnlinePlayers())update(viewer,id);}
    /**
     * Builds the base transform from the effective location, yaw combined with a pitch about the x
     * axis, and a uniform scale. GraphRuntime then applies whatever graph is registered for
     * "hologram:<id>".
     */
    RenderTransform graphSnapshot(String id){var configuration=section(id);if(configuration==null)throw new IllegalArgumentException("Hologram '"+id+"' does not exist. Use /hologram list or /hologram create <name> first.");Location location=location(id);if(location==null||location.getWorld()==null)throw new IllegalStateException("World for hologram '"+id+"' is not loaded");return GraphRuntime.effective("hologram:"+id,new RenderTransform(location.getWorld().getUID(),new Transform(new Vec3(location.getX(),location.getY(),location.getZ()),Rotation.yaw(configuration.getDouble("rotation-yaw",0)).multiply(RenderTransform.axis('x',configuration.getDouble("rotation-pitch",0))),new Vec3(configuration.getDouble("scale",1),configuration.getDouble("scale",1),configuration.getDouble("scale",1)))));}
    /**
     * Applies the graph transform registered for this hologram to the raw position, so commands,
     * visibility and indexing all see the effective location.
     */
    Location location(String id){Location raw=rawLocation(id);return raw==null?null:GraphRuntime.effective("hologram:"+id,RenderTransform.of(raw,1)).location();}
    /**
     * A linked hologram sits at the NPC's position plus the NPC's hologram height and the stored
     * offsets. If the NPC can't be located it falls back to the stored coordinates, with "Spawn"
     * as the default world name.
     */
    Location rawLocation(String id){var s=section(id);if(s==null)return null;String npc=s.getString("linked-npc","");if(npc!=null&&!npc.isBlank()){Location raw=npcLocation(npc);if(raw!=null)return raw.add(s.getDouble("npc-offset-x",0),waxedNpcHologramOffset(npc)+s.getDouble("npc-offset-y",0),s.getDouble("npc-offset-z",0));}World w=Bukkit.getWorld(s.getString("world","Spawn"));if(w==null)return null;return new Location(w,s.getDouble("x"),s.getDouble("y"),s.getDouble("z"));}
    private Location npcLocation(String npc){return waxedNpcLocation(npc);}
    /**
     * Prefers the live geometry snapshot; otherwise reads the NPC's config, where the position may
     * sit in a "location" subsection or directly on the NPC section, and applies the NPC's graph
     * transform.
     */
    private Location waxedNpcLocation(String id){var service=Bukkit.getServicesManager().load(de.altavex.waxedcore.api.NpcGeometryService.class);var snapshot=service==null?null:service.snapshot(id);if(snapshot!=null){var world=Bukkit.getWorld(snapshot.world());if(world!=null)return new Location(world,snapshot.position().x(),snapshot.position().y(),snapshot.position().z());}ConfigurationSection npc=waxedNpcConfigSection(id);if(npc==null)return null;ConfigurationSection location=npc.isConfigurationSection("location")?npc.getConfigurationSection("location"):npc;World world=Bukkit.getWorld(location.getString("world","world"));if(world==null)return null;return GraphRuntime.effective("npc:"+id,RenderTransform.of(new Location(world,location.getDouble("x"),location.getDouble("y"),location.getDouble("z")),1)).location();}
    /**
     * Matches an NPC by its config key or by its configured name, both ignoring case, reading the
     * NPC config through the cached YAML loader.
     */
    private ConfigurationSection waxedNpcConfigSection(String npc){java.io.File file=new java.io.File(getDataFolder().getParentFile(),"WaxedNPC/config.yml");YamlConfiguration config=cachedYaml(file);ConfigurationSection npcs=config.getConfigurationSection("npcs");if(npcs==null)return null;for(String id:npcs.getKeys(false)){String path="npcs."+id;if(id.equalsIgnoreCase(npc)||npc.equalsIgnoreCase(config.getString(path+".name","")))return npcs.getConfigurationSection(id);}return null;}
    /**
     * Puts the text 0.32 above the live NPC height, or uses the height from the NPC's config, or
     * 2.12 when no NPC section exists.
     */
    private double waxedNpcHologramOffset(String id){var service=Bukkit.getServicesManager().load(de.altavex.waxedcore.api.NpcGeometryService.class);var snapshot=service==null?null:service.snapshot(id);if(snapshot!=null)return snapshot.height()+.32;ConfigurationSection npc=waxedNpcConfigSection(id);return npc==null?2.12:WaxedHologramLinks.height(npc);}
    private void importLegacyHologramConfig(){
        // Runs only once: the migrations flag is set after a successful import, and a missing
        // import file or section just returns without setting it.
        if(getConfig().getBoolean("migrations.holograms-imported",false))return;java.io.File legacyFile=new java.io.File(getDataFolder(),"holograms-import.yml");if(!legacyFile.isFile())return;YamlConfiguration legacy=YamlConfiguration.loadConfiguration(legacyFile);var section=legacy.getConfigurationSection("holograms");if(section==null)return;
        for(String id:section.getKeys(false)){
            // Ids that already exist and non-TEXT entries are skipped, so an import never
            // overwrites a current hologram.
            if(holoExists(id))continue;String path="holograms."+id;if(!legacy.getString(path+".type","TEXT").equalsIgnoreCase("TEXT"))continue;String locationPath=path+".location";
            set(id,"world",legacy.getString(locationPath+".world","world"));set(id,"x",legacy.getDouble(locationPath+".x")+legacy.getDouble(path+".translation_x"));set(id,"y",legacy.getDouble(locationPath+".y")+legacy.getDouble(path+".translation_y"));set(id,"z",legacy.getDouble(locationPath+".z")+legacy.getDouble(path+".translation_z"));
            set(id,"rotation-yaw",legacy.getDouble(locationPath+".yaw"));set(id,"rotation-pitch",legacy.getDouble(locationPath+".pitch"));set(id,"billboard",legacy.getString(path+".billboard","vertical").toUpperCase(Locale.ROOT));set(id,"shadow",legacy.getBoolean(path+".text_shadow",true));set(id,"see-through",legacy.getBoolean(path+".see_through",false));set(id,"scale",legacy.getDouble(path+".scale_x",1));
            set(id,"alignment",legacy.getString(path+".text_alignment","center").toUpperCase(Locale.ROOT));set(id,"background",legacy.getString(path+".background","transparent"));set(id,"view-distance",legacy.getDouble(path+".visibility_distance",64));set(id,"lines",legacy.getStringList(path+".text"));
            // The link is copied only when the legacy entry has one, so unlinked imports get no
            // empty key.
            if(legacy.contains(path+".linkedNpc"))set(id,"linked-npc",legacy.getString(path+".linkedNpc",""));
        }
        // The logged count includes the entries skipped above.
        getConfig().set("migrations.holograms-imported",true);saveConfig();getLogger().info("Imported "+section.getKeys(false).size()+" legacy hologram configuration entries.");
    }
    /**
     * Case-insensitive check against the four billboard modes that billboardId understands.
     */
    private boolean validBillboard(String value){return List.of("CENTER","FIXED","HORIZONTAL","VERTICAL").contains(value.toUpperCase(Locale.ROOT));}
    /**
     * The period is update-ticks with a floor of 5 ticks: a setting of 2 still runs every 5 ticks,
     * and with nothing set it runs every 20.
     */
    private void restartUpdateTask(){if(updateTask!=null)updateTask.cancel();updateTask=scheduler.global(this::updateAll,1,Math.max(5,getConfig().getLong("update-ticks",20)));}
    /**
     * Clears the caches, restarts the timer, destroys every viewer entity and rebuilds, so every
     * hologram is respawned from the current config.
     */
    private void recreate(){textCache.clear();yamlCache.clear();restartUpdateTask();removeAll();updateAll();}
    /**
     * Clears the index and registry before destroying entities; a failure to destroy one entity is
     * logged and cleanup continues with the rest.
     */
    private synchronized void removeAll(){spatial.clear();viewers.clear();ViewerEntityCleanup.clear(displays,(viewer,display)->{Player player=Bukkit.getPlayer(viewer);if(player!=null&&player.isOnline())display.destroy(player);},error->getLogger().log(Level.WARNING,"Could not destroy hologram",error));}
    /**
     * Rounds to two decimals, for example 10.126 becomes 1012.6, then 1013, then 10.13.
     */
    private double round(double v){return Math.round(v*100)/100.0;}
    /**
     * Joins the arguments from start onward with single spaces, so extra spaces typed in chat are
     * not kept.
     */
    private String join(String[] args,int start){return String.join(" ",java.util.Arrays.copyOfRange(args,start,args.length));}
    /**
     * Any parse failure, including null, returns the given default.
     */
    private int parseInt(String s,int def){try{return Integer.parseInt(s);}catch(Exception ex){return def;}}
    /**
     * Throws on unparsable or infinite input instead of returning a default; onCommand turns that
     * into a chat error.
     */
    private double parseDouble(String s,double def){ try { double value=Double.parseDouble(s); if(!Double.isFinite(value))throw new NumberFormatException(); return value; } catch(NumberFormatException ex){throw new IllegalArgumentException("Invalid finite number: "+s);} }
    /**
     * Senders without the admin permission get no suggestions.
     */
    @Override public List<String> onTabComplete(CommandSender s,Command c,String l,String[] args){return WaxedPermissions.holograms(s,"admin")?filterTabSuggestions(tabSuggestions(s,c,args),args):List.of();}
    /**
     * Edit-value hints are checked first, then the /hologram tree, then the /waxedholo tree. The
     * checks run in order and the first match wins, so the shared "create", "copy" and "linknpc"
     * checks apply whichever command was typed.
     */
    private List<String> tabSuggestions(CommandSender s,Command command,String[] args){
        if(args.length==0) return List.of();
        if(args.length==2 && List.of("create","nearby").contains(args[0].toLowerCase(Locale.ROOT))) return args[0].equalsIgnoreCase("create")?List.of("new_hologram"):List.of("10","20","50");
        if(args.length==3&&args[0].equalsIgnoreCase("copy"))return List.of(args[1]+"_copy");
        if(args.length==3&&args[0].equalsIgnoreCase("linknpc")) return panelNpcIds();
        // Line-number hints count the hologram's current lines from the exact key typed; a name
        // typed with different case gives zero lines.
        if(args.length>=4&&args[0].equalsIgnoreCase("edit")){String action=args[2].toLowerCase(Locale.ROOT);if(args.length==4){if(List.of("removeline","setline","insertbefore","insertafter").contains(action))return TabHints.numbers(getConfig().getStringList("holos."+args[1]+".lines").size());if(action.equals("linkwithnpc"))return panelNpcIds();if(action.equals("scale"))return TabHints.SCALE;if(List.of("rotate","pitch").contains(action))return TabHints.DEGREES;if(action.equals("shadowradius"))return List.of("0","0.5","1");if(action.equals("shadowstrength"))return List.of("0","0.5","1");if(action.equals("updatetextinterval"))return List.of("1","2","5","10");}if(action.equals("moveto")&&args.length<=6)return TabHints.coordinate(s,args.length-4);}
        if(command.getName().equalsIgnoreCase("keyhologram")||command.getName().equalsIgnoreCase("hologram")){if(args.length==1)return List.of("help","reload","list","nearby","teleport","tp","moveHere","create","remove","delete","copy","glow","edit");if(args.length==2&&List.of("teleport","tp","movehere","remove","delete","copy","glow","edit").contains(args[0].toLowerCase(Locale.ROOT))){var r=new java.util.ArrayList<>(holoIds());if(args[0].equalsIgnoreCase("edit")||args[0].equalsIgnoreCase("glow"))r.add("@a");return r;}if(args.length==3&&args[0].equalsIgnoreCase("glow"))return List.of("true","false");if(args.length==3&&args[0].equalsIgnoreCase("edit"))return HOLOGRAM_EDIT_ACTIONS;if(args.length==4&&args[0].equalsIgnoreCase("edit")&&(args[2].equalsIgnoreCase("viewDistance")||args[2].equalsIgnoreCase("view_distance")||args[2].equalsIgnoreCase("visibility_distance")))return List.of("16","32","64","128","256");if(args.length==4&&args[0].equalsIgnoreCase("edit")&&args[2].equalsIgnoreCase("font"))return List.of("default","uniform","alt","illager");if(args.length==4&&args[0].equalsIgnoreCase("edit")&&args[2].equalsIgnoreCase("billboard"))return List.of("center","fixed","horizontal","vertical");if(args.length==4&&args[0].equalsIgnoreCase("edit")&&args[2].equalsIgnoreCase("textAlignment"))return List.of("left","center","right");if(args.length==4&&args[0].equalsIgnoreCase("edit")&&args[2].equalsIgnoreCase("background"))return List.of("none","default","black","#ffffff","#80000000");if(args.length==4&&args[0].equalsIgnoreCase("edit")&&args[2].equalsIgnoreCase("brightness"))return List.of("default","0","5","10","15");if(args.length==4&&args[0].equalsIgnoreCase("edit")&&(args[2].equalsIgnoreCase("blackShadow")||args[2].equalsIgnoreCase("glow")||args[2].equalsIgnoreCase("rainbow")||args[2].equalsIgnoreCase("textShadow")||args[2].equalsIgnoreCase("seeThrough")))return List.of("true","false");if(args.length==4&&args[0].equalsIgnoreCase("edit")&&args[2].equalsIgnoreCase("shadowColor"))return List.of("black","off");return List.of();}if(args.length>=3&&args.length<=5&&args[0].equalsIgnoreCase("move"))return TabHints.coordinate(s,args.length-3); if(args.length==3&&List.of("rotate","pitch").contains(args[0].toLowerCase(Locale.ROOT)))return TabHints.DEGREES;
        if(args.length==1)return List.of("list","move","moveHere","tp","fixed","center","horizontal","vertical","rotate","pitch","blackshadow","glow","leaderboards","linknpc","unlink","text","reload","info");if(args.length==2&&List.of("move","movehere","tp","fixed","center","horizontal","vertical","rotate","pitch","blackshadow","glow","unlink","text","info").contains(args[0].toLowerCase(Locale.ROOT)))return holoIds();if(args.length==3&&(args[0].equalsIgnoreCase("blackshadow")||args[0].equalsIgnoreCase("glow")))return List.of("true","false");if(args.length==2&&args[0].equalsIgnoreCase("linknpc"))return holoIds();return List.of();
    }

    /**
     * Keeps suggestions that start with the last typed argument, ignoring case; with no arguments
     * every suggestion passes.
     */
    private List<String> filterTabSuggestions(List<String> suggestions, String[] args) {
        String partial = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return suggestions.stream().filter(suggestion -> suggestion.toLowerCase(Locale.ROOT).startsWith(partial)).toList();
    }

    /**
     * One leaderboard row after conversion: a display name and the raw value before formatting.
     */
    private record BoardEntry(String name, double value) {}
}
