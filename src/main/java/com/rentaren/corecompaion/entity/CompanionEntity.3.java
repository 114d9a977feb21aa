package com.rentaren.corecompaion.entity;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.interaction.PairedEmoteLock;
import com.rentaren.corecompaion.reaction.AngerReactionService;
import com.rentaren.corecompaion.reaction.EscapeAttemptTracker;
import com.rentaren.corecompaion.reaction.PassiveReactionService;
import java.util.UUID;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_8111;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {

    /**
     * Mode ids are ordinals. byId maps any id outside 0..length-1, including negatives, to NORMAL.
     * Reordering or inserting constants changes which mode an existing id stands for.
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
            return id >= 0 && id < values.length ? values[id] : NORMAL;
        }
    }

    /**
     * Entries are registered in declaration order, so client and server must declare the same set
     * in the same order. The three owner-id entries hold an entity id, and any negative value
     * means no holder; the getters below test >= 0.
     */
    private static final class_2940<Integer> HAND_HOLDING_OWNER_ID = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<String> OWNER_UUID_SYNC = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13326);
    private static final class_2940<Integer> CAT_EXPRESSION = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> HAND_HOLD_PHASE = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> HAND_HOLD_BREAK_REASON = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Float> HAND_HOLD_CONTACT_ERROR = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Float> HAND_HOLD_STRIDE_SPEED = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Float> HAND_HOLD_CORRECTION_STRENGTH = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> HAND_HOLD_SPRINTING = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<String> SKIN_VARIANT = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13326);
    private static final class_2940<String> VILLAGE_ROLE = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13326);
    private static final class_2940<Boolean> IS_MINING_BLOCK = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13323);
    /**
     * markPlacedBlock sets this to 8. Progress is ticks / 8 clamped to [0, 1], so 8 gives 1.0, 4
     * gives 0.5 and 0 gives 0.
     */
    private static final class_2940<Integer> PLACING_TICKS = class_2945.method_12791(
            CompanionEntity.class, class_2943.field_13327);
    private final CompanionActionController actionController;
    private java.util.UUID ownerUuid;
    private boolean villageSpawned;
    private String villageRole = "";
    private int kissResponseDelayTicks;
    private int kissResponseCrouchTicks;
    private int kissConsentCooldownTicks;
    private boolean kissConsentPending;
    private java.util.UUID kissResponseOwnerUuid;
    private boolean shoulderCarryConsentPending;
    private boolean playerLeadAttachPending;
    private java.util.UUID playerLeadOwnerUuid;
    private java.util.UUID bedCuddleOwnerUuid;
    private class_2338 bedCuddlePos;
    private int bedCuddleHeartTicks;
    /**
     * Null means smoothing has not started, and the owner's own yaw is used instead.
     */
    private Float smoothedHandholdYaw;
    private int playerLeadRepathTicks;
    private int playerLeadPullAlertCooldownTicks;
    /**
     * Starts true, and pausing a lead resets it to true.
     */
    private boolean playerLeadWasInsideSoftRange = true;

    private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();

    // Epoch millis until which a retaliation lock has been applied; 0 = no active lock.
    private long retaliationCooldownExpiresMillis = 0L;

    /**
     * A non-blank tracked role wins over the local field. Never returns null, so callers can
     * compare without a null check.
     */
    public String getVillageRole() {
        String trackedRole = this.method_5841().method_12789(VILLAGE_ROLE);
        if (trackedRole != null && !trackedRole.isBlank()) {
            return trackedRole;
        }
        return this.villageRole == null ? "" : this.villageRole;
    }

    public void setVillageRole(String villageRole) {
        // A null role is stored as "", and other roles are trimmed before being mirrored.
        this.villageRole = villageRole == null ? "" : villageRole.trim();
        this.method_5841().method_12778(VILLAGE_ROLE, this.villageRole);
    }

    public boolean isUnownedVillageCandidate() {
        return this.villageSpawned && this.ownerUuid == null;
    }

    public String getSkinVariant() {
        String variant = this.method_5841().method_12789(SKIN_VARIANT);
        return variant == null ? "" : variant;
    }

    public void setSkinVariant(String skinVariant) {
        this.method_5841().method_12778(SKIN_VARIANT, skinVariant == null ? "" : skinVariant.trim());
    }

    /**
     * playerUuid must not be null. Gives false when there is no owner.
     */
    public boolean isOwnedBy(java.util.UUID playerUuid) {
        return playerUuid.equals(this.getOwnerUuid());
    }

    /**
     * On the client the owner comes from the synced string: empty or malformed text yields null
     * instead of throwing. The server returns the field directly.
     */
    public java.util.UUID getOwnerUuid() {
        if (this.method_37908() != null && this.method_37908().method_8608()) {
            String synced = this.method_5841().method_12789(OWNER_UUID_SYNC);
            if (synced == null || synced.isEmpty()) {
                return null;
            }
            try {
                return java.util.UUID.fromString(synced);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return this.ownerUuid;
    }

    /** Assign or clear the owner and mirror it to the client through tracked data. */
    private void assignOwnerUuid(java.util.UUID uuid) {
        this.ownerUuid = uuid;
        // Only the server writes tracked data. A cleared owner is sent as "", which the client
        // reads back as null.
        if (this.method_37908() != null && !this.method_37908().method_8608()) {
            this.method_5841().method_12778(OWNER_UUID_SYNC, uuid == null ? "" : uuid.toString());
        }
    }

    /**
     * Gives null on the client and whenever the owner is not in the server's player list.
     */
    public class_3222 getOwner() {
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

    /**
     * Still counts as leading while an attach is pending, or while a paused lead keeps only the
     * player's UUID after its entity id was cleared.
     */
    public boolean isLeadingPlayer() {
        return this.getPlayerLeadOwnerId() >= 0
                || this.playerLeadAttachPending
                || this.playerLeadOwnerUuid != null;
    }

    public boolean isPlayerLeadAttachedTo(class_3222 player) {
        return player != null && (this.getPlayerLeadOwnerId() == player.method_5628()
                || this.playerLeadOwnerUuid != null && this.playerLeadOwnerUuid.equals(player.method_5667()));
    }

    // preservePlayerLead pauses an attached lead for the player instead of releasing it.
    public void stopOwnerBoundInteractions(class_3222 player, String recentInteraction) {
        this.stopOwnerBoundInteractions(player, recentInteraction, false);
    }

    /**
     * No-op on the client or for a null player. Carry, handhold and lead are matched by entity id
     * or UUID rather than ownership, so they stop for whichever player holds them. Owner-only
     * state is cleared only when ownerMatches.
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
        if (ownerMatches && this.isEmoting()) {
            this.stopEmote();
        }
        if (this.isShoulderCarried() && this.getShoulderCarryOwnerId() == player.method_5628()) {
            this.stopShoulderCarry(null, false);
        }
        if (this.isHoldingHands() && this.getHandHoldingOwnerId() == player.method_5628()) {
            this.breakHandhold(HoldBreakReason.INVALID_OWNER, player, detail, false);
        }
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
        // The non-server branch clears the kiss response fields by hand instead of calling
        // finishKissResponse, which needs a server world.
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
        if (ownerMatches && this.kissConsentPending) {
            this.kissConsentPending = false;
            // 400 ticks is 20 seconds at the normal 20 ticks per second before another kiss
            // consent can start.
            this.kissConsentCooldownTicks = 400;
        }
        if (ownerMatches) {
            this.shoulderCarryConsentPending = false;
            this.resetKissCrouchPrompt();
        }
    }

    /**
     * An attached lead is paused, not released. The entity id drops to -1, but the UUID is kept,
     * so isLeadingPlayer stays true and isPlayerLeadAttachedTo can still match the player by UUID.
     * A request that was only pending is dropped outright.
     */
    private void pausePlayerLeadForUnavailablePlayer(class_3222 player) {
        boolean pendingForPlayer = this.playerLeadAttachPending && player != null && this.isOwnedBy(player.method_5667());
        boolean attached = this.isPlayerLeadAttachedTo(player);
        if (!attached && !pendingForPlayer) {
            return;
        }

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

        if (this.bedCuddleOwnerUuid != null || this.bedCuddlePos != null) {
            this.stopBedCuddle();
        }

        if (this.kissResponseOwnerUuid != null) {
            this.method_5660(false);
            this.kissResponseOwnerUuid = null;
            this.kissResponseDelayTicks = 0;
            this.kissResponseCrouchTicks = 0;
        }
        if (this.kissConsentPending) {
            this.kissConsentPending = false;
            this.kissConsentCooldownTicks = 400;
        }
        this.shoulderCarryConsentPending = false;
        this.resetKissCrouchPrompt();
    }

    public EscapeAttemptTracker getEscapeAttempts() {
        return this.escapeAttempts;
    }

    /** Returns true if a retaliation lock is currently active for this companion. */
    public boolean isRetaliationOnCooldown(long nowMillis) {
        return nowMillis < this.retaliationCooldownExpiresMillis;
    }

    /** Start a retaliation cooldown lock lasting {@code durationMillis} ms from {@code nowMillis}. */
    public void startRetaliationCooldown(long nowMillis, long durationMillis) {
        // Overwrites any earlier lock instead of extending it.
        this.retaliationCooldownExpiresMillis = nowMillis + durationMillis;
    }

    /** Record an escape attempt and pass it on to the anger reactions. */
    public void recordEscapeAttempt(EscapeAttemptTracker.Kind kind, class_3222 player) {
        // Uses wall-clock millis, the same clock the cooldown and compliance window methods
        // compare against.
        long now = System.currentTimeMillis();
        this.escapeAttempts.recordAttempt(kind, now);
        AngerReactionService.escapeAttemptRecorded(this, player, kind);
    }

    /** Fire a one-shot praise dialogue if the window is still clean at the 5-min mark. */
    private void maybeFirePraise(class_3222 player) {
        if (!this.escapeAttempts.hasActiveComplianceWindow()) return;
        long now = System.currentTimeMillis();
        // 300_000 ms is 5 minutes. The window must have lasted at least that long before praise
        // can fire.
        if (this.escapeAttempts.complianceWindowDurationMillis(now) < 300_000L) return;
        // Count attempts in the last 5 minutes again to ensure none arrived at the boundary.
        if (this.escapeAttempts.countWithinWindow(now, 300_000L) > 0) return;
        // Clearing the window first makes the praise one-shot until a new window starts.
        this.escapeAttempts.clearComplianceWindow();
        AngerReactionService.compliancePraise(this, player, 300_000L);
    }

    public boolean isShoulderCarried() {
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
        return class_3532.method_15363(this.method_5841().method_12789(PLACING_TICKS) / 8.0F, 0.0F, 1.0F);
    }

    public void markPlacedBlock() {
        if (!this.method_37908().method_8608()) {
            this.method_5841().method_12778(PLACING_TICKS, 8);
        }
    }

    /**
     * While shoulder-carried, this and the next three overrides turn off the inherited behaviour.
     * Otherwise each defers to super.
     */
    @Override
    public boolean method_5810() {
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

    /**
     * Null-safe, and false whenever no cuddle is active.
     */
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
     * Server only, for a living companion with an owner, and only for that owner. Handhold and
     * shoulder carry are ended before the companion lies down.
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
        // The mode is re-chosen only for a new cuddle: another player, no position yet, or a
        // switch between shared and non-shared bed. Repeating the call for the same cuddle keeps
        // the current mode.
        boolean startingNewCuddle = this.bedCuddleOwnerUuid == null
                || !player.method_5667().equals(this.bedCuddleOwnerUuid)
                || this.bedCuddlePos == null
                || (sharedBed && previousMode != BedCuddleMode.SHARED_BED)
                || (!sharedBed && previousMode == BedCuddleMode.SHARED_BED);

        this.bedCuddleOwnerUuid = player.method_5667();
        this.bedCuddlePos = companionBedHead.method_10062();
        if (sharedBed) {
            this.setBedCuddleMode(BedCuddleMode.SHARED_BED);
        } else if (startingNewCuddle) {
            this.setBedCuddleMode(this.chooseBedCuddleMode());
        }
        // Caps the heart countdown at 10 ticks, so a fresh or repeated start shows hearts soon.
        this.bedCuddleHeartTicks = Math.min(this.bedCuddleHeartTicks, 10);

        // The sleep position is reset and the event logged only when not yet sleeping or sleeping
        // at another position. Repeated calls for the same bed therefore do not log again.
        if (!this.method_6113() || this.method_18398().map(pos -> !pos.equals(this.bedCuddlePos)).orElse(true)) {
            if (this.method_6113()) {
                this.method_18400();
            }
            this.method_18403(this.bedCuddlePos);
            this.moveToBedCuddlePose(player);
            this.rememberCompanionEvent("BED_CUDDLE", this.bedCuddleEventDetail());
        }
    }

    /**
     * Client calls do nothing. The mode always returns to NORMAL, and the ended event is logged
     * only if a cuddle was active.
     */
    public void stopBedCuddle() {
        if (this.method_37908().method_8608()) {
            return;
        }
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

    /**
     * Null and client calls are ignored. With cat features disabled, any non-neutral expression is
     * stored as NEUTRAL.
     */
    public void setCatExpression(CompanionExpression expression) {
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
        // The offset is 0.84 of the entity height, e.g. a height of 1.8 gives 1.512.
        return new class_243(0.0D, this.method_17682() * 0.84D, 0.0D);
    }

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (CoreCompaionMod.config().companionCreativeModeEnabled()
                && !source.method_49708(class_8111.field_42347)
                && !source.method_49708(class_8111.field_44869)) {
            return false;
        }
        if (source.method_49708(class_8111.field_42342)) {
            this.method_5855(this.method_5748());
            return false;
        }
        boolean damaged = super.method_64397(world, source, amount);
        // Passive reactions fire only when damage was applied, the amount was positive and the
        // companion is still alive.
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
        // Built entirely from tracked data, so it reads the same on client and server.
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
        return this.smoothedHandholdYaw != null ? this.smoothedHandholdYaw : owner.method_43078();
    }

    public class_243 getShoulderCarryTarget(class_1657 owner) {
        return this.getShoulderCarryTarget(owner, owner.method_19538(), this.shoulderCarryYaw(owner));
    }

    public class_243 getShoulderCarryTarget(class_1657 owner, class_243 ownerPos, float yaw) {
        return this.isShoulderSwimCarryPose(owner)
                ? this.shoulderCarryTarget(owner, 0.0D, 1.05D, 1.1D, 0.26D, ownerPos, yaw)
                : this.shoulderCarryTarget(owner, 0.0D, 0.30D, 0.56D, -1.0D / 6.0D, ownerPos, yaw);
    }
}
