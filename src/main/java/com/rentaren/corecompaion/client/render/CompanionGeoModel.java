/*
 * Drives the companion's GeckoLib model on the client. It picks the texture, copies entity and
 * config state into render-state data tickets, then builds a procedural skeleton pose from those
 * tickets. addAdditionalStateData fills the tickets first. setCustomAnimations later reads them
 * back with defaults, resets the humanoid bones, picks one body pose by a fixed priority, layers
 * head look, held arm and easing on top, and finally poses ears, tail and body-shape bones.
 * Per-entity timing and smoothing state lives in static concurrent maps keyed by entity id, shared
 * by every instance and emptied by clearAll.
 */
package com.rentaren.corecompaion.client.render;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.client.emote.ClientEmoteState;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.entity.CompanionExpression;
import com.rentaren.corecompaion.entity.HandholdRuntimeState;
import com.rentaren.corecompaion.entity.HoldPhase;
import com.rentaren.corecompaion.entity.ModEntities;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;

import software.bernie.geckolib.animatable.processing.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.constant.dataticket.DataTicket;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.base.GeoRenderState;

public final class CompanionGeoModel extends DefaultedEntityGeoModel<CompanionEntity> {
    /**
     * Each ticket is a typed key written into the render state by addAdditionalStateData and read
     * back in setCustomAnimations with a fallback. The ones without private are package-visible,
     * so other classes in this package can read the same values.
     */
    static final DataTicket<Boolean> SHOULDER_CARRIED = DataTicket.create("core_compaion_shoulder_carried", Boolean.class);
    static final DataTicket<class_243> SHOULDER_CARRY_TARGET = DataTicket.create("core_compaion_shoulder_carry_target", class_243.class);
    private static final DataTicket<Float> SHOULDER_HEAD_TURN = DataTicket.create("core_compaion_shoulder_head_turn", Float.class);
    private static final DataTicket<Boolean> SHOULDER_SWIM_CARRY = DataTicket.create("core_compaion_shoulder_swim_carry", Boolean.class);
    static final DataTicket<class_243> HANDHOLD_OWNER_RENDER_TARGET = DataTicket.create("core_compaion_handhold_owner_render_target", class_243.class);
    static final DataTicket<Integer> PLAYER_LEAD_TARGET_ID = DataTicket.create("core_compaion_player_lead_target_id", Integer.class);
    static final DataTicket<Integer> ENTITY_ID = DataTicket.create("core_compaion_entity_id", Integer.class);
    private static final DataTicket<Boolean> SWIMMING = DataTicket.create("core_compaion_swimming", Boolean.class);
    private static final DataTicket<Boolean> JUMPING = DataTicket.create("core_compaion_jumping", Boolean.class);
    private static final DataTicket<Boolean> MINING = DataTicket.create("core_compaion_mining", Boolean.class);
    private static final DataTicket<Boolean> PLACING = DataTicket.create("core_compaion_placing", Boolean.class);
    private static final DataTicket<Float> PLACING_PROGRESS = DataTicket.create("core_compaion_placing_progress", Float.class);
    private static final DataTicket<Boolean> EATING = DataTicket.create("core_compaion_eating", Boolean.class);
    private static final DataTicket<Integer> EATING_BITE_INDEX = DataTicket.create("core_compaion_eating_bite_index", Integer.class);
    private static final DataTicket<Float> HAND_SWING_PROGRESS = DataTicket.create("core_compaion_hand_swing_progress", Float.class);
    private static final DataTicket<String> SKIN_VARIANT = DataTicket.create("core_compaion_skin_variant", String.class);
    private static final DataTicket<String> VILLAGE_ROLE = DataTicket.create("core_compaion_village_role", String.class);
    /**
     * Stride speeds below this are zeroed before any pose is chosen, so small leftover velocity
     * doesn't start a walk cycle.
     */
    private static final float WALK_ANIMATION_IDLE_DEADZONE = 0.018F;
    /**
     * Floor for poseLocomotion's normalized speed (not the raw stride) when walking, so a barely
     * moving companion still takes visible steps.
     */
    private static final float WALK_START_SPEED = 0.24F;
    /**
     * Used in two ways: as a raw stride speed at which setCustomAnimations treats movement as
     * sprinting, and as poseLocomotion's normalized floor when its sprinting flag is set.
     */
    private static final float SPRINT_START_SPEED = 0.48F;
    /**
     * Limit for the head-look yaw in poseLookDirection.
     */
    private static final float HEAD_LOOK_YAW_LIMIT = 1.134464F;
    /**
     * Extra head Y offset added only when CHOKER_VISIBLE is true.
     */
    private static final float CHOKER_HEAD_LIFT = 0.65F;
    /**
     * Factor passed to method_35590 when moving the previous carry target toward the new one each
     * frame; the yaw constant below keeps 55 percent of each yaw change.
     */
    private static final double SHOULDER_CARRY_TARGET_SMOOTHING = 0.45D;
    private static final float SHOULDER_CARRY_YAW_SMOOTHING = 0.55F;
    /**
     * Compared against the method_1025 result between the previous and new carry targets; above it
     * the smoothed value is dropped and the new target used at once.
     */
    private static final double SHOULDER_CARRY_SNAP_DISTANCE_SQUARED = 9.0D;
    /**
     * These maps are static and keyed by entity id, so they are shared by every model instance and
     * persist between frames. Concurrent maps allow access from more than one thread. Entries are
     * removed when their state ends, or all at once by clearAll.
     */
    private static final Map<Integer, ShoulderCarryVisual> SHOULDER_CARRY_VISUALS = new ConcurrentHashMap<>();
    /**
     * First age seen for a mining or eating run, so those poses start their cycle at zero instead
     * of mid-swing.
     */
    private static final Map<Integer, Float> MINING_START_AGES = new ConcurrentHashMap<>();
    private static final Map<Integer, Float> EATING_START_AGES = new ConcurrentHashMap<>();
    /**
     * Three floats per entity, laid out as described on swimVisualBlend.
     */
    private static final Map<Integer, float[]> SWIM_BLENDS = new ConcurrentHashMap<>();
    /**
     * Ticks the swim blend stays targeted at 1 after the last swimming frame, so a brief break in
     * swimming doesn't flip the pose.
     */
    private static final float SWIM_HOLD_TICKS = 4.0F;
    /**
     * Time constant of the exponential swim blend: one tick of elapsed time covers 1 - e^(-1/2.5)
     * of the remaining gap, about 33 percent.
     */
    private static final float SWIM_BLEND_TAU_TICKS = 2.5F;
    /**
     * Per entity, one six-float array per smoothed bone, holding rotation X, Y, Z then position X,
     * Y, Z, as written by applyPoseSmoothing.
     */
    private static final Map<Integer, Map<String, float[]>> POSE_SMOOTHING = new ConcurrentHashMap<>();
    private static final Map<Integer, Float> POSE_SMOOTH_LAST_AGE = new ConcurrentHashMap<>();
    /**
     * Only these bones are eased. Ears, tail, hand items and body-shape bones are posed directly
     * each frame.
     */
    private static final String[] SMOOTHED_BONES = {"root", "head", "body", "right_arm", "left_arm",
            "right_leg", "left_leg"};
    /**
     * Pose easing time constant: after one tick a smoothed bone covers about 39 percent of the gap
     * to its hard pose, after two ticks about 63 percent.
     */
    private static final float POSE_BLEND_TAU_TICKS = 2.0F;
    private static final DataTicket<CompanionExpression> EXPRESSION = DataTicket.create("core_compaion_expression", CompanionExpression.class);
    private static final DataTicket<HandholdRuntimeState> HANDHOLD = DataTicket.create("core_compaion_handhold", HandholdRuntimeState.class);
    private static final DataTicket<Boolean> CAT_FEATURES = DataTicket.create("core_compaion_cat_features", Boolean.class);
    private static final DataTicket<Boolean> BODY_SHAPE = DataTicket.create("core_compaion_body_shape", Boolean.class);
    private static final DataTicket<Float> BODY_SHAPE_SIZE = DataTicket.create("core_compaion_body_shape_size", Float.class);
    private static final DataTicket<Float> BODY_SHAPE_SEPARATION = DataTicket.create("core_compaion_body_shape_separation", Float.class);
    private static final DataTicket<Float> BODY_SHAPE_HEIGHT = DataTicket.create("core_compaion_body_shape_height", Float.class);
    private static final DataTicket<Float> BODY_SHAPE_MOTION = DataTicket.create("core_compaion_body_shape_motion", Float.class);
    static final DataTicket<Boolean> CHOKER_VISIBLE = DataTicket.create("core_compaion_choker_visible", Boolean.class);
    private static final DataTicket<Boolean> CROUCHING = DataTicket.create("core_compaion_crouching", Boolean.class);
    private static final DataTicket<Boolean> HOLDING_HANDS = DataTicket.create("core_compaion_holding_hands", Boolean.class);
    private static final DataTicket<Float> AGE = DataTicket.create("core_compaion_age", Float.class);
    private static final DataTicket<Float> STRIDE_SPEED = DataTicket.create("core_compaion_stride_speed", Float.class);
    private static final DataTicket<Float> CONTACT_ERROR = DataTicket.create("core_compaion_contact_error", Float.class);
    private static final DataTicket<Float> CORRECTION_STRENGTH = DataTicket.create("core_compaion_correction_strength", Float.class);
    private static final DataTicket<Boolean> SPRINTING = DataTicket.create("core_compaion_sprinting", Boolean.class);
    private static final DataTicket<HandHoldingAlignment.AlignmentPose> HANDHOLD_ALIGNMENT =
            DataTicket.create("core_compaion_handhold_alignment", HandHoldingAlignment.AlignmentPose.class);
    private static final DataTicket<String> ACTIVE_EMOTE = DataTicket.create("core_compaion_active_emote", String.class);

    public CompanionGeoModel() {
        super(ModEntities.COMPANION_ASSET_ID, false);
    }

    /**
     * A null or blank SKIN_VARIANT falls back to CompanionSkinTextures.currentTexture(). So does
     * the empty-string ticket default. Any other value is looked up with textureFor.
     */
    public class_2960 getTextureResource(GeoRenderState renderState) {
        String skinVariant = renderState.getOrDefaultGeckolibData(SKIN_VARIANT, "");
        return skinVariant == null || skinVariant.isBlank() ? CompanionSkinTextures.currentTexture() : CompanionSkinTextures.textureFor(skinVariant);
    }

