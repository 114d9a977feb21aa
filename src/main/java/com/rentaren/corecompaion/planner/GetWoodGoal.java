/*
 * Builds a two-step wood goal: an optional mining step, then a hand-over step that gives logs as
 * they are or first turns logs into planks. The mining step is sized by a function that recomputes
 * the shortfall from the backpack each time it is asked, so wood already carried reduces what gets
 * mined. The amount is clamped once in create, and both steps capture that same value, so the
 * mining target and the delivered count agree. mineLogsTask is package-visible and accepts any
 * shortfall function.
 */
package com.rentaren.corecompaion.planner;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Gets wood for the owner: mines the logs still missing (collecting the drops), crafts planks
 * when planks were asked for, and hands over the requested form. Carried wood counts first.
 */
public final class GetWoodGoal {
    static final class_6862<class_2248> LOGS_TAG = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("logs"));
    private static final int DEFAULT_AMOUNT = 4;
    private static final int MAX_AMOUNT = 64;
    private static final String NO_WOOD = "I could not find any trees I can reach nearby, and I am not carrying any wood.";

    private GetWoodGoal() {
    }

    public static Goal create(int requestedAmount, GoalRequest.WoodOutput output) {
        // Zero or negative means the default: 0 gives 4, 100 is capped to 64, and 10 stays 10.
        int amount = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, MAX_AMOUNT);
        boolean logs = output == GoalRequest.WoodOutput.LOGS;
        return new SimpleGoal(
                GoalType.GET_WOOD,
                "get " + amount + (logs ? " logs" : " planks"),
                List.of(
                        mineLogsTask(context -> logsMissing(context, amount, logs)),
                        logs
                                ? new HandOverTask("deliver_logs", companion -> { }, PlannerInventory::isLogStack, amount, "logs", NO_WOOD)
                                : new HandOverTask("craft_and_deliver_planks", companion -> PlannerInventory.craftPlanks(companion, amount),
                                        PlannerInventory::isPlankStack, amount, "planks", NO_WOOD)
                )
        );
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    /** Optional log mining for however many logs the function says are still missing. */
    static ActionWaitTask mineLogsTask(ToIntFunction<GoalContext> missing) {
        // The shortfall is computed twice: once in skipWhen, to skip the step when nothing is
        // missing, and again when the action starts, so the mining count matches what is carried
        // at that moment. Because the step is optional, the hand-over step still runs with
        // whatever was collected.
        return new ActionWaitTask(
                "mine_logs",
                context -> context.companion().getActionController().startMineTagCollectingDrops(
                        LOGS_TAG,
                        "#minecraft:logs",
                        missing.applyAsInt(context),
                        24,
                        PlannerInventory::isLogStack
                )
        ).skipWhen(context -> missing.applyAsInt(context) <= 0).optional();
    }

    /** Logs still to mine; four planks come from each log. */
    private static int logsMissing(GoalContext context, int amount, boolean logs) {
        int carriedLogs = PlannerInventory.countLogs(context.companion());
        if (logs) {
            // Carrying more logs than asked gives a negative result, which only makes the mining
            // step skip.
            return amount - carriedLogs;
        }
        int planks = PlannerInventory.count(context.companion(), PlannerInventory::isPlankStack);
        // The plank shortfall is floored at zero before rounding up to whole logs, and carried
        // logs are subtracted afterwards. For example, 10 planks wanted with 2 carried gives
        // ceil(8 / 4) = 2 logs, and with 1 log already carried, 1 log is left to mine.
        return (int) Math.ceil(Math.max(0, amount - planks) / 4.0) - carriedLogs;
    }
}
