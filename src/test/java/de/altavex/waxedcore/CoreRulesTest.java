/*
 * Tests the core building blocks, mostly directly and without a server: the per-name YAML store,
 * rotation and transform maths, the action engine, conditions driving a state machine and property
 * layers, component hosting, grid path finding, camera consent and the async cache. Two tests go
 * through StandIn instead, to check command permission and usage messages and the transform
 * editor's rollback and its refusal of stale saves. Each test builds its own objects, so no state
 * carries from one test to the next.
 */
package de.altavex.waxedcore;

import static de.altavex.waxedstudio.StandIn.count;
import static de.altavex.waxedstudio.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.altavex.waxedcore.action.ActionEngine;
import de.altavex.waxedcore.api.ObjectId;
import de.altavex.waxedcore.api.OperationResult;
import de.altavex.waxedcore.cache.AsyncCache;
import de.altavex.waxedcore.component.Component;
import de.altavex.waxedcore.component.ComponentHost;
import de.altavex.waxedcore.condition.ConditionEngine;
import de.altavex.waxedcore.navigation.WalkGrid;
import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.scene.CameraConsent;
import de.altavex.waxedcore.state.PropertyLayers;
import de.altavex.waxedcore.state.StateMachine;
import de.altavex.waxedcore.transform.GridSnap;
import de.altavex.waxedcore.transform.RenderTransform;
import de.altavex.waxedcore.transform.Rotation;
import de.altavex.waxedcore.transform.Transform;
import de.altavex.waxedcore.transform.Vec3;
import de.altavex.waxedstudio.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreRulesTest {
    @TempDir File folder;

    /**
     * Stores an Integer under the single key "count"; decode casts that value back to Integer.
     */
    private static final AsyncYamlStore.Codec<Integer> COUNT = new AsyncYamlStore.Codec<>() {
        @Override public Map<String, Object> encode(Integer value) { return Map.of("count", value); }
        @Override public Integer decode(Map<String, Object> raw) { return (Integer) raw.get("count"); }
    };

    @Test void asyncYamlStoreNotFoundDeleteAndConcurrentUpdates() throws Exception {
        var dir = folder.toPath().resolve("counts");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("broken.yml"), "count: [unclosed");
        try (var store = new AsyncYamlStore<>(dir, COUNT)) {
            // ready() completes once the files present at start have been loaded.
            store.ready().join();
            var missing = assertThrows(IllegalArgumentException.class, () -> store.get("visits"));
            assertEquals("Not found: visits", missing.getMessage());
            // The broken file is kept as a load error under its name, not as a value.
            assertTrue(store.errors().containsKey("broken"));
            // A name whose file failed to load cannot be updated, and its file stays as it was.
            assertThrows(CompletionException.class, () -> store.update("broken", old -> 1).join());
            assertEquals("count: [unclosed", Files.readString(dir.resolve("broken.yml")));
            // A name that would leave the store directory is refused.
            assertThrows(CompletionException.class, () -> store.update("../escape", old -> 1).join());

            // Fifty updates run in parallel, each reading the old value and adding one; reaching
            // 50 shows that no update was lost.
            var updates = IntStream.range(0, 50).parallel()
                .mapToObj(i -> store.update("visits", old -> old == null ? 1 : old + 1).toCompletableFuture()).toList();
            CompletableFuture.allOf(updates.toArray(CompletableFuture[]::new)).join();
            assertEquals(50, store.get("visits"));
            assertEquals("count: 50", Files.readString(dir.resolve("visits.yml")).strip());

            // An update that returns null deletes both the entry and its file.
            assertEquals(null, store.update("visits", old -> null).join());
            assertFalse(Files.exists(dir.resolve("visits.yml")));
            assertThrows(IllegalArgumentException.class, () -> store.get("visits"));
            assertEquals(Set.of(), store.names());
        }
        try (var reopened = new AsyncYamlStore<>(dir, COUNT)) {
            reopened.ready().join();
            // Reopening proves the delete was persisted; broken.yml is still on disk but is not
            // listed among the names.
            assertEquals(Set.of(), reopened.names());
        }
    }

    @Test void rotationAndVectorMathsThroughTransforms() {
        // Minecraft yaw 90 faces -X; pitch 30 looks down.
        var server = new org.bukkit.craftbukkit.CraftServer(folder);
        var world = server.getWorld("world");
        var render = RenderTransform.of(new Location(world, 1, 2, 3, 90, 30), 2);
        // Yaw 90 turns +Z toward -X and pitch 30 tilts it down, which gives (-cos 30, -sin 30, 0)
        // = (-0.866, -0.5, 0).
        Vec3 forward = render.transform().rotation().apply(new Vec3(0, 0, 1));
        assertEquals(-Math.cos(Math.toRadians(30)), forward.x(), 1e-9);
        assertEquals(-0.5, forward.y(), 1e-9);
        assertEquals(0, forward.z(), 1e-9);
        Location back = render.location();
        assertEquals(90, back.getYaw(), 1e-4);
        assertEquals(30, back.getPitch(), 1e-4);
        // The transform survives a round trip through its argument strings.
        assertEquals(render.transform(), RenderTransform.parse(render.arguments()));

        // Scale, then rotate, then translate; inverse undoes it.
        var parent = new Transform(new Vec3(10, 0, 0), Rotation.yaw(90), new Vec3(2, 2, 2));
        // Scale first: (1,0,0) becomes (2,0,0); yaw 90 then turns it to (0,0,-2); adding (10,0,0)
        // gives (10,0,-2).
        assertVec(new Vec3(10, 0, -2), parent.apply(new Vec3(1, 0, 0)));
        assertVec(new Vec3(1, 2, 3), parent.inverse(parent.apply(new Vec3(1, 2, 3))));
        var child = new Transform(new Vec3(1, 0, 0), Rotation.yaw(90), Vec3.ONE);
        // With full inheritance, the child position (1,0,0) goes through the parent, the two yaws
        // add up to 180, and the scales multiply to 2.
        var all = parent.compose(child, Transform.Inheritance.ALL);
        assertVec(new Vec3(10, 0, -2), all.position());
        assertVec(new Vec3(-1, 0, 0), all.rotation().apply(new Vec3(1, 0, 0)));
        assertVec(new Vec3(2, 2, 2), all.scale());
        var positionOnly = parent.compose(child, new Transform.Inheritance(true, false, false));
        // Position-only inheritance adds the parent's translation but neither its rotation nor its
        // scale: 10+1 gives 11.
        assertVec(new Vec3(11, 0, 0), positionOnly.position());
        assertEquals(child.rotation(), positionOnly.rotation());
        // Without position inheritance the child keeps its own position.
        assertVec(new Vec3(1, 0, 0), parent.compose(child, new Transform.Inheritance(false, true, true)).position());
        var stretched = new Transform(Vec3.ZERO, Rotation.IDENTITY, new Vec3(1, 2, 1));
        // A non-uniform parent scale with scale inheritance is refused for a rotated child;
        // without scale inheritance the same compose is allowed.
        assertThrows(IllegalArgumentException.class, () -> stretched.compose(child, Transform.Inheritance.ALL));
        assertVec(new Vec3(1, 0, 0), stretched.compose(child, new Transform.Inheritance(true, true, false)).position());
        // A rotation times its inverse leaves a vector unchanged.
        assertVec(new Vec3(1, 0, 0), RenderTransform.axis('x', 90).inverse().multiply(RenderTransform.axis('x', 90)).apply(new Vec3(1, 0, 0)));

        // Editor limits and snapping.
        assertThrows(IllegalArgumentException.class, () -> new Transform(Vec3.ZERO, Rotation.IDENTITY, new Vec3(1, 0, 1)));
        var args = new ArrayList<>(render.arguments());
        // A NaN at one place in the argument list is refused, and so is a list cut to nine values.
        args.set(7, "NaN");
        assertThrows(IllegalArgumentException.class, () -> RenderTransform.parse(args));
        assertThrows(IllegalArgumentException.class, () -> RenderTransform.parse(args.subList(0, 9)));
        // The pitched, scaled render transform is refused for a humanoid, while a plain yaw of 45
        // with unit scale is accepted.
        assertThrows(IllegalArgumentException.class, () -> RenderTransform.humanoid(render.transform()));
        RenderTransform.humanoid(new Transform(Vec3.ZERO, Rotation.yaw(45), Vec3.ONE));
        // Each component goes to the nearest multiple of 0.5, with halves rounding up: 1.25 to
        // 1.5, -0.25 to 0, and -0.6 to -0.5.
        assertEquals(new Vec3(1.5, 0, -0.5), GridSnap.align(new Vec3(1.25, -0.25, -0.6), 0.5));
        // Two steps of 0.5 along Y add 1, and X snaps from 1.4 to 1.5.
        assertEquals(new Vec3(1.5, 1, 0), GridSnap.move(new Vec3(1.4, 0.1, 0), 'y', 2, 0.5));
        server.stop();
    }

    private static void assertVec(Vec3 expected, Vec3 actual) {
        // Squared length under 1e-12 means the vectors agree within 1e-6.
        assertTrue(expected.subtract(actual).lengthSquared() < 1e-12, expected + " != " + actual);
    }

    @Test void commandPermissionAndUsageErrors() {
        try (var s = new StandIn(folder)) {
            var alex = s.op("Alex");
            // Making Alex an operator and then removing it leaves him joined but without
            // permissions.
            alex.setOp(false);
            String denied = "I'm sorry, but you do not have permission to perform this command.";
            String out = s.run("Alex /waxed doctor", "Alex /wedit npc:guard", "Alex /wgraph");
            // Each of the three commands gives the standard permission-denied message.
            assertEquals(3, count(out, denied), out);
            alex.setPermission("waxed.admin.doctor", true);
            out = s.run("Alex /waxed inspect npc:guard", "Alex /waxed");
            // With only the doctor permission, inspect is refused and the help lists doctor alone.
            assertTrue(out.contains("[Alex] No permission.\n> Alex /waxed\n[Alex] /waxed doctor"), out);
            assertFalse(out.contains("/waxed inspect <"), out);
            assertEquals(List.of("doctor", "help"), s.server.complete(alex, "waxed "));

            s.op("Steve");
            // Each step breaks one usage rule. The unprefixed "/wedit npc:guard" runs as the
            // console, "nudge 5000" is out of bounds, snap gets two values, and the last open
            // comes while a session is already open.
            out = s.run("Steve /npc create guard", "wait 5", "Steve /waxed inspect", "Steve /waxed doctor now", "Steve /waxed inspect a b",
                "Steve /waxed fix", "Steve /wedit nudge 1", "Steve /wedit npc:guard extra", "/wedit npc:guard", "Steve /wedit npc:guard",
                "Steve /wedit nudge", "Steve /wedit nudge 5000", "Steve /wedit snap 1 2", "Steve /wedit redo", "Steve /wedit npc:guard");
            has(out, "[Steve] Use /waxed inspect <npc:id|hologram:id|model:id>\n> Steve /waxed doctor now\n[Steve] Use /waxed doctor\n"
                    + "> Steve /waxed inspect a b\n[Steve] Use /waxed inspect <npc:id|hologram:id|model:id>",
                    "[Steve] Unknown command. Use /waxed help.",
                    "> Steve /wedit nudge 1\n[Steve] Editor: Use /wedit <npc:id|hologram:id|model:id>",
                    "[Steve] Editor: Use one object address", "[Console] Editor requires an in-game player", "[Steve] Editor: Specify steps",
                    "[Steve] Editor: Steps must be finite and bounded", "[Steve] Editor: Specify position, rotation and scale step sizes",
                    "[Steve] Editor: Nothing to redo",
                    "[Steve] Editor: Confirm or cancel your current edit first");
        }
    }

    @Test void editorRollsBackRejectedEditsAndRefusesStaleSaves() throws Exception {
        try (var s = new StandIn(folder)) {
            s.op("Steve");
            s.op("Alex");
            s.run("Steve /npc create guard", "Steve /hologram create sign", "wait 5");
            // Steve and Alex edit at the same time. Scale nudged by 2 with step 10 leaves 0.1..16
            // and is rolled back, so undo finds nothing. Linking guard to itself makes a cycle,
            // and inherit before any link is refused. Nudging by -1 with step 0.5 is then saved as
            // revision 1.
            String out = s.until("saved.", "Steve /wedit npc:guard", "Alex /wedit hologram:sign", "Steve /wedit mode rotation", "Steve /wedit axis x",
                "Steve /wedit menu", "Steve /wedit mode scale", "Steve /wedit snap 1 1 10", "Steve /wedit nudge 2", "Steve /wedit undo",
                "Steve /wedit link npc:guard", "Steve /wedit inherit true true true", "Steve /wedit snap 1 1 0.5", "Steve /wedit nudge -1", "Steve /wedit confirm");
            has(out, "10:GRAY_DYE \"X axis\", 11:LIME_WOOL \"Selected: Y axis\"", "[Steve] Editor: Scale must be 0.1..16",
                    "[Steve] Editor: Nothing to undo", "[Steve] Editor: Cycle or missing parent in graph", "[Steve] Editor: Link a parent first", "[Steve] Transform revision 1 saved.");
            // Alex's session opened before Steve saved, so the save is refused as stale and the
            // preview is kept.
            out = s.until("Save failed", "Alex /wedit nudge 1", "Alex /wedit confirm");
            assertTrue(out.contains("[Alex] Save failed; preview retained: "), out);
            assertTrue(out.contains("Graph changed by another editor; reopen and retry"), out);
            assertTrue(s.run("Alex /wedit cancel").contains("[Alex] Preview discarded"));
            String saved = Files.readString(s.data("WaxedCore/transforms/layout.yml").toPath());
            // The file still holds Steve's revision, with 0.5 as the saved scale entry.
            assertTrue(saved.contains("revision: 1") && saved.contains("- '0.5'\n  - '64.0'\n  - '0.5'\n  - '0.0'\n  - '0.0'\n  - '0.0'\n  - '1.0'\n  - '0.5'"), saved);
        }
    }

    @Test void actionEngineRunsRegisteredExtensionsInOrderAndStopsAtFailure() throws Exception {
        var engine = new ActionEngine();
        List<String> ran = new CopyOnWriteArrayList<>();
        ActionEngine.Handler say = new ActionEngine.Handler() {
            @Override public void validate(ActionEngine.Action action) {
                if (!action.arguments().containsKey("text")) throw new IllegalArgumentException("text required");
            }
            @Override public CompletableFuture<OperationResult> execute(ActionEngine.Action action, ActionEngine.Context context) {
                ran.add(context.object() + " says " + action.arguments().get("text"));
                return CompletableFuture.completedFuture(OperationResult.success(1));
            }
        };
        // The returned handle unregisters the handler when closed.
        var sayHandle = engine.register("waxed:say", say);
        engine.register("waxed:fail", new ActionEngine.Handler() {
            @Override public void validate(ActionEngine.Action action) {}
            @Override public CompletableFuture<OperationResult> execute(ActionEngine.Action action, ActionEngine.Context context) {
                // The thrown exception becomes a failure result carrying its message, "broken
                // IDLE".
                throw new IllegalStateException("broken " + context.snapshot().get("state"));
            }
        });
        var context = new ActionEngine.Context(ObjectId.parse("npc:guard"), UUID.randomUUID(), Map.of("state", "IDLE"));
        var hi = new ActionEngine.Action("waxed:say", Map.of("text", "hi"));
        // The run stops at the failing action, so the second "hi" never runs.
        var result = engine.execute(List.of(hi, new ActionEngine.Action("waxed:fail", Map.of()), hi), context).toCompletableFuture().join();
        assertEquals(OperationResult.failure("broken IDLE"), result);
        assertEquals(List.of("npc:guard says hi"), ran);
        assertEquals("Completed", engine.execute(List.of(), context).toCompletableFuture().join().message());
        // The whole list is validated before anything runs: a missing "text" or an unknown type
        // throws at once, and nothing is added to ran.
        assertThrows(IllegalArgumentException.class, () -> engine.execute(List.of(hi, new ActionEngine.Action("waxed:say", Map.of())), context));
        assertThrows(IllegalArgumentException.class, () -> engine.execute(List.of(hi, new ActionEngine.Action("waxed:sing", Map.of())), context));
        assertEquals(1, ran.size());
        // A name in another form is refused, and so is a second registration under a taken name.
        assertThrows(IllegalArgumentException.class, () -> engine.register("Say", say));
        assertThrows(IllegalArgumentException.class, () -> engine.register("waxed:say", say));
        sayHandle.close();
        assertThrows(IllegalArgumentException.class, () -> engine.execute(List.of(hi), context));
    }

    @Test void stateMachineFollowsConditionsAndWritesPropertyLayers() throws Exception {
        var conditions = new ConditionEngine();
        conditions.register("health", ConditionEngine.Type.NUMBER, c -> (Number) c.facts().get("health"));
        conditions.register("name", ConditionEngine.Type.STRING, c -> (String) c.facts().get("name"));
        var layers = new PropertyLayers();
        AtomicInteger stops = new AtomicInteger();
        List<String> changes = new ArrayList<>();
        // The stop callback counts the state changes; the change listener records each one as
        // "from>to".
        var machine = new StateMachine("guard", conditions, layers, stops::incrementAndGet, (from, to) -> changes.add(from + ">" + to));
        machine.define(new StateMachine.State("IDLE", Map.of("pose", "standing")));
        machine.define(new StateMachine.State("HURT", Map.of("pose", "crouching")));
        machine.transition(new StateMachine.Transition("IDLE", "HURT", List.of(
            new ConditionEngine.Condition("health", ConditionEngine.Operator.LT, 5),
            new ConditionEngine.Condition("name", ConditionEngine.Operator.CONTAINS, "Ste"))));
        assertThrows(IllegalArgumentException.class, () -> machine.transition(new StateMachine.Transition("IDLE", "GONE", List.of())));
        machine.set("IDLE");
        // Setting the current state again is no change: it is neither recorded nor counted.
        machine.set("IDLE");
        // Once a state has been set, no more states can be defined.
        assertThrows(IllegalStateException.class, () -> machine.define(new StateMachine.State("IDLE", Map.of())));
        UUID steve = UUID.randomUUID();
        // 5.0 is not less than 5, so the move to HURT does not happen.
        assertFalse(machine.evaluate(new ConditionEngine.Context(steve, Map.of("health", 5.0, "name", "Steve"))));
        // Without a name fact the CONTAINS condition fails.
        assertFalse(machine.evaluate(new ConditionEngine.Context(steve, Map.of("health", 3))));
        assertTrue(machine.evaluate(new ConditionEngine.Context(steve, Map.of("health", 4.5, "name", "Steve"))));
        assertEquals("HURT", machine.current());
        assertEquals(List.of("null>IDLE", "IDLE>HURT"), changes);
        assertEquals(2, stops.get());

        // The state's properties are written for every viewer; a random viewer also reads
        // "crouching".
        assertEquals("crouching", layers.get(steve, "pose").orElseThrow());
        // A PLAYER-layer value for Steve, owned by "wand", overrides the state's value.
        layers.set(steve, PropertyLayers.Layer.PLAYER, "wand", "pose", "waving", false);
        assertEquals("waving", layers.get(steve, "pose").orElseThrow());
        assertEquals("crouching", layers.get(UUID.randomUUID(), "pose").orElseThrow());
        // Another owner may not set the same key on the same layer for the same viewer.
        assertThrows(IllegalStateException.class, () -> layers.set(steve, PropertyLayers.Layer.PLAYER, "other", "pose", "x", false));
        layers.forgetViewer(steve);
        layers.removeOwner("guard");
        // Forgetting the viewer drops the PLAYER value, and removing the machine's owner drops the
        // state value, so nothing is left.
        assertTrue(layers.get(steve, "pose").isEmpty());
    }

    @Test void componentHostTicksOnItsIntervalAndRoutesEvents() {
        List<String> calls = new ArrayList<>();
        List<RuntimeException> errors = new ArrayList<>();
        // Exceptions thrown by components go to this sink instead of up to the caller.
        var host = new ComponentHost(ObjectId.parse("model:cube"), errors::add);
        host.attach("spin", new Component() {
            @Override public Set<Event> events() { return Set.of(Event.INTERACT); }
            @Override public long intervalTicks() { return 20; }
            @Override public void onTick(Context c) { calls.add("tick " + c.tick()); }
            @Override public void onEvent(Event e, Context c) { calls.add(e + " " + c.viewer()); throw new IllegalStateException("spin failed"); }
            @Override public void onDetach(Context c) { calls.add("detach"); }
            @Override public void onDestroy(Context c) { calls.add("destroy " + c.object()); }
        }, 100, Map.of());
        host.attach("still", new Component() {}, 100, Map.of());
        assertThrows(IllegalArgumentException.class, () -> host.attach("spin", new Component() {}, 100, Map.of()));
        // A component whose onAttach throws is not kept; names shows only spin and still.
        assertThrows(IllegalStateException.class, () -> host.attach("bad", new Component() {
            @Override public void onAttach(Context c) { throw new IllegalStateException("no"); }
        }, 100, Map.of()));
        assertEquals(Set.of("spin", "still"), host.names());
        // Attached at tick 100 with interval 20: 119 is too early, 125 runs, 140 is only 15 after
        // 125, and 145 runs.
        for (long tick : new long[]{119, 125, 140, 145}) host.tick(tick, Map.of());
        UUID viewer = new UUID(0, 7);
        // SPAWN is not among spin's events, so it is not delivered.
        host.event(Component.Event.SPAWN, 146, viewer, Map.of());
        // The throw from onEvent reaches the error sink, and the call returns normally.
        host.event(Component.Event.INTERACT, 146, viewer, Map.of());
        host.destroy(150, Map.of());
        // The second destroy does nothing; detach and destroy each appear once.
        host.destroy(151, Map.of());
        assertEquals(List.of("tick 125", "tick 145", "INTERACT " + viewer, "detach", "destroy model:cube"), calls);
        assertEquals("spin failed", errors.getFirst().getMessage());
        // Nothing can be attached after destroy.
        assertThrows(IllegalStateException.class, () -> host.attach("late", new Component() {}, 160, Map.of()));
    }

    @Test void walkGridFindsClimbableShortestPaths() {
        Set<WalkGrid.Cell> cells = new HashSet<>();
        for (int x = 0; x <= 4; x++) cells.add(new WalkGrid.Cell(x, 0, 0));
        cells.add(new WalkGrid.Cell(2, 2, 1));
        cells.add(new WalkGrid.Cell(3, 1, 1));
        cells.add(new WalkGrid.Cell(4, 5, 1));
        var grid = new WalkGrid(cells);
        var start = new WalkGrid.Cell(0, 0, 0);
        // The path leaves out the start, walks along the floor, and ends with one step up onto the
        // goal.
        assertEquals(List.of(new WalkGrid.Cell(1, 0, 0), new WalkGrid.Cell(2, 0, 0), new WalkGrid.Cell(3, 0, 0), new WalkGrid.Cell(3, 1, 1)),
            grid.path(start, new WalkGrid.Cell(3, 1, 1), 100));
        // Two up is too high a step, so the way goes round by single steps; five up is out of reach
        // and the closest reachable cell comes back instead.
        assertEquals(List.of(new WalkGrid.Cell(3, 0, 0), new WalkGrid.Cell(3, 1, 1), new WalkGrid.Cell(2, 2, 1)),
            grid.path(new WalkGrid.Cell(2, 0, 0), new WalkGrid.Cell(2, 2, 1), 100));
        assertEquals(new WalkGrid.Cell(3, 1, 1), grid.path(start, new WalkGrid.Cell(4, 5, 1), 100).getLast());
        assertEquals(List.of(), grid.path(start, start, 100));
        // A search limit of 0 gives no path.
        assertEquals(List.of(), grid.path(start, new WalkGrid.Cell(4, 0, 0), 0));
        assertEquals(4, grid.path(start, new WalkGrid.Cell(4, 0, 0), 100).size());
        // Turning from 350 toward 10 by at most 30 takes the short way across 360 and ends at 370,
        // which is not wrapped back to 10.
        assertEquals(370f, WalkGrid.turn(350, 10, 30));
    }

    @Test void cameraConsentNeedsOptInAndRestoresOnce() {
        var consent = new CameraConsent();
        UUID viewer = UUID.randomUUID();
        AtomicInteger restored = new AtomicInteger();
        // begin is refused until the viewer opts in.
        assertThrows(IllegalStateException.class, () -> consent.begin(viewer, restored::incrementAndGet));
        consent.optIn(viewer);
        consent.begin(viewer, restored::incrementAndGet);
        // A second begin while one is active is refused.
        assertThrows(IllegalStateException.class, () -> consent.begin(viewer, restored::incrementAndGet));
        consent.revoke(viewer);
        consent.end(viewer);
        // Revoking during an active session and then ending it restores once.
        assertEquals(1, restored.get());
        // Revoke also clears the opt-in, so a later begin is refused.
        assertFalse(consent.allowed(viewer));
        assertThrows(IllegalStateException.class, () -> consent.begin(viewer, restored::incrementAndGet));
    }

    @Test void asyncCacheCoalescesLoadsExpiresAndEvicts() {
        AtomicLong clock = new AtomicLong();
        AtomicInteger loads = new AtomicInteger();
        // Holds at most two entries; an entry expires 100 clock units after loading, read from the
        // given clock.
        var cache = new AsyncCache<String, String>(2, 100, clock::get);
        var pending = new CompletableFuture<String>();
        var first = cache.get("steve", () -> { loads.incrementAndGet(); return pending; }).toCompletableFuture();
        // Both gets arrive while the first load is pending and share it; loads stays at 1.
        var second = cache.get("steve", () -> { loads.incrementAndGet(); return pending; }).toCompletableFuture();
        pending.complete("skin-1");
        assertEquals("skin-1", first.join());
        assertEquals("skin-1", second.join());
        // Before expiry the cached value is returned and the new loader is not called.
        assertEquals("skin-1", cache.get("steve", () -> CompletableFuture.completedFuture("skin-2")).toCompletableFuture().join());
        assertEquals(1, loads.get());
        clock.set(100);
        // At clock 100 the entry has expired, so the loader runs and gives "skin-2".
        assertEquals("skin-2", cache.get("steve", () -> CompletableFuture.completedFuture("skin-2")).toCompletableFuture().join());
        // A load that completes with null fails the future.
        assertThrows(CompletionException.class, () -> cache.get("ghost", () -> CompletableFuture.completedFuture(null)).toCompletableFuture().join());
        cache.get("alex", () -> CompletableFuture.completedFuture("a")).toCompletableFuture().join();
        cache.get("zoe", () -> CompletableFuture.completedFuture("z")).toCompletableFuture().join();
        // Adding alex and zoe goes past two entries, so one is evicted.
        assertEquals(2, cache.size());
        // steve was the one evicted, so its loader runs again and gives "z2".
        assertEquals("z2", cache.get("steve", () -> CompletableFuture.completedFuture("z2")).toCompletableFuture().join());
        var open = cache.get("late", CompletableFuture::new).toCompletableFuture();
        cache.close();
        // Closing the cache fails loads that are still pending.
        assertThrows(CompletionException.class, open::join);
    }
}
