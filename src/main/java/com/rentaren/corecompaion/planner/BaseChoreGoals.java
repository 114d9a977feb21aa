package com.rentaren.corecompaion.planner;

import java.util.List;

/**
 * Chores at the remembered base. maintainBase goes home, sorts and deposits her items and
 * lights the base with carried torches; restockBase goes home and stashes her items in the
 * base storage.
 */
public final class BaseChoreGoals {
    private static final int BASE_TORCHES = 8;

    private BaseChoreGoals() {
    }

    public static Goal maintainBase() {
        return new SimpleGoal(GoalType.MAINTAIN_BASE, "maintain the base", List.of(
                new GotoRememberedLocationTask("base", "go_to_base"),
                sortTask(),
                FarmCycleDepositGoal.depositTask().optional(),
                LightAreaGoal.lightTask(BASE_TORCHES, true),
                new FarmCycleGoal.SayTask("maintain_done", "Base chores done: inventory sorted, items stored and the base lit.")
        ));
    }

    public static Goal restockBase() {
        return new SimpleGoal(GoalType.RESTOCK_BASE, "restock the base storage", List.of(
                new GotoRememberedLocationTask("base", "go_to_base"),
                sortTask(),
                FarmCycleDepositGoal.depositTask(),
                new FarmCycleGoal.SayTask("restock_done", "I restocked the base storage with what I was carrying.")
        ));
    }

    private static ActionWaitTask sortTask() {
        return ActionWaitTask.command("sort_inventory", context -> "sort_inventory").optional();
    }
}
