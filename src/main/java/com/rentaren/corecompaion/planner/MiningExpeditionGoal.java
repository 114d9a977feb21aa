/*
 * Shares one two-element array between a counting task at the start and a reporting task at the
 * end: index 0 holds coal and charcoal, index 1 holds raw iron. The two mining actions in between
 * are optional, so either can find nothing without ending the goal, and only the final comparison
 * decides success. Each create call allocates its own array, so counts from separate goals do not
 * mix. The report measures the change in the backpack, so items gained during the sweep count even
 * if they came from somewhere other than these two mining actions.
 */
package com.rentaren.corecompaion.planner;

import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * A short coal and iron sweep: mines up to amount coal ores and amount iron ores within 24
 * blocks, collecting the drops, and reports what was gained. The ore stays in the backpack
 * (ready for smelt_ores).
 */
public final class MiningExpeditionGoal {
    private static final class_6862<class_2248> IRON_ORES_TAG = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("iron_ores"));
    private static final int DEFAULT_AMOUNT = 4;
    private static final int MAX_AMOUNT = 16;

    private MiningExpeditionGoal() {
    }

    public static Goal create(int requestedAmount) {
        // A request of 0 gives 4, and 20 is capped to 16. The same amount applies to coal and to
        // iron separately, so a sweep can gather up to twice that many ores.
        int amount = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, MAX_AMOUNT);
        // Filled by the first CountTask and read by the last. The goal's task list fixes that
        // order.
        int[] before = new int[2];
        return new SimpleGoal(GoalType.MINING_EXPEDITION, "mining sweep for " + amount + " coal and iron ores", List.of(
                new CountTask(before, false),
                new ActionWaitTask("mine_coal", context -> context.companion().getActionController().startMineTagCollectingDrops(
                        GetTorchesGoal.COAL_ORES_TAG, "#minecraft:coal_ores", amount, 24, PlannerInventory::isFuelStack)).optional(),
                new ActionWaitTask("mine_iron", context -> context.companion().getActionController().startMineTagCollectingDrops(
                        IRON_ORES_TAG, "#minecraft:iron_ores", amount, 24, PlannerInventory.idIs("raw_iron"))).optional(),
                new CountTask(before, true)
        ));
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    /** Records coal and raw iron at the start; at the end reports the gain (failing when none). */
    private record CountTask(int[] before, boolean report) implements Task {
        @Override
        public String name() {
            return report ? "report_ore" : "count_ore";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // Both modes count the same two filters, so the snapshot and the report compare like
            // with like. isFuelStack counts coal and charcoal together.
            int coal = PlannerInventory.count(context.companion(), PlannerInventory::isFuelStack);
            int iron = PlannerInventory.count(context.companion(), PlannerInventory.idIs("raw_iron"));
            if (!report) {
                before[0] = coal;
                before[1] = iron;
                return TaskStatus.SUCCESS;
            }
            // A loss is floored at zero, for example when items were used or given away during the
            // sweep: 5 coal before and 3 after counts as 0 gained, not -2.
            int gainedCoal = Math.max(0, coal - before[0]);
            int gainedIron = Math.max(0, iron - before[1]);
            if (gainedCoal + gainedIron == 0) {
                // No message is said here. The executor takes the text from failureReason and
                // reports it as the reason the goal stopped.
                return TaskStatus.FAILED;
            }
            context.say("Mining sweep done: " + gainedCoal + " coal and " + gainedIron + " raw iron, in my pack.");
            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            // The same message is returned on every call, but the executor reads it only when
            // report returns FAILED.
            return "I could not find any coal or iron ore I can reach nearby.";
        }
    }
}
