/*
 * LightTask works one torch at a time. On its first tick it counts the carried torches and
 * computes the whole spot list once. Each later tick either advances the placement action in
 * flight or starts one for the next spot, so at most one torch action runs at a time. findSpots
 * picks candidates, and canHoldTorch checks each one against the world and the action service's
 * placement validation. The task ends when the spots or the torches run out. The optional flag
 * turns every failure into success but keeps the reason.
 */
package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.action.CompanionActionService;
import com.rentaren.corecompaion.action.CompanionStructureTemplates;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

/**
 * Places carried torches around the companion's current area: spots on a 4-block grid within
 * 8 blocks, nearest first, each on a free, dry block where a torch can stand. Each torch is one
 * single-block build-line action.
 */
public final class LightAreaGoal {
    private static final int DEFAULT_AMOUNT = 8;
    private static final int MAX_AMOUNT = 24;
    private static final int SPACING = 4;
    /**
     * With RADIUS 8 and SPACING 4, each axis takes the offsets -8, -4, 0, 4, 8. That gives 25
     * columns, and dropping the centre leaves 24 candidates, the same as MAX_AMOUNT.
     */
    private static final int RADIUS = 8;

    private LightAreaGoal() {
    }

    public static Goal create(int requestedAmount) {
        // A request of 0 or -1 gives 8, and 30 is capped to 24.
        int amount = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, MAX_AMOUNT);
        return new SimpleGoal(GoalType.LIGHT_AREA, "light the area with up to " + amount + " torches",
                List.of(new LightTask(amount, false)));
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    /** The lighting step; an optional one (used by base chores) never fails the goal. */
    static Task lightTask(int amount, boolean optional) {
        return new LightTask(amount, optional);
    }

    private static final class LightTask implements Task {
        private final int amount;
        private final boolean optional;
        /**
         * Stays null until the first tick, so it also marks whether the spot search has already
         * run.
         */
        private List<class_2338> spots;
        private int index;
        private int placed;
        private ActionWaitTask current;
        private String failureReason = "";

        private LightTask(int amount, boolean optional) {
            this.amount = amount;
            this.optional = optional;
        }

        @Override
        public String name() {
            return "place_area_torches";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            if (spots == null) {
                int torches = PlannerInventory.count(context.companion(), PlannerInventory::isTorchStack);
                if (torches <= 0) {
                    return fail("I need torches to light the area. Ask me to get torches first.");
                }
                // The search is limited by the torches carried, so the plan never holds more spots
                // than torches. For example, an amount of 8 with 3 torches searches for at most 3
                // spots.
                spots = findSpots(context, Math.min(amount, torches));
                if (spots.isEmpty()) {
                    return fail("I found no good spots for torches around here.");
                }
            }
            if (current != null) {
                TaskStatus status = current.tick(context);
                if (status == TaskStatus.RUNNING) {
                    return status;
                }
                // A spot counts as placed only when its optional action ended without a reason. A
                // failed spot still advances the index, so one bad spot does not stall the task.
                if (current.failureReason().isBlank()) {
                    placed++;
                }
                current = null;
                index++;
            }
            // Torches are counted again before each placement because earlier placements use them
            // up. When none are left, the remaining spots are skipped and the task finishes with
            // what it placed.
            if (index < spots.size() && PlannerInventory.count(context.companion(), PlannerInventory::isTorchStack) > 0) {
                class_2338 spot = spots.get(index);
                // The spot is copied into a local so the action keeps this spot's position after
                // the index moves on.
                current = new ActionWaitTask("place_torch", ctx -> ctx.companion().getActionController().startBuildLine(
                        class_2960.method_60656("torch"), class_2246.field_10336, spot, class_2350.field_11043, 1)).optional();
                return TaskStatus.RUNNING;
            }
            // An optional task that placed nothing returns SUCCESS through fail and says nothing,
            // so the only trace is failureReason.
            if (placed == 0) {
                return fail("I could not place any torches here.");
            }
            context.say("I placed " + placed + " torch" + (placed == 1 ? "" : "es") + " around here.");
            return TaskStatus.SUCCESS;
        }

        private TaskStatus fail(String reason) {
            failureReason = reason;
            // The reason is recorded either way. Only the returned status depends on optional.
            return optional ? TaskStatus.SUCCESS : TaskStatus.FAILED;
        }

        @Override
        public void stop(GoalContext context) {
            // Only the in-flight placement is stopped. The spots, index and placed count are left
            // as they are.
            if (current != null) {
                current.stop(context);
            }
        }

        /** Also kept for an optional step, so the goal can tell whether anything was lit. */
        @Override
        public String failureReason() {
            return failureReason;
        }
    }

    /** Grid spots nearest first; for each column the first usable height from one above to two below. */
    private static List<class_2338> findSpots(GoalContext context, int limit) {
        class_3218 world = context.world();
        class_2338 center = context.companion().method_24515();
        List<int[]> offsets = new ArrayList<>();
        for (int dx = -RADIUS; dx <= RADIUS; dx += SPACING) {
            for (int dz = -RADIUS; dz <= RADIUS; dz += SPACING) {
                // Skips the companion's own column.
                if (dx != 0 || dz != 0) {
                    offsets.add(new int[] {dx, dz});
                }
            }
        }
        // Sorts by squared distance, so (4,0) at 16 comes before (4,4) at 32, and that comes
        // before (8,0) at 64. List.sort is stable, so columns at equal distance keep their order
        // from the loop.
        offsets.sort(Comparator.comparingInt(offset -> offset[0] * offset[0] + offset[1] * offset[1]));
        List<class_2338> spots = new ArrayList<>();
        for (int[] offset : offsets) {
            if (spots.size() >= limit) {
                break;
            }
            // Heights are tried in the order 0, +1, -1, -2. The first one that passes is taken, so
            // each column yields at most one spot.
            for (int dy : new int[] {0, 1, -1, -2}) {
                class_2338 pos = center.method_10069(offset[0], dy, offset[1]);
                if (canHoldTorch(context, world, pos)) {
                    spots.add(pos);
                    break;
                }
            }
        }
        return spots;
    }

    private static boolean canHoldTorch(GoalContext context, class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        // The position must be empty with no fluid, and the torch's default state must be able to
        // stand there, before the more general template validation runs.
        if (!state.method_26215() || !state.method_26227().method_15769()
                || !class_2246.field_10336.method_9564().method_26184(world, pos)) {
            return false;
        }
        // A blank validation message means the single torch placement was accepted.
        return CompanionActionService.validateTemplatePlacement(world, context.companion(),
                List.of(new CompanionStructureTemplates.ResolvedPlacement(class_2246.field_10336, pos))).isBlank();
    }
}
