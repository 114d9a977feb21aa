/*
 * Tends the animals around the companion in a single tick: it collects every living class_1429 in
 * range, then runs milking, shearing and breeding over that same list, each drawing on the
 * companion's backpack. The three counts decide the outcome. If all three are zero the task fails
 * with a reason. Otherwise it succeeds and, when an owner is present, the counts are fed into a
 * generated spoken line. The goal holds only this one task, and tick never returns RUNNING, so the
 * task finishes or fails on its first tick.
 */
package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.ollama.CompanionLineGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10730;
import net.minecraft.class_1263;
import net.minecraft.class_1309;
import net.minecraft.class_1429;
import net.minecraft.class_1472;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

/**
 * Tend livestock: milk adult cows with empty buckets from the backpack, shear
 * adult unsheared sheep when the backpack holds shears, and pair off adult
 * same-type animals that are not in love so they start breeding (using a
 * breeding item from the backpack). One task, all simple vanilla
 * interactions; the companion speaks a generated line when it finishes.
 */
public final class TendLivestockGoal {
    /**
     * Distance added on every side of the companion's bounding box to form the search area, so the
     * box grows by 16 blocks along each axis.
     */
    private static final double TEND_RADIUS = 8.0D;

    private TendLivestockGoal() {}

    public static Goal create() {
        return new SimpleGoal(
                GoalType.TEND_LIVESTOCK,
                "tend livestock",
                List.of(
                        new TendTask()
                )
        );
    }

    private static final class TendTask implements Task {
        /**
         * Empty until a failure path sets it; failureReason() returns whatever was last set.
         */
        private String failureReason = "";

        @Override
        public String name() {
            return "tend_livestock";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            class_3218 world = context.world();
            CompanionEntity companion = context.companion();
            class_3222 owner = context.owner();

            // The filter keeps only entities for which method_5805 is true, and this one list is
            // passed unchanged to all three helpers below.
            class_238 area = companion.method_5829().method_1014(TEND_RADIUS);
            List<class_1429> animals = world.method_8390(
                    class_1429.class,
                    area,
                    class_1309::method_5805
            );

            if (animals.isEmpty()) {
                failureReason = "I don't see any animals nearby to tend.";
                return TaskStatus.FAILED;
            }

            // Each helper walks the full list on its own, so one animal can be counted by more
            // than one helper, for example sheared and also paired for breeding in the same tick.
            int milked = milkCows(companion, animals);
            int sheared = shearSheep(world, companion, animals);
            int bred = breedPairs(companion, owner, animals);

            // Fails only when every count is zero: two cows with no field_8550 items, no
            // field_8868 and no accepted food gives 0 + 0 + 0.
            if (milked + sheared + bred == 0) {
                failureReason = "There was nothing to do for the animals nearby (no spare buckets, shears, or breeding food).";
                return TaskStatus.FAILED;
            }

            // The owner may be null; the task then still succeeds but nothing is spoken.
            if (owner != null) {
                CompanionLineGenerator.generateAndSpeak(
                        owner,
                        companion,
                        "You just tended " + owner.method_5477().getString() + "'s animals: milked "
                                + milked + " cow(s), sheared " + sheared + " sheep, and started "
                                + bred + " breeding pair(s). Mention what you did, in character."
                );
            }

            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }

        /**
         * Visits animals in list order and stops at the first eligible class_10730 that finds no
         * field_8550 to consume. The count is therefore the smaller of the number of eligible
         * animals and the number of those items: 3 eligible with 2 in the backpack gives 2. Each
         * success stores one new field_8103 stack through giveItem.
         */
        private int milkCows(CompanionEntity companion, List<class_1429> animals) {
            int milked = 0;

            for (class_1429 animal : animals) {
                if (!(animal instanceof class_10730) || animal.method_6109()) {
                    continue;
                }

                // Break rather than continue, since once the item runs out no later animal can
                // succeed either.
                if (!consumeOne(companion, class_1802.field_8550)) {
                    break;
                }

                giveItem(companion, new class_1799(class_1802.field_8103));
                milked++;
            }

            return milked;
        }

        /**
         * Only checks that field_8868 is present and never removes it. It then applies method_6636
         * to every qualifying class_1472, handing in a fresh field_8868 stack each time, so 4
         * qualifying sheep give 4.
         */
        private int shearSheep(class_3218 world, CompanionEntity companion, List<class_1429> animals) {
            if (!hasItem(companion, class_1802.field_8868)) {
                return 0;
            }

            int sheared = 0;

            for (class_1429 animal : animals) {
                if (animal instanceof class_1472 sheep && !sheep.method_6629() && !sheep.method_6109()) {
                    sheep.method_6636(world, class_3419.field_15254, new class_1799(class_1802.field_8868));
                    sheared++;
                }
            }

            return sheared;
        }

        /**
         * Groups candidates by exact runtime class, so only animals of the same concrete type are
         * paired. It then pairs consecutive entries: five ready animals of one class give pairs
         * (0,1) and (2,3), leaving the fifth alone. A pair counts only when both
         * consumeBreedingItem calls succeed, and the && means the second animal is not tried if
         * the first gets nothing. Groups come from a HashMap, so which type claims scarce items
         * first is not fixed.
         */
        private int breedPairs(CompanionEntity companion, class_3222 owner, List<class_1429> animals) {
            int pairs = 0;
            Map<Class<?>, List<class_1429>> ready = new HashMap<>();

            for (class_1429 animal : animals) {
                // Only animals with method_6109 false and method_19184 true are grouped.
                if (animal.method_6109() || !animal.method_19184()) {
                    continue;
                }

                ready.computeIfAbsent(animal.getClass(), key -> new ArrayList<>()).add(animal);
            }

            for (List<class_1429> sameType : ready.values()) {
                for (int index = 0; index + 1 < sameType.size(); index += 2) {
                    class_1429 first = sameType.get(index);
                    class_1429 second = sameType.get(index + 1);

                    if (consumeBreedingItem(companion, first) && consumeBreedingItem(companion, second)) {
                        // The owner is passed as-is and may be null.
                        first.method_6480(owner);
                        second.method_6480(owner);
                        pairs++;
                    }
                }
            }

            return pairs;
        }

        /**
         * Takes one item from the first non-empty slot whose stack method_6481 accepts for this
         * animal, so the food used depends on slot order. Returns false when no slot matches, and
         * then nothing is removed.
         */
        private static boolean consumeBreedingItem(CompanionEntity companion, class_1429 animal) {
            class_1263 backpack = companion.getBackpackInventory();

            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                class_1799 stack = backpack.method_5438(slot);

                if (!stack.method_7960() && animal.method_6481(stack)) {
                    backpack.method_5434(slot, 1);
                    return true;
                }
            }

            return false;
        }

        /**
         * Removes one item from the first slot holding the given item; the backpack is left
         * untouched when this returns false.
         */
        private static boolean consumeOne(CompanionEntity companion, class_1792 item) {
            class_1263 backpack = companion.getBackpackInventory();

            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                if (backpack.method_5438(slot).method_31574(item)) {
                    backpack.method_5434(slot, 1);
                    return true;
                }
            }

            return false;
        }

        private static boolean hasItem(CompanionEntity companion, class_1792 item) {
            class_1263 backpack = companion.getBackpackInventory();

            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                if (backpack.method_5438(slot).method_31574(item)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Backpack first; any remainder goes into the world at the companion. No gift reaction.
         */
        private static void giveItem(CompanionEntity companion, class_1799 stack) {
            PlannerInventory.store(companion, stack);
        }
    }
}
