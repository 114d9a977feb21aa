package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.action.CompanionActionService;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Starts one controller action on its first tick and waits for that action's completion. The
 * action is told apart from earlier ones by its id: 0, or the id that was current before the
 * start, means nothing began. Service calls (for example CompanionActionService.execute) may
 * also finish at once: a successful Result that starts no action counts as done.
 */
public final class ActionWaitTask implements Task {
    private final String name;
    private final Function<GoalContext, CompanionActionService.Result> starter;
    private Predicate<GoalContext> skipWhen = context -> false;
    private boolean optional;
    private boolean started;
    private boolean skipped;
    private long actionId;
    private String failureReason = "";

    public ActionWaitTask(String name, Consumer<GoalContext> starter) {
        this(name, context -> {
            starter.accept(context);
            return null;
        });
    }

    private ActionWaitTask(String name, Function<GoalContext, CompanionActionService.Result> starter) {
        this.name = name;
        this.starter = starter;
    }

    /** A service call whose Result decides failure; a started action is then awaited. */
    static ActionWaitTask service(String name, Function<GoalContext, CompanionActionService.Result> call) {
        return new ActionWaitTask(name, call);
    }

    /** A text action command run for the owner, as the menu and chat commands do. */
    static ActionWaitTask command(String name, Function<GoalContext, String> command) {
        return service(name, context -> CompanionActionService.execute(context.owner(), command.apply(context)));
    }

    /** A failure of an optional step does not end the goal; the next task runs. */
    ActionWaitTask optional() {
        this.optional = true;
        return this;
    }

    /** Checked on the first tick: when it holds, the step succeeds without starting anything. */
    ActionWaitTask skipWhen(Predicate<GoalContext> condition) {
        this.skipWhen = condition;
        return this;
    }

    boolean wasSkipped() {
        return skipped;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public TaskStatus tick(GoalContext context) {
        CompanionActionController controller = context.companion().getActionController();
        if (!started) {
            started = true;
            if (skipWhen.test(context)) {
                skipped = true;
                return TaskStatus.SUCCESS;
            }
            long before = controller.currentActionId();
            CompanionActionController.ActionCompletion previous = controller.lastActionCompletion();
            long previousCompletion = previous == null ? 0L : previous.id();
            CompanionActionService.Result result = starter.apply(context);
            if (result != null && !result.success()) {
                return fail(result.message());
            }
            actionId = controller.currentActionId();
            if (actionId == 0L || actionId == before) {
                // The action may have ended inside the start call; its completion is then new.
                CompanionActionController.ActionCompletion done = controller.lastActionCompletion();
                if (done != null && done.id() != previousCompletion) {
                    actionId = done.id();
                } else if (result != null) {
                    return TaskStatus.SUCCESS;
                } else {
                    return fail("The " + name.replace('_', ' ') + " action did not start.");
                }
            }
        }
        if (finishedOwnAction(controller)) {
            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            return completion.successful() ? TaskStatus.SUCCESS : fail(completion.message());
        }
        if (controller.isBusy() || context.companion().isHoldingHands()) {
            // Still working (a hand hold pauses actions and resumes them after).
            return TaskStatus.RUNNING;
        }
        return fail("The " + name.replace('_', ' ') + " action ended before it reported a result.");
    }

    private boolean finishedOwnAction(CompanionActionController controller) {
        CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
        return completion != null && completion.id() == actionId;
    }

    private TaskStatus fail(String reason) {
        this.failureReason = reason == null || reason.isBlank() ? "The " + name.replace('_', ' ') + " step failed." : reason;
        return optional ? TaskStatus.SUCCESS : TaskStatus.FAILED;
    }

    @Override
    public void stop(GoalContext context) {
        CompanionActionController controller = context.companion().getActionController();
        // Only this step's own action is stopped, so a second stop or a late stop is harmless.
        if (started && actionId != 0L && controller.isBusy() && !finishedOwnAction(controller)) {
            controller.stop();
        }
    }

    @Override
    public String failureReason() {
        return failureReason;
    }
}
