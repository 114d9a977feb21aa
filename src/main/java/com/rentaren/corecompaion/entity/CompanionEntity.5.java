package com.rentaren.corecompaion.entity;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.action.CompanionInventoryIntentService;
import com.rentaren.corecompaion.affection.AffectionConsentService;
import com.rentaren.corecompaion.item.ModItems;
import com.rentaren.corecompaion.network.CoreCompaionNetworking;
import com.rentaren.corecompaion.reaction.PassiveReactionService;
import java.util.UUID;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1262;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Ten synced values carry hand-holding, carry and lead state. method_5749 resets every owner id to
 * -1 and the phase to NONE, so none of these survive a reload.
 */
public final class CompanionEntity extends class_1314 implements GeoEntity {

	private static final class_2940<Integer> HAND_HOLDING_OWNER_ID = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> HAND_HOLD_PHASE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> HAND_HOLD_BREAK_REASON = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
	private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
	private final CompanionInventory equipmentInventory = new CompanionInventory(6);
	private final CompanionInventory backpackInventory = new CompanionInventory(27);
	private final CompanionActionController actionController;

	private UUID ownerUuid;
	private boolean villageSpawned;
	private boolean villageMet;
	private String villageRole = "";
	private boolean handHoldingConsentPending;
	private boolean playerLeadAttachPending;
	private UUID playerLeadOwnerUuid;
	private boolean chokerKnownAttached;
	private class_2338 villageSleepBedPos;
	private int villageSleepSearchCooldownTicks;
	private int handholdPhaseTicks;
	private int handholdRecoveryTicks;
	private Float smoothedHandholdYaw;
	private Float prevOwnerBodyYaw;
	private int dragErrorTicks;
	private int dragCalmTicks;
	private int reacquireTicksRemaining;
	private int playerLeadRepathTicks;
	private boolean staying = false;
	private long emoteEndTick = -1L;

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

