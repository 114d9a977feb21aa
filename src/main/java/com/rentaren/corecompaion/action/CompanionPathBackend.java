/*
 * Holds one movement goal at a time and moves the companion toward it across repeated tick calls.
 * start sets or keeps the goal. tick then checks arrival and the time limit, and either watches
 * vanilla navigation or plans a block path with A* search and steers along it with follow. Stuck
 * detection discards the path to force a new plan, up to MAX_REPLANS times. fail records the
 * reason in a short history and ends the goal. syncOverlay sends the path and the work blocks to
 * clients when the config enables the overlay.
 */
package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.network.CompanionPathSyncPayload;
import com.rentaren.corecompaion.network.CoreCompaionNetworking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

/**
 * Moves one companion to a target. The Baritone pathing mod is not installed, so this backend
 * plans its own block path (A* over standable positions: walk, step up one block, drop up to
 * three, swim) and drives the companion along it through CompanionEntity.setBaritoneMovement.
 * When no block path exists it falls back to the entity's vanilla navigation. Long trips are
 * planned in segments: a search that runs out of nodes walks to the closest point it found and
 * plans again from there.
 */
public final class CompanionPathBackend {
    /**
     * Caps the nodes one search polls. When the cap is hit, search returns the path to its closest
     * node, which splits long trips into segments.
     */
    private static final int MAX_EXPANSIONS = 6000;
    /**
     * Stuck replans allowed per goal before it fails; start resets the count.
     */
    private static final int MAX_REPLANS = 5;
    /**
     * Consecutive ticks with at most 0.03 blocks of movement before the path is dropped.
     */
    private static final int STUCK_TICKS = 30;
    /**
     * 3600 ticks per goal, three minutes at 20 ticks a second.
     */
    private static final int MAX_TICKS = 20 * 180;
    /**
     * Length of the recent-failure history kept in failures.
     */
    private static final int MAX_FAILURES = 8;
    /**
     * Multiplied by speed to give the movement speed passed to setBaritoneMovement.
     */
    private static final float WALK_SPEED = 0.1F;
    /**
     * A state matching any of these is neither passable nor accepted as ground.
     */
    private static final class_2248[] DANGEROUS = {
            class_2246.field_10164, class_2246.field_10036, class_2246.field_22089, class_2246.field_10092,
            class_2246.field_10029, class_2246.field_17350, class_2246.field_23860, class_2246.field_16999,
            class_2246.field_27879
    };

    /** reach is measured from the feet (fromEyes false) or from the eyes to the block centre. */
    private record Goal(class_2338 target, double reach, boolean fromEyes) {
    }

    /**
     * g is the path cost so far and h the heuristic. unwind rebuilds the path by following the
     * parent links.
     */
    private record Node(int x, int y, int z, double g, double h, Node parent) {
        class_2338 pos() {
            return new class_2338(x, y, z);
        }
    }

    /**
     * null means idle; every tick returns early until a start sets a goal.
     */
    private Goal goal;
    private double speed = 1.0;
    private List<class_2338> path = List.of();
    /**
     * Index into path of the waypoint being steered toward.
     */
    private int index;
    /**
     * True while vanilla navigation has replaced the block path. tick then only watches that
     * navigation.
     */
    private boolean usingNavigation;
    private boolean lastGoalFailed;
    private String lastFailure = "";
    private int ticks;
    private int stuckTicks;
    private int replans;
    /**
     * Position at the previous follow call, used for stuck detection.
     */
    private double lastX;
    private double lastZ;
    private double lastY;
    private final Deque<String> failures = new ArrayDeque<>();
    /**
     * Used only for the overlay; stop clears these lists.
     */
    private List<class_2338> workBreak = List.of();
    private List<class_2338> workPlace = List.of();

    public String name() {
        return "navigation (Baritone not installed)";
    }

    public boolean isIdle(CompanionEntity companion) {
        return goal == null;
    }

    /** True when the last goal ended without arriving; cleared by the next start. */
    public boolean lastGoalFailed() {
        return lastGoalFailed;
    }

    public String lastFailure() {
        return lastFailure;
    }

    /** Walks to within 1.5 blocks of the target. Repeating the same target keeps the current path. */
    public void startMovingTo(CompanionEntity companion, class_2338 target, double speed) {
        start(companion, new Goal(target.method_10062(), 1.5, false), speed);
    }

