/*
 * Runs one companion's world actions as small state machines stepped once per tick. tick advances
 * the path backend, then, in priority order, waits out a hand-hold pause, steps the current
 * Action, starts the next queued command through CompanionActionService, starts an assist attack
 * chosen by the combat policy, or keeps the follow order. Each start method checks its
 * preconditions and hands an Action to begin, which replaces any running one. finish records an
 * ActionCompletion under that action's id. Every id comes from the single counter lastId, which
 * actions, rejections, queued failures and follow orders all advance.
 */
package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2244;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5575;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

/**
 * The companion's current world action, one per companion. Each action is a small state machine
 * ticked from the entity's mob tick: walk to the target through the path backend, do the work,
 * then finish with an ActionCompletion. Actions can be queued as command strings, are paused
 * while she holds hands, and a follow order keeps her near the owner while she has no work.
 */
public final class CompanionActionController {
    /**
     * id equals the value the start call returned, so a waiter can tell its own outcome apart from
     * a later one.
     */
    public record ActionCompletion(long id, boolean successful, String message) {
    }

    /**
     * Outcome of one approach or chase tick.
     */
    private enum Move { ARRIVED, MOVING, FAILED }

    /**
     * enqueue refuses commands once ten are waiting.
     */
    private static final int MAX_QUEUE = 10;
    /**
     * Reach for block work, measured from her eyes by eyeDistance.
     */
    private static final double REACH = 4.5;

    private final CompanionEntity companion;
    private final CompanionPathBackend pathBackend = new CompanionPathBackend();
    private final Deque<String> queue = new ArrayDeque<>();
    /**
     * The action being stepped; null while idle or while a hand hold has moved it to suspended.
     */
    private Action current;
    /**
     * An action paused by a hand hold, resumed or closed by exitHandholdControl and finished as
     * stopped by halt.
     */
    private Action suspended;
    /**
     * Shared id counter; each Action takes ++lastId when constructed, and reject, startFollow and
     * failed queued commands take the next value too.
     */
    private long lastId;
    private ActionCompletion lastCompletion;
    private int followDistance;
    /**
     * Ticks until the follow path may be replanned; set to 10 after each replan.
     */
    private int followRepathTicks;
    private boolean handholdControl;
    /**
     * Ticks since the hold last drove her or she was last held; over 100 ends the pause.
     */
    private int handholdIdleTicks;
    /**
     * Target of the last approach or chase request, so a backend failure is only blamed on the
     * target it was planned for.
     */
    private class_2338 approachTarget;

    public CompanionActionController(CompanionEntity companion) {
        this.companion = companion;
    }

    public CompanionPathBackend pathBackend() {
        return pathBackend;
    }

    public boolean isBusy() {
        return current != null;
    }

    /** Id of the most recently started action, 0 before the first. */
    public long currentActionId() {
        return lastId;
    }

    public ActionCompletion lastActionCompletion() {
        return lastCompletion;
    }

    /** The standing follow order's distance, 0 without one. */
    public int followDistance() {
        return followDistance;
    }

    public boolean allowsOwnerVehicleBoarding() {
        return current == null;
    }

    // ---- lifecycle -------------------------------------------------------------------------

    public void tick(class_3218 world) {
        // The backend ticks every tick, during a hand hold and while idle too.
        pathBackend.tick(companion);
        if (handholdControl) {
            // Safety net for holds that end without exitHandholdControl.
            boolean held = companion.isHoldingHands() || companion.isShoulderCarried() || companion.method_6113();
            // Counts up only while she is not holding hands, not carried on a shoulder and
            // method_6113 is false.
            handholdIdleTicks = held ? 0 : handholdIdleTicks + 1;
            if (handholdIdleTicks > 100) {
                exitHandholdControl(false);
            }
            return;
        }
        if (current != null) {
            Action action = current;
            action.age++;
            // age counts this action's ticks; GiveAction reads it for its 90-second limit and
            // AttackAction for the defend cap.
            ActionCompletion done = action.step(world);
            // Finishes only if the step left this action current. If it just finished and commands
            // are waiting, control falls through so the next one starts this tick.
            if (done != null && current == action) {
                finish(action, done.successful(), done.message());
            }
            // The next queued command starts this same tick, from where this one ended.
            if (current != null || queue.isEmpty()) {
                return;
            }
        }
        if (!queue.isEmpty()) {
            String command = queue.pollFirst();
            CompanionActionService.Result result = CompanionActionService.runQueued(companion, command);
            if (!result.success()) {
                lastCompletion = new ActionCompletion(++lastId, false, "Queued `" + command + "` failed: " + result.message());
                tell(lastCompletion.message());
            }
            return;
        }
        // Assist attacks start only when nothing is running or queued, and never while the goal
        // task executor runs.
        class_1309 assist = companion.getGoalTaskExecutor().isRunning() ? null : CompanionCombatPolicyService.assistTarget(companion);
        if (assist != null) {
            // A TARGET attack for one kill within 16 blocks; it ends when that target is gone, and
            // following resumes after.
            begin(new AttackAction(AttackKind.TARGET, assist, null, 1, 16, 0));
            return;
        }
        if (followDistance > 0) {
            tickFollow();
        }
    }

    private void tickFollow() {
        class_3222 owner = companion.getOwner();
        if (owner == null || owner.method_51469() != companion.method_37908() || companion.isStaying()) {
            return;
        }
        // Starts moving only beyond followDistance + 1.5 and stops once within followDistance, so
        // with distance 4 she sets off past 5.5 blocks and halts at 4 or less, holding still in
        // between.
        double distance = Math.sqrt(companion.method_5858(owner));
        if (distance > followDistance + 1.5) {
            // While too far, replans every 10 ticks or at once when the backend is idle; beyond 8
            // blocks she moves at speed 1.25 instead of 1.0.
            if (--followRepathTicks <= 0 || pathBackend.isIdle(companion)) {
                pathBackend.startMovingTo(companion, owner.method_24515(), distance > 8 ? 1.25 : 1.0);
                followRepathTicks = 10;
            }
        } else if (distance <= followDistance && !pathBackend.isIdle(companion)) {
            pathBackend.stop(companion);
        }
    }

    /** Stops the current action, the queue and any follow order. */
    public void stop() {
        // Clearing first keeps halt's finishes from being followed by queued work on the next
        // tick.
        queue.clear();
        halt();
    }

    /** Stops the current action and any follow order; the queue runs on (stay and follow). */
    void halt() {
        // A paused action is finished before the current one, each recording its own completion;
        // the one finished last is what lastActionCompletion then returns.
        followDistance = 0;
        if (suspended != null) {
            Action paused = suspended;
            suspended = null;
            finish(paused, false, "Stopped.");
        }
        if (current != null) {
            finish(current, false, "Stopped before finishing.");
        }
        if (!pathBackend.isIdle(companion)) {
            pathBackend.stop(companion);
        }
    }

    public void enterHandholdControl() {
        // The running action is paused rather than finished, so exitHandholdControl(true) can
        // resume it with its progress.
        if (current != null) {
            suspended = current;
            current = null;
            suspended.pause();
        }
        pathBackend.stop(companion);
        companion.setMiningBlock(false);
        handholdControl = true;
        handholdIdleTicks = 0;
    }

