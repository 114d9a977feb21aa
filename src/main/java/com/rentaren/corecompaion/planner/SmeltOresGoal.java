/*
 * Builds a one-task goal that smelts raw metal at the nearest furnace. Each tick first finds the
 * furnace (once) and re-reads its block entity, failing if it is gone, then dispatches on the
 * phase. GOTO waits on the action controller. LOAD validates the furnace, moves ore and fuel, and
 * records the batch size. SMELT polls the input slot or a timeout. COLLECT moves output into the
 * backpack and announces the count. The furnacePos, phase and smeltedCount fields carry the work
 * across ticks.
 */
package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.ollama.CompanionLineGenerator;

import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2609;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3723;

/**
 * Smelt raw iron/copper/gold the companion is carrying in its backpack, using a
 * furnace found near its current position.
 *
 * The task walks to the furnace with {@link CompanionActionController} and then
 * manages the furnace block entity directly. It loads up to 16 of whichever smeltable
 * ore the companion carries most, tops up coal or charcoal as fuel, waits until the
 * furnace's input slot is empty, and collects the finished ingots back into the backpack.
 */
public final class SmeltOresGoal {
    /**
     * The search is a cube reaching 12 blocks each way from the companion's block position.
     */
    private static final int FURNACE_SEARCH_RADIUS = 12;
    /**
     * Cap on the input slot's total after loading, counting ore that is already in the slot.
     */
    private static final int MAX_BATCH = 16;
    /** Cap on the wait so one stuck furnace can't hang the task forever. */
    private static final int SMELT_TIMEOUT_TICKS = 4_800;

    private SmeltOresGoal() {
    }

    public static Goal create() {
        return new SimpleGoal(GoalType.SMELT_ORES, "smelt ores", List.of(new SmeltTask()));
    }

    /**
     * Accepts stacks of either fuel item constant. Null and empty stacks are rejected, so callers
     * can pass raw furnace slots.
     */
    private static boolean isFuel(class_1799 stack) {
        return stack != null && !stack.method_7960()
            && (stack.method_31574(class_1802.field_8713) || stack.method_31574(class_1802.field_8665));
    }

    private static final class SmeltTask implements Task {
        private enum Phase { GOTO, LOAD, SMELT, COLLECT }

        private Phase phase = Phase.GOTO;
        /**
         * Chosen on the first tick and kept; null until the search runs.
         */
        private class_2338 furnacePos;
        private boolean gotoStarted;
        private int smeltTicks;
        /**
         * Input total after loading, existing plus moved. It only sizes the fuel top-up.
         */
        private int smeltedCount;
        private String failureReason = "";

        @Override
        public String name() {
            return "smelt_ores";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            class_3218 world = context.world();
            CompanionEntity companion = context.companion();

            // The search runs only while no position is stored. Afterwards the stored position is
            // reused.
            if (furnacePos == null) {
                furnacePos = findFurnace(world, companion.method_24515());
                if (furnacePos == null) {
                    failureReason = "I couldn't find a furnace nearby to use.";
                    return TaskStatus.FAILED;
                }
            }
            // The block entity is re-read every tick, so a furnace removed mid-task fails the task
            // in any phase.
            class_2609 furnace = furnaceAt(world, furnacePos);
            if (furnace == null) {
                failureReason = "The furnace I was using is gone.";
                return TaskStatus.FAILED;
            }

            return switch (phase) {
                case GOTO -> tickGoto(context);
                case LOAD -> tickLoad(companion, furnace);
                case SMELT -> tickSmelt(furnace);
                case COLLECT -> tickCollect(context, companion, furnace);
            };
        }

        private TaskStatus tickGoto(GoalContext context) {
            CompanionActionController controller = context.companion().getActionController();
            if (!gotoStarted) {
                gotoStarted = true;
                controller.startGoto(furnacePos);
            }
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }
            // As with the other movement phases, LOAD follows as soon as the controller is idle,
            // with no arrival check.
            phase = Phase.LOAD;
            return TaskStatus.RUNNING;
        }