    /** Walks until the target block is within reach of her eyes, without standing in it. */
    public void startApproach(CompanionEntity companion, class_2338 target, double reach, double speed) {
        start(companion, new Goal(target.method_10062(), reach, true), speed);
    }

    private void start(CompanionEntity companion, Goal next, double speed) {
        this.speed = speed;
        // Goal is a record, so equality compares target, reach and fromEyes. Repeating a request
        // only updates speed and keeps the path and counters.
        if (next.equals(goal)) {
            return;
        }
        // Clears the previous movement, including any vanilla navigation run, before the new goal
        // replaces it.
        stopMovement(companion);
        goal = next;
        path = List.of();
        index = 0;
        ticks = 0;
        replans = 0;
        stuckTicks = 0;
        lastGoalFailed = false;
    }

    public void stop(CompanionEntity companion) {
        // The overlay is synced only if something was active, so repeated stops send nothing.
        boolean wasActive = goal != null || !path.isEmpty();
        goal = null;
        path = List.of();
        index = 0;
        workBreak = List.of();
        workPlace = List.of();
        stopMovement(companion);
        if (wasActive) {
            syncOverlay(companion);
        }
    }

    private void stopMovement(CompanionEntity companion) {
        companion.clearBaritoneMovement();
        if (usingNavigation) {
            companion.method_5942().method_6340();
            usingNavigation = false;
        }
    }

    /** Blocks the current action will break or place, shown in the debug path overlay. */
    public void showWork(CompanionEntity companion, List<class_2338> toBreak, List<class_2338> toPlace) {
        // List equality compares contents, so the same blocks in the same order do not resend.
        // List.copyOf stores unmodifiable snapshots.
        if (!toBreak.equals(workBreak) || !toPlace.equals(workPlace)) {
            workBreak = List.copyOf(toBreak);
            workPlace = List.copyOf(toPlace);
            syncOverlay(companion);
        }
    }

    public boolean reached(CompanionEntity companion) {
        // Subtracting 0.5 puts x and z into block-corner terms, as satisfies expects. Standing at
        // 10.5, 64, 20.5 compares as 10, 64, 20, the same as a search node for block 10 64 20.
        return goal != null && satisfies(goal, companion.method_23317() - 0.5, companion.method_23318(), companion.method_23321() - 0.5);
    }

    public void tick(CompanionEntity companion) {
        if (goal == null || !(companion.method_37908() instanceof class_3218 world)) {
            return;
        }
        // Arrival is checked before anything else, so a goal met partway along the path ends
        // without visiting the remaining waypoints.
        if (reached(companion)) {
            goal = null;
            path = List.of();
            stopMovement(companion);
            syncOverlay(companion);
            return;
        }
        // ticks also counts the ticks spent on vanilla navigation.
        if (++ticks > MAX_TICKS) {
            fail(companion, "took too long to reach " + format(goal.target()));
            return;
        }
        if (usingNavigation) {
            // The goal fails once method_6357 returns true; arrival during navigation is caught by
            // the reached check above.
            if (companion.method_5942().method_6357()) {
                fail(companion, "vanilla navigation gave up before " + format(goal.target()));
            }
            return;
        }
        // Plans only when the path is used up or was cleared by stuck detection. A false return
        // means navigation took over, the goal ended or it failed.
        if (index >= path.size() && !plan(companion, world)) {
            return;
        }
        follow(companion);
    }