    /** Ends the pause; the paused action resumes only when asked, otherwise it ends as interrupted. */
    public void exitHandholdControl(boolean resumePrevious) {
        handholdControl = false;
        Action paused = suspended;
        suspended = null;
        if (paused == null) {
            return;
        }
        // Resumes only when nothing else became current during the hold; otherwise the paused
        // action is closed as interrupted, with cleanup and a completion but no message to the
        // owner.
        if (resumePrevious && current == null) {
            current = paused;
        } else {
            lastCompletion = new ActionCompletion(paused.id, false, "Interrupted: " + paused.label() + ".");
            paused.cleanup();
        }
    }

    /** Called every tick the hold drives her body; pathing stays off so the two do not fight. */
    public void tickHandholdControl(boolean keepPathing, boolean clearMovement) {
        handholdIdleTicks = 0;
        // Stops the backend unless the hold both keeps pathing and leaves movement alone.
        if ((!keepPathing || clearMovement) && !pathBackend.isIdle(companion)) {
            pathBackend.stop(companion);
        }
    }

    /**
     * Finishes any running action as replaced, stops pathing and clears approachTarget, so
     * approach and chase do not read a stale failure for the new target. During a hold the new
     * action is parked in suspended, and its id is still returned.
     */
    private long begin(Action action) {
        if (current != null) {
            finish(current, false, "Replaced by " + action.label() + ".");
        }
        if (!pathBackend.isIdle(companion)) {
            pathBackend.stop(companion);
        }
        approachTarget = null;
        current = action;
        if (handholdControl) {
            // Runs once the hold ends and resumes.
            suspended = action;
            current = null;
        }
        return action.id;
    }

    /** Records a start that failed at once, so waiters read the reason from the completion. */
    private long reject(String message) {
        // Takes a fresh id, so a caller that polls lastActionCompletion for the returned id sees
        // this failure.
        lastCompletion = new ActionCompletion(++lastId, false, message);
        return lastId;
    }

    private void finish(Action action, boolean successful, String message) {
        // Paused actions are finished here too, so current is cleared only when it is this action.
        if (current == action) {
            current = null;
        }
        action.cleanup();
        companion.setMiningBlock(false);
        if (!pathBackend.isIdle(companion)) {
            pathBackend.stop(companion);
        }
        // Empty lists clear the work positions shown for the finished action.
        pathBackend.showWork(companion, List.of(), List.of());
        lastCompletion = new ActionCompletion(action.id, successful, message);
        // Only actions marked by announceCurrent tell the owner their outcome.
        if (action.announce) {
            tell(message);
        }
    }

    /** Marks the current action so its outcome is told to the owner (player commands). */
    void announceCurrent() {
        if (current != null) {
            current.announce = true;
        } else if (suspended != null) {
            suspended.announce = true;
        }
    }

    private void tell(String message) {
        class_3222 owner = companion.getOwner();
        if (owner != null && message != null && !message.isBlank()) {
            owner.method_7353(class_2561.method_43470(companion.method_5476().getString() + ": " + message), false);
        }
    }

    boolean enqueue(String command) {
        // Queued commands run one at a time from tick, each once nothing is running.
        if (queue.size() >= MAX_QUEUE) {
            return false;
        }
        queue.addLast(command);
        return true;
    }

    int clearQueue() {
        int size = queue.size();
        queue.clear();
        return size;
    }

    List<String> queuedCommands() {
        // Returns a copy, so callers cannot change the queue through it.
        return List.copyOf(queue);
    }

    // ---- status lines -----------------------------------------------------------------------

    public String hudStatusLine() {
        // Priority: running action, then a paused one, then the follow order, else Idle.
        if (current != null) {
            return current.label();
        }
        if (suspended != null) {
            return "Paused: " + suspended.label();
        }
        if (followDistance > 0) {
            return "Following (" + followDistance + " blocks)";
        }
        return "Idle";
    }

    public String hudQueueLine() {
        if (queue.isEmpty()) {
            return "";
        }
        return queue.size() + " queued: " + String.join(", ", queue);
    }

    public String hudLastOutcomeLine() {
        if (lastCompletion == null) {
            return "";
        }
        return (lastCompletion.successful() ? "Done: " : "Failed: ") + lastCompletion.message();
    }

    public String status() {
        // Each part after the first is on its own line: queue, last outcome, and path state when
        // the backend is moving.
        StringBuilder status = new StringBuilder(companion.method_5476().getString()).append(": ").append(hudStatusLine()).append('.');
        if (!queue.isEmpty()) {
            status.append("\nQueue: ").append(hudQueueLine());
        }
        if (lastCompletion != null) {
            status.append("\nLast: ").append(hudLastOutcomeLine());
        }
        if (!pathBackend.isIdle(companion)) {
            status.append("\nPath: moving (").append(pathBackend.name()).append(')');
        }
        return status.toString();
    }

    public String describePromptContext() {
        // Text for the model prompt: status, queue and last outcome, then the combat and care
        // modes, then one phrase per template id, "<id> is ready" when readiness is blank,
        // otherwise "<id> needs <missing>".
        StringBuilder context = new StringBuilder("Companion world action: ").append(hudStatusLine()).append('.');
        if (!queue.isEmpty()) {
            context.append(" Queued actions: ").append(String.join("; ", queue)).append('.');
        }
        if (lastCompletion != null) {
            context.append(" Last action result: ").append(hudLastOutcomeLine());
        }
        context.append("\nCombat mode: ").append(CompanionCombatPolicyService.mode(companion).id())
                .append(". Care mode: ").append(CompanionCareModeService.mode(companion).id()).append('.');
        List<String> readiness = new ArrayList<>();
        for (String id : CompanionStructureTemplates.ids()) {
            String missing = CompanionStructureTemplates.readiness(companion, id);
            readiness.add(id + " " + (missing.isBlank() ? "is ready" : "needs " + missing));
        }
        if (!readiness.isEmpty()) {
            context.append("\nBuild template readiness: ").append(String.join("; ", readiness)).append('.');
        }
        return context.toString();
    }

    // ---- starts -----------------------------------------------------------------------------

    public long startGoto(class_2338 target) {
        return startGoto(target, "Walking to " + CompanionPathBackend.format(target));
    }

    public long startGoto(class_2338 target, String label) {
        return begin(new GotoAction(target.method_10062(), label));
    }

    /** A standing order, not busy work: keeps within distance of the owner whenever she is idle. */
    public long startFollow(int distance) {
        // halt ends any action and the old follow order but keeps the queue; the distance is
        // clamped to 1..24, and followRepathTicks at 0 lets tickFollow replan on its first far
        // tick. The returned id never gets an ActionCompletion.
        halt();
        followDistance = Math.max(1, Math.min(24, distance));
        followRepathTicks = 0;
        return ++lastId;
    }

    public long startHarvest(int amount, int radius) {
        // Breaks any block whose crop reports it mature and keeps every drop; replant true makes
        // BreakAction replant from seeds she carries.
        return begin(new BreakAction("Harvesting crops", CompanionActionController::isMatureCrop, amount, radius, stack -> true, true));
    }

    public long startReplant(int amount, int radius) {
        // Checked up front so no empty action starts; ReplantAction checks again before each
        // search.
        if (seedBlocks().isEmpty()) {
            return reject("I have no seeds to plant.");
        }
        return begin(new ReplantAction(amount, radius));
    }

