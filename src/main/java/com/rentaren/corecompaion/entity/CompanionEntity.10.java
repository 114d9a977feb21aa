package com.rentaren.corecompaion.entity;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;
import com.rentaren.corecompaion.network.CoreCompaionNetworking;
import com.rentaren.corecompaion.reaction.PassiveReactionService;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {

    /**
     * Values written to each key must match its declared type: Integer, Float or Boolean.
     */
    private static final class_2940<Integer> HAND_HOLDING_OWNER_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> HAND_HOLD_PHASE =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> HAND_HOLD_BREAK_REASON =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_TENSION =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> HAND_HOLD_RECOVERING =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Float> HAND_HOLD_CONTACT_ERROR =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Float> HAND_HOLD_STRIDE_SPEED =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Float> HAND_HOLD_CORRECTION_STRENGTH =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> HAND_HOLD_SPRINTING =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> BED_CUDDLE_MODE =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> COMPANION_HUNGER =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);

    private enum BedCuddleMode {
        NORMAL("normal bed spot"),
        CLOSE_SIDE("closer side"),
        SHARED_BED("shared bed");

        private final String displayName;

        BedCuddleMode(String displayName) {
            this.displayName = displayName;
        }

        private String displayName() {
            return displayName;
        }

        /**
         * Ids are ordinals, so reordering the constants changes how stored values are read.
         * Out-of-range ids fall back to NORMAL.
         */
        private static BedCuddleMode byId(int id) {
            BedCuddleMode[] values = values();
            return id >= 0 && id < values.length ? values[id] : NORMAL;
        }
    }

    private final CompanionActionController actionController;
    private int kissCrouchSpamTicks;
    private int kissCrouchCount;
    private boolean wasOwnerSneakingForKiss;
    private String recentCompanionEvent = "";
    private long recentCompanionEventTick = Long.MIN_VALUE;
    private UUID bedCuddleOwnerUuid;
    private class_2338 bedCuddlePos;
    private int bedCuddleHeartTicks;
    private int handholdPhaseTicks;
    private boolean handholdSpringActive;
    private Float smoothedHandholdYaw;
    private Float prevOwnerBodyYaw;
    private int dragErrorTicks;
    private int dragCalmTicks;
    private int reacquireTicksRemaining;

    private void resetKissCrouchPrompt() {
        kissCrouchSpamTicks = 0;
        kissCrouchCount = 0;
        wasOwnerSneakingForKiss = false;
    }

    private void tickBedCuddle() {
        if (bedCuddleOwnerUuid == null) {
            return;
        }
        class_3222 owner = getOwner();
        // The cuddle belongs to one player: a different or missing owner, or a missing bed
        // position, ends it.
        if (owner == null || !owner.method_5805() || !owner.method_6113() || !bedCuddleOwnerUuid.equals(owner.method_5667()) || bedCuddlePos == null) {
            stopBedCuddle();
            return;
        }

        actionController.stop();
        method_5942().method_6340();
        method_18799(class_243.field_1353);
        field_6007 = true;
        if (!method_6113()) {
            method_18403(bedCuddlePos);
        }
        moveToBedCuddlePose(owner);
        if (method_37908() instanceof class_3218 serverWorld) {
            // Hearts appear once every 81 ticks: one emitting tick, then 80 counted down.
            if (bedCuddleHeartTicks > 0) {
                bedCuddleHeartTicks--;
                return;
            }
            bedCuddleHeartTicks = 80;
            // Midway between the two on x and z, 0.9 above the higher of the two y values.
            double x = (method_23317() + owner.method_23317()) * 0.5;
            double y = Math.max(method_23318(), owner.method_23318()) + 0.9;
            double z = (method_23321() + owner.method_23321()) * 0.5;
            serverWorld.method_65096(class_2398.field_11201, x, y, z,
                    affectionParticleCount(2, CoreCompaionMod.config().affectionIntensityValue()), 0.20, 0.10, 0.20, 0.01);
        }
    }

    private BedCuddleMode chooseBedCuddleMode() {
        // A coin flip between CLOSE_SIDE and NORMAL; SHARED_BED is never picked here.
        return method_59922().method_43056() ? BedCuddleMode.CLOSE_SIDE : BedCuddleMode.NORMAL;
    }

    private BedCuddleMode getBedCuddleMode() {
        return BedCuddleMode.byId(method_5841().method_12789(BED_CUDDLE_MODE));
    }

    private void setBedCuddleMode(BedCuddleMode mode) {
        // null is stored as NORMAL.
        method_5841().method_12778(BED_CUDDLE_MODE, (mode == null ? BedCuddleMode.NORMAL : mode).ordinal());
    }

    private void setCompanionHunger(int hunger) {
        // Kept in 0..20, so 25 is stored as 20.
        method_5841().method_12778(COMPANION_HUNGER, Math.max(0, Math.min(20, hunger)));
    }

    private void moveToBedCuddlePose(class_3222 owner) {
        BedCuddleMode mode = getBedCuddleMode();
        // NORMAL keeps whatever spot she already has; only the other two modes reposition her.
        if (mode == BedCuddleMode.NORMAL || bedCuddlePos == null) {
            return;
        }

        class_243 target = mode == BedCuddleMode.SHARED_BED
                ? sharedBedCuddleTarget(owner)
                : bedCuddleTarget(owner, mode);
        method_5814(target.field_1352, target.field_1351, target.field_1350);
        float yaw = owner.method_18401() == null ? owner.method_43078() : yawForSleepingDirection(owner.method_18401());
        if (mode == BedCuddleMode.SHARED_BED) {
            // Turned half a turn, so she faces the owner from the other side of the bed.
            yaw = class_3532.method_15393(yaw + 180.0f);
        }
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_36457(0.0f);
        field_5982 = yaw;
        field_6220 = yaw;
        field_6259 = yaw;
        field_6004 = 0.0f;
        method_18799(class_243.field_1353);
        field_6007 = true;
    }

    private class_243 bedCuddleTarget(class_3222 owner, BedCuddleMode mode) {
        class_2338 ownerBedPos = owner.method_18398().orElse(owner.method_24515());
        class_2350 sleepingDirection = owner.method_18401();
        if (sleepingDirection == null) {
            sleepingDirection = owner.method_5735();
        }
        class_2350 toFeet = sleepingDirection.method_10153();
        class_2350 side = companionBedSide(ownerBedPos, sleepingDirection);
        class_243 bedCenter = class_243.method_24953(bedCuddlePos);
        // Moves 0.34 back toward the owner's side, 0.08 along toFeet and 0.12 up. A side of (1, 0)
        // and toFeet of (0, 1) give (-0.34, 0.12, 0.08).
        return bedCenter.method_1031(
                -side.method_10148() * 0.34 + toFeet.method_10148() * 0.08,
                0.12,
                -side.method_10165() * 0.34 + toFeet.method_10165() * 0.08);
    }

    private class_243 sharedBedCuddleTarget(class_3222 owner) {
        class_2350 sleepingDirection = owner.method_18401();
        if (sleepingDirection == null) {
            sleepingDirection = owner.method_5735();
        }
        class_2350 toFeet = sleepingDirection.method_10153();
        class_2350 side = sleepingDirection.method_10170();
        class_243 bedCenter = class_243.method_24953(bedCuddlePos);
        // Unlike bedCuddleTarget, this adds the offset along the side, 0.30 across and 0.10 along
        // toFeet, because both share one bed.
        return bedCenter.method_1031(
                side.method_10148() * 0.30 + toFeet.method_10148() * 0.10,
                0.14,
                side.method_10165() * 0.30 + toFeet.method_10165() * 0.10);
    }

    /**
     * Picks the perpendicular that points more toward this bed from the owner's bed. Offset (1, 0)
     * with one side along (1, 0) scores 1 against -1. Ties, including the same block, return the
     * clockwise one.
     */
    private class_2350 companionBedSide(class_2338 ownerBedPos, class_2350 sleepingDirection) {
        class_2350 clockwise = sleepingDirection.method_10170();
        class_2350 counterClockwise = sleepingDirection.method_10160();
        int relativeX = bedCuddlePos.method_10263() - ownerBedPos.method_10263();
        int relativeZ = bedCuddlePos.method_10260() - ownerBedPos.method_10260();
        int clockwiseScore = relativeX * clockwise.method_10148() + relativeZ * clockwise.method_10165();
        int counterScore = relativeX * counterClockwise.method_10148() + relativeZ * counterClockwise.method_10165();
        return clockwiseScore >= counterScore ? clockwise : counterClockwise;
    }

    /**
     * The four named cases map to 180, 0, 90 and -90; anything else gives 0.
     */
    private static float yawForSleepingDirection(class_2350 direction) {
        return switch (direction) {
            case field_11043 -> 180.0f;
            case field_11035 -> 0.0f;
            case field_11039 -> 90.0f;
            case field_11034 -> -90.0f;
            default -> 0.0f;
        };
    }

    private String bedCuddleEventDetail() {
        return switch (getBedCuddleMode()) {
            case NORMAL -> "The companion cuddled beside the player in her normal adjacent bed spot.";
            case CLOSE_SIDE -> "The companion cuddled closer beside the player while sleeping.";
            case SHARED_BED -> "The companion shared the player's one bed from the opposite side.";
        };
    }

    /**
     * Nothing is sent for blank text. Otherwise the player gets one chat line prefixed with the
     * companion's name, plus a speech packet.
     */
    private void sendCompanionConsentMessage(class_3222 player, String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        player.method_7353(class_2561.method_43470(method_5476().getString() + ": " + message), false);
        CoreCompaionNetworking.sendCompanionSpeech(player, message);
    }

    private boolean isKissPromptPosition(class_3222 player) {
        class_243 toPlayer = player.method_19538().method_1020(method_19538());
        double distanceSquared = toPlayer.method_1027();
        // Accepts 0.35 to 1.35 blocks apart, at most 1.2 apart vertically.
        if (distanceSquared > 1.35 * 1.35 || distanceSquared < 0.35 * 0.35 || Math.abs(player.method_23318() - method_23318()) > 1.2) {
            return false;
        }
        class_243 horizontalToPlayer = toPlayer.method_61890();
        // A nearly zero horizontal offset cannot be normalized into a direction.
        if (horizontalToPlayer.method_1027() < 0.001) {
            return false;
        }
        // The player has to face the companion.
        return horizontalToPlayer.method_1029().method_22882().method_1026(horizontalForward(player.method_43078())) >= 0.65;
    }

    private boolean isKissProximity(class_3222 player) {
        if (!isKissPromptPosition(player)) {
            return false;
        }
        class_243 companionToPlayer = player.method_19538().method_1020(method_19538()).method_61890().method_1029();
        // The companion's own facing only needs to be within about 75 degrees (0.25) of the
        // player.
        return horizontalForward(method_5791()).method_1026(companionToPlayer) >= 0.25;
    }

    private static class_243 horizontalForward(float yaw) {
        // Yaw 0 points to (0, 0, 1) and yaw 90 to (-1, 0, 0).
        double radians = Math.toRadians(yaw);
        return new class_243(-Math.sin(radians), 0.0, Math.cos(radians)).method_1029();
    }

    /**
     * Intensity 50 gives baseCount. Base 2 at intensity 100 gives 4, and at intensity 10 rounds to
     * 0, which the floor raises to 1.
     */
    private static int affectionParticleCount(int baseCount, int intensity) {
        return Math.max(1, Math.round(baseCount * intensity / 50.0f));
    }

    private static double horizontalSpeed(class_243 velocity) {
        // Only x and z count; vertical motion is ignored.
        return Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
    }

    /**
     * Tries 6 horizontal offsets, each at 4 heights, 24 candidates in all, in listed order. The
     * first free spot wins, otherwise the unchecked spot 1.45 ahead.
     */
    private class_243 findShoulderDropPos(class_3222 player) {
        class_243 forward = horizontalForward(player.method_43078());
        // For forward (0, 0, 1) this gives (1, 0, 0).
        class_243 right = new class_243(forward.field_1350, 0.0, -forward.field_1352);
        class_243[] horizontalOffsets = {
                forward.method_1021(1.45),
                right.method_1021(1.25),
                right.method_1021(-1.25),
                forward.method_1021(-1.1),
                forward.method_1021(1.0).method_1019(right.method_1021(0.85)),
                forward.method_1021(1.0).method_1019(right.method_1021(-0.85))
        };
        double[] heightOffsets = {0.0, 0.5, 1.0, -0.5};
        for (class_243 horizontal : horizontalOffsets) {
            for (double heightOffset : heightOffsets) {
                class_243 candidate = new class_243(
                        player.method_23317() + horizontal.field_1352,
                        player.method_23318() + heightOffset,
                        player.method_23321() + horizontal.field_1350);
                if (isSafeShoulderDrop(candidate)) {
                    return candidate;
                }
            }
        }
        return new class_243(
                player.method_23317() + forward.field_1352 * 1.45,
                player.method_23318(),
                player.method_23321() + forward.field_1350 * 1.45);
    }

    private boolean isSafeShoulderDrop(class_243 position) {
        // Outside a server world every candidate is accepted, so the first one is returned.
        if (!(method_37908() instanceof class_3218 world)) {
            return true;
        }
        // Moves this entity's current box by the offset to the candidate.
        class_238 candidateBox = method_5829().method_997(position.method_1020(method_19538()));
        return world.method_8587(this, candidateBox);
    }

    private void moveToShoulder(class_3222 owner) {
        class_243 target = getShoulderCarryPhysicsTarget(owner);
        boolean swimCarry = isShoulderSwimCarryPose(owner);
        method_5875(true);
        field_5960 = true;
        method_5942().method_6340();
        float yaw = shoulderCarryYaw(owner);
        // Swimming follows the owner's pitch within ±45. Otherwise it uses 35% of it, capped at
        // ±25: 60 gives 21, and 90 gives 31.5, capped to 25.
        float pitch = swimCarry
                ? class_3532.method_15363(owner.method_36455(), -45.0f, 45.0f)
                : class_3532.method_15363(owner.method_36455() * 0.35f, -25.0f, 25.0f);
        method_18799(class_243.field_1353);
        method_5808(target.field_1352, target.field_1351, target.field_1350, yaw, pitch);
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_36457(pitch);
        field_5982 = method_36454();
        field_6220 = method_43078();
        field_6259 = method_5791();
        field_6004 = method_36455();
        field_6017 = 0.0;
        method_5855(method_5748());
        field_6007 = true;
    }

    private void faceHandHoldingJoint(class_1657 owner) {
        // Keep yaw, body and head on the owner's yaw with a level pitch.
        float yaw = owner.method_43078();
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_36457(0.0f);
        field_5982 = yaw;
        field_6220 = yaw;
        field_6259 = yaw;
        field_6004 = 0.0f;
    }

    private void faceHandHoldingJoint(class_243 jointTarget) {
        // Turn toward the joint target horizontally. Yaw uses the MC facing formula.
        class_243 toJoint = jointTarget.method_1020(method_19538());
        if (toJoint.method_61890().method_1027() < 0.001) {
            return;
        }
        // Inverse of horizontalForward: a joint toward +x gives yaw -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-toJoint.field_1352, toJoint.field_1350));
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_36457(0.0f);
        field_5982 = yaw;
        field_6220 = yaw;
        field_6259 = yaw;
        field_6004 = method_36455();
    }

    /**
     * No owner and no text, so no reaction runs and the detail is generated from the reason.
     */
    private void clearHandHolding() {
        breakHandhold(HoldBreakReason.USER, null, "", false);
    }

    private void clearHandHolding(class_3222 owner, String recentInteraction, boolean react) {
        breakHandhold(HoldBreakReason.USER, owner, recentInteraction, react);
    }

    private void breakHandhold(HoldBreakReason reason) {
        breakHandhold(reason, getOwner(), handholdBreakDetail(reason), true);
    }

    /**
     * With no hold active, this only resets a leftover phase to NONE and exits control without
     * resuming. The owner id, tension and motion values are left untouched.
     */
    private void breakHandhold(HoldBreakReason reason, class_3222 owner, String recentInteraction, boolean react) {
        boolean wasHolding = isHoldingHands();
        if (!wasHolding) {
            if (getHandholdPhase() != HoldPhase.NONE) {
                setHandholdPhase(HoldPhase.NONE);
                actionController.exitHandholdControl(false);
            }
            return;
        }
        // moveToShoulder sets these two flags as well, so a carried companion keeps them.
        if (!isShoulderCarried()) {
            method_5875(false);
            field_5960 = false;
        }
        handholdSpringActive = false;
        method_5942().method_6340();
        method_18799(class_243.field_1353);
        field_6007 = true;
        method_5841().method_12778(HAND_HOLD_BREAK_REASON, reason.ordinal());
        method_5841().method_12778(HAND_HOLD_TENSION, 0.0f);
        method_5841().method_12778(HAND_HOLD_RECOVERING, false);
        setHandholdMotionState(0.0, 0.0, 0.0, false);
        smoothedHandholdYaw = null;
        prevOwnerBodyYaw = null;
        dragErrorTicks = 0;
        dragCalmTicks = 0;
        reacquireTicksRemaining = 0;
        method_5841().method_12778(HAND_HOLD_CONTACT_MODE, 0);
        method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, 0.0f);
        // Set to BREAKING before the owner id becomes -1.
        setHandholdPhase(HoldPhase.BREAKING);
        method_5841().method_12778(HAND_HOLDING_OWNER_ID, -1);
        if (recentInteraction != null && !recentInteraction.isBlank()) {
            rememberCompanionEvent("HAND_HOLDING_RELEASED", recentInteraction);
        } else {
            // The reason's name, lower-cased with underscores turned into spaces; USER gives "Hand
            // holding ended because user."
            rememberCompanionEvent("HAND_HOLDING_RELEASED", "Hand holding ended because " + reason.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".");
        }
        if (react && owner != null && owner.method_5805()) {
            PassiveReactionService.handHoldingStopped(this);
        }
        // Only an explicit user release may resume the previous activity.
        actionController.exitHandholdControl(shouldResumeAfterHandhold(reason, react));
        CoreCompaionNetworking.sendHandholdBreak(this, owner, reason);
    }

    /**
     * Resuming needs all of these: a reaction was asked for, the reason is USER, the auto-resume
     * preference is on, and there is no shoulder carry or bed cuddle.
     */
    private boolean shouldResumeAfterHandhold(HoldBreakReason reason, boolean react) {
        return react
                && reason == HoldBreakReason.USER
                && getPersistentAutoResume()
                && !isShoulderCarried()
                && bedCuddleOwnerUuid == null;
    }

    private String handholdBreakDetail(HoldBreakReason reason) {
        return "Hand holding ended because " + reason.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".";
    }

    /**
     * The value is always written, but the tick count reset, log line and state packet happen only
     * on a real change. The packet is also skipped when method_8608() is true.
     */
    private void setHandholdPhase(HoldPhase phase) {
        HoldPhase current = getHandholdPhase();
        method_5841().method_12778(HAND_HOLD_PHASE, phase.ordinal());
        if (current != phase) {
            handholdPhaseTicks = 0;
            CoreCompaionMod.LOGGER.debug("Companion handhold phase {} -> {}", current, phase);
            if (!method_37908().method_8608()) {
                CoreCompaionNetworking.sendHandholdState(this);
            }
        }
    }

    private void setHandholdTension(float tension) {
        // Kept in 0..32.
        method_5841().method_12778(HAND_HOLD_TENSION, Math.max(0.0f, Math.min(32.0f, tension)));
    }

    /**
     * Clamped to 0..32, 0..4 and 0..1; negative input becomes 0.
     */
    private void setHandholdMotionState(double contactError, double strideSpeed, double correctionStrength, boolean sprinting) {
        method_5841().method_12778(HAND_HOLD_CONTACT_ERROR, (float) Math.max(0.0, Math.min(32.0, contactError)));
        method_5841().method_12778(HAND_HOLD_STRIDE_SPEED, (float) Math.max(0.0, Math.min(4.0, strideSpeed)));
        method_5841().method_12778(HAND_HOLD_CORRECTION_STRENGTH, (float) Math.max(0.0, Math.min(1.0, correctionStrength)));
        method_5841().method_12778(HAND_HOLD_SPRINTING, sprinting);
    }

    private void setPersistentHandholdOwner(UUID owner) {
        // A null owner is stored as an empty string.
        this.setAttached(CompanionHandholdAttachments.OWNER_UUID, owner == null ? "" : owner.toString());
    }

    private boolean getPersistentLeftHandPreference() {
        return this.getAttachedOrCreate(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE);
    }

    private void setPersistentLeftHandPreference(boolean preferLeftHand) {
        this.setAttached(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE, preferLeftHand);
    }

    private boolean getPersistentBreakOnWater() {
        return this.getAttachedOrCreate(CompanionHandholdAttachments.BREAK_ON_WATER);
    }

    private boolean getPersistentAutoResume() {
        return this.getAttachedOrCreate(CompanionHandholdAttachments.AUTO_RESUME);
    }

    private boolean getPersistentRecoverOnTerrain() {
        return this.getAttachedOrCreate(CompanionHandholdAttachments.RECOVER_ON_TERRAIN);
    }

    /**
     * Reading each preference creates its default, so all four exist before first use.
     */
    private void ensurePersistentHandholdPreferences() {
        this.getAttachedOrCreate(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE);
        this.getAttachedOrCreate(CompanionHandholdAttachments.AUTO_RESUME);
        this.getAttachedOrCreate(CompanionHandholdAttachments.BREAK_ON_WATER);
        this.getAttachedOrCreate(CompanionHandholdAttachments.RECOVER_ON_TERRAIN);
    }

    /**
     * Null or blank input is ignored, and so is the case where method_8608() is true. The local
     * copy is trimmed, but persistent memory gets the untrimmed text.
     */
    private void rememberCompanionEvent(String eventType, String detail) {
        if (eventType == null || eventType.isBlank() || detail == null || detail.isBlank() || method_37908().method_8608()) {
            return;
        }
        recentCompanionEvent = eventType.trim() + ": " + detail.trim();
        recentCompanionEventTick = method_37908().method_8510();
        CompanionPersistentMemory.rememberCompanionEvent(this, eventType, detail, companionEventPriority(eventType));
    }

}
