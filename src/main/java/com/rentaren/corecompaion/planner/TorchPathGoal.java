/*
 * Places a straight line of torches ahead of the owner through the companion's action controller.
 * The goal pairs a task that checks the line and starts a build-line action with a task that
 * announces completion. The first tick computes the positions, runs three checks in turn (the
 * shared template check, the torch-specific ground checks, then backpack resources) and starts the
 * action. Later ticks poll the controller until it is idle, then match its completion record
 * against the id captured at start.
 */
package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.action.CompanionActionService;
import com.rentaren.corecompaion.action.CompanionStructureTemplates;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

public final class TorchPathGoal {
    private static final int DEFAULT_AMOUNT = 8;

    private TorchPathGoal() {
    }

    public static Goal create(int requestedAmount) {
        // Non-positive requests fall back to DEFAULT_AMOUNT and others are capped at 16: 0 gives
        // 8, 5 gives 5, 40 gives 16.
        int length = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, 16);

        return new SimpleGoal(
                GoalType.TORCH_PATH,
                "place " + length + " torch" + (length == 1 ? "" : "es") + " in a path",
                List.of(
                        new TorchPathTask(length),
                        new FinishTask(length)
                )
        );
    }

    /**
     * Exposes the fallback used for non-positive requests.
     */
    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    private static final class TorchPathTask implements Task {
        private final int length;
        /**
         * Set on the first tick before any check, so the setup block runs at most once even when a
         * check fails.
         */
        private boolean started;
        /**
         * Id of the build-line action started by this task, compared with the controller's last
         * completion so that a result from some other action is not taken as this one's.
         */
        private long actionId;
        private String failureReason = "";

        private TorchPathTask(int length) {
            this.length = length;
        }

        @Override
        public String name() {
            return "place_torch_path";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            if (!started) {
                started = true;

                // The start is two steps beyond the owner's block position in the direction
                // method_5735 returns, and the line extends the same way.
                class_2350 facing = context.owner().method_5735();
                class_2338 start = context.owner().method_24515().method_10079(facing, 2);
                List<class_2338> positions = linePositions(start, facing, length);
                List<CompanionStructureTemplates.ResolvedPlacement> placements = torchPlacements(positions);
                String placementProblem = CompanionActionService.validateTemplatePlacement(
                        context.world(),
                        context.companion(),
                        placements
                );

                if (!placementProblem.isBlank()) {
                    failureReason = placementProblem;
                    return TaskStatus.FAILED;
                }

                String torchProblem = validateTorchPlacements(context, placements);

                if (!torchProblem.isBlank()) {
                    failureReason = torchProblem;
                    return TaskStatus.FAILED;
                }

                String missing = CompanionStructureTemplates.missingResources(
                        context.companion(),
                        context.world(),
                        placements
                );

                if (!missing.isBlank()) {
                    failureReason = "I need more normal torches before I can place that torch path: " + missing + ".";
                    return TaskStatus.FAILED;
                }

                CompanionActionController controller = context.companion().getActionController();
                // The start, facing and length passed to the checks above are passed here as well,
                // so the built line matches the validated positions.
                controller.startBuildLine(class_2960.method_60656("torch"), class_2246.field_10336, start, facing, length);
                actionId = controller.currentActionId();

                // A zero id is treated as the action not having started.
                if (actionId == 0L) {
                    failureReason = "The torch path action did not start.";
                    return TaskStatus.FAILED;
                }
            }

            CompanionActionController controller = context.companion().getActionController();

            // While the controller is busy the action is still running, so the task keeps waiting.
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }

            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();

            // When the controller is idle and the completion carries another id, or there is none,
            // this task never saw its own result, and the code falls through to failure below.
            if (completion != null && completion.id() == actionId) {
                if (!completion.successful()) {
                    failureReason = completion.message();
                    return TaskStatus.FAILED;
                }

                return TaskStatus.SUCCESS;
            }

            failureReason = "The torch path action ended before it reported a result.";
            return TaskStatus.FAILED;
        }

        @Override
        public void stop(GoalContext context) {
            // Stopping the goal halts whatever the controller is currently running.
            context.companion().getActionController().stop();
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }

    /**
     * Offsets the start by 0 through length - 1 steps in the given direction: a length of 3 gives
     * the start, one step on and two steps on.
     */
    private static List<class_2338> linePositions(class_2338 start, class_2350 direction, int length) {
        List<class_2338> positions = new ArrayList<>();

        for (int index = 0; index < length; index++) {
            positions.add(start.method_10079(direction, index));
        }

        return positions;
    }

    private static List<CompanionStructureTemplates.ResolvedPlacement> torchPlacements(List<class_2338> positions) {
        List<CompanionStructureTemplates.ResolvedPlacement> placements = new ArrayList<>();

        for (class_2338 position : positions) {
            placements.add(new CompanionStructureTemplates.ResolvedPlacement(class_2246.field_10336, position));
        }

        return placements;
    }

    /**
     * Returns the first problem found in placement order, or an empty string when every position
     * passes. Positions already holding the torch block are skipped. Any other position fails if
     * its current state has a non-empty fluid state, or if method_26184 on the torch's default
     * state rejects it.
     */
    private static String validateTorchPlacements(
            GoalContext context,
            List<CompanionStructureTemplates.ResolvedPlacement> placements
    ) {
        for (CompanionStructureTemplates.ResolvedPlacement placement : placements) {
            class_2338 pos = placement.pos();
            class_2680 current = context.world().method_8320(pos);

            if (current.method_27852(class_2246.field_10336)) {
                continue;
            }

            if (!current.method_26227().method_15769()) {
                return "The torch path target is waterlogged at " + format(pos) + ".";
            }

            if (!class_2246.field_10336.method_9564().method_26184(context.world(), pos)) {
                return "The torch path needs a valid floor support at " + format(pos) + ".";
            }
        }

        return "";
    }

    /**
     * Joins the coordinates with single spaces, for example "10 64 -3".
     */
    private static String format(class_2338 pos) {
        return pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
    }

    /**
     * The record keeps the length, but the message does not use it.
     */
    private record FinishTask(int length) implements Task {
        @Override
        public String name() {
            return "torch_path_done";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            context.say("I finished placing the torch path.");
            return TaskStatus.SUCCESS;
        }
    }
}
