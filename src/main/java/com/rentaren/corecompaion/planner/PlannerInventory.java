package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.function.Predicate;

import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * Backpack bookkeeping for planner goals: counting, handing items to the owner and the few
 * simple recipes the goals need (planks, sticks, torches, bread, pickaxes). Items are matched by
 * registry id, so every wood type works.
 */
public final class PlannerInventory {
    private PlannerInventory() {
    }

    public static String itemId(class_1799 stack) {
        return stack == null || stack.method_7960() ? "" : class_7923.field_41178.method_10221(stack.method_7909()).toString();
    }

    /** A vanilla item by path, or null when the id is unknown. */
    static class_1792 item(String path) {
        class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60656(path));
        return item == null || new class_1799(item).method_7960() ? null : item;
    }

    static Predicate<class_1799> idIs(String... paths) {
        return stack -> {
            String id = itemId(stack);
            for (String path : paths) {
                if (id.equals("minecraft:" + path)) {
                    return true;
                }
            }
            return false;
        };
    }

    public static boolean isLogStack(class_1799 stack) {
        String id = itemId(stack);
        return !id.endsWith("mushroom_stem")
                && (id.endsWith("_log") || id.endsWith("_wood") || id.endsWith("_stem") || id.endsWith("_hyphae"));
    }

    static boolean isPlankStack(class_1799 stack) {
        return itemId(stack).endsWith("_planks");
    }

    static boolean isTorchStack(class_1799 stack) {
        return itemId(stack).equals("minecraft:torch");
    }

    static boolean isFuelStack(class_1799 stack) {
        return !stack.method_7960() && (stack.method_31574(class_1802.field_8713) || stack.method_31574(class_1802.field_8665));
    }

    /** Edible and safe: anything with a food component except the items that poison or hurt. */
    static boolean isGoodFood(class_1799 stack) {
        return !stack.method_7960() && stack.method_58694(class_9334.field_50075) != null
                && !idIs("rotten_flesh", "spider_eye", "poisonous_potato", "pufferfish", "chicken", "suspicious_stew").test(stack);
    }

    static boolean isPickaxeStack(class_1799 stack) {
        return itemId(stack).endsWith("_pickaxe");
    }

    public static int count(CompanionEntity companion, Predicate<class_1799> filter) {
        class_1263 backpack = companion.getBackpackInventory();
        int total = 0;
        for (int slot = 0; slot < backpack.method_5439(); slot++) {
            class_1799 stack = backpack.method_5438(slot);
            if (!stack.method_7960() && filter.test(stack)) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    public static int countLogs(CompanionEntity companion) {
        return count(companion, PlannerInventory::isLogStack);
    }

    /**
     * Moves up to max matching items from the backpack to the owner. Whatever the owner's
     * inventory refuses goes back into the backpack. Returns how many arrived.
     */
    public static int giveToPlayer(CompanionEntity companion, class_3222 owner, Predicate<class_1799> filter, int max) {
        if (owner == null || max <= 0) {
            return 0;
        }
        class_1263 backpack = companion.getBackpackInventory();
        int given = 0;
        for (int slot = 0; slot < backpack.method_5439() && given < max; slot++) {
            class_1799 stack = backpack.method_5438(slot);
            if (stack.method_7960() || !filter.test(stack)) {
                continue;
            }
            int take = Math.min(stack.method_7947(), max - given);
            class_1799 part = backpack.method_5434(slot, take);
            owner.method_7270(part);
            given += take - part.method_7947();
            if (!part.method_7960()) {
                store(companion, part);
                break;
            }
        }
        return given;
    }

    public static int giveLogsToPlayer(CompanionEntity companion, class_3222 owner, int max) {
        return giveToPlayer(companion, owner, PlannerInventory::isLogStack, max);
    }

    /** Removes up to amount matching items; returns how many were removed. */
    static int consume(CompanionEntity companion, Predicate<class_1799> filter, int amount) {
        class_1263 backpack = companion.getBackpackInventory();
        int removed = 0;
        for (int slot = 0; slot < backpack.method_5439() && removed < amount; slot++) {
            class_1799 stack = backpack.method_5438(slot);
            if (!stack.method_7960() && filter.test(stack)) {
                removed += backpack.method_5434(slot, Math.min(stack.method_7947(), amount - removed)).method_7947();
            }
        }
        return removed;
    }

    /**
     * Adds to the backpack; anything that does not fit is dropped at the companion. What her goals
     * put there is no gift from the player, so it gets no reaction.
     */
    static void store(CompanionEntity companion, class_1799 stack) {
        companion.runWithoutInventoryReactions(() -> {
            class_1799 remainder = companion.getBackpackInventory().addStack(stack);
            if (!remainder.method_7960() && companion.method_37908() instanceof class_3218 world) {
                companion.method_5775(world, remainder);
            }
            return true;
        });
    }

    private static void add(CompanionEntity companion, String path, int count) {
        class_1792 item = item(path);
        if (item != null) {
            store(companion, new class_1799(item, count));
        }
    }

    /** First matching stack, or empty. */
    private static class_1799 find(CompanionEntity companion, Predicate<class_1799> filter) {
        class_1263 backpack = companion.getBackpackInventory();
        for (int slot = 0; slot < backpack.method_5439(); slot++) {
            class_1799 stack = backpack.method_5438(slot);
            if (!stack.method_7960() && filter.test(stack)) {
                return stack;
            }
        }
        return class_1799.field_8037;
    }

    /** One log gives four planks of its own wood type ("stripped_oak_log" gives oak planks). */
    static int craftPlanks(CompanionEntity companion, int wanted) {
        int planks = count(companion, PlannerInventory::isPlankStack);
        while (planks < wanted) {
            class_1799 log = find(companion, PlannerInventory::isLogStack);
            if (log.method_7960()) {
                break;
            }
            String id = itemId(log);
            String wood = id.substring(id.indexOf(':') + 1).replace("stripped_", "");
            wood = wood.substring(0, wood.lastIndexOf('_'));
            consume(companion, stack -> itemId(stack).equals(id), 1);
            add(companion, item(wood + "_planks") != null ? wood + "_planks" : "oak_planks", 4);
            planks += 4;
        }
        return planks;
    }

    /** Two planks give four sticks. Returns true when at least wanted sticks are carried. */
    static boolean craftSticks(CompanionEntity companion, int wanted) {
        int sticks = count(companion, idIs("stick"));
        while (sticks < wanted) {
            if (craftPlanks(companion, 2) < 2) {
                return false;
            }
            consume(companion, PlannerInventory::isPlankStack, 2);
            add(companion, "stick", 4);
            sticks += 4;
        }
        return true;
    }

    /** One coal or charcoal and one stick give four torches. Returns the torches carried. */
    static int craftTorches(CompanionEntity companion, int wanted) {
        int torches = count(companion, PlannerInventory::isTorchStack);
        while (torches < wanted && count(companion, PlannerInventory::isFuelStack) > 0 && craftSticks(companion, 1)) {
            consume(companion, PlannerInventory::isFuelStack, 1);
            consume(companion, idIs("stick"), 1);
            add(companion, "torch", 4);
            torches += 4;
        }
        return torches;
    }

    /** Three wheat give one bread. Returns the good food carried afterwards. */
    static int craftBread(CompanionEntity companion, int wantedFood) {
        int food = count(companion, PlannerInventory::isGoodFood);
        while (food < wantedFood && count(companion, idIs("wheat")) >= 3) {
            consume(companion, idIs("wheat"), 3);
            add(companion, "bread", 1);
            food++;
        }
        return food;
    }

    /**
     * A stone pickaxe from three cobblestone-like blocks, else a wooden one from three planks
     * (made from logs if needed); both need two sticks. Returns the crafted pickaxe or empty.
     */
    private static class_1799 craftPickaxe(CompanionEntity companion) {
        Predicate<class_1799> stone = idIs("cobblestone", "cobbled_deepslate", "blackstone");
        boolean useStone = count(companion, stone) >= 3;
        if (!useStone && count(companion, PlannerInventory::isPlankStack) + countLogs(companion) * 4 < 5) {
            return class_1799.field_8037;
        }
        if (!craftSticks(companion, 2)) {
            return class_1799.field_8037;
        }
        if (useStone) {
            consume(companion, stone, 3);
        } else {
            if (craftPlanks(companion, 3) < 3) {
                return class_1799.field_8037;
            }
            consume(companion, PlannerInventory::isPlankStack, 3);
        }
        consume(companion, idIs("stick"), 2);
        class_1792 pickaxe = item(useStone ? "stone_pickaxe" : "wooden_pickaxe");
        return pickaxe == null ? class_1799.field_8037 : new class_1799(pickaxe);
    }

    /** Gives a carried pickaxe, or crafts one. Returns how many were given (0 or 1). */
    public static int givePickaxeToPlayer(CompanionEntity companion, class_3222 owner) {
        if (owner == null) {
            return 0;
        }
        if (count(companion, PlannerInventory::isPickaxeStack) > 0) {
            return giveToPlayer(companion, owner, PlannerInventory::isPickaxeStack, 1);
        }
        class_1799 crafted = craftPickaxe(companion);
        if (crafted.method_7960()) {
            return 0;
        }
        store(companion, crafted);
        return giveToPlayer(companion, owner, PlannerInventory::isPickaxeStack, 1);
    }

    /** Crafts a pickaxe into the companion's own backpack after her tool broke. */
    public static boolean craftReplacementPickaxe(CompanionEntity companion, class_3222 owner) {
        class_1799 crafted = craftPickaxe(companion);
        if (crafted.method_7960()) {
            return false;
        }
        store(companion, crafted);
        return true;
    }
}
