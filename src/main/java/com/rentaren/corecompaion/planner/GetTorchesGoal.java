/*
 * Builds a torch goal of three tasks. The first two size their gathering from what is carried when
 * each one starts: logs through GetWoodGoal.mineLogsTask, then coal ores whose fuel drops are
 * kept. Every count is recomputed from the inventory, so items already held shrink or skip the
 * gathering. The last task calls craftTorches and hands over the torch stacks.
 */
package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Gets torches for the owner: carried torches first, then crafts more (one coal or charcoal and
 * one stick make four), mining the logs and coal that are missing for that.
 */
public final class GetTorchesGoal {
    static final class_6862<class_2248> COAL_ORES_TAG = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("coal_ores"));
    private static final int DEFAULT_AMOUNT = 16;
    private static final int MAX_AMOUNT = 64;

    private GetTorchesGoal() {
    }

    public static Goal create(int requestedAmount) {
        // Zero or less gives 16, and larger requests cap at 64.
        int amount = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, MAX_AMOUNT);
        return new SimpleGoal(GoalType.GET_TORCHES, "get " + amount + " torches", List.of(
                GetWoodGoal.mineLogsTask(context -> logsMissing(context.companion(), amount)),
                new ActionWaitTask(
                        "mine_coal",
                        context -> context.companion().getActionController().startMineTagCollectingDrops(
                                COAL_ORES_TAG,
                                "#minecraft:coal_ores",
                                coalMissing(context.companion(), amount),
                                24,
                                PlannerInventory::isFuelStack
                        )
                ).skipWhen(context -> coalMissing(context.companion(), amount) <= 0).optional(),
                new HandOverTask("craft_and_deliver_torches", companion -> PlannerInventory.craftTorches(companion, amount),
                        PlannerInventory::isTorchStack, amount, "torches",
                        "I have no torches and could not get coal or charcoal and sticks to make them.")
        ));
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    /** Crafts still needed: each makes four torches. */
    private static int craftsMissing(CompanionEntity companion, int amount) {
        int torches = PlannerInventory.count(companion, PlannerInventory::isTorchStack);
        // For amount 16 with 5 torches carried: ceil(11 / 4.0) = 3 crafts.
        return (int) Math.ceil(Math.max(0, amount - torches) / 4.0);
    }

    private static int coalMissing(CompanionEntity companion, int amount) {
        // The result goes below zero when more fuel is carried than the crafts need; the skip test
        // treats any value at or below zero as enough.
        return craftsMissing(companion, amount) - PlannerInventory.count(companion, PlannerInventory::isFuelStack);
    }

    /** One stick per craft; two planks make four sticks and one log makes four planks. */
    private static int logsMissing(CompanionEntity companion, int amount) {
        // For amount 16 with nothing carried: 4 crafts need 4 sticks, ceil(4 / 4.0) * 2 = 2
        // planks, and ceil(2 / 4.0) = 1 log, less the logs already carried.
        int sticks = craftsMissing(companion, amount) - PlannerInventory.count(companion, PlannerInventory.idIs("stick"));
        if (sticks <= 0) {
            return 0;
        }
        int planks = (int) Math.ceil(sticks / 4.0) * 2 - PlannerInventory.count(companion, PlannerInventory::isPlankStack);
        return (int) Math.ceil(Math.max(0, planks) / 4.0) - PlannerInventory.countLogs(companion);
    }
}
