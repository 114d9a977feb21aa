/*
 * When an owner dies, the owner's companion may start a goal that recovers the dropped items at
 * the death position. It only tries when the method_5805 check passes, the companion is owned by
 * the player, method_37908 is the same object as method_51469, and the relationship is at least
 * FRIEND. A generated spoken line follows only when the goal executor accepts the goal.
 */
package com.rentaren.corecompaion.companion;

import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.interaction.InteractionHandler;
import com.rentaren.corecompaion.interaction.RelationshipLevel;
import com.rentaren.corecompaion.ollama.CompanionLineGenerator;
import com.rentaren.corecompaion.planner.RecoverDeathDropsGoal;

import net.minecraft.class_2338;
import net.minecraft.class_3222;

public final class CompanionDeathRecoveryService {
    private CompanionDeathRecoveryService() {
    }

    public static void onOwnerDeath(class_3222 player) {
        if (player == null) {
            return;
        }
        // The position is captured when this runs and passed into the goal, so the goal targets
        // where the player was at that moment.
        class_2338 deathPos = player.method_24515();
        CompanionManager.getFor(player).ifPresent(companion -> tryRecover(player, companion, deathPos));
    }

    private static void tryRecover(class_3222 player, CompanionEntity companion, class_2338 deathPos) {
        if (!companion.method_5805() || !companion.isOwnedBy(player.method_5667())) {
            return;
        }
        if (companion.method_37908() != player.method_51469()) {
            return;
        }
        RelationshipLevel level = InteractionHandler.relationshipLevelFor(companion, player);
        if (!level.isAtLeast(RelationshipLevel.FRIEND)) {
            return;
        }
        // When the executor rejects the goal, the method returns without speaking, so the
        // companion never promises a recovery it is not doing.
        boolean started = companion.getGoalTaskExecutor().start(RecoverDeathDropsGoal.create(deathPos), player);
        if (!started) {
            return;
        }
        CompanionLineGenerator.generateAndSpeak(player, companion,
                "You just watched " + player.method_5477().getString() + " die. Tell them you'll go get their dropped things and bring them back.");
    }
}