    private void follow(CompanionEntity companion) {
        // index is in range here: follow runs only after plan succeeds or while index <
        // path.size(), and the recursion below checks first.
        class_2338 waypoint = path.get(index);
        double dx = waypoint.method_10263() + 0.5 - companion.method_23317();
        double dz = waypoint.method_10260() + 0.5 - companion.method_23321();
        double dy = waypoint.method_10264() - companion.method_23318();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // A waypoint counts as passed within 0.4 blocks horizontally while her feet are between
        // 0.6 below and 1.2 above its floor. That slack covers jumps and drops in progress.
        if (horizontal < 0.4 && dy > -1.2 && dy < 0.6) {
            index++;
            if (index >= path.size()) {
                companion.clearBaritoneMovement();
                return;
            }
            // Steers toward the next waypoint in the same tick. Each call either advances index or
            // returns, so recursion depth is at most the number of waypoints left.
            follow(companion);
            return;
        }
        // Minecraft yaw: 0 faces +z, 90 faces -x. Turning is capped at 35 degrees a tick.
        float wanted = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float current = companion.method_36454();
        float yaw = current + Math.max(-35.0F, Math.min(35.0F, class_3532.method_15393(wanted - current)));
        companion.method_36456(yaw);
        companion.method_5636(yaw);
        companion.method_5847(yaw);
        boolean inWater = companion.method_5799();
        // Ascend when the waypoint is more than half a block higher, or when field_5976 is set
        // while method_24828 holds or she is in water. Descend input is given only in water.
        boolean ascend = dy > 0.5 || companion.field_5976 && (companion.method_24828() || inWater);
        boolean descend = dy < -0.5 && inWater;
        // Near the last waypoint forward eases to the remaining distance, with 0.3 as the floor:
        // 0.5 blocks away gives 0.5 and 0.1 gives 0.3, so she slows before the end.
        float forward = index == path.size() - 1 && horizontal < 0.8 ? (float) Math.max(0.3, horizontal) : 1.0F;
        // Sprints only above speed 1.1, with the waypoint more than 2 blocks away and more than 4
        // waypoints left.
        boolean sprint = speed > 1.1 && horizontal > 2.0 && path.size() - index > 4;
        companion.setBaritoneMovement(forward, 0.0F, sprint, ascend, descend, (float) (WALK_SPEED * speed));

        // Sum of absolute position changes on each axis since the previous call.
        double moved = Math.abs(companion.method_23317() - lastX) + Math.abs(companion.method_23321() - lastZ) + Math.abs(companion.method_23318() - lastY);
        lastX = companion.method_23317();
        lastY = companion.method_23318();
        lastZ = companion.method_23321();
        if (moved > 0.03) {
            stuckTicks = 0;
        } else if (++stuckTicks > STUCK_TICKS) {
            stuckTicks = 0;
            path = List.of();
            index = 0;
            if (++replans > MAX_REPLANS) {
                fail(companion, "got stuck near " + format(companion.method_24515()));
            }
        }
    }

    /** Plans from the current position. Returns false when movement could not start. */
    private boolean plan(CompanionEntity companion, class_3218 world) {
        // Y is raised half a block before the position is converted to a block.
        class_2338 start = class_2338.method_49637(companion.method_23317(), companion.method_23318() + 0.5, companion.method_23321());
        if (reached(companion)) {
            // Already there from her exact position (a goal block alone can be off by half a block,
            // which the search then fixes with a step to its centre).
            goal = null;
            path = List.of();
            stopMovement(companion);
            syncOverlay(companion);
            return false;
        }
        // An empty result means the search neither met the goal nor got more than one block
        // closer.
        List<class_2338> found = search(world, start, goal);
        if (!found.isEmpty()) {
            path = found;
            index = 0;
            syncOverlay(companion);
            return true;
        }
        class_2338 target = goal.target();
        // Navigation is aimed at the target block's horizontal centre. usingNavigation keeps
        // whether it accepted the request.
        usingNavigation = companion.method_5942().method_6337(target.method_10263() + 0.5, target.method_10264(), target.method_10260() + 0.5, speed);
        if (!usingNavigation) {
            fail(companion, "found no path to " + format(target));
        }
        return false;
    }

    private void fail(CompanionEntity companion, String reason) {
        lastFailure = reason;
        lastGoalFailed = true;
        // Newest first, prefixed with the world's method_8510 value. Trimming from the oldest end
        // keeps at most MAX_FAILURES entries.
        failures.addFirst("[" + companion.method_37908().method_8510() + "] " + reason);
        while (failures.size() > MAX_FAILURES) {
            failures.removeLast();
        }
        goal = null;
        path = List.of();
        stopMovement(companion);
        syncOverlay(companion);
    }

