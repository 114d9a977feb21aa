package com.rentaren.corecompaion.planner;

import java.util.List;

import net.minecraft.class_2338;

/**
 * Returns to the remembered base, walks a loop of four points 10 blocks out (skipping any she
 * cannot reach), then deals with hostiles close to the base if there are any.
 */
public final class PatrolBaseGoal {
    private static final int PATROL_DISTANCE = 10;

    private PatrolBaseGoal() {
    }

    public static Goal create() {
        return new SimpleGoal(GoalType.PATROL_BASE, "patrol the base", List.of(
                new GotoRememberedLocationTask("base", "go_to_base"),
                new PatrolTask(),
                new ActionWaitTask("clear_hostiles",
                        context -> context.companion().getActionController().startAttackHostiles(4, 16)).optional(),
                new FarmCycleGoal.SayTask("patrol_done", "Patrol done. The base looks clear.")
        ));
    }

    /** Visits each loop point in turn; an unreachable point is skipped, not fatal. */
    private static final class PatrolTask implements Task {
        private static final int[][] LOOP = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        private class_2338 center;
        private int index;
        private ActionWaitTask current;

        @Override
        public String name() {
            return "patrol_loop";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            if (center == null) {
                center = context.companion().method_24515();
            }
            if (current != null) {
                if (current.tick(context) == TaskStatus.RUNNING) {
                    return TaskStatus.RUNNING;
                }
                current = null;
                index++;
            }
            if (index >= LOOP.length) {
                return TaskStatus.SUCCESS;
            }
            class_2338 point = center.method_10069(LOOP[index][0] * PATROL_DISTANCE, 0, LOOP[index][1] * PATROL_DISTANCE);
            current = new ActionWaitTask("patrol_point", ctx -> ctx.companion().getActionController().startGoto(point)).optional();
            return TaskStatus.RUNNING;
        }

        @Override
        public void stop(GoalContext context) {
            if (current != null) {
                current.stop(context);
            }
        }
    }
}
