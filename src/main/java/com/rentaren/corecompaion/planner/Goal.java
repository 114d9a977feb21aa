package com.rentaren.corecompaion.planner;

import java.util.List;

/**
 * A named, ordered list of tasks. The executor runs the tasks in list order.
 */
public interface Goal {
    GoalType type();

    String displayName();

    List<Task> tasks();
}
