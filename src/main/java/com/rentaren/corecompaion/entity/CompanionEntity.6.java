package com.rentaren.corecompaion.entity;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.action.CompanionCareModeService;
import com.rentaren.corecompaion.action.CompanionCombatPolicyService;
import com.rentaren.corecompaion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompaion.interaction.RelationshipLevel;
import com.rentaren.corecompaion.reaction.PassiveReactionService;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_10124;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1314;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4174;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Server-side companion entity with owner-focused behavior.
 */
public final class CompanionEntity extends class_1314 implements GeoEntity {
    private static final class_2940<Boolean> IS_EATING_FOOD =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> EATING_BITE_INDEX =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Bite thresholds in eating ticks, in order. Each one sets the next bite index and plays a
     * bite; the process then finishes at tick 48, ten ticks after the last bite.
     */
    private static final int[] EATING_BITE_TICKS = new int[]{10, 24, 38};

    /**
     * Slot 4 of this inventory is the hand slot that eating swaps food into and later restores.
     */
    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    private final CompanionActionController actionController;

    private UUID bedCuddleOwnerUuid;
    private int selfCareCheckTicks;
    private int foodCooldownTicks;
    private int hungerDecayTicks;
    private int potionCooldownTicks;
    private int armorCheckTicks;
    private int foodRequestCooldownTicks;
    private int retreatCooldownTicks;
    private int autoGuardCooldownTicks;
    private boolean staying = false;
    private EatingProcess eatingProcess;
    private String lastEatingResultMessage;
    private boolean lastEatingResultSuccessful = true;
    /**
     * Set only around the companion's own inventory moves, always cleared in a finally block so an
     * exception cannot leave it stuck on.
     */
    private boolean suppressInventoryReactions;

    /**
     * The stack is a copy taken at scan time, so the live slot may differ by the time it is used.
     */
    private record InventorySlot(class_1263 inventory, int slot, class_1799 stack) {}

    public record EatResult(boolean success, String message) {
        private static EatResult success(String message) {
            return new EatResult(true, message);
        }

        private static EatResult failure(String message) {
            return new EatResult(false, message);
        }
    }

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

        // Runs every 100 ticks. Main-hand re-equipping waits while eating because slot 4 then
        // holds the reserved food.
        if (armorCheckTicks <= 0) {
            armorCheckTicks = 100;
            autoEquipBestArmor();
            autoEquipSurvivalOffhand();
            if (!isBusyWithAction() && eatingProcess == null) {
                autoEquipBestMainHand();
            }
        }

        // Hunger keeps decaying during eating; only the checks below are paused.
        tickCompanionHunger();
        if (eatingProcess != null) {
            return;
        }
        if (selfCareCheckTicks > 0) {
            return;
        }
        // The remaining checks run at most once every 20 ticks.
        selfCareCheckTicks = 20;
        if (!method_5805() || isShoulderCarried() || method_6113() || bedCuddleOwnerUuid != null) {
            return;
        }

        updateShieldStance(world);
        float maxHealth = method_6063();
        if (maxHealth <= 0.0F) {
            return;
        }
        float healthRatio = method_6032() / maxHealth;

        // Priority order is potion, retreat, eat, ask for food, then guard. Each successful action
        // returns early, so only one runs per check.
        if (healthRatio <= 0.45F && potionCooldownTicks <= 0 && drinkHelpfulPotion(world)) {
            potionCooldownTicks = 160;
            // Keeps eating from starting within 20 ticks of drinking.
            foodCooldownTicks = Math.max(foodCooldownTicks, 20);
            return;
        }

        float retreatHealthRatio = moodAdjustedRetreatRatio(
                CompanionCareModeService.retreatHealthRatio(this, 0.3F)
        );
        if (healthRatio <= retreatHealthRatio && retreatCooldownTicks <= 0 && retreatFromNearbyThreats(world)) {
            retreatCooldownTicks = 300;
            return;
        }