    /**
     * Runs before setCustomAnimations for the frame and is the only place the entity itself is
     * read; everything the pose code needs is copied into tickets here. shoulderCarryVisual must
     * run before applyShoulderCarryRenderYaw, which overwrites the body and entity yaw tickets.
     * The handhold client state is pushed last, using the same phase test as HOLDING_HANDS.
     */
    @Override
    public void addAdditionalStateData(CompanionEntity companion, GeoRenderState renderState) {
        HandholdRuntimeState handhold = companion.getHandholdRuntimeState();
        renderState.addGeckolibData(EXPRESSION, companion.getCatExpression());
        renderState.addGeckolibData(SKIN_VARIANT, companion.getSkinVariant());
        renderState.addGeckolibData(VILLAGE_ROLE, companion.getVillageRole());
        renderState.addGeckolibData(HANDHOLD, handhold);
        renderState.addGeckolibData(CAT_FEATURES, CoreCompaionMod.config().catFeaturesEnabled());
        // Body-shape bones need canRenderBodyShape to pass and method_7960 to be true for the item
        // method_6118 returns for class_1304.field_6174.
        renderState.addGeckolibData(BODY_SHAPE, canRenderBodyShape(companion) && companion.method_6118(class_1304.field_6174).method_7960());
        // The config values are percentages. Dividing by 100 turns 120 into 1.2, which
        // poseBodyShape later limits to 0.5..1.5 (motion 0..1.5).
        renderState.addGeckolibData(BODY_SHAPE_SIZE, CoreCompaionMod.config().bodyShapeSizeValue() / 100.0F);
        renderState.addGeckolibData(BODY_SHAPE_SEPARATION, CoreCompaionMod.config().bodyShapeSeparationValue() / 100.0F);
        renderState.addGeckolibData(BODY_SHAPE_HEIGHT, CoreCompaionMod.config().bodyShapeHeightValue() / 100.0F);
        renderState.addGeckolibData(BODY_SHAPE_MOTION, CoreCompaionMod.config().bodyShapeMotionValue() / 100.0F);
        renderState.addGeckolibData(CHOKER_VISIBLE, companion.method_60953());
        renderState.addGeckolibData(PLAYER_LEAD_TARGET_ID, companion.getPlayerLeadOwnerId());
        renderState.addGeckolibData(CROUCHING, companion.method_5715());
        renderState.addGeckolibData(ENTITY_ID, companion.method_5628());
        // The partial tick defaults to 0 when GeckoLib hasn't stored one.
        float partialTick = renderState.getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0.0F);
        // The larger of the two swing progress values drives the attack pose, so either kind of
        // swing shows the same strike.
        renderState.addGeckolibData(
                HAND_SWING_PROGRESS,
                Math.max(companion.method_6055(partialTick), companion.attackSwingProgress(partialTick))
        );
        // Called on every frame, carried or not, because it also removes the entity's cached carry
        // visual once carrying ends.
        ShoulderCarryVisual shoulderCarry = shoulderCarryVisual(companion, renderState);
        renderState.addGeckolibData(SHOULDER_CARRIED, companion.isShoulderCarried());
        // Null when not carried or when the carry owner isn't a loaded class_1657.
        renderState.addGeckolibData(SHOULDER_CARRY_TARGET, shoulderCarry == null ? null : shoulderCarry.target());
        renderState.addGeckolibData(SHOULDER_SWIM_CARRY, shoulderCarry != null && shoulderCarry.swimCarry());
        renderState.addGeckolibData(SHOULDER_HEAD_TURN, shoulderHeadTurn(companion));
        applyShoulderCarryRenderYaw(renderState, shoulderCarry);
        // The handhold pose counts as active only while holding hands in the ATTACHING, HOLDING or
        // RECOVERING phase. Outside those phases the owner's speed and sprint are ignored.
        boolean activeHandholdPose = companion.isHoldingHands() && isHandholdPoseActive(handhold.phase());
        float ownerHandholdSpeed = activeHandholdPose ? ownerHandholdSpeed(companion) : 0.0F;
        boolean ownerHandholdSprinting = activeHandholdPose && ownerHandholdSprinting(companion);
        renderState.addGeckolibData(HOLDING_HANDS, activeHandholdPose);
        // field_6012 plus the partial tick gives the continuous clock that every cyclic pose and
        // every smoothing map uses.
        renderState.addGeckolibData(AGE, companion.field_6012 + renderState.getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0.0F));
        // The stride is the companion's own horizontal speed. During an active handhold it is
        // raised to the larger of the handhold stride and the owner's horizontal speed, so the
        // steps follow whichever is faster.
        renderState.addGeckolibData(STRIDE_SPEED, Math.max(horizontalSpeed(companion.method_18798()), activeHandholdPose ? Math.max(handhold.strideSpeed(), ownerHandholdSpeed) : 0.0F));
        renderState.addGeckolibData(CONTACT_ERROR, handhold.contactError());
        renderState.addGeckolibData(CORRECTION_STRENGTH, handhold.correctionStrength());
        // Horizontal speed for the jumping check
        class_243 vel = companion.method_18798();
        double hSpeed = Math.sqrt(vel.field_1352 * vel.field_1352 + vel.field_1350 * vel.field_1350);
        // Visual swimming needs method_5799 to be true and the pose from method_18376 to be
        // class_4050.field_18079.
        boolean visuallySwimming = companion.method_5799() && companion.method_18376() == class_4050.field_18079;
        // Sprinting comes from the handhold state, the companion's own method_5624, or a sprinting
        // owner during an active handhold.
        renderState.addGeckolibData(SPRINTING, handhold.sprinting() || companion.method_5624() || ownerHandholdSprinting);
        renderState.addGeckolibData(SWIMMING, visuallySwimming);
        // Jumping needs method_24828 and method_5799 both false plus horizontal speed over 0.15,
        // so vertical motion alone never selects the jump pose.
        renderState.addGeckolibData(JUMPING, !companion.method_24828() && !companion.method_5799() && hSpeed > 0.15D);
        renderState.addGeckolibData(MINING, companion.isMiningBlock());
        renderState.addGeckolibData(PLACING, companion.isPlacingBlock());
        renderState.addGeckolibData(PLACING_PROGRESS, companion.getPlacingProgress());
        renderState.addGeckolibData(EATING, companion.isEatingFood());
        renderState.addGeckolibData(EATING_BITE_INDEX, companion.getEatingBiteIndex());
        renderState.addGeckolibData(ACTIVE_EMOTE, companion.getEmoteId());
        // Pushes handhold state to HandHoldingClientState and stores the owner render target
        // ticket.
        updateHandholdClientState(companion, handhold, renderState);
    }

    /**
     * Any one of three checks turns body shape off: the config switch, a village role equal to
     * "male" ignoring case, or a skin id whose lower-cased form starts with "skin_m". A null role
     * or null skin passes these checks.
     */
    private static boolean canRenderBodyShape(CompanionEntity companion) {
        if (!CoreCompaionMod.config().companionBodyShapeEnabled()) return false;
        String role = companion.getVillageRole();
        if ("male".equalsIgnoreCase(role)) return false;
        String skin = companion.getSkinVariant();
        return skin == null || !skin.toLowerCase(Locale.ROOT).startsWith("skin_m");
    }

    /**
     * Each frame runs in this order: read the tickets, set ear, tail, body-shape and choker
     * visibility, reset and choose one body pose, add head lift and look, override the held arm,
     * ease the smoothed bones, then pose ears, tail and body shape without easing. super runs
     * first, so its bone values are replaced wherever the procedural code writes.
     */
    @Override
    public void setCustomAnimations(AnimationState<CompanionEntity> animationState) {
        super.setCustomAnimations(animationState);
        boolean catFeatures = animationState.getDataOrDefault(CAT_FEATURES, false);
        boolean bodyShape = animationState.getDataOrDefault(BODY_SHAPE, false);
        float bodyShapeSize = animationState.getDataOrDefault(BODY_SHAPE_SIZE, 1.0F);
        float bodyShapeSeparation = animationState.getDataOrDefault(BODY_SHAPE_SEPARATION, 1.0F);
        float bodyShapeHeight = animationState.getDataOrDefault(BODY_SHAPE_HEIGHT, 1.0F);
        float bodyShapeMotion = animationState.getDataOrDefault(BODY_SHAPE_MOTION, 1.0F);
        boolean chokerVisible = animationState.getDataOrDefault(CHOKER_VISIBLE, false);
        boolean shoulderCarried = animationState.getDataOrDefault(SHOULDER_CARRIED, false);
        boolean shoulderSwimCarry = animationState.getDataOrDefault(SHOULDER_SWIM_CARRY, false);
        float shoulderHeadTurn = animationState.getDataOrDefault(SHOULDER_HEAD_TURN, 0.0F);
        boolean holdingHands = animationState.getDataOrDefault(HOLDING_HANDS, false);
        CompanionExpression expression = animationState.getDataOrDefault(EXPRESSION, CompanionExpression.NEUTRAL);
        // HANDHOLD has no default and may be null. Both places that use it for the held arm check
        // for null first.
        HandholdRuntimeState handhold = animationState.getData(HANDHOLD);
        float age = animationState.getDataOrDefault(AGE, 0.0F);
        float strideSpeed = animationState.getDataOrDefault(STRIDE_SPEED, 0.0F);
        boolean sprinting = animationState.getDataOrDefault(SPRINTING, false);
        boolean swimming = animationState.getDataOrDefault(SWIMMING, false);
        boolean jumping = animationState.getDataOrDefault(JUMPING, false);
        boolean mining = animationState.getDataOrDefault(MINING, false);
        boolean placing = animationState.getDataOrDefault(PLACING, false);
        float placingProgress = animationState.getDataOrDefault(PLACING_PROGRESS, 0.0F);
        boolean eating = animationState.getDataOrDefault(EATING, false);
        int eatingBiteIndex = animationState.getDataOrDefault(EATING_BITE_INDEX, 0);
        float handSwingProgress = animationState.getDataOrDefault(HAND_SWING_PROGRESS, 0.0F);
        boolean crouching = animationState.getDataOrDefault(CROUCHING, false);
        float contactError = animationState.getDataOrDefault(CONTACT_ERROR, 0.0F);
        float correctionStrength = animationState.getDataOrDefault(CORRECTION_STRENGTH, 0.0F);
        // ENTITY_ID falls back to 0, which AnimationVariation maps to a fixed seed. The per-entity
        // maps skip only negative ids, so frames without id data share the entries under key 0.
        int entityId = animationState.getDataOrDefault(ENTITY_ID, 0);
        // Rebuilt each frame from the id alone, so a companion keeps the same tempos and phases
        // across frames without storing them.
        AnimationVariation variation = AnimationVariation.from(entityId);
        // These three calls also update the static maps, so they run on every frame whether or not
        // their pose is shown.
        float miningAge = miningVisualAge(entityId, age, mining);
        float eatingAge = eatingVisualAge(entityId, age, eating);
        // Walk-speed guard: treat tiny residual movement as idle.
        if (strideSpeed < WALK_ANIMATION_IDLE_DEADZONE) strideSpeed = 0.0F;
        // Sprint when flagged or when the stride speed reaches sprint range.
        boolean isEffectivelySprinting = sprinting || strideSpeed >= SPRINT_START_SPEED;
        // Block actions own the upper body. Combat/swing is only for idle or locomotion frames.
        boolean attacking = handSwingProgress > 0.01F && !mining && !placing && !eating && !shoulderCarried;
        // Swimming blend: smooth toward swim pose over several ticks instead of swapping layouts.
        float swimBlend = swimVisualBlend(entityId, age, swimming);
        String activeEmote = animationState.getDataOrDefault(ACTIVE_EMOTE, "");
        setBoneHidden("left_ear", !catFeatures);
        setBoneHidden("right_ear", !catFeatures);
        setTailHidden(!catFeatures);
        setBoneHidden("body_shape", !bodyShape);
        // The choker bone is hidden on every frame; CHOKER_VISIBLE only changes the head lift
        // further down.
        setBoneHidden("choker", true);
        boolean emoteActive = activeEmote != null && !activeEmote.isEmpty();
        // Without an emote, exactly one body pose applies, in this priority: shoulder carry,
        // swimming or a fading swim blend, jumping, mining, placing, eating, attacking, crouching,
        // sprinting, then walking or idle. Earlier branches win, so a carried companion that is
        // also swimming uses a carry pose.
        if (!emoteActive) {
            // Start from neutral humanoid pose after model setup, then layer procedural motion on top.
            resetHumanoidPose();
            if (shoulderCarried) {
                if (shoulderSwimCarry) {
                    poseShoulderSwimCarry(age, shoulderHeadTurn);
                } else {
                    poseShoulderCarry(shoulderHeadTurn);
                }
            } else if (swimming || swimBlend > 0.02F) {
                poseSwimming(age, strideSpeed, isEffectivelySprinting, swimBlend);
            } else if (jumping) {
                poseJumping(age, variation);
            } else if (mining) {
                poseMining(miningAge, variation);
            } else if (placing) {
                posePlacing(placingProgress, variation);
            } else if (eating) {
                poseEating(eatingAge, eatingBiteIndex, variation);
            } else if (attacking) {
                poseAttack(handSwingProgress, variation);
            } else if (crouching) {
                poseCrouching();
            } else if (isEffectivelySprinting && strideSpeed >= WALK_ANIMATION_IDLE_DEADZONE) {
                poseSprint(age, strideSpeed, variation);
            } else {
                // Sprinting is passed as false here, so this path always uses poseLocomotion's
                // walking tempos and amplitudes.
                poseLocomotion(age, strideSpeed, false, holdingHands, handhold, contactError, correctionStrength, variation);
            }
        } else {
            // Emote active: only lean and sit have procedural poses.
            if ("lean".equals(activeEmote)) {
                // Lean and sit reset the skeleton first. Any other emote leaves the bone values
                // untouched by this branch and, further down, unsmoothed.
                resetHumanoidPose();
                poseEmoteLean(age, variation, companionLeanSide(entityId));
            } else if ("sit".equals(activeEmote)) {
                resetHumanoidPose();
                poseEmoteSit(age, variation);
            }
        }
        // Added rather than set, so the lift stacks on whatever head position the chosen pose
        // wrote. It still applies during emotes.
        addBonePosition("head", 0.0F, chokerVisible ? CHOKER_HEAD_LIFT : 0.0F, 0.0F);
        // Head look direction; skipped during emotes and shoulder-carry.
        if (!emoteActive && !shoulderCarried) {
            // The look is reduced while the swim blend is past half or during jump, mining,
            // placing, eating or attack poses. Strength then drops from 0.95 to 0.35, so the head
            // stays with the action.
            poseLookDirection(animationState, swimBlend > 0.5F || jumping || mining || placing || eating || attacking);
        }
        // Runs after the body pose and look, so the held arm rotation replaces whatever the chosen
        // pose gave that arm.
        if (holdingHands && handhold != null) {
            poseHeldArm(handhold);
        }
        // Smooth the procedural pose so bones ease between frames; other emotes are synced without blending.
        boolean proceduralPose = !emoteActive || "lean".equals(activeEmote) || "sit".equals(activeEmote);
        // Easing reads the final hard pose of the smoothed bones, so anything written after this
        // call, such as ears, tail and body shape, is not eased.
        applyPoseSmoothing(entityId, age, proceduralPose);
        if (catFeatures) {
            poseEars(expression, age, variation);
            // During emotes the tail gets zero stride and no sprint, so it only idles.
            poseTail(expression, age, emoteActive ? 0.0F : strideSpeed, !emoteActive && isEffectivelySprinting, variation);
        }
        if (bodyShape) {
            poseBodyShape(age, strideSpeed, variation, bodyShapeSize, bodyShapeSeparation, bodyShapeHeight, bodyShapeMotion);
        }
    }

    // Adds head pitch and yaw from the entity look angles on top of the current pose, damped when reduced.
    private void poseLookDirection(AnimationState<CompanionEntity> animationState, boolean reduced) {
        // Example: a pitch of 30 times 0.017453292 times 0.95 is about 0.497, inside the 0.55
        // limits; with reduced strength it is about 0.183. Yaw uses the same scale after
        // method_15393 and is limited by HEAD_LOOK_YAW_LIMIT.
        float pitch = animationState.getDataOrDefault(DataTickets.ENTITY_PITCH, 0.0F);
        float relativeY = animationState.getDataOrDefault(DataTickets.ENTITY_YAW, 0.0F);
        float strength = reduced ? 0.35F : 0.95F;
        float x = class_3532.method_15363(pitch * 0.017453292F * strength, -0.55F, 0.55F);
        float y = class_3532.method_15363(
                class_3532.method_15393(relativeY) * 0.017453292F * strength,
                -HEAD_LOOK_YAW_LIMIT,
                HEAD_LOOK_YAW_LIMIT
        );
        // Added, not set, so the look is layered on the head rotation from the chosen pose.
        addBoneRotation("head", x, y, 0.0F);
    }

    /**
     * Empties every per-entity static map at once. Afterwards each entity rebuilds from its next
     * frame: carry targets snap instead of easing, swim blends start at the current swim state,
     * and pose easing restarts from the hard pose.
     */
    public static void clearAll() {
        SHOULDER_CARRY_VISUALS.clear();
        MINING_START_AGES.clear();
        EATING_START_AGES.clear();
        SWIM_BLENDS.clear();
        POSE_SMOOTHING.clear();
        POSE_SMOOTH_LAST_AGE.clear();
    }

    /**
     * Returns "" when no village role was stored for this render state.
     */
    public static String villageRoleOf(GeoRenderState renderState) {
        return renderState.getOrDefaultGeckolibData(VILLAGE_ROLE, "");
    }

    /**
     * The active flag repeats the HOLDING_HANDS test, so the shared client state and the pose
     * agree. The phase is sent as its ordinal, so reordering HoldPhase constants changes the
     * numbers readers of that state receive.
     */
    private void updateHandholdClientState(CompanionEntity companion, HandholdRuntimeState handhold, GeoRenderState renderState) {
        boolean active = companion.isHoldingHands() && isHandholdPoseActive(handhold.phase());
        float armLean = handHoldingArmLean(handhold);
        HandHoldingClientState.update(
                companion.method_5628(),
                companion.getHandHoldingOwnerId(),
                active,
                handhold.leftHanded(),
                handhold.phase().ordinal(),
                handhold.recovering(),
                handhold.tension(),
                armLean
        );
        // This class only ever stores the EMPTY alignment pose.
        renderState.addGeckolibData(HANDHOLD_ALIGNMENT, HandHoldingAlignment.AlignmentPose.EMPTY);

        // Expose the owner's local-space render target to the renderer.
        float partialTick = renderState.getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0.0F);
        // The owner target is computed only for an active handhold; otherwise the ticket holds
        // null.
        class_243 ownerRenderTarget = active
                ? HandHoldingClientState.ownerLocalRenderTarget(companion.method_5628(), companion.method_17682(), partialTick)
                : null;
        renderState.addGeckolibData(HANDHOLD_OWNER_RENDER_TARGET, ownerRenderTarget);
    }

    /**
     * Any phase other than these three counts as inactive for posing and for the shared client
     * state.
     */
    private static boolean isHandholdPoseActive(HoldPhase phase) {
        return phase == HoldPhase.ATTACHING || phase == HoldPhase.HOLDING || phase == HoldPhase.RECOVERING;
    }

    /**
     * The lean is mirrored by hand side and grows with tension, within limits -0.42 and 0.55.
     * Example: with leftHanded false and tension 1 the lean is 0.18 + 0.08 = 0.26; with leftHanded
     * true it is -0.26.
     */
    private static float handHoldingArmLean(HandholdRuntimeState handhold) {
        float side = handhold.leftHanded() ? -1.0F : 1.0F;
        return class_3532.method_15363(side * (0.18F + handhold.tension() * 0.08F), -0.42F, 0.55F);
    }

    /**
     * Only the field_1352 and field_1350 components enter the speed.
     */
    private static float horizontalSpeed(class_243 velocity) {
        return (float) Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
    }

    /**
     * Looks up the owner by id on each call. When the owner isn't found or isn't a class_1657,
     * speed is 0, and the sprint check below gives false.
     */
    private static float ownerHandholdSpeed(CompanionEntity companion) {
        class_1297 owner = companion.method_37908().method_8469(companion.getHandHoldingOwnerId());
        return owner instanceof class_1657 player ? horizontalSpeed(player.method_18798()) : 0.0F;
    }

    private static boolean ownerHandholdSprinting(CompanionEntity companion) {
        class_1297 owner = companion.method_37908().method_8469(companion.getHandHoldingOwnerId());
        return owner instanceof class_1657 player && player.method_5624();
    }

    /**
     * Returns ticks since the current mining run began: the first mining frame stores the age and
     * later frames subtract it. Example: a run starting at 100.3 gives 12 at age 112.3. When
     * mining stops the entry is removed, so the next run starts from 0. Negative ids skip the map
     * and return the raw age.
     */
    private static float miningVisualAge(int entityId, float age, boolean mining) {
        if (!mining) {
            if (entityId >= 0) MINING_START_AGES.remove(entityId);
            return 0.0F;
        }
        if (entityId < 0) return age;
        Float startAge = MINING_START_AGES.computeIfAbsent(entityId, ignored -> age);
        return Math.max(0.0F, age - startAge);
    }

    // Smoothly animates swim-pose in and out so swimming doesn't toggle the whole skeleton
    // between two different bases. state[0]=blend, state[1]=lastAge, state[2]=lastSwimTrueAge.
    private static float swimVisualBlend(int entityId, float age, boolean swimming) {
        if (entityId < 0) return swimming ? 1.0F : 0.0F;
        // A new entry starts at the current answer. When not swimming, its last swim age is set
        // 1000 ticks back, so the 4-tick hold isn't active on the first frame.
        float[] state = SWIM_BLENDS.computeIfAbsent(entityId, ignored -> new float[]{swimming ? 1.0F : 0.0F, age, swimming ? age : age - 1000.0F});
        if (swimming) state[2] = age;
        boolean held = swimming || age - state[2] < SWIM_HOLD_TICKS;
        float target = held ? 1.0F : 0.0F;
        // Elapsed time goes through method_15363 with limits 0 and 20 before the exponential, and
        // the current age is stored for the next frame.
        float dt = class_3532.method_15363(age - state[1], 0.0F, 20.0F);
        state[1] = age;
        float alpha = 1.0F - (float) Math.exp(-dt / SWIM_BLEND_TAU_TICKS);
        state[0] += (target - state[0]) * alpha;
        // Removal only happens once the hold has ended, so an entity still swimming keeps its
        // entry.
        if (!held && state[0] < 0.002F) {
            SWIM_BLENDS.remove(entityId);
            return 0.0F;
        }
        return class_3532.method_15363(state[0], 0.0F, 1.0F);
    }

    // Eases each animated bone between frames so generated/cancelled action bones fade instead of
    // hard-snapping. Runs after the body poses; only smooths when the pose is procedural.
    private void applyPoseSmoothing(int entityId, float age, boolean proceduralActive) {
        // Negative ids are never eased. dt is 0 on the first frame and whenever the age hasn't
        // advanced, which gives alpha 1. The age is recorded on every call, even when easing is
        // off.
        if (entityId < 0) return;
        Map<String, float[]> stored = POSE_SMOOTHING.computeIfAbsent(entityId, ignored -> new ConcurrentHashMap<>());
        Float lastAge = POSE_SMOOTH_LAST_AGE.put(entityId, age);
        float dt = lastAge == null ? 0.0F : class_3532.method_15363(age - lastAge, 0.0F, 20.0F);
        float alpha = dt <= 0.0F ? 1.0F : 1.0F - (float) Math.exp(-dt / POSE_BLEND_TAU_TICKS);
        for (String name : SMOOTHED_BONES) {
            GeoBone bone = bone(name);
            // A bone missing from the model is skipped and its stored state left as is.
            if (bone == null) continue;
            float curRotX = bone.getRotX();
            float curRotY = bone.getRotY();
            float curRotZ = bone.getRotZ();
            float curPosX = bone.getPosX();
            float curPosY = bone.getPosY();
            float curPosZ = bone.getPosZ();
            float[] prev = stored.get(name);
            if (prev == null || !proceduralActive) {
                // Not smoothing (first frame or non-procedural emote): sync state to the hard pose so the next
                // procedural frame starts from it instead of snapping to a stale value.
                stored.put(name, new float[]{curRotX, curRotY, curRotZ, curPosX, curPosY, curPosZ});
                continue;
            }
            // Each stored channel is blended toward the hard pose with weight alpha through
            // method_16439, then written to both the store and the bone, so the next frame eases
            // from what was actually shown.
            prev[0] = class_3532.method_16439(alpha, prev[0], curRotX);
            prev[1] = class_3532.method_16439(alpha, prev[1], curRotY);
            prev[2] = class_3532.method_16439(alpha, prev[2], curRotZ);
            prev[3] = class_3532.method_16439(alpha, prev[3], curPosX);
            prev[4] = class_3532.method_16439(alpha, prev[4], curPosY);
            prev[5] = class_3532.method_16439(alpha, prev[5], curPosZ);
            bone.updateRotation(prev[0], prev[1], prev[2]);
            bone.updatePosition(prev[3], prev[4], prev[5]);
        }
    }

    /**
     * Same bookkeeping as miningVisualAge, kept in EATING_START_AGES; poseEating uses the elapsed
     * ticks to time its bites.
     */
    private static float eatingVisualAge(int entityId, float age, boolean eating) {
        if (!eating) {
            if (entityId >= 0) EATING_START_AGES.remove(entityId);
            return 0.0F;
        }
        if (entityId < 0) return age;
        Float startAge = EATING_START_AGES.computeIfAbsent(entityId, ignored -> age);
        return Math.max(0.0F, age - startAge);
    }

    /**
     * Returns null and drops the cached visual when not carried or when the carry owner isn't a
     * loaded class_1657. Otherwise it interpolates the owner's position and yaw by the partial
     * tick, asks the companion for the carry target, and either snaps to it or eases from the
     * previous frame's visual.
     */
    private static ShoulderCarryVisual shoulderCarryVisual(CompanionEntity companion, GeoRenderState renderState) {
        int companionId = companion.method_5628();
        if (!companion.isShoulderCarried()) {
            SHOULDER_CARRY_VISUALS.remove(companionId);
            return null;
        }

        class_1297 owner = companion.method_37908().method_8469(companion.getShoulderCarryOwnerId());
        if (owner instanceof class_1657 player) {
            float partialTick = renderState.getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0.0F);
            class_243 ownerPos = new class_243(
                    class_3532.method_16436(partialTick, player.field_6038, player.method_23317()),
                    class_3532.method_16436(partialTick, player.field_5971, player.method_23318()),
                    class_3532.method_16436(partialTick, player.field_5989, player.method_23321())
            );
            boolean swimCarry = companion.isShoulderSwimCarryPose(player);
            float yaw = lerpYaw(partialTick, player.field_6259, player.method_5791());
            class_243 target = companion.getShoulderCarryTarget(player, ownerPos, yaw);
            ShoulderCarryVisual previous = SHOULDER_CARRY_VISUALS.get(companionId);
            ShoulderCarryVisual visual;
            // The raw target is used on the first frame, when switching between swim and normal
            // carry, or when the target moved past the snap threshold. Easing then restarts from
            // that point.
            if (previous == null
                    || previous.swimCarry() != swimCarry
                    || previous.target().method_1025(target) > SHOULDER_CARRY_SNAP_DISTANCE_SQUARED) {
                visual = new ShoulderCarryVisual(target, yaw, swimCarry);
            } else {
                // Each frame keeps 55 percent of the yaw change. Example: a previous yaw of 10 and
                // a new yaw of 30 give a delta of 20 and a smoothed yaw of 21.
                class_243 smoothedTarget = previous.target().method_35590(target, SHOULDER_CARRY_TARGET_SMOOTHING);
                float yawDelta = class_3532.method_15393(yaw - previous.yaw());
                float smoothedYaw = class_3532.method_15393(previous.yaw() + yawDelta * SHOULDER_CARRY_YAW_SMOOTHING);
                visual = new ShoulderCarryVisual(smoothedTarget, smoothedYaw, swimCarry);
            }
            SHOULDER_CARRY_VISUALS.put(companionId, visual);
            return visual;
        }

        SHOULDER_CARRY_VISUALS.remove(companionId);
        return null;
    }

    /**
     * Replaces both the body yaw and entity yaw tickets with the smoothed carry yaw, so the model
     * faces along the owner's eased yaw. poseLookDirection is skipped while carried, so ENTITY_YAW
     * adds no head turn.
     */
    private static void applyShoulderCarryRenderYaw(GeoRenderState renderState, ShoulderCarryVisual shoulderCarry) {
        if (shoulderCarry == null) return;
        renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, shoulderCarry.yaw());
        renderState.addGeckolibData(DataTickets.ENTITY_YAW, shoulderCarry.yaw());
    }

    /**
     * Adds the method_15393 result of the difference, scaled by tickDelta, to previousYaw.
     * Example: previous 10, current 30 and tickDelta 0.5 give 20.
     */
    private static float lerpYaw(float tickDelta, float previousYaw, float yaw) {
        return previousYaw + class_3532.method_15393(yaw - previousYaw) * tickDelta;
    }

    private static float shoulderHeadTurn(CompanionEntity companion) {
        if (!companion.isShoulderCarried()) return 0.0F;
        class_1297 owner = companion.method_37908().method_8469(companion.getShoulderCarryOwnerId());
        if (owner instanceof class_1657) return 0.0F;
        return 0.0F;
    }

    /**
     * Returns 1 when age + phase lands on a multiple of window and falls to 0 at 4.5 or more ticks
     * from one. Example: window 80 and age + phase 162 give x 2, distance 2, and pulse 1 - 2/4.5 ≈
     * 0.556, which the cubic shapes to about 0.584. Adding window to a negative x keeps the result
     * periodic for negative inputs.
     */
    private static float naturalPulse(float age, float window, float phase) {
        float x = (age + phase) % window;
        if (x < 0.0F) x += window;
        float distance = Math.min(x, window - x);
        float pulse = 1.0F - class_3532.method_15363(distance / 4.5F, 0.0F, 1.0F);
        return pulse * pulse * (3.0F - 2.0F * pulse);
    }

    /**
     * Per-entity carry target, yaw and swim mode, kept between frames in SHOULDER_CARRY_VISUALS.
     */
    private record ShoulderCarryVisual(class_243 target, float yaw, boolean swimCarry) {
    }

    /**
     * Each pose method writes only some bones, so this reset stops values from an earlier frame's
     * pose leaking in. For example, poseEating shrinks right_hand_item; without the scale reset
     * the item would stay small after eating ends. Ears and tail aren't reset because they are
     * either hidden or rewritten each frame.
     */
    private void resetHumanoidPose() {
        // Reset every procedurally driven bone to its neutral transform.
        setBonePosition("root", 0.0F, 0.0F, 0.0F);
        setBonePosition("head", 0.0F, 0.0F, 0.0F);
        setBonePosition("body", 0.0F, 0.0F, 0.0F);
        setBonePosition("right_arm", 0.0F, 0.0F, 0.0F);
        setBonePosition("left_arm", 0.0F, 0.0F, 0.0F);
        setBonePosition("right_hand_item", 0.0F, 0.0F, 0.0F);
        setBonePosition("left_hand_item", 0.0F, 0.0F, 0.0F);
        setBonePosition("left_chest_shape", 0.0F, 0.0F, 0.0F);
        setBonePosition("right_chest_shape", 0.0F, 0.0F, 0.0F);
        setBonePosition("right_leg", 0.0F, 0.0F, 0.0F);
        setBonePosition("left_leg", 0.0F, 0.0F, 0.0F);
        setBoneRotation("root", 0.0F, 0.0F, 0.0F);
        setBoneRotation("head", 0.0F, 0.0F, 0.0F);
        setBoneRotation("body", 0.0F, 0.0F, 0.0F);
        setBoneRotation("right_arm", 0.0F, 0.0F, 0.0F);
        setBoneRotation("left_arm", 0.0F, 0.0F, 0.0F);
        setBoneRotation("right_hand_item", 0.0F, 0.0F, 0.0F);
        setBoneRotation("left_hand_item", 0.0F, 0.0F, 0.0F);
        setBoneRotation("left_chest_shape", 0.0F, 0.0F, 0.0F);
        setBoneRotation("right_chest_shape", 0.0F, 0.0F, 0.0F);
        setBoneRotation("right_leg", 0.0F, 0.0F, 0.0F);
        setBoneRotation("left_leg", 0.0F, 0.0F, 0.0F);
        setBoneScale("right_hand_item", 1.0F, 1.0F, 1.0F);
        setBoneScale("left_hand_item", 1.0F, 1.0F, 1.0F);
        setBoneScale("left_chest_shape", 1.0F, 1.0F, 1.0F);
        setBoneScale("right_chest_shape", 1.0F, 1.0F, 1.0F);
        setBonePosition("left_glute_shape", 0.0F, 0.0F, 0.0F);
        setBonePosition("right_glute_shape", 0.0F, 0.0F, 0.0F);
        setBoneRotation("left_glute_shape", 0.0F, 0.0F, 0.0F);
        setBoneRotation("right_glute_shape", 0.0F, 0.0F, 0.0F);
        setBoneScale("left_glute_shape", 1.0F, 1.0F, 1.0F);
        setBoneScale("right_glute_shape", 1.0F, 1.0F, 1.0F);
    }

    /**
     * Example: after the 0.018 deadzone, a stride of 0.018 times 4.4 gives about 0.079, above
     * 0.025, so the idle branch is reached only for a zero stride. A stride of 0.02 gives 0.088,
     * which is raised to WALK_START_SPEED 0.24 so slow movement still shows full steps.
     */
    private void poseLocomotion(float age, float strideSpeed, boolean sprinting, boolean holdingHands, HandholdRuntimeState handhold, float contactError, float correctionStrength, AnimationVariation variation) {
        float normalizedSpeed = class_3532.method_15363(strideSpeed * (sprinting ? 5.8F : 4.4F), 0.0F, sprinting ? 1.65F : 1.0F);
        float contactPull = class_3532.method_15363(contactError * 0.55F, 0.0F, 0.65F);
        // Holding hands keeps the companion out of idle; a standing companion in a handhold keeps
        // a small stride instead.
        if (normalizedSpeed < 0.025F && !holdingHands) {
            poseOrganicIdle(age, variation);
            return;
        }

        if (normalizedSpeed >= 0.025F) {
            normalizedSpeed = Math.max(normalizedSpeed, sprinting ? SPRINT_START_SPEED : WALK_START_SPEED);
        } else {
            // The standing handhold stride is 0.16 plus 0.22 times the pull terms limited to
            // 0..0.45, so it runs from 0.16 to about 0.259. Example: contactError 0.4 gives
            // contactPull 0.22; with correctionStrength 0.1 the sum 0.32 gives 0.16 + 0.0704 =
            // 0.2304.
            normalizedSpeed = 0.16F + class_3532.method_15363(contactPull + correctionStrength, 0.0F, 0.45F) * 0.22F;
        }

        // Gait tempo and phase come from the entity's variation, so two companions walking side by
        // side step out of sync.
        float cycle = age * (sprinting ? 1.18F : 0.58F) * variation.gaitTempo + variation.gaitPhase;
        float primary = class_3532.method_15374(cycle);
        float secondary = class_3532.method_15374(cycle * 2.0F + 0.42F);
        float drift = class_3532.method_15374(cycle * 0.37F + 1.2F + variation.idlePhase);
        float jitter = class_3532.method_15374(cycle * (4.1F + variation.jitterRate) + variation.jitterPhase);
        float settle = class_3532.method_15362(cycle);
        // Only one of rightStep and leftStep is nonzero at a time, which hands the foot lift from
        // one leg to the other each half cycle.
        float rightStep = Math.max(0.0F, settle);
        float leftStep = Math.max(0.0F, -settle);
        float heelImpact = -settle * class_3532.method_15379(settle);
        float footPlant = class_3532.method_15379(settle) * normalizedSpeed;
        float legAmplitude = (sprinting ? 1.12F : 0.64F) * variation.stepScale;
        float armAmplitude = (sprinting ? 0.92F : 0.46F) * variation.armScale;
        float liftAmplitude = sprinting ? 0.085F : 0.045F;
        float pullLean = correctionStrength * 0.1F + contactPull * 0.06F;
        float bodyBob = class_3532.method_15363((0.36F + footPlant) * (sprinting ? 0.048F : 0.03F) + heelImpact * normalizedSpeed * 0.014F, -0.02F, sprinting ? 0.135F : 0.072F);
        float hipSway = primary * normalizedSpeed * (sprinting ? 0.038F : 0.026F);
        float sideShift = hipSway + jitter * normalizedSpeed * 0.005F;
        float bodyRoll = primary * normalizedSpeed * (sprinting ? 0.082F : 0.05F) + secondary * normalizedSpeed * 0.02F + drift * normalizedSpeed * 0.012F;
        float pelvisYaw = secondary * normalizedSpeed * (sprinting ? 0.058F : 0.038F) - primary * normalizedSpeed * 0.018F;
        float bodyPitch = -normalizedSpeed * (sprinting ? 0.24F : 0.075F) - pullLean * 0.45F + secondary * 0.022F + jitter * normalizedSpeed * 0.01F;

        // The root moves by 45 percent of the body's side shift, so the whole figure sways a
        // little while the torso sways more.
        setBonePosition("root", sideShift * 0.45F, 0.0F, 0.0F);
        setBonePosition("body", sideShift, -bodyBob, sprinting ? -0.045F * normalizedSpeed : 0.0F);
        setBoneRotation("body", bodyPitch, pelvisYaw, bodyRoll);
        setBoneRotation("head", -bodyPitch * 0.32F + pullLean * 0.12F + drift * normalizedSpeed * 0.014F, -pelvisYaw * 0.3F + jitter * normalizedSpeed * 0.012F, -bodyRoll * 0.22F + drift * normalizedSpeed * 0.008F);
        poseLeg("right_leg", primary * legAmplitude, rightStep, -1.0F, liftAmplitude, normalizedSpeed, bodyRoll, sprinting);
        poseLeg("left_leg", -primary * legAmplitude, leftStep, 1.0F, liftAmplitude, normalizedSpeed, bodyRoll, sprinting);

        float armPhaseLag = 0.14F + variation.armLag;
        float rightArmSwing = -class_3532.method_15374(cycle - armPhaseLag);
        float leftArmSwing = class_3532.method_15374(cycle - armPhaseLag);
        // In a handhold only the free arm swings, at 72 percent amplitude when walking. The held
        // arm keeps its reset rotation here and is set later by poseHeldArm.
        if (holdingHands && handhold != null) {
            boolean heldLeftArm = !handhold.leftHanded();
            float freeArmScale = sprinting ? 1.0F : 0.72F;
            if (heldLeftArm) {
                poseArmSwing("right_arm", false, rightArmSwing, rightStep, armAmplitude * freeArmScale, normalizedSpeed, sprinting, cycle);
            } else {
                poseArmSwing("left_arm", true, leftArmSwing, leftStep, armAmplitude * freeArmScale, normalizedSpeed, sprinting, cycle);
            }
            return;
        }
        poseArmSwing("right_arm", false, rightArmSwing, rightStep, armAmplitude, normalizedSpeed, sprinting, cycle);
        poseArmSwing("left_arm", true, leftArmSwing, leftStep, armAmplitude, normalizedSpeed, sprinting, cycle);
    }

    /**
     * Idle pose from slow periodic terms at small amplitudes, with tempos and phases taken from
     * the variation, so a standing companion keeps breathing and shifting weight.
     */
    private void poseOrganicIdle(float age, AnimationVariation variation) {
        float breathAge = age * variation.breathTempo + variation.breathPhase;
        float idleAge = age * variation.idleTempo + variation.idlePhase;
        float breath = class_3532.method_15374(breathAge * 0.072F);
        float breathOvertone = class_3532.method_15374(breathAge * 0.144F + 0.6F + variation.jitterPhase * 0.12F) * 0.4F;
        float weightShift = class_3532.method_15374(idleAge * 0.039F + 0.8F);
        float weightShiftSlow = class_3532.method_15374(idleAge * 0.018F + 2.4F + variation.gaitPhase * 0.15F);
        float shoulderDrift = class_3532.method_15374(idleAge * 0.053F + 1.7F + variation.armLag);
        float headDrift = class_3532.method_15374(idleAge * 0.034F + 0.3F + variation.gazePhase);
        float headSubtle = class_3532.method_15374(idleAge * 0.087F + 1.1F + variation.jitterPhase * 0.2F);
        float settling = class_3532.method_15374(idleAge * 0.17F + variation.gaitPhase) * 0.008F;
        float fingerTwitch = class_3532.method_15374(idleAge * 0.21F + 3.0F + variation.jitterPhase) * 0.006F;
        float armDrift = class_3532.method_15374(idleAge * 0.046F + 1.4F + variation.armLag) * variation.armScale;
        float breathBlend = (breath + breathOvertone) * variation.breathScale;
        // Richer breathing + weight-shift: torso rises with chest expansion, subtle trunk sway shifts load.
        // Head gently tracks the shift so the companion never looks frozen. Arms hang with natural weight.
        setBonePosition("body", weightShift * 0.014F + weightShiftSlow * 0.008F, -breathBlend * 0.02F, weightShiftSlow * 0.006F);
        setBoneRotation("body", breathBlend * 0.02F + weightShiftSlow * 0.008F, shoulderDrift * 0.028F + weightShiftSlow * 0.012F, weightShift * 0.024F + weightShiftSlow * 0.008F);
        setBoneRotation("head", -breathBlend * 0.014F + settling + headDrift * 0.012F, shoulderDrift * 0.02F + headDrift * 0.03F + headSubtle * 0.012F, -weightShift * 0.018F + headSubtle * 0.008F);
        // Right arm (character-right): natural resting drop with breathing bob and subtle micro-shift.
        setBoneRotation("right_arm", 0.045F + breathBlend * 0.026F + armDrift * 0.012F, -0.018F - shoulderDrift * 0.008F, -0.05F - shoulderDrift * 0.018F + fingerTwitch);
        // Left arm (character-left): mirrored resting drop — symmetrical variation keeps both arms alive.
        setBoneRotation("left_arm", 0.032F - breathBlend * 0.02F - armDrift * 0.01F, 0.018F + shoulderDrift * 0.008F, 0.05F - shoulderDrift * 0.014F - fingerTwitch * 0.7F);
        setBoneRotation("right_leg", -0.018F + weightShiftSlow * 0.006F, -0.012F, -weightShift * 0.014F);
        setBoneRotation("left_leg", 0.012F - weightShiftSlow * 0.006F, 0.012F, -weightShift * 0.011F);
    }

    /**
     * Position offsets and the extra pitch, yaw and roll all scale with stepLift, so a leg gets
     * them only during its own half of the cycle. Roll also counters 34 percent of the body roll.
     * side sets the sign of the step yaw and roll terms.
     */
    private void poseLeg(String boneName, float swing, float stepLift, float side, float liftAmplitude, float normalizedSpeed, float bodyRoll, boolean sprinting) {
        float lift = stepLift * liftAmplitude * normalizedSpeed;
        float pitch = swing - stepLift * (sprinting ? 0.16F : 0.07F);
        float yaw = side * stepLift * normalizedSpeed * (sprinting ? 0.055F : 0.03F);
        float roll = -bodyRoll * 0.34F + side * stepLift * normalizedSpeed * 0.022F;
        setBonePosition(boneName, 0.0F, -lift, stepLift * normalizedSpeed * (sprinting ? -0.035F : -0.018F));
        setBoneRotation(boneName, pitch, yaw, roll);
    }

    /**
     * Arm pitch combines the main swing, a drag while the matching step is positive, and two small
     * drifts with side-specific phases. armBias scales the left swing by 1.08 and the right by
     * 0.94, so the arms don't mirror exactly.
     */
    private void poseArmSwing(String boneName, boolean leftArm, float swing, float stepLift, float amplitude, float normalizedSpeed, boolean sprinting, float cycle) {
        float side = leftArm ? 1.0F : -1.0F;
        float armBias = leftArm ? 1.08F : 0.94F;
        float looseDrift = class_3532.method_15374(cycle * 1.73F + (leftArm ? 2.47F : -1.19F)) * (sprinting ? 0.05F : 0.034F);
        float shoulderLag = class_3532.method_15374(cycle * 0.47F + (leftArm ? 0.65F : 2.1F)) * 0.026F;
        float plantDrag = stepLift * (sprinting ? 0.13F : 0.052F);
        float pitch = swing * amplitude * armBias - plantDrag + looseDrift + shoulderLag;
        float yawNoise = class_3532.method_15374(cycle * 1.31F + (leftArm ? 1.9F : -0.55F)) * 0.01F;
        float rollNoise = class_3532.method_15362(cycle * 0.61F + (leftArm ? 2.6F : 0.35F)) * 0.008F;
        float yaw = -side * normalizedSpeed * (sprinting ? 0.035F : 0.014F) + yawNoise;
        float roll = -side * normalizedSpeed * (sprinting ? 0.04F : 0.018F) + rollNoise;
        setBoneRotation(boneName, pitch, yaw, roll);
    }

    /**
     * Returns early if either ear bone is missing, so one ear is never posed without the other.
     * SAD uses fixed rotations with no motion; the other expressions add the twitch and flicks.
     * The irregular flick uses naturalPulse over a window of 77 plus a per-entity extra of up to
     * 42 ticks.
     */
    private void poseEars(CompanionExpression expression, float age, AnimationVariation variation) {
        GeoBone leftEar = bone("left_ear");
        GeoBone rightEar = bone("right_ear");
        if (leftEar == null || rightEar == null) {
            return;
        }
        float twitch = class_3532.method_15374(age * 0.18F * variation.earTempo + variation.earPhase) * 0.026F * variation.earScale;
        float leftFlick = class_3532.method_15374(age * 0.31F * variation.earTempo + 0.8F + variation.earPhase) * 0.018F * variation.earScale;
        float rightFlick = class_3532.method_15374(age * 0.29F * variation.earTempo + 2.1F + variation.earPhase * 0.73F) * 0.018F * variation.earScale;
        float irregularFlick = naturalPulse(age, 77.0F + variation.earPulseWindow, variation.earPulsePhase) * 0.055F * variation.earScale;
        leftFlick += irregularFlick;
        rightFlick -= irregularFlick * 0.65F;
        switch (expression) {
            case HAPPY -> {
                leftEar.updateRotation(-0.26F + twitch, -0.08F + leftFlick, 0.05F + leftFlick);
                rightEar.updateRotation(-0.26F - twitch, 0.08F + rightFlick, -0.05F + rightFlick);
            }
            case SAD -> {
                leftEar.updateRotation(0.52F, -0.24F, 0.58F);
                rightEar.updateRotation(0.52F, 0.24F, -0.58F);
            }
            case ALERT -> {
                leftEar.updateRotation(-0.38F + twitch, -0.02F + leftFlick * 0.6F, 0.0F);
                rightEar.updateRotation(-0.38F - twitch, 0.02F + rightFlick * 0.6F, 0.0F);
            }
            case NEUTRAL -> {
                leftEar.updateRotation(-0.12F + twitch, -0.1F + leftFlick * 0.7F, 0.14F + leftFlick * 0.7F);
                rightEar.updateRotation(-0.12F - twitch, 0.1F + rightFlick * 0.7F, -0.14F + rightFlick * 0.7F);
            }
        }
    }

    /**
     * Movement scales the stride by 4 (5.6 when sprinting) with a limit of 1 (1.35 when
     * sprinting). Each expression then passes its own segment pitches and sway amounts to
     * poseTailCurve.
     */
    private void poseTail(CompanionExpression expression, float age, float strideSpeed, boolean sprinting, AnimationVariation variation) {
        float movement = class_3532.method_15363(strideSpeed * (sprinting ? 5.6F : 4.0F), 0.0F, sprinting ? 1.35F : 1.0F);
        float tailAge = age * variation.tailTempo + variation.tailPhase;
        float idleSway = class_3532.method_15374(tailAge * 0.08F) * 0.075F * variation.tailScale;
        float walkSway = class_3532.method_15374(tailAge * (sprinting ? 0.42F : 0.22F) + 0.6F) * movement * (sprinting ? 0.18F : 0.10F) * variation.tailScale;
        float motionLift = movement * (sprinting ? 0.18F : 0.08F);
        switch (expression) {
            case HAPPY -> {
                float wag = class_3532.method_15374(tailAge * 0.45F) * 0.34F * variation.tailScale + walkSway;
                float ripple = class_3532.method_15374(tailAge * 0.45F - 0.85F) * 0.14F * variation.tailScale + walkSway * 0.45F;
                poseTailCurve(-0.72F - motionLift, -0.26F, -0.08F, 0.02F, 0.08F, wag, ripple);
            }
            case SAD -> poseTailCurve(0.48F - motionLift * 0.25F, 0.22F, 0.12F, 0.04F, -0.02F, class_3532.method_15374(tailAge * 0.09F) * 0.035F * variation.tailScale + walkSway * 0.25F, 0.0F);
            case ALERT -> {
                float tightSway = class_3532.method_15374(tailAge * 0.24F) * 0.075F * variation.tailScale + walkSway * 0.55F;
                poseTailCurve(-0.58F - motionLift, -0.18F, -0.02F, 0.08F, 0.14F, tightSway, -tightSway * 0.35F);
            }
            case NEUTRAL -> poseTailCurve(-0.34F - motionLift + class_3532.method_15374(tailAge * 0.07F) * 0.035F * variation.tailScale, -0.16F, -0.05F, 0.02F, 0.06F, idleSway + walkSway, walkSway * 0.35F);
        }
    }

    /**
     * Sway is spread over the five segments and is largest at tail_mid. tipSway reaches only the
     * upper and tip segments, and roll grows toward the tip.
     */
    private void poseTailCurve(float basePitch, float lowerPitch, float midPitch, float upperPitch, float tipPitch, float sway, float tipSway) {
        setBoneRotation("tail_base", basePitch, sway * 0.45F, -sway * 0.05F);
        setBoneRotation("tail_lower", lowerPitch, sway * 0.72F, -sway * 0.08F);
        setBoneRotation("tail_mid", midPitch, sway, -sway * 0.10F);
        setBoneRotation("tail_upper", upperPitch, sway * 0.85F + tipSway * 0.55F, -sway * 0.12F);
        setBoneRotation("tail_tip", tipPitch, sway * 0.65F + tipSway, -sway * 0.14F);
    }

    /**
     * The config factors are limited first: size, separation and height to 0.5..1.5, motion to
     * 0..1.5. Offsets then grow from the 1.0 midpoint. Example: separation 1.2 gives a chest
     * sideOffset of 0.104 and a glute offset of 0.084. A size of 1.0 gives the fraction 0.5 used
     * for every scale pair. The stride terms vanish when standing, leaving only the breathing
     * motion.
     */
    private void poseBodyShape(float age, float strideSpeed, AnimationVariation variation, float size, float separation, float height, float motionStrength) {
        float shapeAge = age * variation.breathTempo + variation.breathPhase;
        float clampedSize = class_3532.method_15363(size, 0.5F, 1.5F);
        float clampedSeparation = class_3532.method_15363(separation, 0.5F, 1.5F);
        float clampedHeight = class_3532.method_15363(height, 0.5F, 1.5F);
        float clampedMotion = class_3532.method_15363(motionStrength, 0.0F, 1.5F);
        float movement = class_3532.method_15363(strideSpeed * 4.0F, 0.0F, 1.0F);
        float breathMotion = class_3532.method_15374(shapeAge * 0.09F) * 0.035F * variation.breathScale;
        float strideMotion = class_3532.method_15374(age * 0.68F * variation.gaitTempo + variation.gaitPhase) * movement * 0.085F * variation.stepScale;
        float settleMotion = class_3532.method_15374(age * 1.05F * variation.gaitTempo + variation.gaitPhase + 0.9F) * movement * 0.03F;
        float motion = (breathMotion + strideMotion + settleMotion) * clampedMotion;
        float sideOffset = (clampedSeparation - 1.0F) * 0.52F;
        float heightOffset = (clampedHeight - 1.0F) * 0.68F;
        float depthScale = class_3532.method_16439((clampedSize - 0.5F) / 1.0F, 0.74F, 1.22F);
        float verticalScale = class_3532.method_16439((clampedSize - 0.5F) / 1.0F, 0.82F, 1.16F);
        float bob = motion * 1.5F;
        setBonePosition("left_chest_shape", -sideOffset, heightOffset + bob, 0.0F);
        setBonePosition("right_chest_shape", sideOffset, heightOffset + bob, 0.0F);
        setBoneScale("left_chest_shape", clampedSize, verticalScale, depthScale);
        setBoneScale("right_chest_shape", clampedSize, verticalScale, depthScale);
        setBoneRotation("left_chest_shape", 0.54F + motion, 0.0F, -motion * 0.1F);
        setBoneRotation("right_chest_shape", 0.54F + motion, 0.0F, motion * 0.1F);
        float gluteSide = (clampedSeparation - 1.0F) * 0.42F;
        float gluteHeight = (clampedHeight - 1.0F) * 0.40F;
        float gluteDepthScale = class_3532.method_16439((clampedSize - 0.5F) / 1.0F, 0.80F, 1.30F);
        float gluteWidthScale = class_3532.method_16439((clampedSize - 0.5F) / 1.0F, 0.86F, 1.20F);
        float gluteBob = motion * 1.1F;
        setBonePosition("left_glute_shape", -gluteSide, gluteHeight - gluteBob, 0.0F);
        setBonePosition("right_glute_shape", gluteSide, gluteHeight - gluteBob, 0.0F);
        setBoneScale("left_glute_shape", gluteWidthScale, verticalScale, gluteDepthScale);
        setBoneScale("right_glute_shape", gluteWidthScale, verticalScale, gluteDepthScale);
        setBoneRotation("left_glute_shape", -0.30F + motion * 0.6F, 0.0F, motion * 0.08F);
        setBoneRotation("right_glute_shape", -0.30F + motion * 0.6F, 0.0F, -motion * 0.08F);
    }

    /**
     * The left arm is held when handhold.leftHanded() is false, the right arm otherwise. Reach is
     * 1.0 for contactMode 1, 0.72 for mode 2 and 0.5 for any other. Example: reach 1.0 and
     * smoothed tension 0.5 give a pitch of 0.55 + 0.45 + 0.11 = 1.11, inside the 0.42..1.35
     * limits, and a yaw size of 0.305.
     */
    private void poseHeldArm(HandholdRuntimeState handhold) {
        boolean companionLeftArm = !handhold.leftHanded();
        GeoBone arm = bone(companionLeftArm ? "left_arm" : "right_arm");
        if (arm == null) {
            return;
        }
        float side = companionLeftArm ? 1.0F : -1.0F;
        float reach = switch (handhold.contactMode()) {
            case 1 -> 1.0F;
            case 2 -> 0.72F;
            default -> 0.5F;
        };
        float tension = class_3532.method_15363(handhold.smoothedTension(), 0.0F, 1.0F);
        float pitch = class_3532.method_15363(0.55F + reach * 0.45F + tension * 0.22F, 0.42F, 1.35F);
        float yaw = side * class_3532.method_15363(-0.22F - reach * 0.06F - tension * 0.05F, -0.40F, -0.10F);
        float roll = side * -0.16F;
        arm.updateRotation(pitch, yaw, roll);
    }

    /**
     * Per-entity animation parameters. Each field is one fixed value in its own range, derived
     * from the entity id with a distinct salt from 1 to 21, so the same id always gets the same
     * tempos, phases and scales.
     */
    private record AnimationVariation(float breathPhase, float breathTempo, float breathScale, float idlePhase, float idleTempo, float gaitPhase, float gaitTempo, float stepScale, float armScale, float armLag, float jitterPhase, float jitterRate, float gazePhase, float earPhase, float earTempo, float earScale, float earPulseWindow, float earPulsePhase, float tailPhase, float tailTempo, float tailScale) {
        private static AnimationVariation from(int entityId) {
            // Id 0, which is also the ENTITY_ID fallback, is swapped for a fixed seed.
            int seed = entityId == 0 ? 0x4F1BBCDC : entityId;
            return new AnimationVariation(range(seed, 1, 0.0F, 6.28318F), range(seed, 2, 0.92F, 1.10F), range(seed, 3, 0.82F, 1.16F), range(seed, 4, 0.0F, 6.28318F), range(seed, 5, 0.88F, 1.13F), range(seed, 6, 0.0F, 6.28318F), range(seed, 7, 0.94F, 1.08F), range(seed, 8, 0.92F, 1.10F), range(seed, 9, 0.88F, 1.14F), range(seed, 10, 0.0F, 0.11F), range(seed, 11, 0.0F, 6.28318F), range(seed, 12, -0.38F, 0.42F), range(seed, 13, 0.0F, 6.28318F), range(seed, 14, 0.0F, 6.28318F), range(seed, 15, 0.86F, 1.18F), range(seed, 16, 0.82F, 1.24F), range(seed, 17, 0.0F, 42.0F), range(seed, 18, 0.0F, 120.0F), range(seed, 19, 0.0F, 6.28318F), range(seed, 20, 0.84F, 1.20F), range(seed, 21, 0.78F, 1.22F));
        }

        /**
         * Maps unit linearly onto min up to max. Example: a unit of 0.5 on 0.92..1.10 gives 1.01.
         */
        private static float range(int seed, int salt, float min, float max) {
            return min + unit(seed, salt) * (max - min);
        }

        /**
         * Keeps the low 24 bits of the mixed value and divides by 2^24, giving a value from 0 up
         * to but not including 1 in even steps.
         */
        private static float unit(int seed, int salt) {
            return (mix(seed, salt) & 0x00FFFFFF) / (float) 0x01000000;
        }

        /**
         * Combines seed and salt with XOR against a multiplied salt, then alternates shifts and
         * multiplications so small changes in seed or salt spread across all bits.
         */
        private static int mix(int seed, int salt) {
            int value = seed ^ (salt * 0x9E3779B9);
            value ^= value >>> 16;
            value *= 0x7FEB352D;
            value ^= value >>> 15;
            value *= 0x846CA68B;
            value ^= value >>> 16;
            return value;
        }
    }

    /**
     * Fixed carry pose: arms and legs get set rotations, and the legs are also offset by 0.85 on X
     * to either side. Only the head yaw varies, at 55 percent of headTurn.
     */
    private void poseShoulderCarry(float headTurn) {
        float headFollowTurn = headTurn * 0.55F;
        setBoneRotation("root", 0.0F, 0.0F, 0.0F);
        setBoneRotation("body", 0.10F, 0.0F, 0.0F);
        setBoneRotation("head", -0.04F, headFollowTurn, 0.0F);
        setBoneRotation("right_arm", 0.95F, -0.34F, -0.14F);
        setBoneRotation("left_arm", 0.95F, 0.34F, 0.14F);
        setBonePosition("right_leg", -0.85F, 0.0F, -0.20F);
        setBonePosition("left_leg", 0.85F, 0.0F, -0.20F);
        setBoneRotation("right_leg", 1.18F, 0.0F, 0.30F);
        setBoneRotation("left_leg", 1.18F, 0.0F, -0.30F);
    }

    /**
     * Tips the root by -1.5707964 and offsets it, with a small periodic breath on the root's Y and
     * a head turn at 28 percent of headTurn. Limbs get fixed offsets and rotations.
     */
    private void poseShoulderSwimCarry(float age, float headTurn) {
        float clingBreath = class_3532.method_15374(age * 0.12F) * 0.018F;
        float headFollowTurn = headTurn * 0.28F;
        setBonePosition("root", 0.0F, -1.55F + clingBreath, 0.62F);
        setBoneRotation("root", -1.5707964F, 0.0F, 0.0F);
        setBoneRotation("body", 0.05F, 0.0F, 0.0F);
        setBoneRotation("head", -0.12F, headFollowTurn, 0.0F);
        setBonePosition("right_arm", -0.18F, 0.0F, -0.24F);
        setBonePosition("left_arm", 0.18F, 0.0F, -0.24F);
        setBoneRotation("right_arm", 1.08F, -0.44F, -0.24F);
        setBoneRotation("left_arm", 1.08F, 0.44F, 0.24F);
        setBonePosition("right_leg", -0.42F, 0.0F, 0.18F);
        setBonePosition("left_leg", 0.42F, 0.0F, 0.18F);
        setBoneRotation("right_leg", 0.48F, -0.06F, 0.18F);
        setBoneRotation("left_leg", 0.48F, 0.06F, -0.18F);
    }

    /**
     * Fixed crouch rotations with no time terms and no position changes.
     */
    private void poseCrouching() {
        setBoneRotation("body", 0.38F, 0.0F, 0.0F);
        setBoneRotation("head", -0.12F, 0.0F, 0.0F);
        setBoneRotation("right_leg", -0.52F, 0.0F, 0.06F);
        setBoneRotation("left_leg", -0.52F, 0.0F, -0.06F);
        setBoneRotation("right_arm", -0.28F, -0.08F, 0.08F);
        setBoneRotation("left_arm", -0.28F, 0.08F, -0.08F);
    }

    private void poseEmoteSit(float age, AnimationVariation variation) {
        // Seated pose: body, head and legs lowered, legs folded forward, with a small breathing motion.
        float breathe = class_3532.method_15374(age * 0.065F * variation.breathTempo + variation.breathPhase) * 0.012F * variation.breathScale;
        // The same -8 Y offset on body, head and both legs moves them together as one block.
        setBonePosition("root", 0.0F, 0.0F, 0.0F);
        setBonePosition("body", 0.0F, -8.0F, 0.45F);
        setBonePosition("head", 0.0F, -8.0F, 0.0F);
        setBoneRotation("body", 0.08F + breathe, 0.0F, 0.0F);
        setBoneRotation("head", -0.06F, 0.0F, 0.0F);
        setBoneRotation("right_arm", 0.10F + breathe, -0.08F, -0.12F);
        setBoneRotation("left_arm", 0.10F + breathe, 0.08F, 0.12F);
        // Hip flexion ~1.48 rad (about 85°) folds the legs forward.
        setBoneRotation("right_leg", 1.48F, 0.0F, 0.1F);
        setBoneRotation("left_leg", 1.48F, 0.0F, -0.1F);
        setBonePosition("right_leg", 0.0F, -8.0F, 2.2F);
        setBonePosition("left_leg", 0.0F, -8.0F, 2.2F);
    }

    private void poseEmoteLean(float age, AnimationVariation variation, float side) {
        // Relaxed lean toward the given side with a subtle continuous breath drift.
        float drift = class_3532.method_15374(age * 0.045F * variation.idleTempo + variation.idlePhase) * 0.018F;
        // A side of 0 or above counts as right and decides which arm takes the raised 0.855 pitch.
        // Root, body and head roll scale with side.
        boolean leanRight = side >= 0.0F;
        // Sideways root tilt (~13°) with a small counter-roll in body and head.
        setBoneRotation("root", 0.0F, 0.0F, side * -0.226F);
        setBoneRotation("body", -0.07F - drift, 0.0F, side * 0.105F);
        setBoneRotation("head", 0.035F, 0.0F, side * 0.07F);
        if (leanRight) {
            setBoneRotation("right_arm", 0.855F + drift, -0.157F, -0.559F);
            setBoneRotation("left_arm", -0.087F, 0.105F, 0.14F);
        } else {
            setBoneRotation("right_arm", -0.087F, -0.105F, -0.14F);
            setBoneRotation("left_arm", 0.855F + drift, 0.157F, 0.559F);
        }
        // Small hip countershift on the legs.
        setBoneRotation("right_leg", -0.052F, side * -0.052F, side * -0.035F);
        setBoneRotation("left_leg", 0.052F, side * 0.052F, side * 0.035F);
    }

    // Returns 1 when the paired player is on the companion's right, -1 when on its left.
    private static float companionLeanSide(int companionId) {
        class_310 mc = class_310.method_1551();
        // Without a client world, or when either entity isn't loaded, the lean side defaults to 1.
        if (mc.field_1687 == null) {
            return 1.0F;
        }
        int playerId = ClientEmoteState.getCompanionPairedPlayerId(companionId);
        class_1297 companion = mc.field_1687.method_8469(companionId);
        class_1297 player = mc.field_1687.method_8469(playerId);
        if (companion == null || player == null) {
            return 1.0F;
        }
        double radians = Math.toRadians(companion.method_43078());
        // The sign of method_1026 between the offset to the player and this vector picks the side.
        class_243 right = new class_243(-Math.cos(radians), 0.0, -Math.sin(radians));
        class_243 toPlayer = player.method_19538().method_1020(companion.method_19538());
        return toPlayer.method_1026(right) >= 0.0 ? 1.0F : -1.0F;
    }

    /**
     * Mostly fixed airborne pose; only the arms vary, by a bob of up to 0.01 in opposite
     * directions.
     */
    private void poseJumping(float age, AnimationVariation variation) {
        float bob = class_3532.method_15374(age * 0.08F * variation.breathTempo + variation.breathPhase) * 0.01F;
        setBoneRotation("body", 0.3F, 0.0F, 0.0F);
        setBoneRotation("head", -0.15F, 0.0F, 0.0F);
        setBoneRotation("right_arm", 0.55F + bob, -0.18F, -0.22F);
        setBoneRotation("left_arm", 0.55F - bob, 0.18F, 0.22F);
        setBoneRotation("right_leg", -0.4F, 0.04F, 0.05F);
        setBoneRotation("left_leg", -0.4F, -0.04F, -0.05F);
    }

    /**
     * One swing lasts 1 / (0.078 × gaitTempo) ticks, about 12.8 at tempo 1. The first 52 percent
     * raises the right arm, 52–68 percent swings it down past its start, and the rest returns it.
     * impact peaks at the strike and is squared, so the body jolt is sharp.
     */
    private void poseMining(float age, AnimationVariation variation) {
        float cycle = age * 0.078F * variation.gaitTempo;
        float phase = cycle - (float) Math.floor(cycle);
        float armPitch;
        float impact;
        float lift;
        if (phase < 0.52F) {
            float t = smoothStep(phase / 0.52F);
            armPitch = class_3532.method_16439(t, -0.18F, -1.08F);
            impact = 0.0F;
            lift = t;
        } else if (phase < 0.68F) {
            float t = smoothStep((phase - 0.52F) / 0.16F);
            armPitch = class_3532.method_16439(t, -1.08F, 0.42F);
            impact = t;
            lift = 1.0F - t * 0.35F;
        } else {
            float t = smoothStep((phase - 0.68F) / 0.32F);
            armPitch = class_3532.method_16439(t, 0.42F, -0.18F);
            impact = 1.0F - t;
            lift = 0.15F * (1.0F - t);
        }

        float impactSnap = impact * impact;
        float bodyPitch = 0.20F + lift * 0.055F + impactSnap * 0.075F;
        float bodyYaw = -impactSnap * 0.045F;
        float bodyRoll = -impactSnap * 0.026F;
        float settle = class_3532.method_15374(age * 0.11F * variation.breathTempo + variation.breathPhase) * 0.01F;
        setBonePosition("body", 0.0F, -impactSnap * 0.035F, -0.035F);
        setBoneRotation("body", bodyPitch + settle, bodyYaw, bodyRoll);
        // The head moves along Z with the body's pitch, so it follows the leaning torso.
        setBonePosition("head", 0.0F, 0.0F, class_3532.method_15374(bodyPitch) * 0.30F);
        setBoneRotation("head", -0.09F - impactSnap * 0.035F, -bodyYaw * 0.35F, -bodyRoll * 0.25F);

        // The right arm performs the swing.
        setBoneRotation(
                "right_arm",
                armPitch,
                -0.17F - impactSnap * 0.10F,
                -0.12F - impactSnap * 0.06F
        );
        setBoneRotation("left_arm", 0.20F + impactSnap * 0.12F, 0.13F, 0.09F);
        setBoneRotation("right_leg", -0.08F - impactSnap * 0.035F, 0.0F, 0.045F);
        setBoneRotation("left_leg", -0.07F + impactSnap * 0.015F, 0.0F, -0.045F);
    }

    /**
     * weight eases in with progress, so at progress 0 every rotation is 0; tap adds up to 0.18 to
     * the right arm mid-progress.
     */
    private void posePlacing(float progress, AnimationVariation variation) {
        float weight = smoothStep(class_3532.method_15363(progress, 0.0F, 1.0F));
        float tap = class_3532.method_15374(progress * 3.1415927F) * 0.18F;
        setBoneRotation("body", 0.14F * weight, 0.0F, 0.0F);
        setBoneRotation("head", 0.20F * weight, 0.0F, 0.0F);
        setBoneRotation("right_arm", (0.96F + tap) * weight, -0.12F * weight, -0.10F * weight);
        setBoneRotation("left_arm", 0.22F * weight, 0.12F * weight, 0.12F * weight);
        setBoneRotation("right_leg", 0.05F * weight, 0.0F, 0.04F * weight);
        setBoneRotation("left_leg", -0.05F * weight, 0.0F, -0.04F * weight);
    }

    /**
     * Bites repeat every 16 ticks: the arm rises over ticks 0–5, holds, and lowers over ticks
     * 10–15, with the bite pulse in ticks 7–11. Age is limited to 0..48, so once it reaches 48 the
     * cycle rests at 0 and the arm stays down after three bites. Example: age 20 gives biteCycle 4
     * and mouth 0.896.
     */
    private void poseEating(float age, int biteIndex, AnimationVariation variation) {
        float clampedAge = class_3532.method_15363(age, 0.0F, 48.0F);
        float biteCycle = clampedAge % 16.0F;
        float raise = smoothStep(biteCycle / 5.0F);
        float lower = smoothStep((biteCycle - 10.0F) / 5.0F);
        float mouth = class_3532.method_15363(raise * (1.0F - lower), 0.0F, 1.0F);
        float biteWindow = class_3532.method_15363((biteCycle - 7.0F) / 4.0F, 0.0F, 1.0F);
        float bitePulse = class_3532.method_15374(biteWindow * 3.1415927F);
        float breathe = class_3532.method_15374(age * 0.12F * variation.breathTempo + variation.breathPhase) * 0.012F;

        float armPitch = class_3532.method_16439(mouth, 0.12F, 1.18F) + bitePulse * 0.10F;
        float armYaw = class_3532.method_16439(mouth, -0.06F, 0.28F);
        float armRoll = class_3532.method_16439(mouth, -0.04F, -0.22F) - bitePulse * 0.025F;
        // The held item shrinks as biteIndex rises.
        float itemScale = eatingItemScale(biteIndex);

        setBonePosition("body", 0.0F, -bitePulse * 0.018F, -0.025F * mouth);
        setBoneRotation("body", 0.045F + mouth * 0.07F + breathe, -0.03F * mouth, 0.018F * mouth);
        setBoneRotation("head", -0.065F * mouth - bitePulse * 0.035F, -0.035F * mouth, 0.0F);
        setBoneRotation("right_arm", armPitch, armYaw, armRoll);
        setBoneRotation("left_arm", 0.13F + breathe, 0.12F, 0.08F);
        setBoneRotation("right_leg", -0.04F, 0.0F, 0.035F);
        setBoneRotation("left_leg", -0.035F, 0.0F, -0.035F);
        setBonePosition("right_hand_item", 0.28F * mouth, -0.06F * mouth, 0.16F * mouth);
        setBoneRotation("right_hand_item", 0.30F * mouth + bitePulse * 0.08F, 0.08F * mouth, -0.06F * mouth);
        setBoneScale("right_hand_item", itemScale, itemScale, itemScale);
    }

    /**
     * biteIndex is first limited to 0..3. Index 0 keeps full size; 1, 2 and 3 shrink the item to
     * 0.72, 0.46 and 0.18.
     */
    private static float eatingItemScale(int biteIndex) {
        return switch (class_3532.method_15340(biteIndex, 0, 3)) {
            case 1 -> 0.72F;
            case 2 -> 0.46F;
            case 3 -> 0.18F;
            default -> 1.0F;
        };
    }

    /**
     * Cubic ease on an input limited to 0..1: 0, 0.5 and 1 map to themselves, 0.8 becomes 0.896,
     * and the slope is zero at both ends.
     */
    private static float smoothStep(float value) {
        float t = class_3532.method_15363(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Right-arm strike with a body and head turn. arc rises and falls over the swing, strike uses
     * method_15355 of progress, and recoil is subtracted from the arm pitch at a 0.15 scale.
     */
    private void poseAttack(float swingProgress, AnimationVariation variation) {
        float progress = class_3532.method_15363(swingProgress, 0.0F, 1.0F);
        float arc = class_3532.method_15374(progress * 3.1415927F);
        float strike = class_3532.method_15374(class_3532.method_15355(progress) * 3.1415927F);
        float recoil = class_3532.method_15374((1.0F - progress) * 3.1415927F) * 0.15F;
        setBoneRotation("body", 0.12F * arc, -0.10F * strike, 0.0F);
        setBoneRotation("head", -0.04F * arc, 0.08F * strike, 0.0F);
        setBoneRotation("right_arm", -0.72F + strike * 1.30F - recoil, -0.24F + strike * 0.16F, -0.18F);
        setBoneRotation("left_arm", 0.12F - arc * 0.20F, 0.14F, 0.10F);
        setBoneRotation("right_leg", -0.06F, 0.0F, 0.05F);
        setBoneRotation("left_leg", 0.04F, 0.0F, -0.05F);
    }

    /**
     * The stride is scaled by 5.2 and limited to 0.72..1.32, so even a slow sprint gets a strong
     * lean. Example: a stride of 0.1 gives 0.52, raised to 0.72, and a bodyPitch of -0.1728.
     */
    private void poseSprint(float age, float strideSpeed, AnimationVariation variation) {
        float normalizedSpeed = class_3532.method_15363(strideSpeed * 5.2F, 0.72F, 1.32F);
        float cycle = age * 0.70F * variation.gaitTempo;
        float primary = class_3532.method_15374(cycle);
        float settle = class_3532.method_15362(cycle);
        float rightStep = Math.max(0.0F, settle);
        float leftStep = Math.max(0.0F, -settle);
        float footPlant = class_3532.method_15379(settle) * normalizedSpeed;
        float bodyPitch = -0.24F * normalizedSpeed;
        float bodyRoll = primary * normalizedSpeed * 0.020F;
        float pelvisYaw = class_3532.method_15374(cycle * 2.0F + 0.42F) * normalizedSpeed * 0.016F;
        float bodyBob = class_3532.method_15363((0.32F + footPlant) * 0.07F, 0.0F, 0.15F);
        // Keep the head parented to the body, but rotate it around the neck instead of its own center.
        // This prevents pitch from making the visible head path jump upward each animation cycle.
        float neckFollow = 8.6F;
        float neckY = (class_3532.method_15362(bodyPitch) - 1.0F) * neckFollow - bodyBob * 0.72F;
        float neckZ = class_3532.method_15374(bodyPitch) * neckFollow;
        setBonePosition("root", primary * normalizedSpeed * 0.010F, 0.0F, 0.0F);
        setBonePosition("body", primary * normalizedSpeed * 0.012F, -bodyBob, -0.045F * normalizedSpeed);
        setBonePosition("head", primary * normalizedSpeed * 0.006F, neckY, -0.045F * normalizedSpeed + neckZ);
        setBoneRotation("body", bodyPitch, pelvisYaw, bodyRoll);
        setBoneRotation("head", bodyPitch * 0.38F, -pelvisYaw * 0.10F, -bodyRoll * 0.08F);

        float armSwing = 0.86F * variation.armScale;
        // The arms bend by 55 percent of the body pitch and pump in opposition around it.
        float armBaseBend = bodyPitch * 0.55F;
        float armPhase = 0.10F;
        float armPump = class_3532.method_15374(cycle - armPhase);
        float rightArmPitch = armBaseBend - armPump * armSwing;
        float leftArmPitch = armBaseBend + armPump * armSwing;
        setBoneRotation("right_arm", rightArmPitch, 0.04F, 0.05F);
        setBoneRotation("left_arm", leftArmPitch, -0.04F, -0.05F);

        float legSwing = 1.36F * variation.stepScale;
        float liftBias = 0.30F;
        // Each leg's pitch drops by 0.30 while the opposite leg's step is positive, and its lift
        // also uses the opposite step, so the legs alternate.
        float rightLegPitch = primary * legSwing - leftStep * liftBias;
        float leftLegPitch = -primary * legSwing - rightStep * liftBias;
        float rightLegLift = leftStep * 0.24F * normalizedSpeed;
        float leftLegLift = rightStep * 0.24F * normalizedSpeed;
        setBonePosition("right_leg", 0.0F, -rightLegLift, leftStep * normalizedSpeed * -0.105F + rightStep * normalizedSpeed * 0.02F);
        setBonePosition("left_leg", 0.0F, -leftLegLift, rightStep * normalizedSpeed * -0.105F + leftStep * normalizedSpeed * 0.02F);
        setBoneRotation("right_leg", rightLegPitch, leftStep * normalizedSpeed * 0.03F, -bodyRoll * 0.24F);
        setBoneRotation("left_leg", leftLegPitch, -rightStep * normalizedSpeed * 0.03F, -bodyRoll * 0.24F);
    }

    /**
     * Root pitch and every base offset scale with blend, so the pose fades in and out with
     * swimVisualBlend; at blend 0.5 the root gets half of -1.5707964. Stroke intensity is 0 below
     * the deadzone and otherwise 3.5 × stride limited to 0.22..0.9 when not sprinting, then
     * multiplied by blend.
     */
    private void poseSwimming(float age, float strideSpeed, boolean sprinting, float blend) {
        float clampedBlend = class_3532.method_15363(blend, 0.0F, 1.0F);
        setBoneRotation("root", -1.5707964F * clampedBlend, 0.0F, 0.0F);
        boolean moving = strideSpeed >= WALK_ANIMATION_IDLE_DEADZONE;
        float intensity = moving
                ? class_3532.method_15363(strideSpeed * (sprinting ? 4.4F : 3.5F), 0.22F, sprinting ? 1.15F : 0.9F)
                : 0.0F;
        intensity *= clampedBlend;
        float cycle = age * (sprinting ? 0.72F : 0.52F);
        float crawl = class_3532.method_15374(cycle) * intensity;
        float plant = class_3532.method_15362(cycle) * intensity;
        float bodyBob = class_3532.method_15379(crawl) * 0.035F;

        setBonePosition("body", 0.0F, -bodyBob, 0.0F);
        setBoneRotation("body", 0.04F * clampedBlend, 0.0F, plant * 0.045F);
        setBoneRotation("head", -0.22F * clampedBlend, 0.0F, -plant * 0.035F);

        float armReach = 0.72F;
        float armBase = 0.34F * clampedBlend;
        float rightArmPitch = armBase + crawl * armReach;
        float leftArmPitch = armBase - crawl * armReach;
        float rightArmYaw = (-0.16F + plant * 0.07F) * clampedBlend;
        float leftArmYaw = (0.16F + plant * 0.07F) * clampedBlend;
        setBoneRotation("right_arm", rightArmPitch, rightArmYaw, -0.12F * clampedBlend);
        setBoneRotation("left_arm", leftArmPitch, leftArmYaw, 0.12F * clampedBlend);

        float legReach = 0.46F;
        float legBase = 0.02F * clampedBlend;
        setBoneRotation("right_leg", legBase - crawl * legReach, 0.0F, 0.04F * clampedBlend);
        setBoneRotation("left_leg", legBase + crawl * legReach, 0.0F, -0.04F * clampedBlend);
    }

    /**
     * Every bone helper does nothing when the model has no bone of that name.
     */
    private void setBoneRotation(String boneName, float pitch, float yaw, float roll) {
        GeoBone bone = bone(boneName);
        if (bone != null) {
            bone.updateRotation(pitch, yaw, roll);
        }
    }

    /**
     * The add variants layer onto whatever the bone already holds, so they must run after the pose
     * that sets the base value.
     */
    private void addBoneRotation(String boneName, float pitch, float yaw, float roll) {
        GeoBone bone = bone(boneName);
        if (bone != null) {
            bone.updateRotation(bone.getRotX() + pitch, bone.getRotY() + yaw, bone.getRotZ() + roll);
        }
    }

    private void setBonePosition(String boneName, float x, float y, float z) {
        GeoBone bone = bone(boneName);
        if (bone != null) {
            bone.updatePosition(x, y, z);
        }
    }

    private void addBonePosition(String boneName, float x, float y, float z) {
        GeoBone bone = bone(boneName);
        if (bone != null) {
            bone.updatePosition(bone.getPosX() + x, bone.getPosY() + y, bone.getPosZ() + z);
        }
    }

    private void setBoneScale(String boneName, float x, float y, float z) {
        GeoBone bone = bone(boneName);
        if (bone != null) {
            bone.updateScale(x, y, z);
        }
    }

    private void setBoneHidden(String boneName, boolean hidden) {
        GeoBone bone = bone(boneName);
        if (bone != null) {
            bone.setHidden(hidden);
        }
    }

    /**
     * The socket and all five tail segments are shown or hidden together.
     */
    private void setTailHidden(boolean hidden) {
        setBoneHidden("tail_socket", hidden);
        setBoneHidden("tail_base", hidden);
        setBoneHidden("tail_lower", hidden);
        setBoneHidden("tail_mid", hidden);
        setBoneHidden("tail_upper", hidden);
        setBoneHidden("tail_tip", hidden);
    }

    /**
     * Each call looks the bone up by name in the animation processor.
     */
    private GeoBone bone(String boneName) {
        return getAnimationProcessor().getBone(boneName);
    }
}
