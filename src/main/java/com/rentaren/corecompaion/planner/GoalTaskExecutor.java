package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Runs one planner goal at a time for one companion, ticked by the entity after its action
 * controller. Tasks run in list order: start once, then tick until SUCCESS or FAILED. A failed
 * task ends the goal with its reason; cancel and failure both call the current task's stop.
 */
public final class GoalTaskExecutor {
    private final CompanionEntity companion;
    private Goal goal;
    private UUID ownerUuid;
    private class_3222 owner;
    private int index;
    private boolean taskStarted;
    private String lastOutcome = "";

    public GoalTaskExecutor(CompanionEntity companion) {
        this.companion = companion;
    }

    /**
     * Replaces any running goal (which is cancelled first). Refuses empty goals, a missing owner
     * and a dead companion.
     */
    public boolean start(Goal newGoal, class_3222 newOwner) {
        if (newGoal == null || newGoal.tasks().isEmpty() || newOwner == null || !companion.method_5805()) {
            return false;
        }
        if (goal != null) {
            cancel("replaced by " + newGoal.displayName());
        }
        goal = newGoal;
        owner = newOwner;
        ownerUuid = newOwner.method_5667();
        index = 0;
        taskStarted = false;
        return true;
    }

    public void tick(class_3218 world) {
        if (goal == null) {
            return;
        }
        // The player object is looked up again every tick, so a respawned owner is followed.
        class_3222 current = world.method_8503() == null ? null : world.method_8503().method_3760().method_14602(ownerUuid);
        if (current == null) {
            cancel("owner went offline");
            return;
        }
        owner = current;
        GoalContext context = new GoalContext(companion, owner, world);
        Task task = goal.tasks().get(index);
        TaskStatus status;
        try {
            if (!taskStarted) {
                taskStarted = true;
                task.start(context);
            }
            status = task.tick(context);
        } catch (RuntimeException error) {
            CoreCompaionMod.LOGGER.warn("Planner task {} of {} crashed", task.name(), goal.displayName(), error);
            fail(context, task, "Something went wrong during " + task.name().replace('_', ' ') + ".");
            return;
        }
        if (status == TaskStatus.RUNNING) {
            return;
        }
        if (status == TaskStatus.FAILED) {
            String reason = task.failureReason();
            fail(context, task, reason == null || reason.isBlank() ? "The " + task.name().replace('_', ' ') + " step failed." : reason);
            return;
        }
        index++;
        taskStarted = false;
        if (index >= goal.tasks().size()) {
            lastOutcome = "Finished " + goal.displayName() + ".";
            goal = null;
        }
    }

    private void fail(GoalContext context, Task task, String reason) {
        Goal failed = goal;
        goal = null;
        taskStarted = false;
        stopQuietly(context, task);
        lastOutcome = "Failed " + failed.displayName() + ": " + reason;
        context.say("I had to stop (" + failed.displayName() + "): " + reason);
    }

    public void cancel(String reason) {
        if (goal == null) {
            return;
        }
        Goal cancelled = goal;
        Task task = cancelled.tasks().get(index);
        boolean started = taskStarted;
        goal = null;
        taskStarted = false;
        if (started && companion.method_37908() instanceof class_3218 world) {
            stopQuietly(new GoalContext(companion, owner, world), task);
        }
        lastOutcome = "Cancelled " + cancelled.displayName() + (reason == null || reason.isBlank() ? "." : ": " + reason + ".");
    }

    private static void stopQuietly(GoalContext context, Task task) {
        try {
            task.stop(context);
        } catch (RuntimeException error) {
            CoreCompaionMod.LOGGER.warn("Planner task {} failed to stop", task.name(), error);
        }
    }

    public boolean isRunning() {
        return goal != null;
    }

    /** Multi-line-free status for the job board and the model's action context. */
    public String status() {
        if (goal == null) {
            return "Planner: idle." + (lastOutcome.isBlank() ? "" : " Last plan: " + lastOutcome);
        }
        return "Planner: " + goal.displayName() + ", step " + (index + 1) + "/" + goal.tasks().size()
                + " (" + goal.tasks().get(index).name().replace('_', ' ') + ").";
    }

    /** Blank when idle, so callers fall back to the action controller's line. */
    public String hudStatusLine() {
        if (goal == null) {
            return "";
        }
        return "Plan: " + goal.displayName() + " [" + (index + 1) + "/" + goal.tasks().size() + "] "
                + goal.tasks().get(index).name().replace('_', ' ');
    }

    /** The steps still to come after the current one. */
    public String hudQueueLine() {
        if (goal == null) {
            return "";
        }
        List<Task> rest = goal.tasks().subList(Math.min(index + 1, goal.tasks().size()), goal.tasks().size());
        if (rest.isEmpty()) {
            return "Last step";
        }
        StringBuilder line = new StringBuilder("Next: ");
        for (int i = 0; i < rest.size(); i++) {
            if (i > 0) {
                line.append(", ");
            }
            if (i == 3) {
                line.append("+").append(rest.size() - 3).append(" more");
                break;
            }
            line.append(rest.get(i).name().replace('_', ' '));
        }
        return line.toString();
    }
}
