package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.action.CompanionActionService;

import java.util.ArrayList;
import java.util.List;

/**
 * A farm cycle, then a walk back to the owner and stashing the companion's items in storage within 8
 * blocks of there.
 */
public final class FarmCycleDepositGoal {
    private FarmCycleDepositGoal() {
    }

    public static Goal create(int requestedAmount) {
        int amount = FarmCycleGoal.clampAmount(requestedAmount);
        List<Task> tasks = new ArrayList<>(FarmCycleGoal.cycleTasks(amount));
        // Back by the owner first, where the storage usually is rather than at the field's edge.
        tasks.add(new ActionWaitTask("return_to_owner",
                context -> context.companion().getActionController().startGoto(context.owner().method_24515())).optional());
        tasks.add(depositTask());
        tasks.add(new FarmCycleGoal.SayTask("farm_deposit_done", "Crops are harvested and replanted, and I stashed what I carried."));
        return new SimpleGoal(GoalType.FARM_CYCLE_DEPOSIT, "farm up to " + amount + " crops and deposit", tasks);
    }

    public static int defaultAmount() {
        return FarmCycleGoal.defaultAmount();
    }

    /** Deposits everything into storage within 8 blocks, as "deposit_items all 8" does. */
    static ActionWaitTask depositTask() {
        return ActionWaitTask.service("deposit_items",
                context -> CompanionActionService.depositItems(context.owner(), context.companion(), null, true, 8));
    }
}