    public long startMine(Predicate<class_2680> matcher, String label, int amount, int radius) {
        // No amount check here; CountedAction raises any amount below 1 to 1.
        return begin(new BreakAction("Mining " + label, matcher, amount, radius, stack -> true, false));
    }

    public long startMineTagCollectingDrops(class_6862<class_2248> tag, String label, int amount, int radius, Predicate<class_1799> dropFilter) {
        // Unlike startMine, an amount of 0 or less is rejected here instead of being raised to 1.
        if (amount <= 0) {
            return reject("Nothing to mine.");
        }
        return begin(new BreakAction("Mining " + label, state -> state.method_26164(tag), amount, radius, dropFilter, false));
    }

    public long startBuildLine(class_2960 itemId, class_2248 block, class_2338 start, class_2350 direction, int length) {
        List<CompanionStructureTemplates.ResolvedPlacement> placements = new ArrayList<>();
        // One placement per block from start along direction, so length 3 covers start and the
        // next two blocks; length 0 or less leaves the list empty.
        for (int i = 0; i < length; i++) {
            placements.add(new CompanionStructureTemplates.ResolvedPlacement(block, start.method_10079(direction, i)));
        }
        // The label comes from the item id's path, so oak_planks gives "oak planks line".
        return startPlaceBlocks(placements, itemId.method_12832().replace('_', ' ') + " line");
    }

    public long startPlaceBlocks(List<CompanionStructureTemplates.ResolvedPlacement> placements, String label) {
        if (!(companion.method_37908() instanceof class_3218 world)) {
            return reject("She is not in a server world.");
        }
        // A blank reply means the placements may be built; any other text is the reason passed
        // back.
        String problem = CompanionActionService.validateTemplatePlacement(world, companion, placements);
        if (!problem.isBlank()) {
            return reject(problem);
        }
        return begin(new PlaceAction(placements, label));
    }

    /** Validates a template at origin, checks her materials, then builds it bottom layer first. */
    public long startBuildTemplate(String templateId, class_2338 origin, class_2350 along) {
        // resolve returns nothing for an unknown id, which is how the unknown case is detected.
        List<CompanionStructureTemplates.ResolvedPlacement> placements = CompanionStructureTemplates.resolve(templateId, origin, along);
        if (placements.isEmpty()) {
            return reject("Unknown structure template `" + templateId + "`.");
        }
        if (!(companion.method_37908() instanceof class_3218 world)) {
            return reject("She is not in a server world.");
        }
        // Every position the template needs clear must be replaceable before materials are
        // counted.
        for (class_2338 pos : CompanionStructureTemplates.clearPositions(templateId, origin, along)) {
            if (!CompanionActionService.replaceable(world, pos)) {
                return reject("The " + templateId + " needs " + CompanionPathBackend.format(pos) + " clear.");
            }
        }
        String missing = CompanionStructureTemplates.missingResources(companion, world, placements);
        if (!missing.isBlank()) {
            return reject("I need more materials for the " + templateId + ": " + missing + ".");
        }
        return startPlaceBlocks(placements, "Building " + templateId);
    }

    public long startCollectItems(int amount, int radius) {
        return begin(new CollectAction(amount, radius));
    }

    public long startDeposit(Predicate<class_1799> filter, String label, int radius, boolean keepEssentials) {
        // The container is chosen once, here; DepositAction fails if it is gone on arrival.
        class_2338 container = CompanionActionService.findContainer(companion, radius);
        if (container == null) {
            return reject("I can't find a chest or barrel within " + radius + " blocks of me.");
        }
        return begin(new DepositAction(container, filter, label, keepEssentials));
    }

    public long startGiveItems(class_3222 player, Predicate<class_1799> filter, String label, int amount) {
        return begin(new GiveAction(player, filter, label, amount));
    }

    public long startDefend(int radius) {
        // quietTicks 600: the guard ends after 30 quiet seconds.
        return begin(new AttackAction(AttackKind.DEFEND, null, null, 0, radius, 600));
    }

    /** A short guard started by the bond: ends after 3 quiet seconds or 30 seconds in all. */
    public long startTemporaryDefend(int radius) {
        return begin(new AttackAction(AttackKind.DEFEND, null, null, 0, radius, 60));
    }

    public long startAttackHostiles(int amount, int radius) {
        // amount 0 means no kill limit; the action then ends only when nothing is left in range.
        return begin(new AttackAction(AttackKind.HOSTILES, null, null, amount, radius, 0));
    }

    public long startHunt(String entityId, int amount, int radius) {
        return begin(new AttackAction(AttackKind.HUNT, null, entityId, amount, radius, 0));
    }

    public long startExplore(int radius, int stops) {
        return begin(new ExploreAction(radius, stops));
    }

    public long startSleep() {
        if (!(companion.method_37908() instanceof class_3218 world)) {
            return reject("She is not in a server world.");
        }
        // The reply names the two conditions: night or a thunderstorm.
        if (!world.method_23886() && !world.method_8546()) {
            return reject("It isn't night yet; I can only sleep at night or in a thunderstorm.");
        }
        // findFreeBed searches 18 blocks out sideways and 4 up and down.
        class_2338 bed = findFreeBed(world);
        if (bed == null) {
            return reject("I can't find a free bed within 18 blocks.");
        }
        return begin(new SleepAction(bed));
    }

    // ---- shared helpers ---------------------------------------------------------------------

