package com.rentaren.corecompaion.interaction;

import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.planner.GoalRequest;
import com.rentaren.corecompaion.planner.GoalType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_3222;

/**
 * What each relationship tier unlocks beyond menu interactions. The lines describe behaviour that
 * the tree implements (auto-guard radius, death recovery, bed sharing, the damage perk and the
 * planner bonus below).
 */
public final class RelationshipPerks {
    private static final Map<RelationshipLevel, List<String>> PERKS = Map.of(
            RelationshipLevel.FRIEND, List.of(
                    "Travels with you, takes jobs and remembers places",
                    "Guards you from hostiles within 12 blocks",
                    "Recovers your dropped items when you die"),
            RelationshipLevel.CLOSE, List.of(
                    "Guards you from hostiles within 16 blocks",
                    "Rushes to defend you when you get hurt"),
            RelationshipLevel.DATING, List.of(
                    "Shares your bed at night",
                    "Gathers 25% more on wood, food and torch runs"),
            RelationshipLevel.BONDED, List.of(
                    "Guards you from hostiles within 20 blocks",
                    "Gathers 50% more on wood, food and torch runs"));

    private RelationshipPerks() {
    }

    /** Gathering goals with an explicit amount get the tier's bonus; everything else is unchanged. */
    public static GoalRequest adjustPlannerRequest(class_3222 player, GoalRequest request) {
        if (player == null || request == null || request.amount() <= 0) {
            return request;
        }
        GoalType type = request.type();
        if (type != GoalType.GET_WOOD && type != GoalType.GET_FOOD && type != GoalType.GET_TORCHES) {
            return request;
        }
        RelationshipLevel level = CompanionManager.getFor(player)
                .map(companion -> InteractionHandler.relationshipLevelFor(companion, player))
                .orElse(RelationshipLevel.STRANGER);
        int percent = level.isAtLeast(RelationshipLevel.BONDED) ? 50 : level.isAtLeast(RelationshipLevel.DATING) ? 25 : 0;
        if (percent == 0) {
            return request;
        }
        int amount = Math.min(256, request.amount() + Math.max(1, request.amount() * percent / 100));
        return new GoalRequest(type, amount, request.source(), request.woodOutput(), request.foodTarget());
    }

    /** Every perk unlocked at or below the level. */
    public static List<String> perkLines(RelationshipLevel level) {
        List<String> lines = new ArrayList<>();
        for (RelationshipLevel tier : RelationshipLevel.values()) {
            if (level != null && level.isAtLeast(tier)) {
                lines.addAll(PERKS.getOrDefault(tier, List.of()));
            }
        }
        return lines;
    }

    /** The perks that unlock exactly at the level. */
    public static List<String> nextPerkLines(RelationshipLevel level) {
        return level == null ? List.of() : PERKS.getOrDefault(level, List.of());
    }
}