        private TaskStatus tickLoad(CompanionEntity companion, class_2609 furnace) {
            class_1792 ore = mostAbundantSmeltable(companion);
            if (ore == null) {
                failureReason = "I don't have any raw iron, copper, or gold to smelt.";
                return TaskStatus.FAILED;
            }

            // Slot 0 is the input. An empty slot or the same ore may be topped up; any other item
            // fails the task.
            class_1799 input = furnace.method_5438(0);
            if (!input.method_7960() && !input.method_31574(ore)) {
                failureReason = "That furnace is busy smelting something else.";
                return TaskStatus.FAILED;
            }

            // A cold furnace with no coal or charcoal to add would only hold the ore until the timeout.
            if (furnace.method_5438(1).method_7960() && PlannerInventory.count(companion, SmeltOresGoal::isFuel) == 0) {
                failureReason = "I don't have any coal or charcoal to fuel the furnace.";
                return TaskStatus.FAILED;
            }

            // Read before moving: the furnace's input stack is grown in place.
            int existing = input.method_7960() ? 0 : input.method_7947();
            // Example: 10 ore already in the slot gives space 6, so at most 6 more move and
            // smeltedCount becomes 16. With 20 already there, space is -4, clamped to 0, and
            // smeltedCount stays 20.
            int space = MAX_BATCH - existing;
            int moved = moveOreToFurnace(companion, furnace, ore, Math.max(0, space));
            smeltedCount = existing + moved;

            // This is zero only when the slot was empty and no ore left the backpack.
            if (smeltedCount <= 0) {
                failureReason = "I couldn't load the furnace.";
                return TaskStatus.FAILED;
            }

            // One coal/charcoal smelts ~8 items.
            ensureFuel(companion, furnace, (int) Math.ceil(smeltedCount / 8.0));
            // The timer restarts at each load, giving the wait its full timeout.
            smeltTicks = 0;
            phase = Phase.SMELT;
            return TaskStatus.RUNNING;
        }

        private TaskStatus tickSmelt(class_2609 furnace) {
            smeltTicks++;
            // The input slot empties once the whole batch has been cooked,
            // making this a simple "wait until done" signal.
            if (furnace.method_5438(0).method_7960() || smeltTicks > SMELT_TIMEOUT_TICKS) {
                phase = Phase.COLLECT;
            }
            return TaskStatus.RUNNING;
        }

        private TaskStatus tickCollect(GoalContext context, CompanionEntity companion, class_2609 furnace) {
            // Slot 2 is the output.
            class_1799 output = furnace.method_5438(2);
            int collected = 0;
            if (!output.method_7960()) {
                collected = output.method_7947();
                // Her own smelting is no gift from the player, so it gets no reaction.
                class_1799[] leftover = new class_1799[1];
                // The one-element array carries addStack's leftover out of the lambda, because the
                // lambda cannot assign a local variable.
                companion.runWithoutInventoryReactions(() -> (leftover[0] = companion.getBackpackInventory().addStack(output.method_7972())).method_7960());
                class_1799 remainder = leftover[0];
                // Whatever did not fit is written back to the output slot and subtracted from the
                // count. For example, 12 ingots with 3 left over report 9.
                furnace.method_5447(2, remainder);
                furnace.method_5431();
                collected -= remainder.method_7947();
            }

            class_3222 owner = context.owner();
            // Without an owner the task still succeeds, just without a spoken line.
            if (owner != null) {
                CompanionLineGenerator.generateAndSpeak(owner, companion,
                    "You just finished smelting " + collected + " ingot(s) for " + owner.method_5477().getString()
                        + " at a furnace. Tell them it's done, in character.");
            }
            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }

