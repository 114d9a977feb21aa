package com.rentaren.corecompaion.entity;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.action.CompanionPathBackend;
import com.rentaren.corecompaion.interaction.PairedEmoteLock;
import com.rentaren.corecompaion.network.CoreCompaionNetworking;
import com.rentaren.corecompaion.ollama.CompanionLineGenerator;
import com.rentaren.corecompaion.reaction.EscapeAttemptTracker;
import com.rentaren.corecompaion.reaction.PassiveReactionService;
import com.rentaren.corecompaion.screen.CompanionInventoryScreenHandler;
import java.util.Locale;
import java.util.UUID;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1314;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4050;

import software.bernie.geckolib.animatable.GeoEntity;

/** Companion with an owner-only inventory. */
public final class CompanionEntity extends class_1314 implements GeoEntity {
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<String> EMOTE_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    private final CompanionActionController actionController;
    private UUID ownerUuid;
    private boolean baritoneActive;
    private int waterSwimPoseTicks;
    private boolean playerLeadAttachPending;
    private UUID playerLeadOwnerUuid;
    private boolean chokerKnownAttached;
    // Leash state seen on the previous tick.
    private boolean wasLeashedLastTick;
    private UUID bedCuddleOwnerUuid;
    private class_2338 villageSleepBedPos;
    private int villageSleepSearchCooldownTicks;
    private int playerLeadRepathTicks;
    private int playerLeadPullAlertCooldownTicks;
    // Whether the leashed player was within soft range on the previous tick, so
    // leaving it can be detected as a yank.
    private boolean playerLeadWasInsideSoftRange = true;
    // Records escape attempts (yanks, snapped leads) for her reaction.
    private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();
    // Whether she's been ordered to stay put.
    private boolean staying = false;
    // Absolute server game-time when the current timed emote expires. -1 = persistent.
    private long emoteEndTick = -1L;

    /** Snapshot of an inventory slot with a copy of its stack. */
    private record InventorySlot(class_1263 inventory, int slot, class_1799 stack) {}

    private record VillageSleepBed(class_2338 head, class_2338 foot, class_2350 facing) {}

    private void startUnownedVillageSleep(VillageSleepBed bed) {
        villageSleepBedPos = bed.head();
        // Movement is cleared before the sleep call so nothing keeps moving her off the bed.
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
        // Reads the bed position before clearing it. The wake event fires only if the routine was
        // running and the sleep check still holds. The search cooldown is reset even when she
        // wasn't sleeping.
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
        // The box reaches radius sideways but only 5 blocks up and down; then the distance filter
        // trims its corners. Example: radius 16 finds mobs within 16 blocks but no more than 5
        // blocks higher or lower.
        class_238 box = method_5829().method_1009(radius, 5.0, radius);
        double maxDistanceSquared = radius * radius;
        return !world.method_8390(class_1588.class, box,
                mob -> mob.method_5805() && !mob.method_7325() && mob.method_5858(this) <= maxDistanceSquared).isEmpty();
    }

