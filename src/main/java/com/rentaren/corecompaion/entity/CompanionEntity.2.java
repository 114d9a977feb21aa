package com.rentaren.corecompaion.entity;

import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.action.CompanionCareModeService;
import com.rentaren.corecompaion.companion.CompanionLostTeleportService;
import com.rentaren.corecompaion.entity.goal.CompanionFollowOwnerGoal;
import com.rentaren.corecompaion.network.CompanionStatusPayload;
import com.rentaren.corecompaion.network.CoreCompaionNetworking;
import com.rentaren.corecompaion.planner.GoalTaskExecutor;
import com.rentaren.corecompaion.role.CompanionRoleService;
import net.minecraft.class_10255;
import net.minecraft.class_1297;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4050;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.RawAnimation;

public final class CompanionEntity extends class_1314 implements GeoEntity {
    private static final RawAnimation IDLE_ANIMATION = loop("idle");
    private static final RawAnimation WALK_ANIMATION = loop("walk");
    private static final RawAnimation SPRINT_ANIMATION = loop("sprint");
    private static final RawAnimation SWIM_ANIMATION = loop("swim");
    private static final RawAnimation JUMP_ANIMATION = loop("jump");
    private static final RawAnimation FALL_ANIMATION = loop("fall");
    private static final RawAnimation CROUCH_ANIMATION = loop("crouch");
    private static final RawAnimation SHOULDER_CARRY_ANIMATION = loop("shoulder_carry");
    private static final RawAnimation WAVE_EMOTE_ANIMATION = loop("emote.wave");
    private static final RawAnimation HIGH_FIVE_EMOTE_ANIMATION = loop("emote.high_five");
    private static final RawAnimation HUG_EMOTE_ANIMATION = loop("emote.hug");
    private static final RawAnimation KISS_EMOTE_ANIMATION = loop("emote.kiss");
    private static final RawAnimation SPIN_EMOTE_ANIMATION = loop("emote.spin");
    /**
     * Tracked data keys get their synced index from registration order, so client and server must
     * register the same set in the same order.
     */
    private static final net.minecraft.class_2940<Integer> HAND_HOLDING_OWNER_ID = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13327);

    private static final net.minecraft.class_2940<Integer> SHOULDER_CARRY_OWNER_ID = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13327);
    private static final net.minecraft.class_2940<Boolean> SHOULDER_SWIM_CARRY_POSE = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13323);
    private static final net.minecraft.class_2940<Integer> PLAYER_LEAD_OWNER_ID = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13327);
    private static final net.minecraft.class_2940<String> OWNER_UUID_SYNC = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13326);

    private static final net.minecraft.class_2940<Integer> CAT_EXPRESSION = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13327);
    private static final net.minecraft.class_2940<Integer> HAND_HOLD_PHASE = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13327);
    private static final net.minecraft.class_2940<Integer> HAND_HOLD_BREAK_REASON = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13327);
    private static final net.minecraft.class_2940<Float> HAND_HOLD_TENSION = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13320);
    private static final net.minecraft.class_2940<Integer> ATTACK_SWING_TICK = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13327);
    private static final net.minecraft.class_2940<Boolean> HAND_HOLD_LEFT_HAND = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13323);
    private static final net.minecraft.class_2940<Boolean> HAND_HOLD_RECOVERING = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13323);
    private static final net.minecraft.class_2940<Float> HAND_HOLD_CONTACT_ERROR = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13320);
    private static final net.minecraft.class_2940<Float> HAND_HOLD_STRIDE_SPEED = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13320);
    private static final net.minecraft.class_2940<Float> HAND_HOLD_CORRECTION_STRENGTH = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13320);
    private static final net.minecraft.class_2940<Boolean> HAND_HOLD_SPRINTING = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13323);
    private static final net.minecraft.class_2940<Integer> HAND_HOLD_CONTACT_MODE = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13327);
    private static final net.minecraft.class_2940<Float> HAND_HOLD_SMOOTHED_TENSION = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13320);
    private static final net.minecraft.class_2940<Integer> BED_CUDDLE_MODE = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13327);
    private static final net.minecraft.class_2940<Integer> COMPANION_HUNGER = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13327);
    private static final net.minecraft.class_2940<String> EMOTE_ID = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13326);
    private static final net.minecraft.class_2940<String> SKIN_VARIANT = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13326);
    private static final net.minecraft.class_2940<String> VILLAGE_ROLE = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13326);
    private static final net.minecraft.class_2940<Boolean> IS_MINING_BLOCK = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13323);
    private static final net.minecraft.class_2940<Boolean> IS_EATING_FOOD = net.minecraft.class_2945.method_12791(CompanionEntity.class, net.minecraft.class_2943.field_13323);

    /**
     * Picks one looping animation by strict priority: emote, shoulder carry, swim, airborne,
     * mining or eating, crouch, then movement. A non-empty emote id with no matching animation
     * falls through to the checks below.
     */
    private RawAnimation selectMainAnimation() {
        String emoteId = getEmoteId();
        if (emoteId != null && !emoteId.isEmpty()) {
            RawAnimation emoteAnimation = emoteAnimation(emoteId);
            if (emoteAnimation != null) {
                return emoteAnimation;
            }
        }
        if (isShoulderCarried()) return SHOULDER_CARRY_ANIMATION;
        if (shouldUseSwimAnimation()) return SWIM_ANIMATION;
        // Falling faster than 0.08 per tick shows the fall loop. Rising, hovering and slower
        // descent all show the jump loop.
        if (!method_24828() && !method_5799()) return method_18798().field_1351 < -0.08 ? FALL_ANIMATION : JUMP_ANIMATION;
        // Mining and eating force the idle pose even while moving, and they take precedence over
        // crouching.
        if (isMiningBlock()) return IDLE_ANIMATION;
        if (isEatingFood()) return IDLE_ANIMATION;
        if (method_5715()) return CROUCH_ANIMATION;

        float strideSpeed = controllerStrideSpeed();
        // A stride of 0.48 or more counts as sprinting even with every sprint flag off.
        boolean sprinting = method_5624()
                || getHandholdRuntimeState().sprinting()
                || controllerOwnerHandholdSprinting()
                || strideSpeed >= 0.48F;
        // The 0.018 floor keeps a sprint flag from playing the sprint loop while standing still;
        // below it the companion shows idle.
        if (sprinting && strideSpeed > 0.018F) return SPRINT_ANIMATION;
        if (strideSpeed > 0.018F) return WALK_ANIMATION;
        return IDLE_ANIMATION;
    }

    /**
     * Playback rate follows stride speed, clamped per loop. A walk at stride 0.2 gives 0.2 × 4.4 =
     * 0.88. A walk at 0.1 gives 0.44, raised to the 0.70 floor. A sprint at 0.5 gives 1.8, capped
     * at 1.55. Every other animation plays at 1.0.
     */
    private float animationSpeedFor(RawAnimation animation) {
        if (animation == WALK_ANIMATION) return class_3532.method_15363(controllerStrideSpeed() * 4.4F, 0.70F, 1.35F);
        if (animation == SPRINT_ANIMATION) return class_3532.method_15363(controllerStrideSpeed() * 3.6F, 0.85F, 1.55F);
        if (animation == SWIM_ANIMATION) return class_3532.method_15363(controllerStrideSpeed() * 3.4F, 0.55F, 1.35F);
        return 1.0F;
    }

    private boolean shouldUseSwimAnimation() {
        if (!method_5799()) return false;
        return method_18376() == class_4050.field_18079;
    }

    /**
     * While holding hands, the fastest of three speeds is used: the companion's own, the synced
     * handhold stride, and the owner's. This keeps the legs in step when the owner drags the
     * companion along.
     */
    private float controllerStrideSpeed() {
        class_243 velocity = method_18798();
        float selfSpeed = (float) horizontalSpeed(velocity);
        if (!isHoldingHands()) return selfSpeed;
        return Math.max(Math.max(selfSpeed, getHandholdRuntimeState().strideSpeed()), controllerOwnerHandholdSpeed());
    }

    private float controllerOwnerHandholdSpeed() {
        // The default id of -1, or an owner that is not a player, yields no player here, so the
        // speed is 0.
        class_1297 owner = method_37908().method_8469(getHandHoldingOwnerId());
        return owner instanceof class_1657 player ? (float) horizontalSpeed(player.method_18798()) : 0.0F;
    }

    private boolean controllerOwnerHandholdSprinting() {
        class_1297 owner = method_37908().method_8469(getHandHoldingOwnerId());
        return owner instanceof class_1657 player && player.method_5624();
    }

    /**
     * "sit" and "lean" reuse the idle loop. Unknown ids return null so the caller falls back to
     * the state-based choice.
     */
    private static RawAnimation emoteAnimation(String emoteId) {
        return switch (emoteId) {
            case "wave" -> WAVE_EMOTE_ANIMATION;
            case "high_five" -> HIGH_FIVE_EMOTE_ANIMATION;
            case "sit" -> IDLE_ANIMATION;
            case "lean" -> IDLE_ANIMATION;
            case "hug" -> HUG_EMOTE_ANIMATION;
            case "kiss" -> KISS_EMOTE_ANIMATION;
            case "spin" -> SPIN_EMOTE_ANIMATION;
            default -> null;
        };
    }

    private static RawAnimation loop(String animationName) {
        // The full name must match an animation key in the model's animation file, or that loop
        // will not play.
        return RawAnimation.begin().thenLoop("animation.core_compaion.companion." + animationName);
    }

    /**
     * -1 marks "no entity" for the owner id fields, and an empty string marks "none" for the text
     * fields. Hunger starts full at 20, matching getMaxCompanionHunger. Phase, break reason and
     * cuddle mode are synced as enum ordinals, so reordering those enum constants changes what
     * existing values mean.
     */
    @Override
    protected void method_5693(net.minecraft.class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(HAND_HOLDING_OWNER_ID, -1);
        builder.method_56912(SHOULDER_CARRY_OWNER_ID, -1);
        builder.method_56912(SHOULDER_SWIM_CARRY_POSE, false);
        builder.method_56912(PLAYER_LEAD_OWNER_ID, -1);
        builder.method_56912(OWNER_UUID_SYNC, "");
        builder.method_56912(CAT_EXPRESSION, CompanionExpression.NEUTRAL.id());
        builder.method_56912(HAND_HOLD_PHASE, HoldPhase.NONE.ordinal());
        builder.method_56912(HAND_HOLD_BREAK_REASON, HoldBreakReason.USER.ordinal());
        builder.method_56912(HAND_HOLD_TENSION, 0.0F);
        builder.method_56912(HAND_HOLD_LEFT_HAND, false);
        builder.method_56912(HAND_HOLD_RECOVERING, false);
        builder.method_56912(HAND_HOLD_CONTACT_ERROR, 0.0F);
        builder.method_56912(HAND_HOLD_STRIDE_SPEED, 0.0F);
        builder.method_56912(HAND_HOLD_CORRECTION_STRENGTH, 0.0F);
        builder.method_56912(HAND_HOLD_SPRINTING, false);
        builder.method_56912(HAND_HOLD_CONTACT_MODE, 0);
        builder.method_56912(HAND_HOLD_SMOOTHED_TENSION, 0.0F);
        builder.method_56912(BED_CUDDLE_MODE, BedCuddleMode.NORMAL.ordinal());
        builder.method_56912(COMPANION_HUNGER, 20);
        builder.method_56912(EMOTE_ID, "");
        builder.method_56912(SKIN_VARIANT, "");
        builder.method_56912(VILLAGE_ROLE, "");
        builder.method_56912(IS_MINING_BLOCK, false);
        builder.method_56912(IS_EATING_FOOD, false);
        builder.method_56912(ATTACK_SWING_TICK, 0);
        builder.method_56912(PLACING_TICKS, 0);
        builder.method_56912(EATING_BITE_INDEX, 0);
    }

    public static net.minecraft.class_5132.class_5133 createAttributes() {
        return net.minecraft.class_1308.method_26828()
                .method_26868(net.minecraft.class_5134.field_23716, 20.0)
                .method_26868(net.minecraft.class_5134.field_23719, 0.28)
                .method_26868(net.minecraft.class_5134.field_23717, 32.0)
                .method_26868(net.minecraft.class_5134.field_23721, 1.0);
    }

    @Override
    protected void method_5959() {
        // A lower number is a higher priority, so following the owner outranks looking around and
        // village wandering.
        field_6201.method_6277(1, new CompanionFollowOwnerGoal(this, 1.0, 3.0F));
        field_6201.method_6277(2, new BusyAwareLookAtEntityGoal(this, net.minecraft.class_1657.class, 8.0F));
        field_6201.method_6277(3, new BusyAwareLookAroundGoal(this));
        field_6201.method_6277(4, new VillageWanderGoal(this, 0.75));
	  }

  // Only unowned village companions that have not been met yet may despawn.
  @Override
  public boolean method_5974(double distanceSquared) {
      return isUnownedVillageCandidate() && !villageMet;
  }

  @Override
	  public void method_5773() {
	      super.method_5773();
	      // On the server the flag read by method_5987 is cleared every tick, so it never stays
	      // set past one tick.
	      if (!this.method_37908().method_8608() && this.method_5987()) this.method_5977(false);

	      if (this.method_37908() instanceof net.minecraft.class_3218 serverWorld) {
	          tickEatingProcess(serverWorld);
	          tickSelfCare(serverWorld);
	          tickUnownedVillageSleep(serverWorld);
	          tickVillageAmbient(serverWorld);
	      }
	      // Attachment flags are reset first, so the state checks that follow see a consistent
	      // entity. Status sync runs after every state change, so the HUD reflects this tick.
	      if (!this.method_37908().method_8608()) {
	          tickAttachmentPhysicsGuard();
	          if (kissCooldownTicks > 0) kissCooldownTicks--;
	          if (kissConsentCooldownTicks > 0) kissConsentCooldownTicks--;
	          tickEmote();
              tickPhysicalStateAwareness();
              tickBedCuddle();
	          tickWaterSafety();
	          tickBoatWithOwner();
              tickPlayerLead();
	          tickShoulderCarry();
	          tickHandHolding();
	          tickKissProximity();
	          tickStatusSync();
              CompanionLostTeleportService.tick(this);
              processPendingInventoryReactions();
	      }
   }

    @Override
    protected void method_5958(net.minecraft.class_3218 world) {
        super.method_5958(world);

        // Counts down to zero and stops there; it never goes negative.
        int placingTicks = this.method_5841().method_12789(PLACING_TICKS);
        if (placingTicks > 0)
            this.method_5841().method_12778(PLACING_TICKS, placingTicks - 1);

        // While carried on a shoulder, the planner and the action controller are stopped every
        // tick and the rest of the AI is skipped.
        if (isShoulderCarried()) {
            this.goalTaskExecutor.cancel("shoulder carry started");
            this.actionController.stop();
            return;
        }
        // The action controller ticks before the planner, and role logic runs after both.
        this.actionController.tick(world);
        this.goalTaskExecutor.tick(world);
        CompanionRoleService.tick(world, this);
        faceMovementDirection();
    }

    @Override
    public void method_5650(net.minecraft.class_1297.class_5529 reason) {
        // Removal always cancels work on the server. Role data is dropped only when method_31486
        // holds for the reason; any other removal keeps it.
        if (!method_37908().method_8608()) {
            goalTaskExecutor.cancel("companion removed");
            actionController.stop();
            if (reason.method_31486())
        CompanionRoleService.remove(method_5667());
        }
        super.method_5650(reason);
    }

    private void tickAttachmentPhysicsGuard() {
        // Only a shoulder-carried companion keeps these two flags; every other tick forces them
        // off.
        if (isShoulderCarried()) return;
        this.method_5875(false);
        this.field_5960 = false;
    }

    private void tickBoatWithOwner() {
        class_3222 owner = getOwner();
        class_1297 ownerVehicle = owner == null ? null : owner.method_5854();
        class_1297 currentVehicle = method_5854();
        // The companion leaves a class_10255 vehicle that is not the owner's, even when there is
        // no owner.
        if (currentVehicle instanceof class_10255 && currentVehicle != ownerVehicle) {
            method_5848();
            currentVehicle = null;
        }
        // Past this check ownerVehicle is non-null, which proves owner is non-null for the calls
        // below.
        if (!(ownerVehicle instanceof class_10255 boat)) return;
        if (owner.method_51469() != method_37908() || !owner.method_5805() || !method_5805() || isShoulderCarried() || isHoldingHands() || isLeadingPlayer() || isStaying() || bedCuddleOwnerUuid != null || !actionController.allowsOwnerVehicleBoarding()) return;
        // Boards only within a squared distance of 16, which is 4 blocks.
        if (currentVehicle == boat || method_5858(boat) > 16.0D) return;
        // Pathing and the current action are stopped before mounting, so nothing moves the
        // companion off the boat afterwards.
        method_5942().method_6340();
        actionController.stop();
        clearBaritoneMovement();
        if (currentVehicle != null) method_5848();
        // On a successful mount, velocity is zeroed and facing is copied from the owner with level
        // pitch.
        if (method_5804(boat)) {
            method_18799(class_243.field_1353);
            method_36456(owner.method_36454());
            method_5636(owner.method_43078());
            method_5847(owner.method_5791());
            method_36457(0.0F);
        }
    }

    private void faceMovementDirection() {
        if (method_5765() || isShoulderCarried() || isHoldingHands() || isLeadingPlayer() || bedCuddleOwnerUuid != null || baritoneActive) return;
        class_243 velocity = method_18798();
        double horizontalSpeedSquared = velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350;
        // 0.000625 is 0.025 squared, so horizontal speeds under 0.025 per tick leave facing
        // unchanged.
        if (horizontalSpeedSquared < 0.0006250000000000001D) return;
        float targetYaw = (float) Math.toDegrees(Math.atan2(-velocity.field_1352, velocity.field_1350));
        // Each tick moves 55% of the way toward the travel direction. Turning from 0 toward a
        // target of 90 gives 49.5.
        float yaw = class_3532.method_17821(0.55F, method_36454(), targetYaw);
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_36457(0.0F);
    }

    public CompanionInventory getEquipmentInventory() {
        return equipmentInventory;
    }

    public CompanionInventory getBackpackInventory() {
        return backpackInventory;
    }

    public CompanionActionController getActionController() {
        return actionController;
    }

    public GoalTaskExecutor getGoalTaskExecutor() {
        return goalTaskExecutor;
    }

    public boolean isBusyWithAction() {
        return actionController.isBusy() || goalTaskExecutor.isRunning();
    }

    private void tickStatusSync() {
        // Sends once every 20 ticks. The counter is pre-decremented, so the first send happens on
        // the first tick.
        if (--statusSyncTicks > 0) return;
        statusSyncTicks = 20;
        String plannerStatus = goalTaskExecutor.hudStatusLine();
        // A non-blank planner line wins over the action controller's. The queue line comes from
        // the planner only while it is running.
        String job = plannerStatus.isBlank() ? actionController.hudStatusLine() : plannerStatus;
        String queue = goalTaskExecutor.isRunning() ? goalTaskExecutor.hudQueueLine() : actionController.hudQueueLine();
        if (job.equals("Idle")) job = "Idle (" + CompanionCareModeService.hudLabel(this) + ")";
        CoreCompaionNetworking.sendCompanionStatus(this, new CompanionStatusPayload(method_5628(), job, queue, actionController.hudLastOutcomeLine(), recentCompanionEventForPrompt()));
    }

    public int getCompanionHunger() {
        // The synced value is clamped to the range 0–20 on read, so out-of-range data never leaks
        // to callers.
        return Math.max(0, Math.min(getMaxCompanionHunger(), this.method_5841().method_12789(COMPANION_HUNGER)));
    }

    public int getMaxCompanionHunger() {
        return 20;
    }

    public boolean doesNotNeedFood() {
        // The 0.001 tolerance lets float health count as full when it is just below max.
        return method_6032() >= method_6063() - 0.001F && getCompanionHunger() >= getMaxCompanionHunger();
    }

    public class_1799 carriedFoodPreview(class_2960 preferredItemId) {
        InventorySlot foodSlot = preferredItemId == null ? findBestFoodSlot() : findFoodSlot(preferredItemId);
        // Returns the empty stack when no matching food is carried.
        return foodSlot == null ? class_1799.field_8037 : foodSlot.stack().method_7972();
    }

    public boolean isEatingFood() {
        return this.method_5841().method_12789(IS_EATING_FOOD);
    }

    public int getEatingBiteIndex() {
        // Clamped to valid indexes of EATING_BITE_TICKS, whatever value was synced.
        return class_3532.method_15340(this.method_5841().method_12789(EATING_BITE_INDEX), 0, EATING_BITE_TICKS.length - 1);
    }

    public EatResult eatFoodNow(class_2960 preferredItemId) {
        return beginEatingFood(preferredItemId, true);
    }

    /**
     * Only one eating process runs at a time, and only on the server. A preferred id must name a
     * registered item before the inventory is searched. Failure messages are shown to the player.
     */
    public EatResult beginEatingFood(class_2960 preferredItemId, boolean playerRequested) {
        if (!(this.method_37908() instanceof net.minecraft.class_3218 world)) return EatResult.failure("Companion can only eat on the server.");
        if (this.eatingProcess != null) return EatResult.failure(this.method_5476().getString() + " is already eating.");
        if (!this.method_5805()) return EatResult.failure(this.method_5476().getString() + " cannot eat right now.");
        if (this.method_6113() || bedCuddleOwnerUuid != null) return EatResult.failure(this.method_5476().getString() + " is resting right now.");
        if (isShoulderCarried()) return EatResult.failure(this.method_5476().getString() + " needs to be off your shoulders before eating.");
        if (preferredItemId != null && !net.minecraft.class_7923.field_41178.method_10250(preferredItemId)) return EatResult.failure("Unknown item id `" + preferredItemId + "`.");

        InventorySlot foodSlot = preferredItemId == null
                ? findBestFoodSlot()
                : findFoodSlot(preferredItemId);
        if (foodSlot == null) {
            return preferredItemId == null
                    ? EatResult.failure(this.method_5476().getString() + " is not carrying any edible food.")
                    : EatResult.failure(this.method_5476().getString() + " is not carrying edible `" + preferredItemId + "`.");
        }
        return startEatingFoodSlot(world, foodSlot, preferredItemId, playerRequested, 0, 0.0F);
    }

    public boolean cancelEatingFood(String reason) {
        if (!(this.method_37908() instanceof net.minecraft.class_3218 world) || eatingProcess == null) return false;
        // The process is cleared before the hand is restored and the food returned, so this cancel
        // cannot be repeated for the same process.
        EatingProcess process = eatingProcess;
        eatingProcess = null;
        setEatingVisual(false, 0);
        restoreMainHandAfterEating(process);
        returnReservedFood(process, world);
        // A cancel is recorded as an unsuccessful result for the next takeLastEatingResult call.
        lastEatingResultSuccessful = false;
        lastEatingResultMessage = reason == null || reason.isBlank()
                ? this.method_5476().getString() + " stopped eating."
                : this.method_5476().getString() + " stopped eating: " + reason + ".";
        return true;
    }

    public String takeLastEatingResultMessage() {
        return takeLastEatingResult().message();
    }

    /**
     * One-shot read: afterwards the message is null and the success flag resets to true.
     */
    public EatingCompletion takeLastEatingResult() {
        String message = lastEatingResultMessage;
        boolean successful = lastEatingResultSuccessful;
        lastEatingResultMessage = null;
        lastEatingResultSuccessful = true;
        return new EatingCompletion(successful, message);
    }

    public void breakHandholdForMovementControl(HoldBreakReason reason) {
        // A null reason is treated as AI_OVERRIDE.
        breakHandhold(reason == null ? HoldBreakReason.AI_OVERRIDE : reason);
    }

    public void setOwner(class_3222 owner) {
        // Village sleep is stopped before the owner is set. The handhold owner is taken from the
        // stored ownerUuid, not from the argument.
        stopUnownedVillageSleep();
        assignOwnerUuid(owner.method_5667());
        setPersistentHandholdOwner(ownerUuid);
    }

    public boolean isVillageSpawned() {
        return villageSpawned;
    }

    public void setVillageSpawned(boolean villageSpawned) {
        this.villageSpawned = villageSpawned;
    }

    public boolean hasBeenMet() {
        return villageMet;
    }

    public void markVillageMet() {
        // Repeat calls do nothing, so method_5971 runs only on the first meeting. From then on
        // method_5974 never allows despawning.
        if (villageMet) return;
        villageMet = true;
        method_5971();
    }
}