        // Eats when health is at or below 72% or hunger is 7 or less out of 20.
        if ((healthRatio <= 0.72F || getCompanionHunger() <= 7)
                && foodCooldownTicks <= 0 && eatBestFood(world)) {
            foodCooldownTicks = 80;
            return;
        }
        // Asks the owner only when no edible item exists anywhere, at most once per 900 ticks.
        if ((healthRatio <= 0.72F || getCompanionHunger() <= 7)
                && foodRequestCooldownTicks <= 0 && findBestFoodSlot() == null) {
            requestFoodFromOwner(healthRatio <= 0.72F
                    ? "you are hurt and have no food in your backpack, so you are asking them for something to eat"
                    : "you are hungry and have no food in your backpack, so you are asking them for something to eat");
            foodRequestCooldownTicks = 900;
        }
        tickAutoGuard(world);
    }

    /** Picks a guard behavior from bond and mood while staying out of the way of explicit tasks. */
    private void tickAutoGuard(class_3218 world) {
        class_3222 guardOwner = getOwner();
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
        // Standing orders, an active action or the cooldown all block guarding, even when the bond
        // allows it.
        if (autoGuardCooldownTicks > 0 || isBusyWithAction() || staying) {
            return;
        }
        // An explicit guard reason guarantees at least 14 blocks; the bond can widen it. For
        // example, explicit plus BONDED gives 20, while a bond-only FRIEND gives 12.
        int guardRadius = Math.max(explicitGuard ? 14 : 0, autoGuardBondRadius(guardBond));
        if (guardRadius <= 0 || !ownerHasNearbyThreats(world, guardRadius)) {
            return;
        }
        // Only explicit guarding starts a lasting defend; bond-only guarding is temporary.
        if (explicitGuard) {
            actionController.startDefend(guardRadius);
        } else {
            actionController.startTemporaryDefend(guardRadius);
        }
        autoGuardCooldownTicks = 240;
        setCatExpression(CompanionExpression.ALERT);
        rememberCompanionEvent("SELF_CARE_GUARD", "The companion moved to fight off hostiles threatening the player.");
    }

    /**
     * Maps bond level to guard radius: BONDED 20, CLOSE 16, FRIEND 12, and 0 for lower levels or
     * no owner.
     */
    private static int autoGuardBondRadius(RelationshipLevel bond) {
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
        // In creative mode, hunger is held at 20 and the decay timer is never touched.
        if (CoreCompaionMod.config().companionCreativeModeEnabled()) {
            if (getCompanionHunger() < 20) {
                setCompanionHunger(20);
            }
            return;
        }
        if (hungerDecayTicks > 0) {
            hungerDecayTicks--;
            return;
        }
        // Hunger drops by 1 once every 1801 calls. The timer resets even when the drop is skipped
        // below, so a sleeping or carried companion loses that whole period rather than delaying
        // it.
        hungerDecayTicks = 1800;
        if (!method_5805() || isShoulderCarried() || method_6113()) {
            return;
        }
        int nextHunger = getCompanionHunger() - 1;
        setCompanionHunger(nextHunger);
        if (nextHunger <= 7) {
            // Hunger is re-read after the setter, so the reaction sees the stored value.
            PassiveReactionService.companionHungry(
                    this,
                    getCompanionHunger(),
                    20,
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
        class_4174 food = foodSlot.stack().method_58694(class_9334.field_50075);
        if (food == null) {
            return EatResult.failure("That item is not edible.");
        }

        float missingHealth = Math.max(0.0F, method_6063() - method_6032());
        // Heal is at least 1 but never more than the missing health. For example, values 6 and 7.2
        // give 6 × 0.75 + 7.2 = 11.7; with 4 health missing, the heal is 4. At full health it is
        // 0.
        float healAmount = Math.min(missingHealth, Math.max(1.0F, food.comp_2491() * 0.75F + food.comp_2492()));
        // Refuses only when nothing can be healed and hunger is already 20.
        if (healAmount <= 0.0F && getCompanionHunger() >= 20) {
            if (playerRequested) {
                boolean reactionQueued = PassiveReactionService.companionFullEatRequest(
                        this,
                        foodSlot.stack(),
                        getCompanionHunger(),
                        20
                );
                // When a reaction was queued, the failure message is left empty instead of the
                // plain refusal.
                return reactionQueued
                        ? EatResult.failure("")
                        : EatResult.failure(method_5476().getString() + " is already full.");
            }
            return EatResult.failure(method_5476().getString() + " is already full.");
        }

        class_2960 itemId = class_7923.field_41178.method_10221(foodSlot.stack().method_7909());
        suppressInventoryReactions = true;
        class_1799 reservedFood;
        class_1799 restoreMainHand;
        try {
            class_1799 previousMainHand = equipmentInventory.method_5438(4).method_7972();
            // Takes exactly one item out of the live slot. An empty result means the scanned copy
            // is stale.
            reservedFood = foodSlot.inventory().method_5434(foodSlot.slot(), 1);
            if (reservedFood.method_7960()) {
                return EatResult.failure(method_5476().getString() + " could not reach the food item anymore.");
            }
            reservedFood = reservedFood.method_46651(1);
            // If the food came from slot 4 itself, restore what is left there, not the earlier
            // copy. For example, with 5 bread in slot 4, eating one restores 4; restoring the
            // 5-bread copy would duplicate a loaf.
            restoreMainHand = foodSlot.inventory() == equipmentInventory && foodSlot.slot() == 4
                    ? equipmentInventory.method_5438(4).method_7972()
                    : previousMainHand;
            equipmentInventory.method_5447(4, reservedFood.method_7972());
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
        // Counters carry across chained foods, so the final summary covers the whole chain.
        eatingProcess.foodsEaten = foodsEaten;
        eatingProcess.totalHealAmount = totalHealAmount;
        lastEatingResultSuccessful = true;
        lastEatingResultMessage = null;
        setEatingVisual(true, 0);
        method_6104(class_1268.field_5808);
        // Matches the 48-tick eating length, so self-care does not re-check mid-meal.
        selfCareCheckTicks = Math.max(selfCareCheckTicks, 48);
        return EatResult.success(method_5476().getString() + " is eating " + itemId + ".");
    }

    private void tickEatingProcess(class_3218 world) {
        EatingProcess process = eatingProcess;
        if (process == null) {
            return;
        }
        if (!method_5805() || method_6113() || isShoulderCarried() || bedCuddleOwnerUuid != null) {
            cancelEatingFood("interrupted");
            return;
        }
        process.ticks++;
        // A loop, so every threshold already passed fires its bite in order.
        while (process.bites < EATING_BITE_TICKS.length && process.ticks >= EATING_BITE_TICKS[process.bites]) {
            process.bites++;
            setEatingVisual(true, process.bites);
            playEatingBite(world, process);
        }
        if (process.ticks >= 48) {
            finishEatingProcess(world, process);
        }
    }

    private void playEatingBite(class_3218 world, EatingProcess process) {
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
        // Cleared first so the chained startEatingFoodSlot below can install a new process.
        eatingProcess = null;
        setEatingVisual(false, 0);
        class_1799 remainder = consumeReservedFood(world, process);
        // The main hand is restored before the remainder is stored. When the last item left slot
        // 4, this empties slot 4 first, so the remainder can land there instead of being
        // overwritten.
        restoreMainHandAfterEating(process);
        storeEatingRemainder(process, world, remainder);

        int foodsEaten = process.foodsEaten + 1;
        float totalHealAmount = process.totalHealAmount;
        if (process.healAmount > 0.0F) {
            method_6025(process.healAmount);
            totalHealAmount += process.healAmount;
        }
        setCompanionHunger(getCompanionHunger() + process.food.comp_2491());

        // Chaining continues with the same item when one was requested, otherwise with the best
        // food, while health or hunger can still improve. The 80-tick cooldown applies only once
        // the chain ends.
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
            if (nextResult.success()) {
                selfCareCheckTicks = Math.max(selfCareCheckTicks, 48);
                return;
            }
        }

        foodCooldownTicks = 80;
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
        lastEatingResultMessage = method_5476().getString()
                + " ate " + eatingSummary(process, foodsEaten) + recovery
                + ". Hunger is " + getCompanionHunger() + "/20.";
    }

    private boolean shouldContinueEatingAfter(EatingProcess process) {
        if (!method_5805() || method_6113() || isShoulderCarried() || bedCuddleOwnerUuid != null) {
            return false;
        }
        // The 0.001 margin keeps float rounding from counting full health as hurt.
        if (getCompanionHunger() >= 20
                && method_6032() >= method_6063() - 0.001F) {
            return false;
        }
        return true;
    }

    private InventorySlot findNextFoodSlot(class_2960 preferredItemId) {
        InventorySlot foodSlot = preferredItemId == null ? findBestFoodSlot() : findFoodSlot(preferredItemId);
        return foodSlot != null && canFoodImproveCurrentNeed(foodSlot.stack()) ? foodSlot : null;
    }

    private boolean canFoodImproveCurrentNeed(class_1799 stack) {
        class_4174 food = stack.method_58694(class_9334.field_50075);
        if (food == null) {
            return false;
        }
        // Food helps if the companion is hurt, or is hungry and the food's comp_2491 value is
        // positive.
        return method_6032() < method_6063() - 0.001F
                || (getCompanionHunger() < 20 && food.comp_2491() > 0);
    }

    private String eatingSummary(EatingProcess process, int foodsEaten) {
        if (foodsEaten == 1) {
            return process.itemId.toString();
        }
        return process.preferredItemId == null
                ? foodsEaten + " food items"
                : foodsEaten + " " + process.preferredItemId;
    }

    private class_1799 consumeReservedFood(class_3218 world, EatingProcess process) {
        class_1799 consumed = process.reservedFood.method_7972();
        // Without this component, nothing is returned to inventory.
        if (consumed.method_58694(class_9334.field_53964) == null) {
            return class_1799.field_8037;
        }
        class_1799 remainder = consumed.method_7910(world, this);
        // A result equal to the reserved stack is discarded, so the eaten item itself never comes
        // back as a remainder.
        return class_1799.method_7973(remainder, process.reservedFood) ? class_1799.field_8037 : remainder;
    }

    private void restoreMainHandAfterEating(EatingProcess process) {
        suppressInventoryReactions = true;
        try {
            equipmentInventory.method_5447(4, process.restoreMainHand.method_7972());
        } finally {
            suppressInventoryReactions = false;
        }
    }

    /**
     * Placement order is the source slot if empty, then merging into a matching stack there, then
     * the backpack, and finally dropping at the companion.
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
                // Room is limited by both the stack and the inventory limits. For example, max 16,
                // limit 64 and count 14 give room for 2.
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
     * Puts the reserved item back using the same placement order as the eating remainder.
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
        // The bite index is kept within 0..2 and reset to 0 when not eating.
        method_5841().method_12778(EATING_BITE_INDEX, eating ? class_3532.method_15340(biteIndex, 0, EATING_BITE_TICKS.length - 1) : 0);
    }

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
        InventorySlot bestSlot = null;
        // Only scores above 0 win, and every edible scores at least 0.05. Ties keep the first slot
        // found, so equipment beats the backpack.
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
        // Empty and non-edible stacks are skipped. The stack is copied, so later inventory changes
        // do not alter the candidate.
        return stack.method_7960() || stack.method_58694(class_9334.field_50075) == null
                ? null
                : new InventorySlot(inventory, slot, stack.method_7972());
    }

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
     * The score is comp_2491 + comp_2492, minus 8 when the consumable's comp_3089 list is
     * non-empty, and minus 1.5 when comp_2493 is true, with a floor of 0.05. For example, 4 + 2.4
     * with a non-empty list gives -1.6, floored to 0.05.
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
        // A potion must score above 0 to be chosen; ties keep the first slot found.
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

}