    private double eyeDistance(class_2338 pos) {
        // Measured from 1.6 blocks above her position to the block centre; for a block just under
        // her feet with her at y 64.0, dy is 63.5 − 65.6 = −2.1, well within REACH.
        double dx = pos.method_10263() + 0.5 - companion.method_23317();
        double dy = pos.method_10264() + 0.5 - (companion.method_23318() + 1.6);
        double dz = pos.method_10260() + 0.5 - companion.method_23321();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private boolean standingIn(class_2338 pos) {
        class_2338 feet = companion.method_24515();
        // True when the block is her feet block or the one above, the two cells her body fills.
        return feet.equals(pos) || feet.method_10084().equals(pos);
    }

    /** Walks until the block is within reach; FAILED once the backend gives up on this target. */
    private Move approach(class_2338 target, double reach) {
        // Arrival needs reach and her not standing inside the target, so she moves off a block she
        // occupies before working on it.
        if (eyeDistance(target) <= reach && !standingIn(target)) {
            if (!pathBackend.isIdle(companion)) {
                pathBackend.stop(companion);
            }
            return Move.ARRIVED;
        }
        if (pathBackend.isIdle(companion)) {
            // Fails only when the backend went idle after the last request for this same target
            // failed; otherwise it asks for a spot 0.3 blocks inside reach.
            if (target.equals(approachTarget) && pathBackend.lastGoalFailed()) {
                return Move.FAILED;
            }
            pathBackend.startApproach(companion, target, reach - 0.3, 1.0);
            approachTarget = target;
        }
        return Move.MOVING;
    }

    /** Follows a moving entity, replanning when it strays two blocks from the planned spot. */
    private Move chase(class_1297 entity, double reach) {
        if (Math.sqrt(companion.method_5858(entity)) <= reach) {
            if (!pathBackend.isIdle(companion)) {
                pathBackend.stop(companion);
            }
            return Move.ARRIVED;
        }
        class_2338 spot = entity.method_24515();
        // Replans when idle, with no planned spot, or when the entity has moved more than two
        // blocks (squared distance over 4) from the planned spot.
        if (pathBackend.isIdle(companion) || approachTarget == null || approachTarget.method_10262(spot) > 4.0) {
            // A failure counts only for the spot last requested, so a target that has moved gets a
            // fresh try.
            if (pathBackend.isIdle(companion) && spot.equals(approachTarget) && pathBackend.lastGoalFailed()) {
                return Move.FAILED;
            }
            pathBackend.startMovingTo(companion, spot, 1.2);
            approachTarget = spot;
        }
        return Move.MOVING;
    }

    private void lookAt(class_2338 pos) {
        double dx = pos.method_10263() + 0.5 - companion.method_23317();
        double dz = pos.method_10260() + 0.5 - companion.method_23321();
        // Yaw from atan2(−dx, dz): a block toward +z gives 0 degrees and one toward +x gives −90;
        // the same yaw goes to all three setters.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        companion.method_36456(yaw);
        companion.method_5636(yaw);
        companion.method_5847(yaw);
    }

    /** Picks up items lying within 1.5 blocks, as a player would by walking over them. */
    private int pickUpNearby(class_3218 world) {
        // A one-element array lets the lambda add to the count.
        int[] picked = {0};
        List<class_1542> items = world.method_18023(class_5575.method_31795(class_1542.class), companion.method_5829().method_1014(1.5), class_1297::method_5805);
        companion.runWithoutInventoryReactions(() -> {
            for (class_1542 item : items) {
                class_1799 stack = item.method_6983();
                // Empty stacks and items the intent service calls throwaway stay on the ground.
                if (stack.method_7960() || CompanionInventoryIntentService.isThrowaway(companion, stack)) {
                    continue;
                }
                // taken is the part addStack accepted, the offered count minus the returned
                // remainder: 64 offered with 10 returned takes 54, which is then removed from the
                // ground stack.
                int taken = stack.method_7947() - companion.getBackpackInventory().addStack(stack.method_7972()).method_7947();
                if (taken > 0) {
                    stack.method_7934(taken);
                    picked[0] += taken;
                    if (stack.method_7960()) {
                        // The ground item is removed only once its stack is empty; a partly taken
                        // stack stays with the rest.
                        item.method_31472();
                    }
                }
            }
            return true;
        });
        return picked[0];
    }

    /** Takes matching items out of her backpack without her commenting on it. */
    private List<class_1799> takeQuietly(Predicate<class_1799> filter, int amount) {
        List<class_1799> taken = new ArrayList<>();
        companion.runWithoutInventoryReactions(() -> taken.addAll(CompanionInventoryIntentService.take(companion.getBackpackInventory(), filter, amount)));
        return taken;
    }

    private static boolean isMatureCrop(class_2680 state) {
        return state.method_26204() instanceof class_2302 crop && crop.method_9825(state);
    }

    /** Crop blocks she can plant from her backpack (wheat seeds plant wheat, carrots plant carrots). */
    private List<class_2248> seedBlocks() {
        // Follows backpack slot order with each crop block listed once; ReplantAction tries the
        // crops in this order.
        List<class_2248> crops = new ArrayList<>();
        class_1263 backpack = companion.getBackpackInventory();
        for (int slot = 0; slot < backpack.method_5439(); slot++) {
            class_2248 block = CompanionActionService.blockOf(backpack.method_5438(slot));
            if (block instanceof class_2302 && !crops.contains(block)) {
                crops.add(block);
            }
        }
        return crops;
    }

    private boolean consumeOne(Predicate<class_1799> filter) {
        return !takeQuietly(filter, 1).isEmpty();
    }

    private void equipToolFor(class_2680 state) {
        companion.runWithoutInventoryReactions(() -> {
            CompanionEntity.CompanionInventory equipment = companion.getEquipmentInventory();
            class_1263 backpack = companion.getBackpackInventory();
            // Equipment slot 4 holds the tool she breaks with. A backpack stack replaces it only
            // when its speed on this state beats the current one by more than 0.01, and the two
            // are swapped so nothing is lost.
            float best = equipment.method_5438(4).method_7924(state);
            int bestSlot = -1;
            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                float speed = backpack.method_5438(slot).method_7924(state);
                if (speed > best + 0.01F) {
                    best = speed;
                    bestSlot = slot;
                }
            }
            if (bestSlot < 0) {
                return false;
            }
            class_1799 tool = backpack.method_5438(bestSlot);
            backpack.method_5447(bestSlot, equipment.method_5438(4));
            equipment.method_5447(4, tool);
            return true;
        });
    }

    /** Ticks to break with the held tool, about 1.5 s for stone with a wooden pickaxe; -1 when unbreakable. */
    private int breakTicks(class_3218 world, class_2338 pos, class_2680 state) {
        // A negative hardness marks the block unbreakable, reported as −1.
        float hardness = state.method_26214(world, pos);
        if (hardness < 0.0F) {
            return -1;
        }
        float speed = Math.max(1.0F, companion.method_6118(class_1304.field_6173).method_7924(state));
        // With a faster tool, hardness × 30 / speed, otherwise hardness × 50: hardness 1.5 at
        // speed 2 gives ceil(22.5) = 23 ticks, and at speed 1 gives 75. The result is clamped to
        // 2..400.
        int ticks = (int) Math.ceil(hardness * (speed > 1.0F ? 30.0F : 50.0F) / speed);
        return Math.max(2, Math.min(400, ticks));
    }

    /** Breaks the block; drops that pass the filter go into her backpack, the rest stay on the ground. */
    private void breakBlock(class_3218 world, class_2338 pos, Predicate<class_1799> keep) {
        class_2680 state = world.method_8320(pos);
        class_2586 blockEntity = world.method_8321(pos);
        // Drops are computed from the state, block entity and held item before the block is
        // removed.
        List<class_1799> drops = class_2248.method_9562(state, world, pos, blockEntity, companion, companion.method_6118(class_1304.field_6173));
        world.method_22352(pos, false);
        companion.method_6104(class_1268.field_5808);
        companion.runWithoutInventoryReactions(() -> {
            for (class_1799 drop : drops) {
                // Kept drops go into her storage through the intent service; throwaway or unwanted
                // ones are spawned at the block centre.
                if (keep.test(drop) && !CompanionInventoryIntentService.isThrowaway(companion, drop)) {
                    CompanionInventoryIntentService.store(companion, drop);
                } else {
                    world.method_8649(new class_1542(world, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, drop));
                }
            }
            return true;
        });
    }

    private boolean exposed(class_3218 world, class_2338 pos) {
        // One passing neighbour of the six is enough; BreakAction.find only chooses blocks that
        // pass.
        for (class_2350 side : new class_2350[] {class_2350.field_11036, class_2350.field_11033, class_2350.field_11043,
                class_2350.field_11035, class_2350.field_11034, class_2350.field_11039}) {
            class_2338 next = pos.method_10093(side);
            if (world.method_8320(next).method_26220(world, next).method_1110()) {
                return true;
            }
        }
        return false;
    }

    private class_2338 findFreeBed(class_3218 world) {
        class_2338 center = companion.method_24515();
        class_2338 best = null;
        double bestDistance = Double.MAX_VALUE;
        // Scans a 37 × 9 × 37 box. A bed counts only on its class_2742.field_12560 half and when
        // field_9968 is false; the nearest by squared distance wins.
        for (class_2338 pos : class_2338.method_10097(center.method_10069(-18, -4, -18), center.method_10069(18, 4, 18))) {
            class_2680 state = world.method_8320(pos);
            if (!(state.method_26204() instanceof class_2244) || state.method_11654(class_2244.field_9967) != class_2742.field_12560
                    || state.method_11654(class_2244.field_9968)) {
                continue;
            }
            double distance = pos.method_10262(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos.method_10062();
            }
        }
        return best;
    }

