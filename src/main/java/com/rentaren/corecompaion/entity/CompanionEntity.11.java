package com.rentaren.corecompaion.entity;

import com.rentaren.corecompaion.interaction.CompanionFoodPreferences;
import com.rentaren.corecompaion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompaion.planner.GoalTaskExecutor;
import com.rentaren.corecompaion.reaction.PassiveReactionService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1265;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1334;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_4174;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {
    public static final class CompanionInventory implements class_1263 {
        private final class_2371<class_1799> stacks;
        private class_1265 listener;

        private CompanionInventory(int size) {
            this.stacks = class_2371.method_10213(size, class_1799.field_8037);
        }

        public class_2371<class_1799> getHeldStacks() {
            return stacks;
        }

        /**
         * Only one listener is kept; a later call replaces the earlier one.
         */
        public void addListener(class_1265 listener) {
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
            return stacks.get(slot);
        }

        @Override
        public class_1799 method_5434(int slot, int amount) {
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
            stacks.set(slot, stack);
            // Trims the stored stack to this inventory's per-stack limit.
            stack.method_58408(method_58350(stack));
            method_5431();
        }

        @Override
        public void method_5431() {
            if (listener != null) listener.method_5453(this);
        }

        public boolean method_5443(class_1657 player) {
            return true;
        }

        public void method_5448() {
            for (int slot = 0; slot < stacks.size(); slot++) stacks.set(slot, class_1799.field_8037);
            method_5431();
        }

        /**
         * Returns only the non-empty stacks that were removed and notifies the listener once.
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
         * Works on a copy and returns the leftover, which is empty when everything fit. Matching
         * stacks are capped at the lower of the item limit and the inventory limit. An empty input
         * returns at once without notifying the listener.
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

            // The listener is notified here even when nothing could be moved.
            method_5431();
            return remaining;
        }
    }

    /**
     * The snapshot lists must stay the same size as these inventories, because the snapshot copy
     * indexes them by the live inventory's size.
     */
    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    private final class_2371<class_1799> equipmentSnapshot = class_2371.method_10213(6, class_1799.field_8037);
    private final class_2371<class_1799> backpackSnapshot = class_2371.method_10213(27, class_1799.field_8037);
    private final CompanionJumpControl companionJumpControl;
    private final GoalTaskExecutor goalTaskExecutor;
    private UUID ownerUuid;
    private boolean baritoneActive;
    private float baritoneForward;
    private float baritoneStrafe;
    private float baritoneMovementSpeed;
    private boolean baritoneSwimUp;
    private boolean baritoneSwimDown;
    private boolean baritoneClimbUp;
    private boolean baritoneClimbDown;
    private String recentCompanionEvent = "";
    private long recentCompanionEventTick = Long.MIN_VALUE;
    private boolean handholdSpringActive;
    private boolean suppressInventoryReactions;
    private boolean inventoryReactionPending;

    public record EatingCompletion(boolean success, String message) {
    }

    public record EatResult(boolean success, String message) {
        private static EatResult success(String message) {
            return new EatResult(true, message);
        }

        private static EatResult failure(String message) {
            return new EatResult(false, message);
        }
    }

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

        // Unknown ids fall back to NORMAL.
        private static BedCuddleMode byId(int id) {
            BedCuddleMode[] values = values();
            if (id >= 0 && id < values.length) {
                return values[id];
            }
            return NORMAL;
        }
    }

    private static final class CompanionJumpControl extends class_1334 {
        private final CompanionEntity companion;
        private boolean baritoneJumpRequested;

        private CompanionJumpControl(CompanionEntity companion) {
            super(companion);
            this.companion = companion;
        }

        private void setBaritoneJumpRequested(boolean jumpRequested) {
            this.baritoneJumpRequested = jumpRequested;
        }

        /**
         * Jumps if either the normal jump flag or a pathing request is set. Both are reset every
         * tick, so a request lasts one tick and has to be re-sent each tick.
         */
        @Override
        public void method_6234() {
            companion.method_6100(field_6365 || baritoneJumpRequested);
            field_6365 = false;
            baritoneJumpRequested = false;
        }
    }

    /**
     * Higher numbers rank higher. Event names not listed here get 35.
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
        // Long.MIN_VALUE marks that no event has been recorded yet.
        if (recentCompanionEvent == null || recentCompanionEvent.isBlank() || recentCompanionEventTick == Long.MIN_VALUE) {
            return "";
        }
        // Age is clamped at zero in case world time is earlier than the recorded tick.
        long age = Math.max(0L, method_37908().method_8510() - recentCompanionEventTick);
        // Events older than two minutes are no longer reported.
        if (age > 2400L) {
            return "";
        }
        // 20 ticks make one second, so 2400 ticks is 120 seconds, and an age of 610 ticks rounds
        // to 31 seconds.
        long seconds = Math.max(0L, Math.round(age / 20.0));
        return recentCompanionEvent + " (" + seconds + " seconds ago).";
    }

    /**
     * Inventory slots 0 to 5 are pushed to the entity's equipment slots in this fixed order, so
     * the equipment inventory must keep exactly six slots in this order.
     */
    private void syncEquipmentStacks() {
        method_5673(class_1304.field_6169, equipmentInventory.method_5438(0));
        method_5673(class_1304.field_6174, equipmentInventory.method_5438(1));
        method_5673(class_1304.field_6172, equipmentInventory.method_5438(2));
        method_5673(class_1304.field_6166, equipmentInventory.method_5438(3));
        method_5673(class_1304.field_6173, equipmentInventory.method_5438(4));
        method_5673(class_1304.field_6171, equipmentInventory.method_5438(5));
    }

    /**
     * The previous flag is restored rather than cleared, so nested calls keep suppression. The
     * snapshots are refreshed in finally, so changes made by the action count as baseline even if
     * it throws.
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

    /**
     * Only the server tracks reactions. While reactions are suppressed the baseline is refreshed
     * right away, unless a check is already pending, so an earlier unreported change still shows
     * up against the old snapshot.
     */
    private void queueInventoryReactionCheck() {
        if (method_37908().method_8608()) {
            return;
        }
        if (suppressInventoryReactions) {
            if (!inventoryReactionPending) {
                updateInventorySnapshots();
            }
            return;
        }
        inventoryReactionPending = true;
    }

    /**
     * The pending flag is cleared and the snapshots refreshed before the busy checks. Anything
     * added while busy is taken as the new baseline and is never reported later.
     */
    private void processPendingInventoryReactions() {
        if (!inventoryReactionPending || method_37908().method_8608()) {
            return;
        }
        inventoryReactionPending = false;
        InventoryAddition addition = findNetInventoryAddition();
        updateInventorySnapshots();
        if (addition == null || goalTaskExecutor.isRunning() || isBusyWithAction() || suppressInventoryReactions) {
            return;
        }
        PassiveReactionService.inventoryReceived(this, addition.stack(), addition.inventoryName());
        if (CompanionFoodPreferences.isFavoriteGift(this, addition.stack())) {
            UUID pairedPlayer = getOwnerUuid();
            if (pairedPlayer != null) {
                InteractionRelationshipTracker.recordInteraction(pairedPlayer, "favourite gift", 6);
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
     * Returns the first slot whose count grew while the total of that item across both inventories
     * also grew. Example: apples were 8 in slot 1 and 0 in slot 3 and are now 5 and 5, so slot 3
     * gained 5, the net gain is 2, and 2 apples are reported.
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
            return new InventoryAddition(current.method_46651(Math.min(slotAdded, netAdded)), inventoryName);
        }
        return null;
    }

    /**
     * A slot that was empty or held a different item counts its whole stack as added. The result
     * is negative when a matching stack shrank.
     */
    private int slotAddedCount(class_1799 current, class_1799 previous) {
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

    /**
     * Each stack is copied because addStack grows live stacks in place, which would otherwise
     * change the snapshot as well and hide the addition.
     */
    private static void copyInventorySnapshot(CompanionInventory inventory, class_2371<class_1799> snapshot) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            snapshot.set(slot, inventory.method_5438(slot).method_7972());
        }
    }

    private record InventorySlot(class_1263 inventory, int slot, class_1799 stack) {
    }

    private record InventoryAddition(class_1799 stack, String inventoryName) {
    }

    /**
     * Swimming applies only in water and climbing only out of water. A jump is requested only when
     * not climbing and either out of water, or in water while pressed against a wall and not
     * submerged. The values persist until clearBaritoneMovement.
     */
    public void setBaritoneMovement(float forward, float strafe, boolean sprinting, boolean ascending, boolean descending, float speed) {
        boolean inWater = method_5799();
        boolean submerged = method_5869();
        boolean climbing = method_6101();
        boolean swimUp = ascending && inWater;
        boolean swimDown = descending && inWater;
        boolean climbUp = ascending && climbing && !inWater;
        boolean climbDown = descending && climbing && !inWater;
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

    /**
     * Checks only apply when the entity is on the ground, not in water, not colliding sideways and
     * moving vertically by at most 0.08. The supporting block is sampled 0.08 below the feet.
     */
    private boolean shouldSuppressSmallPathStepJump(float forward, float strafe) {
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
            // Yaw gives a forward vector of (-sin, cos) and a strafe vector of (cos, sin). A
            // squared speed under 0.0004 means under 0.02 per tick.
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
        // Probes at two distances so that a step is still found when the first probe lands in the
        // same block.
        return isSmallPathStepAhead(standingPos, standingState, direction, 0.75)
            || isSmallPathStepAhead(standingPos, standingState, direction, 1.15);
    }

    /**
     * The block ahead needs a solid shape and an empty collision shape directly above it. It
     * counts as a small step when its top is at most 0.125 above the standing top, for example
     * 64.5 to 64.625. Any downward step also counts.
     */
    private boolean isSmallPathStepAhead(class_2338 standingPos, class_2680 standingState, class_243 direction, double distance) {
        class_2338 aheadPos = class_2338.method_49637(
            method_23317() + direction.field_1352 * distance,
            method_23318() - 0.08,
            method_23321() + direction.field_1350 * distance
        );
        if (aheadPos.equals(standingPos)) {
            return false;
        }

        class_2680 aheadState = method_37908().method_8320(aheadPos);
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
        return aheadTop - standingTop <= 0.125;
    }

    /**
     * Base movement speed goes back to 0.28 after pathing has overridden it.
     */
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
        if (method_6029() != 0.28) {
            method_6125(0.28F);
        }
    }

    @Override
    public void method_6091(class_243 movementInput) {
        // While the handhold spring is active, all normal travel is skipped for this tick.
        if (handholdSpringActive) {
            return;
        }
        if (baritoneActive) {
            method_6125(baritoneMovementSpeed);

            // Vertical input of 0.85 is applied only in water and only when exactly one of up or
            // down is requested.
            double verticalInput = 0.0;
            if (method_5799()) {
                if (baritoneSwimUp && !baritoneSwimDown) {
                    verticalInput = 0.85;
                } else if (baritoneSwimDown && !baritoneSwimUp) {
                    verticalInput = -0.85;
                }
            }

            super.method_6091(new class_243(baritoneStrafe, verticalInput, baritoneForward));

            // Climbing sets vertical velocity directly to 0.2 or -0.2, and up wins when both are
            // requested.
            if (baritoneClimbUp && method_6101()) {
                class_243 velocity = method_18798();
                method_18800(velocity.field_1352, 0.2, velocity.field_1350);
            }
            if (baritoneClimbDown && !baritoneClimbUp && method_6101()) {
                class_243 velocity = method_18798();
                method_18800(velocity.field_1352, -0.2, velocity.field_1350);
            }
            // Each tick nudges vertical speed by 0.035 toward a cap of 0.1. Example: -0.05 becomes
            // -0.015, then 0.02, and so on until it reaches 0.1.
            if (method_5799()) {
                class_243 velocity = method_18798();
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

    private record VillageSleepBed(class_2338 head, class_2338 foot, class_2350 facing) {
    }

    /**
     * Looking at entities is paused while the companion is busy or leading a player.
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
     * Idle looking around is paused under the same conditions.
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

    private static final class VillageWanderGoal extends class_1394 {
        private final CompanionEntity companion;

        private VillageWanderGoal(CompanionEntity companion, double speed) {
            super(companion, speed);
            this.companion = companion;
        }

        /**
         * Only unowned village candidates wander. The same conditions are rechecked while the goal
         * runs, so wandering stops as soon as any of them changes.
         */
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
