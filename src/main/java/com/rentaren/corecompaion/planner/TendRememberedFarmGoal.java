/*
 * Builds the goal for tending the remembered farm as a fixed list of tasks. It travels to the
 * location remembered as "farm", starts a harvest and then a replant for the same clamped amount,
 * and finishes by announcing the result. The replant step is marked optional.
 */
package com.rentaren.corecompaion.planner;

import java.util.List;

/**
 * Convenience goal: walk to the companion's remembered farm, harvest its
 * crops, replant, and report back.
 */
public final class TendRememberedFarmGoal {
    private TendRememberedFarmGoal() {}

    public static Goal create(int requestedAmount) {
        // The requested amount passes through FarmCycleGoal's clamp once, and that single result
        // feeds both the harvest and the replant steps.
        int amount = FarmCycleGoal.clampAmount(requestedAmount);

        return new SimpleGoal(
                GoalType.TEND_REMEMBERED_FARM,
                "tend remembered farm",
                List.of(
                        new GotoRememberedLocationTask("farm", "go_to_remembered_farm"),
                        new ActionWaitTask(
                                "harvest_remembered_farm",
                                context -> context.companion().getActionController().startHarvest(amount, 16)
                        ),
                        new ActionWaitTask(
                                "replant_remembered_farm",
                                context -> context.companion().getActionController().startReplant(amount, 16)
                        ).optional(),
                        new FinishTask()
                )
        );
    }

    private record FinishTask() implements Task {
        @Override
        public String name() {
            return "remembered_farm_done";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // Only reports the result and returns SUCCESS on every call.
            context.say("I finished tending the remembered farm.");
            return TaskStatus.SUCCESS;
        }
    }
}
