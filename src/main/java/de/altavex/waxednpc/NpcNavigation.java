/*
 * Keeps one Movement per NPC id, each driven by its own repeating global task that ends itself
 * once the map holds a different entry or the plugin's recording base for that id has changed.
 * Each tick either queues a path search, which runs on the region scheduler for the NPC's position
 * and hands its result back under the Movement's lock, or steps the NPC along the current path and
 * reports the move to the plugin. The command handler creates or stops movements, start replaces
 * any earlier movement for the same id, and close drops them all together with the scheduler.
 */
package de.altavex.waxednpc;

import de.altavex.waxedcore.bukkit.WaxedScheduler;
import de.altavex.waxedcore.command.TabHints;
import de.altavex.waxedcore.navigation.WalkGrid;
import de.altavex.waxedcore.scheduler.TaskScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Transient NPC movement: random walks around the spot where they started, and following a
 * player. Nothing is saved, so a restart, a rebuilt NPC or movement stop ends it. Paths are found
 * with WalkGrid over the walkable cells around the NPC, and the NPC steps along them once per tick.
 */
final class NpcNavigation {
    /** Cells searched around the NPC: this many blocks to each side and up or down. */
    private static final int GRID_RADIUS = 12;
    /**
     * Vertical reach of the search, so together with GRID_RADIUS the grid covers 25 by 25 by 7
     * candidate cells.
     */
    private static final int GRID_HEIGHT = 3;
    /**
     * Passed to WalkGrid.path as its limit for each search.
     */
    private static final int PATH_BUDGET = 800;
    /**
     * A wander goal lies 2 to 8 blocks from home, because tick draws 2 plus a random part below 6.
     */
    private static final double WANDER_RADIUS = 8D;
    /**
     * Blocks moved per tick; at 20 ticks a second a walker covers 2 blocks a second and a follower
     * 4.
     */
    private static final double WALK_SPEED = 0.1D;
    private static final double FOLLOW_SPEED = 0.2D;
    /** A follower stops this close to its player, and replans when the player moves this far. */
    private static final double FOLLOW_DISTANCE = 2.5D;
    private static final double FOLLOW_REPLAN = 3D;
    /**
     * The turn step handed to WalkGrid.turn on each tick that has a heading.
     */
    private static final float TURN_PER_TICK = 30F;

    private enum Mode { RANDOM_WALK, FOLLOW }

    /**
     * Per-run state shared by the tick task and the planning callback; path, index, pause,
     * planning and goal are changed under this instance's lock.
     */
    private static final class Movement {
        final String id;
        final PacketNpc npc;
        final Mode mode;
        /**
         * Null for a random walk.
         */
        final UUID target;
        /**
         * Captured once at creation, so wander goals stay around the start spot however far the
         * NPC has strayed.
         */
        final Location home;
        TaskScope.Ticket ticket;
        List<Location> path = List.of();
        /**
         * Index of the next waypoint to reach; reaching the path size ends the walk.
         */
        int index;
        /**
         * Counts down ticks: for a walker, the wait before its next stroll; for a follower, the
         * gap before another search.
         */
        int pause;
        /**
         * True while a search is queued, which keeps a second search from starting.
         */
        boolean planning;
        /**
         * The goal of the last search; a follower compares it with the player's position to decide
         * on a replan.
         */
        Location goal;

        Movement(String id, PacketNpc npc, Mode mode, UUID target) {
            this.id = id;
            this.npc = npc;
            this.mode = mode;
            this.target = target;
            this.home = npc.location();
            // A walker waits a second before its first stroll; a follower sets off at once.
            this.pause = mode == Mode.RANDOM_WALK ? 20 : 0;
        }

        synchronized boolean walking() { return index < path.size(); }
    }

    private final WaxedNpcPlugin plugin;
    private final WaxedScheduler scheduler;
    private final Map<String, Movement> movements = new ConcurrentHashMap<>();