		// Unknown ids fall back to the normal bed spot.
		private static BedCuddleMode byId(int id) {
			BedCuddleMode[] values = values();
			if (id >= 0 && id < values.length) {
				return values[id];
			}
			return NORMAL;
		}
	}

	/**
	 * Hand-hold toggle without the consent step. The checks run in a fixed order: config, then a
	 * missing owner, then a wrong owner, and only then the toggle.
	 */
	private class_1269 toggleHandHolding(class_1657 player) {
		if (method_37908().method_8608()) {
			return class_1269.field_5812;
		}

		if (!CoreCompaionMod.config().handHoldingEnabled()) {
			// When the config is off, an existing hold is dropped as well as refused, so a hold
			// never outlasts the setting.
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
			// Falls back to getOwner() when the player is not a class_3222, so the release still
			// has someone to report to.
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
		// Blocks a second request while one is waiting, so only one consent callback can be
		// outstanding.
		if (handHoldingConsentPending) {
			player.method_7353(class_2561.method_43470(method_5476().getString() + " is still thinking about it."), true);
			return class_1269.field_52422;
		}
		handHoldingConsentPending = true;
		player.method_7353(class_2561.method_43470("You ask " + method_5476().getString() + " to hold hands."), true);
		AffectionConsentService.request(player, this, AffectionConsentService.AffectionKind.HAND_HOLDING, decision -> {
			// Cleared first, whatever the decision, so a stale or rejected answer never leaves
			// further requests blocked.
			handHoldingConsentPending = false;
			// State may change while the decision is pending, so life and ownership are checked
			// again. startHandHolding repeats the config and current-hold checks.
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
		// Nothing to release, but the current state is still sent, so a client that believes a
		// hold exists is corrected.
		if (!isHoldingHands()) {
			CoreCompaionNetworking.sendHandholdState(this);
			return false;
		}
		if (player != null && !isOwnedBy(player.method_5667())) {
			player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can let go."), true);
			return false;
		}
		// A null player means a release not started by a player. Messages and reactions then go to
		// the owner, which may also be null.
		class_3222 owner = player == null ? getOwner() : player;
		breakHandhold(reason, owner, handholdBreakDetail(reason), react);
		return true;
	}

	/**
	 * Skips the config and ownership messages. startHandHolding still refuses silently when the
	 * config is off or the player is not the owner.
	 */
	public boolean startAiHandholding(class_3222 player, Boolean preferLeftHand, String detail) {
		if (method_37908().method_8608() || player == null) {
			return false;
		}
		boolean leftHand = preferLeftHand == null ? getPersistentLeftHandPreference() : preferLeftHand;
		startHandHolding(player, leftHand);
		if (isHoldingHands() && detail != null && !detail.isBlank()) {
			rememberCompanionEvent("HAND_HOLDING_STARTED", detail);
		}
		// True only when this player ended up holding. A hold that already belonged to someone
		// else gives false.
		return isHoldingHands() && getHandHoldingOwnerId() == player.method_5628();
	}

	public boolean releaseAiHandholding(class_3222 player, HoldBreakReason reason, String detail) {
		if (method_37908().method_8608() || !isHoldingHands()) {
			return false;
		}
		// A null reason is recorded as AI_OVERRIDE. The result is whether the hold is gone
		// afterwards.
		breakHandhold(reason == null ? HoldBreakReason.AI_OVERRIDE : reason, player, detail, true);
		return !isHoldingHands();
	}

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
		// Calling this again for the player already holding counts as success, so repeated calls
		// do nothing.
		if (isHoldingHands()) {
			return getHandHoldingOwnerId() == player.method_5628();
		}
		if (!canStartHandhold(player)) {
			player.method_7353(class_2561.method_43470(method_5476().getString() + " can't hold hands safely from here."), true);
			return false;
		}
		// A direct start replaces any pending consent request. If that request is answered later,
		// startHandHolding returns false because a hold already exists.
		handHoldingConsentPending = false;
		return startHandHolding(player, preferLeftHand);
	}

	private boolean startHandHolding(class_3222 player) {
		return startHandHolding(player, getPersistentLeftHandPreference());
	}

	private boolean startHandHolding(class_3222 player, boolean preferLeftHand) {
		if (!CoreCompaionMod.config().handHoldingEnabled()) {
			return false;
		}
		if (isHoldingHands() || !isOwnedBy(player.method_5667())) {
			return false;
		}

		// Shoulder carry and hand holding are exclusive, so the carry ends before the hold begins.
		if (isShoulderCarried()) {
			stopShoulderCarry(player, true);
		}
		actionController.enterHandholdControl();
		method_5942().method_6340();
		method_5875(false);
		field_5960 = false;
		setPersistentLeftHandPreference(preferLeftHand);
		// Every synced hold value is set before the phase moves to ATTACHING. The state is sent
		// last, so clients get one complete snapshot.
		method_5841().method_12778(HAND_HOLDING_OWNER_ID, player.method_5628());
		method_5841().method_12778(HAND_HOLD_LEFT_HAND, preferLeftHand);
		method_5841().method_12778(HAND_HOLD_TENSION, 0.0f);
		method_5841().method_12778(HAND_HOLD_RECOVERING, false);
		setHandholdMotionState(0.0, 0.0, 0.0, false);
		// USER is the default break reason until a later break records another.
		method_5841().method_12778(HAND_HOLD_BREAK_REASON, HoldBreakReason.USER.ordinal());
		// Yaw smoothing starts from the player's current value, so it never blends from a stale
		// earlier hold.
		smoothedHandholdYaw = player.method_43078();
		prevOwnerBodyYaw = player.method_43078();
		dragErrorTicks = 0;
		dragCalmTicks = 0;
		reacquireTicksRemaining = 0;
		method_5841().method_12778(HAND_HOLD_CONTACT_MODE, 0);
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
		int intensity = CoreCompaionMod.config().affectionIntensityValue();
		// Zero or negative intensity shows no hearts.
		if (intensity <= 0) {
			return;
		}
		// Hearts sit 0.25 above each head. The middle burst sits 0.1 above the higher one:
		// companion y 64 with height 1.8 gives 66.05.
		double companionHeartY = method_23318() + method_17682() + 0.25;
		double playerHeartY = player.method_23318() + player.method_17682() + 0.25;
		double middleX = (method_23317() + player.method_23317()) * 0.5;
		double middleY = Math.max(companionHeartY, playerHeartY) + 0.1;
		double middleZ = (method_23321() + player.method_23321()) * 0.5;
		world.method_65096(class_2398.field_11201, method_23317(), companionHeartY, method_23321(), affectionParticleCount(6, intensity), 0.28, 0.25, 0.28, 0.03);
		world.method_65096(class_2398.field_11201, player.method_23317(), playerHeartY, player.method_23321(), affectionParticleCount(4, intensity), 0.22, 0.2, 0.22, 0.02);
		world.method_65096(class_2398.field_11201, middleX, middleY, middleZ, affectionParticleCount(3, intensity), 0.12, 0.12, 0.12, 0.015);
	}

	private class_1269 interactWithLead(class_1657 player, class_1799 handStack) {
		if (method_37908().method_8608()) {
			return class_1269.field_5812;
		}
		if (!(player instanceof class_3222)) {
			return class_1269.field_52422;
		}
		// When method_71002 refuses, field_5811 is returned instead of claiming the interaction.
		if (!method_71002(player)) {
			return class_1269.field_5811;
		}
		if (ownerUuid == null) {
			player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for a choker yet."), true);
			return class_1269.field_52422;
		}
		// Staying and the current action are cleared before leashing, so neither can hold the
		// companion in place against the lead.
		setStaying(false);
		actionController.stop();
		method_60964(player, true);
		chokerKnownAttached = true;
		rememberCompanionEvent("CHOKER_ATTACHED", "The player attached a lead/choker and is currently leading the companion.");
		// One item is consumed unless the player's field_7477 ability flag is set.
		if (!player.method_31549().field_7477) {
			handStack.method_7934(1);
		}
		player.method_7353(class_2561.method_43470("You put a choker on " + method_5476().getString() + "."), true);
		return class_1269.field_52422;
	}

	@Override
	protected void method_5652(class_11372 view) {
		super.method_5652(view);
		if (ownerUuid != null) {
			view.method_71469("Owner", ownerUuid.toString());
		}
		// Flags are written only when true. Reading defaults them to false, so a missing key means
		// false.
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
		// Only the sit emote is saved. Remaining ticks are -1 for an emote with no end, and
		// otherwise at least 1: ending at tick 1000, saved at 1000, stores 1, not the 0 that
		// loading treats as no emote.
		if (isEmoting() && "sit".equals(getEmoteId())) {
			view.method_71469("EmoteId", getEmoteId());
			view.method_71465("EmoteRemainingTicks", emoteEndTick < 0L ? -1 : Math.max(1, (int) (emoteEndTick - method_37908().method_8510())));
		}
		// The synced lead value is an entity id, which is not saved. It is turned into the
		// player's UUID when that player can be found.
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
		// Inventory intents are saved next to the stack lists. method_5749 reads them back in the
		// same position.
		CompanionInventoryIntentService.write(this, view);
		class_1262.method_5426(view.method_71461("Backpack"), backpackInventory.getHeldStacks());
		class_1262.method_5426(view.method_71461("Equipment"), equipmentInventory.getHeldStacks());
	}

	@Override
	protected void method_5749(class_11368 view) {
		super.method_5749(view);
		// A malformed Owner string leaves the companion without an owner, instead of failing the
		// load.
		view.method_71441("Owner").ifPresent(owner -> {
			try {
				assignOwnerUuid(UUID.fromString(owner));
			} catch (IllegalArgumentException ignored) {
				assignOwnerUuid(null);
			}
		});
		villageSpawned = view.method_71433("VillageSpawned", false);
		villageMet = view.method_71433("VillageMet", false);
		setVillageRole(view.method_71441("VillageRole").orElse(""));
		setSkinVariant(view.method_71441("SkinVariant").orElse(""));
		// Reset first, so a missing or malformed key never keeps the lead owner from before the
		// load.
		playerLeadOwnerUuid = null;
		view.method_71441("PlayerLeadOwner").ifPresent(playerLeadOwner -> {
			try {
				playerLeadOwnerUuid = UUID.fromString(playerLeadOwner);
			} catch (IllegalArgumentException ignored) {
				playerLeadOwnerUuid = null;
			}
		});
		// Holds, carries and leads are not restored from saved data. All three start detached
		// after a load.
		method_5841().method_12778(HAND_HOLDING_OWNER_ID, -1);
		method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, -1);
		method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
		method_5841().method_12778(HAND_HOLD_PHASE, HoldPhase.NONE.ordinal());
		// INVALID_OWNER is the recorded reason for a hold lost through reload.
		method_5841().method_12778(HAND_HOLD_BREAK_REASON, HoldBreakReason.INVALID_OWNER.ordinal());
		method_5841().method_12778(HAND_HOLD_TENSION, 0.0f);
		method_5841().method_12778(HAND_HOLD_RECOVERING, false);
		method_5841().method_12778(HAND_HOLD_LEFT_HAND, getPersistentLeftHandPreference());
		setHandholdMotionState(0.0, 0.0, 0.0, false);
		villageSleepBedPos = null;
		villageSleepSearchCooldownTicks = 0;
		// A missing hunger value loads as 20.
		setCompanionHunger(view.method_71439("CompanionHunger").orElse(20));
		staying = view.method_71433("Staying", false);
		// A negative remaining tick count means the emote has no end.
		String savedEmoteId = view.method_71441("EmoteId").orElse("");
		int savedEmoteTicks = view.method_71439("EmoteRemainingTicks").orElse(0);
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
		if (staying && !"sit".equals(getEmoteId())) {
			setEmoteId("sit");
			emoteEndTick = -1L;
		}
		chokerKnownAttached = view.method_71433("ChokerAttached", false);
		// Bed cuddle mode is not saved and always loads as NORMAL.
		setBedCuddleMode(BedCuddleMode.NORMAL);
		handholdPhaseTicks = 0;
		handholdRecoveryTicks = 0;
		playerLeadAttachPending = false;
		playerLeadRepathTicks = 0;
		method_5875(false);
		field_5960 = false;
		// An unparseable expression leaves the current one unchanged.
		CompanionExpression.parse(view.method_71441("CatExpression").orElse("neutral")).ifPresent(this::setCatExpression);
		CompanionInventoryIntentService.read(this, view);
		class_1262.method_5429(view.method_71434("Backpack"), backpackInventory.getHeldStacks());
		class_1262.method_5429(view.method_71434("Equipment"), equipmentInventory.getHeldStacks());
		// Run after both stack lists are loaded, so the synced equipment and snapshots match the
		// saved stacks.
		syncEquipmentStacks();
		updateInventorySnapshots();
	}

	@Override
	protected void method_16078(class_3218 world) {
		super.method_16078(world);
		// clearToList empties the backpack while dropping it, so the same stacks cannot drop
		// twice.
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
		// Equipment is dropped through this path, separately from the backpack. The sync
		// afterwards leaves nothing shown as equipped.
		for (class_1799 stack : equipmentInventory.clearToList()) {
			if (!stack.method_7960()) {
				method_5775(world, stack);
			}
		}
		syncEquipmentStacks();
	}
}
