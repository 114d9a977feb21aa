/*
 * Builds a goal whose task list is the torch-gathering tasks for a bounded torch count, then the
 * food-gathering tasks for three food, then one final task that hands the owner a pickaxe. The
 * sub-goals are used only for their task lists, which are concatenated into a single SimpleGoal.
 */
package com.rentaren.corecompaion.planner;

import java.util.ArrayList;
import java.util.List;

public final class PrepareToolkitGoal {
    private static final int DEFAULT_TORCHES = 16;
    private static final int DEFAULT_FOOD = 3;

    private PrepareToolkitGoal() {
    }

    public static Goal create(int requestedTorches) {
        // Zero or negative requests fall back to 16, and larger ones are capped at 64: a request
        // of 0 gives 16, 40 stays 40, and 100 becomes 64.
        int torches = requestedTorches <= 0 ? DEFAULT_TORCHES : Math.min(64, requestedTorches);
        List<Task> tasks = new ArrayList<>();
        tasks.addAll(GetTorchesGoal.create(torches).tasks());
        tasks.addAll(GetFoodGoal.create(DEFAULT_FOOD).tasks());
        tasks.add(new GivePickaxeTask());
        return new SimpleGoal(GoalType.PREPARE_TOOLKIT, "prepare resource toolkit", tasks);
    }

    public static int defaultAmount() {
        return DEFAULT_TORCHES;
    }

    private static final class GivePickaxeTask implements Task {
        private String failureReason = "";

        @Override
        public String name() {
            return "give_pickaxe";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // A result of zero or less is treated as failure and gives a spoken-style reason. Any
            // positive count succeeds and announces the toolkit.
            int given = PlannerInventory.givePickaxeToPlayer(context.companion(), context.owner());
            if (given <= 0) {
                this.failureReason = "I could not find or craft a pickaxe. I need an existing pickaxe, or cobblestone/wood and sticks.";
                return TaskStatus.FAILED;
            }
            context.say("Toolkit ready. I gave you a pickaxe too.");
            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return this.failureReason;
        }
    }
}
