/*
 * Builds a two-step goal that mines logs and hands them to the owner. The first step starts a
 * tag-based mining action over the logs block tag, collecting drops that
 * PlannerInventory.isLogStack accepts, and waits on it. The second step counts the logs the
 * companion then carries, gives up to the goal's amount to the owner and reports the number
 * actually given.
 */
package com.rentaren.corecompaion.planner;

import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * One-shot wood run: mine up to {@value DEFAULT_AMOUNT} logs nearby and hand
 * them to the owner. A thin specialization over the existing collecting mine
 * task.
 */
public final class WoodRunGoal {
    private static final class_2960 LOGS_ID = class_2960.method_60656("logs");
    /**
     * Block tag named "logs" in the minecraft namespace, matching the "#minecraft:logs" label
     * passed alongside it.
     */
    private static final class_6862<class_2248> LOGS_TAG = class_6862.method_40092(class_7924.field_41254, LOGS_ID);
    private static final int DEFAULT_AMOUNT = 8;

    private WoodRunGoal() {}

    public static Goal create(int requestedAmount) {
        // The amount never exceeds DEFAULT_AMOUNT: 0 or less gives 8, 3 gives 3, 20 gives 8.
        int amount = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, DEFAULT_AMOUNT);

        return new SimpleGoal(
                GoalType.WOOD_RUN,
                "wood run for " + amount + " logs",
                List.of(
                        new ActionWaitTask(
                                "mine_logs",
                                context -> context.companion().getActionController().startMineTagCollectingDrops(
                                        LOGS_TAG,
                                        "#minecraft:logs",
                                        amount,
                                        24,
                                        PlannerInventory::isLogStack
                                )
                        ),
                        new GiveLogsTask(amount)
                )
        );
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    private record GiveLogsTask(int amount) implements Task {
        @Override
        public String name() {
            return "deliver_logs";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // Counts every log the companion carries, which can include logs it held before this
            // run.
            int carried = PlannerInventory.countLogs(context.companion());

            // With nothing carried the goal still succeeds; only the spoken line differs.
            if (carried <= 0) {
                context.say("I finished the wood run, but I could not pick up any logs.");
                return TaskStatus.SUCCESS;
            }

            // Hands over at most the goal's amount. The message uses the count that
            // giveLogsToPlayer returns, which may be lower than the amount requested.
            int given = PlannerInventory.giveLogsToPlayer(
                    context.companion(),
                    context.owner(),
                    Math.min(amount, carried)
            );

            context.say("Wood run done. I brought " + given + " log" + (given == 1 ? "" : "s") + ".");
            return TaskStatus.SUCCESS;
        }
    }
}
