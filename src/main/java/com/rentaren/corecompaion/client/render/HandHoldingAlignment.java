/*
 * Computes small smoothed arm-pose offsets for each companion while it holds the player's hand.
 * update estimates both hands' world positions from each entity's position, body yaw and height,
 * then measures the offset between them. If that offset lies outside a deadzone, it is turned into
 * clamped pitch, yaw, roll and reach targets. The stored pose moves part of the way toward that
 * target on each call. poseFor reads the stored pose, defaulting to all zeros, clear and clearAll
 * drop entries, and geckoBone looks up a named bone on any model object by reflection.
 */
package com.rentaren.corecompaion.client.render;

import com.rentaren.corecompaion.entity.CompanionEntity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class HandHoldingAlignment {
    /**
     * Keyed by companion entity id; an id is absent until its first update and after clear.
     */
    private static final Map<Integer, AlignmentPose> POSES = new ConcurrentHashMap<>();
    /**
     * Each update closes 10% of the remaining gap: a pitch of 0 moving toward 0.2 becomes 0.02,
     * then 0.038.
     */
    private static final float SMOOTHING = 0.1F;
    private static final double VISUAL_DEADZONE = 0.16D;
    private static final double PLAYER_HAND_SIDE_OFFSET = 0.36D;
    private static final double PLAYER_HAND_FORWARD_OFFSET = 0.05D;
    private static final double PLAYER_HAND_HEIGHT = 0.56D;
    private static final double COMPANION_HAND_SIDE_OFFSET = 0.34D;
    private static final double COMPANION_HAND_FORWARD_OFFSET = 0.04D;
    private static final double COMPANION_HAND_HEIGHT = 0.50D;

    private HandHoldingAlignment() {
    }

    public static void update(CompanionEntity companion, class_1657 player, boolean playerLeftHanded, float tickDelta) {
        // The companion uses the arm opposite the player's hand.
        boolean companionLeftArm = !playerLeftHanded;
        class_243 playerHand = samplePlayerHand(player, playerLeftHanded, tickDelta);
        class_243 companionHand = sampleCompanionHand(companion, companionLeftArm, tickDelta);
        // The offset runs from the companion's hand to the player's; 0.0256 below is
        // VISUAL_DEADZONE squared (0.16 × 0.16), so hands within 0.16 blocks target a neutral
        // pose.
        class_243 handError = playerHand.method_1020(companionHand);

        // Squared deadzone radius
        AlignmentPose targetPose = handError.method_1027() <= 0.0256D
                ? AlignmentPose.EMPTY
                : solveCompanionPose(companion, companionLeftArm, handError);

        // A companion with no stored pose starts from EMPTY, so its first update yields 10% of the
        // target.
        AlignmentPose previous = POSES.getOrDefault(companion.method_5628(), AlignmentPose.EMPTY);
        POSES.put(companion.method_5628(), previous.lerpTo(targetPose, SMOOTHING));
    }

    public static void clear(int companionId) {
        POSES.remove(companionId);
    }

    public static void clearAll() {
        POSES.clear();
    }

    public static AlignmentPose poseFor(int companionId) {
        return POSES.getOrDefault(companionId, AlignmentPose.EMPTY);
    }

    public static class_243 samplePlayerHand(class_1657 player, boolean leftHand, float tickDelta) {
        // The same sampler is used for both entities, differing only in the offset constants.
        return sampleHand(player.method_19538(), player.method_43078(), player.method_17682(), leftHand,
                PLAYER_HAND_SIDE_OFFSET, PLAYER_HAND_FORWARD_OFFSET, PLAYER_HAND_HEIGHT);
    }

    public static class_243 sampleCompanionHand(CompanionEntity companion, boolean leftArm, float tickDelta) {
        return sampleHand(companion.method_19538(), companion.method_43078(), companion.method_17682(), leftArm,
                COMPANION_HAND_SIDE_OFFSET, COMPANION_HAND_FORWARD_OFFSET, COMPANION_HAND_HEIGHT);
    }

    /**
     * Accepts a getBone that returns either an Optional or a plain object; null or blank input, a
     * missing public getBone(String), or a failed invocation all give an empty Optional.
     */
    public static Optional<Object> geckoBone(Object geckoModel, String boneName) {
        if (geckoModel == null || boneName == null || boneName.isBlank()) {
            return Optional.empty();
        }

        try {
            Method getBone = geckoModel.getClass().getMethod("getBone", String.class);
            Object bone = getBone.invoke(geckoModel, boneName);
            if (bone instanceof Optional<?> optional) {
                // Mapping with the identity function turns Optional<?> into Optional<Object>.
                return optional.map(value -> value);
            }

            return Optional.ofNullable(bone);
        } catch (ReflectiveOperationException ignored) {
            return Optional.empty();
        }
    }

    private static class_243 sampleHand(class_243 root, float bodyYaw, float height, boolean leftSide,
                                   double sideOffset, double forwardOffset, double heightFactor) {
        // At yaw 0, right is (-1, 0, 0) and forward is (0, 0, 1), so a 1.8-tall player at the
        // origin has its right hand at (-0.36, 1.008, 0.05).
        double yawRadians = Math.toRadians(bodyYaw);
        double rightX = -Math.cos(yawRadians);
        double rightZ = -Math.sin(yawRadians);
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        double sideSign = leftSide ? -1.0D : 1.0D;

        return root.method_1031(
                rightX * sideOffset * sideSign + forwardX * forwardOffset,
                height * heightFactor,
                rightZ * sideOffset * sideSign + forwardZ * forwardOffset);
    }

    private static AlignmentPose solveCompanionPose(CompanionEntity companion, boolean companionLeftArm, class_243 handError) {
        float side = companionLeftArm ? 1.0F : -1.0F;
        double yawRadians = Math.toRadians(companion.method_43078());
        double rightX = -Math.cos(yawRadians);
        double rightZ = -Math.sin(yawRadians);
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        // Projects the horizontal error onto the companion's right and forward axes; vertical
        // error is handled separately.
        double sideError = handError.field_1352 * rightX + handError.field_1350 * rightZ;
        double forwardError = handError.field_1352 * forwardX + handError.field_1350 * forwardZ;

        // A hand error of (0, 0.5, 0) gives pitch -0.12; the result is clamped to ±0.26.
        float pitch = (float) class_3532.method_15350(-handError.field_1351 * 0.24D - forwardError * 0.07D, -0.26D, 0.26D);
        float yaw = (float) class_3532.method_15350(sideError * 0.16D, -0.18D, 0.18D);
        // The roll sign flips with the arm, so both arms lean toward the same side error.
        float roll = (float) class_3532.method_15350(side * sideError * 0.20D, -0.18D, 0.18D);
        // Only distance beyond the deadzone adds reach: an error of length 0.5 gives 0.34 × 0.14 ≈
        // 0.048, and the 0.18 cap is hit near length 1.45.
        float reach = (float) class_3532.method_15350((handError.method_1033() - VISUAL_DEADZONE) * 0.14D, 0.0D, 0.18D);

        return new AlignmentPose(pitch, yaw, roll, reach);
    }

    public record AlignmentPose(float pitchOffset, float yawOffset, float rollOffset, float reach) {
        public static final AlignmentPose EMPTY = new AlignmentPose(0.0F, 0.0F, 0.0F, 0.0F);

        /**
         * Interpolates each field independently by the same fraction; a delta of 1 would snap
         * straight to the target.
         */
        private AlignmentPose lerpTo(AlignmentPose target, float delta) {
            return new AlignmentPose(
                    class_3532.method_16439(delta, this.pitchOffset, target.pitchOffset),
                    class_3532.method_16439(delta, this.yawOffset, target.yawOffset),
                    class_3532.method_16439(delta, this.rollOffset, target.rollOffset),
                    class_3532.method_16439(delta, this.reach, target.reach));
        }
    }
}