    private List<class_2338> search(class_3218 world, class_2338 start, Goal goal) {
        Map<Long, Double> best = new HashMap<>();
        // Ordered by f = g + h; ties are in no defined order.
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.g() + a.h(), b.g() + b.h()));
        Node first = new Node(start.method_10263(), start.method_10264(), start.method_10260(), 0.0, heuristic(goal, start.method_10263(), start.method_10264(), start.method_10260()), null);
        open.add(first);
        best.put(key(first.x(), first.y(), first.z()), 0.0);
        Node closest = first;
        int expansions = 0;
        // expansions counts polls, so at most MAX_EXPANSIONS nodes are examined per search.
        while (!open.isEmpty() && expansions++ < MAX_EXPANSIONS) {
            Node node = open.poll();
            // The goal test runs when a node is polled, not when it is pushed.
            if (satisfies(goal, node.x(), node.y(), node.z())) {
                return unwind(node);
            }
            // Tracks the polled node with the lowest heuristic, used as the partial target if the
            // search runs out.
            if (node.h() < closest.h()) {
                closest = node;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    boolean diagonal = dx != 0 && dz != 0;
                    // A diagonal move needs clear two-block columns at both orthogonal neighbours,
                    // so the path never cuts a corner.
                    if (diagonal && !(passableColumn(world, node.x() + dx, node.y(), node.z()) && passableColumn(world, node.x(), node.y(), node.z() + dz))) {
                        continue;
                    }
                    expand(world, goal, open, best, node, node.x() + dx, node.z() + dz, diagonal);
                }
            }
        }
        // Out of nodes: walk as far as the search got, if that is real progress.
        return closest.h() < first.h() - 1.0 ? unwind(closest) : List.of();
    }

    private void expand(class_3218 world, Goal goal, PriorityQueue<Node> open, Map<Long, Double> best, Node from, int x, int z, boolean diagonal) {
        int y = from.y();
        // 1.414 approximates the square root of two for diagonal steps.
        double step = diagonal ? 1.414 : 1.0;
        if (standable(world, x, y, z)) {
            push(goal, open, best, from, x, y, z, step);
        } else if (!diagonal && standable(world, x, y + 1, z) && passable(world, from.x(), y + 2, from.z())) {
            push(goal, open, best, from, x, y + 1, z, step + 1.0);
        } else if (passableColumn(world, x, y, z)) {
            for (int drop = 1; drop <= 3; drop++) {
                if (!passable(world, x, y - drop, z)) {
                    break;
                }
                if (standable(world, x, y - drop, z)) {
                    push(goal, open, best, from, x, y - drop, z, step + drop * 0.5);
                    break;
                }
            }
        }
    }

    private void push(Goal goal, PriorityQueue<Node> open, Map<Long, Double> best, Node from, int x, int y, int z, double cost) {
        double g = from.g() + cost;
        long key = key(x, y, z);
        Double known = best.get(key);
        // A position already reached as cheaply or more cheaply is skipped. A cheaper route is
        // queued alongside the older entry rather than replacing it.
        if (known != null && known <= g) {
            return;
        }
        best.put(key, g);
        open.add(new Node(x, y, z, g, heuristic(goal, x, y, z), from));
    }

    private static List<class_2338> unwind(Node node) {
        List<class_2338> positions = new ArrayList<>();
        // Stops before the root, so the path excludes the start position; a node with no parent
        // yields an empty list.
        for (Node current = node; current != null && current.parent() != null; current = current.parent()) {
            positions.add(current.pos());
        }
        Collections.reverse(positions);
        return positions;
    }

    private static long key(int x, int y, int z) {
        // x takes bits 38 to 63, z bits 12 to 37 and y bits 0 to 11. Negative values keep their
        // low bits, and keys are distinct only while coordinates fit those widths.
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    private static double distance(Goal goal, double x, double y, double z) {
        class_2338 target = goal.target();
        // For eye goals the point is lifted 1.1 blocks. Comparing her eyes at y + 1.6 with the
        // block centre at target y + 0.5 is the same as comparing y + 1.1 with target y.
        double eye = goal.fromEyes() ? 1.6 - 0.5 : 0.0;
        double dx = target.method_10263() - x;
        double dy = target.method_10264() - (y + eye);
        double dz = target.method_10260() - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double heuristic(Goal goal, int x, int y, int z) {
        // The distance still to cover beyond reach, never negative: 5.0 away with reach 1.5 gives
        // 3.5.
        return Math.max(0.0, distance(goal, x, y, z) - goal.reach());
    }

    /** x and z are block corners (entity position minus 0.5) so block centres line up. */
    private static boolean satisfies(Goal goal, double x, double y, double z) {
        if (distance(goal, x, y, z) > goal.reach()) {
            return false;
        }
        if (!goal.fromEyes()) {
            return true;
        }
        class_2338 target = goal.target();
        // Adding 0.5 back turns corner coordinates into the block she occupies: entity x 10.2
        // becomes corner 9.7, which is block 10.
        int bx = (int) Math.floor(x + 0.5);
        int by = (int) Math.floor(y + 0.5);
        int bz = (int) Math.floor(z + 0.5);
        // An eye goal is not met while her feet or head occupy the target block, that is in the
        // same column with her feet at the target's y or one below it.
        return !(bx == target.method_10263() && bz == target.method_10260() && (by == target.method_10264() || by + 1 == target.method_10264()));
    }

    static boolean passable(class_3218 world, int x, int y, int z) {
        class_2338 pos = new class_2338(x, y, z);
        // A position failing either world check, method_24794 on the block or method_37116 on its
        // chunk, counts as blocked, so no path goes through it.
        if (!world.method_24794(pos) || !world.method_37116(class_1923.method_37232(pos))) {
            return false;
        }
        class_2680 state = world.method_8320(pos);
        // A block is passable only when its method_26220 shape satisfies method_1110 and it is not
        // in DANGEROUS.
        return state.method_26220(world, pos).method_1110() && !dangerous(state);
    }

    private static boolean passableColumn(class_3218 world, int x, int y, int z) {
        return passable(world, x, y, z) && passable(world, x, y + 1, z);
    }

    /** Feet and head fit, and there is ground below or water to swim in. */
    static boolean standable(class_3218 world, int x, int y, int z) {
        if (!passableColumn(world, x, y, z)) {
            return false;
        }
        class_2338 feet = new class_2338(x, y, z);
        // The swim case is decided first from the fluid at the feet, so no ground is needed below
        // water.
        if (!world.method_8320(feet).method_26227().method_15769()) {
            return true;
        }
        class_2338 below = feet.method_10074();
        class_2680 ground = world.method_8320(below);
        // Ground must have a shape that fails method_1110 and must not be one of the DANGEROUS
        // blocks.
        return !ground.method_26220(world, below).method_1110() && !dangerous(ground);
    }

    private static boolean dangerous(class_2680 state) {
        for (class_2248 block : DANGEROUS) {
            if (state.method_27852(block)) {
                return true;
            }
        }
        return false;
    }

    private void syncOverlay(CompanionEntity companion) {
        if (!CoreCompaionMod.config().baritonePathOverlayEnabled()) {
            return;
        }
        // An idle backend sends an empty path. The lines are empty only when idle with no work
        // blocks, which clears the overlay.
        List<class_2338> shown = goal == null ? List.of() : path;
        List<String> lines = goal == null && workBreak.isEmpty() && workPlace.isEmpty() ? List.of() : debugLines(companion);
        CoreCompaionNetworking.sendPathSync(companion, new CompanionPathSyncPayload(companion.method_5628(), shown, workBreak, workPlace, lines));
    }

    public List<String> debugLines(CompanionEntity companion) {
        if (goal == null) {
            // Idle with a recorded failure shows two lines; with no failure the overlay text is
            // empty.
            return lastFailure.isBlank() ? List.of() : List.of("Backend: " + name(), "Idle. Last failure: " + lastFailure);
        }
        List<String> lines = new ArrayList<>();
        lines.add("Backend: " + name() + (usingNavigation ? ", vanilla navigation fallback" : ", block path"));
        lines.add("Goal: " + format(goal.target()) + " within " + goal.reach() + (goal.fromEyes() ? " (reach)" : ""));
        if (!usingNavigation) {
            // The node number is index + 1 capped at the path size, so a finished path reads as
            // n/n.
            lines.add("Path: node " + Math.min(index + 1, path.size()) + "/" + path.size()
                    + (index < path.size() ? ", next " + format(path.get(index)) : ""));
        }
        lines.add("Ticks " + ticks + ", stuck " + stuckTicks + ", replans " + replans);
        if (!workBreak.isEmpty() || !workPlace.isEmpty()) {
            lines.add("Work: " + workBreak.size() + " to break, " + workPlace.size() + " to place");
        }
        return lines;
    }

    public List<String> recentFailures(CompanionEntity companion) {
        // Returns a copy, so callers cannot change the stored history.
        return List.copyOf(failures);
    }

    static String format(class_2338 pos) {
        return pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
    }
}
