package com.rentaren.corecompaion.entity;
import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.affection.AffectionConsentService;
import com.rentaren.corecompaion.interaction.InteractionHandler;
import com.rentaren.corecompaion.interaction.PairedEmoteLock;
import com.rentaren.corecompaion.reaction.EscapeAttemptTracker;
import com.rentaren.corecompaion.reaction.PassiveReactionService;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1293;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3913;
import net.minecraft.class_4050;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Server-side state for shoulder carry, leading the player and hand holding, plus a per-player
 * text description of the companion's physical state.
 */
public final class CompanionEntity extends class_1314 implements GeoEntity {
    /**
     * Owner id entries hold -1 when unused; stopShoulderCarry and the lead methods write -1, and a
     * lead counts as active when its id is 0 or more.
     */
    private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> SHOULDER_SWIM_CARRY_POSE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);

    /**
     * A released lead is returned here through addStack, and whatever does not fit is dropped into
     * the world.
     */
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    private final CompanionActionController actionController;
    private UUID ownerUuid;
    private boolean shoulderCarryConsentPending;
    private int shoulderSwimCarryGraceTicks;
    private boolean playerLeadAttachPending;
    private UUID playerLeadOwnerUuid;
    private boolean chokerKnownAttached;
    private int playerLeadRepathTicks;
    private int playerLeadPullAlertCooldownTicks;
    /**
     * Starts true and is set back to true every time the lead is released.
     */
    private boolean playerLeadWasInsideSoftRange = true;
    private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();

    /**
     * Swim pose sits 0.85 behind the owner along the head yaw, at 1.18 times the owner's height
     * plus 0.28. If method_17682 returns 1.8, the normal pose is 2.124 above the owner's position.
     */
    private class_243 getShoulderCarryPhysicsTarget(class_1657 owner) {
        if (isShoulderSwimCarryPose(owner)) {
            return shoulderCarryTarget(owner, 0.0, 0.85, 1.18, 0.28, owner.method_19538(), shoulderCarryYaw(owner));
        }
        return shoulderCarryTarget(owner, 0.0, 0.0, 1.18, 0.0, owner.method_19538(), owner.method_43078());
    }

    /**
     * Reads the synced flag instead of recomputing it from the owner, so it gives the same answer
     * wherever the data entry is available.
     */
    public boolean isShoulderSwimCarryPose(class_1657 owner) {
        return isShoulderCarried() && owner != null && method_5841().method_12789(SHOULDER_SWIM_CARRY_POSE);
    }

    /**
     * Runs every tick. Once active, the swim pose lasts up to 14 more ticks while the owner keeps
     * moving in water, and it clears at once when they stop moving or are not carrying her.
     */
    private void updateShoulderSwimCarryPose(class_1657 owner) {
        if (owner == null || !isShoulderCarried()) {
            shoulderSwimCarryGraceTicks = 0;
            setShoulderSwimCarryPose(false);
            return;
        }

        // Below this threshold the owner counts as still, so the pose drops even in the middle of
        // a swim.
        boolean horizontalMotion = owner.method_18798().method_37268() > 0.003;
        boolean swimPose = owner.method_18376() == class_4050.field_18079 || owner.method_5681();

        // The grace counter is refilled to 14 on every tick this holds, so the countdown only
        // starts after the swim pose ends.
        if (swimPose && horizontalMotion) {
            // keep the low back-clinging pose for a short while after the owner leaves the swim pose
            shoulderSwimCarryGraceTicks = 14;
            setShoulderSwimCarryPose(true);
            return;
        }

        // Grace only counts down while the owner is moving and method_5799 or method_5869 holds.
        // Leaving the water ends it right away.
        if (horizontalMotion && (owner.method_5799() || owner.method_5869()) && shoulderSwimCarryGraceTicks > 0) {
            shoulderSwimCarryGraceTicks--;
            setShoulderSwimCarryPose(true);
            return;
        }

        shoulderSwimCarryGraceTicks = 0;
        setShoulderSwimCarryPose(false);
    }

    /**
     * Writes only when the value differs, so the per-tick call never rewrites an unchanged entry.
     */
    private void setShoulderSwimCarryPose(boolean active) {
        if (method_5841().method_12789(SHOULDER_SWIM_CARRY_POSE) != active) {
            method_5841().method_12778(SHOULDER_SWIM_CARRY_POSE, active);
        }
    }

    private float shoulderCarryYaw(class_1657 owner) {
        return owner.method_5791();
    }

    /**
     * Yaw 0 gives right = (-1, 0) and back = (0, -1), so backOffset 0.85 moves the target -0.85 on
     * Z. At yaw 90, back becomes (1, 0).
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
     * Sections are joined with "; ". The recent event goes on its own line, and only when it is
     * not blank.
     */
    public String describePhysicalState(class_3222 player) {
        StringBuilder state = new StringBuilder("Companion physical state: ");
        appendVitals(state);
        state.append("; ");
        if (hasChokerAttachedForPrompt()) {
            state.append("choker/lead is attached");
            // The "recently put it on" text is used when only chokerKnownAttached is set.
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
            // Compares the stored int id with player.method_5628(), not UUIDs.
            if (getHandHoldingOwnerId() == player.method_5628()) {
                state.append("currently holding the player's hand");
            } else {
                state.append("currently holding someone else's hand");
            }
            state.append(" with phase ").append(getHandholdPhase().name().toLowerCase());
            // Locale.ROOT keeps '.' as the decimal separator whatever the server locale is.
            state.append(" and tension ").append(String.format(Locale.ROOT, "%.2f", method_5841().method_12789(HAND_HOLD_TENSION))).append(" blocks");
        } else {
            state.append("not currently holding hands");
            // The break reason is only reported while the phase is still BREAKING.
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
        // Health 7.5 of 20 gives 37.5, which rounds to 38%.
        int healthPct = Math.round((health / maxHealth) * 100f);
        state.append(String.format(Locale.ROOT, "health %.1f/%.1f (%d%%)", health, maxHealth, healthPct));

        int hunger = getCompanionHunger();
        // The denominator is the literal 20. At 6 or below she is hungry, from 7 to 12 peckish,
        // and above 12 no label is added.
        state.append(", hunger ").append(hunger).append('/').append(20);
        if (hunger <= 6) {
            state.append(" (hungry)");
        } else if (hunger <= 12) {
            state.append(" (peckish)");
        }

        int air = method_5669();
        int maxAir = method_5748();
        // Air is listed only when below maximum, and the drowning note appears only when
        // method_5869 holds.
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

        // Effect names are lowercased with Locale.ROOT and separated by commas.
        var activeEffects = method_6026();
        if (!activeEffects.isEmpty()) {
            state.append(", effects: ");
            boolean first = true;
            for (class_1293 effect : activeEffects) {
                if (!first) {
                    state.append(", ");
                }
                state.append(effect.method_5579().comp_349().method_5560().getString().toLowerCase(Locale.ROOT));
                first = false;
            }
        }
    }

    /**
     * Six read-only slots. Health is scaled by 10 so an int keeps one decimal: 17.35 becomes 174.
     * Air is never below 0 and max air never below 1. Unknown indexes read 0, and writes are
     * ignored.
     */
    public class_3913 createHealthPropertyDelegate() {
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
     * Order matters: holding a lead goes first, then sneaking with an empty hand opens the
     * inventory (owner only), then an empty hand opens the menu. Any other item returns
     * field_5811. The client returns field_5812 without changing anything.
     */
    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        class_1799 handStack = player.method_5998(hand);
        if (handStack.method_31574(class_1802.field_8719)) {
            return interactWithLead(player, handStack);
        }

        if (handStack.method_7960() && player.method_5715()) {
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
     * The ownerUuid null check runs before the owner check so an unowned companion gets the trust
     * message. Carrying toggles off with a drop beside the player.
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
     * The decision arrives later through a callback. The pending flag blocks a second request
     * until then.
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

        AffectionConsentService.request(player, this, AffectionConsentService.AffectionKind.SHOULDER_CARRY, decision -> {
            // Cleared before the validity checks so a new request is possible even when this
            // decision is dropped.
            shoulderCarryConsentPending = false;
            // The decision is discarded if either side died, the player changed world, or
            // ownership changed while waiting.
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
     * Clears every conflicting state before writing the carry owner: bed cuddle, emotes, action
     * control, navigation, hand hold and her own choker.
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
        PairedEmoteLock.stopForPlayer(player);
        stopEmote();
        actionController.enterHandholdControl();
        method_5942().method_6340();
        clearHandHolding(player, "The player let go of the companion's hand to carry her on their shoulders.", false);
        // Clearing chokerKnownAttached here keeps the prompt from reporting a choker after carry
        // starts.
        if (method_60953()) {
            method_65894();
            chokerKnownAttached = false;
        }
        method_5875(true);
        field_5960 = true;
        method_5855(method_5748());
        method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, player.method_5628());
        // The pose flag must be set before moveToShoulder, because getShoulderCarryPhysicsTarget
        // reads that flag.
        updateShoulderSwimCarryPose(player);
        moveToShoulder(player);
        rememberCompanionEvent("SHOULDER_CARRY_STARTED", "The player picked the companion up onto their shoulders.");
        player.method_7353(class_2561.method_43470("You lift " + method_5476().getString() + " onto your shoulders."), true);
        PassiveReactionService.shoulderCarryStarted(this);
        return true;
    }

    /**
     * Checks run in this order, and each failure can notify the player. Being carried already by
     * this same player succeeds before the world and distance checks.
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
        // Squared distance, so 9.0 means 3 blocks.
        if (method_5858(player) > 9.0) {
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

        // The owner id is reset first so isShoulderCarried() is false for the rest of the
        // teardown.
        method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, -1);
        shoulderSwimCarryGraceTicks = 0;
        setShoulderSwimCarryPose(false);
        actionController.exitHandholdControl(false);
        setHandholdMotionState(0.0, 0.0, 0.0, false);
        method_5875(false);
        field_5960 = false;
        method_5977(false);
        method_5942().method_6340();
        method_18799(class_243.field_1353);
        field_6017 = 0.0;
        method_5855(method_5748());
        field_6007 = true;

        if (moveBesidePlayer && player != null && player.method_51469() == method_37908()) {
            class_243 dropPos = findShoulderDropPos(player);
            // She lands facing away from the player's yaw: a yaw of 30 gives 210. Every rotation
            // field gets the same value.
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

        // The event and reaction run even when player is null; only the message is skipped.
        rememberCompanionEvent("SHOULDER_CARRY_STOPPED", "The player put the companion back down.");
        if (player != null) {
            player.method_7353(class_2561.method_43470("You put " + method_5476().getString() + " down."), true);
        }
        PassiveReactionService.shoulderCarryStopped(this);
        return true;
    }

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
        // Re-requesting an existing lead refreshes the stored UUID and synced id and counts as
        // success.
        if (isPlayerLeadAttachedTo(player)) {
            playerLeadOwnerUuid = player.method_5667();
            method_5841().method_12778(PLAYER_LEAD_OWNER_ID, player.method_5628());
            player.method_7353(class_2561.method_43470(method_5476().getString() + " already has a lead on you."), true);
            return true;
        }
        // Any other lead state, synced or only remembered by UUID, blocks a new one.
        if (getPlayerLeadOwnerId() >= 0 || playerLeadOwnerUuid != null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " already has a lead attached."), true);
            return false;
        }

        // The slot is only checked here; the lead is not taken out.
        InventorySlot leadSlot = findLeadSlot();
        if (leadSlot == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " needs a lead in her inventory first."), true);
            return false;
        }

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

        // Attachment is only pending at this point. The owner UUID and id stay unset until the
        // lead is actually attached.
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
        // A non-owner is refused only when an owner exists. A null player may always release.
        if (player != null && ownerUuid != null && !isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can release this lead."), true);
            return false;
        }

        // State is cleared unconditionally, so a half-set lead is reset even when the method
        // returns false.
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
        // The lead is returned only if one was active. A pending request alone returns nothing.
        if (returnLeadToCompanion && wasActive && method_37908() instanceof class_3218 world) {
            class_1799 leftover = backpackInventory.addStack(new class_1799(class_1802.field_8719));
            if (!leftover.method_7960()) {
                method_5775(world, leftover);
            }
        }
        rememberCompanionEvent("PLAYER_LEAD_RELEASED", "The companion released the lead/choker from the player.");
        if (player != null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " releases the lead from you."), true);
        }
        return true;
    }

    public String playerLeadStatus(class_3222 player) {
        if (isPlayerLeadAttachedTo(player)) {
            // The UUID matches but the synced id does not.
            if (getPlayerLeadOwnerId() != player.method_5628()) {
                return method_5476().getString() + " still has the lead on you and is reconnecting it.";
            }
            double distance = Math.sqrt(method_5858(player));
            // The pull threshold shown is the literal 4.0 blocks; distance is the square root of
            // the squared distance.
            return String.format(Locale.ROOT, "%s has you on a lead. Distance %.1f blocks; pull starts after %.1f.",
                    method_5476().getString(), distance, 4.0);
        }
        if (playerLeadAttachPending) {
            return method_5476().getString() + " is walking up to put the lead on you.";
        }
        return method_5476().getString() + " does not have a lead on you.";
    }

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
         * Out-of-range ids fall back to NORMAL.
         */
        private static BedCuddleMode byId(int id) {
            BedCuddleMode[] values = values();
            return id >= 0 && id < values.length ? values[id] : NORMAL;
        }
    }
}