    NpcNavigation(WaxedNpcPlugin plugin) {
        this.plugin = plugin;
        this.scheduler = new WaxedScheduler(plugin);
    }

    /**
     * Answers the sender itself in every case and returns true; any sub other than randomwalk or
     * follow is handled as the stop form.
     */
    boolean command(CommandSender sender, String sub, String[] rest) {
        if (!sender.hasPermission("waxednpc.movement") && !sender.hasPermission("waxednpc.admin")) {
            sender.sendMessage("No permission.");
            return true;
        }
        String usage = switch (sub) {
            case "randomwalk" -> "/npc randomwalk <npc> on";
            case "follow" -> "/npc follow <npc> <player>";
            default -> "/npc movement <npc> stop";
        };
        if (rest.length != 2) {
            sender.sendMessage("Usage: " + usage);
            return true;
        }
        String id = rest[0];
        PacketNpc npc = plugin.recordingBase(id);
        if (npc == null) {
            sender.sendMessage("NPC not currently available: " + rest[0]);
            return true;
        }
        String value = rest[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "randomwalk" -> {
                if (value.equals("on")) {
                    start(new Movement(id, npc, Mode.RANDOM_WALK, null));
                    sender.sendMessage("Random walk started for " + id + ".");
                } else sender.sendMessage("Usage: " + usage);
            }
            case "follow" -> {
                Player target = Bukkit.getPlayerExact(rest[1]);
                if (target == null) {
                    sender.sendMessage("Player must be online: " + rest[1]);
                } else if (!target.getWorld().equals(npc.location().getWorld())) {
                    sender.sendMessage("Player must be in the NPC's world.");
                } else {
                    start(new Movement(id, npc, Mode.FOLLOW, target.getUniqueId()));
                    sender.sendMessage(id + " now follows " + target.getName() + ".");
                }
            }
            default -> {
                if (!value.equals("stop")) sender.sendMessage("Usage: " + usage);
                else {
                    // Checked before stopTransient, because the removal would make every stop
                    // report that nothing was running.
                    sender.sendMessage(movements.containsKey(id) ? "Movement stopped for " + id + "."
                            : "No movement running for " + id + ".");
                    stopTransient(id);
                }
            }
        }
        return true;
    }

    /**
     * The first argument offers NPC ids, the second depends on the sub, and anything past two gets
     * nothing.
     */
    List<String> complete(String sub, String[] rest) {
        if (rest.length == 1) return new ArrayList<>(plugin.recordingIds());
        if (rest.length != 2) return List.of();
        return switch (sub) {
            case "randomwalk" -> List.of("on");
            case "follow" -> TabHints.players();
            case "movement" -> List.of("stop");
            default -> List.of();
        };
    }

    /** Only while walking a path; a pausing or waiting NPC may turn to players again. */
    boolean moving(String id) {
        Movement movement = movements.get(id);
        return movement != null && movement.walking();
    }

    /**
     * A movement whose ticket is not yet set is still caught, either by start's recheck or by
     * tick's identity check.
     */
    void stopTransient(String id) {
        Movement movement = movements.remove(id);
        if (movement != null && movement.ticket != null) movement.ticket.cancel();
    }

    void close() {
        movements.clear();
        scheduler.close();
    }

    private void start(Movement movement) {
        // Registering first means the old task sees on its next tick that it is no longer current.
        Movement old = movements.put(movement.id, movement);
        if (old != null && old.ticket != null) old.ticket.cancel();
        TaskScope.Ticket ticket = scheduler.global(() -> tick(movement), 1L, 1L);
        synchronized (movement) { movement.ticket = ticket; }
        // If a stop or another start replaced this movement before its ticket existed, nothing
        // else could cancel that ticket, so it is cancelled here.
        if (movements.get(movement.id) != movement) ticket.cancel();
    }

