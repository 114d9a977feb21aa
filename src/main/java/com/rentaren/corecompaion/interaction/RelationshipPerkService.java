/*
 * Starts a short defend action on the companion when her owner is hurt, once a chain of early
 * returns passes. Damage under 1 point skips it. So does a missing or dead companion, or one in
 * another world or beyond 32 blocks. A relationship below CLOSE skips it, as does a companion that
 * is busy, staying, shoulder-carried, holding hands, or for which method_6113 is true. A
 * per-player wall-clock cooldown in a concurrent map allows at most one trigger per 15 seconds,
 * and clearForPlayer drops that entry.
 */
package com.rentaren.corecompaion.interaction;

import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

/**
 * Live relationship perks. At CLOSE or above she rushes to guard the owner when the owner takes
 * real damage, unless she is busy, told to stay or physically tied up.
 */
public final class RelationshipPerkService {
    private static final long DEFEND_COOLDOWN_MILLIS = 15_000L;
    /**
     * Squared reach, compared against the squared distance from the companion to the player.
     */
    private static final double REACH_SQUARED = 32.0D * 32.0D;
    private static final Map<UUID, Long> NEXT_DEFEND_AT = new ConcurrentHashMap<>();

    private RelationshipPerkService() {
    }

    public static void clearForPlayer(UUID playerId) {
        NEXT_DEFEND_AT.remove(playerId);
    }

    public static void playerDamaged(class_3222 player, float effectiveDamage) {
        if (player == null || effectiveDamage < 1.0F || !player.method_5805()) {
            return;
        }
        CompanionEntity companion = CompanionManager.getFor(player).orElse(null);
        if (companion == null || !companion.method_5805() || companion.method_37908() != player.method_51469()
                || companion.method_5858(player) > REACH_SQUARED) {
            return;
        }
        if (!InteractionHandler.relationshipLevelFor(companion, player).isAtLeast(RelationshipLevel.CLOSE)) {
            return;
        }
        if (companion.isBusyWithAction() || companion.isStaying() || companion.isShoulderCarried()
                || companion.isHoldingHands() || companion.method_6113()) {
            return;
        }
        long now = System.currentTimeMillis();
        Long nextAt = NEXT_DEFEND_AT.get(player.method_5667());
        if (nextAt != null && now < nextAt) {
            return;
        }
        // The cooldown is set only after every check passes, so skipped hits never start it.
        NEXT_DEFEND_AT.put(player.method_5667(), now + DEFEND_COOLDOWN_MILLIS);
        boolean bonded = InteractionHandler.relationshipLevelFor(companion, player).isAtLeast(RelationshipLevel.BONDED);
        // BONDED passes 20 and CLOSE or DATING pass 16; startTemporaryDefend gives that number its
        // meaning.
        companion.getActionController().startTemporaryDefend(bonded ? 20 : 16);
    }
}
