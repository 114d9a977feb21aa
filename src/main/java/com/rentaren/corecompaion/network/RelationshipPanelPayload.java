/*
 * Carries a companion's relationship level, interaction count, next level, and the interactions
 * left until it. It also holds lists of recent events, unlocked items and upcoming unlocks, and is
 * sent to one player by sendRelationshipPanel.
 */
package com.rentaren.corecompaion.network;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Server to client: relationship progress; nextLevelLabel is blank at the top level. */
public record RelationshipPanelPayload(String companionName, String levelLabel, int interactionCount, String nextLevelLabel, int interactionsUntilNext,
        List<String> recentEvents, List<String> unlocked, List<String> nextUnlocks) implements class_8710 {
    public static final class_8710.class_9154<RelationshipPanelPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "relationship_panel"));

    @Override
    public class_8710.class_9154<RelationshipPanelPayload> method_56479() {
        return ID;
    }
}
