/*
 * Builds a two-task goal: walk to the owner's remembered "base" location, then deposit the
 * companion's items. On its first tick, the walking task validates the location and dimension,
 * starts a controller goto and records that action's id. On later ticks it waits until the
 * controller is idle, then matches the last reported completion against the recorded id to decide
 * between success and failure. The deposit task makes one service call per tick and never returns
 * RUNNING.
 */
package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.action.CompanionActionService;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;

import java.util.List;
import java.util.Optional;

public final class ReturnAndDepositGoal {
    private ReturnAndDepositGoal() {
    }

    public static Goal create() {
        return new SimpleGoal(GoalType.RETURN_AND_DEPOSIT, "return home and deposit items", List.of(new ReturnHomeTask(), new DepositTask()));
    }

    private static final class ReturnHomeTask implements Task {
        private boolean started;
        private long actionId;
        private String failureReason = "";

        @Override
        public String name() {
            return "return_to_base";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            if (!started) {
                started = true;
                // The lookup is per owner and keyed by the fixed name "base". A missing entry
                // fails the task on its first tick with a usage hint.
                Optional<CompanionPersistentMemory.RememberedLocationView> location = CompanionPersistentMemory.findRememberedLocation(context.owner(), "base");
                if (location.isEmpty()) {
                    this.failureReason = "I do not know a remembered base yet. Use /corecompaion remember base home first.";
                    return TaskStatus.FAILED;
                }
                // The owner's current dimension id is rendered as a string so it can be compared
                // with the stored dimension text.
                String currentDimension = context.owner().method_51469().method_27983().method_29177().toString();
                // A blank stored dimension matches any dimension. Otherwise the stored text must
                // equal the owner's current dimension exactly.
                if (!location.get().dimension().isBlank() && !location.get().dimension().equals(currentDimension)) {
                    this.failureReason = "`" + location.get().name() + "` is in " + location.get().dimension() + ". Recall or travel there first.";
                    return TaskStatus.FAILED;
                }
                context.companion().getActionController().startGoto(location.get().pos());
                // The id is read straight after startGoto. A value of 0 is taken to mean no action
                // was registered, which fails the task at once.
                actionId = context.companion().getActionController().currentActionId();
                if (actionId == 0L) {
                    this.failureReason = "The return-to-base action did not start.";
                    return TaskStatus.FAILED;
                }
            }
            // This also runs on the first tick right after the start, so a goto that finishes
            // immediately is judged on that same tick.
            CompanionActionController controller = context.companion().getActionController();
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }
            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            // Only the completion of our own action counts. For example, with actionId 7, a
            // completion with id 7 that succeeded gives SUCCESS, while id 8, or no completion at
            // all, falls through to the failure below.
            if (completion != null && completion.id() == actionId) {
                if (!completion.successful()) {
                    this.failureReason = completion.message();
                    return TaskStatus.FAILED;
                }
                return TaskStatus.SUCCESS;
            }
            this.failureReason = "The return-to-base action ended before it reported a result.";
            return TaskStatus.FAILED;
        }

        @Override
        public void stop(GoalContext context) {
            // Stopping halts whatever action the controller currently runs, not just the recorded
            // one.
            context.companion().getActionController().stop();
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }

    private static final class DepositTask implements Task {
        private String failureReason = "";

        @Override
        public String name() {
            return "deposit_items";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // The outcome is decided within this single tick. On failure the service's message is
            // appended to the reason.
            CompanionActionService.Result result = CompanionActionService.depositItems(context.owner(), context.companion(), null, true, 8);
            if (result.success()) {
                context.say("I returned and deposited what I could.");
                return TaskStatus.SUCCESS;
            }
            this.failureReason = "I returned, but I could not deposit items: " + result.message();
            return TaskStatus.FAILED;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }
}
