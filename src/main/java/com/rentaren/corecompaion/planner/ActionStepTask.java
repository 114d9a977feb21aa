package com.rentaren.corecompaion.planner;

/**
 * A task that makes its own checks, then awaits one inner action step (built on its first tick).
 * Its failure reason is its own or, when the step fails, the step's; stop stops the step.
 */
abstract class ActionStepTask implements Task {
    ActionWaitTask step;
    private String failureReason = "";

    TaskStatus fail(String reason) {
        failureReason = reason;
        return TaskStatus.FAILED;
    }

    /** Ticks the step, taking over its failure reason when it fails. */
    TaskStatus tickStep(GoalContext context) {
        TaskStatus status = step.tick(context);
        if (status == TaskStatus.FAILED) {
            failureReason = step.failureReason();
        }
        return status;
    }

    @Override
    public void stop(GoalContext context) {
        if (step != null) {
            step.stop(context);
        }
    }

    @Override
    public String failureReason() {
        return failureReason;
    }
}
