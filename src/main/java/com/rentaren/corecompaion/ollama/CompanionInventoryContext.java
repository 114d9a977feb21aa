/*
 * Builds the inventory part of a chat prompt from the player's owned companion. describe reads her
 * equipment and backpack inventories, and list merges the stacks of each one by display name into
 * a single comma-separated line. When the player has no owned companion, describe returns a fixed
 * sentence instead.
 */
package com.rentaren.corecompaion.ollama;

import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.class_1799;
import net.minecraft.class_3222;

/**
 * The chat prompt's inventory block: what the player's companion is wearing and carrying, so
 * she does not invent items or offer things she lacks.
 */
public final class CompanionInventoryContext {
    /**
     * Caps how many distinct item names list writes out; any further kinds are only counted.
     */
    private static final int MAX_LISTED = 24;

    private CompanionInventoryContext() {
    }

    public static String describe(class_3222 player) {
        Optional<CompanionEntity> owned = CompanionManager.getFor(player);
        if (owned.isEmpty()) {
            return "No owned companion inventory is available.";
        }
        CompanionEntity companion = owned.get();
        CompanionEntity.CompanionInventory backpack = companion.getBackpackInventory();
        int free = 0;
        // A slot counts as free when method_7960 is true for its stack, the same test that list
        // uses to skip a slot.
        for (int slot = 0; slot < backpack.method_5439(); slot++) {
            if (backpack.method_5438(slot).method_7960()) {
                free++;
            }
        }
        return "Wearing/holding: " + list(companion.getEquipmentInventory()) + "\n"
                + "Backpack: " + list(backpack) + " (" + free + " of " + backpack.method_5439() + " slots free)";
    }

    /** "3 Bread, 12 Oak Log", counts merged by item name, or "nothing". */
    private static String list(CompanionEntity.CompanionInventory inventory) {
        // LinkedHashMap keeps first-seen slot order, so the listing follows slot order and the
        // cutoff drops the kinds found last.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960()) {
                counts.merge(stack.method_7964().getString(), stack.method_7947(), Integer::sum);
            }
        }
        if (counts.isEmpty()) {
            return "nothing";
        }
        String listed = counts.entrySet().stream()
                .limit(MAX_LISTED)
                .map(entry -> entry.getValue() + " " + entry.getKey())
                .collect(Collectors.joining(", "));
        // Example: 30 distinct names list the first 24 and then add ", and 6 more kinds".
        return counts.size() > MAX_LISTED ? listed + ", and " + (counts.size() - MAX_LISTED) + " more kinds" : listed;
    }
}
