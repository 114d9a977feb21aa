package com.rentaren.corecompaion.entity;
import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.planner.GoalTaskExecutor;
import com.rentaren.corecompaion.reaction.EscapeAttemptTracker;
import java.util.UUID;
import net.minecraft.class_1299;
import net.minecraft.class_1314;
import net.minecraft.class_1334;
import net.minecraft.class_1408;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_5766;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animatable.processing.AnimationController;
import software.bernie.geckolib.animatable.processing.AnimationTest;
import software.bernie.geckolib.animation.EasingType;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class CompanionEntity extends class_1314 implements GeoEntity {

	// Jump control that also honours jump requests coming from Baritone movement.
	private static final class CompanionJumpControl extends class_1334 {
		private final CompanionEntity companion;
		private boolean baritoneJumpRequested;

		/**
		 * Keeps its own reference to the companion so the combined jump flag can be passed back to
		 * it on every tick.
		 */
		private CompanionJumpControl(CompanionEntity companion) {
			super(companion);
			this.companion = companion;
		}

		private void setBaritoneJumpRequested(boolean requested) {
			baritoneJumpRequested = requested;
		}

		@Override
		public void method_6234() {
			// The inherited jump flag and the Baritone request are OR-ed, so either source alone
			// makes the companion jump on this tick.
			companion.method_6100(field_6365 || baritoneJumpRequested);
			// Both flags are cleared after use, so a request covers one tick only and must be set
			// again on each tick a jump is still wanted.
			field_6365 = false;
			baritoneJumpRequested = false;
		}
	}
	private static final String MAIN_ANIMATION_CONTROLLER = "main";
	private static final String ANIMATION_PREFIX = "animation.core_compaion.companion.";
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
	 */
	private static final class_2940<Integer> HAND_HOLDING_OWNER_ID = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final class_2940<Boolean> SHOULDER_SWIM_CARRY_POSE = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13323
	);
	private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final class_2940<String> OWNER_UUID_SYNC = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13326
	);
	private static final class_2940<Integer> CAT_EXPRESSION = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final class_2940<Integer> HAND_HOLD_PHASE = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final class_2940<Integer> HAND_HOLD_BREAK_REASON = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13320
	);
	private static final class_2940<Integer> ATTACK_SWING_TICK = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final int ATTACK_SWING_DURATION_TICKS = 8;
	private static final int FAVORITE_GIFT_BOND_WEIGHT = 6;
	private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13323
	);
	private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13323
	);
	private static final class_2940<Float> HAND_HOLD_CONTACT_ERROR = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13320
	);
	private static final class_2940<Float> HAND_HOLD_STRIDE_SPEED = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13320
	);
	private static final class_2940<Float> HAND_HOLD_CORRECTION_STRENGTH = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13320
	);
	private static final class_2940<Boolean> HAND_HOLD_SPRINTING = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13323
	);
	private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13320
	);
	/** 0=CONTACT 1=DRAG 2=REACQUIRE */
	public static final int CONTACT_MODE_CONTACT   = 0;
	/**
	 * These values travel through the synced HAND_HOLD_CONTACT_MODE integer, so client and server
	 * must read them the same way.
	 */
	public static final int CONTACT_MODE_DRAG       = 1;
	public static final int CONTACT_MODE_REACQUIRE  = 2;
	private static final boolean HAND_HOLDING_DISABLED_FOR_NOW = false;
	private static final double HAND_HOLD_TENSION_DEAD_ZONE = 0.05D;
	private static final double HAND_HOLD_TENSION_RANGE = 0.22D;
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
	/**
	 * The placing gesture lasts the same 8 ticks as an attack swing.
	 */
	private static final int PLACING_GESTURE_TICKS = 8;
	private static final class_2940<Integer> EATING_BITE_INDEX = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final String STAYING_EMOTE_ID = "sit";
	/**
	 * Six slots: armor at indices 0–3 and the hands at 4–5. EQUIPMENT_MAIN_HAND_SLOT depends on
	 * this layout.
	 */
	private static final int EQUIPMENT_SIZE = 6;
	private static final int BACKPACK_SIZE = 27;
	public static final double HAND_HOLD_PLAYER_HAND_SIDE_OFFSET = 0.36D;
	public static final double HAND_HOLD_PLAYER_HAND_FORWARD_OFFSET = 0.05D;
	public static final double HAND_HOLD_PLAYER_HAND_HEIGHT = 0.56D;
	public static final double HAND_HOLD_COMPANION_HAND_SIDE_OFFSET = 0.34D;
	public static final double HAND_HOLD_COMPANION_HAND_FORWARD_OFFSET = 0.04D;
	public static final double HAND_HOLD_COMPANION_HAND_HEIGHT = 0.50D;
	public static final float HAND_HOLD_YAW_SMOOTH_ALPHA = 0.6F;
	private static final double HAND_HOLD_SLOT_SIDE_OFFSET = 0.70D;
	private static final double HAND_HOLD_SLOT_FORWARD_OFFSET = -0.05D;
	private static final double HAND_HOLD_SLOT_DRAG_FORWARD_OFFSET = -0.32D;
	// Body yaw rate limits in degrees per tick.
	private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_WALK     = 14.0F;
	private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_SPRINT   = 18.0F;
	private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_REACQUIRE = 22.0F;
	// Owner turn rate threshold in degrees per tick.
	private static final float HAND_HOLD_OWNER_TURN_RATE_DRAG_THRESHOLD = 9.0F;
	private static final double HAND_HOLD_DRAG_ERROR_CEILING_SQUARED = 0.55D * 0.55D; // 0.55 blocks
	private static final int HAND_HOLD_DRAG_ERROR_TICKS = 4;
	private static final int HAND_HOLD_REACQUIRE_TICKS = 8;
	private static final int HAND_HOLD_DRAG_CALM_TICKS = 6;
	private static final double HAND_HOLD_CATCH_UP_DISTANCE_SQUARED = 1.7D * 1.7D; // ~1.7 blocks
	private static final double HAND_HOLD_CONTACT_SPRING = 0.50D;
	private static final double HAND_HOLD_DRAG_SPRING    = 0.62D;
	/**
	 * Squared to match squared-distance checks: a range of 20 blocks compares against 400.
	 */
	private static final double HAND_HOLD_RELEASE_DISTANCE_SQUARED = 20.0D * 20.0D;
	private static final double HAND_HOLD_RECOVERY_DISTANCE_SQUARED = 2.75D * 2.75D;
	private static final int HAND_HOLD_ATTACH_SETTLE_TICKS = 10;
	private static final int HAND_HOLD_MAX_RECOVERY_TICKS = 20;
	private static final double SHOULDER_CARRY_SIDE_OFFSET = 0.0D;
	private static final double SHOULDER_CARRY_BACK_OFFSET = 0.30D;
	private static final double SHOULDER_CARRY_HEIGHT_FACTOR = 0.56D;
	/**
	 * A downward offset of one sixth of a block: 120 / 720 ≈ 0.167.
	 */
	private static final double SHOULDER_CARRY_VERTICAL_OFFSET = -(120.0D / 720.0D);
	private static final double SHOULDER_CARRY_PHYSICS_BACK_OFFSET = 0.0D;
	private static final double SHOULDER_CARRY_PHYSICS_HEIGHT_FACTOR = 1.18D;
	private static final double SHOULDER_CARRY_PHYSICS_VERTICAL_OFFSET = 0.0D;
	private static final double SHOULDER_SWIM_CARRY_SIDE_OFFSET = 0.0D;
	private static final double SHOULDER_SWIM_CARRY_BACK_OFFSET = 1.05D;
	private static final double SHOULDER_SWIM_CARRY_HEIGHT_FACTOR = 1.10D;
	private static final double SHOULDER_SWIM_CARRY_VERTICAL_OFFSET = 0.26D;
	private static final double SHOULDER_SWIM_CARRY_PHYSICS_SIDE_OFFSET = 0.0D;
	private static final double SHOULDER_SWIM_CARRY_PHYSICS_BACK_OFFSET = 0.85D;
	private static final double SHOULDER_SWIM_CARRY_PHYSICS_HEIGHT_FACTOR = 1.18D;
	private static final double SHOULDER_SWIM_CARRY_PHYSICS_VERTICAL_OFFSET = 0.28D;
	private static final int SHOULDER_SWIM_CARRY_EXIT_GRACE_TICKS = 14;
	/**
	 * This is a squared speed, so 0.003 matches a horizontal speed of about 0.055 blocks per tick.
	 */
	private static final double SHOULDER_SWIM_CARRY_HORIZONTAL_SPEED_SQUARED = 0.003D;
	private static final double SHOULDER_CARRY_START_DISTANCE_SQUARED = 3.0D * 3.0D;
	private static final double SHOULDER_CARRY_DROP_FORWARD = 1.45D;
	private static final double SHOULDER_CARRY_DROP_SIDE = 1.25D;
	private static final float SHOULDER_CARRY_LOOK_UP_PITCH = -35.0F;
	/**
	 * A range of 4 blocks, compared squared against 16.
	 */
	private static final double BOAT_BOARD_DISTANCE_SQUARED = 4.0D * 4.0D;
	/**
	 * A speed of 0.025 blocks per tick, squared to 0.000625.
	 */
	private static final double MOVEMENT_FACE_SPEED_SQUARED = 0.025D * 0.025D;
	private static final double PLAYER_LEAD_ATTACH_DISTANCE_SQUARED = 2.15D * 2.15D;
	private static final double PLAYER_LEAD_SOFT_DISTANCE = 4.0D;
	private static final double PLAYER_LEAD_HARD_DISTANCE = 6.0D;
	/**
	 * The release range is squared (28 blocks, so 784), while the soft and hard lead distances
	 * above it are plain block values and must not be compared against squared distances.
	 */
	private static final double PLAYER_LEAD_RELEASE_DISTANCE_SQUARED = 28.0D * 28.0D;
	private static final int PLAYER_LEAD_REPATH_INTERVAL_TICKS = 10;
	private static final int PLAYER_LEAD_PULL_ALERT_COOLDOWN_TICKS = 200;
	private static final double PLAYER_LEAD_APPROACH_SPEED = 1.15D;
	private static final double PLAYER_LEAD_FOLLOW_DISTANCE = 2.25D;
	private static final double PLAYER_LEAD_TRAIL_DISTANCE = 1.35D;
	private static final double PLAYER_LEAD_PULL_MAX = 0.42D;
	private static final double WATER_ESCAPE_UPWARD_BOOST = 0.08D;
	private static final double WATER_ESCAPE_MAX_UPWARD_SPEED = 0.22D;
	private static final int KISS_CROUCH_SPAM_WINDOW_TICKS = 40;
	private static final int KISS_REQUIRED_CROUCHES = 3;
	private static final int KISS_RESPONSE_DELAY_TICKS = 20;
	private static final int KISS_RESPONSE_SPAM_INTERVAL_TICKS = 4;
	private static final int KISS_RESPONSE_CROUCH_TICKS = 24;
	/**
	 * 4 seconds at 20 ticks per second, which is 80 ticks.
	 */
	private static final int KISS_COOLDOWN_TICKS = 20 * 4;
	/**
	 * A refused kiss waits five times as long as an accepted one: 400 ticks against 80.
	 */
	private static final int KISS_DENIED_COOLDOWN_TICKS = 20 * 20;
	private static final double KISS_MAX_DISTANCE_SQUARED = 1.35D * 1.35D;
	private static final double KISS_MIN_DISTANCE_SQUARED = 0.35D * 0.35D;
	private static final double KISS_MAX_VERTICAL_DISTANCE = 1.20D;
	private static final double KISS_PLAYER_FACING_DOT = 0.65D;
	private static final double KISS_COMPANION_FACING_DOT = 0.25D;
	// Recent physical interaction window (2 minutes).
	private static final int RECENT_PHYSICAL_INTERACTION_TICKS = 20 * 60 * 2;
	// Self-care loop cadences.
	private static final int SELF_CARE_CHECK_INTERVAL_TICKS = 20;
	private static final int FOOD_COOLDOWN_TICKS = 20 * 4;
	private static final int POTION_COOLDOWN_TICKS = 20 * 8;
	private static final int ARMOR_CHECK_INTERVAL_TICKS = 20 * 5;
	private static final int FOOD_REQUEST_COOLDOWN_TICKS = 20 * 45;
	private static final int RETREAT_COOLDOWN_TICKS = 20 * 15;
	private static final int AUTO_GUARD_COOLDOWN_TICKS = 20 * 12;
	private static final float RETREAT_HEALTH_RATIO = 0.30F;
	private static final double SHIELD_RAISE_RADIUS = 5.0D;
	private static final double RETREAT_THREAT_RADIUS = 10.0D;
	private static final double AUTO_GUARD_THREAT_RADIUS = 14.0D;
	// Companion hunger model.
	private static final int MAX_COMPANION_HUNGER = 20;
	/**
	 * With a maximum of 20, eating starts once hunger falls to 7, about a third of full.
	 */
	private static final int HUNGER_EAT_THRESHOLD = 7;
	/**
	 * 1800 ticks, which is 90 seconds at 20 ticks per second.
	 */
	private static final int HUNGER_DECAY_INTERVAL_TICKS = 20 * 90;
	// Emergency repair thresholds.
	private static final float FOOD_HEALTH_RATIO = 0.72F;
	private static final float POTION_HEALTH_RATIO = 0.45F;
	private static final int EQUIPMENT_MAIN_HAND_SLOT = 4; // indices 0-3 are armor, 4-5 are main/offhand
	private static final int EATING_TOTAL_TICKS = 48;
	/**
	 * Bite moments in ticks from the start of eating. All three fall inside the 48-tick process,
	 * 14 ticks apart.
	 */
	private static final int[] EATING_BITE_TICKS = { 10, 24, 38 };
	private static final int VILLAGE_SLEEP_BED_SEARCH_RADIUS = 18;
	private static final int VILLAGE_SLEEP_VERTICAL_SEARCH_RADIUS = 4;
	private static final int VILLAGE_SLEEP_SEARCH_INTERVAL_TICKS = 20 * 6;
	private static final double VILLAGE_SLEEP_CLOSE_DISTANCE_SQUARED = 2.2D * 2.2D;
	private static final double VILLAGE_SLEEP_NAVIGATION_SPEED = 0.78D;
	private final CompanionInventory equipmentInventory = new CompanionInventory(EQUIPMENT_SIZE);
	private final CompanionInventory backpackInventory = new CompanionInventory(BACKPACK_SIZE);
	/**
	 * The snapshots are sized from the same constants as the inventories, so indices line up.
	 * Every slot starts as the empty stack.
	 */
	private final class_2371<class_1799> equipmentSnapshot = class_2371.method_10213(EQUIPMENT_SIZE, class_1799.field_8037);
	private final class_2371<class_1799> backpackSnapshot = class_2371.method_10213(BACKPACK_SIZE, class_1799.field_8037);
	private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
	private final CompanionJumpControl companionJumpControl;
	private final CompanionActionController actionController;
	private final GoalTaskExecutor goalTaskExecutor;
	private UUID ownerUuid;
	private boolean villageSpawned;
	private boolean villageMet;
	private String villageRole = "";
	private int kissCrouchSpamTicks;
	private int kissCrouchCount;
	private int kissResponseDelayTicks;
	private int kissResponseCrouchTicks;
	private int kissCooldownTicks;
	private static final double DEFAULT_MOVEMENT_SPEED = 0.28D;
	private static final double CLIMB_UP_SPEED = 0.2D;
	private static final double CLIMB_DOWN_SPEED = 0.2D;
	private boolean baritoneActive;
	private float baritoneForward;
	private float baritoneStrafe;
	private float baritoneMovementSpeed;
	private boolean baritoneSwimUp;
	private boolean baritoneSwimDown;
	private boolean baritoneClimbUp;
	private boolean baritoneClimbDown;
	private int waterSwimPoseTicks;
	private int kissConsentCooldownTicks;
	private boolean kissConsentPending;
	private boolean wasOwnerSneakingForKiss;
	private UUID kissResponseOwnerUuid;
	private boolean handHoldingConsentPending;
	private boolean shoulderCarryConsentPending;
	private int shoulderSwimCarryGraceTicks;
	private boolean playerLeadAttachPending;
	private UUID playerLeadOwnerUuid;
	private String recentCompanionEvent = "";
	/**
	 * Starts at the lowest possible tick, so no event has a stored time until one is recorded.
	 */
	private long recentCompanionEventTick = Long.MIN_VALUE;
	private boolean chokerKnownAttached;
	private boolean wasLeashedLastTick;
	private UUID bedCuddleOwnerUuid;
	private class_2338 bedCuddlePos;
	private int bedCuddleHeartTicks;
	private int selfCareCheckTicks;
	private int foodCooldownTicks;
	private int hungerDecayTicks;
	private int potionCooldownTicks;
	private int armorCheckTicks;
	private int statusSyncTicks;
	private int foodRequestCooldownTicks;
	private int retreatCooldownTicks;
	private int autoGuardCooldownTicks;
	private int villageAmbientActionCooldownTicks;
	private class_2338 villageSleepBedPos;
	private int villageSleepSearchCooldownTicks;
	private int handholdPhaseTicks;
	private int handholdRecoveryTicks;
	private boolean handholdSpringActive;
	/**
	 * Boxed, so the field starts null until a smoothed yaw is first stored.
	 */
	private Float smoothedHandholdYaw;
	private Float prevOwnerBodyYaw;         // owner bodyYaw from previous tick - used for turn-rate detection
	private int dragErrorTicks;
	private int dragCalmTicks;
	private int reacquireTicksRemaining;    // countdown for the reacquire phase
	private int playerLeadRepathTicks;
	private int playerLeadPullAlertCooldownTicks;
	/**
	 * Starts true, so the first lead check treats the companion as already inside the soft range.
	 */
	private boolean playerLeadWasInsideSoftRange = true;
	/**
	 * Each companion has its own tracker, so escape attempts are counted per entity.
	 */
	private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();
	private long retaliationCooldownExpiresMillis = 0L;
	private boolean staying = false;
	private long emoteEndTick = -1L;
	private EatingProcess eatingProcess;
	private String lastEatingResultMessage;
	private boolean lastEatingResultSuccessful = true;
	private boolean suppressInventoryReactions;
	private boolean inventoryReactionPending;

	public CompanionEntity(class_1299<? extends CompanionEntity> entityType, class_1937 world) {
		super(entityType, world);
		companionJumpControl = new CompanionJumpControl(this);
		// Replaces the inherited jump control with the Baritone-aware one. It is assigned after
		// super() returns, so the default control is in place while the superclass constructor
		// runs.
		field_6204 = companionJumpControl;
		actionController = new CompanionActionController(this);
		goalTaskExecutor = new GoalTaskExecutor(this);
		// Equipment changes refresh the synced equipment stacks before queuing a reaction check,
		// so the check sees the current gear.
		equipmentInventory.addListener(inventory -> {
			syncEquipmentStacks();
			queueInventoryReactionCheck();
		});
		// Backpack changes only queue a reaction check; nothing in the backpack is synced here.
		backpackInventory.addListener(inventory -> queueInventoryReactionCheck());
	}

	/**
	 * A new navigation is built for each world passed in. The flag is set on it before it is
	 * returned, so no caller sees it unset.
	 */
	@Override
	protected class_1408 method_5965(class_1937 world) {
		class_5766 navigation = new class_5766(this, world);
		navigation.method_6354(true);
		return navigation;
	}

	/**
	 * This always returns false, so callers always treat hand holding as enabled.
	 */
	public static boolean isHandHoldingDisabledForNow() {
		return false;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// There is a single controller named "main", with a transition of 5 ticks between
		// animations. Every animation change on this entity goes through it with sine ease-in-out.
		controllers.add(new AnimationController<>(MAIN_ANIMATION_CONTROLLER, 5, this::mainAnimationPredicate)
			.setOverrideEasingType(EasingType.EASE_IN_OUT_SINE));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return geoCache;
	}

	/**
	 * The animation and its playback speed are chosen again on every call, so a state change takes
	 * effect on the next evaluation.
	 */
	private PlayState mainAnimationPredicate(AnimationTest<CompanionEntity> state) {
		RawAnimation animation = selectMainAnimation();
		state.setAnimation(animation);
		state.setControllerSpeed(animationSpeedFor(animation));
		// CONTINUE is always returned, so the main controller never stops and some animation is
		// always chosen.
		return PlayState.CONTINUE;
	}
}
