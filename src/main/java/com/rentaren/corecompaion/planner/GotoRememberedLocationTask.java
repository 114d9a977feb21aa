package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.memory.CompanionPersistentMemory;

import java.util.Optional;

/**
 * Walks to the owner's remembered location of a kind ("base", "farm"). The location and
 * dimension checks run once, then the goto action is awaited like any other action.
 */
public final class GotoRememberedLocationTask implements Task {
    private final String locationKind;
    private final String taskName;
    private ActionWaitTask walk;
    private String failureReason = "";

    public GotoRememberedLocationTask(String locationKind, String taskName) {
        this.locationKind = locationKind;
        this.taskName = taskName;
    }

    @Override
    public String name() {
        return taskName;
    }

    @Override
    public TaskStatus tick(GoalContext context) {
        if (walk == null) {
            if (context.owner() == null) {
                failureReason = "I need you online to look up our remembered " + locationKind + ".";
                return TaskStatus.FAILED;
            }
            Optional<CompanionPersistentMemory.RememberedLocationView> location =
                    CompanionPersistentMemory.findRememberedLocation(context.owner(), locationKind);
            if (location.isEmpty()) {
                failureReason = "I do not know a remembered " + locationKind + " yet. Use /corecompaion remember "
                        + locationKind + " first.";
                return TaskStatus.FAILED;
            }
            String dimension = location.get().dimension();
            String here = context.world().method_27983().method_29177().toString();
            // A blank stored dimension passes for any dimension.
            if (!dimension.isBlank() && !dimension.equals(here)) {
                failureReason = "`" + location.get().name() + "` is in " + dimension + ". Recall or travel there first.";
                return TaskStatus.FAILED;
            }
            walk = new ActionWaitTask(taskName,
                    ctx -> ctx.companion().getActionController().startGoto(location.get().pos()));
        }
        TaskStatus status = walk.tick(context);
        if (status == TaskStatus.FAILED) {
            failureReason = walk.failureReason();
        }
        return status;
    }

    @Override
    public void stop(GoalContext context) {
        if (walk != null) {
            walk.stop(context);
        }
    }

    @Override
    public String failureReason() {
        return failureReason;
    }
}