    // ---- actions ----------------------------------------------------------------------------

    private abstract class Action {
        final long id = ++lastId;
        int age;
        /**
         * Set by announceCurrent; finish tells the owner the outcome only when true.
         */
        boolean announce;

        abstract String label();

        /** One tick of work; a completion ends the action. */
        abstract ActionCompletion step(class_3218 world);

        /**
         * The default pause only stops the mining pose; the action's fields stay as they are for a
         * resume.
         */
        void pause() {
            companion.setMiningBlock(false);
        }

        /**
         * Runs from finish and when a paused action is closed as interrupted.
         */
        void cleanup() {
        }

        ActionCompletion ok(String message) {
            return new ActionCompletion(id, true, message);
        }

        ActionCompletion fail(String message) {
            return new ActionCompletion(id, false, message);
        }
    }

    /** Work done up to amount times within radius blocks; the label shows the count. */
    private abstract class CountedAction extends Action {
        final String label;
        final int amount;
        final int radius;
        int done;

        /**
         * amount is raised to at least 1 and radius clamped to 1..maxRadius; the label shows done
         * against amount, as in "Mining coal (2/5)".
         */
        CountedAction(String label, int amount, int radius, int maxRadius) {
            this.label = label;
            this.amount = Math.max(1, amount);
            this.radius = Math.max(1, Math.min(maxRadius, radius));
        }

        @Override
        String label() {
            return label + " (" + done + "/" + amount + ")";
        }
    }

    private final class GotoAction extends Action {
        private final class_2338 target;
        private final String label;
        private int attempts;

        GotoAction(class_2338 target, String label) {
            this.target = target;
            this.label = label;
        }

        @Override
        String label() {
            return label;
        }

        @Override
        ActionCompletion step(class_3218 world) {
            double dx = target.method_10263() + 0.5 - companion.method_23317();
            double dy = target.method_10264() - companion.method_23318();
            double dz = target.method_10260() + 0.5 - companion.method_23321();
            // Arrives within 2 blocks of the block centre horizontally (squared 4) and within 2
            // blocks of its bottom vertically.
            if (dx * dx + dz * dz <= 4.0 && Math.abs(dy) <= 2.0) {
                return ok("Arrived at " + CompanionPathBackend.format(target) + ".");
            }
            if (pathBackend.isIdle(companion)) {
                // On an idle backend, gives up after a failed goal or after four starts without
                // arriving; the first idle tick only starts moving.
                if (attempts > 0 && pathBackend.lastGoalFailed() || attempts >= 4) {
                    String reason = pathBackend.lastFailure();
                    return fail("I couldn't reach " + CompanionPathBackend.format(target) + (reason.isBlank() ? "." : ": " + reason + "."));
                }
                attempts++;
                pathBackend.startMovingTo(companion, target, 1.0);
            }
            return null;
        }
    }

    /** Mining and harvesting: find a matching exposed block, walk in reach, break it, repeat. */
    private final class BreakAction extends CountedAction {
        private final Predicate<class_2680> matcher;
        private final Predicate<class_1799> keep;
        private final boolean replant;
        /**
         * Positions that could not be reached or broken; searches skip them, and a thirteenth
         * unreachable block ends the action.
         */
        private final Set<class_2338> skipped = new HashSet<>();
        private class_2338 target;
        /**
         * progress counts mining ticks on target; required stays 0 until she is in reach, then
         * holds the time from breakTicks.
         */
        private int progress;
        private int required;
        private int replanted;

        BreakAction(String label, Predicate<class_2680> matcher, int amount, int radius, Predicate<class_1799> keep, boolean replant) {
            super(label, amount, radius, 48);
            this.matcher = matcher;
            this.keep = keep;
            this.replant = replant;
        }

        private String noun() {
            // "Mining coal" gives "coal", used in the summary and failure messages.
            return label.replaceFirst("^(Mining|Harvesting) ", "");
        }

        private String summary() {
            return replant ? "Harvested " + done + " crops and replanted " + replanted + "." : "Mined " + done + " " + noun() + ".";
        }

        @Override
        ActionCompletion step(class_3218 world) {
            if (done >= amount) {
                return ok(summary());
            }
            // A new search runs when there is no target or the block there no longer matches.
            if (target == null || !matcher.test(world.method_8320(target))) {
                companion.setMiningBlock(false);
                target = find(world);
                progress = 0;
                required = 0;
                if (target == null) {
                    // Finding nothing more is a success once at least one block was broken.
                    return done > 0 ? ok(summary() + " No more within " + radius + " blocks.")
                            : fail("I couldn't find any " + noun() + " I can reach within " + radius + " blocks.");
                }
                pathBackend.showWork(companion, List.of(target), List.of());
            }
            Move move = approach(target, REACH);
            if (move == Move.FAILED) {
                skipped.add(target);
                target = null;
                return skipped.size() > 12 ? fail("I couldn't reach any " + noun() + " nearby.") : null;
            }
            if (move == Move.MOVING) {
                companion.setMiningBlock(false);
                return null;
            }
            class_2680 state = world.method_8320(target);
            // Tool choice and break time are settled once per target, on the first tick in reach.
            if (required == 0) {
                equipToolFor(state);
                required = breakTicks(world, target, state);
                if (required < 0) {
                    skipped.add(target);
                    target = null;
                    return null;
                }
            }
            lookAt(target);
            companion.setMiningBlock(true);
            // Swings every fifth mining tick.
            if (++progress % 5 == 0) {
                companion.method_6104(class_1268.field_5808);
            }
            if (progress >= required) {
                breakBlock(world, target, keep);
                done++;
                // For harvests only: when she carries the seed item for this crop block, one is
                // used and the crop's method_9564 state is set in the emptied spot.
                if (replant && state.method_26204() instanceof class_2302 crop && consumeOne(stack -> CompanionActionService.blockOf(stack) == crop)) {
                    world.method_8501(target, crop.method_9564());
                    replanted++;
                }
                companion.setMiningBlock(false);
                target = null;
            }
            return null;
        }

        private class_2338 find(class_3218 world) {
            class_2338 center = companion.method_24515();
            // Searches out to radius sideways and at most 12 up and down, returning the first
            // position that passes.
            for (class_2338 pos : class_2338.method_25996(center, radius, Math.min(radius, 12), radius)) {
                if (skipped.contains(pos) || !world.method_24794(pos)) {
                    continue;
                }
                class_2680 state = world.method_8320(pos);
                if (!state.method_26215() && matcher.test(state) && exposed(world, pos)) {
                    return pos.method_10062();
                }
            }
            return null;
        }

        @Override
        void cleanup() {
            companion.setMiningBlock(false);
        }
    }

    private final class ReplantAction extends CountedAction {
        private final Set<class_2338> skipped = new HashSet<>();
        private class_2338 target;
        private class_2248 crop;
        /**
         * After a planting, 4 ticks are skipped, so she plants at most every fifth tick.
         */
        private int cooldown;

        ReplantAction(int amount, int radius) {
            super("Replanting", amount, radius, 32);
        }

