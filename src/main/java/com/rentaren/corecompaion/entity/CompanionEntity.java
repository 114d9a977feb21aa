/*
 * Drives a companion mob that follows, guards and cares for one owner, mostly through server-side
 * routines run from method_5773 in a fixed order: eating, self-care, village sleep and ambient
 * acts, then emotes, leash awareness, bed cuddle, water, boat, player lead, shoulder carry, hand
 * holding, kiss prompt and status sync. Anything clients must draw is kept in synced data keys,
 * while cooldowns and pending flags stay in plain server fields. Two CompanionInventory objects
 * report changes to listeners that mirror equipment onto the entity and queue gift reactions,
 * which are checked once per update against snapshot copies. The physical modes exclude each
 * other, so starting a carry, cuddle or lead first tears the others down, and each routine returns
 * early while a conflicting mode runs. Saving keeps ownership, village flags, hunger, stay, the
 * sit emote, lead owner and both inventories, and loading clears every live interaction id.
 */
package com.rentaren.corecompaion.entity;
import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.action.CompanionCareModeService;
import com.rentaren.corecompaion.action.CompanionCombatPolicyService;
import com.rentaren.corecompaion.action.CompanionInventoryIntentService;
import com.rentaren.corecompaion.action.CompanionPathBackend;
import com.rentaren.corecompaion.action.UnreachableThreatTracker;
import com.rentaren.corecompaion.affection.AffectionConsentService;
import com.rentaren.corecompaion.companion.CompanionLostTeleportService;
import com.rentaren.corecompaion.entity.goal.CompanionFollowOwnerGoal;
import com.rentaren.corecompaion.interaction.CompanionFoodPreferences;
import com.rentaren.corecompaion.interaction.InteractionHandler;
import com.rentaren.corecompaion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompaion.interaction.PairedEmoteLock;
import com.rentaren.corecompaion.interaction.RelationshipLevel;
import com.rentaren.corecompaion.item.ModItems;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;
import com.rentaren.corecompaion.network.CompanionStatusPayload;
import com.rentaren.corecompaion.network.CoreCompaionNetworking;
import com.rentaren.corecompaion.ollama.CompanionLineGenerator;
import com.rentaren.corecompaion.planner.GoalTaskExecutor;
import com.rentaren.corecompaion.planner.PlannerInventory;
import com.rentaren.corecompaion.reaction.AngerReactionService;
import com.rentaren.corecompaion.reaction.EscapeAttemptTracker;
import com.rentaren.corecompaion.reaction.PassiveReactionService;
import com.rentaren.corecompaion.role.CompanionRoleService;
import com.rentaren.corecompaion.screen.CompanionInventoryScreenHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_10124;
import net.minecraft.class_10255;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1265;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1314;
import net.minecraft.class_1334;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1408;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_2383;
import net.minecraft.class_238;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3913;
import net.minecraft.class_4050;
import net.minecraft.class_4174;
import net.minecraft.class_5766;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8111;
import net.minecraft.class_9334;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animatable.processing.AnimationController;
import software.bernie.geckolib.animatable.processing.AnimationTest;
import software.bernie.geckolib.animation.EasingType;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Server-side companion mob with owner-focused behavior and its own equipment and backpack
 * inventories, which only the owner can open. It handles self-care (potions, armor, offhand,
 * weapon, retreat, shield) and the idle and sleep routines for unowned village companions.
 *
 * Server-side state for shoulder carry, leading the player and hand holding, plus a per-player
 * text description of the companion's physical state.
 *
 * Companion that follows its owner hand in hand, can ride on the owner's shoulder, and answers a
 * crouch-spam kiss prompt. Hand-hold state runs through HoldPhase, and contact mode and tension
 * are kept in synced data.
 *
 * Ten synced values carry hand-holding, carry and lead state. method_5749 resets every owner id to
 * -1 and the phase to NONE, so none of these survive a reload.
 */
public final class CompanionEntity extends class_1314 implements GeoEntity {

	// Jump control that also honours jump requests coming from Baritone movement.
	private static final class CompanionJumpControl extends class_1334 {
		/**
		 * The mob that owns this control; method_6234 sends its jump decision to this companion
		 * through method_6100.
		 */
		private final CompanionEntity companion;
		/**
		 * Set through setBaritoneJumpRequested by setBaritoneMovement and cleared by
		 * clearBaritoneMovement; method_6234 consumes it, so a path-driven jump lasts for one call
		 * unless the path backend asks again.
		 */
		private boolean baritoneJumpRequested;

		private CompanionJumpControl(CompanionEntity companion) {
			super(companion);
			this.companion = companion;
		}

		private void setBaritoneJumpRequested(boolean requested) {
			baritoneJumpRequested = requested;
		}

		@Override
		public void method_6234() {
			// Jumps when either the inherited field_6365 or a Baritone request is set, then clears
			// both, so each jump request is one-shot and a held jump must be renewed before every
			// call.
			companion.method_6100(field_6365 || baritoneJumpRequested);
			field_6365 = false;
			baritoneJumpRequested = false;
		}
	}
	/**
	 * Name of the only controller that registerControllers adds; every clip below plays through
	 * it.
	 */
	private static final String MAIN_ANIMATION_CONTROLLER = "main";
	/**
	 * loop() joins this prefix to a short suffix, so "walk" becomes
	 * animation.core_compaion.companion.walk; these full names are what GeckoLib looks up in the
	 * model's animation data.
	 */
	private static final String ANIMATION_PREFIX = "animation.core_compaion.companion.";
	/**
	 * Every clip, jump, fall and the emotes included, is built with thenLoop, so none ends on its
	 * own and selectMainAnimation alone decides when one gives way to another.
	 */
	private static final RawAnimation IDLE_ANIMATION = loop("idle");
	private static final RawAnimation WALK_ANIMATION = loop("walk");
	private static final RawAnimation SPRINT_ANIMATION = loop("sprint");
	private static final RawAnimation SWIM_ANIMATION = loop("swim");
	private static final RawAnimation JUMP_ANIMATION = loop("jump");
	private static final RawAnimation FALL_ANIMATION = loop("fall");
	private static final RawAnimation MINING_ANIMATION = loop("mine");
	private static final RawAnimation CROUCH_ANIMATION = loop("crouch");
	private static final RawAnimation SHOULDER_CARRY_ANIMATION = loop("shoulder_carry");
	private static final RawAnimation WAVE_EMOTE_ANIMATION = loop("emote.wave");
	private static final RawAnimation HIGH_FIVE_EMOTE_ANIMATION = loop("emote.high_five");
	private static final RawAnimation SIT_EMOTE_ANIMATION = loop("emote.sit");
	private static final RawAnimation LEAN_EMOTE_ANIMATION = loop("emote.lean");
	private static final RawAnimation HUG_EMOTE_ANIMATION = loop("emote.hug");
	private static final RawAnimation KISS_EMOTE_ANIMATION = loop("emote.kiss");
	private static final RawAnimation SPIN_EMOTE_ANIMATION = loop("emote.spin");

