/*
 * Builds a fishing goal made of one task. FishTask searches once for a water block with a spot
 * beside it to stand on, then drives an inner ActionWaitTask that walks there. Once that walk
 * succeeds, each tick counts down a random wait; when the wait runs out, one rolled fish goes into
 * the inventory, and this repeats until the requested count is reached. The chosen water position
 * is kept so that every later tick can fail the task if she has moved too far from it.
 */
package com.rentaren.corecompaion.planner;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Goes to the nearest open water within 12 blocks, stands at its edge and reels in fish: one
 * catch every 5 to 15 seconds until amount fish are caught, with vanilla-like odds (cod 60,
 * salmon 25, pufferfish 13, tropical fish 2). The fish go into her backpack.
 */
public final class FishGoal {
    private static final int DEFAULT_AMOUNT = 3;
    private static final int MAX_AMOUNT = 16;
    private static final int SEARCH_RADIUS = 12;
    private static final class_2350[] SIDES = {class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039};

    private FishGoal() {
    }

    public static Goal create(int requestedAmount) {
        // Zero or less gives 3, and larger requests cap at 16, so 40 becomes 16.
        int amount = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, MAX_AMOUNT);
        return new SimpleGoal(GoalType.FISH, "catch " + amount + " fish", List.of(new FishTask(amount)));
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    private static final class FishTask extends ActionStepTask {
        private final int amount;
        private class_2338 water;
        private int caught;
        /**
         * Ticks left until the next catch. Zero means the walk has not yet succeeded, which both
         * name() and tick() use to tell the two phases apart.
         */
        private int wait;

        private FishTask(int amount) {
            this.amount = amount;
        }

        @Override
        public String name() {
            return step == null || wait == 0 ? "go_to_water" : "fishing";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            if (step == null) {
                // The search runs only on the first tick; after that the step holds the standing
                // block.
                class_2338[] spot = findFishingSpot(context.world(), context.companion().method_24515());
                if (spot == null) {
                    return fail("I don't see any open water nearby to fish in.");
                }
                water = spot[0];
                step = new ActionWaitTask("go_to_water", ctx -> ctx.companion().getActionController().startGoto(spot[1]));
            }
            if (wait == 0) {
                // RUNNING and FAILED are passed straight up, and through tickStep a failure takes
                // over the walk's own reason.
                TaskStatus status = tickStep(context);
                if (status != TaskStatus.SUCCESS) {
                    return status;
                }
                wait = nextBite();
            }
            // Checked on every tick once she has arrived, so being moved off the spot ends the
            // task instead of letting it keep counting.
            if (context.companion().method_24515().method_10262(water) > 36) {
                return fail("I got pulled away from the water.");
            }
            // The countdown also runs on the arrival tick, so a wait of 100 catches on the
            // hundredth tick, counting that one.
            if (--wait > 0) {
                return TaskStatus.RUNNING;
            }
            class_1792 fish = PlannerInventory.item(randomFish());
            // A name that resolves to no item stores nothing but still counts toward the total.
            if (fish != null) {
                PlannerInventory.store(context.companion(), new class_1799(fish));
            }
            caught++;
            // Each catch draws a fresh wait. After the last catch, wait stays at 0 and the total
            // is announced.
            if (caught < amount) {
                wait = nextBite();
                return TaskStatus.RUNNING;
            }
            context.say("I caught " + caught + " fish. They're in my pack.");
            return TaskStatus.SUCCESS;
        }

        private static int nextBite() {
            // The upper bound is exclusive, so the result is 100 to 300 ticks inclusive.
            return ThreadLocalRandom.current().nextInt(100, 301);
        }

        private static String randomFish() {
            // A roll of 0–59 gives cod, 60–84 salmon, 85–97 pufferfish and 98–99 tropical fish;
            // for example, 90 gives pufferfish.
            int roll = ThreadLocalRandom.current().nextInt(100);
            return roll < 60 ? "cod" : roll < 85 ? "salmon" : roll < 98 ? "pufferfish" : "tropical_fish";
        }
    }

    /**
     * The nearest water block with air above and a dry, open (non-solid) neighbour to stand on. Returns
     * {water, stand} or null.
     */
    private static class_2338[] findFishingSpot(class_3218 world, class_2338 origin) {
        // Positions are tried in the order method_25996 yields them, and the first one that passes
        // every test is returned.
        for (class_2338 pos : class_2338.method_25996(origin, SEARCH_RADIUS, 4, SEARCH_RADIUS)) {
            if (!world.method_37116(class_1923.method_37232(pos)) || !isWater(world, pos)
                    || !world.method_8320(pos.method_10084()).method_26215()) {
                continue;
            }
            // Open (air or a plant) beside the water: level with its surface, or one up on ground as high as it.
            for (class_2338 level : new class_2338[] {pos, pos.method_10084()}) {
                for (class_2350 side : SIDES) {
                    class_2338 stand = level.method_10093(side);
                    class_2680 open = world.method_8320(stand);
                    // A stand spot needs no fluid, an empty collision shape, and a block below it
                    // that is not water and fails method_26215, the same test the water's top must
                    // pass. For example, water at height 62 tries the spots beside it at 62, then
                    // those at 63.
                    if (open.method_26227().method_15769() && open.method_26220(world, stand).method_1110()
                            && !world.method_8320(stand.method_10074()).method_26215() && !isWater(world, stand.method_10074())) {
                        return new class_2338[] {pos.method_10062(), stand.method_10062()};
                    }
                }
            }
        }
        return null;
    }

    private static boolean isWater(class_3218 world, class_2338 pos) {
        // Only a block whose registry id is exactly minecraft:water matches; blocks with any other
        // id do not, even when they contain water.
        return class_7923.field_41175.method_10221(world.method_8320(pos).method_26204()).toString().equals("minecraft:water");
    }
}