        @Override
        ActionCompletion step(class_3218 world) {
            if (done >= amount) {
                return ok("Replanted " + done + " crops.");
            }
            if (cooldown-- > 0) {
                return null;
            }
            // A new target is sought when none is set or the spot no longer passes method_26215.
            if (target == null || !world.method_8320(target).method_26215()) {
                List<class_2248> seeds = seedBlocks();
                if (seeds.isEmpty()) {
                    return done > 0 ? ok("Replanted " + done + " crops; I'm out of seeds.") : fail("I have no seeds to plant.");
                }
                target = find(world, seeds);
                if (target == null) {
                    return done > 0 ? ok("Replanted " + done + " crops.") : fail("I found no empty farmland within " + radius + " blocks.");
                }
            }
            Move move = approach(target, REACH);
            if (move == Move.FAILED) {
                skipped.add(target);
                target = null;
                return null;
            }
            if (move == Move.ARRIVED) {
                // crop was set by find together with target, so it names the seed that fits there.
                class_2248 seed = crop;
                // Rechecks the spot and takes one matching seed; if either fails the spot is
                // skipped.
                if (seed.method_9564().method_26184(world, target) && consumeOne(stack -> CompanionActionService.blockOf(stack) == seed)) {
                    lookAt(target);
                    world.method_8501(target, seed.method_9564());
                    companion.method_6104(class_1268.field_5808);
                    companion.markPlacedBlock();
                    done++;
                    cooldown = 4;
                } else {
                    skipped.add(target);
                }
                target = null;
            }
            return null;
        }

        private class_2338 find(class_3218 world, List<class_2248> seeds) {
            for (class_2338 pos : class_2338.method_25996(companion.method_24515(), radius, 4, radius)) {
                // Within radius sideways and 4 up and down, a spot must pass method_26215 while
                // the block under it does not; the first seed that can stand there is chosen.
                if (skipped.contains(pos) || !world.method_8320(pos).method_26215() || world.method_8320(pos.method_10074()).method_26215()) {
                    continue;
                }
                for (class_2248 seed : seeds) {
                    if (seed.method_9564().method_26184(world, pos)) {
                        crop = seed;
                        return pos.method_10062();
                    }
                }
            }
            return null;
        }
    }

    private final class CollectAction extends CountedAction {
        private final Set<UUID> skipped = new HashSet<>();
        private class_1542 target;
        private int arrivedTicks;

        CollectAction(int amount, int radius) {
            super("Collecting items", amount, radius, 32);
        }

        @Override
        ActionCompletion step(class_3218 world) {
            // done counts items picked up, not entities, so a single stack of 16 can complete an
            // amount of 10; pickup runs every tick before the target is checked.
            done += pickUpNearby(world);
            if (done >= amount) {
                return ok("Collected " + done + " items.");
            }
            if (target == null || !target.method_5805()) {
                // Nearest living item within radius that is not skipped and not throwaway.
                target = world.method_18023(class_5575.method_31795(class_1542.class), companion.method_5829().method_1014(radius),
                                item -> item.method_5805() && !skipped.contains(item.method_5667())
                                        && !CompanionInventoryIntentService.isThrowaway(companion, item.method_6983()))
                        .stream().min(Comparator.comparingDouble(companion::method_5858)).orElse(null);
                // Cleared so chase plans a fresh path to the new item.
                approachTarget = null;
                if (target == null) {
                    return done > 0 ? ok("Collected " + done + " items; nothing else is lying around.")
                            : fail("There are no items to pick up within " + radius + " blocks.");
                }
            }
            Move move = chase(target, 1.0);
            // An item she stands on but cannot take (full backpack) is left behind.
            if (move == Move.FAILED || move == Move.ARRIVED && ++arrivedTicks > 10) {
                // Also reached after more than 10 ticks standing on an item she cannot take.
                skipped.add(target.method_5667());
                target = null;
                arrivedTicks = 0;
            }
            return null;
        }

    }

    private final class DepositAction extends Action {
        private final class_2338 container;
        private final Predicate<class_1799> filter;
        private final String label;
        private final boolean keepEssentials;

        DepositAction(class_2338 container, Predicate<class_1799> filter, String label, boolean keepEssentials) {
            this.container = container;
            this.filter = filter;
            this.label = label;
            this.keepEssentials = keepEssentials;
        }

        @Override
        String label() {
            return "Depositing " + label;
        }

        @Override
        ActionCompletion step(class_3218 world) {
            // A container counts as reached within 3.5 blocks of her eyes.
            Move move = approach(container, 3.5);
            if (move == Move.FAILED) {
                return fail("I couldn't reach the container at " + CompanionPathBackend.format(container) + ".");
            }
            if (move == Move.MOVING) {
                return null;
            }
            // The block entity is read again on arrival; the action fails if it is no longer an
            // inventory.
            if (!(world.method_8321(container) instanceof class_1263 inventory)) {
                return fail("The container at " + CompanionPathBackend.format(container) + " is gone.");
            }
            lookAt(container);
            companion.method_6104(class_1268.field_5808);
            // One deposit pass ends the action; nothing moved counts as failure.
            int moved = CompanionActionService.depositInto(companion, inventory, filter, keepEssentials);
            return moved > 0 ? ok("Deposited " + moved + " " + label + " into the container at " + CompanionPathBackend.format(container) + ".")
                    : fail("I had nothing to deposit, or the container is full.");
        }
    }

    private final class GiveAction extends Action {
        private final class_3222 player;
        private final Predicate<class_1799> filter;
        private final String label;
        private final int amount;

        GiveAction(class_3222 player, Predicate<class_1799> filter, String label, int amount) {
            this.player = player;
            this.filter = filter;
            this.label = label;
            this.amount = amount;
        }

        @Override
        String label() {
            return "Bringing " + amount + " " + label;
        }

        @Override
        ActionCompletion step(class_3218 world) {
            // Fails when the player is not alive, method_14239 is true, or the player is in
            // another world.
            if (!player.method_5805() || player.method_14239() || player.method_51469() != world) {
                return fail("You're not here for me to hand items to.");
            }
            Move move = chase(player, 2.5);
            if (move == Move.FAILED) {
                return fail("I couldn't reach you to hand over " + label + ".");
            }
            if (move == Move.MOVING) {
                // Gives up after 20 × 90 = 1800 ticks of chasing.
                return age > 20 * 90 ? fail("I couldn't catch up with you.") : null;
            }
            // Takes up to amount matching items at once; a stack the player's inventory does not
            // fully take is passed to companion.method_5775, and given still counts it.
            List<class_1799> stacks = takeQuietly(filter, amount);
            int given = 0;
            for (class_1799 stack : stacks) {
                given += stack.method_7947();
                if (!player.method_7270(stack) && !stack.method_7960()) {
                    companion.method_5775(world, stack);
                }
            }
            companion.method_6104(class_1268.field_5808);
            return given > 0 ? ok("Gave you " + given + " " + label + ".") : fail("I don't have any " + label + " anymore.");
        }
    }

    private enum AttackKind { HOSTILES, DEFEND, HUNT, TARGET }

