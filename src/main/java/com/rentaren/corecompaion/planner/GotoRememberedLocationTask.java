/*
 * Sends the companion to a location the owner has remembered. On the first tick it checks that the
 * owner is online, that such a location exists and that it lies in the current dimension, and any
 * failed check ends the task with a message to the player. If all checks pass, it builds a goto
 * action step and hands every tick to the inherited step handling.
 */
package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.memory.CompanionPersistentMemory;

import java.util.Optional;

/**
 * Walks to the owner's remembered location of a kind ("base", "farm"). The location and
 * dimension checks run once, then the goto action is awaited like any other action.
 */
public final class GotoRememberedLocationTask extends ActionStepTask {
    private final String locationKind;
    private final String taskName;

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
        // Once the goto step has been built, later ticks skip these lookups and only advance the
        // step.
        if (step == null) {
            if (context.owner() == null) {
                return fail("I need you online to look up our remembered " + locationKind + ".");
            }
            Optional<CompanionPersistentMemory.RememberedLocationView> location =
                    CompanionPersistentMemory.findRememberedLocation(context.owner(), locationKind);
            if (location.isEmpty()) {
                return fail("I do not know a remembered " + locationKind + " yet. Use /corecompaion remember "
                        + locationKind + " first.");
            }
            String dimension = location.get().dimension();
            String here = context.world().method_27983().method_29177().toString();
            // A blank stored dimension counts as matching any world, so only a known, different
            // dimension fails.
            if (!dimension.isBlank() && !dimension.equals(here)) {
                return fail("`" + location.get().name() + "` is in " + dimension + ". Recall or travel there first.");
            }
            step = new ActionWaitTask(taskName,
                    ctx -> ctx.companion().getActionController().startGoto(location.get().pos()));
        }
        return tickStep(context);
    }
}
