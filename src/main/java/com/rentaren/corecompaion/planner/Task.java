/*
 * Contract for one step of a goal: a name, a per-tick status, optional start and stop hooks, and a
 * failure reason.
 */
package com.rentaren.corecompaion.planner;

public interface Task {
    String name();

    default void start(GoalContext context) {
    }

    TaskStatus tick(GoalContext context);

    default void stop(GoalContext context) {
    }

    default String failureReason() {
        return "";
    }
}
