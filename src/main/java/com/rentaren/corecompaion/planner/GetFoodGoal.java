/*
 * Builds the food goal as a fixed list of tasks chosen by the target. Each list ends with a
 * HandOverTask for the matching items, and every gathering step before it is optional, so a failed
 * gather still goes on to the hand-over.
 */
package com.rentaren.corecompaion.planner;

import java.util.List;

import net.minecraft.class_7923;

/**
 * Brings the owner food. The generic target gives carried food (bread is baked from carried
 * wheat), harvesting and replanting nearby crops first when short. The melon target mines melon
 * blocks (3 to 7 slices each) and gives melon slices.
 */
public final class GetFoodGoal {
    private static final int DEFAULT_AMOUNT = 4;
    private static final int MAX_AMOUNT = 64;

    private GetFoodGoal() {
    }

    public static Goal create(int requestedAmount) {
        return create(requestedAmount, GoalRequest.FoodTarget.GENERIC);
    }

    public static Goal create(int requestedAmount, GoalRequest.FoodTarget target) {
        // Zero or less gives 4, and larger requests cap at 64.
        int amount = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, MAX_AMOUNT);
        if (target == GoalRequest.FoodTarget.MELON) {
            // The number of melon blocks is worked out from the slices carried, both in the skip
            // test and in the start call, so slices already held shrink the mining or skip it.
            return new SimpleGoal(GoalType.GET_FOOD, "get " + amount + " melon slices", List.of(
                    new ActionWaitTask("mine_melons", context -> context.companion().getActionController().startMine(
                                    state -> class_7923.field_41175.method_10221(state.method_26204()).toString().equals("minecraft:melon"),
                                    "melons", melonBlocksMissing(context, amount), 24))
                            .skipWhen(context -> melonBlocksMissing(context, amount) <= 0)
                            .optional(),
                    new HandOverTask("deliver_melon_slices", companion -> { }, PlannerInventory.idIs("melon_slice"), amount,
                            "melon slices", "I could not find any melons nearby to cut.")
            ));
        }
        // The skip test itself calls PlannerInventory.craftBread, so whatever that call does
        // happens on this first tick, and the harvest is skipped when its result reaches amount.
        ActionWaitTask harvest = new ActionWaitTask(
                "harvest_crops_for_food",
                context -> context.companion().getActionController().startHarvest(amount, 16)
        ).skipWhen(context -> PlannerInventory.craftBread(context.companion(), amount) >= amount).optional();
        // The replant step is skipped exactly when the harvest was skipped. This works because its
        // skipWhen runs on its own first tick, after the harvest task has already ticked.
        return new SimpleGoal(GoalType.GET_FOOD, "get " + amount + " food", List.of(
                harvest,
                new ActionWaitTask(
                        "replant_crops",
                        context -> context.companion().getActionController().startReplant(amount, 16)
                ).skipWhen(context -> harvest.wasSkipped()).optional(),
                new HandOverTask("deliver_food", companion -> PlannerInventory.craftBread(companion, amount),
                        PlannerInventory::isGoodFood, amount, "food",
                        "I am not carrying any food and found no ripe crops nearby.")
        ));
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    private static int melonBlocksMissing(GoalContext context, int amount) {
        int slices = PlannerInventory.count(context.companion(), PlannerInventory.idIs("melon_slice"));
        // With 3 as the fewest slices per block, the count may overshoot but never falls short:
        // amount 10 with 2 slices carried gives ceil(8 / 3.0) = 3 blocks. Enough slices gives 0.
        return (int) Math.ceil(Math.max(0, amount - slices) / 3.0);
    }
}