    private boolean hasNearbyMatureCrop(class_3218 world, int radius) {
        class_2338 center = method_24515();
        // Scans (2r+1) x 7 x (2r+1) positions, e.g. 2023 at radius 8, and stops at the first
        // mature crop.
        for (class_2338 pos : class_2338.method_25996(center, radius, 3, radius)) {
            class_2338 candidate = pos.method_10062();
            // Only inspect blocks whose chunk is loaded.
            if (world.method_24794(candidate) && world.method_37116(class_1923.method_37232(candidate))) {
                class_2680 state = world.method_8320(candidate);
                if (state.method_26204() instanceof class_2302 crop && crop.method_9825(state)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasNearbyPlayer(class_3218 world, double radius) {
        double maxDistanceSquared = radius * radius;
        for (class_3222 player : world.method_18456()) {
            if (player.method_5805() && !player.method_7325() && player.method_5858(this) <= maxDistanceSquared) {
                return true;
            }
        }
        return false;
    }

    private void requestFoodFromOwner(String meaning) {
        class_3222 owner = getOwner();
        // Does nothing when the owner is missing, flagged or in another world; no event is
        // recorded then.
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
            // A candidate must beat the best so far by more than 0.01. Ties and near-ties don't
            // swap gear, and an earlier backpack slot wins over a later one with an equal score.
            // Returns null when nothing beats currentScore.
            if (score > bestScore + 0.01) {
                bestScore = score;
                // The stack is copied, so the snapshot keeps the item even if the slot changes
                // later.
                bestSlot = new InventorySlot(backpackInventory, slot, stack.method_7972());
            }
        }
        return bestSlot;
    }

    /**
     * Six slots map to 0-5, matching the six-slot equipmentInventory. Any other slot gives -1,
     * which callers must handle.
     */
    private static int equipmentIndex(class_1304 slot) {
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
        if (staying) {
            method_5942().method_6340();
            clearBaritoneMovement();
            method_18799(class_243.field_1353);
            field_6007 = true;
            if (isEmoting() && !"sit".equals(getEmoteId())) {
                PairedEmoteLock.stopForCompanion(this);
                // stopEmote only runs if an emote is still set after the paired lock is released.
                if (isEmoting()) {
                    stopEmote();
                }
            }
            // Restarts "sit" when it isn't the current emote, and also when it is but timed, so a
            // timed sit becomes persistent and the stay never ends on a timer.
            if (!"sit".equals(getEmoteId()) || emoteEndTick >= 0L) {
                startPersistentEmote("sit");
            }
        } else if ("sit".equals(getEmoteId())) {
            stopEmote();
        }
    }

    /** @return the emote currently driving her animation, or "" if none. */
    public String getEmoteId() {
        return method_5841().method_12789(EMOTE_ID);
    }

    /** Set or clear the current emote. Use empty/null to stop it. */
    private void setEmoteId(String emoteId) {
        // null is stored as "", which isEmoting treats as no emote.
        method_5841().method_12778(EMOTE_ID, emoteId == null ? "" : emoteId);
    }

    /** Starts a timed emote for a fixed duration. Server-side only. */
    public void startEmote(String emoteId, int durationTicks) {
        if (method_37908().method_8608()) {
            return;
        }
        setEmoteId(emoteId);
        // A duration of 0 expires on the next tickEmote, since the check is >=.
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
        // Read before clearing, so clients are told only when an emote was actually active.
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
        // Clamped to at least 1 so a timed emote that has expired but not yet been cleared by
        // tickEmote still reads as active; 0 stays reserved for "not emoting".
        return Math.max(1, (int) (emoteEndTick - method_37908().method_8510()));
    }

    /** Stops timed emotes once they expire. */
    private void tickEmote() {
        if (!isEmoting()) {
            return;
        }
        if (emoteEndTick >= 0L && method_37908().method_8510() >= emoteEndTick) {
            stopEmote();
        }
    }

    public void openInventoryFor(class_3222 player) {
        // With no owner set, anyone can open the inventory.
        if (!isOwnedBy(player.method_5667())
                && ownerUuid != null) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can open her inventory."), true);
            return;
        }
        player.method_17355(new ExtendedScreenHandlerFactory<Integer>() {
            @Override
            public Integer getScreenOpeningData(final class_3222 serverPlayer) {
                // The entity id is sent as opening data so the client can find this companion.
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
        boolean activelyPathing = baritoneActive || !method_5942().method_6357();
        class_3222 owner = getOwner();
        boolean ownerInWater = owner != null && owner.method_5799() && owner.method_51469() == method_37908();
        boolean activelySwimming = activelyPathing || ownerInWater || method_18798().method_37268() > 0.005;
        if (activelySwimming) {
            // Activity holds the swim pose for 12 ticks after it stops, so short pauses don't flip
            // the pose.
            waterSwimPoseTicks = 12;
        } else if (waterSwimPoseTicks > 0) {
            waterSwimPoseTicks--;
        }

        class_4050 desiredPose = waterSwimPoseTicks > 0 ? class_4050.field_18079 : class_4050.field_18076;
        if (method_18376() != desiredPose) {
            method_18380(desiredPose);
        }

        if (!activelyPathing && !ownerInWater) {
            // Idle and submerged: float her up toward the surface.
            if (!method_5869()) {
                return;
            }
            class_243 velocity = method_18798();
            // Gentle upward glide toward the surface.
            if (velocity.field_1351 < 0.22) {
                // Adds 0.08 per tick up to 0.22, e.g. from rest 0.08, then 0.16, then 0.22. A
                // faster upward speed is left alone.
                method_18800(velocity.field_1352, Math.min(0.22, velocity.field_1351 + 0.08), velocity.field_1350);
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
        // Set on every leashed tick and never cleared here, so it records that a choker was put on
        // at some point.
        if (leashed) {
            chokerKnownAttached = true;
        }
        // Events fire only on transitions, so each attach or detach is remembered once.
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
        // A pending attach takes precedence over following an existing lead.
        if (playerLeadAttachPending) {
            tickPlayerLeadAttach(owner, world);
            return;
        }

        // A lead exists if either the synced id or the remembered UUID is set. When the player
        // goes missing below, only the id is cleared and the UUID is kept, so the player can be
        // found again.
        int playerId = getPlayerLeadOwnerId();
        if (playerId < 0 && playerLeadOwnerUuid == null) {
            return;
        }

        if (playerLeadPullAlertCooldownTicks > 0) {
            playerLeadPullAlertCooldownTicks--;
        }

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
        // Runs after a reconnect or re-lookup: the synced id was reset to -1 or the player's
        // entity id changed. The soft-range flag is reset so the next distance check starts from
        // "inside".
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

        double distanceSquared = method_5858(player);
        // Snaps past 28 blocks (squared 784). This is checked before any pull, so a player this
        // far away is released instead of tugged. Exactly 28 does not snap.
        if (distanceSquared > 28 * 28) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + "'s lead snapped because you got too far away."), true);
            recordEscapeAttempt(EscapeAttemptTracker.Kind.SNAP, player);
            releasePlayerLead(player, false);
            return;
        }

        method_5988().method_35111(player);
        double distance = Math.sqrt(distanceSquared);
        tickPlayerLeadFollow(player, distance);

        // Above 4 blocks she pulls every tick. Above 6 blocks she also alerts, limited by the
        // cooldown. A yank is recorded only on the tick the player crosses from inside 4 blocks to
        // outside.
        boolean insideSoftRange = distance <= 4.0;
        if (distance > 4.0) {
            if (playerLeadWasInsideSoftRange) {
                // Leaving the soft range counts as a yank.
                recordEscapeAttempt(EscapeAttemptTracker.Kind.YANK, player);
            }
            pullPlayerTowardCompanion(player, distance);
        }
        playerLeadWasInsideSoftRange = insideSoftRange;

        boolean hardLeadTension = distance > 6.0;
        if (hardLeadTension) {
            alertPlayerLeadPull(player, distance);
        }
    }

    private void tickPlayerLeadFollow(class_3222 player, double distance) {
        CompanionPathBackend pathBackend = actionController.pathBackend();
        boolean playerMoving = horizontalSpeed(player.method_18798()) > 0.025;
        // The decrement happens on every call, even when the early return below is taken. Because
        // the wait branch resets the counter to 0, the first tick after the player moves again
        // always repaths.
        boolean repathDue = --playerLeadRepathTicks <= 0;

        // Close enough and the player is standing still: stop pathing and wait.
        if (distance <= 2.25 && !playerMoving) {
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
        playerLeadRepathTicks = 10;
        // Path toward a point just behind a moving player rather than onto their block.
        pathBackend.startMovingTo(this, playerLeadFollowTarget(player, distance), 1.15D);
    }

    private class_2338 playerLeadFollowTarget(class_3222 player, double distance) {
        // Past soft range, head straight for the player's block.
        if (distance > 4.0) {
            return player.method_24515();
        }
        class_243 velocity = player.method_18798();
        double horizontalSpeed = horizontalSpeed(velocity);
        if (horizontalSpeed < 0.025) {
            return player.method_24515();
        }
        // Aims 1.35 blocks behind the player, against their horizontal motion. Example: velocity
        // (0.2, 0, 0) gives speed 0.2 and a target at x - 1.35, same z.
        double trailX = player.method_23317() - (velocity.field_1352 / horizontalSpeed) * 1.35;
        double trailZ = player.method_23321() - (velocity.field_1350 / horizontalSpeed) * 1.35;
        return class_2338.method_49637(trailX, player.method_23318(), trailZ);
    }

    private void tickPlayerLeadAttach(class_3222 owner, class_3218 world) {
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
        // 4.6225 is 2.15 squared, so the lead is clipped on within 2.15 blocks.
        if (method_5858(owner) <= 4.6225) {
            attachPlayerLead(owner, world);
            return;
        }

        // Repaths every 10 ticks, or at once when she has stopped moving toward the owner.
        if (--playerLeadRepathTicks <= 0 || method_5942().method_6357()) {
            playerLeadRepathTicks = 10;
            method_5942().method_6335(owner, 1.15D);
        }
    }

    private void attachPlayerLead(class_3222 player, class_3218 world) {
        // Checked again because the lead may have been removed since the attach was requested. The
        // lead is consumed before any lead state is set.
        InventorySlot leadSlot = findLeadSlot();
        if (leadSlot == null) {
            playerLeadAttachPending = false;
            player.method_7353(class_2561.method_43470(method_5476().getString() + " needs a lead in her inventory first."), true);
            return;
        }
        consumeOneFromSlot(leadSlot, class_1799.field_8037, world);

        playerLeadAttachPending = false;
        playerLeadOwnerUuid = player.method_5667();
        playerLeadRepathTicks = 0;
        playerLeadPullAlertCooldownTicks = 0;
        playerLeadWasInsideSoftRange = true;
        // The compliance window is measured in wall-clock milliseconds, not game ticks.
        escapeAttempts.beginComplianceWindow(System.currentTimeMillis());
        method_5942().method_6340();
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, player.method_5628());
        rememberCompanionEvent(
                "PLAYER_LEAD_ATTACHED",
                "The companion put a lead/choker on the player and is holding the other end.");
        player.method_7353(class_2561.method_43470(method_5476().getString() + " clips the lead onto you."), true);
        method_6104(class_1268.field_5808);
    }

    /**
     * The remembered UUID takes precedence over the synced id. With no UUID, an unmatched id falls
     * back to the owner, who may be null.
     */
    private class_3222 playerLeadTarget(class_3222 owner, int playerId) {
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
        // A player almost straight above or below gives no horizontal direction to normalize, so
        // no pull.
        if (horizontalLength < 0.001) {
            return;
        }

        double excessDistance = distance - 4.0;
        // Tug strength grows with the distance past soft range, clamped to a gentle range.
        double pullStrength = class_3532.method_15350(excessDistance * 0.08, 0.05, 0.42);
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
        // Looks at the block at the pushed-to position and the blocks above and below it, one
        // tick's push ahead of the player.
        class_2338 feet = class_2338.method_49637(position.field_1352, position.field_1351, position.field_1350);
        return isPlayerLeadHazard(world.method_8320(feet))
                || isPlayerLeadHazard(world.method_8320(feet.method_10084()))
                || isPlayerLeadHazard(world.method_8320(feet.method_10074()));
    }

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
        if (playerLeadPullAlertCooldownTicks > 0) {
            return;
        }
        // 200 ticks between alerts. The counter only counts down in tickPlayerLead while a lead
        // exists.
        playerLeadPullAlertCooldownTicks = 200;

        // Locale.ROOT keeps a '.' decimal point whatever the server locale. For example, 6.37
        // becomes "6.4".
        String distanceText = String.format(Locale.ROOT, "%.1f", distance);
        String detail = "The player moved " + distanceText
                + " blocks away while wearing the lead/choker the companion put on them. "
                + "The companion tugged the lead to pull them back. "
                + "The tug should not damage the player; if the player complains, she should understand she caused the tug and should ease up or release them.";

        rememberCompanionEvent("PLAYER_LEAD_PULL", detail);
        PassiveReactionService.playerLeadPulledOwner(this, player, distance);
    }

    private InventorySlot findLeadSlot() {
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
            // BREAKING is reset to NONE only once the hold has ended.
            if (getHandholdPhase() == HoldPhase.BREAKING) {
                setHandholdPhase(HoldPhase.NONE);
            }
            return;
        }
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
        HoldBreakReason breakReason = handholdBreakReason(owner);
        if (breakReason != null) {
            breakHandhold(breakReason);
            return;
        }

        tickHandhold(owner);
    }
}
