/*
 * Builds two goals that share the trip to the remembered base and the optional sort step.
 * maintainBase keeps its sort, deposit and light tasks in locals so that a last task can read each
 * one's failure reason after they have run. restockBase runs the deposit step as required, so a
 * failed stash ends that goal before its closing line.
 */
package com.rentaren.corecompaion.planner;

import java.util.ArrayList;
import java.util.List;

/**
 * Chores at the remembered base. maintainBase goes home, sorts and deposits her items and
 * lights the base with carried torches; restockBase goes home and stashes her items in the
 * base storage.
 */
public final class BaseChoreGoals {
    /**
     * The torch count handed to LightAreaGoal.lightTask for the base.
     */
    private static final int BASE_TORCHES = 8;

    private BaseChoreGoals() {
    }

    public static Goal maintainBase() {
        Task sort = sortTask();
        // Marked optional here, so a failed deposit only leaves a reason for MaintainDoneTask to
        // read; restockBase uses the same step without optional.
        Task deposit = FarmCycleDepositGoal.depositTask().optional();
        Task light = LightAreaGoal.lightTask(BASE_TORCHES, true);
        return new SimpleGoal(GoalType.MAINTAIN_BASE, "maintain the base", List.of(
                new GotoRememberedLocationTask("base", "go_to_base"),
                sort,
                deposit,
                light,
                new MaintainDoneTask(sort, deposit, light)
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

    /** The closing line names only the optional chores whose steps went through. */
    private record MaintainDoneTask(Task sort, Task deposit, Task light) implements Task {
        @Override
        public String name() {
            return "maintain_done";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            List<String> done = new ArrayList<>();
            // An ActionWaitTask keeps an empty reason unless fail ran, and a failed optional step
            // reports success but keeps its reason, so isBlank is what separates done chores from
            // failed ones.
            if (sort.failureReason().isBlank()) {
                done.add("inventory sorted");
            }
            if (deposit.failureReason().isBlank()) {
                done.add("items stored");
            }
            if (light.failureReason().isBlank()) {
                done.add("the base lit");
            }
            // The regex turns the last comma into "and": [inventory sorted, items stored, the base
            // lit] becomes "inventory sorted, items stored and the base lit", and a single entry
            // has no comma, so it stays as it is.
            String list = String.join(", ", done).replaceFirst(", ([^,]*)$", " and $1");
            context.say(done.isEmpty() ? "I'm at the base, but there was nothing to sort, store or light."
                    : "Base chores done: " + list + ".");
            return TaskStatus.SUCCESS;
        }
    }
}
