/*
 * Goal record holding a type, a display name and an unmodifiable copy of the task list.
 */
package com.rentaren.corecompaion.planner;

import java.util.List;

public record SimpleGoal(GoalType type, String displayName, List<Task> tasks) implements Goal {
    public SimpleGoal {
        tasks = List.copyOf(tasks);
    }
}
