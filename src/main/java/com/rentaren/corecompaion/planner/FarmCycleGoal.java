package com.rentaren.corecompaion.planner;

import java.util.ArrayList;
import java.util.List;

/**
 * Harvests ripe crops near the companion and replants the farmland, up to amount crops within
 * 16 blocks.
 */
public final class FarmCycleGoal {
    private static final int DEFAULT_AMOUNT = 16;
    private static final int MAX_AMOUNT = 64;
    private static final int RADIUS = 16;

    private FarmCycleGoal() {
    }

    public static Goal create(int requestedAmount) {
        int amount = clampAmount(requestedAmount);
        List<Task> tasks = new ArrayList<>(cycleTasks(amount));
        tasks.add(new SayTask("farm_cycle_done", "I harvested and replanted the crops around here."));
        return new SimpleGoal(GoalType.FARM_CYCLE, "harvest and replant up to " + amount + " crops", tasks);
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    /** Zero or less gives the default; larger requests cap at 64. */
    public static int clampAmount(int requestedAmount) {
        return requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, MAX_AMOUNT);
    }

    static List<Task> cycleTasks(int amount) {
        return List.of(
                new ActionWaitTask("harvest_crops", context -> context.companion().getActionController().startHarvest(amount, RADIUS)),
                // Harvesting replants in place, so this only fills farmland left bare and may find none.
                new ActionWaitTask("replant_crops", context -> context.companion().getActionController().startReplant(amount, RADIUS)).optional()
        );
    }

    /** Speaks one fixed line and succeeds in the same tick. */
    record SayTask(String name, String line) implements Task {
        @Override
        public TaskStatus tick(GoalContext context) {
            context.say(line);
            return TaskStatus.SUCCESS;
        }
    }
}