    private void stop(Movement movement) {
        // Removes only this exact movement, so a newer replacement for the same id survives.
        movements.remove(movement.id, movement);
        if (movement.ticket != null) movement.ticket.cancel();
    }

    /** Runs every tick on the global scheduler. A rebuilt or removed NPC ends its movement. */
    private void tick(Movement m) {
        if (movements.get(m.id) != m || plugin.recordingBase(m.id) != m.npc) { stop(m); return; }
        // Playback, combat poses and non-idle poses hold the NPC where it is.
        if (m.npc.movementBlocked()) return;
        if (m.mode == Mode.FOLLOW) {
            Player target = Bukkit.getPlayer(m.target);
            if (target == null || !target.isOnline()) { stop(m); return; }
            Location at = m.npc.location();
            Location player = target.getLocation();
            synchronized (m) {
                // The path is cleared so the NPC stands still and moving reports false until the
                // player gets away again.
                if (!player.getWorld().equals(at.getWorld()) || horizontal(at, player) <= FOLLOW_DISTANCE) {
                    m.path = List.of();
                    m.index = 0;
                    return;
                }
                // Searches run at most every 10 ticks, so an unreachable player costs little.
                if (m.pause > 0) m.pause--;
                // Replans when the path is used up, no goal exists yet, or the player has moved
                // more than 3 blocks from the last goal: with the goal at the player's old spot
                // and the player now 4 blocks from it, a new search is queued.
                boolean replan = !m.walking() || m.goal == null || horizontal(m.goal, player) > FOLLOW_REPLAN;
                if (replan && m.pause == 0 && !m.planning) {
                    plan(m, player);
                    m.pause = 10;
                }
            }
            // Called outside the lock because advance takes the lock itself and then moves the NPC
            // without holding it.
            advance(m, FOLLOW_SPEED);
            return;
        }
        synchronized (m) {
            if (!m.walking()) {
                if (m.pause > 0) { m.pause--; return; }
                ThreadLocalRandom random = ThreadLocalRandom.current();
                double angle = random.nextDouble(Math.PI * 2D);
                double distance = 2D + random.nextDouble(WANDER_RADIUS - 2D);
                Location goal = m.home.clone().add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
                // The pause of 40 to 120 ticks counts down only after this path is finished, since
                // pause is read only while not walking.
                m.pause = random.nextInt(40, 121);
                plan(m, goal);
                return;
            }
        }
        advance(m, WALK_SPEED);
    }

    /**
     * Reads the blocks on the region that owns the NPC's position, then installs the path. One
     * search per movement runs at a time.
     */
    private void plan(Movement m, Location goal) {
        if (m.planning) return;
        m.planning = true;
        m.goal = goal.clone();
        Location from = m.npc.location();
        try {
            scheduler.location(from, () -> {
                List<Location> path;
                try { path = path(from, goal); }
                catch (RuntimeException failure) { path = List.of(); }
                synchronized (m) {
                    m.path = path;
                    m.index = 0;
                    m.planning = false;
                }
            });
        } catch (RuntimeException closed) {
            // Reset so the movement is not left waiting on a search that was never scheduled.
            m.planning = false;
        }
    }

