package com.rentaren.corecompaion.entity;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.affection.AffectionConsentService;
import com.rentaren.corecompaion.reaction.PassiveReactionService;
import java.util.UUID;
import net.minecraft.class_1313;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Companion that follows its owner hand in hand, can ride on the owner's shoulder, and answers a
 * crouch-spam kiss prompt. Hand-hold state runs through HoldPhase, and contact mode and tension
 * are kept in synced data.
 */
public final class CompanionEntity extends class_1314 implements GeoEntity {
    private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);

    private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    /**
     * Contact mode 0 keeps hand contact, 1 drags behind the owner's side slot, and 2 blends from
     * that slot back to contact.
     */
    private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);

    /** Smoothed 0..1 tension scalar synced to client. */
    private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);

    private final CompanionActionController actionController;
    /**
     * Each fresh owner crouch reopens a 40-tick window. When the window runs out, kissCrouchCount
     * drops back to zero.
     */
    private int kissCrouchSpamTicks;
    private int kissCrouchCount;
    private int kissResponseDelayTicks;
    private int kissResponseCrouchTicks;
    private int kissCooldownTicks;
    /**
     * Set to 400 after a refused, invalidated or aborted kiss.
     */
    private int kissConsentCooldownTicks;
    private boolean kissConsentPending;
    private boolean wasOwnerSneakingForKiss;
    private UUID kissResponseOwnerUuid;
    private UUID bedCuddleOwnerUuid;

    private int handholdPhaseTicks;

    private int handholdRecoveryTicks;

    private boolean handholdSpringActive;

    /**
     * Null until the first hand-hold tick, which seeds it with the owner's raw yaw.
     */
    private Float smoothedHandholdYaw;

    /**
     * Null means there is no previous sample, so the first turn rate read is 0.
     */
    private Float prevOwnerBodyYaw;

    /**
     * Counts consecutive dragging ticks in mode 0. It is left at 4 when mode 2 falls back to 1, so
     * a dragging tick right after returning to mode 0 goes straight back to mode 1.
     */
    private int dragErrorTicks;

    private int dragCalmTicks;

    /**
     * Runs from 8 down to 0 in mode 2 and drives the slot-to-contact blend.
     */
    private int reacquireTicksRemaining;

    /**
     * One hand-hold tick. The entity springs part of the way toward its target root. It snaps onto
     * the target when still more than 1.7 off and the spot passes the safety check. It enters
     * recovery when blocked or still more than 2.75 off.
     */
    public void tickHandhold(class_3222 owner) {
        handholdPhaseTicks++;
        // Cleared first so that every early return leaves the spring flagged as inactive.
        handholdSpringActive = false;

        HoldPhase phase = getHandholdPhase();
        if (phase == HoldPhase.NONE || phase == HoldPhase.BREAKING) {
            setHandholdPhase(HoldPhase.ATTACHING);
            phase = HoldPhase.ATTACHING;
        }

        float rawOwnerYaw = owner.method_43078();
        // Both run before the RECOVERING branch, so the smoothed yaw and the previous owner yaw
        // stay current during recovery too.
        float effectiveYaw = advanceSmoothedYaw(rawOwnerYaw);
        float ownerTurnRate = computeOwnerTurnRate(rawOwnerYaw);

        if (phase == HoldPhase.RECOVERING) {
            class_243 target = computeTargetRoot(owner, effectiveYaw);
            tickHandholdRecovery(owner, target);
            return;
        }

        actionController.tickHandholdControl(false, true);

        boolean sprinting = owner.method_5624();
        class_243 contactTarget = computeTargetRoot(owner, effectiveYaw);
        // Measured against the plain contact target, not the mode-adjusted one. Mode choice and
        // tension therefore follow the real hand distance.
        double contactErrorSq = contactTarget.method_1025(this.method_19538());

        int contactMode = updateContactMode(sprinting, ownerTurnRate, contactErrorSq);

        // Contact mode 1 drags behind the owner's side slot, 2 blends from that slot back to hand contact.
        class_243 targetRoot;
        switch (contactMode) {
            case 1 -> {
                targetRoot = computeSlotTarget(owner, effectiveYaw, true);
            }
            case 2 -> {
                class_243 slot = computeSlotTarget(owner, effectiveYaw, false);
                // The blend weight rises as the countdown falls. With 6 ticks left, t = 1 - 6/8 =
                // 0.25. The first mode-2 tick has 8 left, which gives t = 0 and the slot alone.
                float t = 1.0F - (reacquireTicksRemaining / 8.0F);
                targetRoot = slot.method_35590(contactTarget, class_3532.method_15363(t, 0.0F, 1.0F));
            }
            default -> targetRoot = contactTarget;
        }

        class_243 toTarget = targetRoot.method_1020(this.method_19538());
        // Closes 62% of the gap per tick while dragging and 50% otherwise. For example, a 1.0 gap
        // gives a 0.62 step.
        double springK = (contactMode == 1) ? 0.62 : 0.5;
        class_243 impulse = toTarget.method_1021(springK);

        // If the full impulse collides, retry with the vertical part dropped. A leftover with
        // squared length of 1e-6 or less counts as no move and sends the entity into recovery.
        if (wouldClip(impulse)) {
            class_243 fallback = new class_243(impulse.field_1352, 0.0, impulse.field_1350);
            if (!wouldClip(fallback) && fallback.method_1027() > 0.000001) {
                impulse = fallback;
            } else {
                enterRecovery(class_2338.method_49638(targetRoot));
                return;
            }
        }

        handholdSpringActive = true;
        this.method_5875(true);
        this.field_5960 = false;
        this.method_5942().method_6340();

        class_243 beforeMovePos = this.method_19538();
        this.method_5784(class_1313.field_6308, impulse);
        // Velocity below uses the movement that really happened after collisions, not the
        // requested impulse.
        class_243 actualDelta = this.method_19538().method_1020(beforeMovePos);

        class_243 postErr = targetRoot.method_1020(this.method_19538());
        // 1.7 squared is 2.89. The snap sets velocity to the gap it just closed and zeroes the
        // error, so the recovery check below cannot fire on this tick.
        if (postErr.method_1027() > 1.7 * 1.7 && canCatchUpToHandholdRoot(targetRoot)) {
            this.method_5814(targetRoot.field_1352, targetRoot.field_1351, targetRoot.field_1350);
            actualDelta = postErr;
            this.field_6017 = 0.0;
            postErr = class_243.field_1353;
        }

        // 7.5625 is 2.75 squared. Reaching this means the snap was not possible.
        if (postErr.method_1027() > 7.5625) {
            enterRecovery(class_2338.method_49638(targetRoot));
            return;
        }

        this.method_18799(actualDelta);
        this.field_6007 = true;
        // Turning limits in degrees per tick are looser while dragging or blending, so the
        // companion can keep facing with a turning owner.
        float maxTurnPerTick = switch (contactMode) {
            case 1 -> 18.0F;
            case 2 -> 22.0F;
            default -> 14.0F;
        };
        float newYaw = rotateYawToward(this.method_43078(), effectiveYaw, maxTurnPerTick);
        this.method_36456(newYaw);
        this.method_5636(newYaw);
        this.method_5847(newYaw);
        this.method_36457(0.0F);
        this.field_5982 = newYaw;
        this.field_6220 = newYaw;
        this.field_6259 = newYaw;
        this.field_6004 = 0.0F;

        double planarSpeed = horizontalSpeed(actualDelta);
        double contactDistance = Math.sqrt(contactErrorSq);
        // Raw unsmoothed contact distance. The synced 0..1 scalar is computed on the next line.
        this.setHandholdTension((float) contactDistance);
        updateSmoothedTensionScalar(contactDistance, sprinting);
        this.setHandholdMotionState(contactDistance, planarSpeed, 0.0, sprinting);

        // Attaching ends after 10 phase ticks or once contact is within 2.75.
        if (phase == HoldPhase.ATTACHING && (handholdPhaseTicks >= 10 || contactErrorSq <= 7.5625)) {
            setHandholdPhase(HoldPhase.HOLDING);
        }
    }

    /**
     * Contact-mode state machine. Mode 0 goes to 1 after 4 consecutive dragging ticks. Mode 1 goes
     * to 2 after 6 consecutive calm ticks. Mode 2 goes back to 1 on any dragging tick, or to 0
     * once its 8-tick countdown ends.
     */
    private int updateContactMode(boolean sprinting, float ownerTurnRate, double contactErrorSq) {
        int contactMode = this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE);
        // Dragging means a contact error over 0.55 (squared 0.3025), a sprinting owner, or an
        // owner turning more than 9 degrees in one tick.
        boolean highError = contactErrorSq > 0.55 * 0.55;
        boolean heavyTurn = ownerTurnRate > 9.0F;
        boolean dragging = highError || sprinting || heavyTurn;

        switch (contactMode) {
            case 1 -> {
                if (dragging) {
                    this.dragCalmTicks = 0;
                } else if (++this.dragCalmTicks >= 6) {
                    contactMode = 2;
                    this.reacquireTicksRemaining = 8;
                    this.dragCalmTicks = 0;
                }
            }
            case 2 -> {
                if (dragging) {
                    contactMode = 1;
                    this.dragErrorTicks = 4;
                    this.reacquireTicksRemaining = 0;
                } else if (--this.reacquireTicksRemaining <= 0) {
                    contactMode = 0;
                    this.reacquireTicksRemaining = 0;
                }
            }
            default -> {
                if (dragging) {
                    if (++this.dragErrorTicks >= 4) {
                        contactMode = 1;
                        this.dragErrorTicks = 0;
                    }
                } else {
                    this.dragErrorTicks = 0;
                }
            }
        }

        // The synced value is written only when the mode actually changed.
        if (this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE) != contactMode) {
            this.method_5841().method_12778(HAND_HOLD_CONTACT_MODE, contactMode);
        }
        return contactMode;
    }

    private float computeOwnerTurnRate(float currentOwnerYaw) {
        if (this.prevOwnerBodyYaw == null) {
            this.prevOwnerBodyYaw = currentOwnerYaw;
            return 0.0F;
        }
        // The turn rate is taken as the absolute size of the yaw delta, so turning left and
        // turning right count the same.
        float delta = Math.abs(class_3532.method_15393(currentOwnerYaw - this.prevOwnerBodyYaw));
        this.prevOwnerBodyYaw = currentOwnerYaw;
        return delta;
    }

    /**
     * The step is clamped to plus or minus maxStepDegrees. For example, a 40-degree gap with a 14
     * limit turns by 14.
     */
    private static float rotateYawToward(float currentYaw, float targetYaw, float maxStepDegrees) {
        float delta = class_3532.method_15393(targetYaw - currentYaw);
        if (delta > maxStepDegrees) {
            delta = maxStepDegrees;
        } else if (delta < -maxStepDegrees) {
            delta = -maxStepDegrees;
        }
        return class_3532.method_15393(currentYaw + delta);
    }

    private class_243 computeSlotTarget(class_1657 owner, float smoothedOwnerYaw, boolean dragMode) {
        boolean holderLeftHand = this.method_5841().method_12789(HAND_HOLD_LEFT_HAND);
        // Drag mode pulls the slot 0.32 behind the owner's hand line. Blend mode uses only 0.05.
        double wrapDepth = dragMode ? -0.32 : -0.05;
        class_243 handPos = owner.method_19538().method_1019(handOffset(smoothedOwnerYaw, owner.method_17682(), holderLeftHand, 0.70, wrapDepth, 0.0));
        return groundHandholdRoot(owner, handPos);
    }

    private float advanceSmoothedYaw(float rawOwnerYaw) {
        if (this.smoothedHandholdYaw == null) {
            this.smoothedHandholdYaw = rawOwnerYaw;
            return rawOwnerYaw;
        }
        // Moves 60% of the remaining gap each tick. Going from 0 toward 100 gives 60, then 84,
        // then 93.6.
        float frac = 0.60F;
        float delta = class_3532.method_15393(rawOwnerYaw - this.smoothedHandholdYaw);
        this.smoothedHandholdYaw = class_3532.method_15393(this.smoothedHandholdYaw + delta * frac);
        return this.smoothedHandholdYaw;
    }

    private void updateSmoothedTensionScalar(double contactErrorDistance, boolean sprinting) {
        double relaxed = 0.05;
        double stretched = 0.22;
        // A contact distance of 0.05 or less maps to 0, 0.16 maps to 0.5, and 0.27 or more maps to
        // 1 after the clamp.
        double normalized = Math.max(0.0, contactErrorDistance - relaxed)
                / stretched;
        float target = (float) class_3532.method_15350(normalized, 0.0, 1.0);
        float current = this.method_5841().method_12789(HAND_HOLD_SMOOTHED_TENSION);
        float rate = sprinting ? 0.08F : 0.18F; // slower on sprint, faster on normal walking
        float smoothed = current + (target - current) * rate;
        this.method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, class_3532.method_15363(smoothed, 0.0F, 1.0F));
    }

    /**
     * One recovery tick. The companion steps 0.38 of the gap, capped at 0.55, or 1.10 while the
     * owner sprints. For example, a 3.0 gap asks for 1.14 and gets 0.55. Velocity is set to 60% of
     * that step.
     */
    private void tickHandholdRecovery(class_3222 owner, class_243 target) {
        handholdRecoveryTicks++;
        this.setHandholdTension((float) target.method_1022(this.method_19538()));
        this.method_5988().method_6226(owner, 30.0F, 30.0F);
        actionController.tickHandholdControl(false, true);

        double maxStep = owner.method_5624() ? 1.10 : 0.55;
        class_243 impulse = clampVecLength(target.method_1020(this.method_19538()).method_1021(0.38), maxStep);
        // A blocked step skips movement this tick, but the recovery counter still advances.
        boolean usedRecoveryImpulse = !wouldClip(impulse);

        if (usedRecoveryImpulse) {
            this.method_5875(false);
            this.field_5960 = false;
            this.method_5784(class_1313.field_6308, impulse);
            this.method_18799(impulse.method_1021(0.60));
            faceHandHoldingJoint(owner);
            this.field_6007 = true;

            setHandholdMotionState(target.method_1022(this.method_19538()), horizontalSpeed(impulse), 1.0, owner.method_5624());
        }

        double distSq = target.method_1025(this.method_19538());
        // Returns to HOLDING only on a tick whose step actually ran and ended within 2.75 (squared
        // 7.5625).
        if (usedRecoveryImpulse && distSq <= 7.5625) {
            this.method_5942().method_6340();
            this.method_5841().method_12778(HAND_HOLD_RECOVERING, false);
            setHandholdPhase(HoldPhase.HOLDING);
            return;
        }

        // Gives up on the 21st recovery tick. enterRecovery resets the counter.
        if (handholdRecoveryTicks > 20) {
            breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
        }
    }

    private static class_243 clampVecLength(class_243 vec, double maxLen) {
        double len = vec.method_1033();
        // Vectors shorter than 1e-6 come back unchanged, which keeps the division away from zero.
        if (len <= maxLen || len < 0.000001) return vec;
        return vec.method_1021(maxLen / len);
    }

    /**
     * Subtracts the companion's own hand offset, taken on the opposite side, from the owner's hand
     * point. The result is where the companion's root must stand for the two hands to meet.
     */
    private class_243 computeTargetRoot(class_1657 owner, float bodyYaw) {
        boolean holderLeftHand = this.method_5841().method_12789(HAND_HOLD_LEFT_HAND);
        class_243 ownerHoldHand = getCoarseHolderAnchor(owner, bodyYaw);
        class_243 companionHand = handOffset(bodyYaw, this.method_17682(), !holderLeftHand, 0.34, 0.04, 0.50);
        class_243 rawRoot = ownerHoldHand.method_1020(companionHand);
        return groundHandholdRoot(owner, rawRoot);
    }

    private class_243 groundHandholdRoot(class_1657 owner, class_243 root) {
        if (this.method_37908() instanceof class_3218 world) {
            int ownerFloorY = class_3532.method_15357(owner.method_23318());
            // Levels are tried nearest first and upward before downward, so 0, +1, -1 up to plus
            // or minus 3 from the owner's floor.
            for (int offset : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                class_243 candidate = new class_243(root.field_1352, ownerFloorY + offset, root.field_1350);
                if (isSafeHandholdRoot(world, candidate)) {
                    return candidate;
                }
            }
            // Keeps the owner's exact height when no level within 3 passes the check, or when the
            // world is not a class_3218.
            return new class_243(root.field_1352, owner.method_23318(), root.field_1350);
        }
        return new class_243(root.field_1352, owner.method_23318(), root.field_1350);
    }

    private boolean isSafeHandholdRoot(class_3218 world, class_243 candidate) {
        class_2338 feet = class_2338.method_49638(candidate);
        class_2338 below = feet.method_10074();
        if (world.method_8320(below).method_26220(world, below).method_1110()) return false;
        if (!world.method_8316(feet).method_15769() || !world.method_8316(feet.method_10084()).method_15769()) return false;
        // The entity's current box is shifted by the offset to the candidate and must fit there.
        class_238 candidateBox = this.method_5829().method_997(candidate.method_1020(this.method_19538()));
        return world.method_8587(this, candidateBox);
    }

    private boolean canCatchUpToHandholdRoot(class_243 target) {
        if (this.method_37908() instanceof class_3218 world) {
            return isSafeHandholdRoot(world, target);
        }
        // Outside a class_3218 world the snap is always allowed.
        return true;
    }

    private class_243 getCoarseHolderAnchor(class_1657 owner, float bodyYaw) {
        return owner.method_19538().method_1019(handOffset(bodyYaw, owner.method_17682(), this.method_5841().method_12789(HAND_HOLD_LEFT_HAND), 0.36, 0.05, 0.56));
    }

    /**
     * Pure offset from a body origin. side lies along the right axis, with its sign flipped for
     * the left hand. forward lies along the facing, and the height is height times yScale. For
     * example, yaw 0, right hand, side 0.36, forward 0.05, height 1.8 and yScale 0.56 give (-0.36,
     * 1.008, 0.05).
     */
    public static class_243 handOffset(float bodyYaw, double height, boolean left, double side, double forward, double yScale) {
        double yaw = Math.toRadians(bodyYaw);
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double sign = left ? -1.0 : 1.0;
        return new class_243(rightX * side * sign + forwardX * forward, height * yScale, rightZ * side * sign + forwardZ * forward);
    }

    /**
     * Checks run in order and the first match names the break. Null means the hold continues.
     */
    private HoldBreakReason handholdBreakReason(class_3222 owner) {
        if (owner == null || owner.method_14239() || this.method_37908() == null) {
            return HoldBreakReason.INVALID_OWNER;
        } else if (!this.method_5805() || !owner.method_5805()) {
            return HoldBreakReason.DEATH;
        } else if (owner.method_51469() != this.method_37908() || this.method_30230() || owner.method_30230()) {
            return HoldBreakReason.PORTAL;
        } else if (this.method_5765() || owner.method_5765()) {
            return HoldBreakReason.VEHICLE;
        } else if (this.getPersistentBreakOnWater() && (this.method_5799() || owner.method_5799())) {
            return HoldBreakReason.WATER;
        } else if (this.isBusyWithAction()) {
            return HoldBreakReason.AI_OVERRIDE;
        } else if (this.isHandholdChunkUnsafe(owner)) {
            return HoldBreakReason.CHUNK_UNSAFE;
        } else {
            // Breaking needs more than 400, while starting needs 25 or less. The gap between them
            // keeps a newly started hold from breaking at once.
            return this.method_5858(owner) > 400.0 ? HoldBreakReason.TOO_FAR : null;
        }
    }

    /**
     * Mirrors the break checks, plus shoulder carry and bed cuddle blocking a start. A busy action
     * does not block a start.
     */
    private boolean canStartHandhold(class_3222 owner) {
        if (owner == null || owner.method_14239()) {
            return false;
        } else if (!this.method_5805() || !owner.method_5805()) {
            return false;
        } else if (owner.method_51469() != this.method_37908() || this.method_30230() || owner.method_30230()) {
            return false;
        } else if (this.method_5765() || owner.method_5765() || this.isShoulderCarried() || this.bedCuddleOwnerUuid != null) {
            return false;
        } else if (this.getPersistentBreakOnWater() && (this.method_5799() || owner.method_5799())) {
            return false;
        } else if (this.isHandholdChunkUnsafe(owner)) {
            return false;
        } else {
            return this.method_5858(owner) <= 25.0;
        }
    }

    private boolean isHandholdChunkUnsafe(class_3222 owner) {
        // A non-class_3218 world or a null owner always counts as unsafe.
        if (!(this.method_37908() instanceof class_3218 world) || owner == null) {
            return true;
        } else {
            return !world.method_37116(class_1923.method_37232(this.method_24515())) || !world.method_37116(class_1923.method_37232(owner.method_24515()));
        }
    }

    private boolean wouldClip(class_243 delta) {
        // Moves with squared length of 1e-6 or less never count as clipping.
        return delta.method_1027() > 0.000001 && !this.method_37908().method_8587(this, this.method_5829().method_997(delta));
    }

    /**
     * Breaks instead of recovering when terrain recovery is turned off or safePos fails its chunk
     * check.
     */
    private void enterRecovery(class_2338 safePos) {
        if (!this.getPersistentRecoverOnTerrain()) {
            breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
            return;
        }

        if (safePos == null || !(this.method_37908() instanceof class_3218 world) || !world.method_37116(class_1923.method_37232(safePos))) {
            breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
            return;
        }

        this.handholdRecoveryTicks = 0;
        this.method_5841().method_12778(HAND_HOLD_RECOVERING, true);
        setHandholdPhase(HoldPhase.RECOVERING);
        actionController.tickHandholdControl(false, true);
    }

    private void tickShoulderCarry() {
        if (!this.isShoulderCarried()) {
            return;
        }

        // A bed cuddle ends shoulder carry.
        if (this.bedCuddleOwnerUuid != null) {
            this.stopShoulderCarry(null, false);
            return;
        }

        class_3222 owner = this.getOwner();
        // Also ends the carry when the stored carry owner id no longer matches the current owner.
        if (owner == null || !owner.method_5805() || owner.method_51469() != this.method_37908() || this.getShoulderCarryOwnerId() != owner.method_5628()) {
            this.stopShoulderCarry(null, false);
            return;
        }

        this.updateShoulderSwimCarryPose(owner);
        this.moveToShoulder(owner);
    }

    private void tickKissProximity() {
        if (!(this.method_37908() instanceof class_3218 world)) {
            this.resetKissCrouchPrompt();
            return;
        }

        this.tickKissResponseCrouch(world);
        // While a kiss response plays out, no new prompt is tracked.
        if (this.kissResponseOwnerUuid != null) {
            return;
        }
        if (this.bedCuddleOwnerUuid != null || !CoreCompaionMod.config().kissingEnabled() || this.kissCooldownTicks > 0 || this.kissConsentCooldownTicks > 0 || this.kissConsentPending || this.isHoldingHands() || this.isShoulderCarried() || this.isBusyWithAction()) {
            this.resetKissCrouchPrompt();
            return;
        }

        class_3222 owner = this.getOwner();
        if (owner == null || !owner.method_5805() || !this.isKissPromptPosition(owner)) {
            this.resetKissCrouchPrompt();
            return;
        }

        this.method_5988().method_6226(owner, 30.0F, 30.0F);
        if (this.kissCrouchSpamTicks > 0) {
            this.kissCrouchSpamTicks--;
        } else {
            this.kissCrouchCount = 0;
        }

        boolean crouching = owner.method_5715();
        // Only the tick where the owner starts crouching counts. Holding crouch counts once.
        boolean crouchedNow = crouching && !this.wasOwnerSneakingForKiss;
        this.wasOwnerSneakingForKiss = crouching;
        if (!crouchedNow) {
            return;
        }

        this.kissCrouchSpamTicks = 40;
        this.kissCrouchCount++;
        // Three fresh crouches are needed, each within about 40 ticks of the one before. For
        // example, crouches at ticks 0, 30 and 60 trigger a request.
        if (this.kissCrouchCount < 3) {
            return;
        }

        this.resetKissCrouchPrompt();
        this.requestKissConsent(world, owner);
    }

    private void requestKissConsent(class_3218 world, class_3222 owner) {
        // Pending blocks new prompts until the consent callback runs.
        this.kissConsentPending = true;
        owner.method_7353(class_2561.method_43470("You lean close to " + this.method_5476().getString() + "."), true);
        AffectionConsentService.request(owner, this, AffectionConsentService.AffectionKind.KISS, decision -> {
            this.kissConsentPending = false;
            // Rechecked because the world, the owner or ownership may have changed while consent
            // was pending. This early exit sets no cooldown.
            if (!this.method_5805() || !owner.method_5805() || this.method_37908() != world || !this.isOwnedBy(owner.method_5667())) {
                return;
            }

            this.sendCompanionConsentMessage(owner, decision.message());
            if (!decision.accepted() || !CoreCompaionMod.config().kissingEnabled() || this.isHoldingHands() || this.isShoulderCarried() || this.isBusyWithAction() || !this.isKissPromptPosition(owner)) {
                this.kissConsentCooldownTicks = 400;
                return;
            }

            this.beginKissResponse(owner);
        });
    }

    private void tickKissResponseCrouch(class_3218 world) {
        if (this.kissResponseOwnerUuid == null) {
            return;
        }

        class_3222 owner = this.getOwner();
        if (owner == null || !owner.method_5805() || !this.kissResponseOwnerUuid.equals(owner.method_5667()) || this.method_37908() != world || !CoreCompaionMod.config().kissingEnabled() || this.isHoldingHands() || this.isShoulderCarried() || this.isBusyWithAction() || !this.isKissPromptPosition(owner)) {
            this.finishKissResponse(false, world, owner);
            return;
        }

        this.method_5988().method_6226(owner, 30.0F, 30.0F);
        if (this.kissResponseDelayTicks > 0) {
            this.kissResponseDelayTicks--;
            return;
        }

        if (this.kissResponseCrouchTicks > 0) {
            // Crouch toggles every 4 ticks over 24 ticks. Elapsed 0-3 is crouched, 4-7 standing,
            // and so on, giving three crouches.
            int elapsed = 24 - this.kissResponseCrouchTicks;
            boolean crouching = (elapsed / 4) % 2 == 0;
            this.method_5660(crouching);
            this.kissResponseCrouchTicks--;
            return;
        }

        this.finishKissResponse(true, world, owner);
    }

    private void beginKissResponse(class_3222 owner) {
        this.kissResponseOwnerUuid = owner.method_5667();
        // A 20-tick pause comes before the crouch response begins.
        this.kissResponseDelayTicks = 20;
        this.kissResponseCrouchTicks = 24;
        this.kissCooldownTicks = 124;
        owner.method_7353(class_2561.method_43470(this.method_5476().getString() + " crouch-spams back after a second."), true);
    }

    private void finishKissResponse(boolean completed, class_3218 world, class_3222 owner) {
        // Crouching is always cleared here, so an aborted response never leaves the companion
        // crouched.
        this.method_5660(false);
        this.kissResponseOwnerUuid = null;
        this.kissResponseDelayTicks = 0;
        this.kissResponseCrouchTicks = 0;
        if (completed && owner != null && this.method_5805() && owner.method_5805() && this.method_37908() == world && this.isKissPromptPosition(owner)) {
            this.spawnKissHearts(world, owner);
            PassiveReactionService.kissed(this);
        } else if (!completed) {
            this.kissConsentCooldownTicks = 400;
        }
    }

}
