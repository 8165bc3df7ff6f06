/*
 * Runs the core plug-in end to end through StandIn: the start and stop order of the core and its
 * modules, the refusal to start beside an old standalone plug-in, the doctor and inspect reports,
 * packet input listeners, the transform editor and graph commands, and the services the core
 * registers for other plug-ins. Most tests open a StandIn on the temp folder, make Steve an
 * operator, create objects with commands, then check the text log returned by s.run, s.until and
 * s.output. The "wait" steps give scheduled work ticks to run before the output is read.
 */
package de.altavex.waxedcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.altavex.waxedcore.api.ObjectId;
import de.altavex.waxedcore.api.WaxedSceneApi;
import de.altavex.waxedcore.diagnostic.Diagnostics;
import de.altavex.waxedcore.interaction.HitboxRuntime;
import de.altavex.waxedcore.module.ModuleRegistry;
import de.altavex.waxedcore.network.InternalPackets;
import de.altavex.waxedcore.network.PacketInput;
import de.altavex.waxedcore.scene.SceneActors;
import de.altavex.waxedcore.transform.GraphRuntime;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Rotation;
import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.TransformEditor;
import de.altavex.waxedcore.transform.TransformGraph;
import de.altavex.waxedcore.transform.Vec3;
import de.altavex.waxedcore.trigger.TriggerRuntime;
import de.altavex.waxedstudio.StandIn;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class CoreJobsTest {
    @TempDir File folder;

    /** An old standalone Waxed plug-in, as a server owner may still have installed. */
    public static final class OldWaxedNpc extends JavaPlugin {}

    @Test void startEnablesCoreThenModulesAndDisablingStopsAll() {
        try (var s = new StandIn(folder)) {
            String start = s.output();
            // The positions come from the startup log; a missing line gives -1 and breaks the
            // chain of comparisons below.
            int core = start.indexOf("WaxedCore enabled"), npcs = start.indexOf("WaxedNPC enabled"),
                models = start.indexOf("Integrated Waxed3DHolo enabled"), holograms = start.indexOf("WaxedHolograms enabled.");
            // With core at 0 or later, the strict chain also proves that the three module lines
            // exist and appear in this order.
            assertTrue(core >= 0 && core < npcs && npcs < models && models < holograms, start);
            s.op("Steve");
            // An NPC is spawned for Steve so that stopping has an entity to remove from his view.
            s.run("Steve /npc create guard", "wait 5");
            var npcModule = ModuleRegistry.find("WaxedNPC");
            var hologramModule = ModuleRegistry.find("WaxedHolograms");
            assertTrue(npcModule.isEnabled() && hologramModule.isEnabled());
            var studio = s.server.getPluginManager().getPlugin("WaxedStudio");
            s.server.getPluginManager().disablePlugin(studio);
            // Only the log written after the last disable is checked, so earlier removals cannot
            // satisfy the assertion.
            String stop = s.output().substring(s.output().lastIndexOf("Disabling WaxedStudio"));
            assertTrue(stop.contains("[Steve <-] RemoveEntities"), stop);
            assertFalse(npcModule.isEnabled() || hologramModule.isEnabled());
            // Every core service must be unregistered once the plug-in is disabled.
            for (var service : List.of(ModuleRegistry.class, GraphRuntime.class, SceneActors.class, Diagnostics.class))
                assertNull(s.server.getServicesManager().load(service), service.getName());
            assertFalse(s.output().contains("SEVERE"), s.output());
        }
    }

    @Test void refusesToStartBesideAnOldStandalonePlugin() {
        // The server is built directly so that a second plug-in can be loaded ahead of
        // WaxedStudio.
        var server = new CraftServer(folder);
        List<String> lines = new CopyOnWriteArrayList<>();
        server.setOutput(lines::add);
        try {
            server.loadPlugin(new PluginDescriptionFile(new StringReader("name: WaxedNPC\nversion: 2.0\nmain: " + OldWaxedNpc.class.getName())));
            // Called with no argument, loadPlugin returns the WaxedStudio plug-in.
            var studio = server.loadPlugin();
            server.enablePlugins();
            String out = String.join("\n", lines);
            assertTrue(out.contains("[WaxedStudio] SEVERE Remove the old Waxed plugin JARs"), out);
            assertFalse(out.contains("WaxedCore enabled"), out);
            assertFalse(studio.isEnabled());
            assertNull(server.getServicesManager().load(ModuleRegistry.class));
            assertNull(server.getServicesManager().load(GraphRuntime.class));
            var steve = server.join("Steve");
            steve.setOp(true);
            // The refused start must leave the npc command without effect.
            server.dispatchCommand(steve, "npc create guard");
            assertFalse(String.join("\n", lines).contains("Created NPC"), lines.getLast());
        } finally {
            server.stop();
        }
    }

    @Test void doctorAndInspectReportStatus() {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.run("Steve /npc create guard", "Steve /hologram create sign", "Steve /3dholo create cube", "wait 5");
            String out = s.run("Steve /waxed doctor", "Steve /waxed inspect npc:guard", "Steve /waxed inspect hologram:sign",
                "Steve /waxed inspect model:cube", "Steve /waxed inspect npc:ghost", "Steve /waxed inspect chest:1");
            // Each line must appear prefixed by "[Steve] ". The unknown id "ghost" reports not
            // rendered, and the unknown prefix "chest" reports no module.
            for (String line : List.of("WaxedNPC: enabled", "WaxedHolograms: enabled", "  indexed-npcs: 1", "  indexed-holograms: 1",
                    "  models: 1", "npc:guard", "  position: 0.5 64.0 0.5", "  world: world", "hologram:sign", "  viewers: 1",
                    "model:cube", "  visible: true", "NPC is not currently rendered: ghost", "Object module unavailable: chest"))
                assertTrue(out.contains("[Steve] " + line), line + "\n" + out);
        }
    }

    @Test void packetInputReachesListenersAndCancelledIsDropped() {
        try (var s = new StandIn(folder)) {
            var steve = s.op("Steve");
            List<String> seen = new CopyOnWriteArrayList<>();
            PacketInput.Listener listener = input -> {
                seen.add(input.player().getName() + " " + input.kind() + " " + input.entityId());
                // Cancelling an attack must stop it before it reaches the server.
                if (input.kind() == PacketInput.Kind.ATTACK) input.cancel();
            };
            InternalPackets.listen(listener);
            String out = s.run("attack Steve 777", "interact Steve 778", "swing Steve");
            InternalPackets.unlisten(listener);
            // The listener sees all three inputs, cancelled or not; a swing has no entity, so its
            // id reads -1.
            assertEquals(List.of("Steve ATTACK 777", "Steve INTERACT 778", "Steve SWING -1"), seen);
            // Only the inputs that were not cancelled arrive as serverbound packets.
            assertEquals("[Interact MAIN_HAND entity=778, Swing MAIN_HAND]", steve.serverbound.toString());
            assertFalse(out.contains("entity=777"), out);
            // After unlisten the same attack is no longer cancelled and gets through.
            assertTrue(s.run("attack Steve 777").contains("[Steve ->] Attack entity=777"));
        }
    }

    @SuppressWarnings("unchecked")
    @Test void transformEditorSessionSavesConfirmedLayout() throws Exception {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.run("Steve /npc create guard", "Steve /npc create lamp", "wait 5");
            // s.until is given "saved." as the text to wait for. After snap sets the position step
            // to 0.5, "nudge 2" on Z moves the lamp by 1.0, and undo, redo, undo then toggle the
            // last yaw change.
            String out = s.until("saved.", "Steve /wedit npc:lamp", "wait 2", "click Steve 20", "wait 2",
                "Steve /wedit snap 0.5 90 0.1", "Steve /wedit axis z", "Steve /wedit nudge 2", "Steve /wedit grid on",
                "Steve /wedit tool", "hold Steve 1", "leftclick Steve", "Steve /wedit nudge 1", "Steve /wedit undo",
                "Steve /wedit redo", "Steve /wedit undo", "Steve /wedit link npc:guard", "Steve /wedit confirm");
            assertTrue(out.contains("[Steve inventory] Waxed Transform Editor (45 slots): 4:COMPASS \"Editing: npc:lamp\""), out);
            assertTrue(out.contains("[Steve actionbar] Editor: rotation / y"), out);
            assertTrue(out.contains("[Steve] Transform revision 1 saved."), out);
            var moves = java.util.regex.Pattern.compile("TeleportEntity id=\\d+ (.+?) pitch").matcher(out).results().map(m -> m.group(1)).toList();
            // Read in order: the start, the first click, the Z nudge from 0.5 to 1.5, the grid
            // aligning 0.75 to 1, one more Z step to 2, and a yaw of -90 that undo, redo and undo
            // switch off, on and off.
            assertEquals(List.of("0.5 64 0.5 yaw=-0.0", "0.75 64 0.5 yaw=-0.0", "0.75 64 1.5 yaw=-0.0", "1 64 1.5 yaw=-0.0",
                "1 64 2 yaw=-0.0", "1 64 2 yaw=-90.0", "1 64 2 yaw=-0.0", "1 64 2 yaw=-90.0", "1 64 2 yaw=-0.0"), moves);
            File file = s.data("WaxedCore/transforms/layout.yml");
            String saved = Files.readString(file.toPath());
            Map<String, Object> layout = new Yaml().load(saved);
            assertEquals(1, layout.get("revision"));
            Map<?, ?> lamp = ((List<Map<?, ?>>) layout.get("nodes")).stream().filter(n -> n.get("id").equals("npc:lamp")).findFirst().orElseThrow();
            assertEquals("npc:guard", lamp.get("parent"));
            // Values are stored as strings. After linking, the position is relative to npc:guard:
            // (1-0.5, 64-64, 2-0.5) = (0.5, 0, 1.5), followed by the rotation values and a unit
            // scale.
            assertEquals(List.of("0.5", "0.0", "1.5", "0.0", "0.0", "0.0", "1.0", "1.0", "1.0", "1.0"), lamp.get("transform"));
            // The second session moves the lamp in preview and then cancels, so the saved layout
            // must stay byte for byte the same.
            out = s.run("wait 5", "Steve /wedit npc:lamp", "Steve /wedit unlink", "Steve /wedit nudge 1", "Steve /wedit cancel", "wait 5");
            assertTrue(out.contains("1.25 64 2"), out);
            // After the discard, the lamp is shown again at its saved position.
            assertTrue(out.substring(out.indexOf("[Steve] Preview discarded")).contains("MANNEQUIN 1 64 2"), out);
            assertEquals(saved, Files.readString(file.toPath()));
        }
    }

    @Test void graphCommandListsTheTransformGraph() {
        try (var s = new StandIn(folder)) {
            var steve = s.op("Steve");
            s.run("Steve /npc create guard", "Steve /hologram create sign", "wait 5");
            // No node has been committed yet, so the graph is empty at revision 0.
            assertTrue(s.run("Steve /wgraph").contains("[Steve] Transform graph | revision 0\n[Steve] Click an object to edit."));
            var graph = s.server.getServicesManager().load(GraphRuntime.class);
            var guard = ObjectId.parse("npc:guard");
            var sign = ObjectId.parse("hologram:sign");
            UUID world = steve.getWorld().getUID();
            // The commit is made against revision 0, with sign as a child of guard that sits 2.5
            // blocks above it.
            graph.commit(0, Map.of(
                guard, new TransformGraph.Node(guard, world, new Transform(new Vec3(0.5, 64, 0.5), Rotation.IDENTITY, Vec3.ONE), null, Transform.Inheritance.ALL),
                sign, new TransformGraph.Node(sign, world, new Transform(new Vec3(0, 2.5, 0), Rotation.IDENTITY, Vec3.ONE), guard, Transform.Inheritance.ALL)))
                .toCompletableFuture().join();
            String out = s.run("Steve /wgraph", "wait 3");
            assertTrue(out.contains("[Steve] Transform graph | revision 1\n[Steve] hologram:sign <- npc:guard\n[Steve] npc:guard <- WORLD\n"
                + "[Steve] Click an object to edit. /wedit <address>"), out);
            // The sign renders at guard's 64 plus 2.5, which gives 66.5.
            assertTrue(out.contains("TEXT_DISPLAY 0.5 66.5 0.5"), out);
            // /waxedgraph must print the same lines; skip(1) drops the echoed command line.
            assertEquals(out.lines().filter(l -> l.startsWith("[Steve] ")).toList(), s.run("Steve /waxedgraph").lines().skip(1).toList());
        }
    }

    @Test void coreServicesServeOtherPlugins() {
        try (var s = new StandIn(folder)) {
            var steve = s.op("Steve");
            s.run("Steve /npc create guard", "Steve /hologram create sign", "wait 5");
            var services = s.server.getServicesManager();
            // WaxedKeyHolo resolves to the same module object as WaxedHolograms.
            assertSame(ModuleRegistry.find("WaxedHolograms"), ModuleRegistry.find("WaxedKeyHolo"));
            assertTrue(services.load(ModuleRegistry.class) != null && ModuleRegistry.enabled("WaxedNPC"));

            var actors = services.load(SceneActors.class);
            List<String> applied = new CopyOnWriteArrayList<>();
            actors.register("shop", new SceneActors.Provider() {
                @Override public Set<String> ids() { return Set.of("stall"); }
                @Override public void validate(String id, String action, List<String> arguments) {}
                @Override public SceneActors.Actor open(Player viewer, String id) {
                    return new SceneActors.Actor() {
                        @Override public void apply(String action, List<String> arguments) { applied.add(viewer.getName() + " " + id + " " + action); }
                        @Override public void close() { applied.add("closed"); }
                    };
                }
            });
            // Registered provider ids appear as "shop:stall" next to the addresses of built-in
            // objects.
            assertTrue(actors.addresses().containsAll(List.of("npc:guard", "shop:stall")), actors.addresses().toString());
            var actor = actors.open(steve, "shop:stall");
            actor.apply("open", List.of());
            // An open actor holds its address, so a reserve on it is refused until the actor
            // closes.
            assertThrows(IllegalStateException.class, () -> actors.reserve("shop:stall"));
            actor.close();
            actors.reserve("shop:stall").close();
            // The reserve handle closes without opening an actor, so "closed" appears only once.
            assertEquals(List.of("Steve stall open", "closed"), applied);

            var diagnostics = services.load(Diagnostics.class);
            // A registered source shows up in doctor, in inspect, and in tab completion for "waxed
            // inspect".
            diagnostics.register("shop", new Diagnostics.Source() {
                @Override public Map<String, String> summary() { return Map.of("stalls", "1"); }
                @Override public Map<String, String> inspect(String id) { return Map.of("owner", id + "-keeper"); }
                @Override public Set<String> ids() { return Set.of("stall"); }
            });
            String out = s.run("Steve /waxed doctor", "Steve /waxed inspect shop:stall");
            assertTrue(out.contains("[Steve] shop:\n[Steve]   stalls: 1") && out.contains("[Steve]   owner: stall-keeper"), out);
            assertEquals(List.of("shop:stall"), s.server.complete(steve, "waxed inspect sh"));

            var graph = services.load(GraphRuntime.class);
            var base = actors.snapshot("hologram:sign");
            // A transient move changes the resolved and rendered position without committing a
            // graph revision.
            graph.moveTransient("hologram:sign", new RenderTransform(base.world(), new Transform(new Vec3(3, 64, 0.5), Rotation.IDENTITY, Vec3.ONE)));
            assertEquals(new Vec3(3, 64, 0.5), graph.resolve("hologram:sign", base).transform().position());
            out = s.run("wait 2");
            assertTrue(out.contains(" 3 64 0.5"), out);
            graph.clearTransient("hologram:sign");
            // Clearing the transient move makes resolve hand back the base snapshot unchanged.
            assertEquals(base, graph.resolve("hologram:sign", base));
            assertTrue(s.run("wait 2").contains(" 0.5 64 0.5"));

            var hitboxes = services.load(HitboxRuntime.class);
            assertNull(hitboxes.definition("npc:guard"));
            // No hitbox is defined for the guard, so the NPC default height of 1.8 applies.
            assertEquals(1.8, hitboxes.defaults("npc:guard").size().y(), 1e-9);
            var scenes = services.load(WaxedSceneApi.class);
            // Playing an unknown scene completes unsuccessfully after a tick instead of throwing.
            var played = scenes.play("missing", steve).toCompletableFuture();
            s.run("wait 1");
            assertFalse(played.join().successful());
            assertTrue(scenes.scenes().isEmpty());
            assertNotNull(services.load(TriggerRuntime.class));
            var editor = services.load(TransformEditor.class);
            editor.open(steve, "npc:guard");
            assertTrue(s.output().contains("[Steve inventory] Waxed Transform Editor (45 slots): 4:COMPASS \"Editing: npc:guard\""));
            // A second open for the same player and object is refused while the first session is
            // still open.
            assertThrows(IllegalArgumentException.class, () -> editor.open(steve, "npc:guard"));
        }
    }
}
