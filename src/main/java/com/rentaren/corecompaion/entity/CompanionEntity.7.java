package com.rentaren.corecompaion.entity;
import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.action.UnreachableThreatTracker;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;
import com.rentaren.corecompaion.ollama.CompanionLineGenerator;
import com.rentaren.corecompaion.planner.GoalTaskExecutor;
import com.rentaren.corecompaion.planner.PlannerInventory;
import java.util.UUID;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1314;
import net.minecraft.class_1588;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1923;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2383;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.class_9334;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Companion mob with its own equipment and backpack inventories. This part handles self-care
 * (potions, armor, offhand, weapon, retreat, shield) and the idle and sleep routines for unowned
 * village companions.
 */
public final class CompanionEntity extends class_1314 implements GeoEntity {
    /**
     * Synced integer holding the world tick of the last attack swing, so both sides can compute
     * the same swing progress from it.
     */
    private static final class_2940<Integer> ATTACK_SWING_TICK =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    private final CompanionActionController actionController;
    private final GoalTaskExecutor goalTaskExecutor;
    private UUID bedCuddleOwnerUuid;
    private int villageAmbientActionCooldownTicks;
    private class_2338 villageSleepBedPos;
    private int villageSleepSearchCooldownTicks;
    private EatingProcess eatingProcess;