        private static class_2338 findFurnace(class_3218 world, class_2338 origin) {
            class_2338 best = null;
            double bestDistance = Double.MAX_VALUE;
            // The nearest match by squared distance wins. Because the comparison is strict, ties
            // keep the earlier position.
            for (class_2338 pos : class_2338.method_25996(origin, FURNACE_SEARCH_RADIUS, FURNACE_SEARCH_RADIUS, FURNACE_SEARCH_RADIUS)) {
                // Positions failing method_37116 for their chunk are skipped before the block
                // entity is read.
                if (!world.method_37116(class_1923.method_37232(pos))) {
                    continue;
                }
                // A smoker cooks only food, so it cannot smelt ore.
                if (!(world.method_8321(pos) instanceof class_2609 furnace) || furnace instanceof class_3723) {
                    continue;
                }
                double distance = pos.method_10262(origin);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = pos.method_10062();
                }
            }
            return best;
        }

        private static class_2609 furnaceAt(class_3218 world, class_2338 pos) {
            return world.method_8321(pos) instanceof class_2609 furnace ? furnace : null;
        }

        /** Which abundant raw metal to focus a batch on, rather than splitting ore types. */
        private static class_1792 mostAbundantSmeltable(CompanionEntity companion) {
            // Counts are summed across all slots per metal, so ore split over several stacks is
            // counted together.
            class_1263 backpack = companion.getBackpackInventory();
            int iron = 0;
            int copper = 0;
            int gold = 0;
            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                class_1799 stack = backpack.method_5438(slot);
                if (stack.method_31574(class_1802.field_33400)) {
                    iron += stack.method_7947();
                } else if (stack.method_31574(class_1802.field_33401)) {
                    copper += stack.method_7947();
                } else if (stack.method_31574(class_1802.field_33402)) {
                    gold += stack.method_7947();
                }
            }
            // On ties iron beats both other metals and gold beats copper. For example, iron 5,
            // gold 5, copper 3 picks iron, while iron 5, gold 5, copper 7 picks copper. All zero
            // returns null.
            if (iron >= copper && iron >= gold && iron > 0) {
                return class_1802.field_33400;
            }
            if (gold >= copper && gold > 0) {
                return class_1802.field_33402;
            }
            return copper > 0 ? class_1802.field_33401 : null;
        }

        /**
         * Ore is taken slot by slot until max is reached, with moved summing the counts of the
         * stacks method_5434 returns. Only then is the furnace input updated with the total.
         */
        private static int moveOreToFurnace(CompanionEntity companion, class_2609 furnace, class_1792 ore, int max) {
            if (max <= 0) {
                return 0;
            }
            class_1263 backpack = companion.getBackpackInventory();
            int moved = 0;
            for (int slot = 0; slot < backpack.method_5439() && moved < max; slot++) {
                class_1799 stack = backpack.method_5438(slot);
                if (!stack.method_31574(ore)) {
                    continue;
                }
                moved += backpack.method_5434(slot, Math.min(stack.method_7947(), max - moved)).method_7947();
            }
            // An empty input slot gets a new stack. Otherwise the existing stack is grown by moved
            // and set back into slot 0.
            if (moved > 0) {
                class_1799 input = furnace.method_5438(0);
                if (input.method_7960()) {
                    furnace.method_5447(0, new class_1799(ore, moved));
                } else {
                    input.method_7933(moved);
                    furnace.method_5447(0, input);
                }
                furnace.method_5431();
            }
            return moved;
        }

        /**
         * Tops the fuel slot up to coalNeeded items without mixing item types.
         */
        private static void ensureFuel(CompanionEntity companion, class_2609 furnace, int coalNeeded) {
            class_1799 fuel = furnace.method_5438(1);
            // Another fuel, such as planks, already burns there and cannot share the slot with coal.
            if (!fuel.method_7960() && !isFuel(fuel)) {
                return;
            }
            // Example: coalNeeded 2 with 1 fuel already in the slot leaves need = 1, while 2 or
            // more in the slot returns early.
            int have = isFuel(fuel) ? fuel.method_7947() : 0;
            int need = coalNeeded - have;
            if (need <= 0) {
                return;
            }
            // The type is fixed by the slot's current fuel or, if the slot is empty, by the first
            // fuel stack found in the backpack.
            class_1792 fuelType = isFuel(fuel) ? fuel.method_7909() : null;
            class_1263 backpack = companion.getBackpackInventory();
            int moved = 0;
            for (int slot = 0; slot < backpack.method_5439() && moved < need; slot++) {
                class_1799 stack = backpack.method_5438(slot);
                if (!isFuel(stack)) {
                    continue;
                }
                if (fuelType != null && !stack.method_31574(fuelType)) {
                    continue; // Don't mix coal types in one slot.
                }
                if (fuelType == null) {
                    fuelType = stack.method_7909();
                }
                moved += backpack.method_5434(slot, Math.min(stack.method_7947(), need - moved)).method_7947();
            }
            if (moved > 0) {
                // The slot is rewritten as a single stack of the settled type holding have plus
                // moved.
                furnace.method_5447(1, new class_1799(fuelType, have + moved));
                furnace.method_5431();
            }
        }
    }
}
