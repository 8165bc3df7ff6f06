/*
 * Bukkit plugin entry point that builds the core runtimes and publishes them as services. onLoad
 * loads the packet layer, and onEnable initialises it before anything else is built. One
 * SceneActors instance is created and handed to every runtime, so they all work on the same
 * actors. The runtimes are then registered with the services manager, and the admin command
 * "waxed" is installed with its doctor and inspect subcommands. onDisable closes the runtimes,
 * unregisters every service of this plugin, and closes the packet layer last, even if an earlier
 * close throws.
 */
package de.altavex.waxedcore;

import de.altavex.waxedcore.api.WaxedSceneApi;
import de.altavex.waxedcore.bukkit.WaxedScheduler;
import de.altavex.waxedcore.command.CommandModel;
import de.altavex.waxedcore.diagnostic.Diagnostics;
import de.altavex.waxedcore.interaction.HitboxRuntime;
import de.altavex.waxedcore.module.ModuleRegistry;
import de.altavex.waxedcore.network.InternalPackets;
import de.altavex.waxedcore.scene.SceneActors;
import de.altavex.waxedcore.scene.SceneRuntime;
import de.altavex.waxedcore.transform.GraphRuntime;
import de.altavex.waxedcore.transform.TransformEditor;
import de.altavex.waxedcore.trigger.TriggerRuntime;

import java.util.List;
import java.util.Objects;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class WaxedCorePlugin extends JavaPlugin {
    private GraphRuntime graph;
    private TransformEditor editor;
    private WaxedScheduler scheduler;
    private HitboxRuntime hitboxes;
    private TriggerRuntime triggers;
    private SceneRuntime scenes;
    /**
     * Built with the plugin instance, so both exist before onLoad; packets must be loaded in
     * onLoad before init is called in onEnable.
     */
    private final Diagnostics diagnostics = new Diagnostics();
    private final InternalPackets packets = new InternalPackets();

    @Override
    public void onLoad() {
        packets.load(this);
    }

    @Override
    public void onEnable() {
        packets.init();
        scheduler = new WaxedScheduler(this);
        // Shared by every runtime below; a separate instance per runtime would split the actor
        // state between them.
        SceneActors actors = new SceneActors();
        getServer().getServicesManager().register(SceneActors.class, actors, this, ServicePriority.Normal);
        graph = new GraphRuntime(this, actors);
        getServer().getServicesManager().register(GraphRuntime.class, graph, this, ServicePriority.Normal);
        // The editor takes the graph, so the graph has to be constructed first.
        editor = new TransformEditor(this, actors, graph);
        getServer().getServicesManager().register(TransformEditor.class, editor, this, ServicePriority.Normal);
        scenes = new SceneRuntime(this, actors);
        // Registered under the WaxedSceneApi interface rather than its own class, so lookups must
        // use the interface.
        getServer().getServicesManager().register(WaxedSceneApi.class, scenes, this, ServicePriority.Normal);
        hitboxes = new HitboxRuntime(this, actors);
        getServer().getServicesManager().register(HitboxRuntime.class, hitboxes, this, ServicePriority.Normal);
        triggers = new TriggerRuntime(this, actors);
        getServer().getServicesManager().register(TriggerRuntime.class, triggers, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Diagnostics.class, diagnostics, this, ServicePriority.Normal);
        CommandModel commands = new CommandModel();
        // Reports the plugin name and version, the scheduler's count of pending tasks, whether the
        // WaxedNPC and WaxedHolograms modules are enabled, and every diagnostics section with its
        // key/value fields indented beneath it.
        commands.add(new CommandModel.Entry("doctor", "waxed.admin.doctor", 0, 0, "doctor", (sender, args) -> {
            sender.sendMessage(getName() + " " + getPluginMeta().getVersion() + "; standalone; managed core tasks: " + scheduler.pending());
            for (String module : List.of("WaxedNPC", "WaxedHolograms")) {
                sender.sendMessage(module + ": " + (ModuleRegistry.enabled(module) ? "enabled" : "unavailable"));
            }
            diagnostics.summary().forEach((name, fields) -> {
                sender.sendMessage(name + ":");
                fields.forEach((key, value) -> sender.sendMessage("  " + key + ": " + value));
            });
        }, (sender, args) -> List.of()));
        // Echoes the address, then prints the diagnostics fields for it; tab completion offers
        // every address the diagnostics know.
        commands.add(new CommandModel.Entry("inspect", "waxed.admin.inspect", 1, 1, "inspect <npc:id|hologram:id|model:id>", (sender, args) -> {
            sender.sendMessage(args[0]);
            diagnostics.inspect(args[0]).forEach((key, value) -> sender.sendMessage("  " + key + ": " + value));
        }, (sender, args) -> diagnostics.addresses()));
        // Fails enabling with a NullPointerException if the descriptor declares no "waxed"
        // command; the unchecked call on the next line depends on this check.
        Objects.requireNonNull(getCommand("waxed")).setExecutor(commands);
        getCommand("waxed").setTabCompleter(commands);
        getLogger().info("WaxedCore enabled (standalone)");
    }

    @Override
    public void onDisable() {
        // Null checks cover an onEnable that stopped partway. If one close throws, the closes
        // after it and unregisterAll are skipped, but the finally still closes the packet layer.
        try {
            if (hitboxes != null) hitboxes.close();
            if (triggers != null) triggers.close();
            if (editor != null) editor.close();
            if (graph != null) graph.close();
            if (scenes != null) scenes.close();
            if (scheduler != null) scheduler.close();
            getServer().getServicesManager().unregisterAll(this);
        } finally {
            packets.close();
        }
    }
}