    /**
     * A cell is walkable when the block below it is solid and it and the block above are
     * passable. Unloaded chunks count as blocked. The path ends at the walkable cell nearest the
     * goal, or as close to it as the search got.
     */
    private static List<Location> path(Location from, Location goal) {
        World world = from.getWorld();
        int ox = from.getBlockX(), oy = from.getBlockY(), oz = from.getBlockZ();
        // Shares each block lookup, since neighbouring cells test the same blocks below and above.
        Map<WalkGrid.Cell, Boolean> open = new HashMap<>();
        Set<WalkGrid.Cell> cells = new HashSet<>();
        for (int x = ox - GRID_RADIUS; x <= ox + GRID_RADIUS; x++)
            for (int z = oz - GRID_RADIUS; z <= oz + GRID_RADIUS; z++)
                for (int y = oy - GRID_HEIGHT; y <= oy + GRID_HEIGHT; y++)
                    if (!open(world, open, x, y - 1, z) && open(world, open, x, y, z) && open(world, open, x, y + 1, z))
                        cells.add(new WalkGrid.Cell(x, y, z));
        WalkGrid.Cell start = new WalkGrid.Cell(ox, oy, oz);
        // Added even when not walkable, so the search always has its own position as a start.
        cells.add(start);
        WalkGrid.Cell target = start;
        double best = Double.POSITIVE_INFINITY;
        for (WalkGrid.Cell cell : cells) {
            double dx = cell.x() + 0.5D - goal.getX(), dy = cell.y() - goal.getY(), dz = cell.z() + 0.5D - goal.getZ();
            // Height counts double: a cell one block below the goal scores 4, the same as a level
            // cell 2 blocks away.
            double distance = dx * dx + dz * dz + dy * dy * 4D;
            if (distance < best) { best = distance; target = cell; }
        }
        List<Location> result = new ArrayList<>();
        for (WalkGrid.Cell cell : new WalkGrid(cells).path(start, target, PATH_BUDGET))
            result.add(new Location(world, cell.x() + 0.5D, cell.y(), cell.z() + 0.5D));
        return result;
    }

    private static boolean open(World world, Map<WalkGrid.Cell, Boolean> cache, int x, int y, int z) {
        return cache.computeIfAbsent(new WalkGrid.Cell(x, y, z), cell ->
                world.isChunkLoaded(x >> 4, z >> 4) && world.getBlockAt(x, y, z).isPassable());
    }

    /** Moves up to speed blocks along the path this tick, turning the body toward the way ahead. */
    private void advance(Movement m, double speed) {
        Location next;
        synchronized (m) {
            if (!m.walking()) return;
            Location at = m.npc.location();
            double x = at.getX(), y = at.getY(), z = at.getZ();
            double left = speed;
            double headingX = 0, headingZ = 0;
            while (left > 0 && m.index < m.path.size()) {
                Location waypoint = m.path.get(m.index);
                double dx = waypoint.getX() - x, dy = waypoint.getY() - y, dz = waypoint.getZ() - z;
                double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Only horizontal movement sets the heading, so a purely vertical step keeps the
                // last one.
                if (Math.abs(dx) + Math.abs(dz) > 1.0E-6) { headingX = dx; headingZ = dz; }
                // Whole waypoints are used up before the remainder carries on: at speed 0.2 with a
                // waypoint 0.15 away, the NPC reaches it and moves 0.05 toward the next one.
                if (length <= left) {
                    x = waypoint.getX(); y = waypoint.getY(); z = waypoint.getZ();
                    left -= length;
                    m.index++;
                } else {
                    x += dx * left / length; y += dy * left / length; z += dz * left / length;
                    left = 0;
                }
            }
            float yaw = at.getYaw();
            if (headingX != 0 || headingZ != 0) {
                // Yaw 0 faces +Z and 90 faces -X, so a heading toward -X gives atan2(1, 0) = 90
                // degrees.
                float wanted = (float) Math.toDegrees(Math.atan2(-headingX, headingZ));
                yaw = WalkGrid.turn(yaw, wanted, TURN_PER_TICK);
                // Wraps into -180 to 180: 190 becomes (730 % 360) - 180 = -170.
                yaw = ((yaw % 360F) + 540F) % 360F - 180F;
            }
            next = at.clone();
            next.setX(x);
            next.setY(y);
            next.setZ(z);
            next.setYaw(yaw);
            next.setPitch(0F);
        }
        // Moved outside the lock so the NPC update and the plugin callback do not run while
        // holding it.
        m.npc.moveTo(next, true, plugin);
        plugin.navigationMoved(m.id, m.npc);
    }

    private static double horizontal(Location a, Location b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