    /**
     * Fights until amount kills (0 = no limit), or until quietTicks pass without a target
     * (defend), or until nothing is left in range.
     */
    private final class AttackAction extends Action {
        private final AttackKind kind;
        private final String entityId;
        private final int amount;
        private final int radius;
        /**
         * Idle ticks a DEFEND action waits before ending; 0 for the other kinds.
         */
        private final int quietTicks;
        private class_1309 target;
        private int kills;
        /**
         * Ticks in a row without a target; after the kill count is reached it times the pause for
         * drops.
         */
        private int idle;
        private int cooldown;
        private int chaseTicks;
        /**
         * The weapon is chosen once per action, on the first tick with a target.
         */
        private boolean equipped;

        AttackAction(AttackKind kind, class_1309 target, String entityId, int amount, int radius, int quietTicks) {
            this.kind = kind;
            this.target = target;
            this.entityId = entityId;
            this.amount = amount;
            this.radius = Math.max(1, Math.min(48, radius));
            this.quietTicks = quietTicks;
        }

        @Override
        String label() {
            return switch (kind) {
                case DEFEND -> "Guarding (" + kills + " defeated)";
                case HUNT -> "Hunting " + entityId + " (" + kills + "/" + amount + ")";
                case TARGET -> "Helping you fight";
                case HOSTILES -> "Fighting hostiles (" + kills + "/" + amount + ")";
            };
        }

        private String summary() {
            return switch (kind) {
                case DEFEND -> "All clear; I defeated " + kills + " hostile" + (kills == 1 ? "" : "s") + ".";
                case HUNT -> "Hunted " + kills + " " + entityId + ".";
                case TARGET -> "Done helping you fight.";
                case HOSTILES -> "Defeated " + kills + " hostile" + (kills == 1 ? "" : "s") + ".";
            };
        }

        @Override
        ActionCompletion step(class_3218 world) {
            // Picks up drops within 1.5 blocks while fighting.
            pickUpNearby(world);
            // Any target no longer alive counts as a kill, whoever dealt the last blow.
            if (target != null && !target.method_5805()) {
                kills++;
                target = null;
                idle = 0;
            }
            // Once the count is reached, finishes after 21 more ticks.
            if (amount > 0 && kills >= amount) {
                // A short pause lets hunted drops land before she walks off.
                return ++idle > 20 ? ok(summary()) : null;
            }
            // TARGET only fights the entity it was given and never searches for another.
            if (target == null && kind == AttackKind.TARGET) {
                return ok(summary());
            }
            if (target == null) {
                target = find(world);
                approachTarget = null;
                chaseTicks = 0;
                if (target == null) {
                    idle++;
                    if (kind == AttackKind.DEFEND) {
                        guardOwner();
                        // Ends after quietTicks idle ticks or once age exceeds max(600, quietTicks
                        // × 10): startDefend gives 600 and 6000 ticks, startTemporaryDefend 60 and
                        // 600.
                        return idle > quietTicks || age > Math.max(600, quietTicks * 10) ? ok(summary()) : null;
                    }
                    // Other kinds give up on the 21st tick without a target.
                    if (idle > 20) {
                        return kills > 0 ? ok(summary() + " Nothing else nearby.")
                                : fail(kind == AttackKind.HUNT ? "I couldn't find any " + entityId + " within " + radius + " blocks."
                                : "There are no hostile mobs within " + radius + " blocks.");
                    }
                    return null;
                }
                idle = 0;
            }
            if (!equipped) {
                companion.equipBestWeaponForCombat();
                equipped = true;
            }
            Move move = chase(target, 2.2);
            // Ten seconds of chasing without landing a hit counts as unreachable too.
            if (move == Move.FAILED || ++chaseTicks > 200 || Math.sqrt(companion.method_5858(target)) > radius + 16) {
                // Reached on path failure, 200 ticks since the last swing, or the target straying
                // past radius + 16 blocks; UnreachableThreatTracker then makes find skip it.
                UnreachableThreatTracker.markUnreachable(target.method_5667());
                target = null;
                chaseTicks = 0;
                return null;
            }
            if (cooldown > 0) {
                cooldown--;
            }
            if (move == Move.ARRIVED && cooldown <= 0) {
                companion.method_5988().method_6226(target, 30.0F, 30.0F);
                companion.method_6104(class_1268.field_5808);
                companion.markAttackSwing();
                companion.method_6121(world, target);
                // With the countdown at 12, swings land at most once every 12 ticks.
                cooldown = 12;
                chaseTicks = 0;
            }
            return null;
        }

        private void guardOwner() {
            class_3222 owner = companion.getOwner();
            // Walks back only when more than 4 blocks (squared 16) from the owner.
            if (owner != null && owner.method_51469() == companion.method_37908() && companion.method_5858(owner) > 16.0) {
                chase(owner, 3.0);
            }
        }

        private class_1309 find(class_3218 world) {
            class_3222 owner = companion.getOwner();
            // DEFEND centres the search on the owner when in this world, otherwise on her.
            class_1297 center = kind == AttackKind.DEFEND && owner != null && owner.method_51469() == world ? owner : companion;
            double range = radius * (double) radius;
            // HUNT takes living non-player entities whose registry id equals entityId; other kinds
            // take class_1588 mobs that are alive and fail method_7325. The box reaches radius
            // sideways and 8 up and down.
            List<? extends class_1309> candidates = kind == AttackKind.HUNT
                    ? world.method_8390(class_1309.class, center.method_5829().method_1009(radius, 8.0, radius),
                            e -> e != companion && !(e instanceof class_1657) && e.method_5805()
                                    && class_7923.field_41177.method_10221(e.method_5864()).toString().equals(entityId))
                    : world.method_8390(class_1588.class, center.method_5829().method_1009(radius, 8.0, radius),
                            mob -> mob.method_5805() && !mob.method_7325());
            // The box is trimmed to a sphere of radius around the centre, and the one nearest to
            // her wins.
            return candidates.stream()
                    .filter(e -> e.method_5858(center) <= range && !UnreachableThreatTracker.isUnreachable(e.method_5667()))
                    .min(Comparator.comparingDouble(companion::method_5858))
                    .orElse(null);
        }
    }

    private final class PlaceAction extends Action {
        private final List<CompanionStructureTemplates.ResolvedPlacement> placements;
        private final String label;
        private int index;
        private int placed;
        private int cooldown;
        private int blockedTicks;

        PlaceAction(List<CompanionStructureTemplates.ResolvedPlacement> placements, String label) {
            this.placements = List.copyOf(placements);
            this.label = label;
        }

        @Override
        String label() {
            return label + " (" + index + "/" + placements.size() + ")";
        }

