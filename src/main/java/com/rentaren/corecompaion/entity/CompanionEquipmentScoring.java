package com.rentaren.corecompaion.entity;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_5134;

/**
 * Gear scores from the item's attribute modifiers for one slot. Empty stacks and items that give
 * nothing in that slot score 0, so they never beat real gear.
 */
public final class CompanionEquipmentScoring {
    private CompanionEquipmentScoring() {
    }

    /** Armor points plus half the toughness the stack gives when worn in the slot. */
    public static double armorScore(class_1799 stack, class_1304 slot) {
        if (stack == null || stack.method_7960()) {
            return 0.0;
        }
        double[] score = {0.0};
        stack.method_57354(slot, (attribute, modifier) -> {
            if (attribute.equals(class_5134.field_23724)) {
                score[0] += modifier.comp_2449();
            } else if (attribute.equals(class_5134.field_23725)) {
                score[0] += modifier.comp_2449() * 0.5;
            }
        });
        return Math.max(0.0, score[0]);
    }

    /** Attack damage the stack adds in the main hand, plus a tenth of its attack-speed change. */
    public static double mainHandScore(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return 0.0;
        }
        double[] damage = {0.0};
        double[] speed = {0.0};
        stack.method_57354(class_1304.field_6173, (attribute, modifier) -> {
            if (attribute.equals(class_5134.field_23721)) {
                damage[0] += modifier.comp_2449();
            } else if (attribute.equals(class_5134.field_23723)) {
                speed[0] += modifier.comp_2449();
            }
        });
        return damage[0] <= 0.0 ? 0.0 : Math.max(0.0, damage[0] + speed[0] * 0.1);
    }
}
