package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.network.CoreCompaionNetworking;

import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * What a task sees on each call: the companion, the owner resolved for this tick (null when
 * offline) and the companion's server world.
 */
public record GoalContext(CompanionEntity companion, class_3222 owner, class_3218 world) {
    /**
     * A fixed status line from the companion to the owner, not a generated one. Nothing is sent
     * without an owner or for a blank line.
     */
    public void say(String line) {
        if (owner == null || line == null || line.isBlank()) {
            return;
        }
        owner.method_7353(class_2561.method_43470(companion.method_5476().getString() + ": " + line), false);
        CoreCompaionNetworking.sendCompanionSpeech(owner, line);
    }
}