        @Override
        ActionCompletion step(class_3218 world) {
            // Skips placements already built, so a half-built structure resumes without redoing
            // blocks.
            while (index < placements.size() && CompanionStructureTemplates.alreadyBuilt(world, placements.get(index))) {
                index++;
            }
            if (index >= placements.size()) {
                return ok(placed == 0 ? "Everything for " + label + " was already in place." : "Placed " + placed + " blocks for " + label + ".");
            }
            CompanionStructureTemplates.ResolvedPlacement placement = placements.get(index);
            class_2338 pos = placement.pos();
            // Stock is checked before walking; running out fails with the count placed so far.
            if (CompanionInventoryIntentService.count(companion.getBackpackInventory(), stack -> CompanionStructureTemplates.accepts(placement, stack)) <= 0) {
                return fail("I ran out of " + class_7923.field_41175.method_10221(placement.block()).method_12832().replace('_', ' ')
                        + " after placing " + placed + " blocks.");
            }
            // Shows at most the next 16 positions.
            pathBackend.showWork(companion, List.of(), placements.subList(index, Math.min(placements.size(), index + 16)).stream()
                    .map(CompanionStructureTemplates.ResolvedPlacement::pos).toList());
            Move move = approach(pos, REACH);
            if (move == Move.FAILED) {
                return fail("I couldn't get close enough to " + CompanionPathBackend.format(pos) + " to place a block.");
            }
            // The cooldown runs only once she has arrived; with 4 after a placement she places at
            // most every fifth tick.
            if (move == Move.MOVING || cooldown-- > 0) {
                return null;
            }
            // While the owner stands in the spot, or in a bed's second half, she waits; past 100
            // blocked ticks the action fails.
            if (occupiedByPlayer(world, pos) || placement.isBed() && occupiedByPlayer(world, pos.method_10093(placement.facing()))) {
                return ++blockedTicks > 100 ? fail("Someone is standing where I need to place a block at " + CompanionPathBackend.format(pos) + ".") : null;
            }
            if (!CompanionActionService.replaceable(world, pos)
                    || placement.isBed() && !CompanionActionService.replaceable(world, pos.method_10093(placement.facing()))) {
                return fail("Something is in the way at " + CompanionPathBackend.format(pos) + ".");
            }
            List<class_1799> taken = takeQuietly(stack -> CompanionStructureTemplates.accepts(placement, stack), 1);
            // The taken item's block is placed, so an accepted alternative goes down as what she
            // carried; with nothing taken the placement's own block is used.
            class_1799 item = taken.isEmpty() ? class_1799.field_8037 : taken.get(0);
            class_2248 block = item.method_7960() ? placement.block() : CompanionActionService.blockOf(item);
            class_2680 state = block.method_9564();
            if (placement.isBed()) {
                state = state.method_11657(class_2383.field_11177, placement.facing());
            }
            if (!state.method_26184(world, pos)) {
                // The taken item goes back into her storage before the failure is returned.
                CompanionInventoryIntentService.store(companion, item);
                return fail(class_7923.field_41175.method_10221(block).method_12832().replace('_', ' ')
                        + " has nothing to stand on at " + CompanionPathBackend.format(pos) + ".");
            }
            lookAt(pos);
            if (placement.isBed()) {
                // A bed is set as two halves: pos gets field_12557 and the cell toward facing gets
                // field_12560.
                world.method_8501(pos, state.method_11657(class_2244.field_9967, class_2742.field_12557));
                world.method_8501(pos.method_10093(placement.facing()), state.method_11657(class_2244.field_9967, class_2742.field_12560));
            } else {
                world.method_8501(pos, state);
            }
            companion.method_6104(class_1268.field_5808);
            companion.markPlacedBlock();
            placed++;
            index++;
            cooldown = 4;
            blockedTicks = 0;
            return null;
        }

        private boolean occupiedByPlayer(class_3218 world, class_2338 pos) {
            class_3222 owner = companion.getOwner();
            if (owner == null || owner.method_51469() != world) {
                return false;
            }
            class_2338 feet = owner.method_24515();
            return feet.equals(pos) || feet.method_10084().equals(pos);
        }
    }

    private final class ExploreAction extends Action {
        /**
         * Clamped to 4..64 blocks; stops is clamped to 1..12.
         */
        private final int radius;
        private final int stops;
        /**
         * Spots are picked around where she stood when the action was built, not where she is now.
         */
        private final class_2338 origin;
        private class_2338 target;
        private int visited;
        private int tried;

        ExploreAction(int radius, int stops) {
            this.radius = Math.max(4, Math.min(64, radius));
            this.stops = Math.max(1, Math.min(12, stops));
            this.origin = companion.method_24515();
        }

        @Override
        String label() {
            return "Exploring (" + visited + "/" + stops + " stops)";
        }

        @Override
        ActionCompletion step(class_3218 world) {
            // tried counts every attempt, reached or not, including failed spot picks.
            if (tried >= stops) {
                return visited > 0 ? ok("Explored " + visited + " of " + stops + " spots within " + radius + " blocks.")
                        : fail("I couldn't find a way to any spot within " + radius + " blocks.");
            }
            if (target == null) {
                target = pickSpot(world);
                if (target == null) {
                    tried++;
                    return null;
                }
                pathBackend.startMovingTo(companion, target, 1.0);
                approachTarget = target;
            }
            // Within 2 blocks (squared 4) of the spot counts as visited.
            if (companion.method_24515().method_10262(target) <= 4.0) {
                visited++;
                tried++;
                target = null;
                pathBackend.stop(companion);
            } else if (pathBackend.isIdle(companion)) {
                tried++;
                target = null;
            }
            return null;
        }

        private class_2338 pickSpot(class_3218 world) {
            for (int attempt = 0; attempt < 6; attempt++) {
                // Uniform angle over a full turn and a distance of 0.5 to 1.0 × radius, so radius
                // 20 gives 10 to 20 blocks out.
                double angle = companion.method_59922().method_43057() * Math.PI * 2.0;
                double distance = radius * (0.5 + companion.method_59922().method_43057() * 0.5);
                int x = origin.method_10263() + (int) Math.round(Math.cos(angle) * distance);
                int z = origin.method_10260() + (int) Math.round(Math.sin(angle) * distance);
                // Scans from 12 above the origin down to 12 below and takes the highest standable
                // y; six columns are tried before giving up.
                for (int y = origin.method_10264() + 12; y >= origin.method_10264() - 12; y--) {
                    if (CompanionPathBackend.standable(world, x, y, z)) {
                        return new class_2338(x, y, z);
                    }
                }
            }
            return null;
        }
    }

    private final class SleepAction extends Action {
        private final class_2338 bed;
        private boolean asleep;

        SleepAction(class_2338 bed) {
            this.bed = bed;
        }

        @Override
        String label() {
            return asleep ? "Sleeping" : "Going to bed";
        }

        @Override
        ActionCompletion step(class_3218 world) {
            // Rechecked every tick, so her bedtime ends when neither condition holds.
            boolean night = world.method_23886() || world.method_8546();
            if (asleep) {
                // Woken any other way, the action ends as a success.
                if (!companion.method_6113()) {
                    return ok("I'm awake.");
                }
                if (!night) {
                    companion.method_18400();
                    return ok("Slept until morning.");
                }
                // Movement is cleared on every sleeping tick.
                companion.clearBaritoneMovement();
                return null;
            }
            if (!(world.method_8320(bed).method_26204() instanceof class_2244)) {
                return fail("The bed at " + CompanionPathBackend.format(bed) + " is gone.");
            }
            Move move = approach(bed, 2.5);
            if (move == Move.FAILED) {
                return fail("I couldn't reach the bed at " + CompanionPathBackend.format(bed) + ".");
            }
            if (move == Move.ARRIVED) {
                // The bed's field_9968 flag is checked again on arrival, since findFreeBed only
                // checked it at the start.
                if (world.method_8320(bed).method_11654(class_2244.field_9968)) {
                    return fail("Someone is already sleeping in that bed.");
                }
                companion.method_18403(bed);
                asleep = true;
            }
            return null;
        }

        @Override
        void cleanup() {
            // Stopping or replacing the action wakes her if she is still asleep.
            if (asleep && companion.method_6113()) {
                companion.method_18400();
            }
        }
    }
}
