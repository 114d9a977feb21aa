/*
 * Packs mining supplies for the owner as a one-task goal. create clamps the torch count and wraps
 * a single PackTask in a SimpleGoal. On its tick the task first asks PlannerInventory to craft
 * torches and bread up to the targets. It then hands the owner matching torch and food stacks and
 * finishes in that one tick, reporting the counts on success.
 */
package com.rentaren.corecompaion.planner;

import java.util.List;

/**
 * Hands the owner packed supplies for a mining trip: torches (crafted from carried coal and
 * wood when short) and some carried food. Nothing is gathered; get_torches and get_food do that.
 */
public final class PrepareMiningTripGoal {
    private static final int DEFAULT_TORCHES = 16;
    private static final int FOOD = 6;

    private PrepareMiningTripGoal() {
    }

    public static Goal create(int requestedTorches) {
        // Zero or negative picks the default and larger requests are capped at 64: 0 gives 16, 20
        // gives 20, 100 gives 64.
        int torches = requestedTorches <= 0 ? DEFAULT_TORCHES : Math.min(requestedTorches, 64);
        return new SimpleGoal(GoalType.PREPARE_MINING_TRIP, "pack " + torches + " torches and food for a mining trip",
                List.of(new PackTask(torches)));
    }

    /**
     * Lets callers show or reuse the same default that create falls back to for non-positive
     * requests.
     */
    public static int defaultAmount() {
        return DEFAULT_TORCHES;
    }

    private static final class PackTask implements Task {
        private final int torches;
        /**
         * Stays empty until a tick fails, so failureReason is only meaningful after FAILED.
         */
        private String failureReason = "";

        private PackTask(int torches) {
            this.torches = torches;
        }

        @Override
        public String name() {
            return "pack_mining_supplies";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // Crafting runs before the hand-over so freshly made torches and bread can be included
            // in what is given below.
            PlannerInventory.craftTorches(context.companion(), torches);
            PlannerInventory.craftBread(context.companion(), FOOD);
            // Each giveToPlayer result is the number handed over, at most the requested torches
            // here and FOOD (6) on the next line.
            int givenTorches = PlannerInventory.giveToPlayer(context.companion(), context.owner(), PlannerInventory::isTorchStack, torches);
            int givenFood = PlannerInventory.giveToPlayer(context.companion(), context.owner(), PlannerInventory::isGoodFood, FOOD);
            // Fails only when nothing at all was given; torches without food, or food without
            // torches, still counts as packed.
            if (givenTorches + givenFood == 0) {
                failureReason = "I have no torches (or coal and sticks for them) or food to pack. Ask me to get torches or food first.";
                return TaskStatus.FAILED;
            }
            // Pluralises by count (1 gives "torch", 12 gives "torches") and notes the shortfall
            // when fewer torches went out than asked, e.g. 10 of 16.
            context.say("Packed for the mine: " + givenTorches + " torch" + (givenTorches == 1 ? "" : "es") + " and "
                    + givenFood + " food." + (givenTorches < torches ? " That is all the torches I could make." : ""));
            // There is no RUNNING result, so the goal always ends on its first tick.
            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }
}