    /**
     * Returns a copy of the stack, so later writes must go through inventory and slot. Potions
     * whose effects all score zero are skipped.
     */
    private InventorySlot potionCandidate(class_1263 inventory, int slot) {
        class_1799 stack = inventory.method_5438(slot);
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
     * Sums a weight per recognised effect and adds nothing for the rest. The first type gives 100
     * + 20 per amplifier, so amplifier 1 scores 120. The second type adds duration/100 capped at
     * 20, so 900 ticks adds 9.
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
     * Rereads the live stack because the InventorySlot copy may be stale. If the slot is already
     * empty, nothing is consumed and the remainder is not added.
     */
    private void consumeOneFromSlot(InventorySlot inventorySlot, class_1799 remainder, class_3218 level) {
        class_1799 liveStack = inventorySlot.inventory().method_5438(inventorySlot.slot());
        if (liveStack.method_7960()) {
            return;
        }
        liveStack.method_7934(1);
        // An emptied slot is replaced with the empty stack. Otherwise the inventory is only marked
        // changed.
        if (liveStack.method_7960()) {
            inventorySlot.inventory().method_5447(inventorySlot.slot(), class_1799.field_8037);
        } else {
            inventorySlot.inventory().method_5431();
        }
        if (!remainder.method_7960()) {
            // The remainder goes into the backpack first, and whatever does not fit is dropped in
            // the level.
            class_1799 leftover = this.backpackInventory.addStack(remainder);
            if (!leftover.method_7960()) {
                this.method_5775(level, leftover);
            }
        }
    }

    /**
     * For each armor slot, swaps in a strictly better backpack piece. The old piece goes back into
     * the source slot, so no item is lost; an empty slot just leaves an empty backpack slot.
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
     * A totem has priority over a shield. A backpack totem replaces a held shield, and a shield is
     * only considered when no totem is found.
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

    /**
     * Returns the first matching slot only, as a copy.
     */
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
     * Swaps rather than overwrites, so the previous offhand item lands in the source slot.
     */
    private void moveIntoOffhand(int offhandIndex, InventorySlot source) {
        class_1799 replacement = source.stack().method_7972();
        class_1799 previous = this.equipmentInventory.method_5438(offhandIndex).method_7972();
        this.equipmentInventory.method_5447(offhandIndex, replacement);
        source.inventory().method_5447(source.slot(), previous);
    }

    /**
     * Lowers the shield if it is no longer in the offhand. Otherwise it raises the shield when a
     * hostile is near and lowers it when none is. It does not raise while another item is already
     * in use.
     */
    private void updateShieldStance(class_3218 level) {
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
        // Box grown 5 blocks on every axis; only living, non-spectator hostiles count.
        class_238 box = this.method_5829().method_1014(5.0);
        return !level.method_8390(class_1588.class, box,
                mob -> mob.method_5805() && !mob.method_7325()).isEmpty();
    }

    public boolean craftReplacementMiningTool() {
        class_3222 owner = this.getOwner();
        return owner != null && PlannerInventory.craftReplacementPickaxe(this, owner);
    }

    public void markAttackSwing() {
        this.method_5841().method_12778(ATTACK_SWING_TICK, (int) this.method_37908().method_8510());
    }

    /**
     * Linear progress over an 8-tick window. For example, 3 ticks elapsed plus partial 0.5 gives
     * 0.4375. A negative or old timestamp yields 0.
     */
    public float attackSwingProgress(float partialTick) {
        int elapsed = (int) this.method_37908().method_8510() - this.method_5841().method_12789(ATTACK_SWING_TICK);
        if (elapsed < 0 || elapsed >= 8) {
            return 0.0F;
        }
        float progress = (elapsed + partialTick) / 8.0F;
        return progress < 0.0F ? 0.0F : (progress > 1.0F ? 1.0F : progress);
    }

    public void equipBestWeaponForCombat() {
        // Equipment changes are made only on the server side.
        if (this.method_37908().method_8608()) return;
        this.autoEquipBestMainHand();
    }

    private void autoEquipBestMainHand() {
        // Equipment slot 4 is treated as the main hand here.
        class_1799 current = this.equipmentInventory.method_5438(4);
        double currentScore = CompanionEquipmentScoring.mainHandScore(current);
        InventorySlot bestSlot = null;
        double bestScore = currentScore;
        for (int slot = 0; slot < this.backpackInventory.method_5439(); slot++) {
            class_1799 stack = this.backpackInventory.method_5438(slot);
            double score = CompanionEquipmentScoring.mainHandScore(stack);
            // A candidate must beat the best so far by more than 0.05, so near-equal items do not
            // swap back and forth. On ties the earlier slot is kept.
            if (score <= bestScore + 0.05) continue;
            bestScore = score;
            bestSlot = new InventorySlot(this.backpackInventory, slot, stack.method_7972());
        }
        if (bestSlot == null) {
            return;
        }
        class_1799 replacement = bestSlot.stack().method_7972();
        class_1799 previous = current.method_7972();
        this.equipmentInventory.method_5447(4, replacement);
        bestSlot.inventory().method_5447(bestSlot.slot(), previous);
        this.rememberCompanionEvent(
                "SELF_CARE_TOOL",
                "The companion equipped " + replacement.method_7964().getString() + " for work or defense."
        );
    }

    /**
     * Returns false when no hostile is within 10 blocks horizontally and 5 vertically, or when
     * there is nowhere to retreat to. This method checks no health; the spoken lines assume the
     * caller does.
     */
    private boolean retreatFromNearbyThreats(class_3218 level) {
        class_238 box = this.method_5829().method_1009(10.0, 5.0, 10.0);
        boolean threatened = !level.method_8390(class_1588.class, box,
                mob -> mob.method_5805() && !mob.method_7325()).isEmpty();
        if (!threatened) return false;
        class_3222 owner = this.getOwner();
        // Prefer retreating to the owner only if they are in this dimension.
        if (owner != null && owner.method_51469() == level && owner.method_5805()) {
            // The current goal and action are cleared before the new goto, so they cannot override
            // the retreat.
            this.goalTaskExecutor.cancel("retreating from danger");
            this.actionController.stop();
            this.actionController.startGoto(owner.method_24515());
            CompanionLineGenerator.speakIntent(owner, this, "you are badly hurt, so you are falling back to them for safety");
            this.rememberCompanionEvent("SELF_CARE_RETREAT", "The companion retreated to the player while badly hurt.");
            return true;
        }
        // Fallback used when the owner is absent, dead or in another dimension.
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

    /**
     * A remembered base with no dimension, or a blank one, is accepted in any dimension.
     */
    private class_2338 rememberedBaseInWorld(class_3222 owner, class_3218 level) {
        if (owner == null) return null;
        String dimensionId = level.method_27983().method_29177().toString();
        return CompanionPersistentMemory.findRememberedLocation(owner, "base")
                .filter(view -> view.dimension() == null
                        || view.dimension().isBlank()
                        || view.dimension().equals(dimensionId))
                .map(CompanionPersistentMemory.RememberedLocationView::pos)
                .orElse(null);
    }

    /**
     * For example, ratio 0.3 becomes 0.42 when scared and 0.22 when angry. The result is clamped
     * to [0.1, 0.7], so 0.65 + 0.12 gives 0.7.
     */
    private float moodAdjustedRetreatRatio(float ratio) {
        float adjustedRatio = switch (this.ownerMood()) {
            case "scared", "tired", "hurt", "lonely" -> ratio + 0.12F;
            case "protective", "angry", "focused" -> ratio - 0.08F;
            default -> ratio;
        };
        float biased = adjustedRatio;
        return Math.max(0.1F, Math.min(0.7F, biased));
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
        // The box is a square prism. The squared-distance test trims it to a horizontal radius,
        // and mobs must also have line of sight to the owner and not be marked unreachable.
        class_238 box = owner.method_5829().method_1009(radius, 5.0, radius);
        double maxDistanceSquared = radius * radius;
        return !level.method_8390(class_1588.class, box,
                mob -> mob.method_5805()
                        && !mob.method_7325()
                        && mob.method_5858(owner) <= maxDistanceSquared
                        && mob.method_6057(owner)
                        && !UnreachableThreatTracker.isUnreachable(mob.method_5667())).isEmpty();
    }

    private void tickVillageAmbient(class_3218 level) {
        if (!this.isUnownedVillageCandidate() || this.isBusyWithAction() || this.isStaying()
                || this.isHoldingHands() || this.isShoulderCarried() || this.isLeadingPlayer()
                || this.method_5765() || this.villageSleepBedPos != null || this.method_6113()
                || this.isEmoting()) {
            return;
        }
        // The cooldown counts down only while the companion is otherwise idle.
        if (this.villageAmbientActionCooldownTicks > 0) {
            this.villageAmbientActionCooldownTicks--;
            return;
        }
        // The cooldown is reset before an action is picked, so a pass with no action still waits
        // 160–359 ticks.
        this.villageAmbientActionCooldownTicks = 160 + this.method_59922().method_43048(200);

        // Priority order is defence, then harvest (35%), greeting (25%) and rest (18%). Each roll
        // is independent.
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

    /**
     * Ineligibility, no sleep conditions, or a hostile within 8 blocks all end sleep. Those checks
     * come before the busy check, so a busy companion keeps an existing sleep and only stops
     * starting new ones.
     */
    private void tickUnownedVillageSleep(class_3218 level) {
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
        if (!this.canUseUnownedVillageSleep()) {
            return;
        }
        // While asleep, keep checking the bed and hold the companion still with navigation and
        // motion cleared.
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
            // The bed search is rate-limited to once every 120 ticks, since it scans thousands of
            // blocks.
            if (this.villageSleepSearchCooldownTicks > 0) {
                this.villageSleepSearchCooldownTicks--;
                return;
            }
            bed = this.findNearestUnownedVillageSleepBed(level);
            // The claimed bed is stored by its head, which the reservation checks also compare.
            this.villageSleepBedPos = bed == null ? null : bed.head();
            this.villageSleepSearchCooldownTicks = 120;
        }
        if (bed == null) {
            return;
        }
        double distanceSquared = Math.min(this.squaredDistanceToBedPart(bed.head()), this.squaredDistanceToBedPart(bed.foot()));
        // Sleep starts within 2.2 blocks (2.2² ≈ 4.84) of either bed half.
        if (distanceSquared <= 4.840000000000001) {
            this.startUnownedVillageSleep(bed);
            return;
        }
        // A path is issued only when navigation is idle, so it is not restarted every tick.
        if (this.method_5942().method_6357()) {
            this.method_5942().method_6337(bed.foot().method_10263() + 0.5, bed.foot().method_10264(), bed.foot().method_10260() + 0.5, 0.78);
        }
    }

    private boolean shouldUnownedVillageSleep(class_3218 level) {
        return level.method_8597().comp_648() && (level.method_23886() || level.method_8546());
    }

    /**
     * Mirrors the blockers in tickVillageAmbient, and also rules out eating and bed cuddling.
     */
    private boolean canUseUnownedVillageSleep() {
        return this.method_5805() && !this.isBusyWithAction() && !this.isStaying()
                && !this.isHoldingHands() && !this.isShoulderCarried()
                && !this.isLeadingPlayer() && !this.method_5765()
                && !this.isEmoting() && this.eatingProcess == null
                && this.bedCuddleOwnerUuid == null;
    }

    /**
     * Revalidates the claimed bed on every call, drops it when unusable, and rewrites the stored
     * position to the head.
     */
    private VillageSleepBed currentVillageSleepBed(class_3218 level) {
        if (this.villageSleepBedPos == null) {
            return null;
        }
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
        // Scans a 37×9×37 area around the companion (12,321 positions). Each bed is seen twice,
        // once per half, but gives the same result.
        for (class_2338 pos : class_2338.method_10097(center.method_10069(-18, -4, -18), center.method_10069(18, 4, 18))) {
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

    /**
     * Resolves either bed half to a head/foot pair using the facing. The pair is only accepted
     * when both chunks are loaded and both halves agree on part and facing.
     */
    private VillageSleepBed villageSleepBedInfo(class_3218 level, class_2338 pos) {
        if (pos == null || !level.method_24794(pos) || !level.method_37116(class_1923.method_37232(pos))) {
            return null;
        }
        class_2680 state = level.method_8320(pos);
        if (!(state.method_26204() instanceof class_2244)) {
            return null;
        }
        class_2350 facing = state.method_11654(class_2383.field_11177);
        class_2742 part = state.method_11654(class_2244.field_9967);
        class_2338 head = part == class_2742.field_12560 ? pos.method_10062() : pos.method_10093(facing);
        class_2338 foot = part == class_2742.field_12557 ? pos.method_10062() : pos.method_10093(facing.method_10153());
        if (!level.method_24794(head) || !level.method_24794(foot)
                || !level.method_37116(class_1923.method_37232(head))
                || !level.method_37116(class_1923.method_37232(foot))) {
            return null;
        }
        class_2680 headState = level.method_8320(head);
        class_2680 footState = level.method_8320(foot);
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
        // A free bed is usable unless another companion has claimed it. An occupied bed is usable
        // only if this companion's own sleeping position resolves to the same head.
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
        // Box around the two bed blocks, grown 20 horizontally and 6 vertically, to find
        // companions that might have claimed it.
        class_238 bedBox = new class_238(
                Math.min(bed.head().method_10263(), bed.foot().method_10263()),
                Math.min(bed.head().method_10264(), bed.foot().method_10264()),
                Math.min(bed.head().method_10260(), bed.foot().method_10260()),
                Math.max(bed.head().method_10263(), bed.foot().method_10263()) + 1.0,
                Math.max(bed.head().method_10264(), bed.foot().method_10264()) + 1.0,
                Math.max(bed.head().method_10260(), bed.foot().method_10260()) + 1.0
        ).method_1009(20.0, 6.0, 20.0);
        return !level.method_8390(CompanionEntity.class, bedBox, other -> {
            // Only living, unowned village companions can reserve a bed. A claim counts whether it
            // was stored or is the bed the other companion is sleeping in.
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

    /**
     * Measures to the horizontal centre and the bottom face of the block.
     */
    private double squaredDistanceToBedPart(class_2338 pos) {
        double dx = this.method_23317() - (pos.method_10263() + 0.5);
        double dy = this.method_23318() - pos.method_10264();
        double dz = this.method_23321() - (pos.method_10260() + 0.5);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * stack is a snapshot copy. Writes use inventory and slot.
     */
    private record InventorySlot(class_1263 inventory, int slot, class_1799 stack) {
    }

    private record VillageSleepBed(class_2338 head, class_2338 foot, class_2350 facing) {
    }

}
