/*
 * Builds a one-task goal that retrieves dropped items from a given position. Each tick dispatches
 * on the current phase. The task walks to the position with the action controller, then sweeps
 * every nearby item entity into a private list in a single tick. It then follows the owner until
 * within handover range or until a tick cap runs out, and finally gives the stacks over. The phase
 * and phaseStarted fields carry state across ticks, and advance resets phaseStarted so each
 * movement phase issues its controller command once. If the task is stopped, any held stacks are
 * spawned back into the world.
 */
package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.ollama.CompanionLineGenerator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5575;

/**
 * Go to where the player last died, collect whatever item entities are still lying
 * around there, and bring it all back to them.
 *
 * Both movement phases use the existing CompanionActionController.
 */
public final class RecoverDeathDropsGoal {
    /** Radius around the companion's bounding box searched for item entities to collect. */
    private static final int GRAB_RADIUS = 6;
    /** How close the companion must come back to the player before the handover fires. */
    private static final double HANDOVER_DISTANCE_SQUARED = 3.0 * 3.0;
    /** Hard cap on the return phase so a stuck pathfinder can't loop forever. */
    private static final int RETURN_TIMEOUT_TICKS = 1800;

    private RecoverDeathDropsGoal() {
    }

    public static Goal create(class_2338 deathPos) {
        return new SimpleGoal(GoalType.RECOVER_DEATH_DROPS, "recover dropped items", List.of(new RecoverTask(deathPos)));
    }

    private static final class RecoverTask implements Task {
        private enum Phase { GOTO_DEATH, GRAB, RETURN, HANDOVER }

        private final class_2338 deathPos;
        /**
         * Copies of grabbed stacks are owned here between GRAB and HANDOVER. Both handover and
         * stop empty the list.
         */
        private final List<class_1799> recovered = new ArrayList<>();
        private Phase phase = Phase.GOTO_DEATH;
        /**
         * Cleared by advance, so the first tick of a phase issues its start call and later ticks
         * only poll.
         */
        private boolean phaseStarted;
        /**
         * Counts ticks spent in RETURN. Nothing resets it, which is harmless because RETURN runs
         * at most once per task.
         */
        private int returnTicks;
        private String failureReason = "";

        private RecoverTask(class_2338 deathPos) {
            this.deathPos = deathPos;
        }

        @Override
        public String name() {
            return "recover_death_drops";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // A handler that calls advance still returns RUNNING, so the new phase does its work
            // on the following tick.
            return switch (phase) {
                case GOTO_DEATH -> tickGotoDeath(context);
                case GRAB -> tickGrab(context);
                case RETURN -> tickReturn(context);
                case HANDOVER -> tickHandover(context);
            };
        }

        private TaskStatus tickGotoDeath(GoalContext context) {
            CompanionActionController controller = context.companion().getActionController();
            if (!phaseStarted) {
                phaseStarted = true;
                controller.startGoto(deathPos);
            }
            // No arrival check is made here: as soon as the controller is idle, GRAB runs on the
            // next tick.
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }
            advance(Phase.GRAB);
            return TaskStatus.RUNNING;
        }

        private TaskStatus tickGrab(GoalContext context) {
            class_3218 world = context.world();
            // The search area is the companion's bounding box widened by GRAB_RADIUS, so it
            // follows where the companion actually stopped, not deathPos itself.
            class_238 box = context.companion().method_5829().method_1014(GRAB_RADIUS);
            // Only item entities inside the box that pass method_5805 are returned.
            List<class_1542> drops = world.method_18023(class_5575.method_31795(class_1542.class), box,
                class_1297::method_5805);
            for (class_1542 drop : drops) {
                class_1799 stack = drop.method_6983();
                // Empty stacks are skipped, so they are neither recorded nor removed from the
                // world.
                if (stack == null || stack.method_7960()) {
                    continue;
                }
                // The copy is recorded before method_31472 is called on the drop, so the list
                // holds the items independently of the entity.
                recovered.add(stack.method_7972());
                drop.method_31472();
            }
            // GRAB lasts a single tick: drops that arrive after this sweep are not picked up.
            advance(Phase.RETURN);
            return TaskStatus.RUNNING;
        }

        private TaskStatus tickReturn(GoalContext context) {
            CompanionActionController controller = context.companion().getActionController();
            class_3222 owner = context.owner();
            if (!phaseStarted) {
                phaseStarted = true;
                // The follow starts once. Success is judged by the distance test below, not by the
                // controller.
                controller.startFollow(2);
            }
            // Squared distance is compared with 9.0. For example, 2.5 blocks gives 6.25 and
            // triggers the handover, while 3.5 blocks gives 12.25 and keeps following.
            if (context.companion().method_5858(owner) <= HANDOVER_DISTANCE_SQUARED) {
                controller.stop();
                advance(Phase.HANDOVER);
                return TaskStatus.RUNNING;
            }
            // The distance check runs first, so reaching the owner on the last tick still counts.
            // The task fails on the 1801st tick spent away from the owner.
            if (++returnTicks > RETURN_TIMEOUT_TICKS) {
                failureReason = "I couldn't get back to you to return your things.";
                return TaskStatus.FAILED;
            }
            return TaskStatus.RUNNING;
        }

        private TaskStatus tickHandover(GoalContext context) {
            class_3222 owner = context.owner();
            // With nothing grabbed, the task succeeds silently without producing a spoken line.
            if (recovered.isEmpty()) {
                return TaskStatus.SUCCESS;
            }
            // This counts stacks, not items, and is read before the list is cleared. For example,
            // three stacks of 64 report 3.
            int count = recovered.size();
            // What the owner's inventory cannot hold is dropped at her feet.
            for (class_1799 stack : recovered) {
                if (!owner.method_7270(stack) && !stack.method_7960()) {
                    context.companion().method_5775(context.world(), stack);
                }
            }
            // Clearing here keeps a later stop call from spawning the handed-over stacks a second
            // time.
            recovered.clear();
            // The prompt interpolates the owner's display name and the stack count. For example, a
            // count of 2 yields "their 2 dropped item stack(s)".
            CompanionLineGenerator.generateAndSpeak(owner, context.companion(),
                "You just brought " + owner.method_5477().getString() + " their " + count
                    + " dropped item stack(s) back after they died. Hand them over warmly, in character.");
            return TaskStatus.SUCCESS;
        }

        /**
         * Resetting phaseStarted is what lets the next phase run its one-time start step.
         */
        private void advance(Phase next) {
            this.phase = next;
            this.phaseStarted = false;
        }

        @Override
        public void stop(GoalContext context) {
            // The controller is halted before anything is spilled, so no walk or follow continues
            // afterwards.
            context.companion().getActionController().stop();
            // Anything recovered but never handed over goes back down as items rather
            // than being silently lost.
            CompanionEntity companion = context.companion();
            for (class_1799 stack : recovered) {
                if (stack.method_7960()) {
                    continue;
                }
                // Each non-empty held stack becomes a new item entity at the companion's current
                // coordinates in the context world.
                class_1542 drop = new class_1542(
                    context.world(), companion.method_23317(), companion.method_23318(), companion.method_23321(), stack);
                context.world().method_8649(drop);
            }
            // Clearing keeps a repeated stop call from spawning the same stacks again.
            recovered.clear();
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }
}