	/**
	 * Each synced key gets its id from the order of these registrations on this class. Reordering,
	 * inserting or removing one changes the ids, and client and server must be built from the same
	 * order.
	 *
	 * The three owner-id entries hold an entity id, and any negative value means no holder; the
	 * getters below test >= 0.
	 *
	 * Values written to each key must match its declared type: Integer, Float or Boolean.
	 */
	private static final class_2940<Integer> HAND_HOLDING_OWNER_ID = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	/**
	 * Entity id of the player carrying her on the shoulders, or -1; isShoulderCarried tests >= 0,
	 * and stopShoulderCarry and loading write -1.
	 */
	private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	/**
	 * True while the carried companion uses the low back-clinging pose; setShoulderSwimCarryPose
	 * writes it only when the value changes, and both carry targets read it to pick their offset
	 * set.
	 */
	private static final class_2940<Boolean> SHOULDER_SWIM_CARRY_POSE = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13323
	);
	/**
	 * Entity id of the player she has clipped a lead onto; it goes back to -1 while the lead is
	 * pending, paused or released, and playerLeadOwnerUuid keeps the attachment across those gaps.
	 */
	private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	/**
	 * Owner UUID as text for clients, where ownerUuid is never set; an empty string means unowned,
	 * and getOwnerUuid on the client parses it, returning null for empty or malformed text.
	 */
	private static final class_2940<String> OWNER_UUID_SYNC = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13326
	);
	/**
	 * Holds a CompanionExpression id; setCatExpression writes NEUTRAL instead of any other
	 * expression while the cat features switch in the config is off.
	 */
	private static final class_2940<Integer> CAT_EXPRESSION = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	/**
	 * Stores a HoldPhase ordinal, so the order of HoldPhase's constants defines the synced
	 * numbers; setHandholdPhase writes it and sends a state packet when it changes.
	 */
	private static final class_2940<Integer> HAND_HOLD_PHASE = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	/**
	 * HoldBreakReason ordinal of the most recent break; starting a hold writes USER, loading
	 * writes INVALID_OWNER, and breakHandhold writes the actual reason.
	 */
	private static final class_2940<Integer> HAND_HOLD_BREAK_REASON = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	/**
	 * Raw distance in blocks between the companion and her contact target, clamped to 0..32 by
	 * setHandholdTension and reported to two decimals by describePhysicalState.
	 */
	private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13320
	);
	/**
	 * World time, cut to int, of the last markAttackSwing; attackSwingProgress subtracts it from
	 * the current time to find how far the swing has run.
	 */
	private static final class_2940<Integer> ATTACK_SWING_TICK = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	/**
	 * A swing runs 0 to 1 over eight ticks; with 4 ticks elapsed and partialTick 0.5, progress is
	 * 4.5 / 8 = 0.5625, and 8 or more elapsed ticks give 0.
	 */
	private static final int ATTACK_SWING_DURATION_TICKS = 8;
	/**
	 * Weight passed to InteractionRelationshipTracker.recordInteraction when a newly received item
	 * counts as a favourite gift.
	 */
	private static final int FAVORITE_GIFT_BOND_WEIGHT = 6;
	/**
	 * True when the owner holds with the left hand; computeTargetRoot gives the companion the
	 * opposite hand by passing the negated flag to handOffset.
	 */
	private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13323
	);
	/**
	 * True only during the RECOVERING phase; enterRecovery sets it, and a return to HOLDING or any
	 * break clears it.
	 */
	private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13323
	);
	/**
	 * Contact error in blocks, clamped to 0..32 by setHandholdMotionState and read by clients
	 * through getHandholdRuntimeState.
	 */
	private static final class_2940<Float> HAND_HOLD_CONTACT_ERROR = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13320
	);
	/**
	 * Horizontal stride speed, clamped to 0..4; controllerStrideSpeed takes the largest of this,
	 * her own speed and the owner's speed while holding hands.
	 */
	private static final class_2940<Float> HAND_HOLD_STRIDE_SPEED = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13320
	);
	/**
	 * 0..1 correction strength; the spring step writes 0 and a recovery step writes 1.
	 */
	private static final class_2940<Float> HAND_HOLD_CORRECTION_STRENGTH = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13320
	);
	/**
	 * The owner's sprint state from the last hand-hold update; selectMainAnimation treats it as a
	 * reason to use the sprint clip.
	 */
	private static final class_2940<Boolean> HAND_HOLD_SPRINTING = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13323
	);
	/**
	 * One of the three CONTACT_MODE values; updateContactMode moves it between them, while
	 * starting and breaking a hold put it back to CONTACT.
	 */
	private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
    /** Smoothed 0..1 tension scalar synced to client. */
	private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13320
	);
	/** 0=CONTACT 1=DRAG 2=REACQUIRE */
	public static final int CONTACT_MODE_CONTACT   = 0;
	/**
	 * DRAG moves her toward a point beside and a little behind the owner, using the stiffer drag
	 * spring.
	 */
	public static final int CONTACT_MODE_DRAG       = 1;
	/**
	 * REACQUIRE blends from that side point back to hand contact over HAND_HOLD_REACQUIRE_TICKS
	 * updates.
	 */
	public static final int CONTACT_MODE_REACQUIRE  = 2;
	/**
	 * Only returned by isHandHoldingDisabledForNow; the hand-hold methods in this class check the
	 * handHoldingEnabled config switch instead.
	 */
	private static final boolean HAND_HOLDING_DISABLED_FOR_NOW = false;
	/**
	 * updateSmoothedTensionScalar maps distance d to (d - 0.05) / 0.22 clamped to 0..1, so 0.05
	 * blocks or less gives 0, 0.16 gives 0.5 and 0.27 or more gives 1.
	 */
	private static final double HAND_HOLD_TENSION_DEAD_ZONE = 0.05D;
	private static final double HAND_HOLD_TENSION_RANGE = 0.22D;
	/**
	 * Share of the gap the smoothed tension closes per update: from 0 toward a target of 1 it
	 * reaches 0.18 after one walking update but only 0.08 while the owner sprints.
	 */
	private static final float HAND_HOLD_TENSION_ALPHA_WALK = 0.18F;
	private static final float HAND_HOLD_TENSION_ALPHA_SPRINT = 0.08F;
	private static final double HAND_HOLD_LEAD_TIME_WALK = 0.10D;
	private static final double HAND_HOLD_LEAD_TIME_SPRINT = 0.05D;
	private static final double HAND_HOLD_LEAD_OFFSET_MAX = 0.45D;
	private static final class_2940<Integer> BED_CUDDLE_MODE = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final class_2940<Integer> COMPANION_HUNGER = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final class_2940<String> EMOTE_ID = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13326
	);
	private static final class_2940<String> SKIN_VARIANT = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13326
	);
	private static final class_2940<String> VILLAGE_ROLE = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13326
	);
	private static final class_2940<Boolean> IS_MINING_BLOCK = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13323
	);
	private static final class_2940<Boolean> IS_EATING_FOOD = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13323
	);
	private static final class_2940<Integer> PLACING_TICKS = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final int PLACING_GESTURE_TICKS = 8;
	private static final class_2940<Integer> EATING_BITE_INDEX = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final String STAYING_EMOTE_ID = "sit";
	private static final int EQUIPMENT_SIZE = 6;
	private static final int BACKPACK_SIZE = 27;
	/**
	 * Owner hand point handed to handOffset: 0.36 to the side, 0.05 forward and at 0.56 of the
	 * owner's height, so a 1.8-block owner's hand sits 1.008 above the feet.
	 */
	public static final double HAND_HOLD_PLAYER_HAND_SIDE_OFFSET = 0.36D;
	public static final double HAND_HOLD_PLAYER_HAND_FORWARD_OFFSET = 0.05D;
	public static final double HAND_HOLD_PLAYER_HAND_HEIGHT = 0.56D;
	/**
	 * Companion hand point, subtracted from the owner's hand to get her root: 0.34 to the side,
	 * 0.04 forward, at 0.50 of her own height.
	 */
	public static final double HAND_HOLD_COMPANION_HAND_SIDE_OFFSET = 0.34D;
	public static final double HAND_HOLD_COMPANION_HAND_FORWARD_OFFSET = 0.04D;
	public static final double HAND_HOLD_COMPANION_HAND_HEIGHT = 0.50D;
	/**
	 * advanceSmoothedYaw moves 60% of the wrapped difference per update; when the owner turns 90°,
	 * the smoothed yaw moves 54°, then 21.6° more, then 8.64°.
	 */
	public static final float HAND_HOLD_YAW_SMOOTH_ALPHA = 0.6F;
	/**
	 * computeSlotTarget puts the owner-side slot 0.70 blocks out to the side and 0.05 behind; in
	 * drag mode the slot sits 0.32 behind, so she trails further.
	 */
	private static final double HAND_HOLD_SLOT_SIDE_OFFSET = 0.70D;
	private static final double HAND_HOLD_SLOT_FORWARD_OFFSET = -0.05D;
	private static final double HAND_HOLD_SLOT_DRAG_FORWARD_OFFSET = -0.32D;
	// Body yaw rate limits in degrees per tick.
	private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_WALK     = 14.0F;
	/**
	 * DRAG reuses the sprint limit of 18° per update, REACQUIRE turns fastest at 22°, and CONTACT
	 * is held to 14°.
	 */
	private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_SPRINT   = 18.0F;
	private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_REACQUIRE = 22.0F;
	// Owner turn rate threshold in degrees per tick.
	private static final float HAND_HOLD_OWNER_TURN_RATE_DRAG_THRESHOLD = 9.0F;
	/**
	 * Contact error above 0.55 blocks, that is squared error above 0.3025, counts as dragging in
	 * updateContactMode.
	 */
	private static final double HAND_HOLD_DRAG_ERROR_CEILING_SQUARED = 0.55D * 0.55D; // 0.55 blocks
	/**
	 * Number of dragging updates in a row that CONTACT needs before switching to DRAG; REACQUIRE
	 * falling back to DRAG also loads the counter with this value.
	 */
	private static final int HAND_HOLD_DRAG_ERROR_TICKS = 4;
	/**
	 * Length of the REACQUIRE blend; the weight is 1 - remaining / 8, so 6 remaining gives 0.25
	 * toward hand contact and 0 remaining gives full contact.
	 */
	private static final int HAND_HOLD_REACQUIRE_TICKS = 8;
	/**
	 * Calm updates in a row that DRAG needs before it moves on to REACQUIRE.
	 */
	private static final int HAND_HOLD_DRAG_CALM_TICKS = 6;
	/**
	 * If she is still more than 1.7 blocks from her target after the spring move, and the target
	 * passes isSafeHandholdRoot, she is placed on the target directly.
	 */
	private static final double HAND_HOLD_CATCH_UP_DISTANCE_SQUARED = 1.7D * 1.7D; // ~1.7 blocks
	/**
	 * The spring impulse is this share of the offset to the target, so contact mode closes half
	 * the gap per update and drag mode 62% of it.
	 */
	private static final double HAND_HOLD_CONTACT_SPRING = 0.50D;
	private static final double HAND_HOLD_DRAG_SPRING    = 0.62D;
	/**
	 * handholdBreakReason returns TOO_FAR once the squared distance to the owner exceeds 400, that
	 * is beyond 20 blocks.
	 */
	private static final double HAND_HOLD_RELEASE_DISTANCE_SQUARED = 20.0D * 20.0D;
	/**
	 * 2.75 blocks serves three checks: leftover error above it after a spring move enters
	 * recovery, recovery ends inside it, and ATTACHING becomes HOLDING once contact error falls
	 * within it.
	 */
	private static final double HAND_HOLD_RECOVERY_DISTANCE_SQUARED = 2.75D * 2.75D;
	/**
	 * ATTACHING turns into HOLDING after at most 10 hand-hold updates even when the contact error
	 * is still large.
	 */
	private static final int HAND_HOLD_ATTACH_SETTLE_TICKS = 10;
	/**
	 * A recovery still running after more than 20 updates ends the hold with CHUNK_UNSAFE.
	 */
	private static final int HAND_HOLD_MAX_RECOVERY_TICKS = 20;
	/**
	 * Two offset sets exist: the visual target from getShoulderCarryTarget sits 0.30 back at 0.56
	 * of the owner's height minus 1/6 block, while moveToShoulder uses the physics set, 0 back at
	 * 1.18 of the height; for a 1.8-block owner those are about 0.84 and 2.124 above the feet.
	 */
	private static final double SHOULDER_CARRY_SIDE_OFFSET = 0.0D;
	private static final double SHOULDER_CARRY_BACK_OFFSET = 0.30D;
	private static final double SHOULDER_CARRY_HEIGHT_FACTOR = 0.56D;
	private static final double SHOULDER_CARRY_VERTICAL_OFFSET = -(120.0D / 720.0D);
	private static final double SHOULDER_CARRY_PHYSICS_BACK_OFFSET = 0.0D;
	private static final double SHOULDER_CARRY_PHYSICS_HEIGHT_FACTOR = 1.18D;
	private static final double SHOULDER_CARRY_PHYSICS_VERTICAL_OFFSET = 0.0D;
	/**
	 * Swim-pose offsets put her well behind the owner: the visual point is 1.05 back at 1.10 ×
	 * height + 0.26, the physics point 0.85 back at 1.18 × height + 0.28; with an owner height of
	 * 0.6 the physics point is 0.988 up.
	 */
	private static final double SHOULDER_SWIM_CARRY_SIDE_OFFSET = 0.0D;
	private static final double SHOULDER_SWIM_CARRY_BACK_OFFSET = 1.05D;
	private static final double SHOULDER_SWIM_CARRY_HEIGHT_FACTOR = 1.10D;
	private static final double SHOULDER_SWIM_CARRY_VERTICAL_OFFSET = 0.26D;
	private static final double SHOULDER_SWIM_CARRY_PHYSICS_SIDE_OFFSET = 0.0D;
	private static final double SHOULDER_SWIM_CARRY_PHYSICS_BACK_OFFSET = 0.85D;
	private static final double SHOULDER_SWIM_CARRY_PHYSICS_HEIGHT_FACTOR = 1.18D;
	private static final double SHOULDER_SWIM_CARRY_PHYSICS_VERTICAL_OFFSET = 0.28D;
	/**
	 * Number of updates the swim pose stays on after the owner leaves the swim pose, as long as
	 * the owner still moves through water.
	 */
	private static final int SHOULDER_SWIM_CARRY_EXIT_GRACE_TICKS = 14;
	/**
	 * Horizontal motion counts only above this value, roughly 0.055 blocks per update once the
	 * square root is taken.
	 */
	private static final double SHOULDER_SWIM_CARRY_HORIZONTAL_SPEED_SQUARED = 0.003D;
	/**
	 * canStartShoulderCarry refuses when the owner is more than 3 blocks away, a squared distance
	 * above 9.
	 */
	private static final double SHOULDER_CARRY_START_DISTANCE_SQUARED = 3.0D * 3.0D;
	/**
	 * findShoulderDropPos tries 1.45 blocks ahead first, then 1.25 to either side.
	 */
	private static final double SHOULDER_CARRY_DROP_FORWARD = 1.45D;
	private static final double SHOULDER_CARRY_DROP_SIDE = 1.25D;
	private static final float SHOULDER_CARRY_LOOK_UP_PITCH = -35.0F;
	/**
	 * Boarding the owner's boat happens only within 4 blocks, a squared distance of 16 or less.
	 */
	private static final double BOAT_BOARD_DISTANCE_SQUARED = 4.0D * 4.0D;
	private static final double MOVEMENT_FACE_SPEED_SQUARED = 0.025D * 0.025D;
	/**
	 * The pending lead clips on within 2.15 blocks, a squared distance of about 4.62.
	 */
	private static final double PLAYER_LEAD_ATTACH_DISTANCE_SQUARED = 2.15D * 2.15D;
	/**
	 * Beyond 4 blocks the leashed player is pulled and a yank may be recorded; beyond 6 a pull
	 * alert fires; beyond 28 the lead snaps.
	 */
	private static final double PLAYER_LEAD_SOFT_DISTANCE = 4.0D;
	private static final double PLAYER_LEAD_HARD_DISTANCE = 6.0D;
	private static final double PLAYER_LEAD_RELEASE_DISTANCE_SQUARED = 28.0D * 28.0D;
	/**
	 * Path refresh period in updates, used both while walking up to attach the lead and while
	 * following the leashed player.
	 */
	private static final int PLAYER_LEAD_REPATH_INTERVAL_TICKS = 10;
	/**
	 * After a pull alert another waits 200 updates, ten seconds at twenty updates a second.
	 */
	private static final int PLAYER_LEAD_PULL_ALERT_COOLDOWN_TICKS = 200;
	/**
	 * Speed given to the path backend when she walks to the player, both to attach and to follow.
	 */
	private static final double PLAYER_LEAD_APPROACH_SPEED = 1.15D;
	/**
	 * Inside 2.25 blocks with the player standing still, she stops pathing and waits.
	 */
	private static final double PLAYER_LEAD_FOLLOW_DISTANCE = 2.25D;
	/**
	 * While the player moves, the follow target is 1.35 blocks behind them along their direction
	 * of travel.
	 */
	private static final double PLAYER_LEAD_TRAIL_DISTANCE = 1.35D;
	/**
	 * Upper bound on one pull impulse, reached at 4 + 0.42 / 0.08 = 9.25 blocks of distance.
	 */
	private static final double PLAYER_LEAD_PULL_MAX = 0.42D;
	/**
	 * An idle, submerged companion gains 0.08 upward speed per update up to 0.22, so from rest she
	 * goes 0.08, 0.16, then 0.22.
	 */
	private static final double WATER_ESCAPE_UPWARD_BOOST = 0.08D;
	private static final double WATER_ESCAPE_MAX_UPWARD_SPEED = 0.22D;
	/**
	 * Three fresh crouches are needed, and each one reopens the 40-tick window; the response then
	 * waits 20 ticks, crouches on and off every 4 ticks for 24 ticks, and denial or an abandoned
	 * response blocks asking again for 400 ticks.
	 */
	private static final int KISS_CROUCH_SPAM_WINDOW_TICKS = 40;
	private static final int KISS_REQUIRED_CROUCHES = 3;
	private static final int KISS_RESPONSE_DELAY_TICKS = 20;
	private static final int KISS_RESPONSE_SPAM_INTERVAL_TICKS = 4;
	private static final int KISS_RESPONSE_CROUCH_TICKS = 24;
	private static final int KISS_COOLDOWN_TICKS = 20 * 4;
	private static final int KISS_DENIED_COOLDOWN_TICKS = 20 * 20;
	/**
	 * The owner must stand 0.35 to 1.35 blocks away and within 1.2 blocks of height.
	 */
	private static final double KISS_MAX_DISTANCE_SQUARED = 1.35D * 1.35D;
	private static final double KISS_MIN_DISTANCE_SQUARED = 0.35D * 0.35D;
	private static final double KISS_MAX_VERTICAL_DISTANCE = 1.20D;
	/**
	 * A facing dot of 0.65 lets the owner look up to about 49° away from the companion; 0.25
	 * allows about 75°.
	 */
	private static final double KISS_PLAYER_FACING_DOT = 0.65D;
	private static final double KISS_COMPANION_FACING_DOT = 0.25D;
	// Recent physical interaction window (2 minutes).
	private static final int RECENT_PHYSICAL_INTERACTION_TICKS = 20 * 60 * 2;
	// Self-care loop cadences.
	private static final int SELF_CARE_CHECK_INTERVAL_TICKS = 20;
	/**
	 * Cooldowns in updates: eating 80, potions 160, armour check every 100, food requests 900,
	 * retreat 300 and auto-guard 240, all counted down in tickSelfCare.
	 */
	private static final int FOOD_COOLDOWN_TICKS = 20 * 4;
	private static final int POTION_COOLDOWN_TICKS = 20 * 8;
	private static final int ARMOR_CHECK_INTERVAL_TICKS = 20 * 5;
	private static final int FOOD_REQUEST_COOLDOWN_TICKS = 20 * 45;
	private static final int RETREAT_COOLDOWN_TICKS = 20 * 15;
	private static final int AUTO_GUARD_COOLDOWN_TICKS = 20 * 12;
	/**
	 * Base ratio passed to CompanionCareModeService.retreatHealthRatio; moodAdjustedRetreatRatio
	 * then shifts the result by the owner's mood.
	 */
	private static final float RETREAT_HEALTH_RATIO = 0.30F;
	/**
	 * The shield is raised when a class_1588 mob is inside her box grown by 5 blocks; retreat
	 * scans 10 blocks around her horizontally.
	 */
	private static final double SHIELD_RAISE_RADIUS = 5.0D;
	private static final double RETREAT_THREAT_RADIUS = 10.0D;
	private static final double AUTO_GUARD_THREAT_RADIUS = 14.0D;
	// Companion hunger model.
	private static final int MAX_COMPANION_HUNGER = 20;
	/**
	 * At hunger 7 or below she eats or asks for food; losing one point every 1800 updates, she
	 * falls from 20 to 7 after 13 × 1800 = 23400 updates.
	 */
	private static final int HUNGER_EAT_THRESHOLD = 7;
	private static final int HUNGER_DECAY_INTERVAL_TICKS = 20 * 90;
	// Emergency repair thresholds.
	private static final float FOOD_HEALTH_RATIO = 0.72F;
	/**
	 * Potions are drunk at 45% health or less, while eating starts at 72% or less.
	 */
	private static final float POTION_HEALTH_RATIO = 0.45F;
	private static final int EQUIPMENT_MAIN_HAND_SLOT = 4; // indices 0-3 are armor, 4-5 are main/offhand
	/**
	 * One eating process runs for 48 updates and finishes ten updates after the last bite.
	 */
	private static final int EATING_TOTAL_TICKS = 48;
	/**
	 * Bite moments in ticks from the start of eating, in order and 14 ticks apart. Each one sets
	 * the next bite index and plays a bite; the process then finishes at tick 48, ten ticks after
	 * the last bite.
	 */
	private static final int[] EATING_BITE_TICKS = { 10, 24, 38 };
	/**
	 * The bed search covers an 18-block radius horizontally and 4 vertically, 37 × 9 × 37 = 12321
	 * positions, run at most once per 120 updates.
	 */
	private static final int VILLAGE_SLEEP_BED_SEARCH_RADIUS = 18;
	private static final int VILLAGE_SLEEP_VERTICAL_SEARCH_RADIUS = 4;
	private static final int VILLAGE_SLEEP_SEARCH_INTERVAL_TICKS = 20 * 6;
	/**
	 * She lies down once within 2.2 blocks of either half of the chosen bed and walks there at
	 * speed 0.78 otherwise.
	 */
	private static final double VILLAGE_SLEEP_CLOSE_DISTANCE_SQUARED = 2.2D * 2.2D;
	private static final double VILLAGE_SLEEP_NAVIGATION_SPEED = 0.78D;
    /**
     * Slot 4 of this inventory is the hand slot that eating swaps food into and later restores.
     *
     * The snapshot lists must stay the same size as these inventories, because the snapshot copy
     * indexes them by the live inventory's size.
     */
	private final CompanionInventory equipmentInventory = new CompanionInventory(EQUIPMENT_SIZE);
	private final CompanionInventory backpackInventory = new CompanionInventory(BACKPACK_SIZE);
	private final class_2371<class_1799> equipmentSnapshot = class_2371.method_10213(EQUIPMENT_SIZE, class_1799.field_8037);
	private final class_2371<class_1799> backpackSnapshot = class_2371.method_10213(BACKPACK_SIZE, class_1799.field_8037);
	/**
	 * GeckoLib animation cache for this entity, returned by getAnimatableInstanceCache.
	 */
	private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Also installed as field_6204 in the constructor; the typed reference lets
	 * setBaritoneMovement and clearBaritoneMovement reach the Baritone jump request.
	 */
	private final CompanionJumpControl companionJumpControl;
	/**
	 * Owns task movement, hand-hold control handover and the path backend; many routines call
	 * stop() on it before taking over her body.
	 */
	private final CompanionActionController actionController;
	/**
	 * Planner whose running state counts as busy and whose status line takes priority in
	 * tickStatusSync.
	 */
	private final GoalTaskExecutor goalTaskExecutor;
	/**
	 * Server-side owner; null means unowned, and assignOwnerUuid keeps OWNER_UUID_SYNC in step
	 * with it.
	 */
	private UUID ownerUuid;
	/**
	 * A village-spawned companion with no owner is an unowned village candidate; villageMet then
	 * decides whether method_5974 lets her despawn.
	 */
	private boolean villageSpawned;
	private boolean villageMet;
	/**
	 * Plain copy of the role; getVillageRole prefers the synced VILLAGE_ROLE value and falls back
	 * to this one.
	 */
	private String villageRole = "";
	/**
	 * Kiss prompt counters: the spam window and crouch count for the owner's crouches, the
	 * response delay and response crouch time, and the overall cooldown.
	 */
	private int kissCrouchSpamTicks;
	private int kissCrouchCount;
	private int kissResponseDelayTicks;
	private int kissResponseCrouchTicks;
	private int kissCooldownTicks;
	private static final double DEFAULT_MOVEMENT_SPEED = 0.28D;
	private static final double CLIMB_UP_SPEED = 0.2D;
	private static final double CLIMB_DOWN_SPEED = 0.2D;
	/**
	 * Movement requested by the Baritone path backend: set in setBaritoneMovement, applied in
	 * method_6091 while baritoneActive is true, and reset by clearBaritoneMovement.
	 */
	private boolean baritoneActive;
	private float baritoneForward;
	private float baritoneStrafe;
	private float baritoneMovementSpeed;
	private boolean baritoneSwimUp;
	private boolean baritoneSwimDown;
	private boolean baritoneClimbUp;
	private boolean baritoneClimbDown;
	/**
	 * Counts down from 12 after the last active-swim sign; while above 0 she keeps the
	 * class_4050.field_18079 pose in water.
	 */
	private int waterSwimPoseTicks;
	/**
	 * After a refused or abandoned kiss this blocks new kiss prompts for
	 * KISS_DENIED_COOLDOWN_TICKS.
	 */
	private int kissConsentCooldownTicks;
	/**
	 * True while a kiss consent question waits for its answer; tickKissProximity starts no new
	 * prompt meanwhile.
	 */
	private boolean kissConsentPending;
	private boolean wasOwnerSneakingForKiss;
	/**
	 * Owner the kiss response is playing for; while set, tickKissProximity only advances that
	 * response.
	 */
	private UUID kissResponseOwnerUuid;
	/**
	 * Set while a consent question is open so a repeat request is turned away until the callback
	 * clears it.
	 */
	private boolean handHoldingConsentPending;
	private boolean shoulderCarryConsentPending;
	/**
	 * Updates left before the swim carry pose ends once the owner leaves the swim pose.
	 */
	private int shoulderSwimCarryGraceTicks;
	/**
	 * Lead states: pending means she is walking up to clip it on; a UUID with id -1 means attached
	 * but paused; a UUID with an id means attached and live.
	 */
	private boolean playerLeadAttachPending;
	private UUID playerLeadOwnerUuid;
	/**
	 * Last event as "TYPE: detail", with the world time it was recorded; Long.MIN_VALUE means none
	 * yet, and recentCompanionEventForPrompt hides events older than two minutes.
	 */
	private String recentCompanionEvent = "";
	private long recentCompanionEventTick = Long.MIN_VALUE;
	/**
	 * Stays true after the lead detaches, because the choker is meant to remain on; starting a
	 * shoulder carry or a player lead clears it, and it is saved as ChokerAttached.
	 */
	private boolean chokerKnownAttached;
    // Leash state seen on the previous tick.
	private boolean wasLeashedLastTick;
	/**
	 * Set only by startBedCuddle; any non-null value pauses eating, hand holding, carrying, boat
	 * boarding and facing logic until stopBedCuddle clears it.
	 */
	private UUID bedCuddleOwnerUuid;
	private class_2338 bedCuddlePos;
	/**
	 * Updates until the next heart burst while cuddling; bursts come every 80 updates.
	 */
	private int bedCuddleHeartTicks;
	/**
	 * Self-care cadence and cooldown counters; each counts down once per tickSelfCare call and
	 * gates its own action at zero.
	 */
	private int selfCareCheckTicks;
	private int foodCooldownTicks;
	private int hungerDecayTicks;
	private int potionCooldownTicks;
	private int armorCheckTicks;
	/**
	 * Counts down to the next status packet; it starts at 0, so the first call sends at once.
	 */
	private int statusSyncTicks;
	private int foodRequestCooldownTicks;
	private int retreatCooldownTicks;
	private int autoGuardCooldownTicks;
	/**
	 * Updates until the next ambient village action; reloaded with 160 plus method_43048(200) each
	 * time one is considered.
	 */
	private int villageAmbientActionCooldownTicks;
	/**
	 * Head of the bed the unowned companion sleeps in or walks to; non-null also stops
	 * VillageWanderGoal and the ambient actions.
	 */
	private class_2338 villageSleepBedPos;
	private int villageSleepSearchCooldownTicks;
	/**
	 * Updates spent in the current hand-hold phase; setHandholdPhase resets it on every phase
	 * change.
	 */
	private int handholdPhaseTicks;
	/**
	 * Updates spent in the current recovery; enterRecovery resets it and more than 20 ends the
	 * hold.
	 */
	private int handholdRecoveryTicks;
	/**
	 * True for the rest of an update after tickHandhold moved her by spring; method_6091 then
	 * skips all normal movement so the spring move is not undone.
	 */
	private boolean handholdSpringActive;
	/**
	 * Null until the first hand-hold tick, which seeds it with the owner's raw yaw. While it is
	 * null, the owner's own yaw is used instead.
	 */
	private Float smoothedHandholdYaw;
	private Float prevOwnerBodyYaw;         // owner bodyYaw from previous tick - used for turn-rate detection
	/**
	 * Dragging updates counted in CONTACT mode and calm updates counted in DRAG mode; each resets
	 * when its condition breaks.
	 */
	private int dragErrorTicks;
	private int dragCalmTicks;
	private int reacquireTicksRemaining;    // countdown for the reacquire phase
	/**
	 * Updates until the lead follow or attach approach recomputes its path.
	 */
	private int playerLeadRepathTicks;
	private int playerLeadPullAlertCooldownTicks;
	/**
	 * Whether the leashed player was within soft range on the previous tick, so leaving it can be
	 * detected as a yank. Starts true, so the first lead check treats the player as already inside
	 * the soft range, and pausing or releasing the lead sets it back to true.
	 */
	private boolean playerLeadWasInsideSoftRange = true;
    // Records escape attempts (yanks, snapped leads) for her reaction.
	private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();
    // Epoch millis until which a retaliation lock has been applied; 0 = no active lock.
	private long retaliationCooldownExpiresMillis = 0L;
    // Whether she's been ordered to stay put.
	private boolean staying = false;
    // Absolute server game-time when the current timed emote expires. -1 = persistent.
	private long emoteEndTick = -1L;
	/**
	 * Non-null only while a bite sequence runs; beginEatingFood refuses a second process, and
	 * finish or cancel clear it before anything else.
	 */
	private EatingProcess eatingProcess;
	/**
	 * Message and success flag from the last eating attempt; takeLastEatingResult hands them out
	 * once and resets them.
	 */
	private String lastEatingResultMessage;
	private boolean lastEatingResultSuccessful = true;
	/**
	 * While true, inventory changes update the snapshots instead of queuing a gift reaction, so
	 * the companion's own moves are not taken as gifts.
	 */
	private boolean suppressInventoryReactions;
	/**
	 * Set by an inventory listener and handled once per update in
	 * processPendingInventoryReactions.
	 */
	private boolean inventoryReactionPending;

	public CompanionEntity(class_1299<? extends CompanionEntity> entityType, class_1937 world) {
		super(entityType, world);
		// The custom jump control replaces the inherited field_6204 so Baritone jump requests
		// reach method_6100.
		companionJumpControl = new CompanionJumpControl(this);
		field_6204 = companionJumpControl;
		actionController = new CompanionActionController(this);
		goalTaskExecutor = new GoalTaskExecutor(this);
		// Every equipment change is mirrored to the entity's equipment slots first, then queued
		// for the gift check; backpack changes only queue the check.
		equipmentInventory.addListener(inventory -> {
			syncEquipmentStacks();
			queueInventoryReactionCheck();
		});
		backpackInventory.addListener(inventory -> queueInventoryReactionCheck());
	}

	@Override
	protected class_1408 method_5965(class_1937 world) {
		class_5766 navigation = new class_5766(this, world);
		navigation.method_6354(true);
		return navigation;
	}

	public static boolean isHandHoldingDisabledForNow() {
		return HAND_HOLDING_DISABLED_FOR_NOW;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// One controller with a 5-tick transition and sine easing; its predicate runs for every
		// animation frame and chooses the clip each time.
		controllers.add(new AnimationController<>(MAIN_ANIMATION_CONTROLLER, 5, this::mainAnimationPredicate)
			.setOverrideEasingType(EasingType.EASE_IN_OUT_SINE));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return geoCache;
	}

	/**
	 * Always returns CONTINUE, so the controller never stops, and the playback speed is reapplied
	 * on every frame.
	 */
	private PlayState mainAnimationPredicate(AnimationTest<CompanionEntity> state) {
		RawAnimation animation = selectMainAnimation();
		state.setAnimation(animation);
		state.setControllerSpeed(animationSpeedFor(animation));
		return PlayState.CONTINUE;
	}

    /**
     * Picks the first match in priority order: a known emote, shoulder carry, swim, airborne,
     * mining or eating (both idle), crouch, then sprint, walk or idle by stride speed.
     */
    private RawAnimation selectMainAnimation() {
        String emoteId = getEmoteId();
        // An emote id with no clip falls through to normal selection, because emoteAnimation
        // returns null for it.
        if (emoteId != null && !emoteId.isEmpty()) {
            RawAnimation emoteAnimation = emoteAnimation(emoteId);
            if (emoteAnimation != null) {
                return emoteAnimation;
            }
        }
        if (isShoulderCarried()) return SHOULDER_CARRY_ANIMATION;
        if (shouldUseSwimAnimation()) return SWIM_ANIMATION;
        // Airborne means neither method_24828 nor method_5799; a vertical speed below -0.08 picks
        // fall, so -0.1 falls while -0.05 still shows the jump clip.
        if (!method_24828() && !method_5799()) return method_18798().field_1351 < -0.08 ? FALL_ANIMATION : JUMP_ANIMATION;
        if (isMiningBlock()) return IDLE_ANIMATION;
        if (isEatingFood()) return IDLE_ANIMATION;
        if (method_5715()) return CROUCH_ANIMATION;

        // Moving means a stride above 0.018; any sprint flag or a stride of at least 0.48 turns
        // walking into sprinting.
        float strideSpeed = controllerStrideSpeed();
        boolean sprinting = method_5624()
                || getHandholdRuntimeState().sprinting()
                || controllerOwnerHandholdSprinting()
                || strideSpeed >= 0.48F;
        if (sprinting && strideSpeed > 0.018F) return SPRINT_ANIMATION;
        if (strideSpeed > 0.018F) return WALK_ANIMATION;
        return IDLE_ANIMATION;
    }

    private float animationSpeedFor(RawAnimation animation) {
        // Speed scales with stride and is clamped: walking at 0.2 plays at 0.88, at 0.1 it rises
        // to the 0.70 floor, and at 0.4 it stops at the 1.35 ceiling.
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
     * While holding hands she animates at the fastest of her own speed, the synced stride speed
     * and the owner's speed, so being pulled along still shows her walking.
     */
    private float controllerStrideSpeed() {
        class_243 velocity = method_18798();
        float selfSpeed = (float) horizontalSpeed(velocity);
        if (!isHoldingHands()) return selfSpeed;
        return Math.max(Math.max(selfSpeed, getHandholdRuntimeState().strideSpeed()), controllerOwnerHandholdSpeed());
    }

    private float controllerOwnerHandholdSpeed() {
        // Looks up the hand-holding owner by synced entity id and measures that player's
        // horizontal speed; any other entity gives 0.
        class_1297 owner = method_37908().method_8469(getHandHoldingOwnerId());
        return owner instanceof class_1657 player ? (float) horizontalSpeed(player.method_18798()) : 0.0F;
    }

    private boolean controllerOwnerHandholdSprinting() {
        class_1297 owner = method_37908().method_8469(getHandHoldingOwnerId());
        return owner instanceof class_1657 player && player.method_5624();
    }

    /**
     * "sit" and "lean" reuse the idle clip, and any other unknown id returns null.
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
        return RawAnimation.begin().thenLoop(ANIMATION_PREFIX + animationName);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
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
        builder.method_56912(HAND_HOLD_CONTACT_MODE, CONTACT_MODE_CONTACT);
        builder.method_56912(HAND_HOLD_SMOOTHED_TENSION, 0.0F);
        builder.method_56912(BED_CUDDLE_MODE, BedCuddleMode.NORMAL.ordinal());
        builder.method_56912(COMPANION_HUNGER, MAX_COMPANION_HUNGER);
        builder.method_56912(EMOTE_ID, "");
        builder.method_56912(SKIN_VARIANT, "");
        builder.method_56912(VILLAGE_ROLE, "");
        builder.method_56912(IS_MINING_BLOCK, false);
        builder.method_56912(IS_EATING_FOOD, false);
        builder.method_56912(ATTACK_SWING_TICK, 0);
        builder.method_56912(PLACING_TICKS, 0);
        builder.method_56912(EATING_BITE_INDEX, 0);
    }

    /**
     * Base attribute values; the second one equals DEFAULT_MOVEMENT_SPEED, the value
     * clearBaritoneMovement restores through method_6125.
     */
    public static net.minecraft.class_5132.class_5133 createAttributes() {
        return net.minecraft.class_1308.method_26828()
                .method_26868(net.minecraft.class_5134.field_23716, 20.0)
                .method_26868(net.minecraft.class_5134.field_23719, DEFAULT_MOVEMENT_SPEED)
                .method_26868(net.minecraft.class_5134.field_23717, 32.0)
                .method_26868(net.minecraft.class_5134.field_23721, 1.0);
    }

    /**
     * Lower numbers are higher priority: follow the owner first, then look at players, look
     * around, and wander around the village last.
     */
    @Override
    protected void method_5959() {
        field_6201.method_6277(1, new CompanionFollowOwnerGoal(this, 1.0, 3.0F));
        field_6201.method_6277(2, new BusyAwareLookAtEntityGoal(this, class_1657.class, 8.0F));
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
	      // Runs on both sides; the routines after it are split into those that need a class_3218
	      // world and those that only need the server side.
	      super.method_5773();
	      // On the server side, method_5977(false) is applied whenever method_5987 reports true,
	      // on every update.
	      if (!this.method_37908().method_8608() && this.method_5987()) this.method_5977(false);

	      if (this.method_37908() instanceof class_3218 serverWorld) {
	          // Eating advances before self-care so tickSelfCare sees the current eatingProcess
	          // and does not start a second one.
	          tickEatingProcess(serverWorld);
	          tickSelfCare(serverWorld);
	          tickUnownedVillageSleep(serverWorld);
	          tickVillageAmbient(serverWorld);
	      }
	      if (!this.method_37908().method_8608()) {
	          // Resets the no-gravity flags left over from the last update before the interaction
	          // routines decide what this update needs.
	          tickAttachmentPhysicsGuard();
	          if (kissCooldownTicks > 0) kissCooldownTicks--;
	          if (kissConsentCooldownTicks > 0) kissConsentCooldownTicks--;
	          tickEmote();
              tickPhysicalStateAwareness();
              // Bed cuddle runs before carry and hand holding, which both end themselves while
              // bedCuddleOwnerUuid is set.
              tickBedCuddle();
	          tickWaterSafety();
	          tickBoatWithOwner();
              // The lead runs before carry and hand holding; boat boarding, facing and the look
              // goals skip while a lead is active.
              tickPlayerLead();
	          tickShoulderCarry();
	          tickHandHolding();
	          tickKissProximity();
	          tickStatusSync();
              CompanionLostTeleportService.tick(this);
              // Runs last, so all inventory changes made during this update are compared against
              // the snapshot in one pass.
              processPendingInventoryReactions();
	      }
   }

    @Override
    protected void method_5958(class_3218 world) {
        super.method_5958(world);

        // Counts the placing gesture down by one per call, so getPlacingProgress falls from 1 to 0
        // over eight calls.
        int placingTicks = this.method_5841().method_12789(PLACING_TICKS);
        if (placingTicks > 0)
            this.method_5841().method_12778(PLACING_TICKS, placingTicks - 1);

        // While carried, planner and action controller are stopped on every call and no AI, role
        // or facing logic runs.
        if (isShoulderCarried()) {
            this.goalTaskExecutor.cancel("shoulder carry started");
            this.actionController.stop();
            return;
        }
        this.actionController.tick(world);
        this.goalTaskExecutor.tick(world);
        CompanionRoleService.tick(world, this);
        faceMovementDirection();
    }

    @Override
    public void method_5650(class_1297.class_5529 reason) {
        // On the server, cancels the planner and action first; the role entry is dropped only when
        // reason.method_31486() is true.
        if (!method_37908().method_8608()) {
            goalTaskExecutor.cancel("companion removed");
            actionController.stop();
            if (reason.method_31486())
        CompanionRoleService.remove(method_5667());
        }
        super.method_5650(reason);
    }

    /**
     * Every update she is not carried, method_5875 and field_5960 are set back to false, undoing
     * flags that a spring step or bed cuddle set on an earlier update.
     */
    private void tickAttachmentPhysicsGuard() {
        if (isShoulderCarried()) return;
        this.method_5875(false);
        this.field_5960 = false;
    }

    /**
     * First leaves any class_10255 vehicle that is not the owner's, then boards the owner's
     * class_10255 when within 4 blocks and no other mode or task forbids it.
     */
    private void tickBoatWithOwner() {
        class_3222 owner = getOwner();
        class_1297 ownerVehicle = owner == null ? null : owner.method_5854();
        class_1297 currentVehicle = method_5854();
        if (currentVehicle instanceof class_10255 && currentVehicle != ownerVehicle) {
            method_5848();
            currentVehicle = null;
        }
        if (!(ownerVehicle instanceof class_10255 boat)) return;
        // Boarding needs owner and companion alive in the same world and no carry, hand hold,
        // lead, stay or bed cuddle, and actionController must allow vehicle boarding.
        if (owner.method_51469() != method_37908() || !owner.method_5805() || !method_5805() || isShoulderCarried() || isHoldingHands() || isLeadingPlayer() || isStaying() || bedCuddleOwnerUuid != null || !actionController.allowsOwnerVehicleBoarding()) return;
        if (currentVehicle == boat || method_5858(boat) > BOAT_BOARD_DISTANCE_SQUARED) return;
        // Navigation, action and Baritone input are all cleared before mounting, so no path keeps
        // steering her once she sits in the boat.
        method_5942().method_6340();
        actionController.stop();
        clearBaritoneMovement();
        if (currentVehicle != null) method_5848();
        // Her rotation is copied from the owner only if method_5804 returns true.
        if (method_5804(boat)) {
            method_18799(class_243.field_1353);
            method_36456(owner.method_36454());
            method_5636(owner.method_43078());
            method_5847(owner.method_5791());
            method_36457(0.0F);
        }
    }

    private void faceMovementDirection() {
        // Facing is left to other code while riding, carried, holding hands, leading, cuddling or
        // driven by Baritone.
        if (method_5765() || isShoulderCarried() || isHoldingHands() || isLeadingPlayer() || bedCuddleOwnerUuid != null || baritoneActive) return;
        class_243 velocity = method_18798();
        double horizontalSpeedSquared = velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350;
        // Horizontal speeds under 0.025 per tick leave facing unchanged.
        if (horizontalSpeedSquared < MOVEMENT_FACE_SPEED_SQUARED) return;
        // Yaw from travel direction: velocity (0, 0, 0.1) gives 0°, (-0.1, 0, 0) gives 90° and
        // (0.1, 0, 0) gives -90°.
        float targetYaw = (float) Math.toDegrees(Math.atan2(-velocity.field_1352, velocity.field_1350));
        // method_17821 gets 0.55, her current yaw and the target yaw, so she turns toward her
        // travel direction over a few updates instead of snapping.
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
        // Either an active action or a running planner task counts as busy, which pauses look
        // goals, auto-guard, hand holding, kisses and ambient village actions.
        return actionController.isBusy() || goalTaskExecutor.isRunning();
    }

    private void tickStatusSync() {
        // Sends once every 20 updates; pre-decrementing means a counter at 0 sends on the very
        // next call.
        if (--statusSyncTicks > 0) return;
        statusSyncTicks = 20;
        String plannerStatus = goalTaskExecutor.hudStatusLine();
        // The planner line wins when it is not blank; otherwise the action controller's line is
        // shown, and a bare "Idle" gets the care-mode label added.
        String job = plannerStatus.isBlank() ? actionController.hudStatusLine() : plannerStatus;
        String queue = goalTaskExecutor.isRunning() ? goalTaskExecutor.hudQueueLine() : actionController.hudQueueLine();
        if (job.equals("Idle")) job = "Idle (" + CompanionCareModeService.hudLabel(this) + ")";
        CoreCompaionNetworking.sendCompanionStatus(this, new CompanionStatusPayload(method_5628(), job, queue, actionController.hudLastOutcomeLine(), recentCompanionEventForPrompt()));
    }

    public int getCompanionHunger() {
        // Clamped to 0..20 even though setCompanionHunger already clamps, so any stored value
        // stays in range when read.
        return Math.max(0, Math.min(getMaxCompanionHunger(), this.method_5841().method_12789(COMPANION_HUNGER)));
    }

    public int getMaxCompanionHunger() {
        return MAX_COMPANION_HUNGER;
    }

    public boolean doesNotNeedFood() {
        // Full means health within 0.001 of the maximum and hunger at 20.
        return method_6032() >= method_6063() - 0.001F && getCompanionHunger() >= getMaxCompanionHunger();
    }

    public class_1799 carriedFoodPreview(class_2960 preferredItemId) {
        // A null id previews the best-scoring food; otherwise the first edible stack with that id,
        // as a copy, or class_1799.field_8037 when none is found.
        InventorySlot foodSlot = preferredItemId == null ? findBestFoodSlot() : findFoodSlot(preferredItemId);
        return foodSlot == null ? class_1799.field_8037 : foodSlot.stack().method_7972();
    }

    public boolean isEatingFood() {
        return this.method_5841().method_12789(IS_EATING_FOOD);
    }

    public int getEatingBiteIndex() {
        // Clamped to 0..2, the indexes into EATING_BITE_TICKS.
        return class_3532.method_15340(this.method_5841().method_12789(EATING_BITE_INDEX), 0, EATING_BITE_TICKS.length - 1);
    }

    public EatResult eatFoodNow(class_2960 preferredItemId) {
        return beginEatingFood(preferredItemId, true);
    }

    /**
     * Checks run in order: server world, no active process, alive, not sleeping or cuddling, not
     * carried, and a known item id; the first failure returns its message.
     */
    public EatResult beginEatingFood(class_2960 preferredItemId, boolean playerRequested) {
        if (!(this.method_37908() instanceof class_3218 world)) return EatResult.failure("Companion can only eat on the server.");
        if (this.eatingProcess != null) return EatResult.failure(this.method_5476().getString() + " is already eating.");
        if (!this.method_5805()) return EatResult.failure(this.method_5476().getString() + " cannot eat right now.");
        if (this.method_6113() || bedCuddleOwnerUuid != null) return EatResult.failure(this.method_5476().getString() + " is resting right now.");
        if (isShoulderCarried()) return EatResult.failure(this.method_5476().getString() + " needs to be off your shoulders before eating.");
        // An id missing from the item registry is rejected before any slot search.
        if (preferredItemId != null && !class_7923.field_41178.method_10250(preferredItemId)) return EatResult.failure("Unknown item id `" + preferredItemId + "`.");

        InventorySlot foodSlot = preferredItemId == null
                ? findBestFoodSlot()
                : findFoodSlot(preferredItemId);
        if (foodSlot == null) {
            return preferredItemId == null
                    ? EatResult.failure(this.method_5476().getString() + " is not carrying any edible food.")
                    : EatResult.failure(this.method_5476().getString() + " is not carrying edible `" + preferredItemId + "`.");
        }
        // A new chain starts with zero foods eaten and zero healing; finishEatingProcess passes
        // running totals into the next link.
        return startEatingFoodSlot(world, foodSlot, preferredItemId, playerRequested, 0, 0.0F);
    }

    /**
     * Clears eatingProcess first so tickEatingProcess stops at once, then puts the old main hand
     * back and returns the reserved food to its slot, the backpack, or the ground.
     */
    public boolean cancelEatingFood(String reason) {
        if (!(this.method_37908() instanceof class_3218 world) || eatingProcess == null) return false;
        EatingProcess process = eatingProcess;
        eatingProcess = null;
        setEatingVisual(false, 0);
        restoreMainHandAfterEating(process);
        returnReservedFood(process, world);
        lastEatingResultSuccessful = false;
        // A blank reason gives "stopped eating." and anything else gives "stopped eating:
        // reason.".
        lastEatingResultMessage = reason == null || reason.isBlank()
                ? this.method_5476().getString() + " stopped eating."
                : this.method_5476().getString() + " stopped eating: " + reason + ".";
        return true;
    }

    public String takeLastEatingResultMessage() {
        return takeLastEatingResult().message();
    }

    /**
     * Reading resets the message to null and the flag to true, so a second call returns a null
     * message with success true.
     */
    public EatingCompletion takeLastEatingResult() {
        String message = lastEatingResultMessage;
        boolean successful = lastEatingResultSuccessful;
        lastEatingResultMessage = null;
        lastEatingResultSuccessful = true;
        return new EatingCompletion(successful, message);
    }

    public void breakHandholdForMovementControl(HoldBreakReason reason) {
        // A null reason is reported as AI_OVERRIDE.
        breakHandhold(reason == null ? HoldBreakReason.AI_OVERRIDE : reason);
    }

    /**
     * Ends any village sleep, sets the owner, and stores the owner UUID in the hand-hold
     * attachment as well.
     */
    public void setOwner(class_3222 owner) {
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
        // Marks her once, then calls method_5971; later calls return early.
        if (villageMet) return;
        villageMet = true;
        method_5971();
    }

    /**
     * Cuddle modes, stored by ordinal in BED_CUDDLE_MODE.
     */
    private enum BedCuddleMode {
        NORMAL("normal bed spot"),
        CLOSE_SIDE("closer side"),
        SHARED_BED("shared bed");

        private final String displayName;

        BedCuddleMode(String displayName) {
            this.displayName = displayName;
        }

        private String displayName() {
            return this.displayName;
        }

        private static BedCuddleMode byId(int id) {
            BedCuddleMode[] values = values();
            // Any out-of-range id falls back to NORMAL.
            return id >= 0 && id < values.length ? values[id] : NORMAL;
        }
    }

    public String getVillageRole() {
        // The synced value is preferred, because on the client only the data tracker holds the
        // role.
        String trackedRole = this.method_5841().method_12789(VILLAGE_ROLE);
        if (trackedRole != null && !trackedRole.isBlank()) {
            return trackedRole;
        }
        return this.villageRole == null ? "" : this.villageRole;
    }

    public void setVillageRole(String villageRole) {
        // Null becomes "" and text is trimmed before it is stored and synced.
        this.villageRole = villageRole == null ? "" : villageRole.trim();
        this.method_5841().method_12778(VILLAGE_ROLE, this.villageRole);
    }

    public boolean isUnownedVillageCandidate() {
        // Village-spawned and ownerless; despawning, wandering, ambient actions and village sleep
        // all depend on this.
        return this.villageSpawned && this.ownerUuid == null;
    }

    public String getSkinVariant() {
        String variant = this.method_5841().method_12789(SKIN_VARIANT);
        return variant == null ? "" : variant;
    }

    public void setSkinVariant(String skinVariant) {
        this.method_5841().method_12778(SKIN_VARIANT, skinVariant == null ? "" : skinVariant.trim());
    }

    public boolean isOwnedBy(UUID playerUuid) {
        // The argument must not be null, while an unowned companion makes this false for every
        // player.
        return playerUuid.equals(this.getOwnerUuid());
    }

    public UUID getOwnerUuid() {
        // The client rebuilds the owner from the synced text; the server returns the plain field.
        if (this.method_37908() != null && this.method_37908().method_8608()) {
            String synced = this.method_5841().method_12789(OWNER_UUID_SYNC);
            if (synced == null || synced.isEmpty()) {
                return null;
            }
            try {
                return UUID.fromString(synced);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return this.ownerUuid;
    }

    /** Assign or clear the owner and mirror it to the client through tracked data. */
    private void assignOwnerUuid(UUID uuid) {
        this.ownerUuid = uuid;
        if (this.method_37908() != null && !this.method_37908().method_8608()) {
            this.method_5841().method_12778(OWNER_UUID_SYNC, uuid == null ? "" : uuid.toString());
        }
    }

    public class_3222 getOwner() {
        // Resolves the owner through the server's player list on the server only; it is null when
        // the owner is offline, unowned, or on the client.
        if (this.ownerUuid != null && this.method_37908() instanceof class_3218 serverWorld) {
            return serverWorld.method_8503().method_3760().method_14602(this.ownerUuid);
        }
        return null;
    }

    public boolean isHoldingHands() {
        return this.getHandHoldingOwnerId() >= 0;
    }

    public int getShoulderCarryOwnerId() {
        return this.method_5841().method_12789(SHOULDER_CARRY_OWNER_ID);
    }

    public int getPlayerLeadOwnerId() {
        return this.method_5841().method_12789(PLAYER_LEAD_OWNER_ID);
    }

    public boolean isLeadingPlayer() {
        // True in all three lead states: live id, pending attach, or paused with only a stored
        // UUID.
        return this.getPlayerLeadOwnerId() >= 0
                || this.playerLeadAttachPending
                || this.playerLeadOwnerUuid != null;
    }

    public boolean isPlayerLeadAttachedTo(class_3222 player) {
        // Matches by live entity id or by stored UUID, so a paused lead still counts as attached
        // to that player.
        return player != null && (this.getPlayerLeadOwnerId() == player.method_5628()
                || this.playerLeadOwnerUuid != null && this.playerLeadOwnerUuid.equals(player.method_5667()));
    }

    // preservePlayerLead pauses an attached lead for the player instead of releasing it.
    public void stopOwnerBoundInteractions(class_3222 player, String recentInteraction) {
        this.stopOwnerBoundInteractions(player, recentInteraction, false);
    }

    /**
     * Ends each mode that belongs to this player, checking each mode's own holder id, so a hand
     * hold or carry by someone else is left running.
     */
    public void stopOwnerBoundInteractions(class_3222 player, String recentInteraction,
            boolean preservePlayerLead) {
        if (this.method_37908().method_8608() || player == null) {
            return;
        }
        boolean ownerMatches = this.isOwnedBy(player.method_5667());
        String detail = recentInteraction == null || recentInteraction.isBlank()
                ? "The owner became unavailable, so the companion stopped the interaction."
                : recentInteraction;
        PairedEmoteLock.stopForPlayer(player);
        // Emotes are stopped only when this player is the owner.
        if (ownerMatches && this.isEmoting()) {
            this.stopEmote();
        }
        if (this.isShoulderCarried() && this.getShoulderCarryOwnerId() == player.method_5628()) {
            this.stopShoulderCarry(null, false);
        }
        if (this.isHoldingHands() && this.getHandHoldingOwnerId() == player.method_5628()) {
            this.breakHandhold(HoldBreakReason.INVALID_OWNER, player, detail, false);
        }
        // A pending request is stopped only for the owner, because a pending lead has no player id
        // yet.
        if (this.isPlayerLeadAttachedTo(player) || ownerMatches && this.playerLeadAttachPending) {
            if (preservePlayerLead) {
                this.pausePlayerLeadForUnavailablePlayer(player);
            } else {
                this.releasePlayerLead(null, true);
            }
        }
        if (this.isBedCuddlingWith(player)) {
            this.stopBedCuddle();
        }
        // On the server finishKissResponse ends the response and sets the denial cooldown; the
        // other branch only clears the response fields.
        if (this.kissResponseOwnerUuid != null && this.kissResponseOwnerUuid.equals(player.method_5667())) {
            if (this.method_37908() instanceof class_3218 serverWorld) {
                this.finishKissResponse(false, serverWorld, player);
            } else {
                this.method_5660(false);
                this.kissResponseOwnerUuid = null;
                this.kissResponseDelayTicks = 0;
                this.kissResponseCrouchTicks = 0;
            }
        }
        // An open kiss question is dropped and treated as denied, blocking new prompts for 400
        // updates.
        if (ownerMatches && this.kissConsentPending) {
            this.kissConsentPending = false;
            this.kissConsentCooldownTicks = KISS_DENIED_COOLDOWN_TICKS;
        }
        if (ownerMatches) {
            this.shoulderCarryConsentPending = false;
            this.resetKissCrouchPrompt();
        }
    }

    private void pausePlayerLeadForUnavailablePlayer(class_3222 player) {
        // Pending counts only for the owner, because a pending lead records no target yet.
        boolean pendingForPlayer = this.playerLeadAttachPending && player != null && this.isOwnedBy(player.method_5667());
        boolean attached = this.isPlayerLeadAttachedTo(player);
        if (!attached && !pendingForPlayer) {
            return;
        }

        // Clears the live id and stops all movement; when attached the UUID is kept so
        // tickPlayerLead reconnects once the same player is found again.
        this.playerLeadAttachPending = false;
        this.playerLeadRepathTicks = 0;
        this.playerLeadPullAlertCooldownTicks = 0;
        this.playerLeadWasInsideSoftRange = true;
        this.method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
        this.method_5942().method_6340();
        this.actionController.pathBackend().stop(this);

        if (attached) {
            this.playerLeadOwnerUuid = player.method_5667();
            this.rememberCompanionEvent("PLAYER_LEAD_SUSPENDED",
                    "The player became temporarily unavailable while the companion kept the lead/choker attached.");
        } else {
            this.playerLeadOwnerUuid = null;
            this.rememberCompanionEvent("PLAYER_LEAD_REQUEST_CANCELLED",
                    "The lead/choker request stopped before attachment because the player became unavailable.");
        }
    }

    // Clears every transient interaction when the companion is being removed from the world.
    public void stopTransientInteractionsForRemoval(String reason) {
        if (this.method_37908().method_8608()) {
            return;
        }

        class_3222 owner = this.getOwner();
        String detail = reason == null || reason.isBlank()
                ? "The companion body became unavailable, so the interaction stopped."
                : reason;

        // The owner's paired emote lock is stopped as well as the companion's own.
        if (owner != null) {
            PairedEmoteLock.stopForPlayer(owner);
        }
        PairedEmoteLock.stopForCompanion(this);

        if (this.isEmoting()) {
            this.stopEmote();
        }
        if (this.isShoulderCarried()) {
            this.stopShoulderCarry(null, false);
        }
        if (this.isHoldingHands()) {
            this.breakHandhold(HoldBreakReason.INVALID_OWNER, owner, detail, false);
        }
        if (this.isLeadingPlayer()) {
            this.releasePlayerLead(null, false);
        }

        // Either cuddle field being set counts as cuddling, so a half-cleared state is still torn
        // down.
        if (this.bedCuddleOwnerUuid != null || this.bedCuddlePos != null) {
            this.stopBedCuddle();
        }

        // Clears the response without calling finishKissResponse, so no denial cooldown is set on
        // this path.
        if (this.kissResponseOwnerUuid != null) {
            this.method_5660(false);
            this.kissResponseOwnerUuid = null;
            this.kissResponseDelayTicks = 0;
            this.kissResponseCrouchTicks = 0;
        }
        if (this.kissConsentPending) {
            this.kissConsentPending = false;
            this.kissConsentCooldownTicks = KISS_DENIED_COOLDOWN_TICKS;
        }
        this.shoulderCarryConsentPending = false;
        this.resetKissCrouchPrompt();
    }

    public EscapeAttemptTracker getEscapeAttempts() {
        return this.escapeAttempts;
    }

    /** Returns true if a retaliation lock is currently active for this companion. */
    public boolean isRetaliationOnCooldown(long nowMillis) {
        // Compares wall-clock milliseconds, so the lock runs out in real time rather than in game
        // updates.
        return nowMillis < this.retaliationCooldownExpiresMillis;
    }

    /** Start a retaliation cooldown lock lasting {@code durationMillis} ms from {@code nowMillis}. */
    public void startRetaliationCooldown(long nowMillis, long durationMillis) {
        this.retaliationCooldownExpiresMillis = nowMillis + durationMillis;
    }

    /** Record an escape attempt and pass it on to the anger reactions. */
    public void recordEscapeAttempt(EscapeAttemptTracker.Kind kind, class_3222 player) {
        // Attempts are stamped with wall-clock milliseconds, matching the compliance window and
        // the retaliation lock.
        long now = System.currentTimeMillis();
        this.escapeAttempts.recordAttempt(kind, now);
        AngerReactionService.escapeAttemptRecorded(this, player, kind);
    }

    /** Fire a one-shot praise dialogue if the window is still clean at the 5-min mark. */
    private void maybeFirePraise(class_3222 player) {
        if (!this.escapeAttempts.hasActiveComplianceWindow()) return;
        long now = System.currentTimeMillis();
        // 300000 ms is five minutes; a shorter clean window gives no praise yet.
        if (this.escapeAttempts.complianceWindowDurationMillis(now) < 300_000L) return;
        // Count attempts in the last 5 minutes again to ensure none arrived at the boundary.
        if (this.escapeAttempts.countWithinWindow(now, 300_000L) > 0) return;
        this.escapeAttempts.clearComplianceWindow();
        AngerReactionService.compliancePraise(this, player, 300_000L);
    }

    public boolean isShoulderCarried() {
        // Any holder id of 0 or more counts as carried, whatever entity that id belongs to.
        return this.getShoulderCarryOwnerId() >= 0;
    }

    public boolean isMiningBlock() {
        return this.method_5841().method_12789(IS_MINING_BLOCK);
    }

    public void setMiningBlock(boolean mining) {
        this.method_5841().method_12778(IS_MINING_BLOCK, mining);
    }

    public boolean isPlacingBlock() {
        return this.method_5841().method_12789(PLACING_TICKS) > 0;
    }

    public float getPlacingProgress() {
        // Remaining placing ticks over 8, clamped to 0..1, e.g. 6 left gives 0.75.
        return class_3532.method_15363(this.method_5841().method_12789(PLACING_TICKS) / (float) PLACING_GESTURE_TICKS, 0.0F, 1.0F);
    }

    public void markPlacedBlock() {
        // Only the server starts the gesture; clients see it through the synced counter.
        if (!this.method_37908().method_8608()) {
            this.method_5841().method_12778(PLACING_TICKS, PLACING_GESTURE_TICKS);
        }
    }

    @Override
    public boolean method_5810() {
        // While carried, method_5810, method_5697, method_30948 and method_30949 all return false
        // or do nothing, so the carrier does not push against her.
        return !this.isShoulderCarried() && super.method_5810();
    }

    @Override
    public void method_5697(class_1297 entity) {
        if (!this.isShoulderCarried()) {
            super.method_5697(entity);
        }
    }

    @Override
    public boolean method_30948(class_1297 other) {
        return !this.isShoulderCarried() && super.method_30948(other);
    }

    @Override
    public boolean method_30949(class_1297 other) {
        return !this.isShoulderCarried() && super.method_30949(other);
    }

    public boolean isBedCuddlingWith(class_3222 player) {
        return player != null && player.method_5667().equals(this.bedCuddleOwnerUuid);
    }

    public String getBedCuddleModeName() {
        return this.getBedCuddleMode().displayName();
    }

    /** Chest cuddling is never used, so this is always false. */
    public boolean isChestCuddleMode() {
        return false;
    }

    public boolean isSharedBedCuddleMode() {
        return this.getBedCuddleMode() == BedCuddleMode.SHARED_BED;
    }

    public void startBedCuddle(class_3222 player, class_2338 companionBedHead) {
        this.startBedCuddle(player, companionBedHead, false);
    }

    /**
     * Only the owner can start, and only on the server with a live companion; hand holding and
     * carrying end first and navigation stops.
     */
    public void startBedCuddle(class_3222 player, class_2338 companionBedHead, boolean sharedBed) {
        if (this.method_37908().method_8608() || player == null || companionBedHead == null || !this.method_5805()) {
            return;
        }
        if (this.ownerUuid == null) {
            return;
        }

        if (!this.isOwnedBy(player.method_5667())) {
            return;
        }

        this.actionController.enterHandholdControl();
        this.method_5942().method_6340();
        this.clearHandHolding();
        this.stopShoulderCarry(player, false);
        this.method_5875(false);
        this.field_5960 = false;
        BedCuddleMode previousMode = this.getBedCuddleMode();
        // A new cuddle means a different player, no position yet, or a switch into or out of
        // shared mode; repeating the same call keeps the mode already chosen.
        boolean startingNewCuddle = this.bedCuddleOwnerUuid == null
                || !player.method_5667().equals(this.bedCuddleOwnerUuid)
                || this.bedCuddlePos == null
                || (sharedBed && previousMode != BedCuddleMode.SHARED_BED)
                || (!sharedBed && previousMode == BedCuddleMode.SHARED_BED);

        this.bedCuddleOwnerUuid = player.method_5667();
        this.bedCuddlePos = companionBedHead.method_10062();
        if (sharedBed) {
            // Shared bed always wins; otherwise a new cuddle rolls NORMAL or CLOSE_SIDE, and a
            // repeat call keeps the old mode.
            this.setBedCuddleMode(BedCuddleMode.SHARED_BED);
        } else if (startingNewCuddle) {
            this.setBedCuddleMode(this.chooseBedCuddleMode());
        }
        // Caps the heart timer at 10, so hearts appear within 10 updates of a start or repeat.
        this.bedCuddleHeartTicks = Math.min(this.bedCuddleHeartTicks, 10);

        // She lies down again only when not sleeping or when method_18398 holds a different
        // position; a repeat call at the same bed records no new event.
        if (!this.method_6113() || this.method_18398().map(pos -> !pos.equals(this.bedCuddlePos)).orElse(true)) {
            if (this.method_6113()) {
                this.method_18400();
            }
            this.method_18403(this.bedCuddlePos);
            this.moveToBedCuddlePose(player);
            this.rememberCompanionEvent("BED_CUDDLE", this.bedCuddleEventDetail());
        }
    }

    public void stopBedCuddle() {
        if (this.method_37908().method_8608()) {
            return;
        }
        // The end event is recorded only if a cuddle was running, yet the mode reset and waking
        // happen every time.
        boolean wasCuddling = this.bedCuddleOwnerUuid != null || this.bedCuddlePos != null;
        this.bedCuddleOwnerUuid = null;
        this.bedCuddlePos = null;
        this.bedCuddleHeartTicks = 0;
        this.setBedCuddleMode(BedCuddleMode.NORMAL);
        if (this.method_6113()) {
            this.method_18400();
        }
        if (wasCuddling) {
            this.rememberCompanionEvent("BED_CUDDLE_ENDED", "The companion got up from cuddling beside the player.");
        }
    }

    public CompanionExpression getCatExpression() {
        return CompanionExpression.byId(this.method_5841().method_12789(CAT_EXPRESSION));
    }

    public void setCatExpression(CompanionExpression expression) {
        // Client calls and null are ignored, and while cat features are off every non-neutral
        // expression is stored as NEUTRAL.
        if (expression == null || this.method_37908().method_8608()) {
            return;
        }
        if (!CoreCompaionMod.config().catFeaturesEnabled() && expression != CompanionExpression.NEUTRAL) {
            this.method_5841().method_12778(CAT_EXPRESSION, CompanionExpression.NEUTRAL.id());
            return;
        }
        this.method_5841().method_12778(CAT_EXPRESSION, expression.id());
    }

    public boolean method_29920() {
        return true;
    }

    public class_243 method_29919() {
        // A point at 0.84 of her height, straight above her position.
        return new class_243(0.0D, this.method_17682() * 0.84D, 0.0D);
    }

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        // With the creative option on, only damage of types field_42347 or field_44869 gets
        // through; everything else is refused.
        if (CoreCompaionMod.config().companionCreativeModeEnabled()
                && !source.method_49708(class_8111.field_42347)
                && !source.method_49708(class_8111.field_44869)) {
            return false;
        }
        // Damage of type field_42342 refills her air and is always refused.
        if (source.method_49708(class_8111.field_42342)) {
            this.method_5855(this.method_5748());
            return false;
        }
        boolean damaged = super.method_64397(world, source, amount);
        // Passive reactions fire only for damage that landed, was above zero and left her alive.
        if (damaged && amount > 0.0F && this.method_5805()) {
            PassiveReactionService.damaged(this, source, amount);
        }
        return damaged;
    }

    public int getHandHoldingOwnerId() {
        return this.method_5841().method_12789(HAND_HOLDING_OWNER_ID);
    }

    public HoldPhase getHandholdPhase() {
        return HoldPhase.byId(this.method_5841().method_12789(HAND_HOLD_PHASE));
    }

    public HoldBreakReason getLastHandholdBreakReason() {
        return HoldBreakReason.byId(this.method_5841().method_12789(HAND_HOLD_BREAK_REASON));
    }

    public HandholdRuntimeState getHandholdRuntimeState() {
        // Builds a fresh record from the synced values at call time, which works on client and
        // server alike.
        return new HandholdRuntimeState(
                this.getHandholdPhase(),
                this.getLastHandholdBreakReason(),
                this.method_5841().method_12789(HAND_HOLD_TENSION),
                this.method_5841().method_12789(HAND_HOLD_LEFT_HAND),
                this.method_5841().method_12789(HAND_HOLD_RECOVERING),
                this.method_5841().method_12789(HAND_HOLD_CONTACT_ERROR),
                this.method_5841().method_12789(HAND_HOLD_STRIDE_SPEED),
                this.method_5841().method_12789(HAND_HOLD_CORRECTION_STRENGTH),
                this.method_5841().method_12789(HAND_HOLD_SPRINTING),
                this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE),
                this.method_5841().method_12789(HAND_HOLD_SMOOTHED_TENSION)
        );
    }

    public int getHandholdContactMode() {
        return this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE);
    }

    public float getSmoothedHandholdTension() {
        return this.method_5841().method_12789(HAND_HOLD_SMOOTHED_TENSION);
    }

    public class_243 getHandHoldingTarget(class_1657 owner) {
        return this.computeTargetRoot(owner, this.currentHandholdYaw(owner));
    }

    public class_243 getHandHoldingCoarseAnchor(class_1657 owner) {
        return this.getCoarseHolderAnchor(owner, this.currentHandholdYaw(owner));
    }

    public float getHandholdYawForAnchor(class_1657 owner) {
        return this.currentHandholdYaw(owner);
    }

    private float currentHandholdYaw(class_1657 owner) {
        // Before the first smoothing step, the owner's raw yaw stands in for the smoothed one.
        return this.smoothedHandholdYaw != null ? this.smoothedHandholdYaw : owner.method_43078();
    }

    public class_243 getShoulderCarryTarget(class_1657 owner) {
        return this.getShoulderCarryTarget(owner, owner.method_19538(), this.shoulderCarryYaw(owner));
    }

    public class_243 getShoulderCarryTarget(class_1657 owner, class_243 ownerPos, float yaw) {
        // Chooses the visual offsets; the physics target used for placement has its own set below.
        return this.isShoulderSwimCarryPose(owner)
                ? this.shoulderCarryTarget(owner, SHOULDER_SWIM_CARRY_SIDE_OFFSET, SHOULDER_SWIM_CARRY_BACK_OFFSET,
                        SHOULDER_SWIM_CARRY_HEIGHT_FACTOR, SHOULDER_SWIM_CARRY_VERTICAL_OFFSET, ownerPos, yaw)
                : this.shoulderCarryTarget(owner, SHOULDER_CARRY_SIDE_OFFSET, SHOULDER_CARRY_BACK_OFFSET,
                        SHOULDER_CARRY_HEIGHT_FACTOR, SHOULDER_CARRY_VERTICAL_OFFSET, ownerPos, yaw);
    }

    private class_243 getShoulderCarryPhysicsTarget(class_1657 owner) {
        if (isShoulderSwimCarryPose(owner)) {
            return shoulderCarryTarget(owner, SHOULDER_SWIM_CARRY_PHYSICS_SIDE_OFFSET, SHOULDER_SWIM_CARRY_PHYSICS_BACK_OFFSET,
                    SHOULDER_SWIM_CARRY_PHYSICS_HEIGHT_FACTOR, SHOULDER_SWIM_CARRY_PHYSICS_VERTICAL_OFFSET,
                    owner.method_19538(), shoulderCarryYaw(owner));
        }
        // The standing physics target uses the owner's method_43078 yaw, while the swim physics
        // and the visual targets use method_5791.
        return shoulderCarryTarget(owner, SHOULDER_CARRY_SIDE_OFFSET, SHOULDER_CARRY_PHYSICS_BACK_OFFSET,
                SHOULDER_CARRY_PHYSICS_HEIGHT_FACTOR, SHOULDER_CARRY_PHYSICS_VERTICAL_OFFSET,
                owner.method_19538(), owner.method_43078());
    }

    public boolean isShoulderSwimCarryPose(class_1657 owner) {
        // Needs a live carry, an owner and the synced swim flag.
        return isShoulderCarried() && owner != null && method_5841().method_12789(SHOULDER_SWIM_CARRY_POSE);
    }

    private void updateShoulderSwimCarryPose(class_1657 owner) {
        // Without an owner or a carry, the pose and its grace count are cleared.
        if (owner == null || !isShoulderCarried()) {
            shoulderSwimCarryGraceTicks = 0;
            setShoulderSwimCarryPose(false);
            return;
        }

        boolean horizontalMotion = owner.method_18798().method_37268() > SHOULDER_SWIM_CARRY_HORIZONTAL_SPEED_SQUARED;
        // Either the class_4050.field_18079 pose or method_5681 counts as swimming.
        boolean swimPose = owner.method_18376() == class_4050.field_18079 || owner.method_5681();

        // Swimming and moving reloads the 14-update grace and turns the pose on.
        if (swimPose && horizontalMotion) {
            // keep the low back-clinging pose for a short while after the owner leaves the swim pose
            shoulderSwimCarryGraceTicks = SHOULDER_SWIM_CARRY_EXIT_GRACE_TICKS;
            setShoulderSwimCarryPose(true);
            return;
        }

        // After the owner stops swimming but is still moving in water, the pose holds for up to 14
        // more updates; stopping, leaving water or running out of grace ends it.
        if (horizontalMotion && (owner.method_5799() || owner.method_5869()) && shoulderSwimCarryGraceTicks > 0) {
            shoulderSwimCarryGraceTicks--;
            setShoulderSwimCarryPose(true);
            return;
        }

        shoulderSwimCarryGraceTicks = 0;
        setShoulderSwimCarryPose(false);
    }

    private void setShoulderSwimCarryPose(boolean active) {
        // Writes only on change, so an unchanged pose sends no sync update.
        if (method_5841().method_12789(SHOULDER_SWIM_CARRY_POSE) != active) {
            method_5841().method_12778(SHOULDER_SWIM_CARRY_POSE, active);
        }
    }

    private float shoulderCarryYaw(class_1657 owner) {
        return owner.method_5791();
    }

    /**
     * Offset along the owner's facing: right is (-cos, -sin) and back is (sin, -cos), so at yaw 0
     * a back offset of 0.3 lands at z - 0.3.
     */
    private class_243 shoulderCarryTarget(class_1657 owner, double sideOffset, double backOffset, double heightFactor,
            double verticalOffset, class_243 ownerPos, float yaw) {
        double yawRadians = Math.toRadians(yaw);
        double rightX = -Math.cos(yawRadians);
        double rightZ = -Math.sin(yawRadians);
        double backX = Math.sin(yawRadians);
        double backZ = -Math.cos(yawRadians);
        return ownerPos.method_1031(
                rightX * sideOffset + backX * backOffset,
                owner.method_17682() * heightFactor + verticalOffset,
                rightZ * sideOffset + backZ * backOffset);
    }

    /**
     * Builds one prompt line for this player from vitals, choker, hand hold, lead, carry and
     * cuddle, separated by semicolons, plus the recent event when one is fresh.
     */
    public String describePhysicalState(class_3222 player) {
        StringBuilder state = new StringBuilder("Companion physical state: ");
        appendVitals(state);
        state.append("; ");
        if (hasChokerAttachedForPrompt()) {
            // Attached with method_60953 true reads as being led; attached without it means only
            // the choker remains from earlier.
            state.append("choker/lead is attached");
            if (method_60953()) {
                state.append(", so she is currently being led");
            } else {
                state.append(", because the player recently put it on");
            }
        } else {
            state.append("not currently wearing an attached choker/lead");
        }
        state.append("; ");
        if (isHoldingHands()) {
            if (getHandHoldingOwnerId() == player.method_5628()) {
                state.append("currently holding the player's hand");
            } else {
                state.append("currently holding someone else's hand");
            }
            // Phase and tension are listed for any holder, including someone else.
            state.append(" with phase ").append(getHandholdPhase().name().toLowerCase());
            state.append(" and tension ").append(String.format(Locale.ROOT, "%.2f", method_5841().method_12789(HAND_HOLD_TENSION))).append(" blocks");
        } else {
            state.append("not currently holding hands");
            // BREAKING after the hold ended adds the reason, until tickHandHolding moves the phase
            // to NONE.
            if (getHandholdPhase() == HoldPhase.BREAKING) {
                state.append("; hand hold is breaking because ").append(getLastHandholdBreakReason().name().toLowerCase());
            }
        }
        state.append("; ");
        if (isPlayerLeadAttachedTo(player)) {
            state.append("currently has a lead/choker attached to the player and may tug them back if they go too far, but the tug should not damage them");
        } else if (playerLeadAttachPending) {
            state.append("currently walking up to attach a lead/choker to the player");
        } else {
            state.append("not currently leading the player");
        }
        state.append("; ");
        if (isShoulderCarried()) {
            if (getShoulderCarryOwnerId() == player.method_5628()) {
                if (isShoulderSwimCarryPose(player)) {
                    state.append("currently clinging low to the player's back while they swim or crawl");
                } else {
                    state.append("currently being carried on the player's shoulders");
                }
            } else {
                state.append("currently being carried by someone else");
            }
        } else {
            state.append("not currently being carried");
        }
        state.append("; ");
        if (isBedCuddlingWith(player)) {
            if (getBedCuddleMode() == BedCuddleMode.SHARED_BED) {
                state.append("currently sharing one bed with the player from the opposite side");
            } else {
                state.append("currently sleeping beside the player with cuddle position ").append(getBedCuddleMode().displayName());
            }
        } else {
            state.append("not currently bed cuddling");
        }

        String recent = recentCompanionEventForPrompt();
        if (!recent.isBlank()) {
            state.append("\nRecent companion event: ").append(recent);
        }

        return state.toString();
    }

    private boolean hasChokerAttachedForPrompt() {
        return chokerKnownAttached || method_60953();
    }

    private void appendVitals(StringBuilder state) {
        float health = method_6032();
        float maxHealth = method_6063();
        // Rounded percent, e.g. 15 of 20 health gives 75%.
        int healthPct = Math.round((health / maxHealth) * 100f);
        state.append(String.format(Locale.ROOT, "health %.1f/%.1f (%d%%)", health, maxHealth, healthPct));

        int hunger = getCompanionHunger();
        // The denominator is MAX_COMPANION_HUNGER. At 6 or below she is hungry, from 7 to 12
        // peckish, and above 12 no label is added.
        state.append(", hunger ").append(hunger).append('/').append(MAX_COMPANION_HUNGER);
        if (hunger <= 6) {
            state.append(" (hungry)");
        } else if (hunger <= 12) {
            state.append(" (peckish)");
        }

        int air = method_5669();
        int maxAir = method_5748();
        // Air is listed only when below the maximum, and the drowning note only while method_5869
        // holds.
        if (air < maxAir) {
            state.append(", air ").append(air).append('/').append(maxAir);
            if (method_5869()) {
                state.append(" (underwater, drowning soon)");
            }
        }
        if (method_5809()) {
            state.append(", ON FIRE");
        }
        if (method_32314()) {
            state.append(", freezing");
        }

        var activeEffects = method_6026();
        if (!activeEffects.isEmpty()) {
            state.append(", effects: ");
            boolean first = true;
            for (class_1293 effect : activeEffects) {
                if (!first) {
                    state.append(", ");
                }
                // Each effect is listed by its lowercase display name.
                state.append(effect.method_5579().comp_349().method_5560().getString().toLowerCase(Locale.ROOT));
                first = false;
            }
        }
    }

    public class_3913 createHealthPropertyDelegate() {
        // Screen data in six slots: health and max health times 10 and rounded (13.45 becomes
        // 135), hunger, max hunger, air, and max air held at 1 or more; writes are ignored.
        return new class_3913() {
            @Override
            public int method_17390(int index) {
                return switch (index) {
                    case 0 -> Math.round(method_6032() * 10f);
                    case 1 -> Math.round(method_6063() * 10f);
                    case 2 -> getCompanionHunger();
                    case 3 -> getMaxCompanionHunger();
                    case 4 -> Math.max(0, method_5669());
                    case 5 -> Math.max(1, method_5748());
                    default -> 0;
                };
            }

            @Override
            public void method_17391(int index, int value) {
            }

            @Override
            public int method_17389() {
                return 6;
            }
        };
    }

    /**
     * A lead item goes to interactWithLead; an empty hand while sneaking opens her inventory for
     * the owner only; an empty hand otherwise opens the interaction menu; anything else passes
     * with field_5811.
     */
    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        class_1799 handStack = player.method_5998(hand);
        if (handStack.method_31574(class_1802.field_8719)) {
            return interactWithLead(player, handStack);
        }

        if (handStack.method_7960() && player.method_5715()) {
            // The client returns field_5812 at once and leaves the decision to the server.
            if (method_37908().method_8608()) {
                return class_1269.field_5812;
            }

            if (player instanceof class_3222 serverPlayer) {
                if (!isOwnedBy(player.method_5667())) {
                    player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough to open her inventory yet."), true);
                    return class_1269.field_52422;
                }

                openInventoryFor(serverPlayer);
                return class_1269.field_52422;
            }

            return class_1269.field_52422;
        }

        if (handStack.method_7960()) {
            if (method_37908().method_8608()) {
                return class_1269.field_5812;
            }

            if (player instanceof class_3222 serverPlayer) {
                InteractionHandler.openMenuFor(serverPlayer, this);
                return class_1269.field_52422;
            }

            return class_1269.field_52422;
        }

        return class_1269.field_5811;
    }

    /**
     * Owner-only toggle: a carry already running stops and drops her beside the player, otherwise
     * consent is requested.
     */
    private class_1269 toggleShoulderCarry(class_1657 player) {
        if (method_37908().method_8608()) {
            return class_1269.field_5812;
        }

        if (player instanceof class_3222 serverPlayer) {
            if (ownerUuid == null) {
                player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for that yet."), true);
                return class_1269.field_52422;
            }
            if (!isOwnedBy(player.method_5667())) {
                player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can carry her."), true);
                return class_1269.field_52422;
            }

            if (isShoulderCarried()) {
                stopShoulderCarry(serverPlayer, true);
                return class_1269.field_52422;
            }

            requestShoulderCarry(serverPlayer);
            return class_1269.field_52422;
        }

        return class_1269.field_52422;
    }

    /**
     * Asks for consent asynchronously; returns true when the question was sent, not when she
     * agreed.
     */
    public boolean requestShoulderCarry(class_3222 player) {
        if (method_37908().method_8608() || player == null) {
            return false;
        }
        if (!canStartShoulderCarry(player, true)) {
            return false;
        }
        if (shoulderCarryConsentPending) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " is still deciding if she wants to be carried."), true);
            return false;
        }

        shoulderCarryConsentPending = true;
        rememberCompanionEvent("SHOULDER_CARRY_REQUESTED", "The player asked for permission to carry the companion on their shoulders.");
        player.method_7353(class_2561.method_43470("You ask " + method_5476().getString() + " if you can carry her."), true);

        // The answer may come later, so the callback clears the pending flag first and silently
        // drops the answer when either side died, changed world or lost ownership.
        AffectionConsentService.request(player, this, AffectionConsentService.AffectionKind.SHOULDER_CARRY, decision -> {
            shoulderCarryConsentPending = false;
            if (!method_5805()
                    || !player.method_5805()
                    || player.method_51469() != method_37908()
                    || !isOwnedBy(player.method_5667())) {
                return;
            }
            sendCompanionConsentMessage(player, decision.message());
            if (decision.accepted()) {
                startShoulderCarry(player);
            }
        });
        return true;
    }

    /**
     * Carrying still checks ownership and distance on its own, as it is also called from the
     * consent callback.
     */
    public boolean startShoulderCarry(class_3222 player) {
        if (method_37908().method_8608() || !method_5805()) {
            return false;
        }
        if (ownerUuid == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for that yet."), true);
            return false;
        }
        if (!canStartShoulderCarry(player, true)) {
            return false;
        }

        shoulderCarryConsentPending = false;
        if (isBedCuddlingWith(player)) {
            stopBedCuddle();
        }
        // Cuddle, paired emotes, emote, navigation and hand hold all end before the carry id is
        // set.
        PairedEmoteLock.stopForPlayer(player);
        stopEmote();
        actionController.enterHandholdControl();
        method_5942().method_6340();
        clearHandHolding(player, "The player let go of the companion's hand to carry her on their shoulders.", false);
        // Lifting her drops any leash and forgets the choker flag.
        if (method_60953()) {
            method_65894();
            chokerKnownAttached = false;
        }
        // method_5875 and field_5960 are set true and air refilled; tickAttachmentPhysicsGuard
        // skips resetting them while she is carried.
        method_5875(true);
        field_5960 = true;
        method_5855(method_5748());
        // The carry id is set before updateShoulderSwimCarryPose and moveToShoulder, both of which
        // first check that she is carried.
        method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, player.method_5628());
        updateShoulderSwimCarryPose(player);
        moveToShoulder(player);
        rememberCompanionEvent("SHOULDER_CARRY_STARTED", "The player picked the companion up onto their shoulders.");
        player.method_7353(class_2561.method_43470("You lift " + method_5476().getString() + " onto your shoulders."), true);
        PassiveReactionService.shoulderCarryStarted(this);
        return true;
    }

    /**
     * Same player already carrying returns true, so a repeat start succeeds; notify chooses
     * whether refusals are sent as messages.
     */
    private boolean canStartShoulderCarry(class_3222 player, boolean notify) {
        if (player == null || !method_5805()) {
            return false;
        }
        if (ownerUuid == null) {
            if (notify) {
                player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for that yet."), true);
            }
            return false;
        }
        if (!isOwnedBy(player.method_5667())) {
            if (notify) {
                player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can carry her."), true);
            }
            return false;
        }
        if (isShoulderCarried()) {
            if (getShoulderCarryOwnerId() == player.method_5628()) {
                return true;
            }
            if (notify) {
                player.method_7353(class_2561.method_43470(method_5476().getString() + " is already being carried by someone else."), true);
            }
            return false;
        }
        if (player.method_51469() != method_37908()) {
            if (notify) {
                player.method_7353(class_2561.method_43470(method_5476().getString() + " is not in the same world."), true);
            }
            return false;
        }
        // Squared distance against 3 blocks.
        if (method_5858(player) > SHOULDER_CARRY_START_DISTANCE_SQUARED) {
            if (notify) {
                player.method_7353(class_2561.method_43470(method_5476().getString() + " is too far away to pick up."), true);
            }
            return false;
        }
        return true;
    }

    public boolean stopShoulderCarry(class_3222 player, boolean moveBesidePlayer) {
        if (!isShoulderCarried()) {
            return false;
        }

        // Clearing the id first makes isShoulderCarried false for everything that follows,
        // including exitHandholdControl.
        method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, -1);
        shoulderSwimCarryGraceTicks = 0;
        setShoulderSwimCarryPose(false);
        actionController.exitHandholdControl(false);
        setHandholdMotionState(0.0, 0.0, 0.0, false);
        method_5875(false);
        field_5960 = false;
        // All attachment physics are undone: flags off, method_5977(false), path stopped, velocity
        // and field_6017 zeroed, and air refilled.
        method_5977(false);
        method_5942().method_6340();
        method_18799(class_243.field_1353);
        field_6017 = 0.0;
        method_5855(method_5748());
        field_6007 = true;

        // When moving her beside the player she faces back toward them at their yaw plus 180°,
        // with every rotation field set alike so she does not visibly spin.
        if (moveBesidePlayer && player != null && player.method_51469() == method_37908()) {
            class_243 dropPos = findShoulderDropPos(player);
            float yaw = player.method_43078() + 180.0f;
            method_5808(dropPos.field_1352, dropPos.field_1351, dropPos.field_1350, yaw, 0.0f);
            method_36456(yaw);
            method_5636(yaw);
            method_5847(yaw);
            method_36457(0.0f);
            field_5982 = yaw;
            field_6220 = yaw;
            field_6259 = yaw;
            field_6004 = 0.0f;
        }

        rememberCompanionEvent("SHOULDER_CARRY_STOPPED", "The player put the companion back down.");
        if (player != null) {
            player.method_7353(class_2561.method_43470("You put " + method_5476().getString() + " down."), true);
        }
        PassiveReactionService.shoulderCarryStopped(this);
        return true;
    }

    /**
     * Owner-only; a lead already on this player is reconnected, any other lead refuses, and she
     * must carry a lead to start walking over.
     */
    public boolean requestPlayerLead(class_3222 player) {
        if (method_37908().method_8608() || player == null || !method_5805()) {
            return false;
        }
        if (ownerUuid == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for that yet."), true);
            return false;
        }
        if (!isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can ask her to lead them."), true);
            return false;
        }
        // An attached or paused lead on this player is restored at once without using another
        // lead.
        if (isPlayerLeadAttachedTo(player)) {
            playerLeadOwnerUuid = player.method_5667();
            method_5841().method_12778(PLAYER_LEAD_OWNER_ID, player.method_5628());
            player.method_7353(class_2561.method_43470(method_5476().getString() + " already has a lead on you."), true);
            return true;
        }
        if (getPlayerLeadOwnerId() >= 0 || playerLeadOwnerUuid != null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " already has a lead attached."), true);
            return false;
        }

        InventorySlot leadSlot = findLeadSlot();
        if (leadSlot == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " needs a lead in her inventory first."), true);
            return false;
        }

        // Her action, hand hold, carry and any leash on her end before the pending state begins.
        actionController.stop();
        if (isHoldingHands()) {
            releaseHandHolding(player, HoldBreakReason.AI_OVERRIDE, false);
        }
        if (isShoulderCarried()) {
            stopShoulderCarry(player, true);
        }
        if (method_60953()) {
            method_65894();
            chokerKnownAttached = false;
        }

        playerLeadAttachPending = true;
        playerLeadOwnerUuid = null;
        playerLeadRepathTicks = 0;
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
        rememberCompanionEvent("PLAYER_LEAD_REQUESTED", "The companion started walking up to put a lead/choker on the player.");
        player.method_7353(class_2561.method_43470(method_5476().getString() + " starts walking over with a lead."), true);
        return true;
    }

    public boolean releasePlayerLead(class_3222 player, boolean returnLeadToCompanion) {
        if (method_37908().method_8608()) {
            return false;
        }
        // A player who is not the owner cannot release it; a null player skips that check.
        if (player != null && ownerUuid != null && !isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can release this lead."), true);
            return false;
        }

        // The lead's state is captured before everything is reset, and false is returned when
        // there was nothing to release.
        boolean wasActive = getPlayerLeadOwnerId() >= 0 || playerLeadOwnerUuid != null;
        boolean wasPending = playerLeadAttachPending;
        playerLeadAttachPending = false;
        playerLeadOwnerUuid = null;
        playerLeadRepathTicks = 0;
        playerLeadPullAlertCooldownTicks = 0;
        playerLeadWasInsideSoftRange = true;
        escapeAttempts.clearComplianceWindow();
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
        method_5942().method_6340();
        actionController.pathBackend().stop(this);

        if (!wasActive && !wasPending) {
            return false;
        }
        // Only an attached lead, one actually taken from her inventory, is given back; a cancelled
        // walk-up returns nothing.
        if (returnLeadToCompanion && wasActive && method_37908() instanceof class_3218 world) {
            // Her own lead coming back is no gift from the player.
            runWithoutInventoryReactions(() -> {
                class_1799 leftover = backpackInventory.addStack(new class_1799(class_1802.field_8719));
                if (!leftover.method_7960()) {
                    method_5775(world, leftover);
                }
                return true;
            });
        }
        rememberCompanionEvent("PLAYER_LEAD_RELEASED", "The companion released the lead/choker from the player.");
        if (player != null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " releases the lead from you."), true);
        }
        return true;
    }

    public String playerLeadStatus(class_3222 player) {
        if (isPlayerLeadAttachedTo(player)) {
            if (getPlayerLeadOwnerId() != player.method_5628()) {
                return method_5476().getString() + " still has the lead on you and is reconnecting it.";
            }
            // Distance is the square root of the squared distance, e.g. a squared distance of
            // 20.25 is shown as 4.5.
            double distance = Math.sqrt(method_5858(player));
            // The pull threshold shown is PLAYER_LEAD_SOFT_DISTANCE; distance is the square root of
            // the squared distance.
            return String.format(Locale.ROOT, "%s has you on a lead. Distance %.1f blocks; pull starts after %.1f.",
                    method_5476().getString(), distance, PLAYER_LEAD_SOFT_DISTANCE);
        }
        if (playerLeadAttachPending) {
            return method_5476().getString() + " is walking up to put the lead on you.";
        }
        return method_5476().getString() + " does not have a lead on you.";
    }

	/**
	 * Same gates as requestHandHolding, but starting skips consent and goes through
	 * startPhysicalHandHolding with the stored hand preference.
	 */
	private class_1269 toggleHandHolding(class_1657 player) {
		if (method_37908().method_8608()) {
			return class_1269.field_5812;
		}

		// With hand holding switched off in config, any current hold is cleared and the player is
		// told.
		if (!CoreCompaionMod.config().handHoldingEnabled()) {
			if (isHoldingHands()) {
				clearHandHolding();
			}
			player.method_7353(class_2561.method_43470("Hand holding is disabled in CoreCompanion config."), true);
			return class_1269.field_52422;
		}

		if (ownerUuid == null) {
			player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for that yet."), true);
			return class_1269.field_52422;
		}

		if (!isOwnedBy(player.method_5667())) {
			player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can hold hands with her."), true);
			return class_1269.field_52422;
		}

		if (isHoldingHands()) {
			clearHandHolding(player instanceof class_3222 serverPlayer ? serverPlayer : getOwner(), "The player just let go of the companion's hand.", true);
			player.method_7353(class_2561.method_43470("You let go of " + method_5476().getString() + "'s hand."), true);
			return class_1269.field_52422;
		}

		if (player instanceof class_3222 serverPlayer) {
			startPhysicalHandHolding(serverPlayer, getPersistentLeftHandPreference());
			return class_1269.field_52422;
		}

		return class_1269.field_52422;
	}

	/**
	 * Owner-only and server-only; a second request by the holder lets go, and otherwise consent is
	 * asked through AffectionConsentService.
	 */
	public class_1269 requestHandHolding(class_3222 player, boolean preferLeftHand) {
		if (method_37908().method_8608()) {
			return class_1269.field_5812;
		}
		if (!CoreCompaionMod.config().handHoldingEnabled()) {
			if (isHoldingHands()) {
				clearHandHolding();
			}
			player.method_7353(class_2561.method_43470("Hand holding is disabled in CoreCompanion config."), true);
			return class_1269.field_52422;
		}
		if (ownerUuid == null) {
			player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for that yet."), true);
			return class_1269.field_52422;
		}
		if (!isOwnedBy(player.method_5667())) {
			player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can hold hands with her."), true);
			return class_1269.field_52422;
		}
		if (isHoldingHands()) {
			if (getHandHoldingOwnerId() == player.method_5628()) {
				releaseHandHolding(player, HoldBreakReason.USER, true);
				player.method_7353(class_2561.method_43470("You let go of " + method_5476().getString() + "'s hand."), true);
			} else {
				player.method_7353(class_2561.method_43470(method_5476().getString() + " is already holding someone else's hand."), true);
			}
			return class_1269.field_52422;
		}
		if (handHoldingConsentPending) {
			player.method_7353(class_2561.method_43470(method_5476().getString() + " is still thinking about it."), true);
			return class_1269.field_52422;
		}
		handHoldingConsentPending = true;
		player.method_7353(class_2561.method_43470("You ask " + method_5476().getString() + " to hold hands."), true);
		// The callback clears the pending flag and re-checks that both are alive and still owner
		// and owned before starting.
		AffectionConsentService.request(player, this, AffectionConsentService.AffectionKind.HAND_HOLDING, decision -> {
			handHoldingConsentPending = false;
			if (!method_5805() || !player.method_5805() || !isOwnedBy(player.method_5667())) {
				return;
			}
			sendCompanionConsentMessage(player, decision.message());
			if (decision.accepted()) {
				startHandHolding(player, preferLeftHand);
			}
		});
		return class_1269.field_52422;
	}

	public boolean releaseHandHolding(class_3222 player, HoldBreakReason reason, boolean react) {
		if (method_37908().method_8608()) {
			return false;
		}
		// Not holding still sends the hand-hold state, so a client showing a stale hold gets
		// corrected.
		if (!isHoldingHands()) {
			CoreCompaionNetworking.sendHandholdState(this);
			return false;
		}
		if (player != null && !isOwnedBy(player.method_5667())) {
			player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can let go."), true);
			return false;
		}
		// A null player falls back to the current owner, who may also be null.
		class_3222 owner = player == null ? getOwner() : player;
		breakHandhold(reason, owner, handholdBreakDetail(reason), react);
		return true;
	}

	public boolean startAiHandholding(class_3222 player, Boolean preferLeftHand, String detail) {
		if (method_37908().method_8608() || player == null) {
			return false;
		}
		// A null preference uses the stored attachment preference.
		boolean leftHand = preferLeftHand == null ? getPersistentLeftHandPreference() : preferLeftHand;
		startHandHolding(player, leftHand);
		if (isHoldingHands() && detail != null && !detail.isBlank()) {
			rememberCompanionEvent("HAND_HOLDING_STARTED", detail);
		}
		// True only if a hold now exists with this player.
		return isHoldingHands() && getHandHoldingOwnerId() == player.method_5628();
	}

	public boolean releaseAiHandholding(class_3222 player, HoldBreakReason reason, String detail) {
		if (method_37908().method_8608() || !isHoldingHands()) {
			return false;
		}
		breakHandhold(reason == null ? HoldBreakReason.AI_OVERRIDE : reason, player, detail, true);
		// True when no hold remains after the break.
		return !isHoldingHands();
	}

	/**
	 * Skips consent but checks config, ownership and canStartHandhold; already holding returns
	 * whether this player is the holder.
	 */
	public boolean startPhysicalHandHolding(class_3222 player, boolean preferLeftHand) {
		if (method_37908().method_8608() || player == null) {
			return false;
		}
		if (!CoreCompaionMod.config().handHoldingEnabled()) {
			player.method_7353(class_2561.method_43470("Hand holding is disabled in CoreCompanion config."), true);
			return false;
		}
		if (ownerUuid == null) {
			player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for that yet."), true);
			return false;
		}
		if (!isOwnedBy(player.method_5667())) {
			player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can hold hands with her."), true);
			return false;
		}
		if (isHoldingHands()) {
			return getHandHoldingOwnerId() == player.method_5628();
		}
		if (!canStartHandhold(player)) {
			player.method_7353(class_2561.method_43470(method_5476().getString() + " can't hold hands safely from here."), true);
			return false;
		}
		handHoldingConsentPending = false;
		return startHandHolding(player, preferLeftHand);
	}

	private boolean startHandHolding(class_3222 player) {
		return startHandHolding(player, getPersistentLeftHandPreference());
	}

	/**
	 * Resets every hand-hold field, writes the new holder, and starts in ATTACHING at contact mode
	 * CONTACT.
	 */
	private boolean startHandHolding(class_3222 player, boolean preferLeftHand) {
		if (!CoreCompaionMod.config().handHoldingEnabled()) {
			return false;
		}
		if (isHoldingHands() || !isOwnedBy(player.method_5667())) {
			return false;
		}

		if (isShoulderCarried()) {
			stopShoulderCarry(player, true);
		}
		actionController.enterHandholdControl();
		method_5942().method_6340();
		method_5875(false);
		field_5960 = false;
		// The hand choice is stored as an attachment, so later holds and loading use it.
		setPersistentLeftHandPreference(preferLeftHand);
		method_5841().method_12778(HAND_HOLDING_OWNER_ID, player.method_5628());
		method_5841().method_12778(HAND_HOLD_LEFT_HAND, preferLeftHand);
		method_5841().method_12778(HAND_HOLD_TENSION, 0.0f);
		method_5841().method_12778(HAND_HOLD_RECOVERING, false);
		setHandholdMotionState(0.0, 0.0, 0.0, false);
		method_5841().method_12778(HAND_HOLD_BREAK_REASON, HoldBreakReason.USER.ordinal());
		// Seeding both yaws with the owner's yaw avoids a turn-rate spike on the first update.
		smoothedHandholdYaw = player.method_43078();
		prevOwnerBodyYaw = player.method_43078();
		dragErrorTicks = 0;
		dragCalmTicks = 0;
		reacquireTicksRemaining = 0;
		method_5841().method_12778(HAND_HOLD_CONTACT_MODE, CONTACT_MODE_CONTACT);
		method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, 0.0f);
		setHandholdPhase(HoldPhase.ATTACHING);
		ensurePersistentHandholdPreferences();
		setPersistentHandholdOwner(player.method_5667());
		rememberCompanionEvent("HAND_HOLDING_STARTED", "The player started holding the companion's hand.");
		player.method_7353(class_2561.method_43470("You hold " + method_5476().getString() + "'s hand."), true);
		PassiveReactionService.handHoldingStarted(this);
		CoreCompaionNetworking.sendHandholdState(this);
		return true;
	}

	private void spawnKissHearts(class_3218 world, class_3222 player) {
		// Particle counts scale with the intensity config: each burst has max(1, round(base ×
		// intensity / 50)) hearts, so base 6 at intensity 100 gives 12, and intensity 0 or below
		// skips hearts altogether.
		int intensity = CoreCompaionMod.config().affectionIntensityValue();
		if (intensity <= 0) {
			return;
		}
		double companionHeartY = method_23318() + method_17682() + 0.25;
		double playerHeartY = player.method_23318() + player.method_17682() + 0.25;
		double middleX = (method_23317() + player.method_23317()) * 0.5;
		double middleY = Math.max(companionHeartY, playerHeartY) + 0.1;
		double middleZ = (method_23321() + player.method_23321()) * 0.5;
		world.method_65096(class_2398.field_11201, method_23317(), companionHeartY, method_23321(), affectionParticleCount(6, intensity), 0.28, 0.25, 0.28, 0.03);
		world.method_65096(class_2398.field_11201, player.method_23317(), playerHeartY, player.method_23321(), affectionParticleCount(4, intensity), 0.22, 0.2, 0.22, 0.02);
		world.method_65096(class_2398.field_11201, middleX, middleY, middleZ, affectionParticleCount(3, intensity), 0.12, 0.12, 0.12, 0.015);
	}

	/**
	 * Clips a choker lead onto her when the owner uses a lead item on her.
	 */
	private class_1269 interactWithLead(class_1657 player, class_1799 handStack) {
		if (method_37908().method_8608()) {
			return class_1269.field_5812;
		}
		if (!(player instanceof class_3222)) {
			return class_1269.field_52422;
		}
		// If method_71002 is false for this player the interaction passes, leaving the item to
		// other handling.
		if (!method_71002(player)) {
			return class_1269.field_5811;
		}
		if (!isOwnedBy(player.method_5667())) {
			player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for a choker yet."), true);
			return class_1269.field_52422;
		}
		// Stay and actions end first so she can be led.
		setStaying(false);
		actionController.stop();
		method_60964(player, true);
		chokerKnownAttached = true;
		rememberCompanionEvent("CHOKER_ATTACHED", "The player attached a lead/choker and is currently leading the companion.");
		// One lead is used from the hand unless player.method_31549().field_7477 is set.
		if (!player.method_31549().field_7477) {
			handStack.method_7934(1);
		}
		player.method_7353(class_2561.method_43470("You put a choker on " + method_5476().getString() + "."), true);
		return class_1269.field_52422;
	}

	/**
	 * Writes only values that differ from their defaults; the emote is saved only for "sit", with
	 * -1 for a persistent emote and at least 1 remaining tick otherwise.
	 */
	@Override
	protected void method_5652(class_11372 view) {
		super.method_5652(view);
		if (ownerUuid != null) {
			view.method_71469("Owner", ownerUuid.toString());
		}
		if (villageSpawned) {
			view.method_71472("VillageSpawned", true);
		}
		if (villageMet) {
			view.method_71472("VillageMet", true);
		}
		if (villageRole != null && !villageRole.isBlank()) {
			view.method_71469("VillageRole", villageRole);
		}
		String skinVariant = getSkinVariant();
		if (!skinVariant.isBlank()) {
			view.method_71469("SkinVariant", skinVariant);
		}
		view.method_71465("CompanionHunger", getCompanionHunger());
		view.method_71469("CatExpression", getCatExpression().serializedName());
		view.method_71472("ChokerAttached", chokerKnownAttached);
		if (isStaying()) {
			view.method_71472("Staying", true);
		}
		if (isEmoting() && "sit".equals(getEmoteId())) {
			view.method_71469("EmoteId", getEmoteId());
			view.method_71465("EmoteRemainingTicks", emoteEndTick < 0L ? -1 : Math.max(1, (int) (emoteEndTick - method_37908().method_8510())));
		}
		// A live lead without a stored UUID is saved under the UUID of the player holding the live
		// id.
		UUID savedPlayerLeadOwner = playerLeadOwnerUuid;
		if (savedPlayerLeadOwner == null && getPlayerLeadOwnerId() >= 0) {
			class_3222 playerLeadTarget = playerLeadTarget(getOwner(), getPlayerLeadOwnerId());
			if (playerLeadTarget != null) {
				savedPlayerLeadOwner = playerLeadTarget.method_5667();
			}
		}
		if (savedPlayerLeadOwner != null) {
			view.method_71469("PlayerLeadOwner", savedPlayerLeadOwner.toString());
		}
		// Her inventory intents are written before the two item lists.
		CompanionInventoryIntentService.write(this, view);
		class_1262.method_5426(view.method_71461("Backpack"), backpackInventory.getHeldStacks());
		class_1262.method_5426(view.method_71461("Equipment"), equipmentInventory.getHeldStacks());
	}

	@Override
	protected void method_5749(class_11368 view) {
		// Reads ownership, village flags and lead owner, then clears every live interaction id,
		// restores hunger, stay and emote, and finally loads items.
		super.method_5749(view);
		view.method_71441("Owner").ifPresent(owner -> {
			try {
				// A malformed owner string leaves her unowned rather than failing the load.
				assignOwnerUuid(UUID.fromString(owner));
			} catch (IllegalArgumentException ignored) {
				assignOwnerUuid(null);
			}
		});
		villageSpawned = view.method_71433("VillageSpawned", false);
		villageMet = view.method_71433("VillageMet", false);
		setVillageRole(view.method_71441("VillageRole").orElse(""));
		setSkinVariant(view.method_71441("SkinVariant").orElse(""));
		playerLeadOwnerUuid = null;
		view.method_71441("PlayerLeadOwner").ifPresent(playerLeadOwner -> {
			try {
				playerLeadOwnerUuid = UUID.fromString(playerLeadOwner);
			} catch (IllegalArgumentException ignored) {
				playerLeadOwnerUuid = null;
			}
		});
		// Entity ids do not survive reloading, so the three holder ids go to -1 and the hand hold
		// starts in phase NONE.
		method_5841().method_12778(HAND_HOLDING_OWNER_ID, -1);
		method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, -1);
		method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
		method_5841().method_12778(HAND_HOLD_PHASE, HoldPhase.NONE.ordinal());
		method_5841().method_12778(HAND_HOLD_BREAK_REASON, HoldBreakReason.INVALID_OWNER.ordinal());
		method_5841().method_12778(HAND_HOLD_TENSION, 0.0f);
		method_5841().method_12778(HAND_HOLD_RECOVERING, false);
		method_5841().method_12778(HAND_HOLD_LEFT_HAND, getPersistentLeftHandPreference());
		setHandholdMotionState(0.0, 0.0, 0.0, false);
		villageSleepBedPos = null;
		villageSleepSearchCooldownTicks = 0;
		setCompanionHunger(view.method_71439("CompanionHunger").orElse(MAX_COMPANION_HUNGER));
		staying = view.method_71433("Staying", false);
		// A negative remaining tick count means the emote has no end.
		String savedEmoteId = view.method_71441("EmoteId").orElse("");
		int savedEmoteTicks = view.method_71439("EmoteRemainingTicks").orElse(0);
		// A negative count restores a persistent emote, a positive one ends that many ticks after
		// the current time, and 0 or a missing id clears it.
		if (!savedEmoteId.isEmpty() && savedEmoteTicks < 0) {
			setEmoteId(savedEmoteId);
			emoteEndTick = -1L;
		} else if (!savedEmoteId.isEmpty() && savedEmoteTicks > 0) {
			setEmoteId(savedEmoteId);
			emoteEndTick = method_37908().method_8510() + savedEmoteTicks;
		} else {
			setEmoteId("");
			emoteEndTick = -1L;
		}
		// A staying companion always resumes sitting.
		if (staying && !STAYING_EMOTE_ID.equals(getEmoteId())) {
			setEmoteId(STAYING_EMOTE_ID);
			emoteEndTick = -1L;
		}
		chokerKnownAttached = view.method_71433("ChokerAttached", false);
		setBedCuddleMode(BedCuddleMode.NORMAL);
		handholdPhaseTicks = 0;
		handholdRecoveryTicks = 0;
		playerLeadAttachPending = false;
		playerLeadRepathTicks = 0;
		method_5875(false);
		field_5960 = false;
		// An unknown expression name leaves the current expression unchanged.
		CompanionExpression.parse(view.method_71441("CatExpression").orElse("neutral")).ifPresent(this::setCatExpression);
		CompanionInventoryIntentService.read(this, view);
		class_1262.method_5429(view.method_71434("Backpack"), backpackInventory.getHeldStacks());
		class_1262.method_5429(view.method_71434("Equipment"), equipmentInventory.getHeldStacks());
		// Items are mirrored onto the entity, then snapshotted, so loaded items never count as
		// received gifts.
		syncEquipmentStacks();
		updateInventorySnapshots();
	}

	@Override
	protected void method_16078(class_3218 world) {
		super.method_16078(world);
		for (class_1799 stack : backpackInventory.clearToList()) {
			if (!stack.method_7960()) {
				method_5775(world, stack);
			}
		}
		dropRecoveryKeepsake(world);
	}

	/**
	 * Drops a bonded companion spawn egg where an owned companion died and
	 * tells the owner, if online. Companions without an owner drop nothing.
	 */
	private void dropRecoveryKeepsake(class_3218 world) {
		if (getOwnerUuid() == null) {
			return;
		}
		method_5775(world, new class_1799(ModItems.BONDED_COMPANION_SPAWN_EGG));
		class_3222 owner = getOwner();
		if (owner != null) {
			owner.method_7353(class_2561.method_43470(method_5476().getString() + " has fallen. A keepsake egg dropped where she died — gather it to bring her back."), false);
		}
	}

	protected void method_6099(class_3218 world, class_1282 source, boolean causedByPlayer) {
		// Empties every equipment slot onto the ground, then mirrors the empty slots onto the
		// entity.
		for (class_1799 stack : equipmentInventory.clearToList()) {
			if (!stack.method_7960()) {
				method_5775(world, stack);
			}
		}
		syncEquipmentStacks();
	}

    /**
     * Snapshot of an inventory slot with a copy of its stack. The copy is taken at scan time, so
     * the live slot may differ by the time it is used; writes go through inventory and slot.
     */
    private record InventorySlot(class_1263 inventory, int slot, class_1799 stack) {}

    /**
     * Outcome of an eating request; a success carries a message naming the item, and a failure may
     * carry an empty message when a reaction already answered.
     */
    public record EatResult(boolean success, String message) {
        private static EatResult success(String message) {
            return new EatResult(true, message);
        }

        private static EatResult failure(String message) {
            return new EatResult(false, message);
        }
    }

    /**
     * Counts every cooldown down, checks armour, offhand and main hand every 100 updates, and
     * every 20 updates tries potion, retreat, eating, asking for food and guarding, stopping at
     * the first that acts.
     */
    private void tickSelfCare(class_3218 world) {
        if (selfCareCheckTicks > 0) {
            selfCareCheckTicks--;
        }
        if (foodCooldownTicks > 0) {
            foodCooldownTicks--;
        }
        if (potionCooldownTicks > 0) {
            potionCooldownTicks--;
        }
        if (armorCheckTicks > 0) {
            armorCheckTicks--;
        }
        if (foodRequestCooldownTicks > 0) {
            foodRequestCooldownTicks--;
        }
        if (retreatCooldownTicks > 0) {
            retreatCooldownTicks--;
        }
        if (autoGuardCooldownTicks > 0) {
            autoGuardCooldownTicks--;
        }

        if (armorCheckTicks <= 0) {
            armorCheckTicks = ARMOR_CHECK_INTERVAL_TICKS;
            autoEquipBestArmor();
            autoEquipSurvivalOffhand();
            // The main hand is left alone during a task or while eating, because eating occupies
            // that slot.
            if (!isBusyWithAction() && eatingProcess == null) {
                autoEquipBestMainHand();
            }
        }

        // Hunger decays even while she eats, so a finish always reads the newest value.
        tickCompanionHunger();
        if (eatingProcess != null) {
            return;
        }
        if (selfCareCheckTicks > 0) {
            return;
        }
        selfCareCheckTicks = SELF_CARE_CHECK_INTERVAL_TICKS;
        // No care while dead, carried, sleeping or cuddling; the 20-update timer was still
        // reloaded.
        if (!method_5805() || isShoulderCarried() || method_6113() || bedCuddleOwnerUuid != null) {
            return;
        }

        updateShieldStance(world);
        float maxHealth = method_6063();
        if (maxHealth <= 0.0F) {
            return;
        }
        float healthRatio = method_6032() / maxHealth;

        // Example: at 9 of 20 health the ratio 0.45 allows a potion, which also delays food by at
        // least 20 updates.
        if (healthRatio <= POTION_HEALTH_RATIO && potionCooldownTicks <= 0 && drinkHelpfulPotion(world)) {
            potionCooldownTicks = POTION_COOLDOWN_TICKS;
            foodCooldownTicks = Math.max(foodCooldownTicks, 20);
            return;
        }

        // The care mode's ratio is adjusted by the owner's mood, e.g. 0.30 becomes 0.42 while the
        // mood is "scared".
        float retreatHealthRatio = moodAdjustedRetreatRatio(
                CompanionCareModeService.retreatHealthRatio(this, RETREAT_HEALTH_RATIO)
        );
        if (healthRatio <= retreatHealthRatio && retreatCooldownTicks <= 0 && retreatFromNearbyThreats(world)) {
            retreatCooldownTicks = RETREAT_COOLDOWN_TICKS;
            return;
        }

        // Eats when health is 72% or less or hunger is 7 or less, if the food cooldown has run out
        // and food is carried.
        if ((healthRatio <= FOOD_HEALTH_RATIO || getCompanionHunger() <= HUNGER_EAT_THRESHOLD)
                && foodCooldownTicks <= 0 && eatBestFood(world)) {
            foodCooldownTicks = FOOD_COOLDOWN_TICKS;
            return;
        }
        // With no food at all she asks the owner, then waits 900 updates before asking again.
        if ((healthRatio <= FOOD_HEALTH_RATIO || getCompanionHunger() <= HUNGER_EAT_THRESHOLD)
                && foodRequestCooldownTicks <= 0 && findBestFoodSlot() == null) {
            requestFoodFromOwner(healthRatio <= FOOD_HEALTH_RATIO
                    ? "you are hurt and have no food in your backpack, so you are asking them for something to eat"
                    : "you are hungry and have no food in your backpack, so you are asking them for something to eat");
            foodRequestCooldownTicks = FOOD_REQUEST_COOLDOWN_TICKS;
        }
        tickAutoGuard(world);
    }

    /** Picks a guard behavior from bond and mood while staying out of the way of explicit tasks. */
    private void tickAutoGuard(class_3218 world) {
        class_3222 guardOwner = getOwner();
        // Explicit guarding comes from the care mode or a protective owner mood; bond guarding
        // needs at least FRIEND and the combat policy's permission.
        boolean explicitGuard = CompanionCareModeService.shouldAutoGuard(this) || isInProtectiveMood();
        RelationshipLevel guardBond = guardOwner == null
                ? null
                : InteractionRelationshipTracker.getLevel(guardOwner.method_5667());
        boolean bondGuard = guardBond != null
                && guardBond.isAtLeast(RelationshipLevel.FRIEND)
                && CompanionCombatPolicyService.allowsAutoDefend(this);
        if (!explicitGuard && !bondGuard) {
            return;
        }
        if (autoGuardCooldownTicks > 0 || isBusyWithAction() || staying) {
            return;
        }
        // Explicit guarding gives at least 14 blocks and bond adds its own radius, the larger
        // winning: explicit and CLOSE gives max(14, 16) = 16.
        int guardRadius = Math.max(explicitGuard ? 14 : 0, autoGuardBondRadius(guardBond));
        if (guardRadius <= 0 || !ownerHasNearbyThreats(world, guardRadius)) {
            return;
        }
        if (explicitGuard) {
            // Explicit guarding uses startDefend, bond guarding startTemporaryDefend.
            actionController.startDefend(guardRadius);
        } else {
            actionController.startTemporaryDefend(guardRadius);
        }
        autoGuardCooldownTicks = AUTO_GUARD_COOLDOWN_TICKS;
        setCatExpression(CompanionExpression.ALERT);
        rememberCompanionEvent("SELF_CARE_GUARD", "The companion moved to fight off hostiles threatening the player.");
    }

    private static int autoGuardBondRadius(RelationshipLevel bond) {
        // BONDED 20 blocks, CLOSE 16, FRIEND 12, and anything lower or null 0.
        if (bond == null) {
            return 0;
        }
        if (bond.isAtLeast(RelationshipLevel.BONDED)) {
            return 20;
        }
        if (bond.isAtLeast(RelationshipLevel.CLOSE)) {
            return 16;
        }
        if (bond.isAtLeast(RelationshipLevel.FRIEND)) {
            return 12;
        }
        return 0;
    }

    private void tickCompanionHunger() {
        // In creative mode hunger stays full and never decays.
        if (CoreCompaionMod.config().companionCreativeModeEnabled()) {
            if (getCompanionHunger() < MAX_COMPANION_HUNGER) {
                setCompanionHunger(MAX_COMPANION_HUNGER);
            }
            return;
        }
        if (hungerDecayTicks > 0) {
            hungerDecayTicks--;
            return;
        }
        // The timer reloads even when decay is skipped for sleep or carry, so such a period costs
        // no hunger.
        hungerDecayTicks = HUNGER_DECAY_INTERVAL_TICKS;
        if (!method_5805() || isShoulderCarried() || method_6113()) {
            return;
        }
        int nextHunger = getCompanionHunger() - 1;
        setCompanionHunger(nextHunger);
        // At 7 or below a hunger reaction is sent, saying whether she still carries food.
        if (nextHunger <= HUNGER_EAT_THRESHOLD) {
            PassiveReactionService.companionHungry(
                    this,
                    getCompanionHunger(),
                    MAX_COMPANION_HUNGER,
                    findBestFoodSlot() != null
            );
        }
    }

    private boolean eatBestFood(class_3218 world) {
        InventorySlot foodSlot = findBestFoodSlot();
        if (foodSlot == null) {
            return false;
        }
        return startEatingFoodSlot(world, foodSlot, null, false, 0, 0.0F).success();
    }

    private EatResult startEatingFoodSlot(
            class_3218 world,
            InventorySlot foodSlot,
            class_2960 preferredItemId,
            boolean playerRequested,
            int foodsEaten,
            float totalHealAmount
    ) {
        // Food data comes from the stack's class_9334.field_50075 component; a stack without it is
        // refused.
        class_4174 food = foodSlot.stack().method_58694(class_9334.field_50075);
        if (food == null) {
            return EatResult.failure("That item is not edible.");
        }

        float missingHealth = Math.max(0.0F, method_6063() - method_6032());
        // Healing is min(missing health, max(1, comp_2491 × 0.75 + comp_2492)); with values 6 and
        // 7.2 and 5 health missing that is min(5, 11.7) = 5.
        float healAmount = Math.min(missingHealth, Math.max(1.0F, food.comp_2491() * 0.75F + food.comp_2492()));
        // Refuses when full in both health and hunger; a player request may get an in-character
        // reaction instead, returned as a failure with an empty message.
        if (healAmount <= 0.0F && getCompanionHunger() >= MAX_COMPANION_HUNGER) {
            if (playerRequested) {
                boolean reactionQueued = PassiveReactionService.companionFullEatRequest(
                        this,
                        foodSlot.stack(),
                        getCompanionHunger(),
                        MAX_COMPANION_HUNGER
                );
                return reactionQueued
                        ? EatResult.failure("")
                        : EatResult.failure(method_5476().getString() + " is already full.");
            }
            return EatResult.failure(method_5476().getString() + " is already full.");
        }

        class_2960 itemId = class_7923.field_41178.method_10221(foodSlot.stack().method_7909());
        // The slot moves below are her own, so inventory reactions are suppressed until the
        // finally block.
        suppressInventoryReactions = true;
        class_1799 reservedFood;
        class_1799 restoreMainHand;
        try {
            // Copies the current main hand before removal, because the food may come from that
            // same slot.
            class_1799 previousMainHand = equipmentInventory.method_5438(EQUIPMENT_MAIN_HAND_SLOT).method_7972();
            reservedFood = foodSlot.inventory().method_5434(foodSlot.slot(), 1);
            if (reservedFood.method_7960()) {
                return EatResult.failure(method_5476().getString() + " could not reach the food item anymore.");
            }
            reservedFood = reservedFood.method_46651(1);
            // When the food came from the main-hand slot, what stays there after taking one item
            // is restored later instead of the original stack.
            restoreMainHand = foodSlot.inventory() == equipmentInventory && foodSlot.slot() == EQUIPMENT_MAIN_HAND_SLOT
                    ? equipmentInventory.method_5438(EQUIPMENT_MAIN_HAND_SLOT).method_7972()
                    : previousMainHand;
            // One food item goes into the main-hand slot so it shows in her hand while eating.
            equipmentInventory.method_5447(EQUIPMENT_MAIN_HAND_SLOT, reservedFood.method_7972());
        } finally {
            suppressInventoryReactions = false;
        }
        eatingProcess = new EatingProcess(
                foodSlot.inventory(),
                foodSlot.slot(),
                reservedFood,
                restoreMainHand,
                food,
                itemId,
                healAmount,
                preferredItemId,
                playerRequested
        );
        eatingProcess.foodsEaten = foodsEaten;
        eatingProcess.totalHealAmount = totalHealAmount;
        lastEatingResultSuccessful = true;
        lastEatingResultMessage = null;
        setEatingVisual(true, 0);
        method_6104(class_1268.field_5808);
        // Self-care checks wait at least the 48 eating updates.
        selfCareCheckTicks = Math.max(selfCareCheckTicks, EATING_TOTAL_TICKS);
        return EatResult.success(method_5476().getString() + " is eating " + itemId + ".");
    }

    private void tickEatingProcess(class_3218 world) {
        // Stops the process if she died, fell asleep, was lifted or started cuddling.
        EatingProcess process = eatingProcess;
        if (process == null) {
            return;
        }
        if (!method_5805() || method_6113() || isShoulderCarried() || bedCuddleOwnerUuid != null) {
            cancelEatingFood("interrupted");
            return;
        }
        process.ticks++;
        // A while loop, so a late update still plays every bite it passed; bites land at updates
        // 10, 24 and 38.
        while (process.bites < EATING_BITE_TICKS.length && process.ticks >= EATING_BITE_TICKS[process.bites]) {
            process.bites++;
            setEatingVisual(true, process.bites);
            playEatingBite(world, process);
        }
        // Finishes at update 48, ten after the last bite.
        if (process.ticks >= EATING_TOTAL_TICKS) {
            finishEatingProcess(world, process);
        }
    }

    private void playEatingBite(class_3218 world, EatingProcess process) {
        // Each bite swings the main hand, plays class_3417.field_20614 at a pitch between 0.92 and
        // 1.10, and sprays item particles of the reserved food at 0.78 of her height.
        method_6104(class_1268.field_5808);
        world.method_8465(
                null,
                method_23317(),
                method_23318(),
                method_23321(),
                class_3417.field_20614,
                class_3419.field_15254,
                0.42F,
                0.92F + method_59922().method_43057() * 0.18F,
                method_59922().method_43055()
        );
        world.method_65096(
                new class_2392(class_2398.field_11218, process.reservedFood),
                method_23317(),
                method_23318() + method_17682() * 0.78,
                method_23321(),
                5,
                0.12,
                0.08,
                0.12,
                0.025
        );
    }

    private void finishEatingProcess(class_3218 world, EatingProcess process) {
        // The process is cleared and the visual turned off before any inventory change, so
        // listeners see no eating in progress.
        eatingProcess = null;
        setEatingVisual(false, 0);
        // Use leftovers from the food are computed first and stored after the hand is restored, so
        // they never land in the main-hand slot.
        class_1799 remainder = consumeReservedFood(world, process);
        restoreMainHandAfterEating(process);
        storeEatingRemainder(process, world, remainder);

        // Counts this item and adds its healing to the running total for the chain.
        int foodsEaten = process.foodsEaten + 1;
        float totalHealAmount = process.totalHealAmount;
        if (process.healAmount > 0.0F) {
            method_6025(process.healAmount);
            totalHealAmount += process.healAmount;
        }
        // Hunger grows by the food's comp_2491 value, clamped to 20.
        setCompanionHunger(getCompanionHunger() + process.food.comp_2491());

        // The chain continues with the same preferred item, or the best food, while the next item
        // can still help health or hunger.
        InventorySlot nextFoodSlot = shouldContinueEatingAfter(process)
                ? findNextFoodSlot(process.preferredItemId)
                : null;
        if (nextFoodSlot != null) {
            EatResult nextResult = startEatingFoodSlot(
                    world,
                    nextFoodSlot,
                    process.preferredItemId,
                    process.playerRequested,
                    foodsEaten,
                    totalHealAmount
            );
            // A failed next start ends the chain and falls through to the normal finish below.
            if (nextResult.success()) {
                selfCareCheckTicks = Math.max(selfCareCheckTicks, EATING_TOTAL_TICKS);
                return;
            }
        }

        // After the chain the food cooldown starts and self-care waits at least 10 updates.
        foodCooldownTicks = FOOD_COOLDOWN_TICKS;
        selfCareCheckTicks = Math.max(selfCareCheckTicks, 10);
        world.method_65096(
                class_2398.field_11201,
                method_23317(),
                method_23318() + method_17682() + 0.2,
                method_23321(),
                3,
                0.25,
                0.2,
                0.25,
                0.02
        );
        rememberCompanionEvent("SELF_CARE_EAT", process.playerRequested
                ? "The companion ate " + eatingSummary(process, foodsEaten) + " because the player asked."
                : "The companion ate " + eatingSummary(process, foodsEaten) + " to recover health or hunger.");
        String recovery = totalHealAmount > 0.0F
                ? " and recovered " + String.format(Locale.ROOT, "%.1f", totalHealAmount) + " health"
                : "";
        lastEatingResultSuccessful = true;
        // The final message uses the chain totals, e.g. "ate 3 food items and recovered 6.0
        // health."
        lastEatingResultMessage = method_5476().getString()
                + " ate " + eatingSummary(process, foodsEaten) + recovery
                + ". Hunger is " + getCompanionHunger() + "/20.";
    }

    private boolean shouldContinueEatingAfter(EatingProcess process) {
        // Stops chaining when she can no longer eat, or when health and hunger are both full.
        if (!method_5805() || method_6113() || isShoulderCarried() || bedCuddleOwnerUuid != null) {
            return false;
        }
        if (getCompanionHunger() >= MAX_COMPANION_HUNGER
                && method_6032() >= method_6063() - 0.001F) {
            return false;
        }
        return true;
    }

    private InventorySlot findNextFoodSlot(class_2960 preferredItemId) {
        InventorySlot foodSlot = preferredItemId == null ? findBestFoodSlot() : findFoodSlot(preferredItemId);
        return foodSlot != null && canFoodImproveCurrentNeed(foodSlot.stack()) ? foodSlot : null;
    }

    /**
     * Only food that raises hunger helps once health is full.
     */
    private boolean canFoodImproveCurrentNeed(class_1799 stack) {
        class_4174 food = stack.method_58694(class_9334.field_50075);
        if (food == null) {
            return false;
        }
        return method_6032() < method_6063() - 0.001F
                || (getCompanionHunger() < MAX_COMPANION_HUNGER && food.comp_2491() > 0);
    }

    private String eatingSummary(EatingProcess process, int foodsEaten) {
        // One item names its id, several name the count with the preferred id or "food items".
        if (foodsEaten == 1) {
            return process.itemId.toString();
        }
        return process.preferredItemId == null
                ? foodsEaten + " food items"
                : foodsEaten + " " + process.preferredItemId;
    }

    /**
     * Only items with the class_9334.field_53964 component go through method_7910; the result
     * counts as leftover unless it equals the reserved item itself.
     */
    private class_1799 consumeReservedFood(class_3218 world, EatingProcess process) {
        class_1799 consumed = process.reservedFood.method_7972();
        if (consumed.method_58694(class_9334.field_53964) == null) {
            return class_1799.field_8037;
        }
        class_1799 remainder = consumed.method_7910(world, this);
        return class_1799.method_7973(remainder, process.reservedFood) ? class_1799.field_8037 : remainder;
    }

    private void restoreMainHandAfterEating(EatingProcess process) {
        suppressInventoryReactions = true;
        try {
            equipmentInventory.method_5447(EQUIPMENT_MAIN_HAND_SLOT, process.restoreMainHand.method_7972());
        } finally {
            suppressInventoryReactions = false;
        }
    }

    /**
     * Leftovers go back to the source slot when it is empty, top up a matching stack there, then
     * spill into the backpack, and any rest drops on the ground.
     */
    private void storeEatingRemainder(EatingProcess process, class_3218 world, class_1799 remainder) {
        if (remainder.method_7960()) {
            return;
        }
        suppressInventoryReactions = true;
        try {
            class_1799 current = process.sourceInventory.method_5438(process.sourceSlot);
            if (current.method_7960()) {
                process.sourceInventory.method_5447(process.sourceSlot, remainder);
                remainder = class_1799.field_8037;
            } else if (class_1799.method_31577(current, remainder)) {
                // Room is the smaller of the stack's own limit and the inventory's limit for that
                // stack, minus what it holds, e.g. min(64, 64) - 60 = 4.
                int space = Math.min(current.method_7914(), process.sourceInventory.method_58350(current)) - current.method_7947();
                if (space > 0) {
                    int moved = Math.min(space, remainder.method_7947());
                    current.method_7933(moved);
                    remainder.method_7934(moved);
                    process.sourceInventory.method_5431();
                }
            }
            if (!remainder.method_7960()) {
                remainder = backpackInventory.addStack(remainder);
            }
        } finally {
            suppressInventoryReactions = false;
        }
        if (!remainder.method_7960()) {
            method_5775(world, remainder);
        }
    }

    /**
     * Undoes a reservation the same way: empty source slot, matching stack, backpack, then ground.
     */
    private void returnReservedFood(EatingProcess process, class_3218 world) {
        class_1799 remaining = process.reservedFood.method_7972();
        suppressInventoryReactions = true;
        try {
            class_1799 current = process.sourceInventory.method_5438(process.sourceSlot);
            if (current.method_7960()) {
                process.sourceInventory.method_5447(process.sourceSlot, remaining);
                remaining = class_1799.field_8037;
            } else if (class_1799.method_31577(current, remaining)) {
                int space = Math.min(current.method_7914(), process.sourceInventory.method_58350(current)) - current.method_7947();
                if (space > 0) {
                    int moved = Math.min(space, remaining.method_7947());
                    current.method_7933(moved);
                    remaining.method_7934(moved);
                    process.sourceInventory.method_5431();
                }
            }
            if (!remaining.method_7960()) {
                remaining = backpackInventory.addStack(remaining);
            }
        } finally {
            suppressInventoryReactions = false;
        }
        if (!remaining.method_7960()) {
            method_5775(world, remaining);
        }
    }

    private void setEatingVisual(boolean eating, int biteIndex) {
        method_5841().method_12778(IS_EATING_FOOD, eating);
        // Bite index is clamped to 0..2 and reset to 0 when eating stops.
        method_5841().method_12778(EATING_BITE_INDEX, eating ? class_3532.method_15340(biteIndex, 0, EATING_BITE_TICKS.length - 1) : 0);
    }

    /**
     * Drinks the best-scoring potion, applies its effects to her, replaces it with the item
     * class_1802.field_8469 and swings the main hand.
     */
    private boolean drinkHelpfulPotion(class_3218 world) {
        InventorySlot potionSlot = findHelpfulPotionSlot();
        if (potionSlot == null) {
            return false;
        }
        class_1844 contents = potionSlot.stack().method_58694(class_9334.field_49651);
        if (contents == null || !contents.method_57405()) {
            return false;
        }
        String itemName = potionSlot.stack().method_7964().getString();
        contents.method_62839(this, 1.0F);
        consumeOneFromSlot(potionSlot, new class_1799(class_1802.field_8469), world);
        method_6104(class_1268.field_5808);
        world.method_65096(
                class_2398.field_11201,
                method_23317(),
                method_23318() + method_17682() + 0.2,
                method_23321(),
                4,
                0.25,
                0.2,
                0.25,
                0.02
        );
        rememberCompanionEvent("SELF_CARE_POTION", "The companion drank " + itemName + " to survive.");
        return true;
    }

    private InventorySlot findBestFoodSlot() {
        // Equipment slots are scanned before the backpack, and a later stack wins only with a
        // strictly higher score, so ties keep the first found.
        InventorySlot bestSlot = null;
        double bestScore = 0.0;
        for (int slot = 0; slot < equipmentInventory.method_5439(); slot++) {
            InventorySlot candidate = foodCandidate(equipmentInventory, slot);
            if (candidate == null) {
                continue;
            }
            double score = foodScore(candidate.stack());
            if (score > bestScore) {
                bestScore = score;
                bestSlot = candidate;
            }
        }
        for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
            InventorySlot candidate = foodCandidate(backpackInventory, slot);
            if (candidate == null) {
                continue;
            }
            double score = foodScore(candidate.stack());
            if (score > bestScore) {
                bestScore = score;
                bestSlot = candidate;
            }
        }
        return bestSlot;
    }

    private InventorySlot foodCandidate(class_1263 inventory, int slot) {
        class_1799 stack = inventory.method_5438(slot);
        // Skips empty stacks and stacks without food data, and returns a copy of the stack.
        return stack.method_7960() || stack.method_58694(class_9334.field_50075) == null
                ? null
                : new InventorySlot(inventory, slot, stack.method_7972());
    }

    /**
     * First stack with this item id, equipment before backpack, regardless of score.
     */
    private InventorySlot findFoodSlot(class_2960 itemId) {
        for (int slot = 0; slot < equipmentInventory.method_5439(); slot++) {
            InventorySlot candidate = foodCandidate(equipmentInventory, slot);
            if (candidate != null && class_7923.field_41178.method_10221(candidate.stack().method_7909()).equals(itemId)) {
                return candidate;
            }
        }
        for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
            InventorySlot candidate = foodCandidate(backpackInventory, slot);
            if (candidate != null && class_7923.field_41178.method_10221(candidate.stack().method_7909()).equals(itemId)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Score is comp_2491 + comp_2492, minus 8 when the consumable component's comp_3089 list is
     * not empty and minus 1.5 when comp_2493 is set, floored at 0.05; 4 + 2.4 = 6.4 with the
     * 8-point penalty gives 0.05.
     */
    private static double foodScore(class_1799 stack) {
        class_4174 food = stack.method_58694(class_9334.field_50075);
        if (food == null) {
            return 0.0;
        }
        double score = food.comp_2491() + food.comp_2492();
        class_10124 consumable = stack.method_58694(class_9334.field_53964);
        if (consumable != null && !consumable.comp_3089().isEmpty()) {
            score -= 8.0;
        }
        if (food.comp_2493()) {
            score -= 1.5;
        }
        return Math.max(0.05, score);
    }

    private InventorySlot findHelpfulPotionSlot() {
        InventorySlot bestSlot = null;
        double bestScore = 0.0;
        for (int slot = 0; slot < equipmentInventory.method_5439(); slot++) {
            InventorySlot candidate = potionCandidate(equipmentInventory, slot);
            if (candidate == null) {
                continue;
            }
            double score = potionScore(candidate.stack());
            if (score > bestScore) {
                bestScore = score;
                bestSlot = candidate;
            }
        }
        for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
            InventorySlot candidate = potionCandidate(backpackInventory, slot);
            if (candidate == null) {
                continue;
            }
            double score = potionScore(candidate.stack());
            if (score > bestScore) {
                bestScore = score;
                bestSlot = candidate;
            }
        }
        return bestSlot;
    }

    private InventorySlot potionCandidate(class_1263 inventory, int slot) {
        class_1799 stack = inventory.method_5438(slot);
        // Only stacks of the item class_1802.field_8574 that have contents and a positive score
        // qualify.
        if (stack.method_7960() || !stack.method_31574(class_1802.field_8574)) {
            return null;
        }
        class_1844 contents = stack.method_58694(class_9334.field_49651);
        if (contents == null || !contents.method_57405() || potionScore(stack) <= 0.0) {
            return null;
        }
        return new InventorySlot(inventory, slot, stack.method_7972());
    }

    /**
     * Scores each effect type: field_5915 gives 100 + 20 per amplifier level, so level 1 gives
     * 120; field_5924 gives 70 + 12 per level plus duration / 100 up to 20, so 900 at level 0
     * gives 79.
     */
    private static double potionScore(class_1799 stack) {
        class_1844 contents = stack.method_58694(class_9334.field_49651);
        if (contents == null || !contents.method_57405()) {
            return 0.0;
        }
        double score = 0.0;
        for (class_1293 effect : contents.method_57397()) {
            class_6880<class_1291> type = effect.method_5579();
            if (type.method_55838(class_1294.field_5915)) {
                score += 100.0 + effect.method_5578() * 20.0;
            } else if (type.method_55838(class_1294.field_5924)) {
                score += 70.0 + effect.method_5578() * 12.0 + Math.min(20.0, effect.method_5584() / 100.0);
            } else if (type.method_55838(class_1294.field_5907)) {
                score += 45.0 + effect.method_5578() * 8.0;
            } else if (type.method_55838(class_1294.field_5918)) {
                score += 25.0;
            } else if (type.method_55838(class_1294.field_5898) || type.method_55838(class_1294.field_5914)) {
                score += 35.0 + effect.method_5578() * 8.0;
            }
        }
        return score;
    }

    /**
     * Works on the live stack rather than the snapshot copy; an emptied slot is set to
     * class_1799.field_8037, otherwise the change is reported through method_5431.
     */
    private void consumeOneFromSlot(InventorySlot inventorySlot, class_1799 remainder, class_3218 level) {
        class_1799 liveStack = inventorySlot.inventory().method_5438(inventorySlot.slot());
        if (liveStack.method_7960()) {
            return;
        }
        liveStack.method_7934(1);
        if (liveStack.method_7960()) {
            inventorySlot.inventory().method_5447(inventorySlot.slot(), class_1799.field_8037);
        } else {
            inventorySlot.inventory().method_5431();
        }
        // The container left behind goes into the backpack or drops when it does not fit.
        if (!remainder.method_7960()) {
            class_1799 leftover = this.backpackInventory.addStack(remainder);
            if (!leftover.method_7960()) {
                this.method_5775(level, leftover);
            }
        }
    }

    /**
     * For each of the four armour slots, swaps in the best-scoring backpack piece and puts the old
     * piece where the new one was.
     */
    private void autoEquipBestArmor() {
        for (class_1304 slot : new class_1304[]{
                class_1304.field_6169,
                class_1304.field_6174,
                class_1304.field_6172,
                class_1304.field_6166}) {
            int equipmentIndex = equipmentIndex(slot);
            if (equipmentIndex < 0) continue;
            class_1799 current = this.equipmentInventory.method_5438(equipmentIndex);
            double currentScore = CompanionEquipmentScoring.armorScore(current, slot);
            InventorySlot bestArmor = findBetterArmor(slot, currentScore);
            if (bestArmor == null) continue;
            class_1799 replacement = bestArmor.stack().method_7972();
            class_1799 previous = current.method_7972();
            this.equipmentInventory.method_5447(equipmentIndex, replacement);
            bestArmor.inventory().method_5447(bestArmor.slot(), previous);
            this.rememberCompanionEvent(
                    "SELF_CARE_ARMOR",
                    "The companion equipped " + replacement.method_7964().getString() + " for protection."
            );
        }
    }

    /**
     * Offhand priority: the item class_1802.field_8288 first, then class_1802.field_8255; a
     * field_8288 already in the offhand is left alone, and field_8255 is looked for only when none
     * is in the backpack.
     */
    private void autoEquipSurvivalOffhand() {
        int offhandIndex = equipmentIndex(class_1304.field_6171);
        if (offhandIndex < 0) {
            return;
        }
        class_1799 offhand = this.equipmentInventory.method_5438(offhandIndex);
        if (offhand.method_31574(class_1802.field_8288)) {
            return;
        }
        InventorySlot totem = this.findBackpackItem(class_1802.field_8288);
        if (totem != null) {
            this.moveIntoOffhand(offhandIndex, totem);
            this.rememberCompanionEvent(
                    "SELF_CARE_TOTEM",
                    "The companion readied a Totem of Undying in case she is struck down."
            );
            return;
        }
        if (offhand.method_31574(class_1802.field_8255)) {
            return;
        }
        InventorySlot shield = this.findBackpackItem(class_1802.field_8255);
        if (shield != null) {
            this.moveIntoOffhand(offhandIndex, shield);
            this.rememberCompanionEvent(
                    "SELF_CARE_SHIELD",
                    "The companion readied a shield to block incoming blows."
            );
        }
    }

    private InventorySlot findBackpackItem(class_1792 item) {
        for (int slot = 0; slot < this.backpackInventory.method_5439(); slot++) {
            class_1799 stack = this.backpackInventory.method_5438(slot);
            if (stack.method_31574(item)) {
                return new InventorySlot(this.backpackInventory, slot, stack.method_7972());
            }
        }
        return null;
    }

    /**
     * Swaps the offhand with the source slot, so the previous offhand item takes the source's
     * place.
     */
    private void moveIntoOffhand(int offhandIndex, InventorySlot source) {
        class_1799 replacement = source.stack().method_7972();
        class_1799 previous = this.equipmentInventory.method_5438(offhandIndex).method_7972();
        this.equipmentInventory.method_5447(offhandIndex, replacement);
        source.inventory().method_5447(source.slot(), previous);
    }

    private void updateShieldStance(class_3218 level) {
        // Raises the field_8255 offhand item while a hostile class_1588 mob is within 5 blocks and
        // lowers it otherwise; without that item in the offhand, any active use of it stops.
        boolean usingShield = this.method_6115() && this.method_6030().method_31574(class_1802.field_8255);
        if (!this.method_5998(class_1268.field_5810).method_31574(class_1802.field_8255)) {
            if (usingShield) {
                this.method_6021();
            }
            return;
        }
        boolean threatened = hostileWithinShieldRange(level);
        if (threatened && !this.method_6115()) {
            this.method_6019(class_1268.field_5810);
        } else if (!threatened && usingShield) {
            this.method_6021();
        }
    }

    private boolean hostileWithinShieldRange(class_3218 level) {
        class_238 box = this.method_5829().method_1014(SHIELD_RAISE_RADIUS);
        return !level.method_8390(class_1588.class, box,
                mob -> mob.method_5805() && !mob.method_7325()).isEmpty();
    }

    public boolean craftReplacementMiningTool() {
        class_3222 owner = this.getOwner();
        // Needs an online owner; PlannerInventory does the crafting.
        return owner != null && PlannerInventory.craftReplacementPickaxe(this, owner);
    }

    public void markAttackSwing() {
        this.method_5841().method_12778(ATTACK_SWING_TICK, (int) this.method_37908().method_8510());
    }

    public float attackSwingProgress(float partialTick) {
        // Negative elapsed time, from a wrapped or future stamp, counts as no swing.
        int elapsed = (int) this.method_37908().method_8510() - this.method_5841().method_12789(ATTACK_SWING_TICK);
        if (elapsed < 0 || elapsed >= ATTACK_SWING_DURATION_TICKS) {
            return 0.0F;
        }
        float progress = (elapsed + partialTick) / ATTACK_SWING_DURATION_TICKS;
        return progress < 0.0F ? 0.0F : (progress > 1.0F ? 1.0F : progress);
    }

    public void equipBestWeaponForCombat() {
        if (this.method_37908().method_8608()) return;
        this.autoEquipBestMainHand();
    }

    /**
     * A backpack item must beat the current best score by more than 0.05 to be swapped in, so
     * near-equal tools do not swap back and forth.
     */
    private void autoEquipBestMainHand() {
        class_1799 current = this.equipmentInventory.method_5438(EQUIPMENT_MAIN_HAND_SLOT);
        double currentScore = CompanionEquipmentScoring.mainHandScore(current);
        InventorySlot bestSlot = null;
        double bestScore = currentScore;
        for (int slot = 0; slot < this.backpackInventory.method_5439(); slot++) {
            class_1799 stack = this.backpackInventory.method_5438(slot);
            double score = CompanionEquipmentScoring.mainHandScore(stack);
            if (score <= bestScore + 0.05) continue;
            bestScore = score;
            bestSlot = new InventorySlot(this.backpackInventory, slot, stack.method_7972());
        }
        if (bestSlot == null) {
            return;
        }
        class_1799 replacement = bestSlot.stack().method_7972();
        class_1799 previous = current.method_7972();
        this.equipmentInventory.method_5447(EQUIPMENT_MAIN_HAND_SLOT, replacement);
        bestSlot.inventory().method_5447(bestSlot.slot(), previous);
        this.rememberCompanionEvent(
                "SELF_CARE_TOOL",
                "The companion equipped " + replacement.method_7964().getString() + " for work or defense."
        );
    }

    private boolean retreatFromNearbyThreats(class_3218 level) {
        // Scans 10 blocks horizontally and 5 vertically for live class_1588 mobs; without one she
        // stays put.
        class_238 box = this.method_5829().method_1009(RETREAT_THREAT_RADIUS, 5.0, RETREAT_THREAT_RADIUS);
        boolean threatened = !level.method_8390(class_1588.class, box,
                mob -> mob.method_5805() && !mob.method_7325()).isEmpty();
        if (!threatened) return false;
        class_3222 owner = this.getOwner();
        // Prefer retreating to the owner only if they are in this dimension.
        if (owner != null && owner.method_51469() == level && owner.method_5805()) {
            this.goalTaskExecutor.cancel("retreating from danger");
            this.actionController.stop();
            this.actionController.startGoto(owner.method_24515());
            CompanionLineGenerator.speakIntent(owner, this, "you are badly hurt, so you are falling back to them for safety");
            this.rememberCompanionEvent("SELF_CARE_RETREAT", "The companion retreated to the player while badly hurt.");
            return true;
        }
        class_2338 base = this.rememberedBaseInWorld(owner, level);
        if (base != null) {
            this.goalTaskExecutor.cancel("retreating from danger");
            this.actionController.stop();
            this.actionController.startGoto(base);
            if (owner != null) {
                CompanionLineGenerator.speakIntent(owner, this, "you are badly hurt and they are not close by, so you are pulling back to your remembered base");
            }
            this.rememberCompanionEvent("SELF_CARE_RETREAT", "The companion retreated to a remembered base while badly hurt.");
            return true;
        }
        return false;
    }

    private class_2338 rememberedBaseInWorld(class_3222 owner, class_3218 level) {
        if (owner == null) return null;
        String dimensionId = level.method_27983().method_29177().toString();
        // A base with a blank or missing dimension counts for any dimension.
        return CompanionPersistentMemory.findRememberedLocation(owner, "base")
                .filter(view -> view.dimension() == null
                        || view.dimension().isBlank()
                        || view.dimension().equals(dimensionId))
                .map(CompanionPersistentMemory.RememberedLocationView::pos)
                .orElse(null);
    }

    private float moodAdjustedRetreatRatio(float ratio) {
        // Worried moods raise the threshold by 0.12 and bold ones lower it by 0.08, clamped to
        // 0.1..0.7; 0.30 becomes 0.42 or 0.22.
        float adjustedRatio = switch (this.ownerMood()) {
            case "scared", "tired", "hurt", "lonely" -> ratio + 0.12F;
            case "protective", "angry", "focused" -> ratio - 0.08F;
            default -> ratio;
        };
        return Math.max(0.1F, Math.min(0.7F, adjustedRatio));
    }

    private boolean isInProtectiveMood() {
        return switch (this.ownerMood()) {
            case "protective", "angry", "alert" -> true;
            default -> false;
        };
    }

    private String ownerMood() {
        class_3222 owner = this.getOwner();
        return owner == null ? "" : CompanionPersistentMemory.getCurrentMood(owner);
    }

    private boolean ownerHasNearbyThreats(class_3218 level, double radius) {
        class_3222 owner = this.getOwner();
        if (owner == null || owner.method_51469() != level || !owner.method_5805()) {
            return false;
        }
        class_238 box = owner.method_5829().method_1009(radius, 5.0, radius);
        // A mob counts only inside the true radius around the owner, with method_6057 true toward
        // the owner and not marked unreachable.
        double maxDistanceSquared = radius * radius;
        return !level.method_8390(class_1588.class, box,
                mob -> mob.method_5805()
                        && !mob.method_7325()
                        && mob.method_5858(owner) <= maxDistanceSquared
                        && mob.method_6057(owner)
                        && !UnreachableThreatTracker.isUnreachable(mob.method_5667())).isEmpty();
    }

    private void tickVillageAmbient(class_3218 level) {
        // Runs only for an idle, unowned village companion that is free of every other mode and
        // not sleeping or heading to bed.
        if (!this.isUnownedVillageCandidate() || this.isBusyWithAction() || this.isStaying()
                || this.isHoldingHands() || this.isShoulderCarried() || this.isLeadingPlayer()
                || this.method_5765() || this.villageSleepBedPos != null || this.method_6113()
                || this.isEmoting()) {
            return;
        }
        if (this.villageAmbientActionCooldownTicks > 0) {
            this.villageAmbientActionCooldownTicks--;
            return;
        }
        // Each roll reloads the cooldown with 160 plus method_43048(200).
        this.villageAmbientActionCooldownTicks = 160 + this.method_59922().method_43048(200);

        // Checks run in order and the first that acts ends the roll: fight a hostile within 12
        // blocks, then 35% harvest, 25% wave at a player within 8 blocks, 18% sit for 80 ticks.
        if (this.hasNearbyHostile(level, 12.0)) {
            this.actionController.startAttackHostiles(1, 12);
            this.rememberCompanionEvent("VILLAGE_AMBIENT_DEFENSE",
                    "The village companion noticed a nearby hostile mob and moved to fight it.");
            return;
        }
        if (this.method_59922().method_43057() < 0.35F && this.hasNearbyMatureCrop(level, 14)) {
            this.actionController.startHarvest(2 + this.method_59922().method_43048(3), 14);
            this.rememberCompanionEvent("VILLAGE_AMBIENT_FARM",
                    "The village companion decided to harvest nearby mature crops.");
            return;
        }
        if (this.method_59922().method_43057() < 0.25F && this.hasNearbyPlayer(level, 8.0)) {
            this.startEmote("wave", 40);
            this.rememberCompanionEvent("VILLAGE_AMBIENT_GREETING",
                    "The village companion waved at someone passing nearby.");
            return;
        }
        if (this.method_59922().method_43057() < 0.18F) {
            this.startEmote("sit", 80);
            this.rememberCompanionEvent("VILLAGE_AMBIENT_REST",
                    "The village companion paused to rest for a moment.");
        }
    }

    private void tickUnownedVillageSleep(class_3218 level) {
        // Ownership, daytime as judged below, or a hostile within 8 blocks wakes her and drops the
        // bed.
        if (!this.isUnownedVillageCandidate()) {
            this.stopUnownedVillageSleep();
            return;
        }
        if (!this.shouldUnownedVillageSleep(level)) {
            this.stopUnownedVillageSleep();
            return;
        }
        if (this.hasNearbyHostile(level, 8.0)) {
            this.stopUnownedVillageSleep();
            return;
        }
        // Blocked by other activity she neither sleeps nor searches, yet keeps her chosen bed.
        if (!this.canUseUnownedVillageSleep()) {
            return;
        }
        // While asleep she is held still, and she wakes if her bed becomes unusable.
        if (this.method_6113()) {
            if (this.currentVillageSleepBed(level) == null) {
                this.stopUnownedVillageSleep();
                return;
            }
            this.method_5942().method_6340();
            this.clearBaritoneMovement();
            this.method_18799(class_243.field_1353);
            return;
        }
        VillageSleepBed bed = this.currentVillageSleepBed(level);
        if (bed == null) {
            // Without a bed, searches run at most every 120 updates.
            if (this.villageSleepSearchCooldownTicks > 0) {
                this.villageSleepSearchCooldownTicks--;
                return;
            }
            bed = this.findNearestUnownedVillageSleepBed(level);
            this.villageSleepBedPos = bed == null ? null : bed.head();
            this.villageSleepSearchCooldownTicks = VILLAGE_SLEEP_SEARCH_INTERVAL_TICKS;
        }
        if (bed == null) {
            return;
        }
        // Distance to the nearer half of the bed, measured from block centres horizontally and
        // block bottoms vertically.
        double distanceSquared = Math.min(this.squaredDistanceToBedPart(bed.head()), this.squaredDistanceToBedPart(bed.foot()));
        // Sleep starts within 2.2 blocks of either bed half.
        if (distanceSquared <= VILLAGE_SLEEP_CLOSE_DISTANCE_SQUARED) {
            this.startUnownedVillageSleep(bed);
            return;
        }
        // The path is started only when navigation reports method_6357, so a running path is not
        // restarted each update.
        if (this.method_5942().method_6357()) {
            this.method_5942().method_6337(bed.foot().method_10263() + 0.5, bed.foot().method_10264(), bed.foot().method_10260() + 0.5, VILLAGE_SLEEP_NAVIGATION_SPEED);
        }
    }

    private boolean shouldUnownedVillageSleep(class_3218 level) {
        // Needs the dimension flag comp_648 and either method_23886 or method_8546 to be true.
        return level.method_8597().comp_648() && (level.method_23886() || level.method_8546());
    }

    private boolean canUseUnownedVillageSleep() {
        return this.method_5805() && !this.isBusyWithAction() && !this.isStaying()
                && !this.isHoldingHands() && !this.isShoulderCarried()
                && !this.isLeadingPlayer() && !this.method_5765()
                && !this.isEmoting() && this.eatingProcess == null
                && this.bedCuddleOwnerUuid == null;
    }

    private VillageSleepBed currentVillageSleepBed(class_3218 level) {
        if (this.villageSleepBedPos == null) {
            return null;
        }
        // Re-reads the bed each time; a broken or unusable bed clears the stored position.
        VillageSleepBed bed = this.villageSleepBedInfo(level, this.villageSleepBedPos);
        if (bed == null || !this.isVillageSleepBedUsable(level, bed)) {
            this.villageSleepBedPos = null;
            return null;
        }
        this.villageSleepBedPos = bed.head();
        return bed;
    }

    private VillageSleepBed findNearestUnownedVillageSleepBed(class_3218 level) {
        class_2338 center = this.method_24515();
        VillageSleepBed best = null;
        double bestDistanceSquared = Double.MAX_VALUE;
        // Scans every position in the box and keeps the usable bed nearest by its nearer half;
        // both halves of one bed produce the same candidate.
        for (class_2338 pos : class_2338.method_10097(
                center.method_10069(-VILLAGE_SLEEP_BED_SEARCH_RADIUS, -VILLAGE_SLEEP_VERTICAL_SEARCH_RADIUS, -VILLAGE_SLEEP_BED_SEARCH_RADIUS),
                center.method_10069(VILLAGE_SLEEP_BED_SEARCH_RADIUS, VILLAGE_SLEEP_VERTICAL_SEARCH_RADIUS, VILLAGE_SLEEP_BED_SEARCH_RADIUS))) {
            VillageSleepBed bed = this.villageSleepBedInfo(level, pos);
            if (bed == null || !this.isVillageSleepBedUsable(level, bed)) {
                continue;
            }
            double distanceSquared = Math.min(this.squaredDistanceToBedPart(bed.head()), this.squaredDistanceToBedPart(bed.foot()));
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                best = bed;
            }
        }
        return best;
    }

    private VillageSleepBed villageSleepBedInfo(class_3218 level, class_2338 pos) {
        // Unloaded or out-of-range positions give null.
        if (pos == null || !level.method_24794(pos) || !level.method_37116(class_1923.method_37232(pos))) {
            return null;
        }
        class_2680 state = level.method_8320(pos);
        if (!(state.method_26204() instanceof class_2244)) {
            return null;
        }
        class_2350 facing = state.method_11654(class_2383.field_11177);
        class_2742 part = state.method_11654(class_2244.field_9967);
        // Works out head and foot from either half using the facing: the head is toward the facing
        // and the foot opposite.
        class_2338 head = part == class_2742.field_12560 ? pos.method_10062() : pos.method_10093(facing);
        class_2338 foot = part == class_2742.field_12557 ? pos.method_10062() : pos.method_10093(facing.method_10153());
        if (!level.method_24794(head) || !level.method_24794(foot)
                || !level.method_37116(class_1923.method_37232(head))
                || !level.method_37116(class_1923.method_37232(foot))) {
            return null;
        }
        class_2680 headState = level.method_8320(head);
        class_2680 footState = level.method_8320(foot);
        // Both halves must be bed blocks with the matching part and the same facing, or the bed is
        // rejected.
        if (!(headState.method_26204() instanceof class_2244)
                || !(footState.method_26204() instanceof class_2244)
                || headState.method_11654(class_2244.field_9967) != class_2742.field_12560
                || footState.method_11654(class_2244.field_9967) != class_2742.field_12557
                || headState.method_11654(class_2383.field_11177) != facing
                || footState.method_11654(class_2383.field_11177) != facing) {
            return null;
        }
        return new VillageSleepBed(head, foot, facing);
    }

    private boolean isVillageSleepBedUsable(class_3218 level, VillageSleepBed bed) {
        // A free bed is usable unless another unowned companion has reserved it; an occupied one
        // is usable only if she is the sleeper.
        boolean occupied = this.isVillageSleepBedOccupied(level, bed.head()) || this.isVillageSleepBedOccupied(level, bed.foot());
        if (!occupied) {
            return !this.isVillageSleepBedReservedByOtherCompanion(level, bed);
        }
        // An occupied bed is only usable if this companion is the one sleeping in it.
        return this.method_18398()
                .map(pos -> {
                    VillageSleepBed currentBed = this.villageSleepBedInfo(level, pos);
                    return currentBed != null && currentBed.head().equals(bed.head());
                })
                .orElse(false);
    }

    private boolean isVillageSleepBedOccupied(class_3218 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        return state.method_26204() instanceof class_2244 && Boolean.TRUE.equals(state.method_11654(class_2244.field_9968));
    }

    private boolean isVillageSleepBedReservedByOtherCompanion(class_3218 level, VillageSleepBed bed) {
        // Looks for other companions within 20 blocks horizontally and 6 vertically of the bed.
        class_238 bedBox = new class_238(
                Math.min(bed.head().method_10263(), bed.foot().method_10263()),
                Math.min(bed.head().method_10264(), bed.foot().method_10264()),
                Math.min(bed.head().method_10260(), bed.foot().method_10260()),
                Math.max(bed.head().method_10263(), bed.foot().method_10263()) + 1.0,
                Math.max(bed.head().method_10264(), bed.foot().method_10264()) + 1.0,
                Math.max(bed.head().method_10260(), bed.foot().method_10260()) + 1.0
        ).method_1009(20.0, 6.0, 20.0);
        return !level.method_8390(CompanionEntity.class, bedBox, other -> {
            // Only living unowned village companions other than this one can hold a reservation.
            if (other == this || !other.method_5805() || !other.isUnownedVillageCandidate()) {
                return false;
            }
            if (other.villageSleepBedPos != null) {
                VillageSleepBed reservedBed = this.villageSleepBedInfo(level, other.villageSleepBedPos);
                if (reservedBed != null && reservedBed.head().equals(bed.head())) {
                    return true;
                }
            }
            return other.method_18398()
                    .map(pos -> {
                        VillageSleepBed sleepingBed = this.villageSleepBedInfo(level, pos);
                        return sleepingBed != null && sleepingBed.head().equals(bed.head());
                    })
                    .orElse(false);
        }).isEmpty();
    }

    private double squaredDistanceToBedPart(class_2338 pos) {
        double dx = this.method_23317() - (pos.method_10263() + 0.5);
        // Vertical difference is taken from the block bottom while horizontal ones use the block
        // centre.
        double dy = this.method_23318() - pos.method_10264();
        double dz = this.method_23321() - (pos.method_10260() + 0.5);
        return dx * dx + dy * dy + dz * dz;
    }

    private record VillageSleepBed(class_2338 head, class_2338 foot, class_2350 facing) {
    }

    private void startUnownedVillageSleep(VillageSleepBed bed) {
        // The bed is recorded before lying down so the next update sees the sleep routine as
        // active.
        villageSleepBedPos = bed.head();
        method_5942().method_6340();
        actionController.stop();
        clearBaritoneMovement();
        method_18799(class_243.field_1353);
        method_18403(bed.head());
        rememberCompanionEvent(
                "VILLAGE_AMBIENT_SLEEP",
                "The unclaimed village companion found a bed and went to sleep for the night.");
    }

    private void stopUnownedVillageSleep() {
        // She is woken only if sleeping through this routine, so a bed cuddle sleep is left alone.
        boolean wasSleepingNaturally = villageSleepBedPos != null;
        villageSleepBedPos = null;
        villageSleepSearchCooldownTicks = 0;
        if (wasSleepingNaturally && method_6113()) {
            method_18400();
            rememberCompanionEvent(
                    "VILLAGE_AMBIENT_WAKE",
                    "The unclaimed village companion woke up.");
        }
    }

    private boolean isVillageSleepRoutineActive() {
        return villageSleepBedPos != null;
    }

    private boolean hasNearbyHostile(class_3218 world, double radius) {
        class_238 box = method_5829().method_1009(radius, 5.0, radius);
        double maxDistanceSquared = radius * radius;
        // The box gets a vertical margin of 5, but the final check uses true distance within the
        // radius.
        return !world.method_8390(class_1588.class, box,
                mob -> mob.method_5805() && !mob.method_7325() && mob.method_5858(this) <= maxDistanceSquared).isEmpty();
    }

    private boolean hasNearbyMatureCrop(class_3218 world, int radius) {
        class_2338 center = method_24515();
        // Checks blocks within the radius horizontally and 3 vertically, in loaded chunks only.
        for (class_2338 pos : class_2338.method_25996(center, radius, 3, radius)) {
            class_2338 candidate = pos.method_10062();
            // Only inspect blocks whose chunk is loaded.
            if (world.method_24794(candidate) && world.method_37116(class_1923.method_37232(candidate))) {
                class_2680 state = world.method_8320(candidate);
                // A crop block counts when method_9825 is true for its state.
                if (state.method_26204() instanceof class_2302 crop && crop.method_9825(state)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasNearbyPlayer(class_3218 world, double radius) {
        double maxDistanceSquared = radius * radius;
        // Any living player who is not spectating, owner or not, counts as nearby.
        for (class_3222 player : world.method_18456()) {
            if (player.method_5805() && !player.method_7325() && player.method_5858(this) <= maxDistanceSquared) {
                return true;
            }
        }
        return false;
    }

    private void requestFoodFromOwner(String meaning) {
        class_3222 owner = getOwner();
        // Skipped when the owner is offline, method_14239 is true for them, or they are in another
        // world.
        if (owner == null || owner.method_14239() || owner.method_51469() != method_37908()) {
            return;
        }
        CompanionLineGenerator.speakIntent(owner, this, meaning);
        rememberCompanionEvent(
                "SELF_CARE_FOOD_REQUEST",
                "The companion asked the player for food.");
    }

    private InventorySlot findBetterArmor(class_1304 equipmentSlot, double currentScore) {
        InventorySlot bestSlot = null;
        double bestScore = currentScore;
        for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
            class_1799 stack = backpackInventory.method_5438(slot);
            double score = CompanionEquipmentScoring.armorScore(stack, equipmentSlot);
            // Backpack armour must beat the current score by more than 0.01 to count as better.
            if (score > bestScore + 0.01) {
                bestScore = score;
                bestSlot = new InventorySlot(backpackInventory, slot, stack.method_7972());
            }
        }
        return bestSlot;
    }

    private static int equipmentIndex(class_1304 slot) {
        // Slots 0-3 are armour, 4 the main hand and 5 the offhand, matching syncEquipmentStacks.
        return switch (slot) {
            case field_6169 -> 0;
            case field_6174 -> 1;
            case field_6172 -> 2;
            case field_6166 -> 3;
            case field_6173 -> 4;
            case field_6171 -> 5;
            default -> -1;
        };
    }

    /** @return whether the companion is ordered to stay put. */
    public boolean isStaying() {
        return staying;
    }

    /**
     * Orders / releases the stay state. When staying she stops pathing and
     * movement and plays the persistent "sit" emote; when released the sit
     * emote stops.
     */
    public void setStaying(boolean staying) {
        this.staying = staying;
        // Staying stops navigation, Baritone input and velocity, replaces any other emote with a
        // persistent "sit", and releasing ends only the sit emote.
        if (staying) {
            method_5942().method_6340();
            clearBaritoneMovement();
            method_18799(class_243.field_1353);
            field_6007 = true;
            // A paired emote is stopped through its lock first; stopEmote runs only if the emote
            // survived that.
            if (isEmoting() && !STAYING_EMOTE_ID.equals(getEmoteId())) {
                PairedEmoteLock.stopForCompanion(this);
                if (isEmoting()) {
                    stopEmote();
                }
            }
            // A timed "sit" is turned persistent, and an already persistent one is left unchanged.
            if (!STAYING_EMOTE_ID.equals(getEmoteId()) || emoteEndTick >= 0L) {
                startPersistentEmote(STAYING_EMOTE_ID);
            }
        } else if (STAYING_EMOTE_ID.equals(getEmoteId())) {
            stopEmote();
        }
    }

    /** @return the emote currently driving her animation, or "" if none. */
    public String getEmoteId() {
        return method_5841().method_12789(EMOTE_ID);
    }

    /** Set or clear the current emote. Use empty/null to stop it. */
    private void setEmoteId(String emoteId) {
        method_5841().method_12778(EMOTE_ID, emoteId == null ? "" : emoteId);
    }

    /** Starts a timed emote for a fixed duration. Server-side only. */
    public void startEmote(String emoteId, int durationTicks) {
        if (method_37908().method_8608()) {
            return;
        }
        setEmoteId(emoteId);
        // End time is current world time plus the duration; a zero duration ends on the next
        // tickEmote.
        this.emoteEndTick = method_37908().method_8510() + durationTicks;
    }

    /** Starts an emote that must be stopped explicitly. Server-side only. */
    private void startPersistentEmote(String emoteId) {
        if (method_37908().method_8608()) {
            return;
        }
        setEmoteId(emoteId);
        this.emoteEndTick = -1L;
    }

    /** Stops any emote immediately and notifies clients if one was active. */
    public void stopEmote() {
        if (method_37908().method_8608()) {
            return;
        }
        boolean wasEmoting = isEmoting();
        setEmoteId("");
        this.emoteEndTick = -1L;
        if (wasEmoting) {
            CoreCompaionNetworking.sendCompanionEmoteEnded(this);
        }
    }

    /** @return whether an emote is active for this entity. */
    public boolean isEmoting() {
        String id = getEmoteId();
        return id != null && !id.isEmpty();
    }

    /** @return remaining emote duration in ticks, 0 if not emoting, or Integer.MAX_VALUE if persistent. */
    public int remainingEmoteTicks() {
        if (!isEmoting()) {
            return 0;
        }
        if (emoteEndTick < 0L) {
            return Integer.MAX_VALUE;
        }
        // Always at least 1 while a timed emote is active, even past its end time before tickEmote
        // clears it.
        return Math.max(1, (int) (emoteEndTick - method_37908().method_8510()));
    }

    /** Stops timed emotes once they expire. */
    private void tickEmote() {
        if (!isEmoting()) {
            return;
        }
        // Persistent emotes have emoteEndTick -1 and never expire here.
        if (emoteEndTick >= 0L && method_37908().method_8510() >= emoteEndTick) {
            stopEmote();
        }
    }

    public void openInventoryFor(class_3222 player) {
        // The owner, or anyone while she is unowned, may open the inventory.
        if (!isOwnedBy(player.method_5667())
                && ownerUuid != null) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can open her inventory."), true);
            return;
        }
        player.method_17355(new ExtendedScreenHandlerFactory<Integer>() {
            @Override
            public Integer getScreenOpeningData(final class_3222 serverPlayer) {
                // The screen receives her entity id so the client can find the companion.
                return CompanionEntity.this.method_5628();
            }

            @Override
            public class_2561 method_5476() {
                return CompanionEntity.this.method_5476();
            }

            @Override
            public class_1703 createMenu(final int syncId, final class_1661 playerInventory,
                    final class_1657 viewer) {
                return new CompanionInventoryScreenHandler(syncId, playerInventory, CompanionEntity.this);
            }
        });
    }

    /** Public entry point for toggling the shoulder carry. */
    public void toggleShoulderCarryFromInteraction(class_3222 player) {
        toggleShoulderCarry(player);
    }

    private void tickWaterSafety() {
        // Carried on a shoulder she never runs out of air.
        if (isShoulderCarried()) {
            method_5855(method_5748());
            return;
        }
        // Keep her air topped up while submerged.
        if (method_5869()) {
            method_5855(method_5748());
        }
        if (!method_5799()) {
            // Out of water, the swim state and the class_4050.field_18079 pose are cleared.
            waterSwimPoseTicks = 0;
            // Out of water: leave the swimming state and pose.
            if (method_5681()) {
                method_5796(false);
            }
            if (method_18376() == class_4050.field_18079) {
                method_18380(class_4050.field_18076);
            }
            return;
        }
        method_5796(true);
        // She counts as swimming while a path runs, the owner is in the same water world, or her
        // speed value from method_37268 exceeds 0.005; each such update reloads 12 updates of swim
        // pose.
        boolean activelyPathing = baritoneActive || !method_5942().method_6357();
        class_3222 owner = getOwner();
        boolean ownerInWater = owner != null && owner.method_5799() && owner.method_51469() == method_37908();
        boolean activelySwimming = activelyPathing || ownerInWater || method_18798().method_37268() > 0.005;
        if (activelySwimming) {
            waterSwimPoseTicks = 12;
        } else if (waterSwimPoseTicks > 0) {
            waterSwimPoseTicks--;
        }

        class_4050 desiredPose = waterSwimPoseTicks > 0 ? class_4050.field_18079 : class_4050.field_18076;
        if (method_18376() != desiredPose) {
            method_18380(desiredPose);
        }

        // The float-up boost applies only when idle, without the owner in water, and while
        // method_5869 is true.
        if (!activelyPathing && !ownerInWater) {
            // Idle and submerged: float her up toward the surface.
            if (!method_5869()) {
                return;
            }
            class_243 velocity = method_18798();
            // Gentle upward glide toward the surface.
            if (velocity.field_1351 < WATER_ESCAPE_MAX_UPWARD_SPEED) {
                method_18800(velocity.field_1352, Math.min(WATER_ESCAPE_MAX_UPWARD_SPEED, velocity.field_1351 + WATER_ESCAPE_UPWARD_BOOST), velocity.field_1350);
                field_6007 = true;
            }
            return;
        }
    }

    /**
     * Tracks physical leash/choker state and, on the leashed transition, fires the
     * "choker put on" reaction.
     */
    private void tickPhysicalStateAwareness() {
        boolean leashed = method_60953();
        // method_60953 being true marks the choker as worn; the events fire only when it changes
        // from the last update.
        if (leashed) {
            chokerKnownAttached = true;
        }
        if (leashed == wasLeashedLastTick) {
            return;
        }
        wasLeashedLastTick = leashed;
        if (leashed) {
            chokerKnownAttached = true;
            rememberCompanionEvent("CHOKER_ATTACHED", "The companion is currently attached to a lead/choker and being led.");
            PassiveReactionService.chokerPutOn(this);
        } else {
            // The lead detached; the choker stays on.
            rememberCompanionEvent("LEAD_DROPPED", "The lead detached but the choker remains around the companion's neck.");
        }
    }

    private void tickPlayerLead() {
        if (!(method_37908() instanceof class_3218 world)) {
            return;
        }

        class_3222 owner = getOwner();
        // A pending lead only walks up to attach this update.
        if (playerLeadAttachPending) {
            tickPlayerLeadAttach(owner, world);
            return;
        }

        int playerId = getPlayerLeadOwnerId();
        if (playerId < 0 && playerLeadOwnerUuid == null) {
            return;
        }

        if (playerLeadPullAlertCooldownTicks > 0) {
            playerLeadPullAlertCooldownTicks--;
        }

        // A player who is missing, has method_14239 true, or is in another world pauses the lead
        // by clearing the id while keeping the UUID.
        class_3222 player = playerLeadTarget(owner, playerId);

        // Leashed player missing, disconnected or in another world: clear the
        // synced id and stop moving.
        if (player == null || player.method_14239() || player.method_51469() != world) {
            method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
            method_5942().method_6340();
            actionController.pathBackend().stop(this);
            return;
        }
        // A dead player or companion releases the lead back to her.
        if (!player.method_5805() || !method_5805()) {
            releasePlayerLead(player, /*returnLeadToCompanion=*/ true);
            return;
        }
        // A new entity id for the same player means they came back, so the id is restored and the
        // soft-range state reset so the return is not taken as a yank.
        if (getPlayerLeadOwnerId() != player.method_5628()) {
            method_5841().method_12778(PLAYER_LEAD_OWNER_ID, player.method_5628());
            playerLeadWasInsideSoftRange = true;
            rememberCompanionEvent(
                    "PLAYER_LEAD_REATTACHED",
                    "The player rejoined and the companion still has the lead/choker attached.");
            player.method_7353(class_2561.method_43470(method_5476().getString() + " still has the lead clipped onto you."), true);
        }
        playerLeadOwnerUuid = player.method_5667();

        maybeFirePraise(player);

        // Beyond 28 blocks the lead snaps: a SNAP attempt is recorded and the lead released
        // without returning it.
        double distanceSquared = method_5858(player);
        if (distanceSquared > PLAYER_LEAD_RELEASE_DISTANCE_SQUARED) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + "'s lead snapped because you got too far away."), true);
            recordEscapeAttempt(EscapeAttemptTracker.Kind.SNAP, player);
            releasePlayerLead(player, false);
            return;
        }

        method_5988().method_35111(player);
        double distance = Math.sqrt(distanceSquared);
        tickPlayerLeadFollow(player, distance);

        // A yank is recorded only when crossing out of the 4-block soft range, not on every update
        // spent outside it.
        boolean insideSoftRange = distance <= PLAYER_LEAD_SOFT_DISTANCE;
        if (distance > PLAYER_LEAD_SOFT_DISTANCE) {
            if (playerLeadWasInsideSoftRange) {
                // Leaving the soft range counts as a yank.
                recordEscapeAttempt(EscapeAttemptTracker.Kind.YANK, player);
            }
            pullPlayerTowardCompanion(player, distance);
        }
        playerLeadWasInsideSoftRange = insideSoftRange;

        // Past 6 blocks an alert is tried, limited by its 200-update cooldown.
        boolean hardLeadTension = distance > PLAYER_LEAD_HARD_DISTANCE;
        if (hardLeadTension) {
            alertPlayerLeadPull(player, distance);
        }
    }

    private void tickPlayerLeadFollow(class_3222 player, double distance) {
        CompanionPathBackend pathBackend = actionController.pathBackend();
        boolean playerMoving = horizontalSpeed(player.method_18798()) > 0.025;
        // The repath counter is decremented every call, so the cadence holds even while waiting.
        boolean repathDue = --playerLeadRepathTicks <= 0;

        // Close enough and the player is standing still: stop pathing and wait.
        if (distance <= PLAYER_LEAD_FOLLOW_DISTANCE && !playerMoving) {
            if (!pathBackend.isIdle(this)) {
                pathBackend.stop(this);
            }
            playerLeadRepathTicks = 0;
            return;
        }

        // While closing the gap, repath on cadence so we follow a moving/turning owner,
        // or immediately when nothing is driving yet.
        if (!repathDue && !pathBackend.isIdle(this)) {
            return;
        }
        playerLeadRepathTicks = PLAYER_LEAD_REPATH_INTERVAL_TICKS;
        // Path toward a point just behind a moving player rather than onto their block.
        pathBackend.startMovingTo(this, playerLeadFollowTarget(player, distance), PLAYER_LEAD_APPROACH_SPEED);
    }

    private class_2338 playerLeadFollowTarget(class_3222 player, double distance) {
        // Past soft range, head straight for the player's block.
        if (distance > PLAYER_LEAD_SOFT_DISTANCE) {
            return player.method_24515();
        }
        class_243 velocity = player.method_18798();
        double horizontalSpeed = horizontalSpeed(velocity);
        if (horizontalSpeed < 0.025) {
            return player.method_24515();
        }
        // Steps back along the player's unit direction of travel: moving +x at 0.2 gives a point
        // 1.35 blocks toward -x.
        double trailX = player.method_23317() - (velocity.field_1352 / horizontalSpeed) * PLAYER_LEAD_TRAIL_DISTANCE;
        double trailZ = player.method_23321() - (velocity.field_1350 / horizontalSpeed) * PLAYER_LEAD_TRAIL_DISTANCE;
        return class_2338.method_49637(trailX, player.method_23318(), trailZ);
    }

    private void tickPlayerLeadAttach(class_3222 owner, class_3218 world) {
        // A missing, dead or elsewhere owner cancels the walk-up without using a lead.
        if (owner == null || !owner.method_5805() || owner.method_51469() != method_37908() || !method_5805()) {
            playerLeadAttachPending = false;
            method_5942().method_6340();
            return;
        }
        if (findLeadSlot() == null) {
            playerLeadAttachPending = false;
            method_5942().method_6340();
            owner.method_7353(class_2561.method_43470(method_5476().getString() + " cannot put the lead on you because she is not carrying one anymore."), true);
            return;
        }

        method_5988().method_35111(owner);
        // The lead is clipped on within 2.15 blocks.
        if (method_5858(owner) <= PLAYER_LEAD_ATTACH_DISTANCE_SQUARED) {
            attachPlayerLead(owner, world);
            return;
        }

        // Repaths every 10 updates or as soon as navigation reports method_6357.
        if (--playerLeadRepathTicks <= 0 || method_5942().method_6357()) {
            playerLeadRepathTicks = PLAYER_LEAD_REPATH_INTERVAL_TICKS;
            method_5942().method_6335(owner, PLAYER_LEAD_APPROACH_SPEED);
        }
    }

    private void attachPlayerLead(class_3222 player, class_3218 world) {
        InventorySlot leadSlot = findLeadSlot();
        if (leadSlot == null) {
            playerLeadAttachPending = false;
            player.method_7353(class_2561.method_43470(method_5476().getString() + " needs a lead in her inventory first."), true);
            return;
        }
        // One lead is taken from her inventory at the moment of clipping, equipment before
        // backpack.
        consumeOneFromSlot(leadSlot, class_1799.field_8037, world);

        playerLeadAttachPending = false;
        playerLeadOwnerUuid = player.method_5667();
        playerLeadRepathTicks = 0;
        playerLeadPullAlertCooldownTicks = 0;
        playerLeadWasInsideSoftRange = true;
        // Starts the compliance window that maybeFirePraise checks for a clean five minutes.
        escapeAttempts.beginComplianceWindow(System.currentTimeMillis());
        method_5942().method_6340();
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, player.method_5628());
        rememberCompanionEvent(
                "PLAYER_LEAD_ATTACHED",
                "The companion put a lead/choker on the player and is holding the other end.");
        player.method_7353(class_2561.method_43470(method_5476().getString() + " clips the lead onto you."), true);
        method_6104(class_1268.field_5808);
    }

    private class_3222 playerLeadTarget(class_3222 owner, int playerId) {
        // A stored UUID wins: the owner if it matches, otherwise a server player lookup; with no
        // UUID the entity id is used, falling back to the owner.
        if (playerLeadOwnerUuid != null) {
            if (owner != null && playerLeadOwnerUuid.equals(owner.method_5667())) {
                return owner;
            }
            if (method_37908() instanceof class_3218 world) {
                return world.method_8503().method_3760().method_14602(playerLeadOwnerUuid);
            }
            return null;
        }
        if (owner != null && owner.method_5628() == playerId) {
            return owner;
        }
        if (method_37908().method_8469(playerId) instanceof class_3222 player) {
            return player;
        }
        return owner;
    }

    private void pullPlayerTowardCompanion(class_3222 player, double distance) {
        class_243 toCompanion = method_19538().method_1020(player.method_19538());
        class_243 horizontal = new class_243(toCompanion.field_1352, 0.0, toCompanion.field_1350);
        double horizontalLength = horizontal.method_1033();
        if (horizontalLength < 0.001) {
            return;
        }

        // Pull grows with distance past soft range, clamp(excess × 0.08, 0.05, 0.42): 5 blocks
        // gives 0.08, 4.2 gives the 0.05 floor, and 10 gives the 0.42 cap.
        double excessDistance = distance - PLAYER_LEAD_SOFT_DISTANCE;
        // Tug strength grows with the distance past soft range, clamped to a gentle range.
        double pullStrength = class_3532.method_15350(excessDistance * 0.08, 0.05, PLAYER_LEAD_PULL_MAX);
        class_243 pull = horizontal.method_1029().method_1021(pullStrength);
        // Only nudge upward when the companion is substantially above the player.
        double verticalPull = toCompanion.field_1351 > 0.75 ? 0.08 : 0.0;
        // Never tug the player into a hazard.
        if (method_37908() instanceof class_3218 world
                && isUnsafePlayerLeadPullTarget(world, player.method_19538().method_1031(pull.field_1352, verticalPull, pull.field_1350))) {
            return;
        }
        player.method_5762(pull.field_1352, verticalPull, pull.field_1350);
    }

    private boolean isUnsafePlayerLeadPullTarget(class_3218 world, class_243 position) {
        // Checks the block at the aimed feet position, the one above and the one below.
        class_2338 feet = class_2338.method_49637(position.field_1352, position.field_1351, position.field_1350);
        return isPlayerLeadHazard(world.method_8320(feet))
                || isPlayerLeadHazard(world.method_8320(feet.method_10084()))
                || isPlayerLeadHazard(world.method_8320(feet.method_10074()));
    }

    /**
     * Hazard blocks are compared by identity against a fixed list of nine class_2246 blocks.
     */
    private static boolean isPlayerLeadHazard(class_2680 state) {
        return state.method_27852(class_2246.field_10164)
                || state.method_27852(class_2246.field_10036)
                || state.method_27852(class_2246.field_22089)
                || state.method_27852(class_2246.field_10092)
                || state.method_27852(class_2246.field_10029)
                || state.method_27852(class_2246.field_17350)
                || state.method_27852(class_2246.field_23860)
                || state.method_27852(class_2246.field_16999)
                || state.method_27852(class_2246.field_27879);
    }

    private void alertPlayerLeadPull(class_3222 player, double distance) {
        // Sends at most one alert per 200 updates; the event and reaction carry the distance to
        // one decimal.
        if (playerLeadPullAlertCooldownTicks > 0) {
            return;
        }
        playerLeadPullAlertCooldownTicks = PLAYER_LEAD_PULL_ALERT_COOLDOWN_TICKS;

        String distanceText = String.format(Locale.ROOT, "%.1f", distance);
        String detail = "The player moved " + distanceText
                + " blocks away while wearing the lead/choker the companion put on them. "
                + "The companion tugged the lead to pull them back. "
                + "The tug should not damage the player; if the player complains, she should understand she caused the tug and should ease up or release them.";

        rememberCompanionEvent("PLAYER_LEAD_PULL", detail);
        PassiveReactionService.playerLeadPulledOwner(this, player, distance);
    }

    private InventorySlot findLeadSlot() {
        // The equipment inventory is searched before the backpack.
        InventorySlot equipmentSlot = findLeadSlot(equipmentInventory);
        if (equipmentSlot != null) {
            return equipmentSlot;
        }
        return findLeadSlot(backpackInventory);
    }

    private static InventorySlot findLeadSlot(class_1263 inventory) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960() && stack.method_31574(class_1802.field_8719)) {
                return new InventorySlot(inventory, slot, stack.method_7972());
            }
        }
        return null;
    }

    private void tickHandHolding() {
        if (!isHoldingHands()) {
            // With no hold, a leftover BREAKING phase becomes NONE on the next update.
            if (getHandholdPhase() == HoldPhase.BREAKING) {
                setHandholdPhase(HoldPhase.NONE);
            }
            return;
        }
        // Carry, cuddle and the config switch end the hold before the owner checks.
        if (isShoulderCarried()) {
            // She's on a shoulder; the ground hand-hold no longer applies.
            breakHandhold(HoldBreakReason.AI_OVERRIDE);
            return;
        }
        if (bedCuddleOwnerUuid != null) {
            breakHandhold(HoldBreakReason.AI_OVERRIDE);
            return;
        }
        if (!CoreCompaionMod.config().handHoldingEnabled()) {
            breakHandhold(HoldBreakReason.USER);
            return;
        }

        class_3222 owner = getOwner();
        // Any break reason ends the hold; otherwise the spring step runs.
        HoldBreakReason breakReason = handholdBreakReason(owner);
        if (breakReason != null) {
            breakHandhold(breakReason);
            return;
        }

        tickHandhold(owner);
    }

    /**
     * One hand-hold step: advances the smoothed yaw and turn rate, lets recovery take over in
     * RECOVERING, otherwise picks a contact mode, moves her by spring toward the target, snaps or
     * recovers when far off, turns her body and updates tension.
     */
    public void tickHandhold(class_3222 owner) {
        handholdPhaseTicks++;
        handholdSpringActive = false;

        HoldPhase phase = getHandholdPhase();
        // A hold found in NONE or BREAKING is restarted in ATTACHING.
        if (phase == HoldPhase.NONE || phase == HoldPhase.BREAKING) {
            setHandholdPhase(HoldPhase.ATTACHING);
            phase = HoldPhase.ATTACHING;
        }

        // The yaw is smoothed and the turn rate computed before the recovery branch, so both stay
        // current during recovery.
        float rawOwnerYaw = owner.method_43078();
        float effectiveYaw = advanceSmoothedYaw(rawOwnerYaw);
        float ownerTurnRate = computeOwnerTurnRate(rawOwnerYaw);

        if (phase == HoldPhase.RECOVERING) {
            class_243 target = computeTargetRoot(owner, effectiveYaw);
            tickHandholdRecovery(owner, target);
            return;
        }

        // In non-recovery phases the action controller gets its hand-hold update before the spring
        // move.
        actionController.tickHandholdControl(false, true);

        boolean sprinting = owner.method_5624();
        class_243 contactTarget = computeTargetRoot(owner, effectiveYaw);
        // Contact error is measured to the true contact point even when the mode aims elsewhere.
        double contactErrorSq = contactTarget.method_1025(this.method_19538());

        int contactMode = updateContactMode(sprinting, ownerTurnRate, contactErrorSq);

        // Contact mode 1 drags behind the owner's side slot, 2 blends from that slot back to hand contact.
        class_243 targetRoot;
        switch (contactMode) {
            case CONTACT_MODE_DRAG -> {
                targetRoot = computeSlotTarget(owner, effectiveYaw, true);
            }
            case CONTACT_MODE_REACQUIRE -> {
                class_243 slot = computeSlotTarget(owner, effectiveYaw, false);
                // Example: 6 reacquire updates left gives t = 0.25, a quarter of the way from slot
                // to hand contact.
                float t = 1.0F - (reacquireTicksRemaining / (float) HAND_HOLD_REACQUIRE_TICKS);
                targetRoot = slot.method_35590(contactTarget, class_3532.method_15363(t, 0.0F, 1.0F));
            }
            default -> targetRoot = contactTarget;
        }

        class_243 toTarget = targetRoot.method_1020(this.method_19538());
        double springK = (contactMode == CONTACT_MODE_DRAG) ? HAND_HOLD_DRAG_SPRING : HAND_HOLD_CONTACT_SPRING;
        class_243 impulse = toTarget.method_1021(springK);

        // A move that would clip falls back to its horizontal part; if that also clips or is tiny,
        // recovery starts at the target block.
        if (wouldClip(impulse)) {
            class_243 fallback = new class_243(impulse.field_1352, 0.0, impulse.field_1350);
            if (!wouldClip(fallback) && fallback.method_1027() > 0.000001) {
                impulse = fallback;
            } else {
                enterRecovery(class_2338.method_49638(targetRoot));
                return;
            }
        }

        // Marks the spring active so method_6091 adds no other motion this update;
        // method_5875(true) is reset by tickAttachmentPhysicsGuard on the next update.
        handholdSpringActive = true;
        this.method_5875(true);
        this.field_5960 = false;
        this.method_5942().method_6340();

        class_243 beforeMovePos = this.method_19538();
        this.method_5784(class_1313.field_6308, impulse);
        // The actual movement is measured, as collisions may shorten the impulse.
        class_243 actualDelta = this.method_19538().method_1020(beforeMovePos);

        class_243 postErr = targetRoot.method_1020(this.method_19538());
        // If more than 1.7 blocks are still left and the target spot passes isSafeHandholdRoot,
        // she is placed there and fall distance reset.
        if (postErr.method_1027() > HAND_HOLD_CATCH_UP_DISTANCE_SQUARED && canCatchUpToHandholdRoot(targetRoot)) {
            this.method_5814(targetRoot.field_1352, targetRoot.field_1351, targetRoot.field_1350);
            actualDelta = postErr;
            this.field_6017 = 0.0;
            postErr = class_243.field_1353;
        }

        // Still more than 2.75 off here means the snap was not possible.
        if (postErr.method_1027() > HAND_HOLD_RECOVERY_DISTANCE_SQUARED) {
            enterRecovery(class_2338.method_49638(targetRoot));
            return;
        }

        // Velocity is set to the actual movement, so animations and clients see her real speed.
        this.method_18799(actualDelta);
        this.field_6007 = true;
        // DRAG turns up to 18° per update, REACQUIRE up to 22° and CONTACT up to 14°, toward the
        // smoothed owner yaw.
        float maxTurnPerTick = switch (contactMode) {
            case CONTACT_MODE_DRAG -> HAND_HOLD_BODY_YAW_MAX_PER_TICK_SPRINT;
            case CONTACT_MODE_REACQUIRE -> HAND_HOLD_BODY_YAW_MAX_PER_TICK_REACQUIRE;
            default -> HAND_HOLD_BODY_YAW_MAX_PER_TICK_WALK;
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

        // Tension and motion state report the contact distance, not the mode target's distance.
        double planarSpeed = horizontalSpeed(actualDelta);
        double contactDistance = Math.sqrt(contactErrorSq);
        this.setHandholdTension((float) contactDistance);
        updateSmoothedTensionScalar(contactDistance, sprinting);
        this.setHandholdMotionState(contactDistance, planarSpeed, 0.0, sprinting);

        // ATTACHING becomes HOLDING after 10 phase updates or once contact error is within 2.75
        // blocks.
        if (phase == HoldPhase.ATTACHING && (handholdPhaseTicks >= HAND_HOLD_ATTACH_SETTLE_TICKS || contactErrorSq <= HAND_HOLD_RECOVERY_DISTANCE_SQUARED)) {
            setHandholdPhase(HoldPhase.HOLDING);
        }
    }

    /**
     * Mode machine: CONTACT goes to DRAG after 4 dragging updates in a row, DRAG goes to REACQUIRE
     * after 6 calm ones, and REACQUIRE goes back to CONTACT after 8 updates or to DRAG the moment
     * dragging resumes.
     */
    private int updateContactMode(boolean sprinting, float ownerTurnRate, double contactErrorSq) {
        int contactMode = this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE);
        boolean highError = contactErrorSq > HAND_HOLD_DRAG_ERROR_CEILING_SQUARED;
        boolean heavyTurn = ownerTurnRate > HAND_HOLD_OWNER_TURN_RATE_DRAG_THRESHOLD;
        // Dragging means error above 0.55 blocks, the owner sprinting, or the owner turning more
        // than 9° since the last update.
        boolean dragging = highError || sprinting || heavyTurn;

        switch (contactMode) {
            case CONTACT_MODE_DRAG -> {
                if (dragging) {
                    this.dragCalmTicks = 0;
                } else if (++this.dragCalmTicks >= HAND_HOLD_DRAG_CALM_TICKS) {
                    contactMode = CONTACT_MODE_REACQUIRE;
                    this.reacquireTicksRemaining = HAND_HOLD_REACQUIRE_TICKS;
                    this.dragCalmTicks = 0;
                }
            }
            case CONTACT_MODE_REACQUIRE -> {
                if (dragging) {
                    contactMode = CONTACT_MODE_DRAG;
                    this.dragErrorTicks = HAND_HOLD_DRAG_ERROR_TICKS;
                    this.reacquireTicksRemaining = 0;
                } else if (--this.reacquireTicksRemaining <= 0) {
                    contactMode = CONTACT_MODE_CONTACT;
                    this.reacquireTicksRemaining = 0;
                }
            }
            default -> {
                if (dragging) {
                    if (++this.dragErrorTicks >= HAND_HOLD_DRAG_ERROR_TICKS) {
                        contactMode = CONTACT_MODE_DRAG;
                        this.dragErrorTicks = 0;
                    }
                } else {
                    this.dragErrorTicks = 0;
                }
            }
        }

        // The synced mode is written only when it changes.
        if (this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE) != contactMode) {
            this.method_5841().method_12778(HAND_HOLD_CONTACT_MODE, contactMode);
        }
        return contactMode;
    }

    private float computeOwnerTurnRate(float currentOwnerYaw) {
        // The first call stores the yaw and reports no turn.
        if (this.prevOwnerBodyYaw == null) {
            this.prevOwnerBodyYaw = currentOwnerYaw;
            return 0.0F;
        }
        // The wrapped difference is used, so 170° to -170° counts as a 20° turn, not 340°.
        float delta = Math.abs(class_3532.method_15393(currentOwnerYaw - this.prevOwnerBodyYaw));
        this.prevOwnerBodyYaw = currentOwnerYaw;
        return delta;
    }

    /**
     * Turns along the short way, capped at the step: from 170° toward -170° with a 14° limit it
     * ends at 184°, wrapped to -176°.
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
        double wrapDepth = dragMode ? HAND_HOLD_SLOT_DRAG_FORWARD_OFFSET : HAND_HOLD_SLOT_FORWARD_OFFSET;
        // Owner position plus a side offset of 0.70 from handOffset at height factor 0, then
        // grounded like the contact target.
        class_243 handPos = owner.method_19538().method_1019(handOffset(smoothedOwnerYaw, owner.method_17682(), holderLeftHand, HAND_HOLD_SLOT_SIDE_OFFSET, wrapDepth, 0.0));
        return groundHandholdRoot(owner, handPos);
    }

    private float advanceSmoothedYaw(float rawOwnerYaw) {
        // The first call seeds the smoothed yaw with the raw yaw.
        if (this.smoothedHandholdYaw == null) {
            this.smoothedHandholdYaw = rawOwnerYaw;
            return rawOwnerYaw;
        }
        float delta = class_3532.method_15393(rawOwnerYaw - this.smoothedHandholdYaw);
        this.smoothedHandholdYaw = class_3532.method_15393(this.smoothedHandholdYaw + delta * HAND_HOLD_YAW_SMOOTH_ALPHA);
        return this.smoothedHandholdYaw;
    }

    private void updateSmoothedTensionScalar(double contactErrorDistance, boolean sprinting) {
        double normalized = Math.max(0.0, contactErrorDistance - HAND_HOLD_TENSION_DEAD_ZONE)
                / HAND_HOLD_TENSION_RANGE;
        float target = (float) class_3532.method_15350(normalized, 0.0, 1.0);
        float current = this.method_5841().method_12789(HAND_HOLD_SMOOTHED_TENSION);
        float rate = sprinting ? HAND_HOLD_TENSION_ALPHA_SPRINT : HAND_HOLD_TENSION_ALPHA_WALK; // slower on sprint, faster on normal walking
        // Moves the synced value part of the way to the target: from 0.2 toward 1.0 at 0.18 gives
        // 0.344.
        float smoothed = current + (target - current) * rate;
        this.method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, class_3532.method_15363(smoothed, 0.0F, 1.0F));
    }

    /**
     * Recovery step: moves her a clamped step toward the target and returns to HOLDING once within
     * 2.75 blocks, while the counter ends the hold after 20 updates.
     */
    private void tickHandholdRecovery(class_3222 owner, class_243 target) {
        handholdRecoveryTicks++;
        this.setHandholdTension((float) target.method_1022(this.method_19538()));
        this.method_5988().method_6226(owner, 30.0F, 30.0F);
        actionController.tickHandholdControl(false, true);

        // Step is 0.38 of the offset, capped at 1.10 blocks when the owner sprints and 0.55
        // otherwise; an offset of 4 gives 1.52, capped to 0.55.
        double maxStep = owner.method_5624() ? 1.10 : 0.55;
        class_243 impulse = clampVecLength(target.method_1020(this.method_19538()).method_1021(0.38), maxStep);
        // A step that would clip is skipped, and since success also needs this step, recovery then
        // only counts toward its limit.
        boolean usedRecoveryImpulse = !wouldClip(impulse);

        if (usedRecoveryImpulse) {
            this.method_5875(false);
            this.field_5960 = false;
            this.method_5784(class_1313.field_6308, impulse);
            // Velocity is set to 60% of the step so she does not carry the whole step on as
            // momentum.
            this.method_18799(impulse.method_1021(0.60));
            faceHandHoldingJoint(owner);
            this.field_6007 = true;

            setHandholdMotionState(target.method_1022(this.method_19538()), horizontalSpeed(impulse), 1.0, owner.method_5624());
        }

        double distSq = target.method_1025(this.method_19538());
        if (usedRecoveryImpulse && distSq <= HAND_HOLD_RECOVERY_DISTANCE_SQUARED) {
            this.method_5942().method_6340();
            this.method_5841().method_12778(HAND_HOLD_RECOVERING, false);
            setHandholdPhase(HoldPhase.HOLDING);
            return;
        }

        // Breaks only once more than 20 recovery updates have passed.
        if (handholdRecoveryTicks > HAND_HOLD_MAX_RECOVERY_TICKS) {
            breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
        }
    }

    private static class_243 clampVecLength(class_243 vec, double maxLen) {
        double len = vec.method_1033();
        // Vectors within the limit, or almost zero, are returned unchanged.
        if (len <= maxLen || len < 0.000001) return vec;
        return vec.method_1021(maxLen / len);
    }

    private class_243 computeTargetRoot(class_1657 owner, float bodyYaw) {
        boolean holderLeftHand = this.method_5841().method_12789(HAND_HOLD_LEFT_HAND);
        class_243 ownerHoldHand = getCoarseHolderAnchor(owner, bodyYaw);
        class_243 companionHand = handOffset(bodyYaw, this.method_17682(), !holderLeftHand,
                HAND_HOLD_COMPANION_HAND_SIDE_OFFSET, HAND_HOLD_COMPANION_HAND_FORWARD_OFFSET, HAND_HOLD_COMPANION_HAND_HEIGHT);
        // Owner hand minus companion hand offset gives where her feet must be so the two hands
        // meet.
        class_243 rawRoot = ownerHoldHand.method_1020(companionHand);
        return groundHandholdRoot(owner, rawRoot);
    }

    private class_243 groundHandholdRoot(class_1657 owner, class_243 root) {
        if (this.method_37908() instanceof class_3218 world) {
            int ownerFloorY = class_3532.method_15357(owner.method_23318());
            // Tries the owner's floor level first, then 1, -1, 2, -2, 3 and -3 blocks off it; with
            // none passing, the owner's exact height is used.
            for (int offset : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                class_243 candidate = new class_243(root.field_1352, ownerFloorY + offset, root.field_1350);
                if (isSafeHandholdRoot(world, candidate)) {
                    return candidate;
                }
            }
            return new class_243(root.field_1352, owner.method_23318(), root.field_1350);
        }
        return new class_243(root.field_1352, owner.method_23318(), root.field_1350);
    }

    private boolean isSafeHandholdRoot(class_3218 world, class_243 candidate) {
        class_2338 feet = class_2338.method_49638(candidate);
        class_2338 below = feet.method_10074();
        // Needs a non-empty block below, no fluid at feet or head, and room for her box at the
        // candidate.
        if (world.method_8320(below).method_26220(world, below).method_1110()) return false;
        if (!world.method_8316(feet).method_15769() || !world.method_8316(feet.method_10084()).method_15769()) return false;
        class_238 candidateBox = this.method_5829().method_997(candidate.method_1020(this.method_19538()));
        return world.method_8587(this, candidateBox);
    }

    private boolean canCatchUpToHandholdRoot(class_243 target) {
        if (this.method_37908() instanceof class_3218 world) {
            return isSafeHandholdRoot(world, target);
        }
        // Off the server world the snap is allowed without checks.
        return true;
    }

    private class_243 getCoarseHolderAnchor(class_1657 owner, float bodyYaw) {
        return owner.method_19538().method_1019(handOffset(bodyYaw, owner.method_17682(), this.method_5841().method_12789(HAND_HOLD_LEFT_HAND),
                HAND_HOLD_PLAYER_HAND_SIDE_OFFSET, HAND_HOLD_PLAYER_HAND_FORWARD_OFFSET, HAND_HOLD_PLAYER_HAND_HEIGHT));
    }

    /**
     * Offsets from a body yaw: right is (-cos, -sin), forward (-sin, cos), and left flips the
     * side; at yaw 0, side 0.36 and forward 0.05 give (-0.36, 0.05) horizontally.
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
     * Reasons in priority order: invalid owner, death, world change or method_30230, vehicle,
     * water when configured, busy, unloaded chunk, and beyond 20 blocks.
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
            return this.method_5858(owner) > HAND_HOLD_RELEASE_DISTANCE_SQUARED ? HoldBreakReason.TOO_FAR : null;
        }
    }

    /**
     * Like the break checks plus no carry or cuddle; busy does not block, and distance must be 5
     * blocks or less, squared 25.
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
        if (!(this.method_37908() instanceof class_3218 world) || owner == null) {
            return true;
        } else {
            // Both her chunk and the owner's must pass method_37116.
            return !world.method_37116(class_1923.method_37232(this.method_24515())) || !world.method_37116(class_1923.method_37232(owner.method_24515()));
        }
    }

    private boolean wouldClip(class_243 delta) {
        // Tiny moves never count as clipping; otherwise the moved box must fit per method_8587.
        return delta.method_1027() > 0.000001 && !this.method_37908().method_8587(this, this.method_5829().method_997(delta));
    }

    private void enterRecovery(class_2338 safePos) {
        // When the recover-on-terrain preference is off, or the target chunk fails method_37116,
        // the hold breaks instead.
        if (!this.getPersistentRecoverOnTerrain()) {
            breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
            return;
        }

        if (safePos == null || !(this.method_37908() instanceof class_3218 world) || !world.method_37116(class_1923.method_37232(safePos))) {
            breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
            return;
        }

        // Recovery starts with the counter at zero and control handed to the action controller.
        this.handholdRecoveryTicks = 0;
        this.method_5841().method_12778(HAND_HOLD_RECOVERING, true);
        setHandholdPhase(HoldPhase.RECOVERING);
        actionController.tickHandholdControl(false, true);
    }

    private void tickShoulderCarry() {
        if (!this.isShoulderCarried()) {
            return;
        }

        // A cuddle, or an owner who died, left, changed entity id or is in another world, drops
        // her without moving her beside anyone.
        if (this.bedCuddleOwnerUuid != null) {
            this.stopShoulderCarry(null, false);
            return;
        }

        class_3222 owner = this.getOwner();
        if (owner == null || !owner.method_5805() || owner.method_51469() != this.method_37908() || this.getShoulderCarryOwnerId() != owner.method_5628()) {
            this.stopShoulderCarry(null, false);
            return;
        }

        // Every update re-evaluates the swim pose and places her on the owner.
        this.updateShoulderSwimCarryPose(owner);
        this.moveToShoulder(owner);
    }

    private void tickKissProximity() {
        if (!(this.method_37908() instanceof class_3218 world)) {
            this.resetKissCrouchPrompt();
            return;
        }

        // A running response takes over this update and blocks new prompts.
        this.tickKissResponseCrouch(world);
        if (this.kissResponseOwnerUuid != null) {
            return;
        }
        // Any cooldown, pending question, hand hold, carry, task or cuddle resets the crouch
        // count.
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
        // When the 40-tick window runs out the count goes back to zero.
        if (this.kissCrouchSpamTicks > 0) {
            this.kissCrouchSpamTicks--;
        } else {
            this.kissCrouchCount = 0;
        }

        boolean crouching = owner.method_5715();
        // Only the change from standing to crouching counts, so holding crouch counts once.
        boolean crouchedNow = crouching && !this.wasOwnerSneakingForKiss;
        this.wasOwnerSneakingForKiss = crouching;
        if (!crouchedNow) {
            return;
        }

        // Each crouch reopens the 40-tick window; the third within it sends the consent question.
        this.kissCrouchSpamTicks = KISS_CROUCH_SPAM_WINDOW_TICKS;
        this.kissCrouchCount++;
        if (this.kissCrouchCount < KISS_REQUIRED_CROUCHES) {
            return;
        }

        this.resetKissCrouchPrompt();
        this.requestKissConsent(world, owner);
    }

    private void requestKissConsent(class_3218 world, class_3222 owner) {
        this.kissConsentPending = true;
        owner.method_7353(class_2561.method_43470("You lean close to " + this.method_5476().getString() + "."), true);
        AffectionConsentService.request(owner, this, AffectionConsentService.AffectionKind.KISS, decision -> {
            this.kissConsentPending = false;
            // The answer is dropped when either side died, changed world or lost ownership.
            if (!this.method_5805() || !owner.method_5805() || this.method_37908() != world || !this.isOwnedBy(owner.method_5667())) {
                return;
            }

            this.sendCompanionConsentMessage(owner, decision.message());
            // A refusal or changed conditions set the 400-update denial cooldown.
            if (!decision.accepted() || !CoreCompaionMod.config().kissingEnabled() || this.isHoldingHands() || this.isShoulderCarried() || this.isBusyWithAction() || !this.isKissPromptPosition(owner)) {
                this.kissConsentCooldownTicks = KISS_DENIED_COOLDOWN_TICKS;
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
            // Crouch state flips every 4 ticks: elapsed 0-3 crouched, 4-7 standing, and so on,
            // three crouches over 24 ticks.
            int elapsed = KISS_RESPONSE_CROUCH_TICKS - this.kissResponseCrouchTicks;
            boolean crouching = (elapsed / KISS_RESPONSE_SPAM_INTERVAL_TICKS) % 2 == 0;
            this.method_5660(crouching);
            this.kissResponseCrouchTicks--;
            return;
        }

        this.finishKissResponse(true, world, owner);
    }

    private void beginKissResponse(class_3222 owner) {
        this.kissResponseOwnerUuid = owner.method_5667();
        this.kissResponseDelayTicks = KISS_RESPONSE_DELAY_TICKS;
        this.kissResponseCrouchTicks = KISS_RESPONSE_CROUCH_TICKS;
        // The cooldown runs through the delay and the crouch response, then KISS_COOLDOWN_TICKS more.
        this.kissCooldownTicks = KISS_RESPONSE_DELAY_TICKS + KISS_RESPONSE_CROUCH_TICKS + KISS_COOLDOWN_TICKS;
        owner.method_7353(class_2561.method_43470(this.method_5476().getString() + " crouch-spams back after a second."), true);
    }

    private void finishKissResponse(boolean completed, class_3218 world, class_3222 owner) {
        this.method_5660(false);
        this.kissResponseOwnerUuid = null;
        this.kissResponseDelayTicks = 0;
        this.kissResponseCrouchTicks = 0;
        // Hearts and the kissed reaction need a completed response with both alive and still in
        // position; an interrupted one sets the denial cooldown.
        if (completed && owner != null && this.method_5805() && owner.method_5805() && this.method_37908() == world && this.isKissPromptPosition(owner)) {
            this.spawnKissHearts(world, owner);
            PassiveReactionService.kissed(this);
        } else if (!completed) {
            this.kissConsentCooldownTicks = KISS_DENIED_COOLDOWN_TICKS;
        }
    }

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
        // Ends the cuddle when the owner is gone, awake per method_6113, or is a different player.
        if (owner == null || !owner.method_5805() || !owner.method_6113() || !bedCuddleOwnerUuid.equals(owner.method_5667()) || bedCuddlePos == null) {
            stopBedCuddle();
            return;
        }

        // Actions, navigation and motion are cleared every update, she is put back to sleep if
        // woken, and her pose is reapplied.
        actionController.stop();
        method_5942().method_6340();
        method_18799(class_243.field_1353);
        field_6007 = true;
        if (!method_6113()) {
            method_18403(bedCuddlePos);
        }
        moveToBedCuddlePose(owner);
        if (method_37908() instanceof class_3218 serverWorld) {
            if (bedCuddleHeartTicks > 0) {
                bedCuddleHeartTicks--;
                return;
            }
            // A heart burst between both of them every 80 updates, scaled by affection intensity.
            bedCuddleHeartTicks = 80;
            double x = (method_23317() + owner.method_23317()) * 0.5;
            double y = Math.max(method_23318(), owner.method_23318()) + 0.9;
            double z = (method_23321() + owner.method_23321()) * 0.5;
            serverWorld.method_65096(class_2398.field_11201, x, y, z,
                    affectionParticleCount(2, CoreCompaionMod.config().affectionIntensityValue()), 0.20, 0.10, 0.20, 0.01);
        }
    }

    private BedCuddleMode chooseBedCuddleMode() {
        // A coin flip from method_43056: true gives CLOSE_SIDE, false gives NORMAL.
        return method_59922().method_43056() ? BedCuddleMode.CLOSE_SIDE : BedCuddleMode.NORMAL;
    }

    private BedCuddleMode getBedCuddleMode() {
        return BedCuddleMode.byId(method_5841().method_12789(BED_CUDDLE_MODE));
    }

    private void setBedCuddleMode(BedCuddleMode mode) {
        method_5841().method_12778(BED_CUDDLE_MODE, (mode == null ? BedCuddleMode.NORMAL : mode).ordinal());
    }

    private void setCompanionHunger(int hunger) {
        method_5841().method_12778(COMPANION_HUNGER, Math.max(0, Math.min(MAX_COMPANION_HUNGER, hunger)));
    }

    private void moveToBedCuddlePose(class_3222 owner) {
        BedCuddleMode mode = getBedCuddleMode();
        // NORMAL leaves her wherever the bed placed her; only the other modes reposition her.
        if (mode == BedCuddleMode.NORMAL || bedCuddlePos == null) {
            return;
        }

        class_243 target = mode == BedCuddleMode.SHARED_BED
                ? sharedBedCuddleTarget(owner)
                : bedCuddleTarget(owner, mode);
        method_5814(target.field_1352, target.field_1351, target.field_1350);
        // Faces the owner's sleeping direction, turned 180° for a shared bed so they lie head to
        // foot.
        float yaw = owner.method_18401() == null ? owner.method_43078() : yawForSleepingDirection(owner.method_18401());
        if (mode == BedCuddleMode.SHARED_BED) {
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
        // Moves 0.34 blocks away from the chosen side and 0.08 toward the feet from her bed's
        // centre.
        class_2350 toFeet = sleepingDirection.method_10153();
        class_2350 side = companionBedSide(ownerBedPos, sleepingDirection);
        class_243 bedCenter = class_243.method_24953(bedCuddlePos);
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
        // Shared bed: 0.30 to the clockwise side and 0.10 toward the feet.
        class_2350 side = sleepingDirection.method_10170();
        class_243 bedCenter = class_243.method_24953(bedCuddlePos);
        return bedCenter.method_1031(
                side.method_10148() * 0.30 + toFeet.method_10148() * 0.10,
                0.14,
                side.method_10165() * 0.30 + toFeet.method_10165() * 0.10);
    }

    private class_2350 companionBedSide(class_2338 ownerBedPos, class_2350 sleepingDirection) {
        class_2350 clockwise = sleepingDirection.method_10170();
        class_2350 counterClockwise = sleepingDirection.method_10160();
        int relativeX = bedCuddlePos.method_10263() - ownerBedPos.method_10263();
        int relativeZ = bedCuddlePos.method_10260() - ownerBedPos.method_10260();
        // Projects her bed's offset from the owner's bed onto both sides and picks the larger; a
        // tie picks clockwise.
        int clockwiseScore = relativeX * clockwise.method_10148() + relativeZ * clockwise.method_10165();
        int counterScore = relativeX * counterClockwise.method_10148() + relativeZ * counterClockwise.method_10165();
        return clockwiseScore >= counterScore ? clockwise : counterClockwise;
    }

    private static float yawForSleepingDirection(class_2350 direction) {
        // Direction field_11043 gives 180°, field_11035 0°, field_11039 90° and field_11034 -90°.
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

    private void sendCompanionConsentMessage(class_3222 player, String message) {
        // Blank messages are dropped; others go both to chat and through the speech packet.
        if (message == null || message.isBlank()) {
            return;
        }
        player.method_7353(class_2561.method_43470(method_5476().getString() + ": " + message), false);
        CoreCompaionNetworking.sendCompanionSpeech(player, message);
    }

    private boolean isKissPromptPosition(class_3222 player) {
        class_243 toPlayer = player.method_19538().method_1020(method_19538());
        double distanceSquared = toPlayer.method_1027();
        if (distanceSquared > KISS_MAX_DISTANCE_SQUARED || distanceSquared < KISS_MIN_DISTANCE_SQUARED
                || Math.abs(player.method_23318() - method_23318()) > KISS_MAX_VERTICAL_DISTANCE) {
            return false;
        }
        class_243 horizontalToPlayer = toPlayer.method_61890();
        if (horizontalToPlayer.method_1027() < 0.001) {
            return false;
        }
        // The player has to face the companion.
        return horizontalToPlayer.method_1029().method_22882().method_1026(horizontalForward(player.method_43078())) >= KISS_PLAYER_FACING_DOT;
    }

    private boolean isKissProximity(class_3222 player) {
        if (!isKissPromptPosition(player)) {
            return false;
        }
        class_243 companionToPlayer = player.method_19538().method_1020(method_19538()).method_61890().method_1029();
        return horizontalForward(method_5791()).method_1026(companionToPlayer) >= KISS_COMPANION_FACING_DOT;
    }

    private static class_243 horizontalForward(float yaw) {
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        double radians = Math.toRadians(yaw);
        return new class_243(-Math.sin(radians), 0.0, Math.cos(radians)).method_1029();
    }

    private static int affectionParticleCount(int baseCount, int intensity) {
        // Always at least one particle.
        return Math.max(1, Math.round(baseCount * intensity / 50.0f));
    }

    private static double horizontalSpeed(class_243 velocity) {
        return Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
    }

    /**
     * Tries six horizontal spots at four heights, 24 in all, in order, and takes the first where
     * her box fits; with none, 1.45 ahead at the player's height.
     */
    private class_243 findShoulderDropPos(class_3222 player) {
        class_243 forward = horizontalForward(player.method_43078());
        class_243 right = new class_243(forward.field_1350, 0.0, -forward.field_1352);
        class_243[] horizontalOffsets = {
                forward.method_1021(SHOULDER_CARRY_DROP_FORWARD),
                right.method_1021(SHOULDER_CARRY_DROP_SIDE),
                right.method_1021(-SHOULDER_CARRY_DROP_SIDE),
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
                player.method_23317() + forward.field_1352 * SHOULDER_CARRY_DROP_FORWARD,
                player.method_23318(),
                player.method_23321() + forward.field_1350 * SHOULDER_CARRY_DROP_FORWARD);
    }

    private boolean isSafeShoulderDrop(class_243 position) {
        if (!(method_37908() instanceof class_3218 world)) {
            // Off the server world every spot is accepted.
            return true;
        }
        class_238 candidateBox = method_5829().method_997(position.method_1020(method_19538()));
        return world.method_8587(this, candidateBox);
    }

    private void moveToShoulder(class_3222 owner) {
        class_243 target = getShoulderCarryPhysicsTarget(owner);
        boolean swimCarry = isShoulderSwimCarryPose(owner);
        // Places her directly at the physics target each update with zero velocity, full air and
        // no fall distance; the previous-rotation fields are set too so she does not swing between
        // frames.
        method_5875(true);
        field_5960 = true;
        method_5942().method_6340();
        float yaw = shoulderCarryYaw(owner);
        // Pitch follows the owner at 35% clamped to ±25° normally, or fully clamped to ±45° in the
        // swim pose.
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

    private void clearHandHolding() {
        // Releases without a reaction or a specific message, so breakHandhold writes the generic
        // reason text.
        breakHandhold(HoldBreakReason.USER, null, "", false);
    }

    private void clearHandHolding(class_3222 owner, String recentInteraction, boolean react) {
        breakHandhold(HoldBreakReason.USER, owner, recentInteraction, react);
    }

    private void breakHandhold(HoldBreakReason reason) {
        // Uses the current owner, the generic reason detail, and a reaction.
        breakHandhold(reason, getOwner(), handholdBreakDetail(reason), true);
    }

    private void breakHandhold(HoldBreakReason reason, class_3222 owner, String recentInteraction, boolean react) {
        boolean wasHolding = isHoldingHands();
        // Without a hold only a leftover phase is cleared, and control handed back without
        // resuming.
        if (!wasHolding) {
            if (getHandholdPhase() != HoldPhase.NONE) {
                setHandholdPhase(HoldPhase.NONE);
                actionController.exitHandholdControl(false);
            }
            return;
        }
        // While carried, the carry keeps its own physics flags.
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
        // Clearing the yaw trackers makes the next hold seed them fresh.
        smoothedHandholdYaw = null;
        prevOwnerBodyYaw = null;
        dragErrorTicks = 0;
        dragCalmTicks = 0;
        reacquireTicksRemaining = 0;
        method_5841().method_12778(HAND_HOLD_CONTACT_MODE, CONTACT_MODE_CONTACT);
        method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, 0.0f);
        // Phase becomes BREAKING before the holder id clears; tickHandHolding moves it to NONE on
        // the next update.
        setHandholdPhase(HoldPhase.BREAKING);
        method_5841().method_12778(HAND_HOLDING_OWNER_ID, -1);
        if (recentInteraction != null && !recentInteraction.isBlank()) {
            rememberCompanionEvent("HAND_HOLDING_RELEASED", recentInteraction);
        } else {
            rememberCompanionEvent("HAND_HOLDING_RELEASED", "Hand holding ended because " + reason.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".");
        }
        // The reaction fires only when asked and the owner is alive.
        if (react && owner != null && owner.method_5805()) {
            PassiveReactionService.handHoldingStopped(this);
        }
        // Only an explicit user release may resume the previous activity.
        actionController.exitHandholdControl(shouldResumeAfterHandhold(reason, react));
        CoreCompaionNetworking.sendHandholdBreak(this, owner, reason);
    }

    private boolean shouldResumeAfterHandhold(HoldBreakReason reason, boolean react) {
        // Resumes only for a reacted user release with the auto-resume preference on and no carry
        // or cuddle.
        return react
                && reason == HoldBreakReason.USER
                && getPersistentAutoResume()
                && !isShoulderCarried()
                && bedCuddleOwnerUuid == null;
    }

    private String handholdBreakDetail(HoldBreakReason reason) {
        return "Hand holding ended because " + reason.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".";
    }

    private void setHandholdPhase(HoldPhase phase) {
        HoldPhase current = getHandholdPhase();
        // Always writes, but resets the phase counter, logs and sends the state only on a real
        // change.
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
        method_5841().method_12778(HAND_HOLD_TENSION, Math.max(0.0f, Math.min(32.0f, tension)));
    }

    private void setHandholdMotionState(double contactError, double strideSpeed, double correctionStrength, boolean sprinting) {
        // Clamps: contact error to 0..32, stride to 0..4, correction to 0..1.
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
        // These preferences live in entity attachments, with values created by getAttachedOrCreate
        // on first use.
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

    private void ensurePersistentHandholdPreferences() {
        this.getAttachedOrCreate(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE);
        this.getAttachedOrCreate(CompanionHandholdAttachments.AUTO_RESUME);
        this.getAttachedOrCreate(CompanionHandholdAttachments.BREAK_ON_WATER);
        this.getAttachedOrCreate(CompanionHandholdAttachments.RECOVER_ON_TERRAIN);
    }

    private void rememberCompanionEvent(String eventType, String detail) {
        // Blank types or details and client calls are ignored.
        if (eventType == null || eventType.isBlank() || detail == null || detail.isBlank() || method_37908().method_8608()) {
            return;
        }
        // Keeps only the latest event for prompts and also hands it to persistent memory with a
        // priority.
        recentCompanionEvent = eventType.trim() + ": " + detail.trim();
        recentCompanionEventTick = method_37908().method_8510();
        CompanionPersistentMemory.rememberCompanionEvent(this, eventType, detail, companionEventPriority(eventType));
    }

    /**
     * Fixed-size item list with one change listener; method_5431 calls it on every change.
     */
    public static final class CompanionInventory implements class_1263 {
        private final class_2371<class_1799> stacks;
        private class_1265 listener;

        private CompanionInventory(int size) {
            this.stacks = class_2371.method_10213(size, class_1799.field_8037);
        }

        public class_2371<class_1799> getHeldStacks() {
            return stacks;
        }

        public void addListener(class_1265 listener) {
            // Replaces any earlier listener, so only one is ever notified.
            this.listener = listener;
        }

        @Override
        public int method_5439() {
            return stacks.size();
        }

        public boolean method_5442() {
            for (class_1799 stack : stacks) {
                if (!stack.method_7960()) return false;
            }
            return true;
        }

        @Override
        public class_1799 method_5438(int slot) {
            // Returns the live stack, so callers that change it must call method_5431 themselves.
            return stacks.get(slot);
        }

        @Override
        public class_1799 method_5434(int slot, int amount) {
            // Reports a change only when something was removed.
            class_1799 removed = class_1262.method_5430(stacks, slot, amount);
            if (!removed.method_7960()) method_5431();
            return removed;
        }

        @Override
        public class_1799 method_5441(int slot) {
            class_1799 removed = class_1262.method_5428(stacks, slot);
            if (!removed.method_7960()) method_5431();
            return removed;
        }

        @Override
        public void method_5447(int slot, class_1799 stack) {
            // Stores the stack as given and sets its max count to this inventory's limit before
            // notifying.
            stacks.set(slot, stack);
            stack.method_58408(method_58350(stack));
            method_5431();
        }

        @Override
        public void method_5431() {
            if (listener != null) listener.method_5453(this);
        }

        public boolean method_5443(class_1657 player) {
            // Any player passes this check; ownership is checked before the screen opens.
            return true;
        }

        public void method_5448() {
            for (int slot = 0; slot < stacks.size(); slot++) stacks.set(slot, class_1799.field_8037);
            method_5431();
        }

        /**
         * Empties every slot and returns only the non-empty stacks, notifying once.
         */
        public List<class_1799> clearToList() {
            List<class_1799> cleared = new ArrayList<>();
            for (int slot = 0; slot < stacks.size(); slot++) {
                class_1799 stack = stacks.set(slot, class_1799.field_8037);
                if (!stack.method_7960()) cleared.add(stack);
            }
            method_5431();
            return cleared;
        }

        /**
         * Works on a copy of the incoming stack: matching stacks fill first, then empty slots;
         * e.g. 20 items with a 60-of-64 stack fill it to 64 and put 16 in the first empty slot,
         * and the rest that did not fit is returned.
         */
        public class_1799 addStack(class_1799 incoming) {
            if (incoming.method_7960()) return class_1799.field_8037;
            class_1799 remaining = incoming.method_7972();

            // First top up matching stacks, then fill empty slots.
            for (int slot = 0; slot < stacks.size(); slot++) {
                class_1799 held = stacks.get(slot);
                if (held.method_7960() || !class_1799.method_31577(held, remaining)) continue;
                int max = Math.min(held.method_7914(), method_58350(held));
                int space = max - held.method_7947();
                if (space <= 0) continue;
                int moved = Math.min(space, remaining.method_7947());
                held.method_7933(moved);
                remaining.method_7934(moved);
                if (remaining.method_7960()) {
                    method_5431();
                    return class_1799.field_8037;
                }
            }

            for (int slot = 0; slot < stacks.size(); slot++) {
                if (!stacks.get(slot).method_7960()) continue;
                int moved = Math.min(remaining.method_7914(), remaining.method_7947());
                stacks.set(slot, remaining.method_46651(moved));
                remaining.method_7934(moved);
                if (remaining.method_7960()) {
                    method_5431();
                    return class_1799.field_8037;
                }
            }

            method_5431();
            return remaining;
        }
    }

    public record EatingCompletion(boolean success, String message) {
    }

    /**
     * One eating step: where the item came from, the item held in reserve, the hand to restore,
     * the food data and healing, plus chain totals and tick and bite counters.
     */
    private static final class EatingProcess {
        private final class_1263 sourceInventory;
        private final int sourceSlot;
        private final class_1799 reservedFood;
        private final class_1799 restoreMainHand;
        private final class_4174 food;
        private final class_2960 itemId;
        private final float healAmount;
        private final class_2960 preferredItemId;
        private final boolean playerRequested;
        private int foodsEaten;
        private float totalHealAmount;
        private int ticks;
        private int bites;

        private EatingProcess(
            class_1263 sourceInventory,
            int sourceSlot,
            class_1799 reservedFood,
            class_1799 restoreMainHand,
            class_4174 food,
            class_2960 itemId,
            float healAmount,
            class_2960 preferredItemId,
            boolean playerRequested
        ) {
            this.sourceInventory = sourceInventory;
            this.sourceSlot = sourceSlot;
            this.reservedFood = reservedFood;
            this.restoreMainHand = restoreMainHand;
            this.food = food;
            this.itemId = itemId;
            this.healAmount = healAmount;
            this.preferredItemId = preferredItemId;
            this.playerRequested = playerRequested;
        }
    }

    /**
     * Memory priorities by event type; unlisted types get 35.
     */
    private int companionEventPriority(String event) {
        return switch (event) {
            case "PLAYER_LEAD_PULL" -> 82;
            case "CHOKER_ATTACHED" -> 75;
            case "SELF_CARE_RETREAT" -> 72;
            case "BED_CUDDLE" -> 70;
            case "PLAYER_LEAD_ATTACHED" -> 70;
            case "HAND_HOLDING_STARTED", "SHOULDER_CARRY_STARTED" -> 60;
            case "SELF_CARE_EAT", "SELF_CARE_POTION", "SELF_CARE_ARMOR", "SELF_CARE_TOOL", "SELF_CARE_FOOD_REQUEST" -> 55;
            case "CHOKER_RELEASED" -> 55;
            case "BED_CUDDLE_ENDED", "HAND_HOLDING_RELEASED", "SHOULDER_CARRY_STOPPED" -> 45;
            case "PLAYER_LEAD_REQUESTED", "PLAYER_LEAD_RELEASED" -> 50;
            default -> 35;
        };
    }

    public String recentCompanionEventForPrompt() {
        // The sentinel tick or a blank event means nothing to report.
        if (recentCompanionEvent == null || recentCompanionEvent.isBlank() || recentCompanionEventTick == Long.MIN_VALUE) {
            return "";
        }
        long age = Math.max(0L, method_37908().method_8510() - recentCompanionEventTick);
        // Events older than two minutes are no longer reported.
        if (age > RECENT_PHYSICAL_INTERACTION_TICKS) {
            return "";
        }
        // Age in seconds rounded: 250 ticks gives 12.5, reported as 13.
        long seconds = Math.max(0L, Math.round(age / 20.0));
        return recentCompanionEvent + " (" + seconds + " seconds ago).";
    }

    private void syncEquipmentStacks() {
        // Mirrors slots 0-5 onto the entity in the same order equipmentIndex uses.
        method_5673(class_1304.field_6169, equipmentInventory.method_5438(0));
        method_5673(class_1304.field_6174, equipmentInventory.method_5438(1));
        method_5673(class_1304.field_6172, equipmentInventory.method_5438(2));
        method_5673(class_1304.field_6166, equipmentInventory.method_5438(3));
        method_5673(class_1304.field_6173, equipmentInventory.method_5438(4));
        method_5673(class_1304.field_6171, equipmentInventory.method_5438(5));
    }

    /**
     * Restores the earlier suppress value so nested calls work, and snapshots afterwards so the
     * action's changes never count as gifts.
     */
    public boolean runWithoutInventoryReactions(BooleanSupplier action) {
        boolean previous = suppressInventoryReactions;
        suppressInventoryReactions = true;
        try {
            return action.getAsBoolean();
        } finally {
            updateInventorySnapshots();
            suppressInventoryReactions = previous;
        }
    }

    private void queueInventoryReactionCheck() {
        if (method_37908().method_8608()) {
            return;
        }
        // While suppressed the snapshot is refreshed right away, unless a real change is already
        // pending and must keep its older snapshot.
        if (suppressInventoryReactions) {
            if (!inventoryReactionPending) {
                updateInventorySnapshots();
            }
            return;
        }
        inventoryReactionPending = true;
    }

    private void processPendingInventoryReactions() {
        if (!inventoryReactionPending || method_37908().method_8608()) {
            return;
        }
        // Clears the flag and refreshes the snapshot even when no reaction follows, so the same
        // change is not found twice.
        inventoryReactionPending = false;
        InventoryAddition addition = findNetInventoryAddition();
        updateInventorySnapshots();
        // Reactions are skipped while a task runs or reactions are suppressed.
        if (addition == null || goalTaskExecutor.isRunning() || isBusyWithAction() || suppressInventoryReactions) {
            return;
        }
        PassiveReactionService.inventoryReceived(this, addition.stack(), addition.inventoryName());
        // A favourite gift counts toward the owner's bond and makes her happy.
        if (CompanionFoodPreferences.isFavoriteGift(this, addition.stack())) {
            UUID pairedPlayer = getOwnerUuid();
            if (pairedPlayer != null) {
                InteractionRelationshipTracker.recordInteraction(pairedPlayer, "favourite gift", FAVORITE_GIFT_BOND_WEIGHT);
                setCatExpression(CompanionExpression.HAPPY);
            }
        }
    }

    private InventoryAddition findNetInventoryAddition() {
        InventoryAddition equipmentAddition = findNetInventoryAddition(equipmentInventory, equipmentSnapshot, "equipment");
        if (equipmentAddition != null) {
            return equipmentAddition;
        }
        return findNetInventoryAddition(backpackInventory, backpackSnapshot, "backpack");
    }

    /**
     * Returns the first slot that grew and whose item total also grew: moving 5 items between
     * slots grows one slot but not the total, so it is ignored.
     */
    private InventoryAddition findNetInventoryAddition(CompanionInventory inventory, class_2371<class_1799> snapshot, String inventoryName) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 current = inventory.method_5438(slot);
            if (current.method_7960()) {
                continue;
            }
            int slotAdded = slotAddedCount(current, snapshot.get(slot));
            if (slotAdded <= 0) {
                continue;
            }
            // Items only moved between slots do not count as received.
            int netAdded = countCurrentInventory(current) - countSnapshotInventory(current);
            if (netAdded <= 0) {
                continue;
            }
            // Reports the smaller of slot growth and total growth, e.g. slot +10 and total +4
            // gives 4.
            return new InventoryAddition(current.method_46651(Math.min(slotAdded, netAdded)), inventoryName);
        }
        return null;
    }

    private int slotAddedCount(class_1799 current, class_1799 previous) {
        // An empty or different previous stack counts the whole current stack as added.
        if (previous.method_7960() || !class_1799.method_31577(current, previous)) {
            return current.method_7947();
        }
        return current.method_7947() - previous.method_7947();
    }

    private int countCurrentInventory(class_1799 target) {
        return countMatchingStack(equipmentInventory, target) + countMatchingStack(backpackInventory, target);
    }

    private int countSnapshotInventory(class_1799 target) {
        return countMatchingStack(equipmentSnapshot, target) + countMatchingStack(backpackSnapshot, target);
    }

    private static int countMatchingStack(class_1263 inventory, class_1799 target) {
        int count = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960() && class_1799.method_31577(stack, target)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    private static int countMatchingStack(class_2371<class_1799> stacks, class_1799 target) {
        int count = 0;
        for (class_1799 stack : stacks) {
            if (!stack.method_7960() && class_1799.method_31577(stack, target)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    private void updateInventorySnapshots() {
        copyInventorySnapshot(equipmentInventory, equipmentSnapshot);
        copyInventorySnapshot(backpackInventory, backpackSnapshot);
    }

    private static void copyInventorySnapshot(CompanionInventory inventory, class_2371<class_1799> snapshot) {
        // Copies each live stack, relying on the snapshot being the same size as the inventory.
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            snapshot.set(slot, inventory.method_5438(slot).method_7972());
        }
    }

    private record InventoryAddition(class_1799 stack, String inventoryName) {
    }

    /**
     * Turns path input into flags: swim up or down in water, climb when method_6101 is true out of
     * water, and jump otherwise.
     */
    public void setBaritoneMovement(float forward, float strafe, boolean sprinting, boolean ascending, boolean descending, float speed) {
        boolean inWater = method_5799();
        boolean submerged = method_5869();
        boolean climbing = method_6101();
        boolean swimUp = ascending && inWater;
        boolean swimDown = descending && inWater;
        boolean climbUp = ascending && climbing && !inWater;
        boolean climbDown = descending && climbing && !inWater;
        // Jumping needs ascent without climbing, and either being out of water or touching a wall
        // with field_5976 while not fully submerged.
        boolean baritoneJump = ascending && !climbing && (!inWater || field_5976 && !submerged);
        if (baritoneJump && shouldSuppressSmallPathStepJump(forward, strafe)) {
            baritoneJump = false;
        }
        baritoneActive = true;
        baritoneForward = forward;
        baritoneStrafe = strafe;
        baritoneMovementSpeed = speed;
        baritoneSwimUp = swimUp;
        baritoneSwimDown = swimDown;
        baritoneClimbUp = climbUp;
        baritoneClimbDown = climbDown;
        method_5728(sprinting);
        companionJumpControl.setBaritoneJumpRequested(baritoneJump);
    }

    private boolean shouldSuppressSmallPathStepJump(float forward, float strafe) {
        // Only applies on the ground, out of water, not against a wall, with vertical speed within
        // 0.08, while standing on the block class_2246.field_10194.
        if (!method_24828() || method_5799() || field_5976 || Math.abs(method_18798().field_1351) > 0.08) {
            return false;
        }
        class_2338 standingPos = class_2338.method_49637(method_23317(), method_23318() - 0.08, method_23321());
        class_2680 standingState = method_37908().method_8320(standingPos);
        if (!standingState.method_27852(class_2246.field_10194)) {
            return false;
        }

        class_243 movement = method_18798().method_18805(1.0, 0.0, 1.0);
        // Barely moving: derive the direction from the movement input instead.
        if (movement.method_1027() < 0.0004) {
            double yawRadians = Math.toRadians(method_36454());
            double forwardX = -Math.sin(yawRadians);
            double forwardZ = Math.cos(yawRadians);
            double strafeX = Math.cos(yawRadians);
            double strafeZ = Math.sin(yawRadians);
            movement = new class_243(
                forwardX * forward + strafeX * strafe,
                0.0,
                forwardZ * forward + strafeZ * strafe
            );
        }
        if (movement.method_1027() < 0.0004) {
            return false;
        }
        class_243 direction = movement.method_1029();
        // Checks 0.75 and 1.15 blocks ahead for a small step.
        return isSmallPathStepAhead(standingPos, standingState, direction, 0.75)
            || isSmallPathStepAhead(standingPos, standingState, direction, 1.15);
    }

    private boolean isSmallPathStepAhead(class_2338 standingPos, class_2680 standingState, class_243 direction, double distance) {
        class_2338 aheadPos = class_2338.method_49637(
            method_23317() + direction.field_1352 * distance,
            method_23318() - 0.08,
            method_23321() + direction.field_1350 * distance
        );
        // A point still on the same block is no step.
        if (aheadPos.equals(standingPos)) {
            return false;
        }

        class_2680 aheadState = method_37908().method_8320(aheadPos);
        // An empty block ahead, or one with something solid above it, is not a small step.
        if (aheadState.method_26215() || !method_37908().method_8320(aheadPos.method_10084()).method_26220(method_37908(), aheadPos.method_10084()).method_1110()) {
            return false;
        }

        class_265 standingShape = standingState.method_26220(method_37908(), standingPos);
        class_265 aheadShape = aheadState.method_26220(method_37908(), aheadPos);
        if (standingShape.method_1110() || aheadShape.method_1110()) {
            return false;
        }

        double standingTop = standingPos.method_10264() + standingShape.method_1105(class_2350.class_2351.field_11052);
        double aheadTop = aheadPos.method_10264() + aheadShape.method_1105(class_2350.class_2351.field_11052);
        // A step counts as small when the block ahead's top is at most 0.125 above the current
        // one's, e.g. 1.0 against 0.9375 gives 0.0625.
        return aheadTop - standingTop <= 0.125;
    }

    public void clearBaritoneMovement() {
        baritoneActive = false;
        baritoneForward = 0.0F;
        baritoneStrafe = 0.0F;
        baritoneMovementSpeed = 0.0F;
        baritoneSwimUp = false;
        baritoneSwimDown = false;
        baritoneClimbUp = false;
        baritoneClimbDown = false;
        companionJumpControl.setBaritoneJumpRequested(false);
        method_6100(false);
        method_5728(false);
        // Speed goes back to DEFAULT_MOVEMENT_SPEED only when it differs.
        if (method_6029() != DEFAULT_MOVEMENT_SPEED) {
            method_6125((float) DEFAULT_MOVEMENT_SPEED);
        }
    }

    @Override
    public void method_6091(class_243 movementInput) {
        // Skips all movement in an update where the hand-hold spring already moved her.
        if (handholdSpringActive) {
            return;
        }
        // Baritone input is passed as (strafe, vertical, forward) at the path's speed, with ±0.85
        // vertical input in water.
        if (baritoneActive) {
            method_6125(baritoneMovementSpeed);

            double verticalInput = 0.0;
            if (method_5799()) {
                if (baritoneSwimUp && !baritoneSwimDown) {
                    verticalInput = 0.85;
                } else if (baritoneSwimDown && !baritoneSwimUp) {
                    verticalInput = -0.85;
                }
            }

            super.method_6091(new class_243(baritoneStrafe, verticalInput, baritoneForward));

            // Climbing is held at 0.2 up or 0.2 down per update; up wins when both are set.
            if (baritoneClimbUp && method_6101()) {
                class_243 velocity = method_18798();
                method_18800(velocity.field_1352, CLIMB_UP_SPEED, velocity.field_1350);
            }
            if (baritoneClimbDown && !baritoneClimbUp && method_6101()) {
                class_243 velocity = method_18798();
                method_18800(velocity.field_1352, -CLIMB_DOWN_SPEED, velocity.field_1350);
            }
            if (method_5799()) {
                class_243 velocity = method_18798();
                // In water, vertical speed is nudged by 0.035 per update toward ±0.1.
                if (baritoneSwimUp && !baritoneSwimDown && velocity.field_1351 < 0.1) {
                    method_18800(velocity.field_1352, Math.min(0.1, velocity.field_1351 + 0.035), velocity.field_1350);
                } else if (baritoneSwimDown && !baritoneSwimUp && velocity.field_1351 > -0.1) {
                    method_18800(velocity.field_1352, Math.max(-0.1, velocity.field_1351 - 0.035), velocity.field_1350);
                }
            }
            return;
        }
        super.method_6091(movementInput);
    }

    /**
     * Looks at nearby players only when she is not busy and not leading anyone.
     */
    private static final class BusyAwareLookAtEntityGoal extends class_1361 {
        private final CompanionEntity companion;

        private BusyAwareLookAtEntityGoal(CompanionEntity companion, Class<? extends class_1309> targetType, float range) {
            super(companion, targetType, range);
            this.companion = companion;
        }

        @Override
        public boolean method_6264() {
            return !companion.isBusyWithAction() && !companion.isLeadingPlayer() && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            return !companion.isBusyWithAction() && !companion.isLeadingPlayer() && super.method_6266();
        }
    }

    /**
     * Idle looking around is also paused while busy or leading.
     */
    private static final class BusyAwareLookAroundGoal extends class_1376 {
        private final CompanionEntity companion;

        private BusyAwareLookAroundGoal(CompanionEntity companion) {
            super(companion);
            this.companion = companion;
        }

        @Override
        public boolean method_6264() {
            return !companion.isBusyWithAction() && !companion.isLeadingPlayer() && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            return !companion.isBusyWithAction() && !companion.isLeadingPlayer() && super.method_6266();
        }
    }

    /**
     * Wandering is limited to unowned village companions that are free, awake, not heading to a
     * bed and not emoting.
     */
    private static final class VillageWanderGoal extends class_1394 {
        private final CompanionEntity companion;

        private VillageWanderGoal(CompanionEntity companion, double speed) {
            super(companion, speed);
            this.companion = companion;
        }

        @Override
        public boolean method_6264() {
            return companion.isUnownedVillageCandidate()
                && !companion.isBusyWithAction()
                && !companion.isStaying()
                && !companion.isLeadingPlayer()
                && !companion.method_6113()
                && !companion.isVillageSleepRoutineActive()
                && !companion.isEmoting()
                && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            return companion.isUnownedVillageCandidate()
                && !companion.isBusyWithAction()
                && !companion.isStaying()
                && !companion.isLeadingPlayer()
                && !companion.method_6113()
                && !companion.isVillageSleepRoutineActive()
                && !companion.isEmoting()
                && super.method_6266();
        }
    }
}
